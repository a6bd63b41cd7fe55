/*
 * Hosts a playback timeline with two bars: a total bar whose thumb is placed by its pixel left
 * margin, and a zoomed crop bar whose selection block is moved and resized by drags. Touches go
 * from onTouchEvent into a GestureDetector. onDown picks a GestureMode and records the starting
 * margins and widths, then onScroll applies each finger delta to that view's layout params and
 * reports to OnSeekListener or OnRangeSeekListener. The static isTwoThumb switch selects between
 * two modes. One is a start/end range mode with time popups above both thumbs. The other is a
 * single-thumb mode where the crop bar serves as an enlarged timeline, swapped with the total bar
 * through control popups. curTime, in seconds, is held 150 seconds inside the playback range from
 * setDataSource before it sets the crop scale's center time.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.CropTimeSeekbar;
import com.bririrex.app.ui.widget.PopupView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 时间裁剪SeekBar
 */
public class TimeCropSeekBar extends LinearLayout implements GestureDetector.OnGestureListener {

    private static final String TAG = "TimeCropSeekBar";
    /**
     * Message code for the crop-bar refresh that onLayout posts and the handler checks.
     */
    private static final int ID_HANDLER_UPDATE_CROPBAR = 0x101;
    private Context mContext;
    /**
     * Shared by every instance because it is static. init reads it through display() to hide the
     * range-only views, so it must be set before the view is inflated; the touch, popup and
     * visibility code reads it again on each call.
     */
    public static boolean isTwoThumb = false;

    /**
     * Which part a drag controls, chosen in onDown: idle ignores scrolls, total moves the
     * total-bar thumb, crop slides the whole selection block, and left and right move one edge of
     * it.
     */
    private enum GestureMode {
        idle, total, crop, left, right
    }

    ;

    private GestureDetector mGestureDetector;

    private View totalThumb;
    public CropTimeSeekbar totalSacleView;
    private View cropBarLay;
    private View cropLeftThumb;
    private View cropRightThumb;
    private RelativeLayout cropSelectlay;
    public CropScaleView cropSacleView;
    private View cropView;
    private TextView cropText;
    private TextView cropProgressText;
    private View cropProgressView;
    private OnSeekListener listener;
    private OnRangeSeekListener rangeListener;
    private GestureMode gestureMode;
    /**
     * It is the same object as the chosen view's params, so onScroll edits it and sets it back;
     * onTouchEvent's edge check also reads it, whichever view it came from.
     */
    private RelativeLayout.LayoutParams rlp = null; //全局变量，记录当前拖动块的位置,

    /**
     * Drag origin recorded in onDown; onScroll subtracts each rounded distanceX from it, so it can
     * run past the clamped margin that is actually applied.
     */
    private int locationX = 0;
    /**
     * Right edge of the selection block at touch-down (left margin plus width), used to keep that
     * edge fixed when a left drag reaches the minimum width.
     */
    private int locationXRight = 0;
    /**
     * Running width of the selection block during an edge drag, starting from its width at
     * touch-down.
     */
    private int cropW = 0;
    /**
     * Twice the left thumb width, set in onDown; the floor for the block width in range mode and
     * for right-edge drags in both modes.
     */
    private int cropSelectMinW = 0;
    /**
     * The total bar's max, used as the far limit for the thumb's left margin.
     */
    private int totalBarW = 0;
    private int cropScaleW = 0;

    private int mProgress;
    private VCallBack visibilityCallBack;
    /**
     * Filled by setDataSource, in the same unit as curTime, which they bound.
     */
    public long playbackStartTime;
    public long playbackEndTime;
    /**
     * Current position in seconds on local wall-clock time: UTC millis plus the zone's raw offset,
     * with no daylight saving added, divided by 1000.
     */
    private long curTime = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
    /**
     * Lets the handler centre the selection block only on its first run; later layouts only
     * refresh the scale.
     */
    private boolean isFirst = true;
    /**
     * Set when a touch starts on the crop scale so the matching up or cancel reports
     * onStopTrackingSeek; it stays set if no range listener is registered.
     */
    private boolean isCroping = false;
    private RelativeLayout.LayoutParams totalLp = null;

    private ImageView corpTimeTagIv;
    private ImageView selectTimeIv;
    private boolean isFistSetTime = true;
    /**
     * In single-thumb mode, true while the normal total bar is on screen and false while the
     * enlarged crop bar replaces it.
     */
    private boolean isNorTimeBar = true;
    /**
     * isShowTimeBar gates both control popups; isShowPopEnable is checked by
     * isShowScalePopupWindow.
     */
    public boolean isShowTimeBar = true;
    public boolean isShowPopEnable = true;
    /**
     * True between a down and the matching up or cancel.
     */
    public boolean isOnTouch = false;

    private ImageView totalAraeView;
    private ImageView totalAraeViewBig;

    private View totalLayout;

