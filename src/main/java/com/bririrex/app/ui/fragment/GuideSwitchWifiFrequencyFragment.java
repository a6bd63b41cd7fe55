/*
 * Shows a guide page for switching the Wi-Fi band, with an image of a finger placed over the
 * layout and a pulsing click image. Each time the page resumes, the finger's position is
 * recomputed from its parent's size. The click animation starts in onResume and is cleared in
 * onPause, so it only runs while the page is resumed.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fennera.peksunny.R;

/**
 * 引导切换WiFi频段界面
 */
public class GuideSwitchWifiFrequencyFragment extends AbsTabFragment {
    private ImageView guideClickIv;
    private ImageView guideFingerIv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.fragment_guide_switch_wifi_frequency, container, false);

        guideClickIv = root.findViewById(R.id.guide_img_click);
        guideFingerIv = root.findViewById(R.id.guide_img_finger);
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

        guideClickIv.clearAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 按父布局的比例动态计算手指图的位置
        guideFingerIv.setVisibility(View.VISIBLE);
        guideClickIv.setVisibility(View.VISIBLE);
        // The finger image's layout params must be MarginLayoutParams for this cast and the margin
        // update below to work.
        final View parent = (View) guideFingerIv.getParent();
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) guideFingerIv.getLayoutParams();
        // The margins are fractions of the parent's measured size, taken once the parent has been
        // laid out. Example: a 1000×2000 parent gives margins 386 and 668.
        parent.post(new Runnable() {
            @Override
            public void run() {
                lp.leftMargin = (int) (parent.getMeasuredWidth() * 0.386f);
                lp.topMargin = (int) (parent.getMeasuredHeight() * 0.334f);
                guideFingerIv.setLayoutParams(lp);
            }
        });
        // init anim
        final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_click);
        // Repeating forever in reverse makes the click image pulse back and forth, one second each
        // way, until onPause clears it.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(1000);
        guideClickIv.startAnimation(anim);
    }
}
