/*
 * Plays a looping help animation: a dashed white outline is traced point by point over one
 * drawable, filled green, then cleared in random squares so that a second drawable painted
 * underneath shows through, followed by a one-second pause before the loop restarts. initAnimation
 * must run first to build the paint, path and bitmaps and fit them to the view's size. onDraw then
 * asks buildFrame for one frame per tick and reschedules itself. The two share frameIndex,
 * strokePath and frameBitmap.
 */
package com.km.inpainteraser.helpview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.km.inpainteraser.R;

import java.util.Random;

public class HelpAnimationView extends View {
    /**
     * Vertices in the original drawable's pixel coordinates, because buildFrame draws on a bitmap
     * of that size before it is scaled into displayRect.
     */
    public static int[][] POINTS =  {{263, 107}, {253, 127} , {257, 142} , {251, 171}, {270, 198}, {307, 204}, {348, 188}, {386, 168}, {369, 107}, {326, 104}};

   private Path strokePath;
   private Paint strokePaint;
    /**
     * A tick is 1000 / 15 = 66 ms, so the 4000 ms drawing phase holds about 60 frames: 11 outline
     * and fill frames, and the rest erasing.
     */
    private int frameRate = 15;
    private long animationDuration = 4*1000;
    private long fadeDuration = 1000;
    int frameIndex = 0;
    private long startTime ;

    private Bitmap frameBitmap;
    private Bitmap removedBitmap;
    private Bitmap originalBitmap;

    private RectF displayRect;

    public HelpAnimationView(Context context) {
        super(context);
    }

    public HelpAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelpAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Relies on being called with 0, 1, 2 and so on in turn. The path grows by one point per call,
     * and the erase branch keeps clearing the same frameBitmap and path left by index 10, so the
     * erased squares accumulate.
     */
    private Bitmap buildFrame(int index){
        if(index > POINTS.length){
            // Erase a random square inside the bounds of the drawn path
            Canvas canvas = new Canvas(frameBitmap);
            RectF bounds = new RectF();
            strokePath.computeBounds(bounds, true);
            Random random = new Random();
            // For the shown points the bounds are 135 by 100, so max is 135, and a divide of 3 to
            // 12 gives a side from 45 down to 11.
            float divide =(float) (random.nextInt(10) + 3);
            float max = (float) (bounds.width() >= bounds.height()? bounds.width() :bounds.height() );
            int size = (int) ((max * 1f) / divide);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // nextInt(width - size + 1) keeps the square inside the bounds; with a size of 27 the
            // left edge runs from 251 to 359.
            int left = (int)(bounds.left + random.nextInt((int) (bounds.width() - size) + 1));
            int top = (int)(bounds.top + random.nextInt((int) (bounds.height() - size) + 1));
            canvas.drawRect(left, top, left + size, top + size, paint);
        }else {
            frameBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
            Canvas canvas = new Canvas(frameBitmap);
            canvas.drawBitmap(originalBitmap, 0,0, null );
            if(index == 0) {
                strokePath.reset();
                strokePaint.setColor(Color.WHITE);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePath.moveTo(POINTS[index][0], POINTS[index][1]);
            }else if(index > 0 && index < POINTS.length) {
                strokePath.lineTo(POINTS[index][0], POINTS[index][1]);
                canvas.drawPath(strokePath, strokePaint);
                return frameBitmap;
            }else if(index == POINTS.length){
                // Filling closes the open path back to the first point.
                strokePaint.setColor(Color.GREEN);
                strokePaint.setStyle(Paint.Style.FILL);
            }
            canvas.drawPath(strokePath, strokePaint);


        }
        return frameBitmap;

    }

    public void releaseBitmaps(){
        if(originalBitmap != null && !originalBitmap.isRecycled()){
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if(frameBitmap != null && !frameBitmap.isRecycled()){
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if(removedBitmap != null && !removedBitmap.isRecycled()){
            removedBitmap.recycle();
            removedBitmap = null;
        }

    }

    /**
     * Reads the view's width and height, so it needs to run after layout.
     */
    public void initAnimation(){
        strokePath = new Path();
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(8f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{20, 25}, 0));
        strokePaint.setColor(Color.WHITE);
        startTime = System.currentTimeMillis();
        postInvalidate();
        originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.help_original);
        removedBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.help_removed);

        RectF outer = new RectF(0, 0, getWidth(), getHeight());
        Matrix matrix = new Matrix();
        RectF inner = new RectF(0,0,originalBitmap.getWidth(),originalBitmap.getHeight());

        // CENTER scales uniformly and centres; a 600 by 400 image in a 1200 by 1200 view maps to
        // 0,200 to 1200,1000.
        matrix.setRectToRect(inner, outer, Matrix.ScaleToFit.CENTER);
        displayRect = new RectF(inner);
        matrix.mapRect(displayRect);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        long time = System.currentTimeMillis() - startTime;
        // Drawn first on every tick, so the transparent squares of the erase frames expose it.
        if(removedBitmap != null && !removedBitmap.isRecycled() && displayRect != null)
            canvas.drawBitmap(removedBitmap, null, displayRect,null);
        if(time < animationDuration){
            if(originalBitmap != null && !originalBitmap.isRecycled() && displayRect != null)
            canvas.drawBitmap(buildFrame(frameIndex), null , displayRect, null );
            // Frames are counted rather than timed, so a slower tick rate shortens the erase stage
            // first.
            frameIndex++;
            postInvalidateDelayed(1000/frameRate);
        }
        else if(time > animationDuration && time < animationDuration + fadeDuration){
            if(removedBitmap != null && !removedBitmap.isRecycled() && displayRect != null)
                canvas.drawBitmap(removedBitmap, null, displayRect,null);
            postInvalidateDelayed(1000/frameRate);
        }else {
            // A frameIndex of 0 makes buildFrame reset the path and paint, and startTime is set 15
            // ms back.
            frameIndex = 0;
            startTime = System.currentTimeMillis() - frameRate;
            postInvalidateDelayed(1000/frameRate);
        }
    }
}
