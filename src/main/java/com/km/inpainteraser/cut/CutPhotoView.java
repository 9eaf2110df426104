/*
 * Shows a bitmap scaled to fit inside the view, with black bars where needed, and lets the user
 * trace a freehand outline over it. The outline can be reported as a selected area and exported as
 * cropped, full or mask images. Touches go from onTouchEvent to startStroke, continueStroke and
 * finishStroke, which build selectionPath and points in view pixels. When a stroke ends near its
 * start, completeSelection closes the outline and hands it to the listener. onDraw recomputes
 * displayRect on every frame, and getExactTouchPoint maps the touch into bitmap pixels for the
 * optional magnifier. Strokes are only drawn after setMode(true), and StoragePaths.cutLimit is a
 * static value shared with other code that sets the closing tolerance.
 */
package com.km.inpainteraser.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.km.inpainteraser.R;
import com.km.inpainteraser.common.StoragePaths;
import com.km.inpainteraser.ui.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Crop image view
 */
public class CutPhotoView extends View {

    private static final int BORDER_COLOR = Color.parseColor("#37343b");
    public RectF imageBounds = new RectF();
    public float strokeWidth;
    /**
     * Semi-transparent yellow (alpha 153 of 255) used for the outline until applyStrokeStyle swaps
     * in the color from preferences.
     */
    public final int defaultColor;
    /**
     * Rectangle in view pixels where the bitmap is drawn; it is rewritten by setSourceBitmap,
     * onDraw and each getViewSize method, and touches outside it are not traced.
     */
    public Rect displayRect;
    private float lastX;
    private float lastY;
    private PointF endPoint;
    private PointF startPoint;
    private Paint strokePaint;
    private int strokeColor;
    private RectF selectionBounds;
    private Path selectionPath;
    /**
     * Integer copies of the outline vertices in view pixels, in stroke order, passed to the
     * listener together with the path.
     */
    private List<Point> points;
    private OnAreaSelectedListener selectionListener;
    private Context context;
    private boolean cropMode;
    private Bitmap sourceBitmap;
    /**
     * Bitmap pixels per view pixel, set in getExactTouchPoint; for example 2.0 when a 2000 px wide
     * bitmap is shown 1000 px wide.
     */
    private float bitmapScale;
    private Paint clearPaint;
    private Bitmap glassBitmap;
    private Canvas magnifierCanvas;
    private Bitmap magnifierBitmap;
    private boolean showMagnifier;
    private Rect magnifierBounds;
    /**
     * On-screen square of the magnifier; magnifierBounds is the same size at the origin and
     * addresses the offscreen magnifierBitmap.
     */
    private Rect magnifierRect;
    /**
     * Trail of the stroke in magnified bitmap coordinates, extended once per magnifier frame
     * rather than once per accepted stroke point.
     */
    private Path magnifierPath;
    private float touchX;
    private float touchY;
    private int screenWidth;
    private int lastTouchX;
    private int lastTouchY;
    private RectF pathBounds;
    private CutTouchListener touchListener;
    private boolean magnifierAtTop;
    private Paint srcInPaint;
    private Rect magnifiedSrcRect;

    public CutPhotoView(Context context) {
        this(context, null);
        // Only views created in code get the black background; the XML constructors skip this
        // line.
        setBackgroundColor(Color.BLACK);
    }