    /**
     * Handles the refresh that onLayout posts 30 ms later, once the child widths are known.
     */
    WeakHandler<TimeCropSeekBar> cropBarUpdateHandler = new WeakHandler<TimeCropSeekBar>(this) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ID_HANDLER_UPDATE_CROPBAR) {
                if (isFirst) {
                    isFirst = false;
                    RelativeLayout.LayoutParams selectLp = (RelativeLayout.LayoutParams) cropSelectlay.getLayoutParams();
                    selectLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // Centre the block in the crop bar: half the bar width less half the block
                    // width. For example, a 600 px bar and a 40 px block give a 280 px margin.
                    selectLp.leftMargin = cropBarLay.getWidth() / 2 - selectLp.width / 2;
                    cropSelectlay.setLayoutParams(selectLp);
                    if (!isTwoThumb) {
                        int[] locationLeft = new int[2];
                        // The enlarged area image starts at the left thumb's centre, taken from
                        // the thumb's x position in the window.
                        cropLeftThumb.getLocationInWindow(locationLeft);
                        RelativeLayout.LayoutParams totalLayoutListener = (RelativeLayout.LayoutParams) totalAraeViewBig.getLayoutParams();
                        totalLayoutListener.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        totalLayoutListener.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        totalLayoutListener.leftMargin = locationLeft[0] + cropLeftThumb.getWidth() / 2;
                        totalAraeViewBig.setLayoutParams(totalLayoutListener);
                        VLog.v(TAG, "totalAraeViewBig0=" + totalLayoutListener.leftMargin);
                    }
                }
                cropSacleView.updateDurationText();
                // Keep at least 150 seconds on each side of curTime inside the playback range. If
                // the range is shorter than 300 seconds, the second check wins and curTime ends at
                // start plus 150.
                if (curTime + 150 > playbackEndTime) {
                    curTime = playbackEndTime - 150;
                }
                if (curTime - 150 < playbackStartTime) {
                    curTime = playbackStartTime + 150;
                }
                // The crop scale takes milliseconds, so seconds are scaled by 1000.
                cropSacleView.setCenterTime(curTime * 1000);
            }
        }
    };
    private View leftTimeView;
    private PopupWindow leftTimePopWindow;
    private View rightTimeView;
    private PopupWindow rightTimePopWindow;
    private TextView leftTimeTv;
    private TextView rightTimeTv;
    private PopupWindow norCtrlPopWindow;
    private PopupWindow bigCtrlPopWindow;
    /**
     * setSeekEnable(false) makes onScroll ignore drags; onDown still picks a mode, moves a tapped
     * thumb and sends its callbacks.
     */
    private boolean seekEnable = true;
    /**
     * Set on each up or cancel so the next setProgress in single-thumb mode posts the control
     * popup once and clears the flag.
     */
    private boolean isTouchEventUp = false;
    /**
     * X of the last down in single-thumb mode; onTouchEvent compares move positions with it to
     * tell the drag direction at the crop bar's ends.
     */
    private float ontouchDownX;

    public TimeCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation comes before init, which looks up every child by id.
        VViewInflate.inflate(context, R.layout.widget_time_crop_seekbar, this);
        mContext = context;
        init();
    }

    private void init() {
        totalThumb = findViewById(R.id.total_thumb);
        totalSacleView = findViewById(R.id.total_scale_view);
        cropBarLay = findViewById(R.id.crop_bar_lay);
        cropLeftThumb = findViewById(R.id.crop_left_thumb);
        cropRightThumb = findViewById(R.id.crop_right_thumb);
        cropSelectlay = findViewById(R.id.crop_select_lay);
        cropSacleView = findViewById(R.id.crop_scale_view);
        cropView = findViewById(R.id.crop_area_view);
        cropText = findViewById(R.id.crop_text);
        cropProgressText = findViewById(R.id.crop_progress_text);
        cropProgressView = findViewById(R.id.crop_progress_view);
        selectTimeIv = findViewById(R.id.select_time_line);
        corpTimeTagIv= findViewById(R.id.corp_time_tag);
        totalAraeView = findViewById(R.id.total_area_view);
        totalAraeViewBig = findViewById(R.id.total_area_view_big);
        totalLayout = findViewById(R.id.total_seebar_layout);

        // The crop scale gets a back reference to this bar, its own TotalScaleView for the file
        // list from setDataSource, and the thumbs, area and text views it updates.
        cropSacleView.cropSeekBar = this;
        cropSacleView.totalScaleView = new TotalScaleView(mContext, null);
        cropSacleView.setCropThumbs(cropLeftThumb, cropRightThumb);
        cropSacleView.setCropAreaView(cropView);
        cropSacleView.setCropTextView(cropText);
        // This view is the gesture listener; onTouchEvent feeds every event to the detector.
        mGestureDetector = new GestureDetector(mContext, this);
        display();
        // Android also calls onProgressChanged from SeekBar.setProgress when the value changes, so
        // progress set in code reaches onTotalSeek here too.
        totalSacleView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onTotalSeek(TimeCropSeekBar.this, progress, fromUser);
                }
            }
        });
    }

    /**
     * In single-thumb mode, hides the range-only views and shows the two enlarged-area images; in
     * range mode it keeps the layout's defaults.
     */
    private void display() {
        if (!isTwoThumb) {
            cropText.setVisibility(View.GONE);
            selectTimeIv.setVisibility(View.GONE);
            corpTimeTagIv.setVisibility(View.GONE);
            cropView.setVisibility(View.GONE);
            cropProgressView.setVisibility(View.GONE);
            cropProgressText.setVisibility(View.GONE);
            cropRightThumb.setVisibility(View.GONE);
            totalAraeView.setVisibility(View.VISIBLE);
            totalAraeViewBig.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These delegate to the total scale view; the code uses the same progress numbers as the
     * thumb's left margin in pixels.
     */
    public long getTimeByProgress(int p) {
        return totalSacleView.getCurDateByProgress(p);
    }

    public long getProgressByData(long startSeconds) {
        return totalSacleView.getProgressByDate(startSeconds);
    }

    public void setSeekEnable(boolean enable) {
        seekEnable = enable;
    }

    /**
     * Sizes the selection block to the thumb width plus value, centred horizontally; single-thumb
     * mode forces value to 0 so the block is just the thumb. The crop area and progress views are
     * inset by half a thumb on each side. For example, a 40 px thumb and value 200 give a 240 px
     * block with the area from 20 to 220.
     */
    void setDefaultCropSelectlay(int value) {
        if (!isTwoThumb) {
            value = 0;
        }
        RelativeLayout.LayoutParams selectLp = (RelativeLayout.LayoutParams) cropSelectlay.getLayoutParams();

        int cropLeftW = cropLeftThumb.getWidth();
        selectLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        selectLp.width = cropLeftW + value;
        selectLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        cropSelectlay.setLayoutParams(selectLp);

        RelativeLayout.LayoutParams cropLp = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
        cropLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        cropLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        cropLp.leftMargin = cropLeftW / 2;
        cropLp.rightMargin = cropLeftW / 2;
        cropView.setLayoutParams(cropLp);

        RelativeLayout.LayoutParams cropProLp = (RelativeLayout.LayoutParams) cropProgressView.getLayoutParams();
        cropProLp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        cropProLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        cropProLp.leftMargin = cropLeftW / 2;
        cropProLp.rightMargin = cropLeftW / 2;
        cropProgressView.setLayoutParams(cropProLp);
    }

    /**
     * <p>获取总进度条的最大值<p/>
     */
    public int getMax() {
        return totalSacleView.getMax();
    }

    /**
     * Parks the thumb and the single-mode area image at the bar's end by using max as their left
     * margin.
     */
    public void setProgressMax(boolean onlyPro) {
        int totalBarW = totalSacleView.getMax();
        RelativeLayout.LayoutParams totalLp = (RelativeLayout.LayoutParams) totalAraeView.getLayoutParams();
        totalLp.leftMargin = totalBarW;
        totalAraeView.setLayoutParams(totalLp);
        RelativeLayout.LayoutParams totalThumbLp = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
        totalThumbLp.leftMargin = totalBarW;
        totalThumb.setLayoutParams(totalThumbLp);

    }

    public int getProgress() {
        return totalSacleView.getProgress();
    }

    /**
     * <p>获取当前进度的绝对时间<p/>
     *
     * @param progress
     * @return 当前进度的绝对时间
     */
    public long getCurrentTime(int progress) {
        return totalSacleView.getCurDateByProgress(progress);
    }

    /**
     * <p>获取当前进度的绝对时间<p/>
     *
     * @return 当前进度的绝对时间
     */
    public long getCurrentTime() {
        return totalSacleView.getCurDate();
    }

    public void setProgress(int progress) {
        if (mProgress == progress) {
            if (listener != null) {
                listener.onTotalSeek(TimeCropSeekBar.this, progress, false);
            }
        }
        mProgress = progress;
        totalSacleView.setProgress(progress);
        if (listener != null) {
            listener.onTotalSeek(TimeCropSeekBar.this, progress, false);
        }
        if (!isTwoThumb) {

            //XXX 显示又放大的整体进度条
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();

            // Reads the thumb's current margin rather than the new progress, so the area image
            // follows wherever the thumb view was last placed.
            int totalBarW = rlp.leftMargin;

            RelativeLayout.LayoutParams totalLp = (RelativeLayout.LayoutParams) totalAraeView.getLayoutParams();
            totalLp.leftMargin = totalBarW + totalThumb.getWidth() / 2;
            totalAraeView.setLayoutParams(totalLp);
            // Only the first setProgress after a touch ends shows the control popup; posting waits
            // for the new layout params to take effect.
            if (isTouchEventUp) {
                isTouchEventUp = false;
                this.totalAraeView.post(() -> showCtrlPopupForBarMode());
            }
        }
    }

    /**
     * <p> 通过时间设置当前进度, 注意单位是秒 <p/>
     *
     * @param startSeconds
     */
    public void setProgressByTime(long startSeconds) {
        VLog.v(TAG, "setProgressByTime=" + startSeconds);
        // Zero or less goes to the start, and Integer.MAX_VALUE or more goes to the end. Otherwise
        // the date is mapped to progress and applied only when the result is above 0, so a time
        // that maps to 0 leaves curTime and progress unchanged.
        if (startSeconds <= 0) {
            curTime = totalSacleView.getCurDateByProgress(0);
            setProgress(0);
        } else if (startSeconds >= Integer.MAX_VALUE) {
            curTime = totalSacleView.getCurDateByProgress(totalSacleView.getMax());
            setProgress(totalSacleView.getMax());
        } else {
            int process = totalSacleView.getProgressByDate(startSeconds);
            if (process > 0) {
                curTime = startSeconds;
                setProgress(process);
            }
        }
    }

    /**
     * <p>当裁剪块处于最左或最右时，移动整体进度条<p/>
     */
    private void seekTotalByCrop(boolean isToTop) {
        // Steps curTime 60 seconds, refusing a step past the range, then keeps the 150-second
        // margin. Example: with start 1000, end 5000 and curTime 4800, a forward step gives 4860,
        // which passes the first check and is then clamped to 4850.
        if (isToTop) {
            if (curTime + 60 > playbackEndTime) return;
            curTime += 60;
        } else {
            if (curTime - 60 < playbackStartTime) return;
            curTime -= 60;
        }
        if (curTime + 150 > playbackEndTime) {
            curTime = playbackEndTime - 150;
        }
        if (curTime - 150 < playbackStartTime) {
            curTime = playbackStartTime + 150;
        }
        setProgressByTime(curTime);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // 12 dp of extra hit area around each target.
        int touchSlop = DisplayUtils.dip2px(mContext, 12);
        // Targets are tested in order: total thumb, total bar, crop scale. The two total targets
        // count only while the total layout is visible.
        if (TouchUtils.isTouchOnViewAround(totalThumb, e, touchSlop, 0) && totalLayout.getVisibility() == View.VISIBLE) {
            gestureMode = GestureMode.total;
            rlp = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
            // A drag on the thumb only records its margin; the thumb does not jump.
            locationX = rlp.leftMargin;
            totalBarW = totalSacleView.getMax();
            if (listener != null) {
                listener.onStartTrackingSeek(this);
            }
        } else if (TouchUtils.isTouchOnViewAround(totalSacleView, e, touchSlop, 0) && totalLayout.getVisibility() == View.VISIBLE) {
            // A tap on the total bar moves the thumb to the tap x clamped to 0..max and reports
            // that value as a user seek. For example, with max 500 a tap at 620 gives 500.
            locationX = (int) e.getX();
            locationX = locationX < 0 ? 0 : locationX;
            totalBarW = totalSacleView.getMax();
            locationX = locationX <= totalBarW ? locationX : totalBarW;
            rlp = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
            VLog.v(TAG, "before click rlp.leftMargin = " + rlp.leftMargin);
            rlp.leftMargin = locationX;
            VLog.v(TAG, "after click rlp.leftMargin = " + rlp.leftMargin);
            totalThumb.setLayoutParams(rlp);
            gestureMode = GestureMode.total;
            if (listener != null) {
                listener.onTotalSeek(TimeCropSeekBar.this, locationX, true);
            }

            //XXX 显示又放大的整体进度条
            if (!isTwoThumb) {
                RelativeLayout.LayoutParams totalLp = (RelativeLayout.LayoutParams) totalAraeView.getLayoutParams();
                totalLp.leftMargin = rlp.leftMargin + totalThumb.getWidth() / 2;
                totalAraeView.setLayoutParams(totalLp);
            }

        } else if (TouchUtils.isTouchOnViewAround(cropSacleView, e, touchSlop, 0)) {
            // Snapshot of the block geometry for onScroll: width, left edge, right edge, minimum
            // width and scale width.
            isCroping = true;
            rlp = (RelativeLayout.LayoutParams) cropSelectlay.getLayoutParams();
            cropW = rlp.width;
            locationX = rlp.leftMargin;
            locationXRight = locationX + cropW;
            cropSelectMinW = cropLeftThumb.getWidth() * 2;
            cropScaleW = cropSacleView.getWidth();
            // Thumbs take priority over the block body, left before right.
            if (TouchUtils.isTouchOnViewAround(cropLeftThumb, e, touchSlop, 0)) {
                gestureMode = GestureMode.left;
            } else if (TouchUtils.isTouchOnViewAround(cropRightThumb, e, touchSlop, 0)) {
                gestureMode = GestureMode.right;
            } else {
                gestureMode = GestureMode.crop;
                //XXX CropSeekBar能移动到点击位置
                if (!isTwoThumb) {
                    // In single-thumb mode, a tap on the body moves the block's left edge to the
                    // tap, clamped to the total bar's max, and the drag continues as a left-edge
                    // drag.
                    locationX = (int) e.getX();
                    locationX = locationX < 0 ? 0 : locationX;
                    totalBarW = totalSacleView.getMax();
                    locationX = locationX <= totalBarW ? locationX : totalBarW;
                    rlp = (RelativeLayout.LayoutParams) cropSelectlay.getLayoutParams();
                    rlp.leftMargin = locationX;
                    cropSelectlay.setLayoutParams(rlp);
                    gestureMode = GestureMode.left;
                    //XXX 显示又放大的整体进度条
                    RelativeLayout.LayoutParams totalLp = (RelativeLayout.LayoutParams) totalAraeViewBig.getLayoutParams();
                    totalLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    totalLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    totalLp.leftMargin = rlp.leftMargin + cropLeftThumb.getWidth() / 2;
                    totalAraeViewBig.setLayoutParams(totalLp);
                    updateTimePopupWindow();
                    if (rangeListener != null) {
                        rangeListener.onSeekTimeChanged(this, cropSacleView.getCropLeftTime(), -1, true);
                    }
                }
            }
            // In range mode, new time popups are created above both thumbs, then positioned and
            // filled.
            showTimePopWindow();
            updateTimePopupWindow();
            if (rangeListener != null) {
                rangeListener.onStartTrackingSeek(this, cropSacleView.getCropLeftTime(), cropSacleView.getCropRightTime());
            }
        } else {
            gestureMode = GestureMode.idle;
        }
        // Returning false does not stop the detector from seeing the rest of the gesture, since
        // onTouchEvent itself returns true on down.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On a size change, inset the crop area and progress views by half a thumb so they run
        // between the thumb centres.
        if (changed) {
            //设置默认的裁剪框
            RelativeLayout.LayoutParams cropLp = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
            cropLp.leftMargin = cropLeftThumb.getWidth() / 2;
            cropLp.rightMargin = cropLeftThumb.getWidth() / 2;
            cropView.setLayoutParams(cropLp);
            RelativeLayout.LayoutParams cropProLp = (RelativeLayout.LayoutParams) cropProgressView.getLayoutParams();
            cropProLp.leftMargin = cropLeftThumb.getWidth() / 2;
            cropProLp.rightMargin = cropLeftThumb.getWidth() / 2;
            cropProgressView.setLayoutParams(cropProLp);
        }

        // Any pending refresh is dropped before posting, so a burst of layouts leads to one
        // refresh 30 ms after the last.
        cropBarUpdateHandler.removeMessages(ID_HANDLER_UPDATE_CROPBAR);
        cropBarUpdateHandler.sendEmptyMessageDelayed(ID_HANDLER_UPDATE_CROPBAR, 30);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous x minus the current x, so subtracting it follows the finger;
        // it is rounded first.
        if (gestureMode != GestureMode.idle && seekEnable) {
            float f = Math.round(distanceX);
            if (gestureMode == GestureMode.total) {
                // locationX keeps the unclamped position, only the applied margin is clamped
                locationX = (int) (locationX - f);
                // Example: with max 500 and locationX 490, a 30 px move right gives locationX 520
                // and margin 500. Moving 10 px back gives 510, so the thumb stays at 500 until the
                // finger comes back past the end.
                int left = locationX < 0 ? 0 : locationX;
                left = left > totalBarW ? totalBarW : left;
                rlp.leftMargin = left;
                totalThumb.setLayoutParams(rlp);
                if (listener != null) {
                    listener.onTotalSeek(TimeCropSeekBar.this, left, true);
                }

                //XXX 显示又放大的整体进度条
                if (!isTwoThumb) {
                    RelativeLayout.LayoutParams totalLp = (RelativeLayout.LayoutParams) totalAraeView.getLayoutParams();
                    totalLp.leftMargin = rlp.leftMargin + totalThumb.getWidth() / 2;
                    totalAraeView.setLayoutParams(totalLp);
                }
            } else if (gestureMode == GestureMode.crop && isTwoThumb) {
                locationX = (int) (locationX - f);
                int left = locationX < 0 ? 0 : locationX;
                // The block slides as a whole between 0 and the scale width minus its width.
                left = left > cropScaleW - cropW ? cropScaleW - cropW : left;
                rlp.leftMargin = left;
                cropSelectlay.setLayoutParams(rlp);
                updateTimePopupWindow();
                if (rangeListener != null) {
                    rangeListener.onSeekTimeChanged(this, cropSacleView.getCropLeftTime(), -1, true);
                }
            } else if (gestureMode == GestureMode.left) {
                // Dragging the left edge leftwards gives a positive distance, which widens the
                // block as its margin drops.
                cropW = (int) (cropW + f);
                // Range mode holds the block at minimum width with its right edge fixed. Example:
                // right edge 400, minimum 60 and width 70; a 20 px move right gives 50, so the
                // width becomes 60 and the margin 340.
                if (cropW < cropSelectMinW && isTwoThumb) {
                    rlp.width = cropSelectMinW;
                    locationX = (int) (locationX - f);
                    rlp.leftMargin = locationXRight - cropSelectMinW;
                } else {
                    rlp.width = cropW;
                    locationX = (int) (locationX - f);
                    rlp.leftMargin = locationX;
                    // Past the left end, the block loses the overflow from its width and pins to
                    // 0, which keeps its right edge in place. Single-thumb mode also caps the
                    // margin at the scale width minus one thumb and keeps the width at least one
                    // thumb.
                    if (locationX < 0) {
                        rlp.width = cropW + locationX;
                        rlp.leftMargin = 0;
                    } else if (locationX > cropScaleW - cropLeftThumb.getWidth() && !isTwoThumb) {
                        rlp.leftMargin = cropScaleW - cropLeftThumb.getWidth();
                    }
                    if (rlp.width < cropLeftThumb.getWidth() && !isTwoThumb) {
                        rlp.width = cropLeftThumb.getWidth();
                    }
                }
                cropSelectlay.setLayoutParams(rlp);

                //XXX 显示又放大的整体进度条
                if (!isTwoThumb) {
                    // Move the enlarged area image to the left thumb's centre.
                    RelativeLayout.LayoutParams totalLp = (RelativeLayout.LayoutParams) totalAraeViewBig.getLayoutParams();
                    totalLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    totalLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    totalLp.leftMargin = rlp.leftMargin + cropLeftThumb.getWidth() / 2;
                    totalAraeViewBig.setLayoutParams(totalLp);
                }

                updateTimePopupWindow();
                // Only the left time is sent here; -1 stands for the side that did not move.
                if (rangeListener != null) {
                    rangeListener.onSeekTimeChanged(this, cropSacleView.getCropLeftTime(), -1, true);
                }
            } else if (gestureMode == GestureMode.right) {
                // For the right edge, the left margin stays put and the width follows the finger,
                // at least the minimum and no further than the scale's right end.
                cropW = (int) (cropW - f);
                int width = cropW;

                if (width < cropSelectMinW) {
                    width = cropSelectMinW;
                } else if (width + rlp.leftMargin > cropScaleW) {
                    width = cropScaleW - rlp.leftMargin;
                }
                rlp.width = width;
                cropSelectlay.setLayoutParams(rlp);
                updateTimePopupWindow();
                if (rangeListener != null) {
                    rangeListener.onSeekTimeChanged(this, -1, cropSacleView.getCropRightTime(), true);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on down makes the platform deliver the rest of the gesture to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isOnTouch = true;
            if (!isTwoThumb) {
                ontouchDownX = event.getX();
                dismissCtrlPopupWindow();
            }
            mGestureDetector.onTouchEvent(event);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // While the finger keeps moving against an end of the crop bar, each move event steps
            // the timeline 60 seconds through seekTotalByCrop. rlp holds the params of whichever
            // view the last onDown picked.
            if (!isTwoThumb && rlp != null) {
                if (rlp.leftMargin == 0 && !isTwoThumb && event.getX() - ontouchDownX < 0) {
                    seekTotalByCrop(false);
                } else if (rlp.leftMargin >= cropScaleW - cropLeftThumb.getWidth() && !isTwoThumb && event.getX() - ontouchDownX >= 0) {
                    seekTotalByCrop(true);
                }
            }
        }
        // Time popups close on up or cancel. The stop callback goes only to a range listener, and
        // isCroping is cleared only in that case.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isOnTouch = false;
            dismissPopupWindow(leftTimePopWindow);
            dismissPopupWindow(rightTimePopWindow);
            if (isCroping) {
                if (rangeListener != null) {
                    isCroping = false;
                    rangeListener.onStopTrackingSeek(TimeCropSeekBar.this, cropSacleView.getCropLeftTime(), cropSacleView.getCropRightTime());
                }
            }
            // Lets the next setProgress show the control popup again.
            isTouchEventUp = true;
        }
        return mGestureDetector.onTouchEvent(event);
    }


    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * After the platform change, it notifies the callback. In single-thumb mode, becoming visible
     * shows the popup for the current bar, while GONE or INVISIBLE resets to the normal bar and
     * closes both control popups.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibilityCallBack != null) {
            visibilityCallBack.callBack(visibility);
        }
        if (visibility == VISIBLE && !isTwoThumb) {
            if (isNorTimeBar) {
                showNorCtrPop();
                dismissPopupWindow(bigCtrlPopWindow);
            } else {
                showBigCtrPop();
                dismissPopupWindow(norCtrlPopWindow);
            }
        } else if (visibility == GONE && !isTwoThumb) {
            isNorTimeBar = true;
            cropBarLay.setVisibility(INVISIBLE);
            totalLayout.setVisibility(VISIBLE);
            dismissCtrlPopupWindow();
        } else if (visibility == INVISIBLE && !isTwoThumb) {
            isNorTimeBar = true;
            cropBarLay.setVisibility(INVISIBLE);
            totalLayout.setVisibility(VISIBLE);
            dismissCtrlPopupWindow();
        }
    }

    public void setCropScaleVisibility(int visibility) {
        cropBarLay.setVisibility(visibility);
        // The crop text follows VISIBLE but takes GONE for any other value.
        cropText.setVisibility(visibility == View.VISIBLE ? visibility : View.GONE);
    }

    /**
     * Clamps p to 0..100 and sets the progress view to that share of the crop area's width.
     * Example: a 300 px area at 40 gives 120 px.
     */
    public void setCropProgress(int p) {
        if (p > 100) {
            p = 100;
        } else if (p < 0) {
            p = 0;
        }
        ViewGroup.LayoutParams lp = cropProgressView.getLayoutParams();
        lp.width = cropView.getWidth() * p / 100;
        cropProgressView.setLayoutParams(lp);
    }

    public void setCropProgressText(String text) {
        if (text == null) {
            text = "";
        }
        cropProgressText.setText(text);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        this.listener = listener;
    }

    public void setOnRangeSeekListener(OnRangeSeekListener listener) {
        this.rangeListener = listener;
    }

    public interface OnSeekListener {

        void onStartTrackingSeek(TimeCropSeekBar seekBar);

        void onStopTrackingSeek(TimeCropSeekBar seekBar);

        void onTotalSeek(TimeCropSeekBar seekBar, int progress, boolean fromUser);

    }

    public interface OnRangeSeekListener {

        void onStartTrackingSeek(TimeCropSeekBar seekBar, long left, long right);

        void onStopTrackingSeek(TimeCropSeekBar seekBar, long left, long right);

        void onSeekTimeChanged(TimeCropSeekBar seekBar, long left, long right, boolean byUser);

        void onSeekProgessChanged(TimeCropSeekBar seekBar, int left, int right, boolean byUser);

    }

    /**
     * An empty list disables the bar and leaves the earlier data and range untouched.
     */
    public void setDataSource(List<PlaybackFileInfo> list) {
        if (list.size() == 0) {
            setEnabled(false);
            return;
        } else {
            setEnabled(true);
        }

        // G-sensor videos come from the connected device's download manager; with no device or
        // manager, the total bar gets an empty list.
        List<VVideo> gsensorVideos = new ArrayList<>();
        Device device = AppLib.getInstance().devMgr.getCurConnectDev();
        if (device != null) {
            DeviceDownloadMgr deviceDownloadMgr = AppLib.getInstance().localResMgr.downMgr.getDeviceDownloadMgr(device);
            if (deviceDownloadMgr != null) {
                gsensorVideos.addAll(deviceDownloadMgr.getGSensorVideo());
            }
        }
        totalSacleView.setDataSource(gsensorVideos, list);
        cropSacleView.totalScaleView.setDataSource(list);
        // The playback range runs from the first entry's start to the last entry's end.
        if (!list.isEmpty()) {
            playbackStartTime = list.get(0).startTime;
        }
        if (!list.isEmpty()) {
            playbackEndTime = list.get(list.size() - 1).endTime;
        }
    }

    private void showTimePopWindow() {
        if (isTwoThumb) {
            showLeftTimePopWindow();
            showRightTimePopWindow();
        }
    }

    /**
     * Each call inflates a new popup for the thumb and stores it in the fields that
     * updateTimePopupWindow and the up handler use.
     */
    private void showLeftTimePopWindow() {
        leftTimeView = VViewInflate.inflate(getContext(), R.layout.video_crop_time_popupview_layout, null);
        leftTimeTv = leftTimeView.findViewById(R.id.crop_time_tv);
        leftTimePopWindow = new PopupView().showActionWindow(mContext, cropLeftThumb, leftTimeView, 2);
        leftTimePopWindow.setOutsideTouchable(false);
    }

    private void showRightTimePopWindow() {
        rightTimeView = VViewInflate.inflate(getContext(), R.layout.video_crop_time_popupview_layout, null);
        rightTimeTv = rightTimeView.findViewById(R.id.crop_time_tv);
        rightTimePopWindow = new PopupView().showActionWindow(mContext, cropRightThumb, rightTimeView, 2);
        rightTimePopWindow.setOutsideTouchable(false);
    }

    private void dismissPopupWindow(PopupWindow pw) {
        if (pw != null) {
            pw.dismiss();
        }
    }

    //更新左右popwindow的时间
    private void updateTimePopupWindow() {
        // In range mode, both popups follow their thumbs and show the times from the crop scale.
        if (isTwoThumb) {
            updatePopupWindowPosition(cropLeftThumb, leftTimeView, leftTimePopWindow);
            updateTime(leftTimeTv, cropSacleView.getCropLeftTime());
            updatePopupWindowPosition(cropRightThumb, rightTimeView, rightTimePopWindow);
            updateTime(rightTimeTv, cropSacleView.getCropRightTime());
        }
    }

    private void updatePopupWindowPosition(View anchor, View view, PopupWindow pw) {
        int[] a = new int[2];
        //动态
        anchor.getLocationOnScreen(a);
        // Centre the popup over the anchor and lift it its measured height plus 3 px above the
        // anchor's top. Example: an anchor at x 200, 40 px wide, with a 100 px popup gives left
        // 170.
        int left = a[0] - (view.getMeasuredWidth() - anchor.getWidth()) / 2;
        int top = a[1] - view.getMeasuredHeight() - 3;
        //更新位置
        pw.update(left, top, pw.getWidth(), pw.getHeight());
    }

    private void updateTime(TextView view, long time) {
        if (view != null) {
            view.setText(TimeUtils.formatTime(time, false));
        }
    }

    //小bar模式下根据当前时间条显示对应的控制弹窗
    private void showCtrlPopupForBarMode() {
        // Shows the popup that matches whichever bar is on screen.
        if (isNorTimeBar) {
            showNorCtrPop();
        } else {
            showBigCtrPop();
        }
    }

    public void showNorCtrPop() {
        // Does nothing while isShowTimeBar is false; when popups are off for this build it only
        // closes the current one. Otherwise it replaces the popup, anchored to the right of the
        // total thumb.
        if (!isShowTimeBar) return;
        if (!isShowScalePopupWindow()) {
            dismissPopupWindow(norCtrlPopWindow);
            return;
        }
        dismissPopupWindow(norCtrlPopWindow);
        View bigCtrlPopupView = VViewInflate.inflate(getContext(), R.layout.video_crop_nor_ctrl_popupview_layout, null);
        View timeCtrlView = bigCtrlPopupView.findViewById(R.id.popuview_time_ctrl);
        norCtrlPopWindow = new PopupView().showActionWindow(mContext, totalThumb, bigCtrlPopupView, Gravity.RIGHT);
        timeCtrlView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Switch to the enlarged bar: move the block's left edge to mid-screen, show the
                // crop bar, hide the total bar and swap the popups.
                isNorTimeBar = false;
                setCropLeftThumbMiddle();
                cropBarLay.setVisibility(View.VISIBLE);
                totalLayout.setVisibility(View.INVISIBLE);
                dismissPopupWindow(norCtrlPopWindow);
                showBigCtrPop();
            }
        });
    }

    /**
     * False for the build variant flagged in GlobalConfig, or when isShowPopEnable is off.
     */
    private boolean isShowScalePopupWindow() {
        //该版本不显示PopupWindow
        if (GlobalConfig.isVolvoPekSunnyVersion()) {
            return false;
        }
        if (!isShowPopEnable) {
            return false;
        }
        return true;
    }

    //将裁剪块左边移到屏幕中间
    private void setCropLeftThumbMiddle() {
        // Uses half the display width, not this view's width, as the block's left margin.
        int screenWidth = DisplayUtils.getDisplaySize(mContext).widthPixels;
        RelativeLayout.LayoutParams selectLp = (RelativeLayout.LayoutParams) cropSelectlay.getLayoutParams();
        int cropLeftW = screenWidth / 2;
        selectLp.leftMargin = cropLeftW;
        cropSelectlay.setLayoutParams(selectLp);

        //XXX 显示又放大的整体进度条
        RelativeLayout.LayoutParams totalLp = (RelativeLayout.LayoutParams) totalAraeViewBig.getLayoutParams();
        totalLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        totalLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        totalLp.leftMargin = selectLp.leftMargin + cropLeftThumb.getWidth() / 2;
        totalAraeViewBig.setLayoutParams(totalLp);
    }

    /**
     * Mirrors showNorCtrPop for the enlarged bar, anchored at the left thumb; its click returns to
     * the total bar.
     */
    private void showBigCtrPop() {
        if (!isShowTimeBar) return;
        if (!isShowScalePopupWindow()) {
            dismissPopupWindow(bigCtrlPopWindow);
            return;
        }
        dismissPopupWindow(bigCtrlPopWindow);
        View norCtrlPopupView = VViewInflate.inflate(getContext(), R.layout.video_crop_big_ctrl_popupview_layout, null);
        View timeCtrlView = norCtrlPopupView.findViewById(R.id.popuview_time_ctrl);
        bigCtrlPopWindow = new PopupView().showActionWindow(mContext, cropLeftThumb, norCtrlPopupView, Gravity.RIGHT);
        timeCtrlView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isNorTimeBar = true;
                cropBarLay.setVisibility(View.INVISIBLE);
                totalLayout.setVisibility(View.VISIBLE);
                dismissPopupWindow(bigCtrlPopWindow);
                showNorCtrPop();
            }
        });
    }

    //关闭所有弹出窗口
    public void dismissCtrlPopupWindow() {
        dismissPopupWindow(norCtrlPopWindow);
        dismissPopupWindow(bigCtrlPopWindow);
    }

    /**
     * INVISIBLE keeps the block's space in the layout.
     */
    public void setcropSelectlayVisiable(boolean enable) {
        if (cropSelectlay != null) {
            if (enable)
                cropSelectlay.setVisibility(VISIBLE);
            else
                cropSelectlay.setVisibility(INVISIBLE);
        }
    }

    public void settotalThumbVisiable(boolean enable) {
        if (totalThumb != null) {
            if (enable)
                totalThumb.setVisibility(VISIBLE);
            else
                totalThumb.setVisibility(INVISIBLE);
        }
    }

    /**
     * Calls the platform method directly, skipping this class's callback and popup logic, then
     * closes both control popups.
     */
    public void setVisibilityNotPopup() {
        super.setVisibility(VISIBLE);
        dismissCtrlPopupWindow();
    }

    /**
     * Shorthand for the crop video without time-lapse.
     */
    public VVideo getCropVideo(Device dev) {
        return cropSacleView.buildCropVideo(dev, false);
    }

    public VVideo getCropVideo(Device dev, boolean timeLapse) {
        return cropSacleView.buildCropVideo(dev, timeLapse);
    }

    public void setVisibilityCallBack(VCallBack visibilityCallBack) {
        this.visibilityCallBack = visibilityCallBack;
    }

    /**
     * Gives the total bar a fixed background colour.
     */
    public void setDismissBlank() {
        if (totalSacleView != null) {
            totalSacleView.setBackgroundResource(R.color.color_330074FF);
        }
    }

}
