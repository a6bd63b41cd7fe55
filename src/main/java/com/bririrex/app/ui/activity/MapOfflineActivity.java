/*
 * Manages offline maps on a two-tab screen, one tab for all cities with a search box and a city
 * list, the other for downloaded items with an empty-state view. onCreate looks up the views,
 * builds the three list adapters and attaches two text watchers to the search field. Selecting a
 * tab swaps which of the two layouts is visible. Before showing the downloaded tab, it hides the
 * keyboard and refreshes the downloaded list. The activity owns the backing lists, and the
 * adapters read those same list objects.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.google.android.material.tabs.TabLayout;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.VViewInflate;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 离线地图管理
 * 
 *
 */
public class MapOfflineActivity extends AbsActionbarActivity {
    public static final String      TAG = "MapOfflineMrgActivity";

    private TabLayout               tabLayout;
    /**
     * These two layouts are shown one at a time: doTabSelected makes one VISIBLE and the other
     * GONE.
     */
    private View                    allCityLayout, downloadedLayout;
    private EditText                searchEdit;
    /**
     * Kept in a field so that onDestroy can detach exactly this watcher from the search field.
     */
    private TextWatcher             searchEditTW;
    private ListView  searchListView, cityListView, downloadListView;
    private View                    downloadEmptpView;
    private CityAdapter             searchAdapter, cityAdapter;
    private DownloadedAdapter       downloadedAdapter;
    /**
     * Each list is the same object that its adapter holds, so changing the list and then calling
     * notifyDataSetChanged redraws the rows.
     */
    private ArrayList<CityInfo>     searchList, cityList;
    /**
     * DownloadedAdapter has no list of its own and reads this outer field directly.
     */
    private ArrayList<Object>   downloadedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableAutoGrivate(false, false);
        setGestureEnable(true);
        getSupportActionBar().setTitle(R.string.mine_setting_offmaps);

        // Must run before any findViewById call below, or every lookup would return null.
        setContentView(R.layout.map_offline_activity);

        allCityLayout = findViewById(R.id.offline_all_layout);
        downloadedLayout = findViewById(R.id.offline_downloaded_layout);
        tabLayout = (TabLayout) findViewById(R.id.offline_tab_title);
        // Tab 0 is all cities and tab 1 is downloaded, and doTabSelected branches on exactly that
        // order.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.mine_setting_offmaps_all)));
        tabLayout.addTab(tabLayout.newTab()
                .setText(getString(R.string.mine_setting_offmaps_downloaded)));
        // The listener is set after both tabs are added, so the automatic selection of the first
        // tab does not reach doTabSelected. Until the user changes tab, both layouts keep the
        // visibility they were inflated with.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                doTabSelected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_edit);
        // This watcher reloads cities when the field is emptied; initOfflineMap adds a second
        // watcher that clears the search results.
        searchEdit.addTextChangedListener(new TextWatchLsn());
        searchListView = (ListView) findViewById(R.id.search_list);
        searchList = new ArrayList<>();
        // Every adapter is bound to its own list instance created on the line above it.
        searchAdapter = new CityAdapter(searchList, true, searchListView);
        searchListView.setAdapter(searchAdapter);

        cityListView = (ListView) findViewById(R.id.city_list);
        cityList = new ArrayList<>();
        cityAdapter = new CityAdapter(cityList, true);
        cityListView.setAdapter(cityAdapter);

        downloadListView = (ListView) findViewById(R.id.downloaded_list);
        downloadEmptpView = findViewById(R.id.empty_view);
        downloadedList = new ArrayList<>();
        downloadedAdapter = new DownloadedAdapter();
        downloadListView.setAdapter(downloadedAdapter);

