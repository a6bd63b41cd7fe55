/*
 * Shows the MAC ID, serial number and version of a device's ETC OBU unit. setDevice must be called
 * before onCreateView, because creating the view starts a background task that queries that device
 * with getEtcObuInfo. When the query returns fault number 0, refreshView fills the three rows from
 * device.mETCInfo on the main thread; otherwise the rows keep their layout defaults.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.LayoutItemView;

public class OBUSystemInformationFragment extends AbsFragment {
    private View mView;
    private LayoutItemView livEtcMacID;
    private LayoutItemView livEtcSN;
    private LayoutItemView livEtcVersion;

    private void initData(){
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>(){

            @Override
            protected Boolean doInBackground(Object[] objects) {
                // Runs off the main thread, and only a zero faultNo counts as success.
                return AppLib.getInstance().devMgr.getEtcObuInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result){
                    refreshView();
                }
            }
        });
    }

    private void initView(){
        livEtcMacID = (LayoutItemView) mView.findViewById(R.id.liv_etc_mac_id);
        livEtcSN = (LayoutItemView) mView.findViewById(R.id.liv_etc_sn);
        livEtcVersion = (LayoutItemView) mView.findViewById(R.id.liv_etc_version);
    }

    private void refreshView(){
        // The values are read from the device's mETCInfo, not from the object the query returned.
        livEtcMacID.setRightText(device.mETCInfo.getMacId());
        livEtcSN.setRightText(device.mETCInfo.getSn());
        livEtcVersion.setRightText(device.mETCInfo.getVersion());
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.obu_system_information);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = VViewInflate.inflate(R.layout.fragment_obu_system_information,null);
        initView();
        initData();
        return mView;
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    private Device device;
    public void setDevice(Device device){
        this.device = device;
    }
}
