package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * Shown when a camera's cloud share has ended: how long it was shared and the data it used. The
 * figures are cleared when the dialog is closed.
 */
public class ShareCameraStopDialog extends VDialog {

    public ShareCameraStopDialog(Context context, Device device) {
        super(context, R.style.DialogStyle, "share_camera_stop_dlg");
        final VodDevice.ShareInfo info = device.vodRelativeDev.shareInfo;
        View view = VViewInflate.inflate(context, R.layout.dialog_share_camera_stop_layout, null);
        ((TextView) view.findViewById(R.id.share_stop_duration)).setText(
                context.getString(R.string.share_camera_stop_duration, info.getShareDurationStr()));
        ((TextView) view.findViewById(R.id.share_stop_flow)).setText(
                context.getString(R.string.share_camera_stop_flow, info.getFlowUsedStr()));
        view.findViewById(R.id.share_stop_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.cleareLastState();
                dismiss();
            }
        });
        setContentView(view);
        setWindowWrapCenter();
    }
}
