package com.km.inpainteraser.gradient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.ActionBar;

import com.km.inpainteraser.R;
import com.km.inpainteraser.cut.CutPhotoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Inpainter {

	//Image Stuff
	int	[]					pixels;
	int [][]				image, original;
	int [][]				fillMap, holeMap;
	int						width, height;

	double[][]				confidence, gradientX, gradientY;

	double[][]				fillMask;
	double[][]				priority;

	//double parameters to tweak the patches filling priority.
	double					mixWeight = .7;
	double					confidenceWeight = .2;
	double					dataWeight = .8;
	int						maxY, maxRunY = 0;
	int						maxX, maxRunX = 0;
	int						minX, minY;

	GradientMatrix 			gradients;

	public boolean cancelled = false;

	private final Bitmap viewBitmap;
	private boolean busy;
	private RectF viewRect;
	private RectF imageRect;
	private Matrix viewMatrix;
	ActionBar actionBar;
	private InpaintTask task;
	public boolean finished;
	CutPhotoView photoView;

	private final ResultListener listener;

	public interface ResultListener {
		void onInpainted(Bitmap inpainted);
	}

	public Inpainter(CutPhotoView view, ActionBar actionBar, ResultListener resultListener) {
		this.photoView = view;
		this.actionBar = actionBar;
		this.listener = resultListener;
		viewBitmap = photoView.getViewSizeImage();
	}

	//The pixel radius around center of a patch that is filled at once.
	int patchRadius = 3;

	//A laplacian filter to find the borders of the holes.
	double laplacianKernel[][] = {{1, 1, 1}, {1, -8, 1}, {1, 1, 1}};

	//Hole pixels (pure green) get 0 in the mask, all others 1.
	void buildFillMask()
	{
		fillMask = new double[height][width];
		for(int i = 0; i < height; i++)
		{
			for(int j = 0; j < width; j++)
			{
				int	r, g, b;
				r = (image[i][j] >> 16) & 0xff;
				g = (image[i][j] >> 8) & 0xff;
				b = image[i][j] & 0xff;
				if((r == 0) && (g == 255) && (b == 0))
				{
					fillMask[i][j] = 0;
				}
				else
				{
					fillMask[i][j] = 1;
				}
			}
		}
	}

	//Every point on the patch has an initial priority value that is used to specify the order in which holes are filled.
	void initPriority()
	{
		priority = new double[height][width];
		for(int i = 0; i < height; i++)
		{
			for(int j = 0; j < width; j++)
			{
				priority[i][j] = -0.1;
			}
		}
	}

	//Find the patch that provides the minimum sum of color differences to the known pixels of the target patch.
	//Returns {startRow, endRow, startColumn, endColumn} of the best source patch.
	int [] findBestPatch(int [][] patchCorner, double[][] patchConfidence, int [][] holes, boolean bounded)
	{
		int []					bestPatch = {0, 0, 0, 0};
		int[][]					picPatchR, picPatchG, picPatchB, picPatch;
		int						boundX1, boundX2, boundY1, boundY2;
		int						patchXend, patchYend;
		// Starts far above any real sum (at most 3*255*255 per pixel), so the first valid
		// candidate is always taken.
		double					bestDistance = 1.0e+20;
		double					bestMixDist = 1.0e+20;
		double					distance, mixDist;
		double					averageR, averageG, averageB;
		int						i, j, k, m, n, xs, ys, known;
		int						matrixPixelIndexX, matrixPixelIndexY;
		int						startX, startY, endX, endY;

		//Convert indexes to colors at pixel indexes of image pixels matrix and add to mathematical manipulation matrix (lots of loops!)
		picPatch = new int[patchConfidence.length][patchConfidence[0].length];
		for(j = 0; j < patchConfidence[0].length; j++)
		{
			for(i = 0; i < patchConfidence.length; i++)
			{
				// patchCorner is [column][row] while picPatch is [row][column], so the indexes
				// swap here; value/height is the column and value%height the row.
				matrixPixelIndexX = patchCorner[j][i] / height;
				matrixPixelIndexY = patchCorner[j][i] % height;
				picPatch[i][j] = image[matrixPixelIndexY][matrixPixelIndexX];
			}
		}

		//We must break ARGB parts to separated bands (R,G,B) for the image and patch for difference calc.
		picPatchR = new int[picPatch.length][picPatch[0].length];
		picPatchG = new int[picPatch.length][picPatch[0].length];
		picPatchB = new int[picPatch.length][picPatch[0].length];
		for(i = 0; i < picPatch.length; i++)
		{
			for(j = 0; j < picPatch[0].length; j++)
			{
				picPatchR[i][j] =  ((picPatch[i][j] >> 16) & 0xff);
				picPatchG[i][j] =  ((picPatch[i][j] >> 8) & 0xff);
				picPatchB[i][j] =   (picPatch[i][j] & 0xff);
			}
		}

		//Search window: if bounded, only around the center, widened by the longest hole runs plus 25 columns and 15 rows
		if(bounded)
		{
			// With a 7x7 patch, centerX 100 and maxRunX 10, columns 62 to 138 are scanned, clipped
			// to the image.
			startX = centerX - picPatch[0].length/2 - maxRunX -25;
			startY = centerY - picPatch.length/2 - maxRunY - 15;
			startX = Math.max(0, startX);
			startY = Math.max(0, startY);

			boundX2 = centerX + picPatch[0].length/2 + maxRunX + 25;
			boundY2 = centerY + picPatch.length/2 + maxRunY + 15;
			boundX2 = Math.min(image[0].length-1, boundX2);
			boundY2 = Math.min(image.length-1, boundY2);

			boundX1 = startX;
			boundY1 = startY;

			m = boundY2 - boundY1 + 1;
			n = boundX2 - boundX1 + 1;
		}
		else
		{
			startX = startY = 0;
			m = image.length;
			n = image[0].length;
		}

		//Find the best patch in this area.
		patchYend = m + startY - picPatch.length+1;
		// Last top-left position at which the whole patch still fits: 77 columns from 62 with a
		// 7-wide patch give left edges 62 to 132.
		patchXend = n + startX - picPatch[0].length+1;
		for(n = startX; n < patchXend; n++)
		{
			endX = n + picPatch[0].length-1;
			for(m = startY; m < patchYend; m++)
			{
				endY = m + picPatch.length-1;
				boolean				found = false;
				distance = mixDist = averageR = averageG = averageB = known = 0;
				for(xs = n, ys = 0; (xs <= endX) && !found; xs++, ys++ )
				{
					for(k = m, j = 0; k <= endY; k++, j++)
					{
						// Candidates holding any pixel that was a hole at the start are skipped;
						// holeMap is set only in prepare, so filled pixels never serve as a
						// source.
						if(holes[k][xs] != 1)
						{
							found = true;
							break;
						}
						// Only the known pixels of the target patch (patchConfidence 0) are
						// compared, since its holes carry no colour yet.
						if(patchConfidence[j][ys] == 0)
						{
							double r,g,b;
							r = (image[k][xs] >> 16) & 0xff;
							g = (image[k][xs] >> 8) & 0xff;
							b = image[k][xs] & 0xff;
							distance = distance + (r-picPatchR[j][ys])*(r-picPatchR[j][ys]) + (g-picPatchG[j][ys])*(g-picPatchG[j][ys]) + (b-picPatchB[j][ys])*(b-picPatchB[j][ys]);
							averageR += r;
							averageG += g;
							averageB += b;
							known++;
						}
					}
				}
				averageR /= known;
				averageG /= known;
				averageB /= known;

				//Better match found.
				if(!found && distance < bestDistance)
				{
					bestPatch[0] = m;
					bestPatch[1] = endY;
					bestPatch[2] = n;
					bestPatch[3] = endX;

					//Tie breaker: color spread of the hole part of the candidate against the average color of the known pixels compared
					bestMixDist = 0;
					for (xs =n, ys = 0; xs<=endX; xs++,ys++)
					{
						for (k = m, j = 0; k <=endY; k++,j++)
						{
							if (patchConfidence[j][ys] == 1)
							{
								double r,g,b;
								r = (image[k][xs] >> 16) & 0xff;
								g = (image[k][xs] >> 8) & 0xff;
								b = image[k][xs] & 0xff;
								bestMixDist = bestMixDist + (r-averageR)*(r-averageR) + (g-averageG)*(g-averageG) + (b-averageB)*(b-averageB);
							}
						}
					}
					bestDistance = distance;
				}
				else if(!found && distance == bestDistance)
				{
					for (xs =n, ys = 0; xs<=endX; xs++,ys++)
					{
						for (k = m, j = 0; k <=endY; k++,j++)
						{
							if (patchConfidence[j][ys] == 1)
							{
								double r,g,b;
								r = (image[k][xs] >> 16) & 0xff;
								g = (image[k][xs] >> 8) & 0xff;
								b = image[k][xs] & 0xff;
								mixDist = mixDist + (r-averageR)*(r-averageR) + (g-averageG)*(g-averageG) + (b-averageB)*(b-averageB);
							}
						}
					}

					// On equal distance the candidate whose hole part has the smaller spread wins;
					// bestMixDist is reset each time a strictly better distance is found.
					if(bestMixDist > mixDist)
					{
						bestPatch[0] = m;
						bestPatch[1] = endY;
						bestPatch[2] = n;
						bestPatch[3] = endX;
						bestMixDist = mixDist;
					}
				}
			}
		}

		//No patch found in the bounded window: search the whole image
		if(bounded && (bestPatch[0] == 0)&&(bestPatch[1] == 0)&&(bestPatch[2] == 0)&&(bestPatch[3] == 0))
			return findBestPatch(patchCorner, patchConfidence, holes, false);

		//Send back pixel location result as number
		return(bestPatch);
	}

	//Inpainting helpers.
	//Convolve matrix c with kernel k, the result keeps the size of c
	double[][] convolve(double[][] c,double[][] k)
	{
		double r[][];
		int	i,j,m,n,k1,skMiddleX,skMiddleY,ck1,endX,endY;

		m = c.length;
		n = c[0].length;
		k1 = k.length;
		ck1 = k[0].length;

		double[][]		sk = new double[m+k1-1][n+ck1-1];

		for(i = 0; i < k1; i++)
		{
			for(j = 0; j < ck1; j++)
			{
				endY = i + m - 1;
				endX = j + n - 1;
				for(skMiddleY = i; skMiddleY < endY; skMiddleY++)
				{
					for(skMiddleX = j; skMiddleX < endX; skMiddleX++)
					{
						//Build the skeleton
						sk[skMiddleY][skMiddleX] = sk[skMiddleY][skMiddleX] + k[i][j]*c[skMiddleY-i+1][skMiddleX-j+1];
					}
				}
			}
		}

		//Now push the skeleton elements for the final size of the image.
		r = new double[m][n];
		endY = m + k1/2 - 1;
		endX = n + ck1/2 - 1;
		for(i = k1/2; i < endY; i++)
		{
			for(j = ck1/2; j < endX; j++)
			{
				// For a 3x3 kernel r[y][x] sums k[i][j]*c[y-i+1][x-j+1], so the kernel is centered
				// on c[y][x].
				r[i-k1/2+1][j-ck1/2+1] = sk[i][j];
			}
		}

		return(r);
	}

	//Column-major pixel indexes of the patch around the given point, clipped to the image
	int [][]getPatchIndices(int [][] cornersOfMask, int point)
	{
		int		startX, endX, startY, endY;
		int[][]			corners;
		int		i, j, index, width, height;
		int		centerX, centerY;

		// For a point whose row is above 0 the -1 and +1 cancel: with height 100, point 305 gives
		// column 3 and row 5.
		index = point-1;
		centerX = index/this.height;
		centerY = index%this.height + 1;

		// The patch spans patchRadius on each side, 7x7 with radius 3, clipped at the borders, so
		// a corner patch is 4x4.
		startY = Math.max(centerY-patchRadius, 0);
		endY = Math.min(centerY+patchRadius, this.height - 1);
		startX = Math.max(centerX-patchRadius, 0);
		endX = Math.min(centerX+patchRadius, this.width - 1);
		width=endX-startX+1;
		height=endY-startY+1;
		// Indexed [column][row]; the local width and height shadow the fields, so the index
		// encoding uses this.height.
		corners = new int[width][height];

		for(i = 0; i < width; i++)
		{
			for(j = 0; j < height; j++)
			{
				corners[i][j] = startY + j + (startX + i)*this.height;
			}
		}
		return corners;
	}

	//Find normal at maxima of patch gradient
	double [][]normalizeGradients(Vector xg,Vector yg)
	{
		double[][]	normals = new double[xg.size()][2];
		double		magnitude;

		for(int i = 0; i < xg.size(); i++)
		{
			magnitude = ((double)xg.get(i))*((double)xg.get(i)) + ((double)yg.get(i))*((double)yg.get(i));
			// A zero gradient leaves magnitude 0, so its normal is (0,0) instead of a division by
			// zero; (3,4) becomes (0.6,0.8).
			if(magnitude != 0)
			{
				magnitude = Math.sqrt(1/magnitude);
			}
			normals[i][0] = (double)xg.get(i) * magnitude;
			normals[i][1] = magnitude * (double)yg.get(i);
		}
		return(normals);
	}

	public boolean isBusy() {
		return busy;
	}


	//Center of the patch currently being filled
	private int centerX, centerY;

	public class ParallelRunner {

		final int cores;
		final ExecutorService executor;

		public ParallelRunner() {
			cores=Runtime.getRuntime().availableProcessors();
			executor=Executors.newFixedThreadPool(cores);
		}

		//Apply bitmap pixels back to the image source
		private void applyPixels(Bitmap source)
		{
			// Release the gradients.
			gradients = null;

			finished = !cancelled;
			Thread.yield();

			// pixels is row-major with stride width, the layout it was read with in prepare.
			source.setPixels(pixels, 0, width, 0, 0, width, height);
		}

		// Initialize the buffers and images.
		private void prepare(Bitmap source)
		{
			cancelled = false;

			try
			{
				width = source.getWidth();
				height = source.getHeight();
				pixels = new int[width * height];

				source.getPixels(pixels, 0, width, 0, 0, width, height);

				image = new int[height][width];
				original = new int[height][width];

				//Copy the pixel array into row/column matrices
				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++)
					{
						image[i][j] = pixels[ i * width +j];
						original[i][j] = pixels[ i * width +j];
					}
				}
			}

			catch (Exception e)
			{
			}

			gradients = new GradientMatrix();
			gradients.computeColorGradients(image, height, width);
			gradientX = gradients.gradX;
			gradientY = gradients.gradY;

			buildFillMask();

			//Define priority array
			initPriority();

			//Hole mask: 1 on hole pixels, 0 elsewhere
			confidence = new double[height][width];

			//Known pixels: 1, holes: 0
			fillMap = new int[height][width];

			holeMap = new int[height][width];

			// Bounds start inverted, so with no hole pixels maxX-minX is negative and the frame
			// drawing is skipped.
			minX = width;
			minY = height;
			maxY = 0;
			maxX = 0;
			maxRunY = 0;
			maxRunX = 0;
			for(int i = 0; i < height; i++)
			{
				int consecutiveX = 0;

				for(int j = 0; j < width; j++)
				{
					int r, g, b;
					r = (original[i][j] >> 16) & 0xff;
					g = (original[i][j] >> 8) & 0xff;
					b = original[i][j] & 0xff;
					// Pure green (0,255,0) marks a hole; the alpha byte is ignored.
					if((r == 0) && (g == 255) && (b == 0))
					{
						//Hole pixel (pure green)
						consecutiveX++;
						// Confidence is 1 on holes, the inverse of fillMap and holeMap.
						confidence[i][j] = 1.0;
						fillMap[i][j] = 0;
						holeMap[i][j] = 0;
						minX = Math.min(minX, j);
						minY = Math.min(minY, i);
						maxX = Math.max(maxX, j);
						maxY = Math.max(maxY, i);
					}
					else
					{
						// A run is recorded only when a non-hole pixel ends it, so a run reaching
						// the last column is not counted; rows behave the same below.
						maxRunX = Math.max(maxRunX, consecutiveX);
						confidence[i][j] = 0;
						fillMap[i][j] = 1;
						holeMap[i][j] = 1;
						consecutiveX = 0;
					}
				}
			}

			int consecutiveY;
			for(int j = 0; j < width; j++)
			{
				consecutiveY = 0;

				for(int k = 0; k < height; k++)
				{
					int r,g,b;
					r = (original[k][j] >> 16) & 0xff;
					g = (original[k][j] >> 8) & 0xff;
					b = original[k][j] & 0xff;
					if((r == 0) && (g == 255) && (b == 0))
					{
						consecutiveY++;
					}
					else
					{
						maxRunY = Math.max(maxRunY, consecutiveY);
						consecutiveY = 0;
					}
				}
			}
		}

		//Main processing method: prepares the buffers and runs one worker per processor
		public Bitmap process(Bitmap source)
		{
			this.prepare(source);
			// Submit the workers and wait for all of them to finish.
			List<Callable<Void>> callers = new ArrayList<Callable<Void>>(this.cores);
			for (int t = 0; t < this.cores ; t++)
				callers.add(new PatchWorker(source));
			try
			{
				// invokeAll blocks until every worker returns, so pixels holds the final result
				// when applyPixels runs.
				executor.invokeAll(callers);
			}
			catch (InterruptedException e)
			{
				// On interruption the source is returned without applyPixels, so finished keeps
				// its previous value.
				return source;
			}
			finally
			{
				// One runner serves one inpaint, so its threads end with it.
				executor.shutdown();
			}
			applyPixels(source);
			return source;
		}

		//Worker thread of the parallel runner
		private class PatchWorker implements Callable<Void>
		{
			private Bitmap bitmap;

			public PatchWorker(Bitmap bm)
			{
				this.bitmap = bm;
			}

			@Override
			public Void call()
			{
				Boolean repeat = true;
				Vector clusterBorders = new Vector();
				Vector gradientsX = new Vector();
				Vector gradientsY = new Vector();

				while (repeat)
				{
					repeat = task.inpaintStep(clusterBorders, gradientsX, gradientsY);
					// The null check must come before the loop condition unboxes repeat; false
					// also ends the loop, because no holes remain.
					if(repeat == null)
						break;
					// Copied under the step lock, so no other worker writes pixels meanwhile.
					synchronized (task)
					{
						bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
					}
					task.publishFrame(bitmap);
				}
				return null;
			}
		}

	}

	//Async task to do the job in onBackground, fire filled frames in onProgressUpdate and
	//finally The last refreshed bitmap in onPostExecute
	private class InpaintTask extends AsyncTask<Bitmap, Bitmap, Bitmap > {

		@Override
		protected Bitmap doInBackground(Bitmap... bitmap) {
			long startTime = System.currentTimeMillis();
			ParallelRunner parallelRunner=new ParallelRunner();
			parallelRunner.process(bitmap[0]);
			long elapsedTime = System.currentTimeMillis() - startTime;
			Log.e("inpaint", "elapsed sec=" + (elapsedTime/1000));
			return bitmap[0];
		}

		public synchronized void publishFrame(Bitmap bitmap) {
			publishProgress(bitmap);

		}

		//Fills one patch; returns whether holes remain, or null when done or cancelled
		public Boolean inpaintStep(Vector clusterBorders, Vector gradientsX, Vector gradientsY)
		{
			boolean	stillHasHoles = false;

			// All workers share one task, so this lock makes them fill one patch at a time, each
			// step starting from the matrices the previous step left.
			synchronized (this)
			{
				//Get the borders of the holes from a laplacian convolution of the hole mask
				double[][] laplacian = convolve(confidence, laplacianKernel);

				//Gradients of the fill map along the border lines
				gradients.computeGradients(fillMap, height, width);
				double[][] gradX = gradients.gradX;
				double[][] gradY = gradients.gradY;

				//Find the contours of the patch.
				clusterBorders.clear();
				gradientsX.clear();
				gradientsY.clear();
				for(int j = 0; j < laplacian[0].length; j++)
				{
					for(int i = 0; i < laplacian.length; i++)
					{
						if(laplacian[i][j] > 0)
						{
							// Pixels are indexed column-major as row + column*height, since
							// laplacian.length equals height; with height 100, row 5 of column 3
							// is 305, and /height and %height give back 3 and 5.
							clusterBorders.add(laplacian.length*j + i);
							gradientsX.add(gradX[i][j]);
							gradientsY.add(gradY[i][j]);
						}
					}
				}

				//Normals of the fill front.
				double[][] normal = normalizeGradients(gradientsX, gradientsY);

				Vector priList = new Vector();
				int patchX, patchY;
				int[][] patchDomain;
				double fillMapMean;

				//Mean fill mask of the known pixels around each border pixel
				for(int k = 0; k < clusterBorders.size(); k++)
				{
					patchDomain = getPatchIndices(image, (int)clusterBorders.get(k));
					fillMapMean = 0;
					for(int p = 0; p < patchDomain.length; p++ )
					{
						for(int q = 0; q < patchDomain[0].length; q++)
						{
							patchX = patchDomain[p][q]/height;
							patchY = patchDomain[p][q]%height;

							if(confidence[patchY][patchX] == 0)
							{
								fillMapMean += fillMask[patchY][patchX];
								priList.add(patchDomain[p][q]);
							}
						}
					}
					patchX = (int)clusterBorders.get(k)/height;
					patchY = (int)clusterBorders.get(k)%height;
					// Mean over the whole patch area, holes included: 30 known pixels with mask 1
					// in a 7x7 patch give 30/49, about 0.61.
					fillMask[patchY][patchX] = fillMapMean/(patchDomain.length*patchDomain[0].length);
				}

				//Score every border pixel and pick the one with the highest priority.
				double bestPriority = 0;
				int bestIndex = -1;
				double priorityNormalDeduct, score;
				for(int k = 0; k < clusterBorders.size(); k++)
				{
					patchX = (int)clusterBorders.get(k)/height;
					patchY = (int)clusterBorders.get(k)%height;
					// Data term: how strongly the colour gradient lines up with the front normal;
					// the 0.001 keeps it above zero.
					priority[patchY][patchX] = Math.abs((gradientX[patchY][patchX]*normal[k][0]+gradientY[patchY][patchX]*normal[k][1])) + 0.001;
					priorityNormalDeduct = (1-mixWeight)*fillMask[patchY][patchX]+mixWeight;
					// Example: fillMask 1 and a zero data term give 0.2*(0.3+0.7) + 0.8*0.001 =
					// 0.2008; fillMask 0 gives 0.1408.
					score = confidenceWeight*priorityNormalDeduct+dataWeight*priority[patchY][patchX];
					// Scores are always above 0 because fillMask stays between 0 and 1, so
					// bestIndex stays -1 only when there are no border pixels; with >= a tie goes
					// to the later border pixel.
					if(score >= bestPriority)
					{
						bestIndex = k;
						bestPriority = score;
					}
				}

				//If no best pixel found then there is nothing left to fill.
				if(bestIndex == -1)
				{
					return null;
				}

				//Patch around the chosen border pixel and its hole mask.
				int[][] patchCorner = getPatchIndices(image, (int)clusterBorders.get(bestIndex));

				double[][] patchConfidence = new double[patchCorner.length][patchCorner[0].length];

				double[][]  patchConfidenceTransposed = new double[patchCorner[0].length][patchCorner.length];

				for(int p = 0; p < patchCorner.length; p++)
				{
					for(int q = 0; q < patchCorner[0].length; q++)
					{
						patchX = patchCorner[p][q]/height;
						patchY = patchCorner[p][q]%height;
						patchConfidence[p][q] = confidence[patchY][patchX];
						patchConfidenceTransposed[q][p] = confidence[patchY][patchX];
					}
				}

				//Find the patch that will act as filler with the minimum sum of differences over the source region
				centerX = (int)clusterBorders.get(bestIndex)/height;
				centerY = (int)clusterBorders.get(bestIndex)%height;

				//Edge values returned are result of transposed patchCorner.
				int[] bestPatch = findBestPatch(patchCorner, patchConfidenceTransposed, holeMap, true);

				//Column-major pixel indexes of the source patch
				int[][] patchRangeIndex = new int[bestPatch[3]-bestPatch[2]+1][bestPatch[1]-bestPatch[0]+1];
				int[][] patchRangeY = new int[patchRangeIndex.length][patchRangeIndex[0].length];
				int[][] patchRangeX = new int[patchRangeIndex.length][patchRangeIndex[0].length];

				for(int p = 0; p < patchRangeIndex.length; p++)
				{
					for(int q = 0; q < patchRangeIndex[0].length; q++)
					{
						patchRangeY[p][q] = q + bestPatch[0];
						patchRangeX[p][q] = p + bestPatch[2];
						patchRangeIndex[p][q] =  patchRangeY[p][q] + patchRangeX[p][q]*height;
					}
				}

				//copy the source patch into the hole pixels of the target patch and update the matrices.
				int pointToCopy = (int)clusterBorders.get(bestIndex);

				for(int p = 0; p < patchConfidence.length; p++)
				{
					for(int q = 0; q < patchConfidence[0].length; q++)
					{
						if(patchConfidence[p][q] != 0)
						{
							patchConfidence[p][q] = 1;
							// Source and target patches have the same shape, so [p][q] pairs
							// matching pixels.
							int targetX = patchCorner[p][q]/height;
							int targetY = patchCorner[p][q]%height;
							int sourceX = patchRangeIndex[p][q]/height;
							int sourceY = patchRangeIndex[p][q]%height;
							confidence[targetY][targetX] = 0;
							fillMap[targetY][targetX] = 1;
							fillMask[targetY][targetX] = fillMask[pointToCopy%height][pointToCopy/height];
							// Gradients travel with the copied colour, so later priorities see the
							// source texture.
							gradientX[targetY][targetX] = gradientX[sourceY][sourceX];
							gradientY[targetY][targetX] = gradientY[sourceY][sourceX];
							image[targetY][targetX] = image[sourceY][sourceX];
							int []  rgb = new int[] {(image[sourceY][sourceX] >> 16) & 0xff, (image[sourceY][sourceX] >> 8) & 0xff, image[sourceY][sourceX] & 0xff};
							// Color.rgb sets alpha to 255, so filled pixels are opaque.
							pixels[targetY*width+targetX] = Color.rgb(rgb[0], rgb[1], rgb[2]);
						}
					}
				}

				if (!cancelled)
				{
					Thread.yield();

					//Check if there are still any holes
					stillHasHoles = false;
					for(int p = 0; p < confidence.length; p++)
					{	for(int q = 0; q < confidence[0].length; q++)
					{
						// Any pixel still at confidence 1 is a hole; the scan stops at the first
						// one.
						if(confidence[p][q] == 1)
						{
							stillHasHoles = true;
							break;
						}
					}
						if(stillHasHoles)
							break;
					}
					if (!cancelled)
						return stillHasHoles;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			busy=false;
			if(result!=null)
			{
				try
				{
					Canvas canvas = new Canvas(viewBitmap);
					RectF boundsText = new RectF(minX, minY, maxX, maxY);
					viewMatrix.mapRect(boundsText);

					int	x=minX, y=minY, width=maxX-minX, height=maxY-minY;

					if (x>=0 && y>=0&& width<=result.getWidth()&&height<=result.getHeight()&& width>0&& height>0) {
						Bitmap imagePart=Bitmap.createBitmap(result, x, y, width, height);
						canvas.drawBitmap(imagePart, null, boundsText, null);
					}

					photoView.invalidate();
					actionBar.setTitle(R.string.apply_easy_erase);
					listener.onInpainted(result);
				}
				catch(Exception e){;}
			}

		}

		@Override
		protected void onProgressUpdate(Bitmap...	progress) {
			actionBar.setTitle(R.string.process_msg);

			try
			{
				Canvas canvas = new Canvas(viewBitmap);
				// Hole bounds in image coordinates are mapped into view coordinates, and only that
				// region of viewBitmap is redrawn.
				RectF boundsText = new RectF(minX, minY, maxX, maxY);
				viewMatrix.mapRect(boundsText);
				int	x=minX, y=minY, width=maxX-minX, height=maxY-minY;
				if (x>=0 && y>=0&& width<=progress[0].getWidth()&&height<=progress[0].getHeight()&& width>0&& height>0) {
					Bitmap imagePart=Bitmap.createBitmap(progress[0], x, y, width, height);
					canvas.drawBitmap(imagePart,null, boundsText, null);
				}

				photoView.setSourceBitmap(viewBitmap);
				photoView.invalidate();
			}
			catch(Exception e){
				;}
		}

		@Override
		protected void onPreExecute() {
			busy=true;
			super.onPreExecute();
		}
	}

	public void cancelTask()
	{
		if (task!=null&&!task.isCancelled()) {
			// The workers stop at their next step, and a cancelled task never reaches onPostExecute.
			cancelled = true;
			busy = false;
			task.cancel(true);
		}
	}


	public void startInpaint(Bitmap viewBm) {
		viewRect=new RectF(0, 0, viewBitmap.getWidth(), viewBitmap.getHeight());
		imageRect=new RectF(0, 0, viewBm.getWidth(), viewBm.getHeight());
		viewMatrix = new Matrix();
		// viewMatrix must exist before execute, since the progress and result callbacks map
		// through it.
		viewMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
		actionBar.setTitle(R.string.process_msg);
		task=new InpaintTask();
		task.execute(viewBm);
	}
}
