/*
 * Draws download progress as a gray circle with a blue arc from the top, or nothing while the
 * progress is negative.
 */
package com.bririrex.app.ui.widget.progresswheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.peksunny.R;

/**
 * 下载进度圆环：-1不显示（未在下载队列），0到99画已下载的弧，100画满圆环（已下载）。
 */
public class SimpleDownProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Starts at -1, so nothing is drawn until a progress is set.
     */
    private int progress = -1;

    public SimpleDownProgress(Context context) {
        this(context, null);
    }

    public SimpleDownProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress < 0) {
            return;
        }
        float stroke = paint.getStrokeWidth();
        // Inset by the full stroke width, leaving half a stroke of margin outside the ring.
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setColor(getResources().getColor(R.color.gray_8d959d));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(getResources().getColor(R.color.blue_2271f2));
        // E.g. 25 gives 360 * 25 / 100 = 90 degrees; values above 100 draw the full ring.
        canvas.drawArc(oval, -90, 360f * Math.min(progress, 100) / 100, false, paint);
    }
}
