/*
 * Shows a device's ETC transaction records in a list that loads more when pulled up, and opens a
 * detail screen for a tapped record. setDevice must be called before the view is created.
 * onCreateView then finds the list, binds the click handler to the device's shared record list,
 * and starts the first fetch. Each fetch asks the device manager in the background for records
 * from the page number held in the device's ETC info. On success the list is redrawn from that
 * same shared list, and a negative page number turns further loading off. Leaving the view resets
 * the page number to 0 and empties the list, so the next visit starts over.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCChangeInfo;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.ETCChangeInfoActivity;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class TransactionRecordFragment extends AbsFragment {

    /**
     * Supplied through setDevice; its ETC info holds both the page number and the record list this
     * screen reads.
     */
    private Device device;
    private View mView;
    private PullToRefreshListView ptrlvETCTransactionRecord;
    /**
     * Same list object as mETCInfo.mETCChangeInfoList, so the adapter and the click handler see
     * whatever the device manager leaves in it.
     */
    private List<ETCChangeInfo> mETCChangeInfoList;
    private ETCAdapter etcAdapter;
    private ETCInfo mETCInfo;
    private String TAG = "TransactionRecordFragment";


    private void fetchData() {
        // A page number of -1 means there is nothing left to load, so the refresh spinner is
        // stopped without sending a request.
        if (mETCInfo.getNum() == -1) {
            ptrlvETCTransactionRecord.onRefreshComplete();
            return;
        }
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] objects) {
                // Runs off the main thread, and only a faultNo of 0 counts as success; the records
                // themselves are read back later from the shared list rather than returned here.
                return AppLib.getInstance().devMgr.getETCChangeInfo(device, mETCInfo.getNum()).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean data) {
                if (data) {
                    refreshView();
                    // A negative number after the fetch marks the last page, so pull-up loading is
                    // switched off for the rest of this view's life.
                    if (mETCInfo.getNum() < 0) {
                        ptrlvETCTransactionRecord.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                } else {
                    ptrlvETCTransactionRecord.onRefreshComplete();
                }

            }
        });
    }

    private void initData() {
        mETCInfo = device.mETCInfo;
        mETCChangeInfoList = mETCInfo.mETCChangeInfoList;
        etcAdapter = new ETCAdapter();
        ptrlvETCTransactionRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list position is one past the record index, so position 1 opens the first
                // record.
                ETCChangeInfo etcChangeInfo = mETCChangeInfoList.get(i - 1);
                Intent intent = new Intent(getActivity(), ETCChangeInfoActivity.class);
                // Passes the record together with the device's uuid and bssid, so the detail
                // screen can act on the same device.
                intent.putExtra("etc_change_info", etcChangeInfo);
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                startActivity(intent);


            }
        });

    }

    private void initView() {
        ptrlvETCTransactionRecord = (PullToRefreshListView) mView.findViewById(R.id.ptrlv_etc_transaction_record);
        // Only pulling up from the end loads more; the pull-down callback is left empty.
        ptrlvETCTransactionRecord.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptrlvETCTransactionRecord.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Same end-of-data check as in fetchData, here for any negative number, so a pull
                // after the last page just closes the spinner.
                if (mETCInfo.getNum() < 0) {
                    ptrlvETCTransactionRecord.onRefreshComplete();
                    return;
                }
                fetchData();
                VLog.v(TAG, "onPullUpToRefresh");
            }
        });


    }

    private void refreshView() {
        ptrlvETCTransactionRecord.onRefreshComplete();
        // The adapter is attached only once there is at least one record, so an empty first result
        // leaves the list without an adapter.
        if (mETCChangeInfoList.size() > 0) {
            ptrlvETCTransactionRecord.setAdapter(etcAdapter);
            etcAdapter.notifyDataSetChanged();
        }


    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.transaction_record);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, which sets the click listener on the list initView
        // finds. Both must run before fetchData, which reads mETCInfo.
        mView = VViewInflate.inflate(R.layout.fragment_transaction_record, null);
        initView();
        initData();
        fetchData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting to 0 makes the next fetch start from the first page, and clearing the shared
        // list keeps old records from showing a second time.
        mETCInfo.setNum(0);
        mETCChangeInfoList.clear();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void setDevice(Device device) {
        this.device = device;
    }


    class ETCAdapter extends BaseAdapter {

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
            final ETCViewHolder viewHolder;
            View view;
            // Reuses a recycled row when given one and reads its holder from the tag; child views
            // are inflated and looked up only for a new row.
            if (convertView == null) {
                viewHolder = new ETCViewHolder();
                view = VViewInflate.inflate(getActivity(), R.layout.layout_item, null);
                viewHolder.ivLayoutItemRight = (ImageView) view.findViewById(R.id.iv_layout_item_right);
                viewHolder.tvLayoutItemLeft = (TextView) view.findViewById(R.id.tv_layout_item_left);
                viewHolder.tvLayoutItemLeftBottom = (TextView) view.findViewById(R.id.tv_layout_item_left_bottom);
                viewHolder.tvLayoutItemRight = (TextView) view.findViewById(R.id.tv_layout_item_right);
                view.setTag(viewHolder);

            } else {
                view = convertView;
                viewHolder = (ETCViewHolder) view.getTag();

            }
            viewHolder.tvLayoutItemLeft.setText(getString(R.string.etc_exit_time));
            viewHolder.tvLayoutItemLeftBottom.setText(mETCChangeInfoList.get(position).getTime());
            // Cost is shown as its string form followed by the yuan sign, so a cost of 12 shows as
            // 12￥.
            viewHolder.tvLayoutItemRight.setText(mETCChangeInfoList.get(position).getCost() + "￥");
            return view;
        }
    }

    final class ETCViewHolder {
        public ImageView ivLayoutItemRight;
        public TextView tvLayoutItemLeft;
        public TextView tvLayoutItemRight;
        public TextView tvLayoutItemLeftBottom;
    }

}
