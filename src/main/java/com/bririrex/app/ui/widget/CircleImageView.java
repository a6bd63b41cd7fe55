/*
 * Clips the image that VNetworkImageView draws to a centred circle, then draws an optional ring
 * around it. The setters store the border settings and call invalidate.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * 圆形图片控件：图片裁成圆形，外围可画一圈边框（默认白色，宽度0不画）。它也是VNetworkImageView，
 * 可按地址加载图片（CircleNetworkImageView）。
 */
public class CircleImageView extends VNetworkImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int borderWidth;

    public CircleImageView(Context context) {
        super(context);
        initPaint();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Every constructor calls this, so the border starts white whichever constructor creates the
     * view.
     */
    private void initPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        paint.setColor(borderColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is saved and restored so it applies only to the image, not to the ring drawn
        // afterwards.
        int save = canvas.save();
        path.reset();
        // The radius is half the shorter side, so a non-square view still gets a circle centred in
        // the view.
        path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        if (borderWidth > 0) {
            paint.setStrokeWidth(borderWidth);
            // The radius is reduced by half the border width so the stroke stays inside the view.
            // For example, 100 by 100 with border 4 draws radius 48, and the stroke covers 46 to
            // 50.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (Math.min(getWidth(), getHeight()) - borderWidth) / 2f, paint);
        }
    }
}
