/*
 * Shows a paged list of ETC change records for one device, found from the "extra_uuid" and
 * "extra_bssid" intent extras. Rows and paging state live in the device's mETCInfo:
 * mETCChangeInfoList holds the rows and getNum() holds the page position, with -1 meaning no more
 * pages. fetchData calls devMgr.getETCChangeInfo(device, num) in the background, and its result is
 * judged only by faultNo; afterwards the list is redrawn from mETCChangeInfoList and paging is
 * disabled once num is negative. Pulling up from the end of the list fetches the next page,
 * tapping a row opens ETCChangeInfoActivity, and onDestroy resets num and clears the shared list.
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
 * ETC交易记录界面
 */
public class ETCTransactionRecordActivity extends DeviceAssociationActivity {
    private static final String TAG = "ETCTransactionRecordActivity";
    private ActionBar actionBar;
    private View mView;
    private ETCAdapter etcAdapter;
    private Device device;
    private PullToRefreshListView ptrlvETCTransactionRecord;
    private ETCInfo mETCInfo;
    private List<ETCChangeInfo> mETCChangeInfoList;
    private DeviceService devService;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fragment_transaction_record);
        // initView must run before initData, because initData attaches the item click listener to
        // the list view that initView looks up. fetchData runs last, because it needs mETCInfo.
        initView();
        initData();
        fetchData();
    }

    private void initData() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.transaction_record));
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        // The extras must identify a known device, since device is dereferenced on the next line.
        device = devService.getDevByUuidAndBssid(uuid, bssid);

        mETCInfo = device.mETCInfo;
        // This keeps a reference to the device's own list, not a copy, so rows added by the device
        // service and the clear in onDestroy act on the same list.
        mETCChangeInfoList = mETCInfo.mETCChangeInfoList;
        etcAdapter = new ETCAdapter();

        ptrlvETCTransactionRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 头部状态view
                ETCChangeInfo etcChangeInfo = mETCChangeInfoList.get(position - 1);
                Intent intent = new Intent(ETCTransactionRecordActivity.this, ETCChangeInfoActivity.class);
                intent.putExtra("etc_change_info", etcChangeInfo);
                // The device ids are passed on so the next screen can look up the same device.
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        ptrlvETCTransactionRecord = findViewById(R.id.ptrlv_etc_transaction_record);
        // Only pulling from the bottom loads more; the pull-down handler below is empty.
        ptrlvETCTransactionRecord.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptrlvETCTransactionRecord.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A negative num means every page has been loaded, so the spinner is stopped
                // without a request.
                if (mETCInfo.getNum() < 0) {
                    ptrlvETCTransactionRecord.onRefreshComplete();
                    return;
                }

                fetchData();
                VLog.v(TAG ,"onPullUpToRefresh");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the shared paging state means the next visit starts from the first page
        // instead of appending to stale rows.
        mETCInfo.setNum(0);
        mETCChangeInfoList.clear();
    }

    private void fetchData() {
        // A value of -1 means nothing is left to fetch; the refresh spinner still has to be
        // completed.
        if (mETCInfo.getNum() == -1) {
            ptrlvETCTransactionRecord.onRefreshComplete();
            return;
        }

        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] objects) {
                // In test-data mode the list is replaced with 20 fixed rows and the device service
                // is never called. num is left unchanged, so paging stays enabled.
                if(ETCInfo.isApplyTestData()) {
                    mETCChangeInfoList.clear();
                    for (int i = 0; i < 20; i++) {
                        ETCChangeInfo etcChangeInfo = new ETCChangeInfo();
                        etcChangeInfo.setTime("2020-7-3 10:20:"+i);
                        etcChangeInfo.setStation(2423);
                        etcChangeInfo.setCardNum("27372864274274");
                        etcChangeInfo.setCarType(2);
                        etcChangeInfo.setCarTag("粤B 88888");
                        etcChangeInfo.setCost(100.0);
                        mETCChangeInfoList.add(etcChangeInfo);
                    }

                    return true;
                }
                // Success means faultNo is 0; the fetched rows are expected to be in
                // mETCChangeInfoList by the time onPostExecute reads it.
                return AppLib.getInstance().devMgr.getETCChangeInfo(device, mETCInfo.getNum()).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                if (isSuccess) {
                    refreshView();

                    // For example, if the last page sets num to -1, pulling is switched off so no
                    // further empty requests are made.
                    if (mETCInfo.getNum() < 0) {
                        ptrlvETCTransactionRecord.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                } else {
                    // On failure the old rows and pull mode stay, so the user can pull again to
                    // retry.
                    ptrlvETCTransactionRecord.onRefreshComplete();
                }
            }
        });
    }

    private void refreshView() {
        ptrlvETCTransactionRecord.onRefreshComplete();
        // The adapter is attached only once rows exist, so an empty first result leaves the list
        // without an adapter.
        if (mETCChangeInfoList.size() > 0) {
            ptrlvETCTransactionRecord.setAdapter(etcAdapter);
            etcAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isConnectedApCamera() {
        // The camera check is true only for a known device with devType 1.
        return device != null && device.devType == 1;
    }

    /**
     * Rows are read straight from the shared list; getItem and getItemId return placeholders
     * because nothing in this class calls them.
     */
    class ETCAdapter extends BaseAdapter {
        ETCViewHolder viewHolder;

        @Override
        public int getCount() {
            return mETCChangeInfoList.size();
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
            // Views are inflated once per recycled row and their child views are cached in the
            // tag, so scrolling only rebinds text.
            if (convertView == null) {
                viewHolder = new ETCViewHolder();
                convertView = VViewInflate.inflate(ETCTransactionRecordActivity.this, R.layout.layout_transaction_record_item, null);
                viewHolder.ivLayoutItemRight = (ImageView) convertView.findViewById(R.id.iv_layout_item_right);
                viewHolder.tvLayoutItemLeft = (TextView) convertView.findViewById(R.id.tv_layout_item_left);
                viewHolder.tvLayoutItemLeftBottom = (TextView) convertView.findViewById(R.id.tv_layout_item_left_bottom);
                viewHolder.tvLayoutItemRight = (TextView) convertView.findViewById(R.id.tv_layout_item_right);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ETCViewHolder) convertView.getTag();
            }
            viewHolder.tvLayoutItemLeft.setText(getString(R.string.etc_exit_time));
            viewHolder.tvLayoutItemLeftBottom.setText(mETCChangeInfoList.get(position).getTime());
            // The cost is shown as the double's string form with the currency sign appended, for
            // example 100.0 becomes "100.0￥".
            viewHolder.tvLayoutItemRight.setText(mETCChangeInfoList.get(position).getCost() + "￥");
            return convertView;
        }

    }

    final class ETCViewHolder {
        public TextView tvLayoutItemLeft;
        public TextView tvLayoutItemLeftBottom;
        public TextView tvLayoutItemRight;
        public ImageView ivLayoutItemRight;
    }

    @Override
    public void backActionInner(boolean isActionBack) {
        super.backActionInner(isActionBack );
        finish();
    }

    @Override
    public Device getAssociationDevice() {
        return device;
    }

}
