package com.bririrex.app.ui.activity;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;

import java.util.ArrayList;
import java.util.List;

/**
 * 曝光分享的选择界面：只列出事件视频(碰撞与紧急录像)，编辑页与视频分享相同。
 */
public class SharingExposureSelectActivity extends SharingVedioSelectActivity {

    @Override
    protected List<? extends VBaseFile> queryFiles() {
        List<VBaseFile> files = new ArrayList<>();
        files.addAll(AppLib.getInstance().localResMgr.videoDao.queryAllExistByType(VBaseFile.TYPE_GSENSOR));
        files.addAll(AppLib.getInstance().localResMgr.videoDao.queryAllExistByType(VBaseFile.TYPE_URGENCY));
        return files;
    }

    @Override
    protected int getTitleRes() {
        return R.string.share_menu_exposure;
    }
}