    public CutPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CutPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        magnifierAtTop = true;
        points = new ArrayList<>();
        strokePaint = new Paint();
        endPoint = new PointF();
        startPoint = new PointF();
        // 30 dp truncated to whole pixels, e.g. 90 px at density 3; initView also uses it as the
        // distance within which a stroke closes.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        defaultColor = Color.argb(153, 255, 255, 0);
        strokeColor = defaultColor;
        selectionBounds = new RectF();
        this.context = context;
        initView();
    }

    private void initView() {
        StoragePaths.cutLimit = (int) strokeWidth;
        strokeColor = defaultColor;
        screenWidth = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.BLACK);
        glassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        magnifiedSrcRect = new Rect();
        // The magnifier side is two thirds of the screen width, e.g. 720 px on a 1080 px wide
        // screen.
        magnifierRect = new Rect(0, 0, (int) (screenWidth / 1.5f), (int) (screenWidth / 1.5f));
        magnifierBounds = new Rect(0, 0, magnifierRect.width(), magnifierRect.height());
        magnifierBitmap = Bitmap.createBitmap(magnifierRect.width(), magnifierRect.height(), Bitmap.Config.ARGB_8888);
        magnifierCanvas = new Canvas(magnifierBitmap);
        selectionPath = new Path();
        magnifierPath = new Path();
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(strokeColor);
        srcInPaint = new Paint();
        srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

    }

    private void getExactTouchPoint() {
        // Removes the displayRect offset and scales by bitmap width over display width. Example: a
        // 2000 px bitmap shown 1000 px wide at left 40, touched at x 540, gives (540 - 40) * 2 =
        // 1000. Needs sourceBitmap and displayRect to be set.
        bitmapScale = (float) sourceBitmap.getWidth() / (float) displayRect.width();
        touchX = lastTouchX - displayRect.left;
        touchY = lastTouchY - displayRect.top;
        touchX = touchX * bitmapScale;
        touchY = touchY * bitmapScale;
    }

    private void continueStroke(float x, float y) {
        if (!selectionPath.isEmpty()) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            // Moves smaller than 4 px on both axes are dropped to keep the point list short; from
            // (100,100), a move to (102,103) is skipped but a move to (104,101) is added.
            if (dx >= 4f || dy >= 4f) {
                selectionPath.lineTo(x, y);
                lastX = x;
                lastY = y;
                points.add(new Point((int) x, (int) y));
            }
        } else {
            // A move that arrives while no outline exists starts one here. startStroke calls back
            // into continueStroke only when the path is non-empty, so the two never loop.
            startStroke(x, y);
        }
    }

    private void startStroke(float x, float y) {
        if (PreferenceHelper.isCutMagnifyEnabled(getContext())) {
            showMagnifier = true;
        }

        // A new touch-down on an unfinished outline extends it instead of starting over, so a
        // stroke lifted away from its start can be resumed.
        if (!selectionPath.isEmpty()) {
            continueStroke(x, y);
        } else {
            points.clear();
            points.add(new Point((int) x, (int) y));
            selectionPath.reset();
            selectionPath.moveTo(x, y);
            lastX = x;
            lastY = y;
            startPoint.x = x;
            startPoint.y = y;
            magnifierPath.reset();
        }
    }

    private void finishStroke(float x, float y) {
        showMagnifier = false;
        // The end point is the last accepted point, not the lift position; the lift position goes
        // into the path but not into points.
        endPoint.x = lastX;
        endPoint.y = lastY;
        selectionPath.lineTo(x, y);
        // Close the selection when the stroke ends near its starting point
        if (endPoint.x < startPoint.x + StoragePaths.cutLimit && endPoint.x > startPoint.x - StoragePaths.cutLimit) {
            if (endPoint.y < startPoint.y + StoragePaths.cutLimit && endPoint.y > startPoint.y - StoragePaths.cutLimit) {

                completeSelection();
            }
        }
    }

    public void recycleBitmaps() {
        // Each bitmap is freed and its reference cleared, so getBitmap returns null afterwards.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }

        if (glassBitmap != null) {
            glassBitmap.recycle();
            glassBitmap = null;
        }

        if (magnifierBitmap != null) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }
    }

    public void clearSelection() {
        // With the path emptied, the next touch-down takes the fresh-stroke branch of startStroke.
        selectionBounds.setEmpty();
        selectionPath.reset();
        points.clear();
        invalidate();
    }

    public void drawMagnifier(Canvas canvas) {
        // On the first frame the rect is still at the origin, so it is placed at the top right
        // with a 20 px margin.
        if (magnifierRect.left == 0) {
            magnifierRect.offsetTo(canvas.getWidth() - (magnifierRect.width() + 20), 20);
        }
        // The flag ends up true when the magnifier reaches below the middle of the view. Example
        // with height 2000 and side 720: at the top, its bottom is 740, and 1000 < 740 fails, so
        // the flag is false; at the bottom, its bottom is 1980, so the flag is true. A touch that
        // lands on the magnifier then sends it to the other half.
        if (getHeight() / 2 < magnifierRect.bottom) {
            //Magnifier moves to top
            magnifierAtTop = true;
        } else if (getHeight() / 2 > magnifierRect.top) {
            //Magnifier moves down
            magnifierAtTop = false;
        }

        if (magnifierRect.contains(lastTouchX, lastTouchY) && !magnifierAtTop) {
            magnifierRect.offsetTo(canvas.getWidth() - (magnifierRect.width() + 20), canvas.getHeight() - (magnifierRect.height() + 20));
        }
        //Move the magnifier to top
        if (magnifierRect.contains(lastTouchX, lastTouchY) && magnifierAtTop) {
            magnifierRect.offsetTo(canvas.getWidth() - (magnifierRect.width() + 20), 20);
        }

        //Magnify
        int halfofLength = (int) (magnifierRect.width() / 4 * bitmapScale);
        magnifiedSrcRect = new Rect((int) touchX - (halfofLength), (int) touchY - halfofLength, (int) touchX + (halfofLength),
                (int) touchY + halfofLength);
        // Magnifier pixels per bitmap pixel, e.g. 720 / 720 = 1.0 in the example above.
        float mW = (float) magnifierRect.width() / magnifiedSrcRect.width();
        Paint roundPaint = new Paint();
        roundPaint.setAntiAlias(true);
        magnifierCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The opaque disc drawn first becomes the mask; the SRC_IN paint then keeps bitmap pixels
        // only inside the circle.
        magnifierCanvas.drawCircle(magnifierBounds.centerX(), magnifierBounds.centerY(), magnifierBounds.width() / 2, roundPaint);
        roundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        magnifierCanvas.drawBitmap(sourceBitmap, magnifiedSrcRect, magnifierBounds, roundPaint);
        Paint pathPaint = new Paint(strokePaint);
        // Converts the view-pixel stroke width into magnifier pixels, so the trail matches the
        // outline drawn on screen.
        pathPaint.setStrokeWidth(strokeWidth * bitmapScale * mW);
        pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        float magnifiedX = touchX * mW;
        float magnifiedY = touchY * mW;
        if (magnifierPath.isEmpty()) {
            magnifierPath.moveTo(magnifiedX, magnifiedY);
        } else {
            magnifierPath.lineTo(magnifiedX, magnifiedY);
        }
        // Shifts the trail so the current point sits at the magnifier center, draws it, then
        // shifts it back so the stored coordinates stay absolute for the next frame.
        magnifierPath.offset(-magnifiedX, -magnifiedY);
        magnifierPath.offset(magnifierRect.width() / 2, magnifierRect.width() / 2);
        magnifierCanvas.drawPath(magnifierPath, pathPaint);
        magnifierPath.offset(-((magnifierRect.width() / 2)), -((magnifierRect.width() / 2)));
        magnifierPath.offset(magnifiedX, magnifiedY);

        // The glass overlay is drawn last and without a mask, so it covers the whole square.
        magnifierCanvas.drawBitmap(glassBitmap, null, magnifierBounds, null);
        // Draw the magnifier border and content onto the view
        roundPaint.setXfermode(null);
        roundPaint.setColor(BORDER_COLOR);
        // A dark disc drawn on the view behind the magnifier bitmap.
        canvas.drawCircle(magnifierRect.centerX(), magnifierRect.centerY(), magnifierRect.width() / 2,
                roundPaint);
        canvas.drawBitmap(magnifierBitmap, null, magnifierRect, null);
    }

    public boolean isCropMode() {
        return cropMode;
    }

    public void completeSelection() {
        if (selectionPath == null || selectionPath.isEmpty()) {
            // Requires the context to be an AppCompatActivity whose layout contains
            // cut_photo_activity_parent.
            Snackbar.make(((AppCompatActivity) context).findViewById(R.id.cut_photo_activity_parent), R.string.msg_select_some_Area, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Joins the last point back to the start so the area is closed even when the stroke ended
        // up to cutLimit away.
        selectionPath.lineTo(startPoint.x, startPoint.y);
        selectionPath.close();
        selectionPath.computeBounds(selectionBounds, false);
        magnifierPath.reset();
        // A degenerate outline, such as a straight horizontal line, has zero height and only shows
        // the message. The listener is used without a null check, so setOnActionListener must have
        // been called first.
        if (selectionBounds.width() > 0 && selectionBounds.height() > 0) {
            selectionListener.onAreaSelected(selectionBounds, selectionPath, points);
        } else {
            Snackbar.make(((AppCompatActivity) context).findViewById(R.id.cut_photo_activity_parent), R.string.msg_select_some_Area, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Computes the display rectangle at once from the current view size, so call this after
     * layout. Returns 0 for landscape bitmaps and 1 for portrait or square ones or null.
     */
    public int setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        if (bitmap != null) {
            float h = 0.0F;
            float w = 0.0F;
            RectF bounds = new RectF();
            // Width-to-height ratio. The bitmap is first fitted to the view width; if that is too
            // tall, it is fitted to the height and centered horizontally instead. Example: in a
            // 1080x1920 view, a 4000x3000 bitmap gives h = 810 and top = 555, so
            // (0,555,1080,1365); a 3000x6000 bitmap gives h = 2160 > 1920, so w = 960 and left =
            // 60, so (60,0,1020,1920).
            final float bih = 1.0F * bitmap.getWidth() / bitmap.getHeight();
            h = 1.0F * getWidth() / bih;
            w = 1.0F * getWidth();
            bounds.top = (getHeight() - h) / 2;
            bounds.bottom = (getHeight() - h) / 2;

            if (h > 1.0F * getHeight()) {
                h = 1.0F * getHeight();
                w = 1.0F * getHeight() * bih;

                bounds.left = (getWidth() - w) / 2;
                bounds.right = (getWidth() - w) / 2;
                bounds.top = 0;
                bounds.bottom = 0;
            }

            displayRect = new Rect((int) bounds.left, (int) bounds.top, (int) (bounds.left + w), (int) (bounds.top + h));

        }

        if (bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
            return 0;
        } else {
            return 1;
        }
    }

    public Bitmap getBitmap() {
        return sourceBitmap;
    }

    public Bitmap getViewSizeCroppedImage() {

        // The view-sized canvas uses the same view-pixel coordinates as selectionPath, so the
        // outline lines up with the image without conversion.
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        if (sourceBitmap != null) {
            float h = 0.0F;
            float w = 0.0F;
            final float bih = 1.0F * sourceBitmap.getWidth() / sourceBitmap.getHeight();
            h = 1.0F * getWidth() / bih;
            w = 1.0F * getWidth();
            imageBounds.top = (getHeight() - h) / 2;
            imageBounds.bottom = (getHeight() - h) / 2;
            imageBounds.left = 0;
            imageBounds.right = 0;
            if (h > 1.0F * getHeight()) {
                h = 1.0F * getHeight();
                w = 1.0F * getHeight() * bih;

                imageBounds.left = (getWidth() - w) / 2;
                imageBounds.right = (getWidth() - w) / 2;
                imageBounds.top = 0;
                imageBounds.bottom = 0;
            }

            displayRect = new Rect((int) imageBounds.left, (int) imageBounds.top, (int) (imageBounds.left + w), (int) (imageBounds.top + h));

            canvas.clipRect(displayRect);
            // Pixels outside both the image area and the outline stay transparent.
            canvas.clipPath(selectionPath);

            canvas.drawBitmap(sourceBitmap, null, displayRect, null);
            pathBounds = new RectF();
            selectionPath.computeBounds(pathBounds, true);
            // Pads the outline bounds by 10 px, then clamps them to displayRect so the crop never
            // reaches outside the image or the canvas.
            pathBounds.inset(-10, -10);
            pathBounds.set(pathBounds.left < displayRect.left ? displayRect.left : (int) pathBounds.left,
                    pathBounds.top < displayRect.top ? displayRect.top : (int) pathBounds.top,
                    pathBounds.right < displayRect.right ? (int) pathBounds.right : displayRect.right,
                    pathBounds.bottom < displayRect.bottom ? (int) pathBounds.bottom : displayRect.bottom
            );
            return Bitmap.createBitmap(output, (int) pathBounds.left, (int) pathBounds.top, (int) pathBounds.width(), (int) pathBounds.height());

        }
        // Without a bitmap, this relies on a displayRect left from an earlier call or frame.
        return Bitmap.createBitmap(output, displayRect.left, displayRect.top, displayRect.width(), displayRect.height());


    }

    public Bitmap getViewSizeImage() {

        destroyDrawingCache();
        // The result has the on-screen size of the image, not the bitmap's original resolution.
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        if (sourceBitmap != null) {
            float h = 0.0F;
            float w = 0.0F;
            final float bih = 1.0F * sourceBitmap.getWidth() / sourceBitmap.getHeight();
            h = 1.0F * getWidth() / bih;
            w = 1.0F * getWidth();
            imageBounds.top = (getHeight() - h) / 2;
            imageBounds.bottom = (getHeight() - h) / 2;
            imageBounds.left = 0;
            imageBounds.right = 0;
            if (h > 1.0F * getHeight()) {
                h = 1.0F * getHeight();
                w = 1.0F * getHeight() * bih;

                imageBounds.left = (getWidth() - w) / 2;
                imageBounds.right = (getWidth() - w) / 2;
                imageBounds.top = 0;
                imageBounds.bottom = 0;
            }

            displayRect = new Rect((int) imageBounds.left, (int) imageBounds.top, (int) (imageBounds.left + w), (int) (imageBounds.top + h));

            canvas.clipRect(displayRect);
            canvas.drawBitmap(sourceBitmap, null, displayRect, null);

        }
        return Bitmap.createBitmap(output, displayRect.left, displayRect.top, displayRect.width(), displayRect.height());

    }

    public Bitmap getViewSizeMaskImage() {

        destroyDrawingCache();
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        if (sourceBitmap != null) {
            float h = 0.0F;
            float w = 0.0F;
            final float bih = 1.0F * sourceBitmap.getWidth() / sourceBitmap.getHeight();
            h = 1.0F * getWidth() / bih;
            w = 1.0F * getWidth();
            imageBounds.top = (getHeight() - h) / 2;
            imageBounds.bottom = (getHeight() - h) / 2;
            imageBounds.left = 0;
            imageBounds.right = 0;
            if (h > 1.0F * getHeight()) {
                h = 1.0F * getHeight();
                w = 1.0F * getHeight() * bih;

                imageBounds.left = (getWidth() - w) / 2;
                imageBounds.right = (getWidth() - w) / 2;
                imageBounds.top = 0;
                imageBounds.bottom = 0;
            }

            displayRect = new Rect((int) imageBounds.left, (int) imageBounds.top, (int) (imageBounds.left + w), (int) (imageBounds.top + h));

            canvas.clipRect(displayRect);
            canvas.drawBitmap(sourceBitmap, null, displayRect, null);

        }
        Paint maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Inpainter treats only exact green as the hole, so the edge must not be blended.
        maskPaint.setAntiAlias(false);
        maskPaint.setColor(ContextCompat.getColor(getContext(), R.color.green));
        // The path is drawn after clipRect, so the green fill stays inside the image area; its
        // coordinates are view pixels, matching the image drawn just above.
        canvas.drawPath(selectionPath, maskPaint);
        return Bitmap.createBitmap(output, displayRect.left, displayRect.top, displayRect.width(), displayRect.height());

    }

    public void applyStrokeStyle() {
        selectionPath.reset();
        selectionBounds.setEmpty();
        // Switches to a thin dashed outline of 5 dp, e.g. 15 px at density 3. The closing
        // tolerance shrinks to the same value, so a stroke must end much nearer its start to
        // close, and any current outline is discarded.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        StoragePaths.cutLimit = (int) strokeWidth;
        strokeColor = PreferenceHelper.getLineBgColor(getContext());
        strokePaint.setColor(strokeColor);
        // Dashes of 20 px with 35 px gaps.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{20, 35}, 0);
        strokePaint.setPathEffect(pathEffect);
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap != null) {
            // Calculate area to display source image to maintain aspect ratio
            float h = 0.0F;
            float w = 0.0F;
            final float bih = 1.0F * sourceBitmap.getWidth() / sourceBitmap.getHeight();
            h = 1.0F * getWidth() / bih;
            w = 1.0F * getWidth();
            imageBounds.top = (getHeight() - h) / 2;
            imageBounds.bottom = (getHeight() - h) / 2;
            imageBounds.left = 0;
            imageBounds.right = 0;
            if (h > 1.0F * getHeight()) {
                h = 1.0F * getHeight();
                w = 1.0F * getHeight() * bih;

                imageBounds.left = (getWidth() - w) / 2;
                imageBounds.right = (getWidth() - w) / 2;
                imageBounds.top = 0;
                imageBounds.bottom = 0;
            }

            // Cache area, also used to map the touch points
            displayRect = new Rect((int) imageBounds.left, (int) imageBounds.top, (int) (imageBounds.left + w), (int) (imageBounds.top + h));
            canvas.drawBitmap(sourceBitmap, null, displayRect, null);
        }

        // The outline and magnifier are drawn only in crop mode, and the magnifier only while a
        // finger is down inside the image.
        if (isCropMode()) {
            if (selectionPath != null) {
                canvas.drawPath(selectionPath, strokePaint);
            }
            if (showMagnifier) {
                getExactTouchPoint();
                drawMagnifier(canvas);
            }
        }
        canvas.save();
        if (displayRect != null && displayRect.width() > 10) {
            canvas.clipRect(displayRect);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The touch listener hears every down and up, whether or not crop mode is on or
                // the touch is on the image.
                if (touchListener != null) {
                    touchListener.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    touchListener.onTouchUp();
                }
                break;

        }
        lastTouchX = (int) event.getX();
        lastTouchY = (int) event.getY();
        // Strokes are built only inside the image area. A lift outside it skips finishStroke, so
        // the outline stays open until a later touch extends it.
        if (isCropMode() && displayRect != null && displayRect.contains(lastTouchX, lastTouchY)) {
            if (isCropMode()) {
                if (PreferenceHelper.isCutMagnifyEnabled(getContext())) {
                    showMagnifier = true;
                }

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startStroke(lastTouchX, lastTouchY);
                        invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        continueStroke(lastTouchX, lastTouchY);
                        invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        finishStroke(lastTouchX, lastTouchY);
                        invalidate();
                        break;
                }

            }
        } else if (isCropMode() && displayRect != null && !displayRect.contains(lastTouchX, lastTouchY)) {
            // Leaving the image hides the magnifier but keeps the outline as it is.
            showMagnifier = false;
            invalidate();
        }
        invalidate();
        // Always consuming the event keeps the move and up events of the gesture coming to this
        // view.
        return true;
    }

    public void setMode(boolean mode) {
        // True enables tracing; false leaves touches reported to the touch listener only.
        cropMode = mode;
    }

    public void setOnActionListener(OnAreaSelectedListener listener) {
        selectionListener = listener;
    }

    public void setOnCutTouchListener(CutTouchListener touchListener) {
        this.touchListener = touchListener;
    }


    public interface OnAreaSelectedListener {
        void onAreaSelected(RectF bounds, Path path, List<Point> points);
    }
}
