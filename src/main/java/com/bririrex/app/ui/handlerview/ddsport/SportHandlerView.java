/*
 * Draws the sport data of one moment over a picture, either on screen through onDraw or into a new
 * Bitmap through makeBitmap, both of which go through drawData so the two look alike. A moment is
 * a step index, refreshCount steps per second, turned into a second that indexes the arrays of
 * srInfo, or a single GPS point, which onDraw shows first when one is set. setSrData and
 * upDataSrView drop that point so the clip data shows again. makeBitmap never passes a point, so
 * watermark pictures always show the clip data.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;

import java.util.Locale;

/**
 * Draws the sport data of a video over its picture: speed, time and position of the moment
 * shown, the totals of the clip, and the track with the current place on it. The moment is a
 * sample of the clip's data (setSrData, upDataSrView) or a single GPS point (showPoint).
 */
public class SportHandlerView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Per-second arrays; duration is their usable length and is also the loop bound in drawTrack.
     */
    private SR_S_FEATURE_INFO srInfo;
    private int index;
    private int refreshCount = 1;
    /**
     * Time of step 0; the shown time is this plus the time of the step.
     */
    private long createTime;
    private GpsRmcInfo point;
    private boolean showTotal = true;
    private boolean showTrack = true;
    private boolean fixation;
    private int viewWidth;
    private int viewHeight;
    private int titleHeight;

    public SportHandlerView(Context context) {
        this(context, null);
    }

    public SportHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        trackPaint.setColor(Color.YELLOW);
        trackPaint.setStrokeWidth(3);
    }

    /** Size the data is laid out for; with setFixationView(true) the view keeps this size. */
    public void setViewWidthAndHight(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        requestLayout();
        invalidate();
    }

    public void setFixationView(boolean fixation) {
        this.fixation = fixation;
        requestLayout();
    }

    /** Height kept free above the picture (a title bar of the watermark). */
    public void setTitleLayout(int titleHeight) {
        this.titleHeight = titleHeight;
        invalidate();
    }

    /** Time of the clip's first sample, ms. */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        invalidate();
    }

    public void setRefreshCount(int refreshCount) {
        this.refreshCount = Math.max(1, refreshCount);
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
        invalidate();
    }

    public void setShowTrack(boolean showTrack) {
        this.showTrack = showTrack;
        invalidate();
    }

    /** The clip's data, showing the step index. */
    public void setSrData(SR_S_FEATURE_INFO info, int index) {
        this.srInfo = info;
        this.point = null;
        // A time set earlier through setCreateTime wins; only an unset time (0 or less) is taken
        // from the data.
        if (info != null && createTime <= 0) {
            createTime = info.startTime;
        }
        upDataSrView(index);
    }

    /** Shows step index of the clip (refreshCount steps a second). */
    public void upDataSrView(int index) {
        // Negative steps become 0; steps past the end are clamped later in drawData.
        this.index = Math.max(0, index);
        this.point = null;
        postInvalidate();
    }

    /** Shows a single GPS point. */
    public void showPoint(GpsRmcInfo info) {
        this.point = info;
        postInvalidate();
    }

    public void clear() {
        srInfo = null;
        point = null;
        index = 0;
        postInvalidate();
    }

    /** The data at step index drawn into a new picture of the given size. */
    public Bitmap makeBitmap(int index, int width, int height) {
        // createBitmap rejects sizes of 0 or less, so each side is at least 1; drawData still gets
        // the raw size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        drawData(new Canvas(bitmap), width, height, Math.max(0, index), null);
        return bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With fixation the size from setViewWidthAndHight is used whatever the parent allows.
        if (fixation && viewWidth > 0 && viewHeight > 0) {
            setMeasuredDimension(viewWidth, viewHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawData(canvas, getWidth(), getHeight(), index, point);
    }

    private void drawData(Canvas canvas, int width, int height, int step, GpsRmcInfo gps) {
        float speed;
        long time;
        double lat;
        double lng;
        // For example refreshCount 2 and step 7 give second 3.
        int second = step / refreshCount;
        if (gps != null) {
            VLatLng ll = gps.getLatLng();
            speed = gps.speed;
            time = gps.time;
            lat = ll == null ? 0 : ll.latitude;
            lng = ll == null ? 0 : ll.longitude;
        } else if (srInfo != null && srInfo.duration > 0) {
            // Steps past the data show its last sample: duration 10, refreshCount 2, step 25 gives
            // second 12, clamped to 9, while the time still moves to createTime plus 12500 ms.
            second = Math.min(second, srInfo.duration - 1);
            speed = srInfo.speeds[second];
            time = createTime + step * 1000L / refreshCount;
            lat = srInfo.latitudes[second];
            lng = srInfo.longitudes[second];
        } else {
            // With neither a point nor data nothing is drawn.
            return;
        }
        // Text is 1/18 of the height, at least 12; a laid-out viewHeight caps it, so a 1080-high
        // bitmap of a view 360 high uses 20, not 60.
        float size = Math.max(12, (viewHeight > 0 ? Math.min(viewHeight, height) : height) / 18f);
        float x = size;
        // Lines go from the bottom up, each 1.4 text sizes above the one before.
        float y = height - size;
        textPaint.setTextSize(size);
        canvas.drawText(String.format(Locale.ENGLISH, "%.6f, %.6f", lat, lng), x, y, textPaint);
        y -= size * 1.4f;
        canvas.drawText(SportUtils.format(time, SportUtils.FORMAT_FULL_DATE), x, y, textPaint);
        y -= size * 1.4f;
        if (showTotal && srInfo != null) {
            canvas.drawText(MapUtils.formatSpeed(srInfo.maxSpeed) + "  " + MapUtils.formatSpeed(srInfo.avgSpeed)
                    + "  " + MapUtils.formatMileage(srInfo.totalMileage), x, y, textPaint);
            y -= size * 1.4f;
        }
        // The current speed is drawn at twice the size, above the other lines.
        textPaint.setTextSize(size * 2);
        canvas.drawText(MapUtils.formatSpeed(speed), x, y, textPaint);
        // The track takes the top-right quarter, inset by one text size and pushed below
        // titleHeight; it is not drawn for a single GPS point.
        if (showTrack && srInfo != null && gps == null) {
            drawTrack(canvas, width - width / 4f - size, titleHeight + size, width / 4f, height / 4f, second);
        }
    }

    private void drawTrack(Canvas canvas, float left, float top, float w, float h, int second) {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (int i = 0; i < srInfo.duration; i++) {
            // A sample at latitude and longitude 0 is taken as having no fix and is left out of
            // both the bounds and the line.
            if (srInfo.latitudes[i] == 0 && srInfo.longitudes[i] == 0) {
                continue;
            }
            minLat = Math.min(minLat, srInfo.latitudes[i]);
            maxLat = Math.max(maxLat, srInfo.latitudes[i]);
            minLng = Math.min(minLng, srInfo.longitudes[i]);
            maxLng = Math.max(maxLng, srInfo.longitudes[i]);
        }
        // If every sample was skipped the bounds keep their start values and nothing is drawn.
        if (minLat > maxLat) {
            return;
        }
        // The floor keeps the division finite when all samples share a latitude or longitude.
        double spanLat = Math.max(maxLat - minLat, 1e-6);
        double spanLng = Math.max(maxLng - minLng, 1e-6);
        float lastX = -1, lastY = -1;
        for (int i = 0; i < srInfo.duration; i++) {
            if (srInfo.latitudes[i] == 0 && srInfo.longitudes[i] == 0) {
                continue;
            }
            float px = left + (float) ((srInfo.longitudes[i] - minLng) / spanLng * w);
            // Latitude grows upward, so it is subtracted from the bottom of the box.
            float py = top + h - (float) ((srInfo.latitudes[i] - minLat) / spanLat * h);
            // -1 marks that no point has been placed yet, so the first placed point starts the
            // line.
            if (lastX >= 0) {
                canvas.drawLine(lastX, lastY, px, py, trackPaint);
            }
            // A current second without a fix gets no marker.
            if (i == second) {
                canvas.drawCircle(px, py, 6, textPaint);
            }
            lastX = px;
            lastY = py;
        }
    }
}
