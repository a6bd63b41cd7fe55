/*
 * A SeekBar that lays a list of playback files end to end on one progress scale and converts
 * between progress, offsets within the files and timestamps. It also draws day separators,
 * ten-minute ticks and event markers, and widens itself on a pinch. setDataSource copies the file
 * and event lists, then a VRunnable task gives each file a contiguous scaleStart..scaleEnd range
 * and attaches event times to it. The same task totals recorded seconds per day into dayTimes,
 * sets max from the last scaleEnd and posts a redraw. The conversion methods and onDraw read those
 * ranges and totals. Touches either start a pinch, drag the thumb through SeekBar, or are
 * consumed.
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

/**
 * 回放时间进度条控件
 */
@SuppressLint("AppCompatCustomView")
public class TimeSeekbar extends SeekBar {
    /**
     * Value of mode while two fingers are pinching; mode is -1 at all other times.
     */
    private static final int ZOOM_MODE = 1;
    /**
     * Upper bound for the pinch factor. On the first zoom it is replaced by last scaleEnd /
     * original width * 10, but never less than 1. Example: scaleEnd 7199 and width 720 give about
     * 99.99.
     */
    private float MAX_SCAL = 3;

    private static final String TAG = "TimeSeekbar";
    /**
     * Unit of one progress step, used by getDataScale and getDatePrec: SEC is one second, SEC_10S
     * ten seconds, then MIN, HOUR and DAY.
     */
    public int timePrecision = SEC;
    public static final int LEVEL_POINT_WIDTH = 3;
    private static final int SEC = 5;
    private static final int SEC_10S= 4;
    private static final int MIN = 3;//分钟级别
    private static final int HOUR = 2;//小时级别
    private static final int DAY = 1;//天级别
    private SimpleDateFormat dateFormat;
    /**
     * Width captured on the first zoom. Later zooms scale from it, and the layout width never
     * drops below it.
     */
    private int mOrginalWidth = 0;
    private int mode = -1;
    private boolean mutilStarted = false;
    private boolean thumbStarted = false;
    private float mLastTouchSpace = 0f;
    private static final int NATIVE_TIME_OFFSET = TimeZone.getDefault().getRawOffset();
    /**
     * Copy-on-write lists, so a loop over them works on a snapshot and is not broken by clear or
     * addAll in setDataSource.
     */
    private final List<PlaybackFileInfo> datas = new CopyOnWriteArrayList<>();
    private final List<VVideo> gSensorVideos = new CopyOnWriteArrayList<>();
    /**
     * Formatted day string mapped to that day's totals. phraseDay rebuilds it under this object's
     * lock, and the synchronized onDraw reads it.
     */
    private final HashMap<String, TimeHolder> dayTimes = new HashMap<>();
    private final Paint  linePaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint eventPaint = new Paint();
    /**
     * Pinch factor built up over move events. It is stored without the MAX_SCAL clamp, which
     * getScale applies only to the value it returns.
     */
    private float mCurrentScale = 1;
    public AllowTouchListener allowTouchListener;
    private Drawable mThumb;
    private SimpleDateFormat simpleDateFormat;
    /**
     * File matched by the last getProgressByFileOffset call. It is kept between calls, so an
     * offset that matches no file is measured from this earlier file.
     */
    private PlaybackFileInfo  curPlayFile;
    /**
     * True from a down or pointer-down event until the next up, pointer-up or cancel.
     */
    public boolean isOnTouch = false;

    public TimeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TimeSeekbar(Context context) {
        super(context);
        init();
    }

