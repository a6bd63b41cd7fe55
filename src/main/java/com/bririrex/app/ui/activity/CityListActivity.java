/*
 * Lists the cities of a province passed in through an intent extra and returns the tapped city as
 * the activity result. Cities are loaded on a background task: the province's own childCitys list
 * is used when it is non-empty, and otherwise the report service is queried. Results are appended
 * to cityList and shown by the adapter, with an empty layout displayed while nothing is loaded.
 * The action bar title is built from the province name, falling back to a generic prompt.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ReportProvince;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VViewInflate;

import java.util.ArrayList;
import java.util.List;

public class CityListActivity extends AbsActionbarActivity{

    public static final String TAG = "CityListActivity";

    /**
     * Keys for the incoming province extra and the outgoing city result.
     */
    public static final String EXTRA_PROVINCE_DATA = "extra_province_data";
    public static final String EXTRA_CITY_DATA = "extra_city_data";
    private ActionBar actionBar;
    private ReportProvince provinceItem;
    private List<ReportCity> cityList = new ArrayList<ReportCity>();
    private ListView cityListview;
    private CityListAdapter cityListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.violation_city_list_activity);
        
        // The province is read first because both the title and the background loader depend on
        // it.
        initBundledata();
        initActionBar();
        // The adapter must exist before initData starts the load, because onPostExecute notifies
        // it.
        initView();
        initData();
        initListener();
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            // Returning true consumes the home click so it is not passed on to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initBundledata() {

        provinceItem = getIntent().getParcelableExtra(EXTRA_PROVINCE_DATA);
    }

    private void initData() {
        updateRemoteCityData();
    }

    private void initView() {
        cityListview = (ListView) findViewById(R.id.city_listview);
        cityListAdapter = new CityListAdapter();
        cityListview.setAdapter(cityListAdapter);
        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        // The empty layout stays visible while the load is pending and whenever no cities were
        // found.
        cityListview.setEmptyView(emptyLayout);
    }

    private void initListener() {
        cityListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {
                // There are no header rows, so the clicked position indexes cityList directly.
                ReportCity city = cityList.get(pos);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CITY_DATA, (Parcelable) city);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    static class ViewHolder {
        TextView locationName;
    }

    private class CityListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int pos) {
            return cityList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = VViewInflate.inflate(CityListActivity.this, R.layout.item_province_listview, null);
                holder.locationName = (TextView) convertView
                        .findViewById(R.id.location_name_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReportCity item = (ReportCity) getItem(pos);
            // Each row shows the city name followed by a localized suffix string.
            holder.locationName.setText(item.cityname + getString(R.string.traffic_illgal_city));
            return convertView;
        }
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Falls back to the generic title when there is no province or its name is empty.
        if (provinceItem != null) {
            if (!StringUtils.isEmpty(provinceItem.province)) {
                actionBar.setTitle(provinceItem.province
                        + getString(R.string.traffic_illgal_province));
            } else {
                actionBar.setTitle(R.string.traffic_choose_city);
            }

        } else {
            actionBar.setTitle(R.string.traffic_choose_city);
        }
    }

    private void updateRemoteCityData() {
      SystemUtils.asyncTaskExec(new AsyncTask<Object,Void,List<ReportCity>>() {

          @Override
          protected List<ReportCity> doInBackground(Object... params) {
              // A null result makes onPostExecute return early, leaving the list empty.
              if(provinceItem == null){
                  return null;
              }

              // A non-empty childCitys list is returned as it stands, with no query; childCitys
              // itself must be non-null here.
              List<ReportCity> citys = provinceItem.childCitys;
              if(!citys.isEmpty()){
                  return citys;
              }

              // The service query runs on the background thread; a null or empty answer falls back
              // to childCitys, which is empty at this point, so the list stays empty.
              List<ReportCity> result = AppLib.getInstance().reportMgr.querySupportCitysInProvince(provinceItem);
              if(result != null && result.size() > 0){
                  VLog.v(TAG, "解析出来的数据"+result.toString());
                  return result;
              }
              return citys;
          }

          @Override
          protected void onPostExecute(List<ReportCity> result) {
            if(result == null){
              return;
            }
            
            // Results are appended rather than replacing the list, so this expects a single load
            // per activity instance.
            cityList.addAll(result);
            cityListAdapter.notifyDataSetChanged();

          }

      });
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
