/*
 * Shows a dialog that lists permission explanations built from PermissionUtils.getPermissionInfo
 * for a permission type, with confirm and cancel buttons. An inner RecyclerView adapter renders
 * the list. showPermissionDialog makes the confirm button dismiss the dialog and then run the
 * caller's action. show, show(int) and dismiss act at once on the main thread; from other threads
 * they post a message to uiHandler, which calls the superclass methods. Text and cancel-button
 * updates always go through uiHandler. Before showing, the dialog calls the inherited
 * dismissDialog with the same tag it passes to its superclass.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.utils.callback.VoidAction;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.PermissionUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.listview.VerticalItemDecoration;

import java.util.List;

/**
 * 下方弹出，带2个按钮确定和取消的对话框
 */
public class RequestPermissionBeforeDlg extends VDialog {
    /**
     * Message codes for uiHandler; each what value selects one branch in handleMessage.
     */
    private static final int UPATE_TEXT = 0;
    private static final int UPATE_BUTTON = 1;
    private static final int DISMISS_DLG = 2;
    private static final int SHOW_DLG = 3;
    private static final int SHOW_TIME_DLG = 4;

    private TextView cancel;
    private View cancelLayout;
    private TextView confirm;
    public TextView text;
    private TextView hint;
    private TextView note;
    private TextView title;
    private DisplayMetrics dm;
    private boolean isCancel;
    private Callback callback;
    private VCallBack cancleCallBack;
    private RecyclerView recyclerView;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so posted
     * work runs on the thread that built the dialog.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any exception raised here, such as a cast failure on msg.obj, is caught and dropped,
            // and the message has no further effect.
            try {
                switch (msg.what) {
                    case UPATE_TEXT:
                        text.setText((String) msg.obj);
                        break;
                    case UPATE_BUTTON:
                        cancel.setClickable((Boolean) msg.obj);
                        break;
                    case DISMISS_DLG:
                        // Calls the superclass directly so the override's thread check is not run
                        // again.
                        RequestPermissionBeforeDlg.super.dismiss();
                        break;
                    case SHOW_DLG:
                        dismissDialog("waiting_cancel_dlg");
                        RequestPermissionBeforeDlg.super.show();
                        break;
                    case SHOW_TIME_DLG:
                        dismissDialog("waiting_cancel_dlg");
                        // arg1 carries the time value given to show(int).
                        RequestPermissionBeforeDlg.super.show(msg.arg1);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * The tag passed to super is the same one that show and show(int) dismiss before showing.
     */
    public RequestPermissionBeforeDlg(Context ctx, int permissionType) {
        super(ctx, "waiting_cancel_dlg");

        View dialogView = VViewInflate.inflate(ctx, R.layout.bottom_multi_permission_explain, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, params);

        recyclerView = findViewById(R.id.rv_list);
        title = (TextView) findViewById(R.id.title);
        cancel = (TextView) findViewById(R.id.cancel_btn);
        cancelLayout = findViewById(R.id.cancel_layout);
        confirm = (TextView) findViewById(R.id.confirm_btn);
        text = (TextView) findViewById(R.id.info_text);
        // The adapter keeps the list returned for permissionType as the same reference.
        MyAdapter myAdapter = new MyAdapter(ctx, PermissionUtils.getPermissionInfo(permissionType));
        recyclerView.setAdapter(myAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        // Converts 18dp to pixels for the vertical spacing between list items.
        recyclerView.addItemDecoration(new VerticalItemDecoration(DisplayUtils.dip2px(ctx, 18)));

        // Only the cancel button gets a listener here; callers attach the confirm behaviour
        // through setConfirmListener.
        initListen();
    }

    private void initListen() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCancel is set first so isCancel() already returns true inside the callbacks.
                // The order is onCancel, then cancleCallBack with null, then Callback.onCancel,
                // then dismiss.
                isCancel = true;
                onCancel();
                if (cancleCallBack != null) {
                    cancleCallBack.callBack(null);
                }
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
            }
        });
    }

    /**
     * Confirm dismisses the dialog before invoking the action. Cancel only dismisses it, so the
     * action never runs.
     */
    public static void showPermissionDialog(Context ctx, int permissionType, @NonNull VoidAction action) {
        RequestPermissionBeforeDlg dialog = new RequestPermissionBeforeDlg(ctx, permissionType);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                action.invoke();
            }
        });
        dialog.show();
    }

    /**
     * Empty hook for subclasses; only the cancel-button click calls it, not the back key.
     */
    public void onCancel() {
    }

    @Override
    public void dismiss() {
        // On the main thread the dialog is dismissed at once; otherwise DISMISS_DLG is posted to
        // uiHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.dismiss();
        } else {
            Message msg = uiHandler.obtainMessage(DISMISS_DLG);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Becomes true only after a cancel-button click; the back key does not set it.
     */
    public boolean isCancel() {
        return isCancel;
    }

    @Override
    public void onBackPressed() {
        // isBackCancel is inherited; when it is false the back key does nothing. The back key
        // fires cancleCallBack but neither onCancel nor Callback.
        if (isBackCancel) {
            if (cancleCallBack != null) {
                cancleCallBack.callBack(null);
            }
            dismiss();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Writes to the view directly, unlike setCancelButtonEnable, so it must run on the thread that
     * owns the view.
     */
    public void setCancelBtnText(String text) {
        cancel.setText(text);
    }

    public void setCancelButtonEnable(boolean enable) {
        // enable is boxed into msg.obj and unboxed in handleMessage; it is posted even from the
        // main thread, so it takes effect later.
        Message msg = uiHandler.obtainMessage(UPATE_BUTTON, enable);
        uiHandler.sendMessage(msg);
    }

    public void setCancelVisible(boolean cancleVisible) {
        // GONE removes the cancel area from the layout.
        cancelLayout.setVisibility(cancleVisible ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams params = confirm.getLayoutParams();
        // -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
        params.width = -1;
    }

    public void setCancleCallBack(VCallBack cancleCallBack) {
        this.cancleCallBack = cancleCallBack;
    }

    public void setConfirmBtnText(String text) {
        confirm.setText(text);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }

    @Override
    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Any dialog registered under the same tag is dismissed before this one shows.
            dismissDialog("waiting_cancel_dlg");
            super.show();
        } else {
            Message msg = uiHandler.obtainMessage(SHOW_DLG);
            uiHandler.sendMessage(msg);
        }
    }

    public void updateContentText(String s) {
        // Always posted, so the text changes only once uiHandler processes the message.
        Message msg = uiHandler.obtainMessage(UPATE_TEXT, s);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void show(int time) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissDialog("waiting_cancel_dlg");
            super.show(time);
        } else {
            Message msg = uiHandler.obtainMessage(SHOW_TIME_DLG);
            // Passes the time to the handler through arg1.
            msg.arg1 = time;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Notified only when the cancel button is clicked.
     */
    public interface Callback {
        void onCancel();
    }

    /**
     * Binds each PermissionInfo to one row: icon resource, title and description.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyHolder> {
        List<PermissionUtils.PermissionInfo> permissionInfos;
        Context context;

        public MyAdapter(Context context, List<PermissionUtils.PermissionInfo> permissionInfos) {
            this.context = context;
            this.permissionInfos = permissionInfos;
        }

        @Override
        public int getItemCount() {
            return permissionInfos.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            PermissionUtils.PermissionInfo permissionInfo = permissionInfos.get(position);
            // MyHolder caches no views, so each bind looks the three views up again.
            ImageView icon = holder.itemView.findViewById(R.id.iv_icon);
            icon.setImageResource(permissionInfo.resId);
            TextView title = holder.itemView.findViewById(R.id.tv_title);
            title.setText(permissionInfo.title);
            TextView des = holder.itemView.findViewById(R.id.tv_des);
            des.setText(permissionInfo.info);
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent.
            View inflate = VViewInflate.inflate(context, R.layout.item_multi_permission, null);
            return new MyHolder(inflate);
        }
    }

    private class MyHolder extends RecyclerView.ViewHolder {

        public MyHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
