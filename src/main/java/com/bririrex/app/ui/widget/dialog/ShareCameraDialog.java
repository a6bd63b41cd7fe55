/*
 * Dialog that shows a camera's share link and, on the public or friends button, starts the cloud
 * live and passes the link to the share chooser. The constructor wires all three buttons to this
 * class's onClick and starts a background query whose completion fills the link text. onClick
 * always closes the dialog; for any button other than cancel, it calls controlTopvdnLive off the
 * UI thread and opens the chooser only when the result is 0. Both tasks run through
 * SystemUtils.asyncTaskExec and touch views or start activities only in onPostExecute. The
 * device's vodRelativeDev is read once here and used for both service calls.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * Shares a camera's live picture through the cloud: shows the camera's share address, and either
 * choice (to anyone, or to friends where offered) starts the cloud live and hands the address to
 * the phone's share sheet.
 */
public class ShareCameraDialog extends VDialog implements View.OnClickListener {

    /**
     * Kept because the chooser is started after the dialog has been dismissed.
     */
    private final Context context;
    private final Device device;
    private final VodDevice vodDev;
    private final TextView linkText;
    private final View friendsView;

    public ShareCameraDialog(Context context, Device device) {
        super(context, R.style.DialogStyle, "share_camera_dlg");
        this.context = context;
        this.device = device;
        this.vodDev = device.vodRelativeDev;
        View view = VViewInflate.inflate(context, R.layout.dialog_share_camera_layout, null);
        linkText = (TextView) view.findViewById(R.id.share_camera_link);
        friendsView = view.findViewById(R.id.share_camera_friends);
        view.findViewById(R.id.share_camera_public).setOnClickListener(this);
        friendsView.setOnClickListener(this);
        view.findViewById(R.id.share_camera_cancel).setOnClickListener(this);
        setContentView(view);
        setWindowWrapCenter();
        // The link text is set on the UI thread after querySharedUrl returns, and it is read from
        // device.getShareUrl(0), not from the returned code.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return AppLib.getInstance().vodService.querySharedUrl(vodDev);
            }

            @Override
            protected void onPostExecute(Integer rst) {
                linkText.setText(device.getShareUrl(0));
            }
        });
    }

    /** The friends choice is offered only where the camera's link allows it. */
    public void setCoverShareFrdsVisibiliby(boolean visible) {
        // GONE removes the friends button from the layout rather than leaving an empty gap.
        friendsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes first for every button, so it does not stay open while the live
        // request runs or if that request fails.
        dismiss();
        if (v.getId() == R.id.share_camera_cancel) return;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return AppLib.getInstance().vodService.controlTopvdnLive(vodDev, false);
            }

            @Override
            protected void onPostExecute(Integer rst) {
                // Any nonzero result shows the connect-failed toast and skips sharing.
                if (rst != 0) {
                    VToast.makeShort(R.string.vod_connect_failed_text);
                    return;
                }
                // The link is shared as plain text taken from getShareUrl(0) again, after the live
                // has started.
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, device.getShareUrl(0));
                // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
                // Activity; the chooser has no title.
                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }
}
