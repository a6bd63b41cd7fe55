/*
 * Fills the report screen from its extras: one text line joins the video's file name, its
 * resolution text and its duration formatted from milliseconds (0 if absent), and three image
 * views show 320 by 180 thumbnails of the three report pictures. Nothing is edited or saved here.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.fennera.peksunny.R;

/**
 * The traffic report of a video: shows the video ("extra_src_video_path", its length and
 * resolution) and the three pictures taken from it for the report ("extra_src_image_path1..3").
 */
public class ReportEditActivity extends AbsHomeUpActivity {
    /** Where the callers put the three report pictures. */
    public static final String TRAFFIC_IMAGE_PATH1 = StorageMgr.CACHE_PATH_TEMP + "traffic_report_1.jpg";
    /**
     * Shared with ShareVideoCropActivity, which writes the cut's pictures to these files and
     * passes the same paths back as extras.
     */
    public static final String TRAFFIC_IMAGE_PATH2 = StorageMgr.CACHE_PATH_TEMP + "traffic_report_2.jpg";
    public static final String TRAFFIC_IMAGE_PATH3 = StorageMgr.CACHE_PATH_TEMP + "traffic_report_3.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_edit_activity_layout);
        // The video path is only used for the file name in the info line.
        String video = getIntent().getStringExtra("extra_src_video_path");
        ((TextView) findViewById(R.id.report_video_info)).setText(FileUtils.getFileName(video) + "  "
                + getIntent().getStringExtra("extra_video_resolution") + "  "
                + TimeUtils.formatDurationTime(getIntent().getLongExtra("extra_video_duration", 0)));
        // Order matters: ids[i] shows the picture of extra extra_src_image_path(i + 1).
        int[] ids = {R.id.report_image1, R.id.report_image2, R.id.report_image3};
        for (int i = 0; i < ids.length; i++) {
            // i + 1 maps indexes 0..2 to the extra names ending in 1..3.
            String path = getIntent().getStringExtra("extra_src_image_path" + (i + 1));
            ((ImageView) findViewById(ids[i])).setImageBitmap(ImgUtils.getImageThumbnail(path, 320, 180, false));
        }
    }
}
