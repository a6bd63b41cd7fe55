/*
 * Shows the texts in PAGES as centred TextView pages and relabels the next button on every page
 * change. On earlier pages the button moves one page on. On the last page it closes the screen,
 * first opening the car or regular home screen when form_splash is 1 and passing is_need_query_ad
 * along. The click listener uses pager and nextBtn, which are assigned in initView.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.ui.activity.car.MainActivity4Car;

/**
 * 新版本功能介绍：逐页显示介绍，最后一页点击后结束。从启动页打开(form_splash为1)时随后进入首页，
 * 并带上is_need_query_ad。
 */
public class IntroActivity extends BaseAbsActivity {
    private static final int[] PAGES = {R.string.intro_page_1, R.string.intro_page_2, R.string.intro_page_3};
    private ViewPager pager;
    private Button nextBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_pager;
    }

    @Override
    public void initView() {
        setActionBarTitle(getString(R.string.intro_title));
        pager = findViewById(R.id.guide_pager);
        nextBtn = findViewById(R.id.guide_next);
        // Each page is a plain TextView that serves as its own key object. That is why
        // isViewFromObject compares by identity and destroyItem removes the object as a view.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(IntroActivity.this);
                page.setGravity(android.view.Gravity.CENTER);
                page.setText(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextText();
            }
        });
        // Sets the label for the starting page, since selecting pages is what updates it
        // afterwards.
        updateNextText();
    }

    private void updateNextText() {
        // With three texts the last index is 2, so page 2 reads intro_start while pages 0 and 1
        // read intro_next.
        nextBtn.setText(pager.getCurrentItem() == PAGES.length - 1 ? R.string.intro_start : R.string.intro_next);
    }

    @Override
    public void initListener() {
        super.initListener();
        nextBtn.setOnClickListener(v -> {
            if (pager.getCurrentItem() < PAGES.length - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                return;
            }
            // When the screen was not opened from splash, the last tap only closes it.
            if (getIntent().getIntExtra("form_splash", 0) == 1) {
                Intent intent = new Intent(this, GlobalConfig.isCarVersion() ? MainActivity4Car.class : MainActivity.class);
                // CLEAR_TOP reuses a home screen already in the task and closes the screens above
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Forwards the caller's flag unchanged, or false when the caller gave none.
                intent.putExtra(MainActivity.IS_NEED_QUERY_AD, getIntent().getBooleanExtra(MainActivity.IS_NEED_QUERY_AD, false));
                startActivity(intent);
            }
            finish();
        });
    }
}
