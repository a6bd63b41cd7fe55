package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片控件：图片裁成圆形，外围可画一圈边框（默认白色，宽度0不画）。
 */
public class CircleImageView extends ImageView {
    private final Circle circle = new Circle();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBorderWidth(int borderWidth) {
        circle.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        circle.paint.setColor(borderColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = circle.clip(this, canvas);
        super.onDraw(canvas);
        circle.drawBorder(this, canvas, save);
    }

    /**
     * The circle clip and border, shared with CircleNetworkImageView.
     */
    static class Circle {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        int borderWidth;

        Circle() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
        }

        int clip(ImageView v, Canvas canvas) {
            int save = canvas.save();
            path.reset();
            path.addCircle(v.getWidth() / 2f, v.getHeight() / 2f, Math.min(v.getWidth(), v.getHeight()) / 2f, Path.Direction.CW);
            canvas.clipPath(path);
            return save;
        }

        void drawBorder(ImageView v, Canvas canvas, int save) {
            canvas.restoreToCount(save);
            if (borderWidth > 0) {
                paint.setStrokeWidth(borderWidth);
                canvas.drawCircle(v.getWidth() / 2f, v.getHeight() / 2f,
                        (Math.min(v.getWidth(), v.getHeight()) - borderWidth) / 2f, paint);
            }
        }
    }
}
