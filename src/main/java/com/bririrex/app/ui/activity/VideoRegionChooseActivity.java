/*
 * Four number fields are prefilled from the intent. Save reads them back, checks each against
 * 0..10000 and packs them into a JSON object keyed px, py, w, h. A background VTask sends that
 * object as a control command to the connected device. A fault number of 0 shows success and
 * closes the screen; any other outcome shows the set-failed toast and leaves the screen open.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.VToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the part of the picture the connected camera records. The region comes in through the
 * video_region_default_* extras, in 1/10000 of the picture (0..10000), and is sent to the camera
 * with API_SetClipRegion.
 */
public class VideoRegionChooseActivity extends AbsActionbarActivity {
    private static final String TAG = "VideoRegionChooseActivity";
    private EditText pxEdit, pyEdit, wEdit, hEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_region_choose_layout);
        getSupportActionBar().setTitle(R.string.setting_lable_device_video_region);
        pxEdit = initEdit(R.id.region_px_edit, "video_region_default_px");
        pyEdit = initEdit(R.id.region_py_edit, "video_region_default_py");
        wEdit = initEdit(R.id.region_w_edit, "video_region_default_w");
        hEdit = initEdit(R.id.region_h_edit, "video_region_default_h");
        findViewById(R.id.region_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRegion();
            }
        });
    }

    private EditText initEdit(int id, String extraKey) {
        EditText edit = (EditText) findViewById(id);
        // -1 marks a missing extra. Valid values are never negative, so such a field starts empty
        // rather than showing -1.
        int value = getIntent().getIntExtra(extraKey, -1);
        edit.setText(value < 0 ? "" : String.valueOf(value));
        return edit;
    }

    private int readValue(EditText edit) {
        try {
            // Empty, non-numeric or too-long-for-int text maps to -1, which saveRegion then
            // rejects as out of range.
            return Integer.parseInt(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void saveRegion() {
        final JSONObject region = new JSONObject();
        int[] values = {readValue(pxEdit), readValue(pyEdit), readValue(wEdit), readValue(hEdit)};
        String[] keys = {"px", "py", "w", "h"};
        try {
            for (int i = 0; i < keys.length; i++) {
                // The first bad value stops the save with a failure toast before anything is sent.
                // For example, w = 12000 fails here even though px and py were already put.
                if (values[i] < 0 || values[i] > 10000) {
                    VToast.makeShort(R.string.comm_msg_set_failed);
                    return;
                }
                region.put(keys[i], values[i]);
            }
        } catch (JSONException e) {
            VLog.e(TAG, e);
            return;
        }
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                // Runs off the main thread; only the reply's faultNo is passed on to doPost.
                return RemoteOptor.synSendCtrlCmd(AppLib.getInstance().devMgr.getCurConnectDev(),
                        AbsApi.VIDEO_RECORD_SETCLIPREGION, region).faultNo;
            }

            @Override
            protected void doPost(Integer result) {
                // A null result counts as failure, the same as any nonzero fault number.
                if (result != null && result == 0) {
                    VToast.makeShort(R.string.comm_msg_save_success);
                    finish();
                } else {
                    VToast.makeShort(R.string.comm_msg_set_failed);
                }
            }
        };
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
