package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the video to edit for sharing or saving from the videos of "all_res_list" (lengths in
 * "all_duration_list") and opens the filter screen for it with the flags the caller gave.
 */
public class ShareVideoCropActivity extends AbsActionbarActivity implements AdapterView.OnItemClickListener {
    private String[] resList;
    private long[] durations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        resList = getIntent().getStringArrayExtra("all_res_list");
        durations = getIntent().getLongArrayExtra("all_duration_list");
        if (resList == null) {
            resList = new String[0];
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < resList.length; i++) {
            long d = durations != null && i < durations.length ? durations[i] : VideoOperateService.getVideoDuration(resList[i]);
            names.add(FileUtils.getFileName(resList[i]) + "  " + TimeUtils.formatDurationTime(d));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = resList[position];
        long duration = durations != null && position < durations.length ? durations[position] : VideoOperateService.getVideoDuration(path);
        Intent intent = new Intent(this, ShareVideoFilterActivity.class);
        intent.putExtra(ShareVideoFilterActivity.SHARE_FILTER_VIDEOPATH, path);
        intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_DURATION, duration);
        intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_RESOLUTION, VideoOperateService.getVideoResolution(path, "1920x1080"));
        intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_SHARE, getIntent().getBooleanExtra("extra_video_share", false));
        intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_SUPPORT_WATERMARK,
                getIntent().getBooleanExtra(ShareVideoFilterActivity.EXTRA_VIDEO_SUPPORT_WATERMARK, false));
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
