/*
 * A two-state toggle drawn entirely in onDraw, since the constructor removes the button drawable
 * and the background. It asks for a 48 by 28 dp default size, fills a pill-shaped track in a
 * colour chosen by the checked state, and places a circular thumb at the right end when checked
 * and at the left end otherwise.
 */
package com.bririrex.app.ui.widget.switcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.fennera.peksunny.R;

/**
 * 开关控件：点击先切换状态再回调OnClickListener，所以回调里isChecked()已是新状态。
 * Drawn as a rounded track with a round thumb at the side of the state.
 */
public class Switch extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Makes taps reach CompoundButton's click handling, which toggles the checked state.
        setClickable(true);
        setButtonDrawable(null);
        setBackground(null);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Redraws, so the track colour and thumb side follow a programmatic state change.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // Sizes are in dp, and resolveSize keeps any exact or at-most size from the parent; at
        // density 2 the default is 96 by 56 pixels.
        setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // The track is never taller than half the width. With w=96 and h=56: th=48, top=4, corner
        // radius 24, thumb radius 24-4.8=19.2, and the thumb centre is at x=72 when checked and 24
        // when unchecked.
        float th = Math.min(h, w / 2);
        float top = (h - th) / 2;
        rect.set(0, top, w, top + th);
        paint.setColor(getResources().getColor(isChecked() ? R.color.blue_2271f2 : R.color.gray_8d959d));
        // setColor replaces the alpha, so the dimming for a disabled switch is applied after it.
        // The thumb's later setColor replaces this alpha again.
        paint.setAlpha(isEnabled() ? 255 : 110);
        canvas.drawRoundRect(rect, th / 2, th / 2, paint);
        float r = th / 2 - th / 10;
        paint.setColor(getResources().getColor(R.color.comm_text_color_white));
        canvas.drawCircle(isChecked() ? w - th / 2 : th / 2, h / 2, r, paint);
    }
}
