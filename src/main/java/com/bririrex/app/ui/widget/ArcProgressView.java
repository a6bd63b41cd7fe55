/*
 * Draws a 270-degree gauge: a grey track, a coloured arc for the value, and the value as text in
 * the centre. The setters clamp or store state and call invalidate. onDraw sizes everything from
 * the view's current width and height.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Open arc gauge (270 degrees) with the value 0..100 written in its middle. For a worn-out card
 * (setSdcardBad(true)) the value is its wear and the arc is drawn in red; otherwise it is the
 * health score, in green.
 */
public class ArcProgressView extends View {
    /**
     * Canvas angles run clockwise from 3 o'clock. The arc starts at lower left and ends at lower
     * right (45 degrees), leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress;
    private boolean isSdcardBad;

    public ArcProgressView(Context context) {
        super(context);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are clamped; for example, 130 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setSdcardBad(boolean isBad) {
        isSdcardBad = isBad;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = getWidth() / 12f;
        // The stroke is centred on the arc, so taking one stroke width off the square's side keeps
        // half a stroke inside each edge. For example, 240 by 200 gives stroke 20, size 180, and a
        // rect from 30,10 to 210,190.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        arcRect.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2,
                (getHeight() + size) / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, paint);
        paint.setColor(isSdcardBad ? Color.RED : Color.parseColor("#2bb673"));
        // For example, progress 40 sweeps 270 * 40 / 100 = 108 degrees.
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * progress / 100, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        // Shifting the baseline by half of ascent plus descent centres the digits vertically.
        canvas.drawText(String.valueOf(progress), getWidth() / 2f,
                getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