    /**
     * Sets colours from resources, a 2 px stroke for the dial lines and the text size for day
     * labels. Event bars are filled, and their colour is set for each bar in drawEventFlag.
     */
    private void init() {
        int dialColor = getResources().getColor(R.color.widget_seekbar_dial);
        int textColor = getResources().getColor(R.color.widget_seekbar_text);
        linePaint.setColor(dialColor);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
        eventPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Distance between the first two pointers, or 0 with one pointer. Example: pointers at (0,0)
     * and (30,40) give 50.
     */
    public static float mutilTouchSpace(MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() <= 1){
            return 0;
        }
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Zooms by changing the layout width and asking for a new layout, so a scrolling parent can
     * show the widened bar.
     */
    private void intoScaleMode(float scale) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // Only the first zoom records the unzoomed width and works out MAX_SCAL from the data
        // loaded at that moment.
        if (mOrginalWidth == 0) {
            mOrginalWidth = this.getWidth();
            // 当前最大的放大倍数
            MAX_SCAL = datas.size() > 0 ? (float)(datas.get(datas.size() - 1).scaleEnd) / mOrginalWidth * 10  : 0;
            MAX_SCAL = MAX_SCAL < 1 ? 1 : MAX_SCAL;
        }
        // Example: original width 720 and scale 1.5 give 1080. A factor below 1 falls back to 720.
        int targetWidth = (int) (mOrginalWidth * scale);
        layoutParams.width = (targetWidth >= mOrginalWidth) ? targetWidth : mOrginalWidth;
        VLog.v(TAG, "mOrginalWidth:" + mOrginalWidth + ",WIDTH:" + layoutParams.width + ",HEIGHT:" + layoutParams.height);
        this.setLayoutParams(layoutParams);
        getLeft();
        requestLayout();
    }

    /**
     * Hit-tests against the bounds of the drawable last passed to setThumb, using the enlarged
     * area from contains.
     */
    private boolean isClickOnThumb(MotionEvent ev) {
        /** 利用x、y在该块内部作为是否点击interval的判断方帖 */
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (contains(mThumb.getBounds(), x, y)) {
            return true;
        }
        return false;
    }

    /**
     * Grows the hit area by three times the rect width on each side and by 1.5 times its height
     * above and below. Example: a 20x20 thumb at left 100 accepts x from 40 up to but not
     * including 180. An empty or inverted rect never matches.
     */
    public boolean contains(Rect inRect, int mX, int mY) {
        int inWidth = inRect.right - inRect.left;
        int inHeight = inRect.bottom - inRect.top;
        // 扩大点击判定区域：横向三倍宽度，纵向1.5倍高度
        int marginX = (int) (inWidth * 3.0);
        int marginY = (int) (inHeight * 1.5);
        return inRect.left < inRect.right && inRect.top < inRect.bottom
                && mX >= inRect.left - marginX && mX < inRect.right + marginX
                && mY >= inRect.top - marginY && mY < inRect.bottom + marginY;
    }

