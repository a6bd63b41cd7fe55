/*
 * Draws a ring chart split into two arcs, with a marker and label for each. Callers pass two
 * angles in degrees through setProgress, which stores them and asks for a redraw. onDraw reads the
 * current size and calls drawCicles. drawCicles paints an outer ring and two thin guide circles.
 * It then draws a ring split into a second-colour arc of secondProgress degrees, starting
 * firstProgress degrees clockwise from the top, and a first-colour arc that fills the rest. A dot,
 * a leader line and a percentage label are drawn for firstProgress when it is non-zero, and always
 * at the middle of the second arc. One shared Paint is reconfigured before each shape.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.utils.VLog;

public class CircleChartView extends View {

    private String tag = "CircleChartView";
    /**
     * Unlike the ring sizes below, this is used as raw pixels and never passes through dip2px. It
     * also narrows the inner arc's stroke in drawCicles.
     */
    private int outCirStroke = 2;
    private int outCirCleCol = Color.parseColor("#f0d3ca");

    private Paint mPaint;
    private int canvasWidth;// 画布宽度
    private int canvasHeight;// 画布高度
    private int inCirStroke = 22;// 内环画笔半径
    private Context context;
    private Resources res;
    private int disOutIn = 10;// 内外环间隙
    private int inCriRadius = 32;// 绘制内环圆形半径

    private int firstColor = Color.parseColor("#66ffffff");// 内环第一进度条色彩
    private int secondColor = Color.parseColor("#4cffffff");// 内环第二进度条色彩
    /**
     * Both progress values are angles in degrees, and the labels divide them by 360, so 90 shows
     * as 25.00%.
     */
    private int firstProgress = 0; // 已占用进度
    private int secondProgress = 0;// 新占用进度
    private TextPaint textPaint;

    public CircleChartView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public CircleChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CircleChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Loads the colours from resources and converts each dp size field to pixels in place, so it
     * must run only once per instance. A second call would scale the values again. The tip fields
     * declared further down already hold their start values here, because field initializers run
     * before the constructor body.
     */
    private void init() {
        VLog.d(tag, " init():");
        res = context.getResources();
        mPaint = new Paint();
        outCirCleCol = res.getColor(R.color.sdcard_circlechartview_outCirCleCol);
        firstColor = res.getColor(R.color.sdcard_circlechartview_firstColor);
        secondColor = res.getColor(R.color.sdcard_circlechartview_secondColor);
        inCirStroke = dip2px(context, inCirStroke);
        disOutIn = dip2px(context, disOutIn);
        tipRadius = dip2px(context, tipRadius);
        tipeRadiStroke = dip2px(context, tipeRadiStroke);
        tipLineLength = dip2px(context, tipLineLength);
        inCriRadius = dip2px(context, inCriRadius);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.0, 22 dp gives
     * 44.5, which is stored as 44. At 1.5 it gives 33.5, stored as 33.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The size is read again on every draw, so the chart follows layout changes without a
        // size-change callback.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        drawCicles(canvas);
    }

    private int tipRadius = 4;// 提示圆点半径
    private int tipeRadiStroke = 2;// 提示圆画笔半径
    private int tipLineLength = 80;// 提示线的长度

    private void drawCicles(Canvas canvas) {
        VLog.d(tag, "drawCicles:");
        mPaint.setAntiAlias(true); // 设置画笔为抗锯齿
        mPaint.setColor(outCirCleCol); // 设置画笔颜色
        mPaint.setStyle(Paint.Style.STROKE); // 内部不填充
        mPaint.setStrokeWidth(outCirStroke); // 设置圆环的宽度
        // 绘制外环
        VLog.d(tag, "outCirStroke:" + outCirStroke);
        VLog.d(tag, "canvasHeight / 2 - outCirStroke:" + (canvasHeight / 2 - outCirStroke));
        // The radius comes from the height alone, inset by the stroke width, so the ring fits
        // vertically in a view that is wider than it is tall.
        canvas.drawCircle(canvasWidth / 2, canvasHeight / 2, canvasHeight / 2 - outCirStroke, mPaint); // 画出圆环
        // 绘制内环透明色

        mPaint.setAntiAlias(true); // 设置画笔为抗锯齿
        mPaint.setColor(res.getColor(R.color.white_alpha30)); // 设置画笔颜色
        mPaint.setStyle(Paint.Style.STROKE); // 内部不填充
        mPaint.setStrokeWidth(outCirStroke); // 设置圆环的宽度
        // This guide circle marks the outer edge of the inner band, and the next one marks its
        // inner edge at inCriRadius.
        canvas.drawCircle(canvasWidth / 2, canvasHeight / 2, inCriRadius + inCirStroke, mPaint); // 画出圆环

        mPaint.setAntiAlias(true);
        mPaint.setColor(res.getColor(R.color.white_alpha30)); // 设置画笔颜色
        mPaint.setStyle(Paint.Style.STROKE); // 内部不填充
        mPaint.setStrokeWidth(outCirStroke); // 设置圆环的宽度
        VLog.d(tag, "inCriRadius:" + inCriRadius);
        canvas.drawCircle(canvasWidth / 2, canvasHeight / 2, inCriRadius, mPaint);
        // 绘制内环 圆弧
        RectF circleBounds =
                new RectF(canvasWidth / 2 - inCriRadius - inCirStroke / 2, canvasHeight / 2
                        - inCriRadius - inCirStroke / 2, canvasWidth / 2 + inCriRadius
                        + inCirStroke / 2, canvasHeight / 2 + inCriRadius + inCirStroke / 2);
        // circleBounds puts the arc's centre line at inCriRadius plus half the band, midway
        // between the two guide circles. Narrowing the stroke by outCirStroke leaves the guide
        // lines visible.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(inCirStroke - outCirStroke);
        // Canvas angles start at 3 o'clock and grow clockwise, so -90 is the top. With
        // firstProgress 90 and secondProgress 60, the second-colour arc runs from canvas angle 0
        // to 60 and the first-colour arc covers the remaining 300 degrees.
        int firstStartAngle = firstProgress - 90;
        mPaint.setColor(secondColor);
        canvas.drawArc(circleBounds, firstStartAngle, secondProgress, false, mPaint);
        mPaint.setColor(firstColor);
        canvas.drawArc(circleBounds, firstStartAngle + secondProgress, 360 - secondProgress,
                false, mPaint);
        // 绘制第一进度条 提示点
        if (firstProgress != 0) {
            int tipX = 0, tipY = 0;
            // Both branches reduce to (cx - s/2 + r·sin p, cy - s/2 - r·cos p). That is a point on
            // the inner radius, p degrees clockwise from the top, shifted up and left by half the
            // band width s. For p outside (0, 180], tipX and tipY keep 0.
            if (firstProgress > 0 && firstProgress <= 90) {

                tipX =
                        (int) (canvasWidth / 2 - inCriRadius - inCirStroke / 2 + inCriRadius + inCriRadius
                                * Math.sin(Math.toRadians(firstProgress)));

                tipY =
                        (int) (canvasHeight / 2 - inCriRadius - inCirStroke / 2 + inCriRadius - inCriRadius
                                * Math.cos(Math.toRadians(firstProgress)));
            } else if (firstProgress > 90 && firstProgress <= 180) {

                tipX =
                        (int) (canvasWidth / 2 - inCriRadius - inCirStroke / 2 + inCriRadius + inCriRadius
                                * Math.sin(Math.toRadians(180 - firstProgress)));

                tipY =
                        (int) (canvasHeight / 2 - inCriRadius - inCirStroke / 2 + inCriRadius + inCriRadius
                                * Math.cos(Math.toRadians(180 - firstProgress)));

            }
            mPaint.setColor(res.getColor(R.color.comm_text_color_white)); // 设置画笔颜色
            mPaint.setStyle(Paint.Style.STROKE); // 内部不填充
            mPaint.setStrokeWidth(tipeRadiStroke); // 设置圆环的宽度
            canvas.drawCircle(tipX, tipY, tipRadius, mPaint); // 画小圆点

            mPaint.setStyle(Paint.Style.STROKE); // 内部不填充
            mPaint.setStrokeWidth(2); // 设置圆环的宽度
            canvas.drawLine(tipX + tipRadius, tipY, tipX + tipLineLength, tipY, mPaint); // 画线

            // For firstProgress 90, the value passed is 0.25, which getPerFromData renders as
            // "25.00%" after the resource prefix.
            String procent =
                    res.getString(R.string.tfcard_storage_pic_used_size_tip)
                            + getPerFromData(firstProgress / 360.0);
            mPaint.setTextSize(dip2px(context, 10)); // 设置字体大小
            mPaint.setColor(res.getColor(R.color.comm_text_color_white)); // 设置字体颜色
            mPaint.setStyle(Paint.Style.FILL); // 设置轮廓模式
            Rect rect = new Rect();
            mPaint.getTextBounds(procent, 0, procent.length(), rect); // 计算文本宽和高
            // The text starts just right of the dot, and its baseline sits one text height above
            // the leader line.
            canvas.drawText(procent, tipX + tipeRadiStroke + tipRadius, tipY - rect.height(),
                    mPaint); // 绘制文本进度
        }
        // 绘制第二进度条 提示点
        int firstSecond = 2 * firstProgress + secondProgress;
        // The radius lies about outCirStroke/2 outward from the arc's stroke centre line, so the
        // dot sits on the second arc.
        int secTipX =
                (int) (canvasWidth / 2 + (inCriRadius + inCirStroke - (inCirStroke - outCirStroke)
                        / 2) * Math.sin(Math.toRadians(firstSecond / 2)));
        int secTipY =
                (int) (canvasHeight / 2 - (inCriRadius + inCirStroke - (inCirStroke - outCirStroke)
                        / 2) * Math.cos(Math.toRadians(firstSecond / 2)));

        mPaint.setColor(res.getColor(R.color.comm_text_color_white)); // 设置画笔颜色
        mPaint.setStyle(Paint.Style.STROKE); // 内部不填充
        mPaint.setStrokeWidth(tipeRadiStroke); // 设置圆环的宽度
        canvas.drawCircle(secTipX, secTipY, tipRadius, mPaint); // 画小圆点

        mPaint.setColor(res.getColor(R.color.comm_text_color_white)); // 设置画笔颜色
        mPaint.setStyle(Paint.Style.STROKE); // 内部不填充
        mPaint.setStrokeWidth(2); // 设置圆环的宽度
        // The line starts past the dot's stroked edge, so it does not cross the dot.
        canvas.drawLine(secTipX + tipeRadiStroke + tipRadius, secTipY, secTipX + tipLineLength,
                secTipY, mPaint); // 画线

        mPaint.setTextSize(dip2px(context, 10)); // 设置字体大小
        mPaint.setStyle(Paint.Style.FILL); // 设置轮廓模式
        String procent =
                res.getString(R.string.tfcard_storage_file_used_size_tip)
                        + getPerFromData(secondProgress / 360.0);


        Rect rect = new Rect();
        mPaint.getTextBounds(procent, 0, procent.length(), rect); // 计算文本宽和高
        // 开始画够了，接下来要画字，好尬= =。。。。
        int txtX = secTipX + tipRadius;
        int txtY = secTipY - rect.height();
        // Created once, on the first draw, as a copy of mPaint as it is at that moment (10 dp,
        // white, fill). Later draws reuse it, so later text changes to mPaint do not reach it.
        if (textPaint == null) {
            textPaint = new TextPaint(mPaint);
        }
        // Wraps the label to the width right of the marker, less 50 px, so a long label breaks
        // into lines instead of running past the right edge.
        StaticLayout layout =
                new StaticLayout(procent, textPaint, getWidth()-txtX -50, Layout.Alignment.ALIGN_NORMAL,
                        1.0F, 0.0F, false);
        // Saving and restoring keeps the translate from shifting anything drawn on this canvas
        // afterwards.
        final int saveCount = canvas.save();
        int lineY = 0;
        // Puts the layout's top one layout-height above txtY. If that would touch or cross the top
        // edge, it goes one layout-height below txtY instead.
        if ((lineY = txtY - layout.getHeight()) <= 0)
            lineY = txtY + layout.getHeight();
        canvas.translate(txtX, lineY);
        layout.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Appends "00" so at least two decimals exist, then keeps two digits after the point. For 0.25
     * this gives "25.0" + "00" = "25.000", which is cut to "25.00%".
     */
    private String getPerFromData(double d) {
        String t = String.valueOf(d * 100) + "00";
        t = t.substring(0, t.indexOf(".") + 3) + "%";
        return t;
    }



    /**
     * Stores both angles together and uses postInvalidate, which may be called off the UI thread.
     */
    public void setProgress(int fp, int sp) {
        this.firstProgress = fp;
        this.secondProgress = sp;
        postInvalidate();
    }



    /**
     * 修改第二进度条的值
     * 
     * @param secondProgress
     */
    public void setSecondProgress(int secondProgress) {
        // Only stores the value. The chart shows it on the next draw that something else triggers.
        this.secondProgress = secondProgress;
    }

}
