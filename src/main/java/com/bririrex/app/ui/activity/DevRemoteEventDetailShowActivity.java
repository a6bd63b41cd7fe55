/*
 * Shows the event history of one device. onCreate looks up the device from the "extra_uuid" and
 * "extra_bssid" intent extras and keeps it and the VOD service in static fields, then builds the
 * list with its header view. Each time the network is reported available, InitDataAysnTask fetches
 * the device's event list off the UI thread. When the list arrives, the task either shows it, with
 * the first event's time as the last power-off time, or shows the empty text. EventAdapter turns
 * each event's numeric type into an icon and a description string, and formats the event's time.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.vod.model.DeviceEvent;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.util.widget.WAysnTask;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 远程事件展示
 */
public class DevRemoteEventDetailShowActivity extends InternetNeedActivity {

    /**
     * Static so that the static InitDataAysnTask can read it without an activity reference. All
     * instances share it, and each onCreate overwrites it.
     */
    private static Device device;
    private static VodService vodService;

    private TextView emptyTv;
    private RelativeLayout dataLayout;
    private TextView lastPoweroffTimeTv;
    private ListView eventLv;
    private EventAdapter eventAdapter;

    /**
     * Static nested task. It reaches the activity's views only through getT(), and reads the
     * device and service from the static fields.
     */
    static class InitDataAysnTask extends WAysnTask<DevRemoteEventDetailShowActivity>{

        public InitDataAysnTask(DevRemoteEventDetailShowActivity t) {
            super(t);
        }

        @Override
        protected List<DeviceEvent> doInBackground(Object[] params) {
            // Runs in the background. It needs onCreate to have set device and vodService first,
            // because it reads both static fields.
            return vodService.queryDeviceEventList(device.devUuid);
        }

        @Override
        protected void onDataLoaded(Object result) {
            DevRemoteEventDetailShowActivity t = getT();
            // onDataLoaded receives an Object, so the result is cast back to the list type that
            // doInBackground returns.
            List<DeviceEvent> events = (List<DeviceEvent>) result;
            if (events.size() != 0) {
                t.dataLayout.setVisibility(View.VISIBLE);
                t.emptyTv.setVisibility(View.GONE);
                t.eventAdapter.setData(events);
                // The first element of the returned list supplies the last power-off time,
                // whatever its eventType is. For example, a list of three events shows the time of
                // events.get(0).
                DeviceEvent event = events.get(0);
                t.lastPoweroffTimeTv.setText(t.getString(R.string.g4_dev_last_poweroff_time, TimeUtils.formatFull(event.time,true)));
            } else {
                t.dataLayout.setVisibility(View.GONE);
                t.emptyTv.setVisibility(View.VISIBLE);
            }
        }
    }

    class EventAdapter extends BaseAdapter{