    /**
     * Three paths. A pinch resizes the bar and consumes every event until ACTION_UP. A drag that
     * starts on the thumb is forwarded to SeekBar. Any other ACTION_DOWN is consumed without
     * reaching SeekBar, and the events after it fall through to SeekBar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A listener that returns false drops the event. Returning false on ACTION_DOWN means the
        // rest of that gesture is not delivered to this view.
        if (allowTouchListener != null && !allowTouchListener.isAllowTouch()) {
            return false;
        }

        int mAction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (mAction) {
            // A second finger switches to zoom and cancels any thumb drag. mutilStarted stays set
            // until ACTION_UP, so lifting one finger does not hand the gesture back to SeekBar.
            case MotionEvent.ACTION_POINTER_DOWN:
                VLog.v(TAG, "ACTION_POINTER_DOWN");
                isOnTouch = true;
                mLastTouchSpace = mutilTouchSpace(event);
                mode = ZOOM_MODE;
                mutilStarted = true;
                thumbStarted = false;
                break;
            // Applies the spacing at the moment the finger lifts as the final step of the zoom.
            case MotionEvent.ACTION_POINTER_UP:
                VLog.v(TAG, "ACTION_POINTER_UP");
                isOnTouch = false;
                if (mode == ZOOM_MODE) {
                    float newDist = mutilTouchSpace(event);
                    intoScaleMode(getScale(mLastTouchSpace, newDist));
                    mode = -1;
                }
                break;
            // The tip is shown when the bar is disabled or empty, but handling goes on, so a touch
            // on the thumb can still start a drag.
            case MotionEvent.ACTION_DOWN:
                VLog.v(TAG, "ACTION_DOWN");
                isOnTouch = true;
                if (!isEnabled() || datas.size() <= 0) {
                    VToast.makeLong(R.string.camera_no_playback_files_tip);
                }
                // Stops a scrolling parent from taking over the drag once the thumb has been
                // grabbed.
                if (isClickOnThumb(event)) {
                    thumbStarted = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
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
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM_MODE) {
                    float newDist = mutilTouchSpace(event);
                    intoScaleMode(getScale(mLastTouchSpace, newDist));
                }
                break;
            default:
                break;
        }
        // During a thumb drag without a pinch, every event goes to SeekBar, and ACTION_UP lets the
        // parent intercept again.
        if (!mutilStarted && thumbStarted) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                thumbStarted = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return super.onTouchEvent(event);
        }

        // ACTION_UP ends any pinch state, so the next gesture starts fresh.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            VLog.v(TAG, "ACTION_UP");
            mode = -1;
            mutilStarted = false;
        }
        // Consumes every event of a pinch gesture, and any ACTION_DOWN that missed the thumb.
        if (mutilStarted || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Multiplies the stored factor by the ratio since the last event and makes the new spacing the
     * reference. Example: 100 to 150 gives 1.5, then 150 to 180 gives 1.8.
     */
    private float getScale(float lastTouchSpace, float newDist) {
        mCurrentScale = mCurrentScale * (newDist / lastTouchSpace);
        mLastTouchSpace = newDist;
        VLog.v(TAG, "lastTouchSpace:"+lastTouchSpace+",newDist:"+newDist+",scale:"+mCurrentScale);
        return mCurrentScale > MAX_SCAL ? MAX_SCAL : mCurrentScale;
    }

    public void setAllowTouchListener(TimeSeekbar.AllowTouchListener allowTouchListener) {
        this.allowTouchListener = allowTouchListener;
    }

    /**
     * Offset is counted in the same units as duration, from the start of the first file, across
     * the files laid end to end. Example: durations 60 and 120 with offset 90 match the second
     * file at 30, and at SEC precision that is 60 + 30 = 90.
     */
    public int getProgressByFileOffset(long offset) {
        long fileOffset = offset;
        if (datas != null) {
            long fileStart = 0;
            for (PlaybackFileInfo info : datas) {
                // Both ends are inclusive, so an offset on a boundary between two files matches
                // the earlier file.
                if (offset >= fileStart && offset <= fileStart + info.duration) {
                    curPlayFile = info;
                    fileOffset = offset - fileStart;
                    break;
                }
                fileStart += info.duration;
            }
        }
        // Returns 0 if no file has ever matched.
        int offsetPro = 0;
        if(null != curPlayFile)
            offsetPro += getDataScale(fileOffset, timePrecision) + curPlayFile.scaleStart;
        return offsetPro;
    }

    public synchronized void setProgressByDate(long date) {
        setProgress(getProgressByDate(date));
    }

    /**
     * Maps a timestamp, in the same units as startTime, to progress by linear interpolation inside
     * the first file whose span, widened by 10 on each side, contains it. Files with zero duration
     * are skipped.
     */
    public int getProgressByDate(long date) {
        if (datas != null && datas.size() > 0) {
            for (PlaybackFileInfo info : datas) {
                if (info.duration != 0 && (info.startTime - 10L <= date && info.endTime + 10L >= date)) {
                    // Example: startTime 1000, duration 60 and range 0..59 map date 1030 to 30 *
                    // 59 / 60 = 29.
                    int interval = (int) ((date - info.startTime) * (info.scaleEnd - info.scaleStart) / info.duration);
                    int progress = info.scaleStart + interval;
                    if (progress >= 0 && progress <= this.getMax()) {
                        return progress;
                    }
                }
            }
            // Returns -1 when no file covers the date or every result falls outside 0..max, and 0
            // when there is no data.
            return -1;
        }
        return 0;
    }

