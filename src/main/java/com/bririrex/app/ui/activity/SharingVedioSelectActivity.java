package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享视频的选择界面：列出手机影集中已下载的视频，选中一个后(select_inter_editpage为true时)
 * 进入分享编辑页，否则把所选文件路径(extra_select_path)作为结果返回。
 * 照片与曝光视频的选择界面继承本类，只换列出的文件和编辑页。
 */
public class SharingVedioSelectActivity extends AbsPlainScreenActivity {
    public static final String EXTRA_SELECT_INTER_EDITPAGE = "select_inter_editpage";
    public static final String EXTRA_SELECT_PATH = "extra_select_path";

    /** 可选的文件 */
    protected List<? extends VBaseFile> queryFiles() {
        return AppLib.getInstance().localResMgr.videoDao.queryAllExist();
    }

    @Override
    protected int getTitleRes() {
        return R.string.share_menu_video;
    }

    /** 打开所选文件的分享编辑页 */
    protected void enterEditPage(VBaseFile file) {
        Intent intent = new Intent(this, ShareVideoFilterActivity.class);
        intent.putExtra(ShareVideoFilterActivity.SHARE_FILTER_VIDEOPATH, file.localUrl);
        intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_COVER, file.cacheImgUrl);
        intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_DURATION, ((VVideo) file).duration);
        intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_SHARE, true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<VBaseFile> files = new ArrayList<>(queryFiles());
        if (files.isEmpty()) {
            infoText.setText(R.string.share_select_empty);
        }
        listView.setAdapter(new ArrayAdapter<VBaseFile>(this, android.R.layout.simple_list_item_2, android.R.id.text1, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                VBaseFile file = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(FileUtils.getFileName(file.localUrl));
                ((TextView) v.findViewById(android.R.id.text2)).setText(StringUtils.removeNull(file.datetime));
                return v;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            VBaseFile file = files.get(position);
            if (getIntent().getBooleanExtra(EXTRA_SELECT_INTER_EDITPAGE, false)) {
                enterEditPage(file);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECT_PATH, file.localUrl));
            }
            finish();
        });
    }
}
