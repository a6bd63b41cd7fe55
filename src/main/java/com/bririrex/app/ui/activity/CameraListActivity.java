/*
 * Shows the user's cameras: a header for the connected device, or failing that the most recently
 * used one, and a list of the other devices, newest access first. onCreate binds the views and the
 * adapter, then initData filters and sorts a copy of the device manager's list, takes the header
 * device out of it and refreshes the adapter. While devices exist the activity is registered as a
 * device-state listener and marks the header offline on disconnect.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VViewInflate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraListActivity extends AbsActionbarActivity implements IDeviceStateListener {

    private static final String TAG="CameraListActivity";
    private ListView devListView;
    private ImageView  deviceOnlineIv;
    private TextView   deviceNameTv;
    private TextView   deviceVersionTv;
    private View       snCodeLayout;
    private TextView   snCodeTv;

    private View       deviceRealLayout;
    private TextView   deviceRealNameTv;
    private TextView   deviceRealVersionTv;
    private TextView   deviceLogoTimeTv;
    /**
     * Working copy of the manager's devices, minus filtered entries and the header device; the
     * adapter reads it directly.
     */
    private List<Device> deviceList=new ArrayList<Device>();

    private  DeviceListAdapter deviceListAdapter;

    /**
     * Orders by lastAccessDate, newest first; dates 5, 9, 7 become 9, 7, 5. A null on either side
     * compares as equal, and Collections.sort is stable, so ties keep their order.
     */
    public static void doSortDevs(List<Device> devs) {
        if (null == devs) {
            return;
        }
        Collections.sort(devs, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                if(null == device1 || null == device2){
                    return 0;
                }
                if (device1.lastAccessDate > device2.lastAccessDate) {
                    return -1;
                } else if (device1.lastAccessDate < device2.lastAccessDate) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    private  void  initData(){
        // With no devices the method stops before registering the listener, leaving the header as
        // laid out.
        if(AppLib.getInstance().devMgr.getDevs().isEmpty()){
            return;
        }
        AppLib.getInstance().devMgr.registerDeviceStateListener(this);
        Device currenDev=AppLib.getInstance().devMgr.getCurConnectDev();

        VLog.v(TAG,"deviceList size ="+AppLib.getInstance().devMgr.getDevs().size());
        this.deviceList.addAll(AppLib.getInstance().devMgr.getDevs());
        // Matches are collected first and removed after the loop, since removing inside the
        // for-each would throw ConcurrentModificationException.
        List<Device> delList = new ArrayList<Device>();
        for (Device dev : deviceList) {
            //ssid为空或者isPostCamDev的设备，不在设备列表里显示
            if (dev.isPostCamDev() || StringUtils.isEmpty(dev.ssid)) {
                delList.add(dev);
            }
        }
        deviceList.removeAll(delList);
        if(deviceList.size()==0){
            return;
        }
        // Sorting before the header choice makes index 0 the most recently accessed device.
        CameraListActivity.doSortDevs(deviceList);
        // The online icon is set only when there is a current device: offline if it reports
        // disconnected, otherwise from isCameraWifiOK for its bssid, ssid and IP address. Without
        // a current device the icon keeps its layout default.
        if(currenDev!=null){
            if(!currenDev.isConnected){
                deviceOnlineIv.setImageResource(R.drawable.mine_camera_list_offlin_img);
            }else {
                boolean netEnable=AppLib.getInstance().phoneMgr.netMgr. wifiHandler.isCameraWifiOK(currenDev.bssid, currenDev.ssid,currenDev.ipAddrStr);
                deviceOnlineIv.setImageResource(netEnable?(R.drawable.mine_camera_list_onlin_img):(R.drawable.mine_camera_list_offlin_img));
            }
        }else {
            currenDev=deviceList.get(0);
        }
        // A child device is shown through its parent.
        if(currenDev.getParentDev()!=null){
            currenDev=currenDev.getParentDev();
        }
        // Removes the header device so it is not listed twice; if it is a parent that is not in
        // the list, nothing is removed.
        deviceList.remove(currenDev);
        if(StringUtils.isEmpty(currenDev.deviceName)){
            deviceNameTv.setText(currenDev.ssid);
        }else {
            deviceNameTv.setText(currenDev.deviceName);
        }
        deviceVersionTv.setText(currenDev.version);
        // The header only ever shows the SN row; unlike list rows, it never hides it.
        if(!StringUtils.isEmpty(currenDev.sn)){
            snCodeLayout.setVisibility(View.VISIBLE);
            snCodeTv.setText(currenDev.sn);
        }
        // A zero timestamp is shown as the text 0 rather than formatted.
        if(currenDev.lastAccessDate==0){
            deviceLogoTimeTv.setText("0");
        }else {
            deviceLogoTimeTv.setText(TimeUtils.formatFull(currenDev.lastAccessDate,true));
        }

        // Hardware-associated devices also show their slave device, named by its model when it has
        // no name.
        if(currenDev.isAssociateByHard()&&currenDev.getSlaveDev()!=null){
            deviceRealLayout.setVisibility(View.VISIBLE);
            if(StringUtils.isEmpty(currenDev.getSlaveDev().deviceName)){
                deviceRealNameTv.setText(currenDev.getSlaveDev().model);
            }else {
                deviceRealNameTv.setText(currenDev.getSlaveDev().deviceName);
            }
            deviceRealVersionTv.setText(currenDev.getSlaveDev().version);
        }
        // The adapter was attached in onCreate before the list was filled, so it must be told the
        // data changed.
        deviceListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.mine_camera_version_text);
        setContentView(R.layout.mine_camera_list_layout);
        devListView=(ListView) findViewById(R.id.camera_list);
        deviceOnlineIv = (ImageView) findViewById(R.id.camera_online_status_img);
        deviceNameTv=(TextView) findViewById(R.id.camera_name);
        deviceVersionTv=(TextView) findViewById(R.id.camera_version);
        snCodeLayout=findViewById(R.id.camera_sn_layout);
        snCodeTv=(TextView) findViewById(R.id.camera_sn_number);
        deviceRealLayout = findViewById(R.id.camera_real_name_layout);
        deviceRealNameTv = (TextView) findViewById(R.id.camera_real_name);
        deviceRealVersionTv = (TextView) findViewById(R.id.camera_real_version);
        deviceLogoTimeTv=(TextView) findViewById(R.id.camera_item_last_time);
        deviceListAdapter=new DeviceListAdapter();
        devListView.setAdapter(deviceListAdapter);
        // Runs last because it writes into the views and adapter bound above.
        initData();
    }

    class DeviceListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the Holder tag, so each branch sets visibility both ways;
         * otherwise a recycled row could keep another device's SN or slave section.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = VViewInflate.inflate(CameraListActivity.this, R.layout.mine_camera_list_item_layout, null);
                holder.deviceNameTv=(TextView) convertView.findViewById(R.id.camera_name);
                holder.deviceVersionTv=(TextView) convertView.findViewById(R.id.camera_version);
                holder.deviceLogoTimeTv=(TextView) convertView.findViewById(R.id.camera_item_last_time);
                holder.snCodeLayout = convertView.findViewById(R.id.camera_sn_layout);
                holder.snCodeTv =  (TextView) convertView.findViewById(R.id.camera_sn_number);
                holder.deviceRealLayout = convertView.findViewById(R.id.camera_real_name_layout);
                holder.deviceRealNameTv =  (TextView) convertView.findViewById(R.id.camera_real_name);
                holder.deviceRealVersionTv =  (TextView) convertView.findViewById(R.id.camera_real_version);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Device currenDev=deviceList.get(position);
            if(StringUtils.isEmpty(currenDev.deviceName)){
                holder.deviceNameTv.setText(currenDev.ssid);
            }else {
                holder.deviceNameTv.setText(currenDev.deviceName);
            }
            holder.deviceVersionTv.setText(currenDev.version);
            if(!StringUtils.isEmpty(currenDev.sn)){
                holder.snCodeLayout.setVisibility(View.VISIBLE);
                holder.snCodeTv.setText(currenDev.sn);
            }else {
                holder.snCodeLayout.setVisibility(View.GONE);
                holder.snCodeTv.setText("");
            }
            if(currenDev.lastAccessDate==0){
                holder.deviceLogoTimeTv.setText("0");
            }else {
                holder.deviceLogoTimeTv.setText(TimeUtils.formatFull(currenDev.lastAccessDate,true));
            }
            if(currenDev.isAssociateByHard()&&currenDev.getSlaveDev()!=null){
                holder.deviceRealLayout.setVisibility(View.VISIBLE);
                if(StringUtils.isEmpty(currenDev.getSlaveDev().deviceName)){
                    holder.deviceRealNameTv.setText(currenDev.getSlaveDev().model);
                }else {
                    holder.deviceRealNameTv.setText(currenDev.getSlaveDev().deviceName);
                }
                holder.deviceRealVersionTv.setText(currenDev.getSlaveDev().version);
            }else {
                holder.deviceRealLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    class Holder{
        public TextView deviceNameTv;
        public TextView deviceVersionTv;
        public TextView deviceLogoTimeTv;
        public View     snCodeLayout;
        public TextView   snCodeTv;
        public View       deviceRealLayout;
        public TextView   deviceRealNameTv;
        public TextView   deviceRealVersionTv;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters even when initData returned before registering.
        AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                CameraListActivity.this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void connected(Device dev) {

    }

    /**
     * Marks the header offline for any disconnected device, not only the one shown in the header;
     * connected events change nothing.
     */
    @Override
    public void disconnected(Device dev) {
        if(dev!=null){
            if(!dev.isConnected){
                deviceOnlineIv.setImageResource(R.drawable.mine_camera_list_offlin_img);
            }
        }
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
