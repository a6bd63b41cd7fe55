/*
 * Shows one image through an image matrix, first fitted and centred by fitImage, which also sets
 * the minimum zoom. When transforms are enabled, touches feed a pinch detector and, outside a
 * pinch, a gesture detector for drag and double tap. Each change is applied to the shared matrix,
 * then applyMatrix re-clamps the translation so the image stays centred or fills the view edge to
 * edge. Any refit, from a new bitmap, size or cap, resets zoom and pan.
 */
package com.bririrex.app.ui.widget.photoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 图片查看控件：图片居中适配显示（放大不超过setMaxInitialScale），
 * enableImageTransforms(true)后可双指缩放、拖动，双击在适配大小与两倍之间切换。
 */
public class PhotoView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float maxInitialScale = Float.MAX_VALUE;
    /**
     * The fitted scale: the smallest zoom allowed, with MAX_ZOOM times it as the largest.
     */
    private float minScale = 1f;
    private boolean transformsEnabled;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                // E.g. minScale 0.5, current 1.8, pinch factor 1.5: 2.7 is clamped to 2.0, so the
                // matrix is scaled by 2.0 / 1.8 ≈ 1.11 around the focus.
                float factor = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * detector.getScaleFactor())) / scale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in beyond the fitted scale returns to it, otherwise zooms to twice it;
                // the 1% margin absorbs float drift after scaling back.
                float factor = (currentScale() > minScale * 1.01f ? minScale : minScale * 2) / currentScale();
                matrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }
        });
    }

    /** 显示图片 */
    public void bindPhoto(Bitmap bitmap) {
        setImageBitmap(bitmap);
        fitImage();
    }

    /** 初始显示时的最大放大倍数 */
    public void setMaxInitialScale(float scale) {
        maxInitialScale = scale;
        fitImage();
    }

    /** 是否允许缩放、拖动 */
    public void enableImageTransforms(boolean enable) {
        transformsEnabled = enable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!transformsEnabled || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // Drags are ignored while a pinch is under way, so the two gestures never move the image
        // at once.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // Before layout the width is 0 and nothing is done; onSizeChanged refits once the size is
        // known.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // E.g. a 2000x1000 image in a 1080x1920 view: min(0.54, 1.92) = 0.54, then shifted by 0
        // and (1920 - 540) / 2 = 690 to centre it.
        minScale = Math.min(maxInitialScale, Math.min((float) getWidth() / dw, (float) getHeight() / dh));
        matrix.setScale(minScale, minScale);
        matrix.postTranslate((getWidth() - dw * minScale) / 2, (getHeight() - dh * minScale) / 2);
        setImageMatrix(matrix);
    }

    private float currentScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        // X and Y are scaled by the same factor everywhere in this view, so the X scale stands for
        // both.
        return v[Matrix.MSCALE_X];
    }

    /** 限制平移：图片比控件小时居中，大时不露出边外空白 */
    private void applyMatrix() {
        Drawable d = getDrawable();
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(fix(rect.left, rect.right, getWidth()), fix(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /** 一个方向上需要的平移：比控件短时居中，否则贴住边 */
    private static float fix(float start, float end, float size) {
        if (end - start <= size) {
            // E.g. the image spans 100 to 500 in a 1080-wide view: shift (1080 - 400) / 2 - 100 =
            // 240, so it spans 340 to 740.
            return (size - (end - start)) / 2 - start;
        }
        // Wider than the view: a gap at the start is closed by shifting back, a gap at the end by
        // shifting forward, otherwise no change.
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
