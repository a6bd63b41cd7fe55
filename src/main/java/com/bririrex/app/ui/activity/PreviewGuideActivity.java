/*
 * Runs a two-stage guide screen that previews playback with canned data. The first stage shows a
 * still thumbnail, and the next button swaps in a cover flow of thumbnails, a time crop seek bar
 * and a timestamp title. Playback segments come from a JSON asset merged into contiguous runs, and
 * the same segments feed both the seek bar and the thumbnail adapter. While the second stage is
 * shown, a chain of handler messages sweeps the seek bar, injects a synthetic leftward swipe into
 * the cover flow and counts the title time down, then resets the views and starts again. A second
 * press of next records a guide flag and opens the live player with this screen's uuid and bssid
 * extras.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media.R;

import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.livemgr.service.PlaybackMgr;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.car.SettingActionActivity;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.coverflow.CoverFlowImageAdapter;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreviewGuideActivity extends SettingActionActivity implements View.OnClickListener {
    private ImageView imageView;
    private TextView nextView;
    private TimeCropSeekBar timeCropSeekBar;
    private CoverFlow coverFlow;
    private View bottomCtlLayout, imgLayout, coverLayout;
    /**
     * Held in seconds: every display multiplies it by 1000 for Date, and message 3 restores this
     * starting value on each loop.
     */
    private Long curTime = 1665971784L;
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Tick counter shared by message 1 (seek bar sweep) and message 2 (swipe steps); message 1
     * zeroes it before handing over, so the two phases never use it at once.
     */
    private int progress;
    /**
     * Reused as the down time of every event of the synthetic swipe, so the cover flow receives
     * them as one gesture.
     */
    private long downEventTime;
    /**
     * Current pointer position, set at the down event and moved left on each move event.
     */
    private int x,y;
    /**
     * Message chain: 0 starts the sweep, 1 ticks the seek bar every 50 ms, 2 plays the swipe, 4
     * counts the title clock down alongside it, and 3 stops the clock, resets the views and calls
     * startAnim so the cycle repeats.
     */
    private final WeakHandler<PreviewGuideActivity> uiHandler = new WeakHandler<PreviewGuideActivity>(this) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    progress = 0;
                    sendEmptyMessage(1);
                    break;
                case 1:
                    // Pre-increment gives ticks 1 to 29 that move the bar; on tick 30 the bar is
                    // left where it is and the counter is zeroed for the swipe. With max 1000,
                    // tick 10 sets 1000 - 1000*10/100 = 900 and tick 29 sets 710.
                    if (++progress == 30) {
                        progress = 0;
                        // The swipe and the countdown both start one second after the sweep ends,
                        // so they run side by side.
                        sendEmptyMessageDelayed(2, 1000);
                        sendEmptyMessageDelayed(4, 1000);
                    } else {
                        timeCropSeekBar.setProgress(timeCropSeekBar.getMax() - timeCropSeekBar.getMax() * progress / 100);
                        sendEmptyMessageDelayed(1, 50);
                    }
                    break;
                case 2:
                    MotionEvent motionEvent;
                    // Post-increment: call 1 sees 0 and sends DOWN, calls 2 to 29 each send MOVE
                    // 10 px further left (28 moves, 280 px), call 30 sends UP, and call 31
                    // dispatches nothing and schedules the reset.
                    if (progress++ == 0) {
                        downEventTime = SystemClock.uptimeMillis();
                        int[] location = new int[2];
                        coverFlow.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1];
                        Rect rect = new Rect();
                        coverFlow.getLocalVisibleRect(rect);
                        // Adding half the visible rect's size aims the down event at the middle of
                        // the cover flow's visible part.
                        x += (rect.width() / 2);
                        y += (rect.height() / 2);
                        motionEvent = MotionEvent.obtain(downEventTime, downEventTime, MotionEvent.ACTION_DOWN, x,  y, 0);
                    } else if (progress < 30) {
                        x -= 10;
                        motionEvent = MotionEvent.obtain(downEventTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,  y, 0);
                    } else if (progress == 30 ) {
                        motionEvent = MotionEvent.obtain(downEventTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x,  y, 0);
                    } else {
                        // Breaking here skips both the dispatch and the re-post, so message 2
                        // stops and only the delayed reset remains.
                        sendEmptyMessageDelayed(3, 500);
                        break;
                    }
                    coverFlow.dispatchTouchEvent(motionEvent);
                    sendEmptyMessageDelayed(2, 50);
                    break;
                case 3:
                    coverFlow.setSelection(coverFlow.getCount() / 2);
                    timeCropSeekBar.setProgress(timeCropSeekBar.getMax());
                    // Stops the countdown started with the swipe; without this it would keep
                    // posting itself every 20 ms.
                    uiHandler.removeMessages(4);
                    curTime = 1665971784L;
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title))
                            .setText(dateTimeFormat.format(new Date(curTime * 1000)));
                    startAnim();
                    break;
                case 4:
                    // One second of displayed time per 20 ms tick, re-posted until message 3
                    // removes it.
                    curTime--;
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title))
                            .setText(dateTimeFormat.format(new Date(curTime * 1000)));
                    sendEmptyMessageDelayed(4, 20);
                    break;
            }
        }
    };
    /**
     * Reads only the asset's first line as one JSON object, sorts its "file" array by starttime,
     * and merges each file into the current segment when it starts exactly at the segment's end
     * with the same compression ratio. Example: files 100-160, 160-220 and 300-360 with one ratio
     * give segment 100-220 with split list [160] and the first two sizes summed, then segment
     * 300-360 with an empty split list. A failed read or a missing or empty array returns an empty
     * list.
     */
    private List<PlaybackFileInfo> getFakePlaybackList() {
        List<PlaybackFileInfo> fileInfos = new ArrayList<>();
        JSONObject jsonObject = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(getAssets().open("fake_playback_json") );
            BufferedReader bufferedReader = new BufferedReader(inputReader);
            String jsonString = bufferedReader.readLine();
            jsonObject = new JSONObject(jsonString);
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return fileInfos;
        }
        JSONArray fileJsonArray = jsonObject.optJSONArray("file");
        if (fileJsonArray == null || fileJsonArray.length() <= 0) {
            return fileInfos;
        }
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < fileJsonArray.length(); i++) {
            list.add(fileJsonArray.optJSONObject(i));
        }
        // Starttime is compared as a string, so the order is numeric only while all values have
        // the same number of digits.
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject jsonObjectLfs, JSONObject jsonObjectRhs) {
                String startTimeLfs = jsonObjectLfs.optString("starttime");
                String startTimeRhs = jsonObjectRhs.optString("starttime");
                if(startTimeLfs.compareTo(startTimeRhs) > 0){
                    return 1;
                }else if (startTimeLfs.compareTo(startTimeRhs) < 0) {
                    return -1;
                }
                return 0;
            }
        });
        List<Long> splitTimeItemList = new ArrayList<>();
        boolean isFirst = true;
        long st = 0, et = 0, editTime = 0;
        float lastRatio = 1.0f;
        long fileSize = 0l;
        long segmentSize = 0l;
        // The first file opens the segment; a later file starting before the current segment end
        // fails the >= test and is skipped without changing et, size or the split list.
        for (JSONObject jsonObject1 : list) {
            String fileName = jsonObject1.optString("name");
            long curTime = Long.parseLong(jsonObject1.optString("starttime"));
            editTime = Long.parseLong(jsonObject1.optString("endtime"));
            float curRaitoRatio = PlaybackFileInfo.getCompressRaitoByName(fileName);
            fileSize = jsonObject1.optLong("size");
            if (isFirst) {
                et = editTime;
                st = curTime;
                isFirst = false;
                lastRatio = curRaitoRatio;
                segmentSize = fileSize;
                continue;
            }
            if (curTime >= et) {
                if (curTime == et && curRaitoRatio == lastRatio) {
                    // Each merged file's start time marks a boundary inside the segment; a
                    // segment's first file is never recorded here.
                    splitTimeItemList.add(curTime);
                    segmentSize += fileSize;
                } else {
                    //时间断裂 或者 缩放改变
                    PlaybackFileInfo playbackFileInfo = new PlaybackFileInfo(st, et, et - st, lastRatio, splitTimeItemList,
                            segmentSize);
                    fileInfos.add(playbackFileInfo);
                    // A fresh list is needed because the emitted PlaybackFileInfo holds the old
                    // one.
                    splitTimeItemList = new ArrayList<>();
                    st = curTime;
                    segmentSize = fileSize;
                    lastRatio = curRaitoRatio;
                }
                // Moves the segment end forward in both the merged case and the new-segment case.
                et = editTime;

            }
        }
        // The last segment is always added and ends at the endtime of the last file it
        // contains.
        PlaybackFileInfo playbackFileInfo = new PlaybackFileInfo(st, et, et - st, lastRatio, splitTimeItemList, segmentSize);
        fileInfos.add(playbackFileInfo);
        return fileInfos;
    }

    /**
     * Makes one thumbnail per split time across all segments, so no segment's first file gets one.
     * Images cycle through raw resources fake_playback_thumb_1 to _6 by a running index: index 7
     * uses 7 % 6 + 1 = 2. The resource id is passed as a string with the split time.
     */
    private PlaybackMgr.ThumbInfo[] getThumbArray(List<PlaybackFileInfo> list) {
        List<PlaybackMgr.ThumbInfo> thumbInfos = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            PlaybackFileInfo playbackFileInfo = list.get(i);
            if (playbackFileInfo.splitTimeList == null) {
                continue;
            }
            for (int j = 0; j < playbackFileInfo.splitTimeList.size(); j++) {
                int thumbId = getResources().getIdentifier("fake_playback_thumb_" + ((index % 6) + 1), "raw", getPackageName());
                thumbInfos.add(new PlaybackMgr.ThumbInfo(String.valueOf(thumbId), playbackFileInfo.splitTimeList.get(j)));
                index++;
            }
        }
        return thumbInfos.toArray(new PlaybackMgr.ThumbInfo[0]);
    }

    private void startAnim() {
        // Only posts message 0; each restart of the demo comes through here from message 3,
        // onClick or onResume.
        uiHandler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.fennera.peksunny.R.id.next:
                // A visible image layout marks the first stage; this press switches to the demo
                // stage, shows the close icon in place of back, and starts the animation.
                if (imgLayout.getVisibility() == View.VISIBLE) {
                    coverLayout.setVisibility(View.VISIBLE);
                    bottomCtlLayout.setVisibility(View.VISIBLE);
                    imgLayout.setVisibility(View.GONE);
                    nextView.setText(com.fennera.peksunny.R.string.comm_btn_confirm1);
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title))
                            .setText(dateTimeFormat.format(new Date(curTime * 1000)));
                    getSupportActionBar().getCustomView().findViewById(com.fennera.peksunny.R.id.back).setVisibility(View.GONE);
                    getSupportActionBar().getCustomView().findViewById(com.fennera.peksunny.R.id.common).setVisibility(View.VISIBLE);
                    View commonView = getSupportActionBar().getCustomView().findViewById(com.fennera.peksunny.R.id.common);
                    ViewGroup.LayoutParams params = commonView.getLayoutParams();
                    params.width = getResources().getDimensionPixelSize(com.fennera.peksunny.R.dimen.actionBar_icon);
                    params.height = getResources().getDimensionPixelSize(com.fennera.peksunny.R.dimen.actionBar_icon);
                    commonView.setBackgroundResource(com.fennera.peksunny.R.drawable.player_close_menu_btn);
                    startAnim();
                } else {
                    // The second press records the guide flag, forwards the uuid and bssid extras
                    // and finishes, so back does not return to this screen.
                    VParams.putParam("app_preview_guide_tagboolean", true);
                    Intent intent = new Intent(this, LivePlayerActivity.class);
                    intent.putExtra("extra_uuid", getIntent().getStringExtra("extra_uuid"));
                    intent.putExtra("extra_bssid", getIntent().getStringExtra("extra_bssid"));
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.fennera.peksunny.R.layout.activity_preview_guide);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(com.fennera.peksunny.R.string.play_live_video_play_live);
        imageView = findViewById(com.fennera.peksunny.R.id.img);
        nextView = findViewById(com.fennera.peksunny.R.id.next);
        timeCropSeekBar = findViewById(com.fennera.peksunny.R.id.crop_seekbar_lay);
        coverFlow = findViewById(com.fennera.peksunny.R.id.playback_flow);
        imgLayout = findViewById(com.fennera.peksunny.R.id.img_layout);
        coverLayout = findViewById(com.fennera.peksunny.R.id.cover_layout);
        bottomCtlLayout = findViewById(com.fennera.peksunny.R.id.vertical_buttom_ctl_layout);
        // Parsed once; the same list drives the seek bar and the cover flow thumbnails.
        List<PlaybackFileInfo> fileInfos = getFakePlaybackList();


        nextView.setOnClickListener(this);
        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), com.fennera.peksunny.R.raw.fake_playback_thumb_5));

        timeCropSeekBar.setDismissBlank();
        timeCropSeekBar.setDataSource(fileInfos);
        CoverFlowImageAdapter coverFlowImageAdapter = new CoverFlowImageAdapter(this);
        coverFlowImageAdapter.setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
        // Item size is set on the adapter before it is attached and filled.
        int[] imgItemWh = updateThumbImgSize();
        coverFlowImageAdapter.updateImgSize(imgItemWh[0], imgItemWh[1]);
        coverFlow.setAdapter(coverFlowImageAdapter);
        coverFlowImageAdapter.updateImges(getThumbArray(fileInfos));

        timeCropSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener runs once; by then sizes are known, so the bar can
                // be set to max and the cover flow to its middle item.
                timeCropSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                timeCropSeekBar.setProgress(timeCropSeekBar.getMax());
                coverFlow.setSelection(coverFlow.getCount() / 2);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHandler.destroy();
        // When the demo stage is showing, its views are put back to the full bar and middle item
        // so the animation restarted in onResume begins from there.
        if (imgLayout.getVisibility()  == View.GONE) {
            coverFlow.setSelection(coverFlow.getCount() / 2);
            timeCropSeekBar.setProgress(timeCropSeekBar.getMax());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the demo stage animates; the first stage stays still until next is pressed.
        if (imgLayout.getVisibility()  == View.GONE) {
            startAnim();
        }
    }

    public int[] updateThumbImgSize() {
        // One fifth of the screen width, height at 96/160 of it: 1080 px gives 216 x 129 after
        // integer division.
        int imageWidth = DisplayUtils.getDisplaySize(this).widthPixels / 5;
        return new int[]{imageWidth, imageWidth * 96 / 160};
    }
}
