/*
 * A SeekBar that places playback files end to end on one progress scale and draws a per-day time
 * ruler and event marks over it. setDataSource copies the files and G-sensor videos, then a
 * VRunnable gives each file a contiguous range of progress units sized by timePrecision, tags it
 * with the event times inside it, totals recorded seconds per calendar day into dayTimes and sets
 * the maximum to the last range's end. onDraw reads those ranges and day totals, and the
 * conversion methods map between progress units and the files' second-based times. A two-finger
 * pinch widens the view through its layout parameters.
 */
package com.bririrex.app.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.contast.DateFormateConstant;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.util.VToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("AppCompatCustomView") public class CropTimeSeekbar extends SeekBar {
    private static final String TAG = "TimeSeekbar";

    /**
     * Precision levels for timePrecision; getDataScale turns a duration in seconds into whole
     * units of a day, an hour, a minute, ten seconds or one second.
     */
    private static final int DAY = 1;
    private static final int HOUR = 2;
    private static final int MIN = 3;
    private static final int SEC_10S = 4;
    private static final int SEC = 5;

    /**
     * Zoom cap returned by getScale; it starts at 3.0 and is recomputed from the data on the first
     * zoom step.
     */
    private float MAX_SCAL = 3.0f;

    private static final int ZOOM_MODE = 1;// 缩放模式
    public static final int LEVEL_POINT_WIDTH = 3;

    /**
     * Changing this only re-lays the files at the next setDataSource, but getProgressByFileOffset
     * and getDatePrec read it directly.
     */
    public int timePrecision = SEC;

    /**
     * 记录是拖动还是缩放
     */
    private int mOrginalWidth = 0, mode = -1;
    /**
     * mutilStarted marks a second finger since the last ACTION_UP; thumbStarted marks a touch that
     * began on or near the thumb.
     */
    private boolean mutilStarted = false, thumbStarted = false;
    /**
     * Finger distance at the previous zoom step; getScale replaces it on each step so the scale
     * accumulates step by step.
     */
    private float mLastTouchSpace = 0;

    /**
     * Copy-on-write lists let drawing and lookups iterate a snapshot while setDataSource clears
     * and refills them.
     */
    private final List<PlaybackFileInfo> datas = new CopyOnWriteArrayList<>();
    private final List<VVideo> gSensorVideos = new CopyOnWriteArrayList<>();

    /**
     * Recorded seconds keyed by formatted date; phraseDay fills it and drawScaleLine reads it,
     * both synchronized on this view, so a refill never interleaves with drawing.
     */
    private final HashMap<String, TimeHolder> dayTimes = new HashMap<>();
    private final Paint linePaint = new Paint(), textPaint = new Paint(), eventPaint = new Paint();
    private static final int NATIVE_TIME_OFFSET = TimeZone.getDefault().getRawOffset();
    /**
     * Created on first use and reused, so the time zone chosen on that first call stays for later
     * calls.
     */
    private SimpleDateFormat simpleDateFormat, dateFormat;

    /**
     * 记录拖动缩放等级
     */
    private float mCurrentScale = 1f;

    /**
     * Only getProgressByFileOffset writes this field; the other lookups use a local of the same
     * name.
     */
    private PlaybackFileInfo curPlayFile;
    private Drawable mThumb;

    public boolean isOnTouch = false;
    /**
     * Cleared after the first data load, so only that load moves the progress to the end, even
     * when it has no files.
     */
    boolean initialProgressPending = true;

    /**
     * When set and it returns false, onTouchEvent returns false and handles nothing.
     */
    public AllowTouchListener allowTouchListener;

    public interface AllowTouchListener {
        boolean isAllowTouch();
    }

    public CropTimeSeekbar(Context context) {
        super(context);
        init();
    }

    public CropTimeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropTimeSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The dial paint draws both the day separators and the ten-minute ticks; textPaint draws the
     * day labels.
     */
    private void init() {
        int lineColor = getResources().getColor(R.color.widget_seekbar_dial);
        int textColor = getResources().getColor(R.color.widget_seekbar_text);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(2);

        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));

        eventPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Keeps a reference so onDraw can draw the thumb again above the ruler and event marks.
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.mThumb = thumb;
    }

    /**
     * SeekBar draws its track and thumb first, the flags and ruler are drawn on top, then the
     * thumb is drawn again so the overlay never covers it.
     */
    @Override protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawEventFlag(canvas);
        drawScaleLine(canvas);

        if (mThumb != null) {
            int saveCount = canvas.save();
            // Thumb bounds are relative to the padded track, so the canvas is shifted by the left
            // padding minus the thumb offset before drawing.
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            mThumb.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * 构建视频日期
     */
    private void phraseData(final List<PlaybackFileInfo> allFiles, final List<VVideo> gSensorVideos, int precision){

        // Ranges run from 0 with no gaps: at SEC, files of 30 s and 20 s get 0..29 and 30..49, so
        // the maximum becomes 49.
        int defStart = 0;

        for(PlaybackFileInfo singleFile:allFiles) {
            findAndAddGSensorWarnTime(singleFile, gSensorVideos);

            singleFile.scaleStart = defStart;
            // A file whose duration gives 0 units gets scaleEnd one below scaleStart, an empty
            // range that the next file starts at.
            singleFile.scaleEnd = defStart + getDataScale(singleFile.duration, precision) - 1;
            defStart = singleFile.scaleEnd + 1;
        }

        // Day totals use real start and end times, not the progress units just assigned.
        phraseDay(allFiles);
    }

    /**
     * When several files share a date, their seconds add up, and the holder keeps the startTime of
     * the first segment seen for that date, which drawScaleLine sorts by.
     */
    private synchronized void phraseDay(List<PlaybackFileInfo> allFiles){
        dayTimes.clear();

        TimeHolder timeHolder = null;
        for(PlaybackFileInfo monthFile:allFiles) {

            // Files without a positive start and end are left out of the day totals but keep their
            // progress range.
            if(monthFile.startTime <= 0 || monthFile.endTime <= 0){
                continue;
            }

            String date = formatDate(monthFile.startTime);
            // 有拆分，以拆分为准
            if(null != monthFile.splitTimeList && !monthFile.splitTimeList.isEmpty()){
                // Each segment ending at a split time is credited to the day formatted from the
                // segment's start. The tail after the last split goes to the day of the last
                // split.
                long startTime = monthFile.startTime;
                for(Long sTime:monthFile.splitTimeList){
                    date = formatDate(startTime);
                    timeHolder = dayTimes.get(date);
                    if(null != timeHolder){
                        timeHolder.duration += sTime - startTime;
                    }else{
                        timeHolder = new TimeHolder();
                        timeHolder.date = date;
                        timeHolder.startTime = startTime;
                        timeHolder.duration = sTime - startTime;

                        dayTimes.put(date, timeHolder);
                    }
                    // The label is overwritten on each segment, so a day ends up labelled with the
                    // start of the last segment credited to it.
                    timeHolder.dateTimeLabel = formatDateTime(startTime);

                    startTime = sTime;
                }
                date = formatDate(startTime);
                timeHolder = dayTimes.get(date);
                if(null == timeHolder){
                    timeHolder = new TimeHolder();
                    timeHolder.date = date;
                    timeHolder.startTime = startTime;
                    dayTimes.put(date, timeHolder);
                }
                timeHolder.duration += monthFile.endTime - startTime;
                // The tail's day is labelled with the file's own start, not with the last split
                // time.
                timeHolder.dateTimeLabel = formatDateTime(monthFile.startTime);
                continue;
            }

            // Without splits, the whole file counts toward the day it starts on; for example, a
            // file running from 23:50 to 00:20 adds 30 minutes to the first day.
            timeHolder = dayTimes.get(date);
            if(null != timeHolder){
                timeHolder.duration += monthFile.endTime - monthFile.startTime;
            }else{
                timeHolder = new TimeHolder();
                timeHolder.date = date;
                timeHolder.startTime = monthFile.startTime;
                timeHolder.duration = monthFile.endTime - monthFile.startTime;

                dayTimes.put(date, timeHolder);
            }
            timeHolder.dateTimeLabel = formatDateTime(monthFile.startTime);

        }
    }

    /** 绘制事件标签与图标 */
    private void drawEventFlag(Canvas canvas) {
        // Event marks are drawn only when this GlobalConfig check passes.
        if(!GlobalConfig.isVolvoPekSunnyVersion()){
            return;
        }
        // Track width in pixels, excluding padding.
        int progMax = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < datas.size(); i++) {
            PlaybackFileInfo offlineFile = datas.get(i);
            if (offlineFile.warnTimeList.isEmpty()) {
                continue;
            }

            // With max 49 and a 490 px track, the file at 30..49 starts 300 px in and spans
            // 20/49*490 = 200 px; an event 5 s into its 20 s lands at 0.25*200 = 50 px further,
            // 350 px in.
            float leftStart = getPaddingLeft() + getPointRatio(datas, i)* progMax;
            float fileHeadWidth = (float) (offlineFile.scaleEnd - offlineFile.scaleStart + 1)/getMax()*progMax;
            for (Long warnTime : offlineFile.warnTimeList) {
                // 计算 warn time 时间在 file 中的相对位移百分比
                float posDelta = (float)(warnTime - offlineFile.startTime) / offlineFile.duration;
                // 文件对应进度控件刻度的像素长度 与 warn time 在 offline file 相对位移 结合，求出事件正确显示得Start偏移
                float posLeft = leftStart + fileHeadWidth*posDelta;
                eventPaint.setColor(ContextCompat.getColor(getContext(),R.color.red_eb4040));
                // Each event is a 5 px wide bar, in the darker red for the top 10 px and the
                // lighter red for the rest of the height.
                canvas.drawRect(posLeft,0,posLeft+5,10, eventPaint);
                eventPaint.setColor(ContextCompat.getColor(getContext(),R.color.red_edd3d3));
                canvas.drawRect(posLeft,10,posLeft+5, getHeight(), eventPaint);
            }
        }
    }

    /**
     * Share of the scale before file i; scaleStart 30 with max 49 gives about 0.61.
     */
    private float getPointRatio(List<PlaybackFileInfo> infos, int i){
        return (float)(infos.get(i).scaleStart)/getMax();
    }

    /** 绘制刻度标尺 */
    private void drawScaleLine(final Canvas canvas) {
        // Day totals are in seconds; with nothing recorded there is no scale to draw, and the
        // early return also keeps the divisor below from being zero.
        long totalDuration = 0;
        for(TimeHolder th:dayTimes.values()){
            totalDuration += th.duration;
        }
        if(0 == totalDuration){
            return;
        }
        int progMax = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();

        int delta = height/4;
        // Milliseconds per pixel: 3600 s over a 600 px track gives 6000 ms, so a ten-minute tick
        // falls every 100 px.
        float length_1pix_equals_ms = (totalDuration*1000f)/progMax;
        ArrayList<TimeHolder> dayTimeList = new ArrayList<>(dayTimes.values());
        // Days are drawn in order of their startTime, not of their date string.
        Collections.sort(dayTimeList);

        long totalTime = 0;
        for(TimeHolder day:dayTimeList){
            // line x intercept
            float thisLinePos = getPaddingLeft() + totalTime/length_1pix_equals_ms;
            canvas.drawLine(thisLinePos, 0, thisLinePos, height, linePaint);

            // totalTime holds the day starts, while thisLinePos is advanced tick by tick inside
            // the loop below.
            long dayLength = day.duration*1000, thisDayLength = dayLength;

            totalTime += thisDayLength;

            // text write operate
            if(thisDayLength > 1200000L || dayTimeList.size() == 1){
                // Labels appear only for days longer than 1200000 ms (20 minutes), or for a single
                // day; the car build puts the date near the top, other builds put the time label,
                // or the date when that is empty, at the bottom.
                if(GlobalConfig.isCarVersion()){
                    canvas.drawText(day.date, thisLinePos+2, delta, textPaint);
                }else{
                    if(!TextUtils.isEmpty(day.dateTimeLabel)){
                        canvas.drawText(day.dateTimeLabel, thisLinePos+2, height - 2, textPaint);
                    }else{
                        canvas.drawText(day.date, thisLinePos+2, height - 2, textPaint);
                    }
                }
            }

            // One pass per hour: for a 2.5-hour day, dayLength goes 9000000, 5400000, 1800000,
            // giving 6, 6 and 3 ticks, 15 ticks for 150 minutes; a dayLength of exactly 0 runs one
            // pass with no ticks.
            while(dayLength>=0) {
                int lineCount;
                if(dayLength<3600000L){
                    // One tick per full ten minutes of the last partial hour: 1800000 ms gives
                    // 6*1800000/3600000 = 3.
                    lineCount = (int)(6L*dayLength/3600000L);
                }else{
                    lineCount = 6;
                }

                for (int i = 0; i < lineCount; i++) {
                    // Each tick is ten minutes (600000 ms) after the previous one.
                    float linePos = thisLinePos + 600000f/length_1pix_equals_ms;
                    // Ticks one to five are short; the sixth, on the hour, reaches higher.
                    if(i < 5){
                        canvas.drawLine(linePos, delta*2, linePos, height - delta, linePaint);
                    }else{
                        canvas.drawLine(linePos, delta, linePos, height - delta, linePaint);
                    }

                    thisLinePos = linePos;
                }

                dayLength -= 3600000L; // 每次循环减一小时
            }
        }
    }

    /**
     * Seconds recorded on one date, with the start of its first counted segment and the label
     * text.
     */
    private static class TimeHolder implements Comparable<TimeHolder>{
        long startTime,duration;
        String date, dateTimeLabel=null;

        @Override
        public int compareTo(TimeHolder timeHolder) {
            // Sorting by startTime orders days chronologically no matter how their dates format.
            return Long.compare(startTime, timeHolder.startTime);
        }

    }

    /**
     * Takes seconds and formats them in GMT+0, so the stored value is shown without any zone
     * shift.
     */
    public String formatDateTime(long initialDateTime){
        return formatDateTime(initialDateTime*1000, false);
    }

    private String formatDateTime(long initialDateTime, boolean isUTC){
        // isUTC only matters on the call that creates the formatter; later calls reuse it as
        // created.
        if(simpleDateFormat == null){
            simpleDateFormat = new SimpleDateFormat(DateFormateConstant.getDayTime(), GlobalConfig.curLocale);
            if(!isUTC){
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            }
        }
        return simpleDateFormat.format(initialDateTime);
    }

    /**
     * Takes seconds, converts them to milliseconds and formats the date part.
     */
    private String formatDate(long initialTime){
        return formatDate(initialTime*1000, false);
    }

    /**
     * Takes milliseconds, unlike the private overload.
     */
    public String formatDate(long initialTime, boolean isUTC){
        if(dateFormat == null){
            dateFormat = new SimpleDateFormat(DateFormateConstant.getDate(), GlobalConfig.curLocale);
            if(!isUTC){
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            }
        }
        return dateFormat.format(initialTime);
    }

    /**
     * Rounds up to whole units: 125 s at MIN gives 125/60 = 2 plus 1 for the remaining 5 s, so 3;
     * SEC returns the seconds unchanged and unknown values give 0.
     */
    private int getDataScale(long initialDuration, int precision){
        switch(precision){
            case DAY:
                return (int)((initialDuration/86400) + (initialDuration%86400==0 ? 0:1));
            case HOUR:
                return (int)((initialDuration/3600) + (initialDuration%3600==0 ? 0:1));
            case MIN:
                return (int)((initialDuration/60) + (initialDuration%60==0 ? 0:1));
            case SEC_10S:
                return (int)((initialDuration/10) + (initialDuration%10==0 ? 0:1));
            case SEC:
                return (int)initialDuration;
            default:
                return 0;
        }
    }

    /**
     * Seconds per progress unit for the current precision; DAY is not listed and gets 1, as does
     * any unknown value.
     */
    public long getDatePrec(){
        switch(timePrecision){
            case HOUR:
                return 3600L;
            case MIN:
                return 60L;
            case SEC_10S:
                return 10L;
            case SEC:
                return 1L;
            default:
                return 1L;
        }
    }

    public long getCurDate(){
        return getCurDateByProgress(getProgress());
    }

    /**
     * Finds the file whose range holds the progress and interpolates a time inside it in seconds.
     */
    public long getCurDateByProgress(int progress){
        if(datas != null && datas.size()>0) {
            PlaybackFileInfo curPlayFile = null;
            for (PlaybackFileInfo singleFile : datas) {
                if (singleFile.scaleStart <= progress && progress <= singleFile.scaleEnd) {
                    curPlayFile = singleFile;
                    break;
                }
            }

            if(curPlayFile != null){
                int offset = progress - curPlayFile.scaleStart;

                // Progress 35 in a 20 s file at 30..49: offset 5, so startTime + 20*5/20 =
                // startTime + 5.
                return curPlayFile.startTime + curPlayFile.duration*offset/(curPlayFile.scaleEnd - curPlayFile.scaleStart + 1);
            }

            // Past the last range the last endTime is returned; any other unmatched value, such as
            // a negative one, gets the first file's startTime.
            curPlayFile = datas.get(datas.size() - 1);
            if(progress > curPlayFile.scaleEnd){
                return curPlayFile.endTime;
            }else{
                return datas.get(0).startTime;
            }

        }

        return 0;
    }

    /**
     * When no range holds the offset, the file matched by an earlier call is used; before any
     * match the result is 0.
     */
    public int getProgressByFileOffset(long curPlayFileOffset){
        if(datas != null) {
            for (PlaybackFileInfo singleFile : datas) {
                if (curPlayFileOffset >= singleFile.scaleStart &&
                        curPlayFileOffset <= singleFile.scaleEnd) {
                    curPlayFile = singleFile;
                    break;
                }
            }
        }

        if(curPlayFile != null){
            // The offset is converted to units with the current precision and added to the file's
            // scaleStart.
            return curPlayFile.scaleStart + getDataScale(curPlayFileOffset, timePrecision);
        }
        return 0;
    }

    public synchronized void setProgressByDate(long date){
        setProgress(getProgressByDate(date));
    }

    /**
     * Accepts times up to 10 s outside a file; returns 0 for no files and -1 when no file matches
     * or the result falls outside 0..max. Files with zero duration are skipped because duration is
     * the divisor.
     */
    public int getProgressByDate(long date){
        if(datas != null && datas.size()>0) {
            // 10秒钟容差
            for (PlaybackFileInfo singleFile : datas) {
                if (singleFile.duration != 0 && singleFile.startTime-10 <= date && singleFile.endTime+10 >= date) {
                    // This scales by scaleEnd - scaleStart: startTime + 5 in a 20 s file at 30..49
                    // gives 5*19/20 = 4, so progress 34.
                    int offset = (int) ((date - singleFile.startTime)*(singleFile.scaleEnd - singleFile.scaleStart)/singleFile.duration);
                    int progress = singleFile.scaleStart + offset;
                    if(progress >= 0 && progress <= getMax()){
                        return progress;
                    }
                }
            }
        }else{
            return 0;
        }

        return -1;
    }


    /**
     * Like getProgressByDate but never fails: times outside every file snap to the nearest
     * sensible edge.
     */
    public int getNearbyProgressByDate(long date){
        if(datas != null && datas.size()>0) {
            PlaybackFileInfo curPlayFile = null;
            // 10秒钟容差
            for (PlaybackFileInfo singleFile : datas) {
                if (singleFile.startTime-10 <= date && singleFile.endTime+10 >= date) {
                    curPlayFile = singleFile;
                    break;
                }
            }
            if (curPlayFile != null) {
                int offset = (int) ((date - curPlayFile.startTime)*(curPlayFile.scaleEnd - curPlayFile.scaleStart)/curPlayFile.duration);
                return curPlayFile.scaleStart + offset;
            }

            curPlayFile = datas.get(datas.size() - 1);
            PlaybackFileInfo firstfile = datas.get(0);

            // After the last file the result is the last scaleEnd; before the first it is the
            // first scaleStart.
            if(date >= curPlayFile.endTime){
                return curPlayFile.scaleEnd;
            }

            if (date <= firstfile.startTime) {
                return firstfile.scaleStart;
            }

            // A time in a gap between files snaps forward: if one file ends at 100 s and the next
            // starts at 200 s, 150 s maps to the next file's scaleStart.
            for(PlaybackFileInfo singleFile:datas){
                if(singleFile.startTime >= date && singleFile.endTime >= date){
                    return singleFile.scaleStart;
                }
            }

            return curPlayFile.scaleEnd;
        }else{
            return 0;
        }
    }

    /**
     * isOnTouch follows whether a finger is down, clearing on ACTION_UP, ACTION_CANCEL and
     * ACTION_POINTER_UP.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if(allowTouchListener != null && !allowTouchListener.isAllowTouch()){
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                VLog.v(TAG, "ACTION_DOWN");
                isOnTouch = true;
                // When the bar is disabled or empty, the touch only shows the no-files tip.
                if (this.isEnabled() && datas.size()>0) {
                } else {
                    VToast.makeLong(R.string.camera_no_playback_files_tip);
                }

                // 在滑块上点击时，拦截点击事件，否则不拦截
                if (isClickOnThumb(event)){
                    // Keeps the parent from taking the drag until ACTION_UP releases it below.
                    thumbStarted = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Each move during a pinch multiplies the scale by the change in finger distance
                // and resizes the view.
                if (mode == ZOOM_MODE) {
                    float currentSpace = mutilTouchSpace(event);
                    float scale = getScale(mLastTouchSpace, currentSpace);
                    intoScaleMode(scale);
                }
                break;
            case MotionEvent.ACTION_UP:
                VLog.v(TAG, "ACTION_UP 1");
                isOnTouch = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                VLog.v(TAG, "ACTION_CANCEL");
                isOnTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                VLog.v(TAG, "ACTION_POINTER_DOWN");
                isOnTouch = true;
                // A second finger starts a pinch and cancels any thumb drag.
                mLastTouchSpace = mutilTouchSpace(event);
                mode = ZOOM_MODE;
                mutilStarted = true;
                thumbStarted = false;

                break;
            case MotionEvent.ACTION_POINTER_UP:
                VLog.v(TAG, "ACTION_POINTER_UP");
                isOnTouch = false;
                if (mode == ZOOM_MODE) {
                    float currentSpace = mutilTouchSpace(event);
                    float scale = getScale(mLastTouchSpace, currentSpace);
                    intoScaleMode(scale);
                    mode = -1;
                }
                break;
            default:
                break;
        }

        // During a pinch, or when the touch did not start on the thumb, ACTION_DOWN is consumed
        // without reaching SeekBar; pinch events are all consumed until ACTION_UP clears
        // mutilStarted, and other events go to SeekBar.
        if(mutilStarted || !thumbStarted){
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
                VLog.v(TAG, "ACTION_UP");
                mode = -1;
                mutilStarted = false;
            }
            if(!mutilStarted && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN)
                return super.onTouchEvent(event);
            else{
                return true;
            }
        }else{
            // For a thumb drag, every event goes to SeekBar and ACTION_UP gives interception back
            // to the parent.
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
                thumbStarted = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        return super.onTouchEvent(event);
    }

    public void setAllowTouchListener(AllowTouchListener listener){
        allowTouchListener = listener;
    }

    /**
     * @param lastTouchSpace
     *            previous distance between the two touch points
     * @param s
     *            current distance between the two touch points
     * @return the accumulated scale, capped at MAX_SCAL
     */
    private float getScale(float lastTouchSpace, float s) {
        // mCurrentScale keeps the uncapped product; only the returned value is capped. Distances
        // 100 then 150 multiply the scale by 1.5.
        mCurrentScale = mCurrentScale * (s / lastTouchSpace);
        mLastTouchSpace = s;
        VLog.v(TAG, "lastTouchSpace:" + lastTouchSpace + ",newDist:" + s + ",scale:" + mCurrentScale);
        return mCurrentScale > MAX_SCAL ? MAX_SCAL : mCurrentScale;
    }

    /**
     * Distance between the first two pointers, or 0 with a single pointer.
     */
    public static float mutilTouchSpace(MotionEvent event) {
        //两个手指
        if (event.getPointerCount() <= 1)
            return 0f;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * @param scaleWidth
     *            factor applied to the original width
     */
    private void intoScaleMode(float scaleWidth){
        // Getting the scale runs before this method, so the first zoom step is capped by the
        // initial 3.0.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        if(mOrginalWidth == 0){
            mOrginalWidth = this.getWidth();
            // MAX_SCAL is set once from the data present at the first zoom: a last scaleEnd of
            // 3599 on a 720 px view gives 3599/720*10, about 49.99, with a floor of 1.
            if(datas.size() > 0)
                MAX_SCAL = (datas.get(datas.size() - 1).scaleEnd/ (float) (mOrginalWidth)) * 10;
            else
                MAX_SCAL = 0;
            if(MAX_SCAL < 1){
                MAX_SCAL = 1;
            }
        }
        // The width never drops below the original, so pinching in past 1.0 just restores it.
        int tempWIDTH = (int) (mOrginalWidth * scaleWidth);

        if(tempWIDTH >= mOrginalWidth){
            layoutParams.width = tempWIDTH;
        }else{
            layoutParams.width = mOrginalWidth;
        }

        VLog.v(TAG, "mOrginalWidth:"+mOrginalWidth+",WIDTH:"+layoutParams.width+",HEIGHT:"+layoutParams.height);
        this.setLayoutParams(layoutParams);

        this.getLeft();
        this.requestLayout();
    }

    private boolean isClickOnThumb(MotionEvent event) {
        // Uses the thumb's bounds, which are in track coordinates, against the raw touch position.
        if (contains(mThumb.getBounds(), (int) event.getX(), (int) event.getY())) {
            return true;
        }
        return false;
    }

    public boolean contains(Rect rc, int x, int y) {
        // The rect is widened by three thumb widths on each side and 1.5 heights above and below:
        // a 20x30 thumb at left 100, top 0 accepts x from 40 to 179 and y from -45 to 74.
        int extX = (int) (rc.width() * 3.0);
        int extY = (int) (rc.height() * 1.5);

        return rc.left < rc.right && rc.top < rc.bottom //  check for empty first
                && x >= rc.left - extX && x < rc.right + extX && y >= rc.top - extY && y < rc.bottom + extY;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Synchronized so progress changes from the data-loading run and from callers do not
        // interleave.
        super.setProgress(progress);
    }

    public synchronized void setDataSource(List<VVideo> gSensorVideos, List<PlaybackFileInfo> allFiles){
        // The file objects themselves are shared with the caller, and phraseData writes their
        // scale ranges and warn times.
        setEnabled(allFiles != null && allFiles.size()>0);

        this.gSensorVideos.clear();
        datas.clear();

        if(allFiles != null){
            datas.addAll(allFiles);
        }
        if(gSensorVideos != null){
            this.gSensorVideos.addAll(gSensorVideos);
        }
        // Layout, day totals and the new maximum are computed in this VRunnable, and
        // postInvalidate redraws the view once they are ready.
        new VRunnable("updateFiles") {
            @Override public void vrun() {
                phraseData(datas, CropTimeSeekbar.this.gSensorVideos, timePrecision);
                if(!datas.isEmpty()) setMax(datas.get(datas.size() - 1).scaleEnd);

                // 首次加载时将进度移到末尾
                if(initialProgressPending) {
                    // On first load the progress jumps to the end, the most recent time.
                    setProgress(getMax());
                    postInvalidate();
                    initialProgressPending = false;
                }
            }
        }.start();

    }

    /**
     * 添加G-Sensor事件打标
     * @param singleFile    单个文件任务
     * @param gSensorVideos G-Sensor Details 集合
     */
    private void findAndAddGSensorWarnTime(PlaybackFileInfo singleFile, List<VVideo> gSensorVideos) {

        for (VVideo gSensorVideo:gSensorVideos) {
            // Shifts the creation time by the zone offset in effect at that time and divides by 1000, giving the same
            // seconds scale as startTime/endTime. Those are formatted in GMT+0, so they hold local
            // wall-clock time.
            long eventTimeMs = (gSensorVideo.createTime + TimeZone.getDefault().getOffset(gSensorVideo.createTime))/1000;
            // Both bounds are inclusive, so an event exactly where one file ends and the next
            // starts is added to both.
            if(eventTimeMs>=singleFile.startTime&&eventTimeMs<=singleFile.endTime){
                singleFile.warnTimeList.add(eventTimeMs);
                VLog.d(TAG, "eventTimeMs "+eventTimeMs);
            }
        }

    }

}
