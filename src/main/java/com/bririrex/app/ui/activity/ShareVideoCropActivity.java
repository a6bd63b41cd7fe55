/*
 * Builds its whole screen in code: a single-choice list of the videos with their lengths, a span
 * text, a start bar and an end bar in whole seconds, an optional keep-quality box and a confirm
 * button. select resets both bars for the picked video; onClick checks the span, names the output
 * file and cuts on a new thread through videoMgr.cutVideo. The listener's onFinish also cuts the
 * sport data and, for a report, takes three pictures, then onCut on the UI thread opens the next
 * screen and closes this one. The fields cur and isReport carry the choice and the mode between
 * these steps.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.video.VideoOperateListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.ddsport.SportHandHelper;
import com.bririrex.app.ui.util.VToast;
import com.fennera.peksunny.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a span of a phone video: the user picks one of the videos of "all_res_list" (lengths in
 * "all_duration_list"), sets the span's start and end (whole seconds) and confirms. The span is
 * cut into the video's work folder and opens the filter screen, or, with
 * "is_from_SharingExposureSelectActivity", the report editor (spans of at most 20 s). With "keep quality"
 * ticked, the filter screen copies the frames as they are instead of drawing them again at 720p.
 */
public class ShareVideoCropActivity extends AbsHomeUpActivity implements AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Used both as the log tag and as the cut thread's name.
     */
    private static final String TAG = "ShareVideoCropActivity";
    /** Shortest span in ms, as for a cut from the camera. */
    public static final long MIN_SPAN = 5000;
    /** Longest span of a report, in ms. */
    public static final long MAX_REPORT_SPAN = 20000;

    /**
     * Replaced by an empty array when the extra is absent, so later length checks need no null
     * test.
     */
    private String[] resList;
    /**
     * May be null or shorter than resList; durationOf falls back to reading the file.
     */
    private long[] durations;
    private boolean isReport;
    /**
     * Index into resList of the picked video, written by select and read by onClick.
     */
    private int cur;
    private ListView listView;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView spanText;
    private Button cutBt;
    private CheckBox keepQuality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resList = getIntent().getStringArrayExtra("all_res_list");
        durations = getIntent().getLongArrayExtra("all_duration_list");
        isReport = getIntent().getBooleanExtra("is_from_SharingExposureSelectActivity", false);
        // With no videos the list stays empty, nothing is selected and the confirm button does
        // nothing.
        if (resList == null) {
            resList = new String[0];
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < resList.length; i++) {
            // Each row is the file name and its duration; durationOf may read the file when no
            // length was passed in.
            names.add(FileUtils.getFileName(resList[i]) + "  " + TimeUtils.formatDurationTime(durationOf(i)));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        listView.setOnItemClickListener(this);
        // Height 0 with weight 1 lets the list take the space left over by the controls below it.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        spanText = new TextView(this);
        startBar = new SeekBar(this);
        endBar = new SeekBar(this);
        cutBt = new Button(this);
        // Views built in code get ids from the app's resources.
        spanText.setId(R.id.crop_time_tv);
        startBar.setId(R.id.crop_left_thumb);
        endBar.setId(R.id.crop_right_thumb);
        cutBt.setId(R.id.crop_video_finish_btn_layout);
        cutBt.setText(R.string.comm_confirm);
        keepQuality = new CheckBox(this);
        keepQuality.setId(R.id.share_video_crop_keep_quality);
        keepQuality.setText(R.string.share_video_keep_quality);
        cutBt.setOnClickListener(this);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        root.addView(spanText);
        root.addView(startBar);
        root.addView(endBar);
        // The keep-quality box is only shown outside report mode; the report branch of onCut does
        // not read it.
        if (!isReport) {
            root.addView(keepQuality);
        }
        root.addView(cutBt);
        setContentView(root);
        // The first video is picked at start so the bars have a range.
        if (resList.length > 0) {
            listView.setItemChecked(0, true);
            select(0);
        }
    }

    private long durationOf(int i) {
        // E.g. durations {30000} with i = 1 falls back to getVideoDuration(resList[1]).
        return durations != null && i < durations.length ? durations[i] : VideoOperateService.getVideoDuration(resList[i]);
    }

    /** Shows the video at position, its span the whole video (the first 20 s for a report). */
    private void select(int position) {
        cur = position;
        // Milliseconds are truncated to whole seconds, e.g. 12800 ms gives 12, so the bars run
        // 0..12 and each step is one second.
        int secs = (int) (durationOf(position) / 1000);
        startBar.setMax(secs);
        endBar.setMax(secs);
        startBar.setProgress(0);
        // A report's end is capped at 20 s, e.g. a 45 s video ends at 20 while a 12 s video ends
        // at 12; other videos end at their full length.
        endBar.setProgress(isReport ? (int) Math.min(secs, MAX_REPORT_SPAN / 1000) : secs);
        showSpan();
    }

    private void showSpan() {
        // 1000L keeps the product a long before it is formatted as milliseconds.
        spanText.setText(TimeUtils.formatDurationTime(startBar.getProgress() * 1000L) + " - "
                + TimeUtils.formatDurationTime(endBar.getProgress() * 1000L));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        select(position);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for the setProgress calls in select alike, so the text always
        // follows both bars.
        showSpan();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /** Cuts the picked span, refusing one under MIN_SPAN (or a report over MAX_REPORT_SPAN). */
    @Override
    public void onClick(View v) {
        if (resList.length == 0) {
            return;
        }
        final long startMs = startBar.getProgress() * 1000L;
        final long endMs = endBar.getProgress() * 1000L;
        // The difference is negative when the start bar is past the end bar, so crossed bars are
        // refused too; e.g. 10 to 14 s gives 4000 and is refused, while 10 to 15 s gives 5000 and
        // is accepted.
        if (endMs - startMs < MIN_SPAN) {
            VToast.makeShort(R.string.share_video_time_too_short);
            return;
        }
        // E.g. 0 to 21 s gives 21000 and is refused, while exactly 20 s passes.
        if (isReport && endMs - startMs > MAX_REPORT_SPAN) {
            VToast.makeLong(MessageFormat.format(getString(R.string.report_video_time_too_long), MAX_REPORT_SPAN / 1000));
            return;
        }
        final String src = resList[cur];
        // The name is the crop folder, C_, the source file name, the start in seconds and the
        // length in seconds, e.g. start 10000 and end 25000 end in _10_15.mp4, so the same video
        // and span always give the same name.
        final String out = VideoOperateService.getDefualtCropDir(src) + "C_" + FileUtils.getUrlFileName(src)
                + "_" + startMs / 1000 + "_" + (endMs - startMs) / 1000 + ".mp4";
        // Disabled while the cut runs so a second tap does not start another; it is enabled again
        // only on error, since success closes the page.
        cutBt.setEnabled(false);
        // startMs and endMs are final so the thread and listener see the values checked above;
        // view changes from the listener go through runOnUiThread.
        new Thread(() -> AppLib.getInstance().videoMgr.cutVideo(src, out, startMs, endMs, new VideoOperateListener() {
            @Override
            public void onError(String errorMsg) {
                runOnUiThread(() -> {
                    cutBt.setEnabled(true);
                    // Any cut error shows the same unsupported message.
                    VToast.makeLong(R.string.share_video_filter_unsupport);
                });
            }

            @Override
            public void onFinish(String outputFile) {
                // Runs before the hop to the UI thread, with the same span as the video cut.
                SportHandHelper.cutSportFile(src, outputFile, startMs, endMs); // the filter screen's overlay
                if (isReport) { // the report's three pictures, at 2, 5 and 8 s of the cut
                    // The pictures are taken at the source's resolution, 1920x1080 when it cannot
                    // be read, and written to the fixed paths the report editor reads.
                    String res = VideoOperateService.getVideoResolution(src, "1920x1080");
                    VideoOperateService.extractImgFromVideo(outputFile, ReportEditActivity.TRAFFIC_IMAGE_PATH1, res, 2);
                    VideoOperateService.extractImgFromVideo(outputFile, ReportEditActivity.TRAFFIC_IMAGE_PATH2, res, 5);
                    VideoOperateService.extractImgFromVideo(outputFile, ReportEditActivity.TRAFFIC_IMAGE_PATH3, res, 8);
                }
                // The span length passed on is end minus start, in milliseconds.
                runOnUiThread(() -> onCut(src, outputFile, endMs - startMs));
            }
        }), TAG).start();
    }

    /** Opens the filter screen (or the report editor) on the cut file. */
    private void onCut(String src, String cutFile, long spanMs) {
        VLog.v(TAG, "cut " + src + " -> " + cutFile);
        // Read from the source video, not the cut, with the same 1920x1080 default.
        String resolution = VideoOperateService.getVideoResolution(src, "1920x1080");
        Intent intent;
        if (isReport) {
            intent = new Intent(this, ReportEditActivity.class);
            intent.putExtra("extra_src_video_path", cutFile);
            intent.putExtra("extra_video_duration", spanMs);
            intent.putExtra("extra_video_resolution", resolution);
            intent.putExtra("extra_src_image_path1", ReportEditActivity.TRAFFIC_IMAGE_PATH1);
            intent.putExtra("extra_src_image_path2", ReportEditActivity.TRAFFIC_IMAGE_PATH2);
            intent.putExtra("extra_src_image_path3", ReportEditActivity.TRAFFIC_IMAGE_PATH3);
        } else {
            intent = new Intent(this, ShareVideoFilterActivity.class);
            // Both the original and the cut paths go to the filter screen.
            intent.putExtra(ShareVideoFilterActivity.SHARE_FILTER_VIDEOPATH, src);
            intent.putExtra(ShareVideoFilterActivity.SHARE_FILTER_CROP_VIDEOPATH, cutFile);
            intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_ISCROP, true);
            intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_DURATION, spanMs);
            intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_RESOLUTION, resolution);
            intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_ISKEEPQUALITY, keepQuality.isChecked());
            // The share flag is passed through from this page's own extras, false when absent.
            intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_SHARE, getIntent().getBooleanExtra("extra_video_share", false));
            intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_SUPPORT_WATERMARK,
                    getIntent().getBooleanExtra(ShareVideoFilterActivity.EXTRA_VIDEO_SUPPORT_WATERMARK, false));
        }
        startActivity(intent);
        // Closed so Back from the next screen skips the crop page.
        finish();
    }
}
