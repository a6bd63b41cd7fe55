package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart of the pieces given by setPieceInfos: each piece gets a slice in proportion to its
 * size, in its colour, clockwise from 12 o'clock. With all sizes 0 only an empty ring shows.
 */
public class CustomChartView extends View {

    /** One slice: its size and the colour resource it is drawn in. */
    public static class PieceInfo {
        public long pieceSize;
        public int pieceColor;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pieRect = new RectF();
    private List<PieceInfo> pieceInfos = new ArrayList<PieceInfo>();

    public CustomChartView(Context context) {
        super(context);
    }

    public CustomChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPieceInfos(List<PieceInfo> infos) {
        pieceInfos = infos;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight()) * 0.9f;
        pieRect.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2,
                (getHeight() + size) / 2);
        long total = 0;
        for (PieceInfo info : pieceInfos) {
            total += Math.max(0, info.pieceSize);
        }
        if (total == 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xffdddddd);
            canvas.drawOval(pieRect, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        float start = -90f;
        for (PieceInfo info : pieceInfos) {
            float sweep = 360f * Math.max(0, info.pieceSize) / total;
            paint.setColor(getResources().getColor(info.pieceColor));
            canvas.drawArc(pieRect, start, sweep, true, paint);
            start += sweep;
        }
    }
}
