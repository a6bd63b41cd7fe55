/*
 * Lists the ETC transaction records held on the associated device and loads more when the user
 * pulls up from the end of the list. The list and its counter live in the device's shared ETCInfo,
 * and the adapter reads that list directly. fetchData asks the device manager on a background
 * thread for records, passing the counter, and on success refreshView binds the adapter. A
 * negative counter stops further pulls. Tapping a row opens the detail screen with that record and
 * the device's uuid and bssid. onDestroy resets the counter and empties the shared list.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCChangeInfo;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

/**
 * ETC记录-首页-交易记录列表
 */
public class ETCTradeRecordListActivity extends DeviceAssociationActivity {
    private ActionBar actionBar;
    private PullToRefreshListView ptrlvETCTransactionRecord;
    private View mView;
    private ETCAdapter etcAdapter;
    private DeviceService devService;
    /**
     * The same object as mETCInfo.mETCChangeInfoList, not a copy, so clearing it in onDestroy also
     * empties the records cached on the device.
     */
    private List<ETCChangeInfo> mETCChangeInfoList;
    private ETCInfo mETCInfo;
    private Device device;

    /**
     * 布局中的元素的抽屉
     */
    final class ETCViewHolder {
        public ImageView ivLayoutItemRight;
        public TextView tvLayoutItemLeft;
        public TextView tvLayoutItemLeftBottom;
        public TextView tvLayoutItemRight;
    }

    class ETCAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the shared list on each call, so the row count follows whatever the list holds
            // after a fetch.
            return mETCChangeInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved by index into mETCChangeInfoList, as the click listener does, not
            // through getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ETCViewHolder etcViewHolder;
            // A null convertView means a new row: inflate it and store its holder in the tag.
            // Otherwise reuse the holder already stored there.
            if (convertView == null) {
                etcViewHolder = new ETCViewHolder();
                convertView = VViewInflate.inflate(ETCTradeRecordListActivity.this, R.layout.layout_transaction_record_item, null);
                etcViewHolder.ivLayoutItemRight = (ImageView) convertView.findViewById(R.id.iv_layout_item_right);
                etcViewHolder.tvLayoutItemLeft = (TextView) convertView.findViewById(R.id.tv_layout_item_left);
                etcViewHolder.tvLayoutItemLeftBottom = (TextView) convertView.findViewById(R.id.tv_layout_item_left_bottom);
                etcViewHolder.tvLayoutItemRight = (TextView) convertView.findViewById(R.id.tv_layout_item_right);
                convertView.setTag(etcViewHolder);
            } else {
                etcViewHolder = (ETCViewHolder) convertView.getTag();
            }
            // The left label is the same resource on every row; only the time below it and the
            // cost on the right change per record.
            etcViewHolder.tvLayoutItemLeft.setText(getString(R.string.etc_v2_etc_exit_time));
            etcViewHolder.tvLayoutItemLeftBottom.setText(mETCChangeInfoList.get(position).getTime());
            etcViewHolder.tvLayoutItemRight.setText(
                    getString(R.string.etc_v2_etc_unit_RMB, mETCChangeInfoList.get(position).getCost()));
            return convertView;
        }
    }

    private void refreshView() {
        // The refresh indicator stops even when no records exist, but the adapter is set only once
        // the list has at least one record.
        ptrlvETCTransactionRecord.onRefreshComplete();
        if (mETCChangeInfoList.size() > 0) {
            ptrlvETCTransactionRecord.setAdapter(etcAdapter);
            etcAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 拉取刷新数据
     */
    private void fetchData() {
        // Only -1 skips the request here. onPullUpToRefresh already stops any negative counter
        // before it calls in, but the call from onCreate depends on this check alone; for example,
        // a counter of 0 on first open fetches.
        if (mETCInfo.getNum() != -1) {
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
                @Override
                protected Boolean doInBackground(Object[] objects) {
                    //从设备上获取数据
                    return AppLib.getInstance().devMgr.getETCChangeInfo(device, mETCInfo.getNum()).faultNo == 0;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // On success the list is refreshed, and pulling is disabled if the counter is
                    // negative after the fetch. On failure only the indicator stops and the mode
                    // is unchanged, so the user can pull again.
                    if (result){
                        refreshView();
                        if (mETCInfo.getNum() < 0){
                            ptrlvETCTransactionRecord.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                    }else {
                        ptrlvETCTransactionRecord.onRefreshComplete();
                    }
                }
            });
        } else {
            ptrlvETCTransactionRecord.onRefreshComplete();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.etc_v2_transaction_record));
        String uuid = this.getIntent().getStringExtra("extra_uuid");
        String bssid = this.getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        device = devService.getDevByUuidAndBssid(uuid, bssid);
        // The list and counter belong to the device object, so their state lasts across openings
        // of this screen until onDestroy resets it.
        mETCInfo = device.mETCInfo;
        mETCChangeInfoList = mETCInfo.mETCChangeInfoList;
        etcAdapter = new ETCAdapter();

        ptrlvETCTransactionRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions here are one higher than list indices, so position 1 opens the
                // first record; subtracting one maps back into mETCChangeInfoList.
                ETCChangeInfo etcChangeInfo = mETCChangeInfoList.get(position - 1);
                Intent intent = new Intent(ETCTradeRecordListActivity.this, ETCTradeRecordDetailActivity.class);
                // Sends the record under the key the detail screen reads, plus the uuid and bssid
                // it uses to find the same device.
                intent.putExtra("etc_change_info", etcChangeInfo);
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initView() {
        ptrlvETCTransactionRecord = (PullToRefreshListView) findViewById(R.id.ptrlv_etc_transaction_record);
        // Only a pull up from the end loads data; the pull-down callback below is empty.
        ptrlvETCTransactionRecord.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptrlvETCTransactionRecord.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A negative counter ends the refresh indicator at once and makes no request.
                if (mETCInfo.getNum() < 0){
                    ptrlvETCTransactionRecord.onRefreshComplete();
                    return;
                }
                fetchData();
                VLog.v("ETCTransactionRecordActivity", "onPullUpToRefresh");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_transaction_record);
        // initView must run first because initData attaches the click listener to the list view it
        // finds. fetchData then needs both the list view and mETCInfo.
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
        // Sets the shared counter to 0 and empties the shared list, so the next opening starts
        // from an empty list with the counter at 0 instead of adding to old rows.
        mETCInfo.setNum(0);
        mETCChangeInfoList.clear();
    }

}
