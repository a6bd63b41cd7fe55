/*
 * Draws a circle with a progress ring that grows from the bottom up both sides, plus an hour
 * number and caption centred inside. Sizes and colours come from styled attributes at
 * construction. setMaxProgress starts a one-second animation from 0 to the given value. Each frame
 * calls onAnimationUpdate, which stores the value and schedules a redraw. setText only changes the
 * displayed hour. onDraw recomputes the centre from the current size on every pass.
 */
package com.bririrex.app.ui.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.fennera.peksunny.R;

@SuppressLint("DrawAllocation")
public class CircleCompletedView extends View implements ValueAnimator.AnimatorUpdateListener {

    private Paint mCirclePaint;
    private Paint mRingPaint;
    private Paint mTextPaint;
    private Paint mTipPaint;
    private int mCircleColor;
    private int mRingColor;
    private float mRadius;
    private float mRingRadius;
    private float mStrokeWidth;
    private int mXCenter;
    private int mYCenter;
    private int mProgress;
    private float mTxtHeight;
    private float mTextSize;
    private int mTipHeigth;
    private float mTipSize;
    private float mTxtWidth;
    private float mTipWidth;
    private int mTotalProgress = 100;
    private int hour;
    private int mMaxProgress;         // 传过来的最大进度值

    private RectF oval;
    private Context context;

    public CircleCompletedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        initVariable();
    }

    public CircleCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Attributes are read by index in the CircleCompletedView styleable: 0 circle colour, 1
        // radius, 2 ring colour, 3 stroke width, 4 text size, 5 caption size. Missing ones fall
        // back to the literal defaults, with dimensions in pixels.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleCompletedView, 0, 0);
        mRadius = typedArray.getDimension(1, 80);
        mStrokeWidth = typedArray.getDimension(3, 10);
        mCircleColor = typedArray.getColor(0, 0xFFFFFFFF);
        mRingColor = typedArray.getColor(2, 0xFFFFFFFF);
        mTextSize = typedArray.getDimension(4, 12);
        mTipSize = typedArray.getDimension(5, 12);
        // The ring uses the base circle's radius and stroke width, so the progress arcs lie
        // exactly over it.
        mRingRadius = mRadius;
        this.context = context;
        typedArray.recycle();
    }

    private void initVariable() {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeWidth);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setARGB(255, 219, 219, 219);
        mTextPaint.setTextSize(mTextSize);

        mTipPaint = new Paint();
        mTipPaint.setAntiAlias(true);
        mTipPaint.setStyle(Paint.Style.FILL);
        mTipPaint.setARGB(255, 219, 219, 219);
        mTipPaint.setTextSize(mTipSize);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
        Paint.FontMetrics tm = mTipPaint.getFontMetrics();
        // Heights are rounded up from the font's ascent and descent. mTipHeigth later drops the
        // caption one line below the number.
        mTipHeigth = (int) Math.ceil(tm.descent - tm.ascent);
        oval = new RectF();
    }

    /**
     * 初始化进度条动画
     */
    private void initAnim() {
        // A zero or negative maximum starts no animation, and mProgress keeps whatever value it
        // last held.
        if (mMaxProgress <= 0)
            return;
        // Eases in and out from 0 to the maximum over 1000 ms. This view is the listener, so every
        // frame goes through onAnimationUpdate.
        ValueAnimator va = ValueAnimator.ofInt(0, mMaxProgress);
        va.addUpdateListener(this);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.setDuration(1000);
        va.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setProgress((int) animation.getAnimatedValue());
    }

    private void setProgress(int i) {
        mProgress = i;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;

        canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);

        // Both arcs start at 90 degrees (the bottom); one sweeps clockwise and the other
        // counter-clockwise by progress/100 × 180. At 50, each covers 90 degrees and together they
        // fill the lower half. At 100 they meet at the top, and larger values sweep past it.
        if (mProgress > 0) {
            oval.left = mXCenter - mRingRadius;
            oval.top = mYCenter - mRingRadius;
            // right and bottom equal left and top plus the diameter, so oval is the ring's
            // bounding square around the current centre.
            oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
            oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);

            canvas.drawArc(oval, 90, ((float) mProgress / mTotalProgress) * 180, false, mRingPaint); // 上半部分
            canvas.drawArc(oval, 90, -((float) mProgress / mTotalProgress) * 180, false, mRingPaint); // 下半部分
        }
        String strText = "" + hour;
        String strTip = context.getString(R.string.hour_text);
        mTxtWidth = mTextPaint.measureText(strText, 0, strText.length());
        mTipWidth = mTipPaint.measureText(strTip, 0, strTip.length());

        // The number's baseline sits at the vertical centre, and the caption's baseline sits one
        // caption height lower. Each is centred horizontally by subtracting half its measured
        // width.
        canvas.drawText(strText, mXCenter - mTxtWidth / 2, mYCenter, mTextPaint);
        canvas.drawText(strTip, mXCenter - mTipWidth / 2, mYCenter + mTipHeigth, mTipPaint);

    }

    /**
     * Each call starts a fresh animation from 0, so the ring visibly regrows.
     */
    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        initAnim();
    }

    public void setText(int hour) {
        this.hour = hour;
        postInvalidate();
    }

}