        // Must follow the searchEdit lookup, because it attaches a watcher to that field.
        initOfflineMap();
        downloadedAdapter.updateList();
        updateCitys();
        autoRotating = false;

    }

    /**
     * Attaches the watcher that empties the search results whenever the search text becomes empty,
     * and stores it for removal in onDestroy.
     */
    private void initOfflineMap() {
        searchEditTW = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty field triggers this; partial edits leave the current results
                // untouched.
                if (StringUtils.isEmpty(s.toString())) {
                    searchList.clear();
                    searchAdapter.notifyDataSetChanged();
                }
            }
        };
        searchEdit.addTextChangedListener(searchEditTW);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover the case where onCreate stopped before these fields were assigned.
        if (searchEdit != null && searchEditTW != null) {
            searchEdit.removeTextChangedListener(searchEditTW);
        }
    }

    /**
     * Position 0 refreshes the cities' download state, but only once cityList exists, and then
     * shows the all-cities layout. Any other position hides the keyboard first, while the search
     * field is still on screen, then refreshes downloads and shows that layout.
     */
    private void doTabSelected(TabLayout.Tab tab) {
        if (tab.getPosition() == 0) {
            if (cityList != null) {
                updateCurCitys();
            }
            allCityLayout.setVisibility(View.VISIBLE);
            downloadedLayout.setVisibility(View.GONE);
        } else {
            hideInputKeyBoard();
            downloadedAdapter.updateList();
            allCityLayout.setVisibility(View.GONE);
            downloadedLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly rather than passing the press to the base class.
        finish();
    }

    @Override
    public boolean onHorizentalSlide(boolean isChange, int dx) {
        if (isChange && tabLayout.getSelectedTabPosition() == 0) {
            finish();
        }
        return true;
    }

    private void hideInputKeyBoard() {
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, so this hides the keyboard for the window that
        // holds the search box.
        m.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    public void onSearch(View v) {
    }

    /**
     * Sizes under 1 MiB are shown in whole K using integer division: 512000 / 1024 = 500 gives
     * "500K", and 1000 gives "0K". Larger sizes get one decimal in M: 1572864 / 1048576 = 1.5
     * gives "1.5M". String.format uses the default locale, so the decimal separator can differ.
     */
    public String formatDataSize(int dSize) {
        if (dSize < 1024 * 1024) {
            return String.format("%dK", dSize / 1024);
        } else {
            return String.format("%.1fM", dSize / (1024.0 * 1024));
        }
    }

    /**
     * 城市数据
     * 
     *
     */
    static class CityInfo {
    }

    /**
     * Renders a list of CityInfo with the view-holder pattern, and records every holder it creates
     * in cityHolders.
     */
    private class CityAdapter extends BaseAdapter {
        ArrayList<CityInfo>      cities;
        /**
         * Gains one entry each time a row is inflated and never shrinks; recycled rows reuse their
         * existing holder.
         */
        HashSet<CityHolder>   cityHolders = new HashSet<>();
        View.OnClickListener cityClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getId();
            }
        };
       
        private CityAdapter(ArrayList<CityInfo> cities) {
            this.cities = cities;
        }

        private CityAdapter(ArrayList<CityInfo> cities, boolean ishandClick) {
            this.cities = cities;
        }

        private CityAdapter(ArrayList<CityInfo> cities, boolean ishandClick,
                AbsListView absListView) {
            this.cities = cities;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityInfo item = (CityInfo) getItem(position);
            CityHolder holder;
            // A null convertView means a new row: inflate it, store the holder in its tag and look
            // up the child views once. Otherwise the holder comes back from the tag. Inflating
            // with a null parent is why InflateParams is suppressed.
            if (convertView == null) {
                holder = new CityHolder();
                convertView = VViewInflate.inflate(getContext(),
                        R.layout.offline_listitem_city_list, null);
                convertView.setTag(holder);
                cityHolders.add(holder);

                holder.typeLay = (TextView)convertView.findViewById(R.id.type_text);
                holder.contentLay = convertView.findViewById(R.id.content_layout);
                holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
                holder.sizeText = (TextView) convertView.findViewById(R.id.size_text);
                holder.ratioText = (TextView) convertView.findViewById(R.id.ratio_text);
                holder.downImg = (ImageView) convertView.findViewById(R.id.down_btn);
                // One listener is shared by the download buttons of all rows.
                holder.downImg.setOnClickListener(cityClickListener);

            } else {
                holder = (CityHolder) convertView.getTag();
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        class CityHolder {
            public View      contentLay;
            public TextView typeLay;
            public TextView  nameText;
            public ImageView  downImg;
            public TextView  sizeText;
            public TextView  ratioText;
            public CityInfo  city;
        }
    }

    /**
     * A non-static inner class, so it can read downloadedList and downloadEmptpView from the
     * activity.
     */
    class DownloadedAdapter extends BaseAdapter {
        HashSet<DownHolder>   downHolders = new HashSet<>();
        View.OnClickListener downClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getId();
            }
        };

        @Override
        public int getCount() {
            return downloadedList.size();
        }

        @Override
        public Object getItem(int position) {
            return downloadedList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownHolder holder;
            if (convertView == null) {
                holder = new DownHolder();
                convertView = VViewInflate.inflate(getContext(),
                        R.layout.offline_listitem_local_list, null);
                convertView.setTag(holder);
                // Every inflated downloaded row's holder is kept here, the same way cityHolders is
                // filled.
                downHolders.add(holder);
                holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
                holder.sizeText = (TextView) convertView.findViewById(R.id.size_text);
                holder.ratioText = (TextView) convertView.findViewById(R.id.ratio_text);
                holder.updateBtn = (ImageView) convertView.findViewById(R.id.update_btn);
                holder.deleteBtn = (ImageView) convertView.findViewById(R.id.delete_btn);
                holder.updateBtn.setOnClickListener(downClickListener);
                holder.deleteBtn.setOnClickListener(downClickListener);
            } else {
                holder = (DownHolder) convertView.getTag();
            }
            return convertView;
        }

        public void updateList() {
        }


        @Override
        public void notifyDataSetChanged() {
            // Every refresh goes through this override, so the empty view is shown exactly when
            // downloadedList has no items, before the rows redraw.
            downloadEmptpView.setVisibility(downloadedList.isEmpty() ? View.VISIBLE : View.GONE);
            super.notifyDataSetChanged();
        }

        class DownHolder {
            public TextView    nameText;
            public TextView    sizeText;
            public TextView    ratioText;
            public ImageView    updateBtn;
            public ImageView    deleteBtn;
        }
    }
    /**
     * onTextChanged runs after each edit; when the whole field is empty, it reloads the city list.
     */
    private class TextWatchLsn implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                updateCitys();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private void updateCitys() {

    }

    /**
     * 更新城市的当前下载状态
     * 
     */
    private void updateCurCitys() {
        // Invalidates the city list before notifying a change, so rows are rebuilt from cityList.
        cityAdapter.notifyDataSetInvalidated();
        for (CityInfo city : cityList) {
        }
        cityAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the keyboard after refreshing, since a download can start while the search field has
     * focus.
     */
    public void startDownload(int position) {

        downloadedAdapter.updateList();
        hideInputKeyBoard();
    }

    public void stopDownload(int position) {

        downloadedAdapter.updateList();
    }
    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
