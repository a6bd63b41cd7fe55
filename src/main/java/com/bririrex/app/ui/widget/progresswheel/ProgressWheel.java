/*
 * Draws a gray full ring, a blue round-capped arc over it starting at the top, and a centred
 * label; each setter stores its value and invalidates for a redraw.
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
 * 圆形进度轮：setProgress为已走过的角度（0到360），setText的文字画在圆心。
 */
public class ProgressWheel extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private String text = "";

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(8 * d);
        rimPaint.setColor(getResources().getColor(R.color.gray_8d959d));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(8 * d);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(getResources().getColor(R.color.blue_2271f2));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * d);
        textPaint.setColor(getResources().getColor(R.color.blue_2271f2));
    }

    /** @param progress 角度，0到360 */
    public void setProgress(int progress) {
        // Used directly as the sweep angle in degrees, e.g. 90 draws from 12 to 3 o'clock; no
        // clamping is done here.
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = rimPaint.getStrokeWidth() / 2;
        // Inset by half the stroke width so the stroke's outer edge touches the view's shorter
        // side.
        float r = Math.min(getWidth(), getHeight()) / 2f - half;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(oval, 0, 360, false, rimPaint);
        // -90 degrees starts at 12 o'clock; positive sweeps go clockwise.
        canvas.drawArc(oval, -90, progress, false, barPaint);
        // Half of descent plus ascent shifts the baseline so the text is centred vertically on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
