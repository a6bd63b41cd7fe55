/*
 * Runs a looping, self-playing demonstration of the playback screen for a guide page, built only
 * from local fake data. onCreateView reads a file list from an asset and merges it into
 * PlaybackFileInfo segments, which feed the time seek bar. It also turns the segments' split times
 * into cover-flow thumbnails. The handler then steps through chained messages: 0 swaps the
 * placeholder for the cover flow, 1 rewinds the seek bar, 2 replays a synthetic left drag, and 3
 * restores the idle layout and starts again. onResume starts the loop one second after the page
 * shows, and onPause destroys the handler and resets the views.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.livemgr.service.PlaybackMgr;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.GuideActivityV2;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.coverflow.CoverFlowImageAdapter;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 引导回放模式界面
 */
public class GuidePlaybackFragment extends AbsTabFragment {
    /**
     * Each message posts the next one with a delay, so once message 0 is sent the sequence
     * advances by itself and loops back through case 3.
     */
    private final WeakHandler<GuidePlaybackFragment> uiHandler = new WeakHandler<GuidePlaybackFragment>(this) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // 初始化
                    progress = 0;
                    dragTip.setVisibility(View.GONE);
                    switchIv.setVisibility(View.GONE);
                    placeholderIv.setVisibility(View.GONE);
                    playbackFlow.setVisibility(View.VISIBLE);
                    tipTv.setText(R.string.guide_tip_playback_drag);
                    sendEmptyMessage(1);
                    break;
                case 1:
                    // 时间轴回退动画，完成后开始拖动gallery
                    progress++;
                    // Progress runs from 1 to 29 here, and each step lowers the bar by 1% of max.
                    // At step 29 the bar stands at max - max*29/100, for example 710 when max is
                    // 1000. The 30th message ends the rewind, zeroes progress for the drag and
                    // waits one second.
                    if (progress == 30) {
                        progress = 0;
                        sendEmptyMessageDelayed(2, 1000);
                    } else {
                        // The multiplication comes before the integer division, so small maxima
                        // still move: with max 50 and progress 3 this gives 50 - 150/100 = 49.
                        timeCropSeekBar.setProgress(timeCropSeekBar.getMax() - timeCropSeekBar.getMax() * progress / 100);
                        sendEmptyMessageDelayed(1, 50);
                    }
                    break;
                case 2:
                    // 拖动gallery
                    MotionEvent event;
                    // The comparison uses the old value of progress, but the later branches test
                    // the incremented one. Old 0 sends DOWN at the visible centre, old 1 to 28
                    // send 28 MOVE events that are each 10 px further left (280 px in all), old 29
                    // sends UP, and old 30 schedules the reset half a second later.
                    if (progress++ == 0) {
                        // Every event of one gesture carries this same down time, so it is kept in
                        // a field for the MOVE and UP events that follow.
                        downEventTime = SystemClock.uptimeMillis();
                        int[] loc = new int[2];
                        playbackFlow.getLocationOnScreen(loc);
                        x = loc[0];
                        y = loc[1];
                        Rect rect = new Rect();
                        playbackFlow.getLocalVisibleRect(rect);
                        x += rect.width() / 2;
                        y += rect.height() / 2;
                        event = MotionEvent.obtain(downEventTime, downEventTime, MotionEvent.ACTION_DOWN, x, y, 0);
                    } else if (progress < 30) {
                        x -= 10;
                        event = MotionEvent.obtain(downEventTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
                    } else if (progress == 30) {
                        event = MotionEvent.obtain(downEventTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                    } else {
                        sendEmptyMessageDelayed(3, 500);
                        return;
                    }
                    // The synthetic event goes straight to the cover flow, which scrolls as if
                    // dragged without any real touch.
                    playbackFlow.dispatchTouchEvent(event);
                    sendEmptyMessageDelayed(2, 50);
                    break;
                case 3:
                    // 重置view
                    resetView();
                    startAnim();
                    break;
            }
        }
    };
    private View dragTip;
    private View switchIv;
    private TextView tipTv;
    private CoverFlow playbackFlow;
    private ImageView placeholderIv;
    private TimeCropSeekBar timeCropSeekBar;
    /**
     * Step counter shared by messages 1 and 2; case 0 and the end of case 1 set it back to 0.
     */
    private int progress;
    /**
     * Current position of the synthetic drag, carried from one message 2 to the next.
     */
    private int x, y;
    /**
     * Down time shared by all events of the current synthetic gesture.
     */
    private long downEventTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.fragment_guide_playback, container, false);

        // Giving the mask a click listener makes it take taps itself, so they don't reach the
        // views below it.
        root.findViewById(R.id.container_mask).setOnClickListener(v -> {
            // NOP
        });
        // Only a GuideActivityV2 host can advance the guide; under any other activity this button
        // does nothing.
        root.findViewById(R.id.tv_guide_known).setOnClickListener(v -> {
            Activity activity = this.activity;
            if (activity instanceof GuideActivityV2) {
                ((GuideActivityV2) activity).next();
            }
        });
        dragTip = root.findViewById(R.id.container_drag_tip);
        switchIv = root.findViewById(R.id.media_switch_btn);
        tipTv = root.findViewById(R.id.connect_device_tip);
        // 初始化回放列表控件
        playbackFlow = root.findViewById(R.id.playback_flow);
        placeholderIv = root.findViewById(R.id.iv_live_placeholder);
        placeholderIv.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.raw.fake_playback_thumb_5));
        timeCropSeekBar = root.findViewById(R.id.crop_seekbar_lay);
        // 获取假数据列表
        List<PlaybackFileInfo> playbackFileList = getFakePlaybackList();
        CoverFlowImageAdapter adapter = new CoverFlowImageAdapter(activity);
        adapter.setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
        int[] imgWidthHeight = updateThumbImgSize();
        adapter.updateImgSize(imgWidthHeight[0],imgWidthHeight[1]);
        playbackFlow.setAdapter(adapter);
        // 更新缩略图列表
        adapter.updateImges(getThumbArray(playbackFileList));
        // 初始化时间轴控件
        timeCropSeekBar.setDataSource(playbackFileList);
        timeCropSeekBar.setDismissBlank();
        // The idle layout is applied once, on the first global layout pass. The listener removes
        // itself first so later layout passes don't reset the views again.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                resetView();
            }
        });
        return root;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void tabFragmentAppear(boolean appear) {
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        uiHandler.destroy();
        // Views go back to the idle layout, ready for startAnim in onResume to replay the
        // demonstration from message 0.
        resetView();
    }

    @Override
    public void onResume() {
        super.onResume();
        startAnim();
    }

    private void resetView() {
        dragTip.setVisibility(View.VISIBLE);
        placeholderIv.setVisibility(View.VISIBLE);
        switchIv.setVisibility(View.VISIBLE);
        playbackFlow.setVisibility(View.GONE);
        // The cover flow returns to its middle item, for example item 5 of 11, so each drag starts
        // from the same place.
        playbackFlow.setSelection(playbackFlow.getCount() / 2);
        // The seek bar is put at its maximum, which is the point message 1 rewinds from.
        timeCropSeekBar.setProgress(timeCropSeekBar.getMax());
        tipTv.setText(R.string.play_live_seekbar_back_play_hint);
    }

    private void startAnim() {
        // 一秒后开始动画
        uiHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * 获取假数据列表
     */
    private List<PlaybackFileInfo> getFakePlaybackList() {
        // Returns an empty list when the asset can't be read, when its first line isn't a JSON
        // object, or when it has no non-empty "file" array.
        List<PlaybackFileInfo> list = new ArrayList<>();
        JSONObject jsonObject = null;
        try {
            InputStreamReader is = new InputStreamReader(activity.getAssets().open("fake_playback_json"));
            BufferedReader br = new BufferedReader(is);
            // Only the first line of the asset is read, so the whole JSON object must sit on one
            // line.
            jsonObject = new JSONObject(br.readLine());
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return list;
        }
        JSONArray jsonFiles = jsonObject.optJSONArray("file");
        if (jsonFiles != null && jsonFiles.length() > 0) {
            // Entries are ordered by comparing "starttime" as text, which matches numeric order
            // only when all values have the same number of digits.
            ArrayList<JSONObject> jsonFileList = new ArrayList<>();
            for (int i = 0; i < jsonFiles.length(); i++) {
                jsonFileList.add(jsonFiles.optJSONObject(i));
            }
            //按时间顺序对文件排序
            Collections.sort(jsonFileList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    String time1 = o1.optString("starttime");
                    String time2 = o2.optString("starttime");
                    if (time1.compareTo(time2) > 0) {
                        return 1;
                    } else if (time1.compareTo(time2) < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            // Files are folded into segments. A file that starts exactly at the current end with
            // the same compression ratio joins the segment, adds its start as a split point and
            // adds its size. A later start or a different ratio closes the segment and opens a new
            // one, and an earlier start is skipped. Example: [100,200] and [200,300] at one ratio,
            // then [250,350] and [400,500], give 100–300 with split 200 and 400–500 with no
            // splits.
            long startTime = 0;
            long endTime = 0;
            long fileEndTm = 0;
            long fileSize = 0;
            long segmentSize = 0;
            float compressRaito = 1.0f;
            boolean firstFile = true;
            List<Long> splitTimeList = new ArrayList<>();
            for (JSONObject jsonFile : jsonFileList) {
                String fileName = jsonFile.optString("name");
                // "starttime" and "endtime" must be numeric strings, because Long.parseLong throws
                // otherwise and this is outside the try block.
                long fileStartTm = Long.parseLong(jsonFile.optString("starttime"));
                fileEndTm = Long.parseLong(jsonFile.optString("endtime"));
                float fileCompressRaito = PlaybackFileInfo.getCompressRaitoByName(fileName);
                fileSize = jsonFile.optLong("size");
                // The first file only opens a segment, and its own start time is never added to
                // the split list.
                if (firstFile) {
                    startTime = fileStartTm;
                    endTime = fileEndTm;
                    compressRaito = fileCompressRaito;
                    segmentSize = fileSize;
                    firstFile = false;
                    continue;
                }
                // 与上一段重叠的文件跳过
                if (fileStartTm >= endTime) {
                    //目前按压缩倍数进行拼接
                    if (fileStartTm == endTime && fileCompressRaito == compressRaito) {
                        splitTimeList.add(Long.valueOf(fileStartTm));
                        segmentSize += fileSize;
                    } else {
                        PlaybackFileInfo fileInfo = new PlaybackFileInfo(startTime, endTime, endTime - startTime, compressRaito, splitTimeList,
                                segmentSize);
                        list.add(fileInfo);
                        splitTimeList = new ArrayList<>();
                        startTime = fileStartTm;
                        segmentSize = fileSize;
                        compressRaito = fileCompressRaito;
                    }
                    // The segment end moves to this file's end whether the file joined the segment
                    // or opened a new one.
                    endTime = fileEndTm;
                }
            }
            // 最后一段以其最后一个文件的结束时间为准
            PlaybackFileInfo fileInfo = new PlaybackFileInfo(startTime, endTime, endTime - startTime, compressRaito, splitTimeList, segmentSize);
            // The last open segment is added after the loop, so a single file gives one segment
            // with no split times.
            list.add(fileInfo);
        }
        return list;
    }

    /**
     * Builds one thumbnail per split time across all segments in order, and segments without split
     * times add none. Images cycle through fake_playback_thumb_1 to _6 by a running count, so
     * eight split times give images 1 to 6, then 1 and 2.
     */
    private PlaybackMgr.ThumbInfo[] getThumbArray(List<PlaybackFileInfo> fileList) {
        List<PlaybackMgr.ThumbInfo> thumbList = new ArrayList<>();
        int thumbCount = 0;
        for (int i = 0; i < fileList.size(); i++) {
            PlaybackFileInfo fileInfo = fileList.get(i);
            if (fileInfo.splitTimeList != null) {
                for (int k = 0; k < fileInfo.splitTimeList.size(); k++) {
                    int resId = activity.getResources().getIdentifier("fake_playback_thumb_" + (thumbCount % 6 + 1), "raw", activity.getPackageName());
                    thumbList.add(new PlaybackMgr.ThumbInfo(String.valueOf(resId), fileInfo.splitTimeList.get(k).longValue()));
                    ++thumbCount;
                }
            }
        }
        return thumbList.toArray(new PlaybackMgr.ThumbInfo[0]);
    }

    /**
     * 更新缩略图尺寸
     */
    public int[] updateThumbImgSize() {
        // Five thumbnails fit across the screen, each with a 160:96 shape. A 1080-pixel-wide
        // display gives 216 by 129, since 96 × 216 / 160 = 129.6 is truncated.
        final int columnCount = 5;
        final int width = DisplayUtils.getDisplaySize(activity).widthPixels / columnCount;
        final int height = 96 * width / 160;
        return new int[]{width,height};
    }
}
