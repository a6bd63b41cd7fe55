package com.bririrex.app.ui.activity;

import android.content.Intent;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;

import java.util.List;

/**
 * 分享照片的选择界面：列出手机影集中的照片，选中后进入保存与分享页。
 */
public class SharingImageSelectActivity extends SharingVedioSelectActivity {

    @Override
    protected List<? extends VBaseFile> queryFiles() {
        return AppLib.getInstance().localResMgr.imageDao.queryAllExist();
    }

    @Override
    protected int getTitleRes() {
        return R.string.share_menu_picture;
    }

    @Override
    protected void enterEditPage(VBaseFile file) {
        Intent intent = new Intent(this, SaveAndShareActivity.class);
        intent.putExtra(SaveAndShareActivity.EXTRA_VIDEO_FLAG, false);
        intent.putExtra(SaveAndShareActivity.EXTRA_VIDEO_COVER, file.localUrl);
        startActivity(intent);
    }
}
