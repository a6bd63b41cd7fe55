/*
 * Builds the share menu dialog once from share_menu_layout and wires each entry to open a
 * selection activity. The trace and exposure entries are hidden when LanguageSupportChecker
 * reports them unsupported. They are still bound, so their visibility alone keeps them from being
 * used. Every tap first dismisses the dialog, then starts the target activity with the
 * select_inter_editpage extra and FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SharingExposureSelectActivity;
import com.bririrex.app.ui.activity.SharingImageSelectActivity;
import com.bririrex.app.ui.activity.SharingVedioSelectActivity;
import com.bririrex.app.ui.activity.TracksActivity;

/**
 * 首页中间页签的分享面板：分享照片、视频、运动轨迹、曝光视频，点击后打开对应的选择界面。
 */
public class ShareHandler {
    private final MainActivity activity;
    private final Dialog dialog;

    public ShareHandler(MainActivity activity) {
        this.activity = activity;
        // Each handler owns one dialog, and show and dismiss reuse it, so the menu is not rebuilt
        // between openings.
        dialog = new Dialog(activity);
        View content = activity.getLayoutInflater().inflate(R.layout.share_menu_layout, null);
        // 语言支持时才显示运动轨迹分享与曝光分享
        content.findViewById(R.id.share_trace_layout).setVisibility(LanguageSupportChecker.isSupportTrackShare(null) ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.share_exposure_layout).setVisibility(LanguageSupportChecker.isSupportExposure(null) ? View.VISIBLE : View.GONE);
        bind(content, R.id.share_picture_layout, SharingImageSelectActivity.class);
        bind(content, R.id.share_video_layout, SharingVedioSelectActivity.class);
        bind(content, R.id.share_exposure_layout, SharingExposureSelectActivity.class);
        bind(content, R.id.share_trace_layout, TracksActivity.class);
        dialog.setContentView(content);
    }

    private void bind(View content, int id, final Class<?> target) {
        content.findViewById(id).setOnClickListener(v -> {
            dismiss();
            // Only the track entry starts the network manager's internet-connect task before
            // opening its screen.
            if (target == TracksActivity.class) {
                AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(null);
            }
            Intent intent = new Intent(activity, target);
            intent.putExtra("select_inter_editpage", true);
            // setFlags replaces the intent's flags rather than adding to them; CLEAR_TOP brings
            // back an instance of the target that is already in the task and closes the activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        });
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
