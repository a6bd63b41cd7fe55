/*
 * Draws one dot for each view a ViewFlow cycles through, filled for the selected position and
 * outlined for the rest. It learns the count and the selection from the ViewFlow at draw time, and
 * the ViewFlow invalidates it whenever the shown view changes.
 */
package com.bririrex.app.ui.widget.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a {@link ViewFlow}: one per banner view, the shown one filled.
 */
public class CircleFlowIndicator extends View {
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewFlow viewFlow;

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot radius is 3 dp. The spacing between dot centres is four radii, so each gap is
        // two radii wide.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        activePaint.setColor(Color.WHITE);
        inactivePaint.setColor(Color.WHITE);
        inactivePaint.setStyle(Paint.Style.STROKE);
    }

    public void setViewFlow(ViewFlow viewFlow) {
        this.viewFlow = viewFlow;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until setViewFlow has been called.
        int count = viewFlow == null ? 0 : viewFlow.getViewsCount();
        float step = radius * 4;
        // Centres the row. For example, with radius 6, step 24, width 200 and 3 dots, left is
        // (200-72)/2+12=76, giving centres at 76, 100 and 124.
        float left = (getWidth() - step * count) / 2 + step / 2;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, getHeight() / 2f, radius,
                    i == viewFlow.getSelectedItemPosition() ? activePaint : inactivePaint);
        }
    }
}
