/*
 * Builds the camera group from the connected device, moving up to its parent when the connected
 * one is an associated child. The cameras are listed by display name, with the current front
 * camera checked. A tap on another camera runs setDeviceLocation in a background VTask with the
 * whole group and the chosen device. The check mark moves only when that call returns true;
 * otherwise a failure toast shows.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.MSimpleListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks which camera of the connected dual-camera group faces forward. The list is the parent
 * followed by its associated cameras; a tap sends the new front/back locations to every camera.
 */
public class CurrentCameraSetFragment extends AbsFragment {
    private DeviceService devMgr;
    /**
     * Row order matches names, so list positions index devs directly.
     */
    private final List<Device> devs = new ArrayList<Device>();
    private MSimpleListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = VViewInflate.inflate(R.layout.current_camera_set_layout, null);
        devMgr = AppLib.getInstance().devMgr;
        Device parent = devMgr.getCurConnectDev();
        // Moving up to the parent makes the list the same whichever camera of the group is
        // connected.
        if (parent != null && parent.isAssociaChildSelf()) {
            parent = parent.getParentDev();
        }
        devs.clear();
        // With no connected device the list stays empty.
        if (parent != null) {
            devs.add(parent);
            devs.addAll(parent.associationdevList);
        }
        String[] names = new String[devs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = VerConstant.getShowWifiName(devs.get(i).ssid, devs.get(i));
        }
        adapter = new MSimpleListAdapter(getActivity(), names, R.layout.graphic_level_line,
                devs.indexOf(devMgr.getCurFrontDev()));
        ListView listView = (ListView) view.findViewById(R.id.camera_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View v, final int position, long id) {
                // Tapping the camera that is already in front sends nothing.
                if (devs.get(position) == devMgr.getCurFrontDev()) {
                    return;
                }
                new VTask<Object, Boolean>() {
                    @Override
                    protected Boolean doBackground(Object param) {
                        return devMgr.setDeviceLocation(devs, devs.get(position));
                    }

                    @Override
                    protected void doPost(Boolean ok) {
                        // A null result is treated as failure, and the previous check mark stays.
                        if (ok != null && ok) {
                            adapter.setCheckedItem(position);
                        } else {
                            VToast.makeShort(R.string.comm_msg_set_failed);
                        }
                    }
                };
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.setting_lable_device_current_front);
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
}
