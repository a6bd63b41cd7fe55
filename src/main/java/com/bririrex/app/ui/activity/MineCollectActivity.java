/*
 * Shows saved items on two pages, album and on-road, inside a pager driven by action bar tabs.
 * TabPagerAdapter creates each page's fragment once and stores it by index in cacheFragments,
 * which getItem and instantiateItem both fill. Tabs are added only when the GlobalConfig check
 * passes, and a selected tab moves the pager through onTabSelected. Every page change calls onBack
 * on both cached fragments, and the back key goes to the current page's fragment first.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.CollectAlbumFragment;
import com.bririrex.app.ui.fragment.CollectOnroadFragment;
import com.bririrex.app.ui.widget.MyViewPager;

/**
 * 收藏
 *
 */
public class MineCollectActivity extends AbsActionbarActivity implements ActionBar.TabListener {
    /**
     * ALBUM_INDEX and ONROAD_INDEX must stay below MAIN_NUM and match the length of TITLES, since
     * both arrays are indexed by page position.
     */
    private static final int ALBUM_INDEX = 0;
    private static final int ONROAD_INDEX = ALBUM_INDEX + 1;
    /**
     * Filled in init before the adapter is created, because getPageTitle and the tab labels read
     * it.
     */
    private final String[] TITLES = new String[2];
    private static final int MAIN_NUM = 2;
    private MyViewPager mViewPager;
    private TabPagerAdapter tabPagerAdapter;
    private ActionBar actionBar;
    private AbsFragment []cacheFragments = new AbsFragment[MAIN_NUM];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_collect_activity_layout);
        init();
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached fragment, so each position gets a single instance.
            if (cacheFragments[position] != null) {
                return cacheFragments[position];
            }
            AbsFragment f = null;
            // Any position other than 0 or 1 would cache and return null, but getCount limits
            // positions to 0 and 1.
            switch (position) {
                case ALBUM_INDEX:
                    f = new CollectAlbumFragment();
                    break;
                case ONROAD_INDEX:
                    f = new CollectOnroadFragment();
                    break;
            }
            cacheFragments[position] = f;
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super can hand back a fragment that the FragmentManager already holds without
            // calling getItem, so the cache is overwritten with the instance actually attached.
            Object f = super.instantiateItem(container, position);
            cacheFragments[position] = (AbsFragment) f;
            return f;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return TITLES[pos];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
    }

    private void init() {
        TITLES[ALBUM_INDEX] = getString(R.string.main_fragment_album);
        TITLES[ONROAD_INDEX] = getString(R.string.main_fragment_onroad);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.mine_share));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The same condition guards adding the tabs below. Without it there are no tabs, and
        // nothing in this class changes the page from position 0.
        if (!GlobalConfig.isVolvoVersion() && GlobalConfig.isSupportBeltetixCommunity()) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        mViewPager = (MyViewPager) findViewById(R.id.pager);
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(tabPagerAdapter);
        mViewPager.setScrollEenable(false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the action bar tab in step with the page, then calls onBack on both cached
                // fragments whichever page was left, ignoring the results.
                actionBar.setSelectedNavigationItem(arg0);
                if(cacheFragments[ALBUM_INDEX] != null) {
                    cacheFragments[ALBUM_INDEX].onBack();
                }
                if(cacheFragments[ONROAD_INDEX] != null) {
                    cacheFragments[ONROAD_INDEX].onBack();
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        if (!GlobalConfig.isVolvoVersion() && GlobalConfig.isSupportBeltetixCommunity()) {
            for (int i = 0; i < MAIN_NUM; i++) {
                ActionBar.Tab tab = actionBar.newTab();
                // Setting this activity as listener sends taps to onTabSelected, which switches
                // pages without animation.
                tab.setText(tabPagerAdapter.getPageTitle(i)).setTabListener(this);
                actionBar.addTab(tab);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Requires that the current page's fragment has already been instantiated by the adapter. If
        // onBack returns true, the fragment has handled the back press, and the default behaviour
        // is skipped.
        if (!cacheFragments[mViewPager.getCurrentItem()].onBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The home arrow closes this screen and does not go through onBackPressed.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition(), false);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
