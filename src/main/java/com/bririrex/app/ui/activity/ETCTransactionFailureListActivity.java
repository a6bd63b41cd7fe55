/*
 * Shows the ETC transaction failure codes stored on the associated device, each row giving a time
 * and a numeric code. The rows come from the device's shared ETCInfo.mETCTradeFailCodeList, which
 * the adapter reads directly. fetchData asks the device manager for the codes on a background
 * thread, both from onCreate and on each pull up from the end. After a successful fetch, pulling
 * is disabled; a failed fetch leaves pulling on so the user can retry. onDestroy empties the
 * shared list.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCFailureInfo;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class ETCTransactionFailureListActivity extends DeviceAssociationActivity{

    private ActionBar actionBar;
    private ETCAdapter etcAdapter;
    private PullToRefreshListView ptrlvETCTransactionRecord;
    private Device device;
    /**
     * The same list object as mETCInfo.mETCTradeFailCodeList, so clearing it in onDestroy also
     * clears the codes held on the device.
     */
    private List<ETCFailureInfo> infoList;
    private ETCInfo mETCInfo;

    /**
     * Keeps the two text views in the row tag, so recycled rows skip the findViewById lookups.
     */
    static class ETCViewHolder {
        public TextView dateTv;
        public TextView codeTv;
    }

    class ETCAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Read on each call, so the count follows the shared list after a fetch.
            return infoList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ETCViewHolder etcViewHolder;
            // Inflate and cache a holder for a new row; otherwise reuse the holder stored in the
            // recycled row's tag.
            if (convertView == null) {
                etcViewHolder = new ETCViewHolder();
                convertView = VViewInflate.inflate(ETCTransactionFailureListActivity.this, R.layout.item_etc_trade_fail_code, null);
                etcViewHolder.dateTv = (TextView) convertView.findViewById(R.id.date_tv);
                etcViewHolder.codeTv = (TextView) convertView.findViewById(R.id.code_tv);
                convertView.setTag(etcViewHolder);
            } else {
                etcViewHolder = (ETCViewHolder) convertView.getTag();
            }

            etcViewHolder.dateTv.setText(infoList.get(position).getTime());
            // String.valueOf turns the code into display text, so a code of 12 shows as "12".
            etcViewHolder.codeTv.setText(String.valueOf(infoList.get(position).getCode()));
            return convertView;
        }
    }

    private void refreshView() {
        // The refresh indicator stops even with no codes, but the adapter is set only once the
        // list holds at least one entry.
        ptrlvETCTransactionRecord.onRefreshComplete();
        if (infoList.size() > 0) {
            ptrlvETCTransactionRecord.setAdapter(etcAdapter);
            etcAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 拉取刷新数据
     */
    private void fetchData() {
        // Unlike the record list, there is no counter check here, so every call starts a new
        // request.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] objects) {
                //从设备上获取数据
                return AppLib.getInstance().devMgr.getEtcTradeErrorCode(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // After a successful load pulling is disabled, so no more pulls are offered. On
                // failure only the indicator stops and the user can pull again.
                if (result){
                    refreshView();
                    ptrlvETCTransactionRecord.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    ptrlvETCTransactionRecord.onRefreshComplete();
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.etc_v2_transaction_failure_code));
        String uuid = this.getIntent().getStringExtra("extra_uuid");
        String bssid = this.getIntent().getStringExtra("extra_bssid");
        device = AppLib.getInstance().devMgr.getDevByUuidAndBssid(uuid, bssid);
        mETCInfo = device.mETCInfo;
        // Taken from the device object, so the codes last across openings until onDestroy clears
        // them.
        infoList = mETCInfo.mETCTradeFailCodeList;
        etcAdapter = new ETCAdapter();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        ptrlvETCTransactionRecord = (PullToRefreshListView) findViewById(R.id.refreshListView);
        // Only a pull up from the end starts a fetch; the pull-down callback is empty.
        ptrlvETCTransactionRecord.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptrlvETCTransactionRecord.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                fetchData();
                VLog.v("ETCTransactionFailureActivity", "onPullUpToRefresh");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etc_transaction_failure_list);
        // initView must come first so the list view exists. initData must come before fetchData
        // because the task and refreshView use device, infoList and etcAdapter.
        initView();
        initData();
        fetchData();
    }

    @Override
    public Device getAssociationDevice() {
        return device;
    }

    @Override
    protected boolean isConnectedApCamera() {
        if (device != null && device.devType == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void backActionInner(boolean searchPro) {
        super.backActionInner(searchPro);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared code list so the next opening starts empty. The ETCInfo counter is not
        // touched here.
        infoList.clear();
    }
}
