/*
 * An ImageView that shows a pie-shaped loading wedge inside a ring, or its image once paused.
 * onLayout derives the centre, radius and wedge bounds from the view size. setLoadProgress clears
 * the image and sets the wedge angle, and setResume stops the drawing and shows a play icon.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fennera.peksunny.R;

public class CircleLoadPlayView extends ImageView {
	private float  progressAngle;
	private int centerX,centerY,circleRadius;
	private boolean paused;
	private Paint bigCPaint = new Paint();
	private Paint loadCPaint = new Paint();
	private RectF progressRectF = new RectF();
	/**
	 * Shrinks the wedge bounds inside the ring, so the filled wedge stays clear of the ring's
	 * stroke.
	 */
	int rectInset = 3;
	
	public CircleLoadPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int color = context.getResources().getColor(R.color.widget_loadplay_circle_line);
		bigCPaint.setColor(color);
		bigCPaint.setStrokeWidth(5);
		bigCPaint.setAntiAlias(true);
		bigCPaint.setStyle(Paint.Style.STROKE);
		
		loadCPaint.setColor(color);
		loadCPaint.setAntiAlias(true);
		loadCPaint.setStyle(Paint.Style.FILL);
	}
	@Override
    protected void onDraw(Canvas canvas) {
		// The ring and wedge are drawn before super.onDraw, so any image appears on top. The wedge
		// starts at the top (-90) and includes the centre, so it fills a pie slice.
		if(!paused){
			//中间的圆
			canvas.drawCircle(centerX, centerY, circleRadius, bigCPaint);
		
			//扇形圆
			canvas.drawArc(progressRectF, -90, progressAngle, true, loadCPaint);
		}
		
        super.onDraw(canvas);
    }
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		int radius = Math.min(centerX, centerY);
		// Insetting by 6 px keeps the 5 px ring stroke inside the view.
		circleRadius = radius - 6;
		progressRectF.left = centerX - circleRadius + rectInset;
		progressRectF.top = centerY - circleRadius + rectInset;
		progressRectF.right = centerX + circleRadius - rectInset;
		progressRectF.bottom = centerY + circleRadius - rectInset;
	}
	/**
	 *设置播放加载进度
	 * @param progress 0-100
	 */
	public void setLoadProgress(int progress){
	    // paused starts false, so the empty ring is drawn even before the first call.
	    paused = false;
	    setImageResource(0);
	    // Clamps to 0–100, then maps to degrees: 25 gives 90.
	    progress = (progress>100)?100:progress;
	    progress = (progress>=0)?progress:0;
	    progressAngle = progress * 3.6f;
	    invalidate();
	}
	/**
	 * 恢复默认
	 */
	public void setResume(){
	    paused = true;
        progressAngle = 0;
        setImageResource(R.drawable.widget_network_video_play);
	}
}
