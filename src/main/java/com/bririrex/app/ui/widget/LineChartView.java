/*
 * Draws a line chart of storage sizes per date: a grid, one ringed point per ShowCameraInfo with
 * line segments between neighbours, a size label box above each point, date labels under the
 * columns and a centered title below. setShowInfos stores the list and requests a redraw. onDraw
 * then recomputes the grid spacing from the view's current size, scales the points against the
 * largest size, and draws in a fixed order. The order matters because the drawing methods share
 * mPaint, and later steps rely on the color and stroke width left by earlier ones. Margins given
 * in dp are converted to pixels once, in init.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.devmgr.model.RemoteResStatis;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class LineChartView extends View {
    
    private String tag = "LineChartView";
    private Paint mPaint;
    private Paint textPaint;
    private int topSpareHeight = 32;
    private int bottomSpareHeight = 48;
    private long maxYValue = 32;
    /**
     * Plot height in px: the canvas height minus the top and bottom margins, recomputed on each
     * onDraw.
     */
    private int maxYHeight;
    private int maxxWeight;
    private int yStartSpace = 24;
    /**
     * Number of vertical and horizontal grid lines; onDraw divides by each count minus one, so
     * neither may be 1.
     */
    private int yNum = 7;
    private int xNum = 9;
    private float lineStroke;
    private float pointStroke;
    private int circleRadiaus = 6;
    private int tipRectWid = 34;
    private int tipRectHeght = 16;
    /**
     * In px, xSpace separates the horizontal grid lines and ySpace the vertical ones.
     */
    private int xSpace;
    private int ySpace;
    private int xCodDis = 7;
    private int titleDirChart = 30;
    private Point[] points;
    /**
     * A color resource id, not a color value; it is resolved through res.getColor each time it is
     * drawn.
     */
    private int paintColor = R.color.color_f36959;
    
    private List<RemoteResStatis.ShowCameraInfo> showInfos = new ArrayList<RemoteResStatis.ShowCameraInfo>();
    private Context context;
    private Resources res;
    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       this.context = context;
       init();
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public LineChartView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void drawAllPoints(Canvas canvas){
        VLog.d(tag, "drawAllPoints:");
        textPaint.setTextSize(DisplayUtils.dip2px(context, 10));
        textPaint.setColor(res.getColor(R.color.comm_text_color_white));
        textPaint.setStyle(Paint.Style.FILL);
        
        // points and showInfos are read with the same index, so getPointS must first rebuild
        // points from the current list.
        for (int i=0; i < points.length; i++) {
            if(i < points.length - 1){
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(res.getColor(paintColor));
                mPaint.setStrokeWidth(lineStroke);            
                canvas.drawLine(points[i].x, points[i].y, points[i+1].x, points[i+1].y, mPaint);
            }
            // Each point is a white filled disc with a paintColor ring of width pointStroke drawn
            // over it.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(res.getColor(R.color.comm_text_color_white));
            canvas.drawCircle(points[i].x, points[i].y, circleRadiaus, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(res.getColor(paintColor));
            mPaint.setStrokeWidth(pointStroke);
            canvas.drawCircle(points[i].x, points[i].y, circleRadiaus, mPaint);
            // The label box is tipRectWid by tipRectHeght, centered on the point with its bottom
            // edge touching the top of the circle; it is filled with the paintColor that mPaint
            // still holds from the ring.
            int left = points[i].x - tipRectWid / 2;
            int top = points[i].y - circleRadiaus - tipRectHeght;
            int right = points[i].x + tipRectWid / 2;
            int bottom = points[i].y - circleRadiaus;
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, mPaint);
           
            VLog.d(tag, "FileUtils.showFileSizeForStorage(showInfos.get(i).size):" + FileUtils.showFileSizeForStorage(showInfos.get(i).size)
                    + " i:" + i + "  showInfos.get(i).size:" + showInfos.get(i).size);
            String nice = FileUtils.showFileSizeForStorage(showInfos.get(i).size);  
            Rect r = new Rect();
            textPaint.getTextBounds(nice, 0, nice.length(), r);
            
            // 计算文字高度
            int textHeight = r.bottom - r.top;
            // 计算文字宽度
            int textWidth = r.right - r.left;  
            // 计算文字baseline
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float y = fm.bottom;
            float x= fm.bottom - fm.top;
            // Offset from the box's vertical center to the text baseline; for example, textHeight
            // 20, fm.bottom 6 and fm.top -24 give a font height of 30, so baseY = 10 - (6 - 5) =
            // 9.
            float baseY = textHeight/2 - (y - (x - textHeight)/2.0f);
         
            canvas.drawText(nice, left + (right -left)/2 - textWidth/2, top + (bottom - top)/2 + baseY, textPaint);
          
        }
    }
    private void drawAllXLine(Canvas canvas) {
        mPaint.setColor(res.getColor(R.color.line_chart_color));
        mPaint.setStrokeWidth(lineStroke);
        for (int i = 0; i < xNum; i++) {
            // With height 800 and margins of 64 and 96 px, maxYHeight is 640 and xSpace is 80,
            // giving nine lines from y 64 to y 704.
            canvas.drawLine(0, topSpareHeight + xSpace * i, canvasWidth, topSpareHeight + xSpace * i, mPaint);
        }
    }
    private void drawAllYLine(Canvas canvas){
        mPaint.setColor(res.getColor(R.color.line_chart_color));
        for(int i=0 ; i<yNum; i++){
            // No stroke width is set here, so these lines use the lineStroke that drawAllXLine
            // left on mPaint.
            canvas.drawLine(yStartSpace + ySpace * i,topSpareHeight, yStartSpace + ySpace * i, topSpareHeight + xSpace * (xNum - 1), mPaint);
        }
    }
    /**
     * Taken from getWidth and getHeight at the start of each onDraw.
     */
    private int canvasHeight;
    private int canvasWidth;
    private void drawPath(Canvas canvas){
        Path path = new Path();
        for (int i=0; i < points.length; i++) {
            
            if (i == 0) {
                path.moveTo(points[i].x, points[i].y);
            } else {
                path.lineTo(points[i].x, points[i].y);
            }
        }
        canvas.drawPath(path, mPaint);
    }
    private void drawXCoordinate(Canvas canvas){
        mPaint.setTextSize(DisplayUtils.dip2px(context, 10));
        mPaint.setColor(res.getColor(R.color.comm_text_color_black));
        for(int i=0; i < showInfos.size(); i++){
            String dateStr = showInfos.get(i).dateStr;
            // Keeps the text after the first '-', so "a-b-c" becomes "b-c"; with no '-', indexOf
            // returns -1 and the whole string stays.
            dateStr = dateStr.substring(dateStr.indexOf("-") + 1, dateStr.length());
            Rect r = new Rect();
            mPaint.getTextBounds(dateStr, 0, dateStr.length(), r);
            
            // 计算文字高度
            int textHeight = r.bottom - r.top;
            // 计算文字宽度
            int textWidth = r.right - r.left;  
            // 计算文字baseline
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float y = fm.bottom;
            float x= fm.bottom - fm.top;
            float baseY = textHeight/2 - (y - (x - textHeight)/2.0f);
         
            // Each label is centered under its point's column, xCodDis below the plot bottom.
            canvas.drawText(dateStr, yStartSpace + ySpace * i - textWidth/2, topSpareHeight + maxYHeight + xCodDis + baseY, mPaint);           
        }
        mPaint.setTextSize(DisplayUtils.dip2px(context, 14));
        mPaint.setColor(res.getColor(R.color.color_54637d));
        String nice = res.getString(R.string.tfcard_used_frequency);  
        Rect r = new Rect();
        mPaint.getTextBounds(nice, 0, nice.length(), r);
        
        // 计算文字高度
        int textHeight = r.bottom - r.top;
        // 计算文字宽度
        int textWidth = r.right - r.left;  
        // 计算文字baseline
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float y = fm.bottom;
        float x= fm.bottom - fm.top;
        float baseY = textHeight/2 - (y - (x - textHeight)/2.0f);
     
        // The title is centered across the full view width, titleDirChart below the plot bottom.
        canvas.drawText(nice, canvasWidth/2 - textWidth/2, topSpareHeight + maxYHeight + titleDirChart + baseY, mPaint);  
       
    }
    private void findMaxYalue(){
        // An empty list keeps the previous maxYValue, which starts at 32.
        if(showInfos.size() == 0){
            return;
        }
        long maxValue = showInfos.get(0).size;
        for(int i=0; i< showInfos.size(); i++){
           if(showInfos.get(i).size >  maxValue){
               maxValue = showInfos.get(i).size; 
           }
        }
        maxYValue = maxValue;
    }
    private void getPointS() {
        findMaxYalue();
        points = new Point[showInfos.size()];
        for (int i = 0; i < showInfos.size(); i++) {
            Point point = new Point();
            // Point i sits on the i-th vertical grid line, so points share their x positions with
            // the grid and the date labels.
            point.x = yStartSpace + ySpace * i;
            // The largest size maps to topSpareHeight and size 0 to the plot bottom. With max 100,
            // size 25, maxYHeight 400 and top 96: 96 + 0.75*400 = 396. If every size is 0, every
            // point sits at the plot bottom.
            point.y = maxYValue == 0 ? topSpareHeight + maxYHeight
                    : (int) ( topSpareHeight  + ((double)maxYValue-showInfos.get(i).size)/maxYValue * maxYHeight);
            points[i] = point;
        }
    }
    
    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointStroke = DisplayUtils.dip2px(context, 2);
        lineStroke = DisplayUtils.dip2px(context, 1);
        mPaint.setAntiAlias(true);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        res = context.getResources();
        // These fields start in dp and are overwritten with px, so init must run exactly once per
        // instance, as each constructor does.
        topSpareHeight = DisplayUtils.dip2px(context, topSpareHeight);
        bottomSpareHeight = DisplayUtils.dip2px(context, bottomSpareHeight);
        yStartSpace = DisplayUtils.dip2px(context, yStartSpace);
        circleRadiaus = DisplayUtils.dip2px(context, circleRadiaus);
        tipRectWid = DisplayUtils.dip2px(context, tipRectWid);
        tipRectHeght = DisplayUtils.dip2px(context, tipRectHeght);
        xCodDis = DisplayUtils.dip2px(context, xCodDis);
        titleDirChart = DisplayUtils.dip2px(context, titleDirChart);
    }

   
    @Override
    protected void onDraw(Canvas canvas) {  
        canvasHeight = getHeight();
        canvasWidth = getWidth();
        maxYHeight = canvasHeight - topSpareHeight - bottomSpareHeight;
        maxxWeight = canvasWidth - yStartSpace*2;
        // With width 720 and yStartSpace 48 px, the plot is 624 px wide and ySpace is 104 px
        // between the seven columns.
        ySpace = maxxWeight/(yNum-1);
        xSpace = maxYHeight/(xNum-1);
        // Grid first, then points, then text, so the points and labels paint over the grid lines.
        super.onDraw(canvas);
        drawAllXLine(canvas);
        drawAllYLine(canvas);
        getPointS();
        drawAllPoints(canvas);
       
        drawXCoordinate(canvas);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }
    public void setShowInfos(List<RemoteResStatis.ShowCameraInfo> showInfos) {
        VLog.d(tag, "setShowInfos:showInfos:" + showInfos.toString());
        // The caller's list is kept rather than copied, and postInvalidate schedules the redraw,
        // so this can be called off the UI thread.
        this.showInfos = showInfos;
        postInvalidate();
    }

}