    public long getCurDate() {
        return getCurDateByProgress(getProgress());
    }

    /**
     * Maps progress back to a timestamp. Progress above the last range gives the last endTime. Any
     * other miss gives the first startTime. Empty data gives 0.
     */
    public long getCurDateByProgress(int progress) {
        long curDuration = 0L;
        if (null != datas && datas.size() > 0) {
            PlaybackFileInfo myFileInfo = null;
            for (PlaybackFileInfo info : datas) {
                if (info.scaleStart <= progress && progress <= info.scaleEnd) {
                    myFileInfo = info;
                    break;
                }
            }
            if (null != myFileInfo) {
                // Divides by the step count, scaleEnd - scaleStart + 1. Example: progress 29 in a
                // 60-step file starting at 1000 gives 1000 + 29 * 60 / 60 = 1029.
                curDuration = myFileInfo.startTime + (progress - myFileInfo.scaleStart) * myFileInfo.duration / (myFileInfo.scaleEnd - myFileInfo.scaleStart + 1);
            } else {
                PlaybackFileInfo endFile = datas.get(datas.size() - 1);
                if(progress > endFile.scaleEnd){
                    curDuration = endFile.endTime;
                } else  {
                    PlaybackFileInfo startFile = datas.get(0);
                    curDuration = startFile.startTime;
                }
            }
        }
        return curDuration;
    }

    /**
     * Works like getProgressByDate but always returns a position: a date outside every file snaps
     * to a nearby file edge.
     */
    public int getNearbyProgressByDate(long date) {
        if (datas != null && datas.size() > 0) {
            for (PlaybackFileInfo info : datas) {
                if (info.duration != 0 && (info.startTime - 10L <= date && info.endTime + 10L >= date)) {
                    int interval = (int) ((date - info.startTime) * (info.scaleEnd - info.scaleStart) / info.duration);
                    return info.scaleStart + interval;
                }
            }
            //查找最目标点附近的文件
            PlaybackFileInfo endFile = datas.get(datas.size() - 1);
            PlaybackFileInfo startFile = datas.get(0);
            if (date >= endFile.endTime) {
                return endFile.scaleEnd;
            }
            if (date <= startFile.startTime) {
                return startFile.scaleStart;
            }
            // For a date in a gap, returns the start of the first file that begins at or after it.
            // Example: files at 1000–1060 and 2000–2060 with date 1500 return the second file's
            // scaleStart.
            for (PlaybackFileInfo info : datas) {
                if (info.startTime < date || info.endTime < date) continue;
                return info.scaleStart;
            }
            return endFile.scaleEnd;
        }
        return 0;
    }

    /**
     * Seconds covered by one progress step. SEC_10S gives 10. DAY has no case of its own, so it
     * gives 1, like SEC.
     */
    public long getDatePrec() {
        long datePrecision = 1;
        switch (timePrecision) {
            case HOUR:
                datePrecision = 60 * 60L;
                break;
            case MIN:
                datePrecision = 60L;
                break;
            case SEC_10S:
                datePrecision = 10L;
            case SEC:
            default:
                break;
        }
        return datePrecision;
    }

    public String formatDateTime(long time) {
        return formatDateTime(time * 1000L, false);
    }