        private Context mContext;
        /**
         * Starts empty, so getCount returns 0 before the first load and the list shows only its
         * header.
         */
        private List<DeviceEvent> events = new ArrayList<>();
        public EventAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * A null list is ignored and the previous rows stay. Otherwise the caller's list reference
         * is stored directly, not copied, and the view is refreshed.
         */
        public void setData(List<DeviceEvent> datas){
            if (null != datas){
                this.events = datas;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            // Row recycling: a new row is inflated once and its child views are cached in a
            // ViewHolder stored as the view's tag. A reused row gets its holder back from that
            // tag.
            if (null == convertView){
                viewHolder = new ViewHolder();
                view = VViewInflate.inflate(mContext,R.layout.dev_remote_event_list_item,null);
                viewHolder.icon = (ImageView) view.findViewById(R.id.event_icon);
                viewHolder.time = (TextView) view.findViewById(R.id.event_time);
                viewHolder.description = (TextView) view.findViewById(R.id.event_description);
                view.setTag(viewHolder);
            }else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            // Both icon and description must be set on every bind, because a recycled row still
            // shows the previous event's values.
            DeviceEvent event = events.get(position);
            updateEventImage(event,viewHolder);
            udpateEventDescription(event,viewHolder);
            viewHolder.time.setText(TimeUtils.formatFull(event.time, true));
            return view;
        }

        /**
         * Maps eventType 0 to 9 to a string resource. A type outside 0 to 9 matches no case and
         * leaves the description already in the recycled row.
         */
        private void udpateEventDescription(DeviceEvent event,ViewHolder viewHolder){
            switch (event.eventType) {
                case 0:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_offline));
                    break;
                case 1:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_noraml));
                    break;
                case 2:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_standy));
                    break;
                case 3:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_parking));
                    break;
                case 4:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_poweroff));
                    break;
                case 5:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_remote_collision));
                    break;
                case 6:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_enent_remote_link_cam));
                    break;
                case 7:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_remote_opt_parking));
                    break;
                case 8:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_remote_opt_standby));
                    break;
                case 9:
                    viewHolder.description.setText(mContext.getString(R.string.g4_dev_event_high_temperature));
                    break;
            }
        }

        /**
         * Maps eventType to an icon. Types 0, 2, 4 and 8 share the standby icon, and types 3 and 7
         * share the parking icon. Any other type keeps the row's previous icon.
         */
        private void updateEventImage(DeviceEvent event,ViewHolder viewHolder){
            switch (event.eventType) {
                case 0:
                    viewHolder.icon.setImageResource(R.drawable.device_event_standby_icon);
                    break;
                case 1:
                    viewHolder.icon.setImageResource(R.drawable.device_event_normal_icon);
                    break;
                case 2:
                    viewHolder.icon.setImageResource(R.drawable.device_event_standby_icon);
                    break;
                case 3:
                    viewHolder.icon.setImageResource(R.drawable.device_event_parking_icon);
                    break;
                case 4:
                    viewHolder.icon.setImageResource(R.drawable.device_event_standby_icon);
                    break;
                case 5:
                    viewHolder.icon.setImageResource(R.drawable.device_event_collision_icon);
                    break;
                case 6:
                    viewHolder.icon.setImageResource(R.drawable.device_event_remote_icon);
                    break;
                case 7:
                    viewHolder.icon.setImageResource(R.drawable.device_event_parking_icon);
                    break;
                case 8:
                    viewHolder.icon.setImageResource(R.drawable.device_event_standby_icon);
                    break;
                case 9:
                    viewHolder.icon.setImageResource(R.drawable.device_event_high_temperatur_icon);
                    break;
            }
        }
    }

    /**
     * Inner class holding one row's child views, so getView does not call findViewById on each
     * bind.
     */
    class ViewHolder {
        ImageView icon;
        TextView time;
        TextView description;
    }

    /**
     * 初始化Data
     */
    private void initData() {
        // Starts a new fetch each time it is called. Every "network available" callback therefore
        // reloads the list.
        SystemUtils.asyncTaskExec(new InitDataAysnTask(this));
    }

    /**
     * Must run before any InitDataAysnTask delivers its result, because onDataLoaded writes into
     * these views and into eventAdapter.
     */
    private void initView(){
        emptyTv = (TextView) findViewById(R.id.tv_empty);
        dataLayout = (RelativeLayout) findViewById(R.id.data_layout);
        lastPoweroffTimeTv = (TextView) findViewById(R.id.last_poweroff_time_tv);
        eventLv = (ListView) findViewById(R.id.data_lv);
        eventAdapter = new EventAdapter(this);
        View headView = VViewInflate.inflate(this,R.layout.dev_remote_event_detail_item_header_layout,null);
        // The header is added before setAdapter, an order that older platform versions require for
        // ListView headers.
        eventLv.addHeaderView(headView);
        eventLv.setAdapter(eventAdapter);
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    @Override
    protected void onNetworkAvailable(boolean isAvailable) {
        // Loading starts only when the network becomes available. Losing the network leaves the
        // rows already shown.
        if (isAvailable){
            initData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.g4_dev_all_state);
        setContentView(R.layout.activity_dev_remote_event_detail_show_layout);
        final String uuid = getIntent().getStringExtra("extra_uuid");
        final String bssid = getIntent().getStringExtra("extra_bssid");
        // The device is resolved by both uuid and bssid and stored in the static field that the
        // background task reads.
        device = AppLib.getInstance().devMgr.getDevByUuidAndBssid(uuid, bssid);
        vodService = AppLib.getInstance().vodService;
        initView();
        initDisplay();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still passes the item to super.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initDisplay(){

    }
}
