/*
 * Runs a three-page guide in a ViewPager. initView sets the title and attaches an adapter over the
 * fixed pages array, and initListener wires the next button to next(). next() moves one page on,
 * or finishes the screen after the last page; it uses the pager field that is assigned in
 * initView.
 */
package com.bririrex.app.ui.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.fragment.GuideConnectDeviceFragment;
import com.bririrex.app.ui.fragment.GuidePlaybackFragment;
import com.bririrex.app.ui.fragment.GuideSwitchWifiFrequencyFragment;

/**
 * 使用引导(只显示一次)：连接设备、切换WiFi频段、回放拖动三页，next()进入下一页，最后一页后结束。
 */
public class GuideActivityV2 extends BaseAbsActivity {
    private ViewPager pager;
    /**
     * The three fragments are created once with the activity, and getItem hands out these same
     * instances.
     */
    private final Fragment[] pages = {new GuideConnectDeviceFragment(), new GuideSwitchWifiFrequencyFragment(),
            new GuidePlaybackFragment()};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_pager;
    }

    @Override
    public void initView() {
        setActionBarTitle(getString(R.string.guide_v2_title));
        pager = findViewById(R.id.guide_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }

    @Override
    public void initListener() {
        super.initListener();
        findViewById(R.id.guide_next).setOnClickListener(v -> next());
    }

    /** 下一页，已是最后一页时结束引导 */
    public void next() {
        // With three pages the last index is 2. From page 0 or 1 the pager steps forward, and from
        // page 2 the guide closes.
        if (pager.getCurrentItem() < pages.length - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            finish();
        }
    }
}