    /**
     * The formatter is created once, on the first call. Only that first call's gmt0 value picks
     * its zone. GMT+0 prints times as stored, with no further zone shift.
     */
    private String formatDateTime(long time, boolean gmt0) {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat(DateFormateConstant.getDayTime(), GlobalConfig.curLocale);
            if (!gmt0) {
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            }
        }
        return simpleDateFormat.format(time);
    }

    private String formatDate(long time) {
        return formatDate(time * 1000L, false);
    }

    /**
     * Cached the same way as formatDateTime's formatter. Only the first call's gmt0 value takes
     * effect.
     */
    public String formatDate(long time, boolean gmt0) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(DateFormateConstant.getDate(), GlobalConfig.curLocale);
            if (!gmt0) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            }
        }
        return dateFormat.format(time);
    }

    /**
     * Synchronized so a progress change cannot interleave with onDraw or with the range rebuild in
     * setDataSource.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    /**
     * The bar is enabled only when at least one file is given. The lists are copied, but the file
     * objects stay shared: the background task writes their scale ranges and event times.
     */
    public synchronized void setDataSource(List<VVideo> recommendFiles, final List<PlaybackFileInfo> sourceFiles) {
        this.setEnabled(sourceFiles != null && sourceFiles.size() > 0);
        gSensorVideos.clear();
        datas.clear();
        if (null != sourceFiles) {
            datas.addAll(sourceFiles);
        }
        if (null != recommendFiles) {
            gSensorVideos.addAll(recommendFiles);
        }
        // Ranges and day totals are built off the UI thread. Until the task finishes, conversions
        // see the new list with whatever scale fields its objects already held.
        new VRunnable("updateFiles") {
            @Override
            public void vrun() {
                synchronized (TimeSeekbar.this) {
                    phraseData(datas, gSensorVideos, timePrecision);
                }
                if (!datas.isEmpty()) {
                    setMax(datas.get(datas.size() - 1).scaleEnd);
                }
                postInvalidate();
            }
        }.start();
    }

    /**
     * Gives the files back-to-back ranges in step units. Example at SEC: durations 60, 0 and 30
     * become 0..59, 60..59 and 60..89. The zero-length file gets an empty range that no progress
     * value matches.
     */
    private void phraseData(List<PlaybackFileInfo> datas,List<VVideo> gSensorVideos, int timePrecision) {
        int seekPro = 0;
        for (PlaybackFileInfo info : datas) {
            findAndAddGSensorWarnTime(info, gSensorVideos);
            info.scaleStart = seekPro;
            // getDataScale rounds up, so 61 s at MIN precision takes 2 steps.
            int scaleEnd = seekPro + getDataScale(info.duration, timePrecision) - 1;
            info.scaleEnd = scaleEnd;
            seekPro = scaleEnd + 1;

        }
        phraseDay(datas);
    }

    /**
     * Totals recorded seconds per calendar day, keyed by the formatted date, so drawScaleLine can
     * size each day's segment.
     */
    private void phraseDay(List<PlaybackFileInfo> datas) {
        dayTimes.clear();
        TimeHolder curDay = null;
        for (PlaybackFileInfo info : datas) {
            // Files without valid start and end times are left out of the day totals.
            if (info.startTime <= 0 || info.endTime <= 0) {
                continue;
            }
            String key = formatDate(info.startTime);
            // A file that crosses day boundaries is cut at splitTimeList. Each piece is credited
            // to the day on which it starts, and the rest after the last split goes to the day
            // of that last split.
            if (info.splitTimeList != null && !info.splitTimeList.isEmpty()) {
                long start = info.startTime;
                for (long splitTime : info.splitTimeList) {
                    key = formatDate(start);
                    curDay = dayTimes.get(key);
                    if (curDay != null) {
                        curDay.duration += splitTime - start;
                    } else {
                        curDay = new TimeHolder();
                        curDay.date = key;
                        curDay.startTime = start;
                        curDay.duration = splitTime - start;
                        dayTimes.put(key, curDay);
                    }
                    curDay.dateTime = formatDateTime(start);
                    start = splitTime;
                }
                key = formatDate(start);
                curDay = dayTimes.get(key);
                if (curDay == null) {
                    curDay = new TimeHolder();
                    curDay.date = key;
                    curDay.startTime = start;
                    dayTimes.put(key, curDay);
                }
                curDay.duration += info.endTime - start;
                // The label of the day holding the last piece is set from the file's own start
                // time, not from the start of that piece.
                curDay.dateTime = formatDateTime(info.startTime);
                continue;
            }
            curDay = dayTimes.get(key);
            if (curDay != null) {
                curDay.duration += info.endTime - info.startTime;
            } else {
                curDay = new TimeHolder();
                curDay.date = key;
                curDay.startTime = info.startTime;
                curDay.duration = info.endTime - info.startTime;
                dayTimes.put(key, curDay);
            }
            curDay.dateTime = formatDateTime(info.startTime);
        }
    }

    /**
     * SeekBar draws first, then the event bars and dial lines on top of it. The thumb is drawn
     * again last, so the lines do not cover it.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawEventFlag(canvas);
        drawScaleLine(canvas);
        if (mThumb != null) {
            int count = canvas.save();
            // Same offset SeekBar uses for its thumb, so the redrawn thumb lands exactly over the
            // original.
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            mThumb.draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    /**
     * Spreads the days across the padded width in proportion to their recorded seconds, sorted by
     * start time. Each day gets a separator line, an optional label and ten-minute ticks.
     */
    private void drawScaleLine(Canvas canvas) {
        long timeTotal = 0L;
        for (TimeHolder entity : dayTimes.values()) {
            timeTotal += entity.duration;
        }
        if (timeTotal == 0) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        int unit = height / 4;
        // Milliseconds per pixel. Example: 7200 s over 720 px gives 10000 ms per px, so ticks fall
        // 60 px apart.
        final float scale = timeTotal * 1000F / width;
        ArrayList<TimeHolder> values = new ArrayList<>(dayTimes.values());
        Collections.sort(values);
        long totalDuration = 0L;
        float pos = 0;
        for (TimeHolder entity : values) {
            pos = getPaddingLeft() + totalDuration / scale;
            canvas.drawLine(pos, 0, pos, height, linePaint);
            //绘制日期
            long duration = entity.duration * 1000L;
            totalDuration += duration;
            // A label is drawn only for days longer than 20 minutes, or when there is just one
            // day. With GlobalConfig.isCarVersion() the plain date is drawn near the top;
            // otherwise the date-time label, or the date, is drawn at the bottom.
            boolean drawDate = duration > 20 * 60 * 1000 || values.size() == 1;
            if (drawDate) {
                if (GlobalConfig.isCarVersion()) {
                    canvas.drawText(entity.date, pos + 2, unit, textPaint);
                } else {
                    if (!TextUtils.isEmpty(entity.dateTime) ) {
                        canvas.drawText(entity.dateTime, pos + 2, height - 2, textPaint);
                    } else {
                        canvas.drawText(entity.date, pos + 2, height - 2, textPaint);
                    }
                }
            }
            //绘制10分钟刻度
            while (duration >= 0) {
                // Each pass covers one hour from the day line. A full hour gets 6 ticks, and the
                // 6th, on the hour, is drawn taller. A partial hour gets floor(6 * rest / hour)
                // ticks. Example: 90 min gives 6 ticks, then 3.
                int count = 6;
                if (duration < 60 * 60 * 1000) {
                    count = (int) (6 * duration / (60 * 60 * 1000));
                }
                for (int k = 0; k < count; k++) {
                    pos += 10 * 60 * 1000F / scale;
                    if (k < 5) {
                        canvas.drawLine(pos, unit * 2, pos, height - unit, linePaint);
                    } else {
                        canvas.drawLine(pos, unit, pos, height - unit, linePaint);
                    }
                }
                // The loop runs while the remainder is not negative, so an exact hour ends with a
                // pass that draws no ticks.
                duration -= 60 * 60 * 1000;
            }
        }
    }

    /**
     * Runs only when GlobalConfig.isVolvoPekSunnyVersion() is true. Each event time becomes a red
     * bar placed by its share of the file's duration.
     */
    private void drawEventFlag(Canvas canvas) {
        if (!GlobalConfig.isVolvoPekSunnyVersion()) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int scaleTotal;
        for (int i = 0; i < datas.size(); i++) {
            PlaybackFileInfo info = datas.get(i);
            if (info.warnTimeList.isEmpty()) continue;
            // The left edge comes from scaleStart / max of the total width. Each event is a
            // 5 px bar, with a darker top 10 px.
            float left = getPaddingLeft() + getPointRatio(datas, i) * width;
            scaleTotal = info.scaleEnd - info.scaleStart + 1;
            // Example: a 0..59 file with max 119 on 600 px spans 60 / 119 * 600, about 302.5 px.
            float scaleWidth = (float) scaleTotal / getMax() * width;
            for (Long warnTime : info.warnTimeList) {
                // Example: an event 30 s into a 60 s file lands at the middle of that file's span.
                float pos = (float) (warnTime - info.startTime) / info.duration * scaleWidth + left;
                eventPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_eb4040));
                canvas.drawRect(pos, 0, pos + 5, 10, eventPaint);
                eventPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_edd3d3));
                canvas.drawRect(pos, 10, pos + 5, getHeight(), eventPaint);
            }
        }
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

    /**
     * Attaches to a file every event whose local-time second falls inside it. Events outside every
     * file are dropped.
     */
    private void findAndAddGSensorWarnTime(PlaybackFileInfo curFileInfo, List<VVideo> vVideos) {
        long eventTimeMs;
        for (VVideo vVideo : vVideos) {
            // createTime is in milliseconds. Adding the zone offset in effect at that time and
            // dividing by 1000 gives local-time seconds, the same scale as the file start and end
            // times it is compared with.
            eventTimeMs = (vVideo.createTime + TimeZone.getDefault().getOffset(vVideo.createTime)) / 1000;
            // Both ends are inclusive, so an event on the boundary of two adjacent files is added
            // to both.
            if (eventTimeMs >= curFileInfo.startTime && eventTimeMs <= curFileInfo.endTime) {
                curFileInfo.warnTimeList.add(eventTimeMs);
                VLog.d(TAG, "eventTimeMs " + eventTimeMs);
            }
        }
    }

    /**
     * Converts seconds to progress steps, rounding any part step up. Example: 3601 s at HOUR gives
     * 2. An unknown precision gives 0.
     */
    private int getDataScale(long date, int timePrecision) {
        int scale = 0;
        switch (timePrecision) {
            case SEC:
                scale = (int) (date);
                break;
            case MIN:
                scale = (int)(date / 60 + (date % 60 == 0 ? 0 : 1));
                break;
            case HOUR:
                scale = (int)(date / (60 * 60) + (date % (60 * 60) == 0 ? 0 : 1));
                break;
            case DAY:
                scale = (int)(date / (60 * 60 * 24) + (date % (60 * 60 * 24) == 0 ? 0 : 1));
                break;
            case SEC_10S:
                // SEC_10S falls through into default, which only breaks, so the value computed
                // here is kept.
                scale = (int)(date / 10 + (date % 10 == 0 ? 0 : 1));
            default:
                break;
        }
        return scale;
    }

    /**
     * Left edge of file i as a fraction of max, used with the padded width in drawEventFlag.
     */
    private float getPointRatio(List<PlaybackFileInfo> datas, int i) {
        return (float) (datas.get(i).scaleStart) / getMax();
    }

    /**
     * One day's totals: date is the map key and label, dateTime the time label, startTime the
     * first piece credited to the day, and duration in seconds. Ordered by startTime so days draw
     * in time order.
     */
    private static class TimeHolder implements Comparable<TimeHolder> {
        String date;
        String dateTime;
        long startTime;
        long duration;

        @Override
        public int compareTo(TimeHolder o) {
            return Long.compare(startTime, o.startTime);
        }
    }

    /**
     * Checked at the start of every touch event; a false answer makes the bar ignore touches.
     */
    public interface AllowTouchListener {
        boolean isAllowTouch();
    }
}
