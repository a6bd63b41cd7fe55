/*
 * Hint dialog with a message and two buttons: cancel closes it, and the confirm button does
 * whatever the caller attaches through setOpenConfirmListener.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * 提示确认框：提示文字，"打开"按钮由调用方设置监听，取消按钮关闭
 */
public class InfoHintConfirmDlg extends VDialog {
    /**
     * Kept so that a listener can be attached after construction. Until then, nothing is set on it
     * here.
     */
    private final View openBtn;

    public InfoHintConfirmDlg(Context context, String msg, int width, int height) {
        super(context, "general_hint_dlg");
        View root = VViewInflate.inflate(context, R.layout.info_dialog_hint_confirm, null);
        setContentView(root, new ViewGroup.LayoutParams(width, height));
        ((TextView) root.findViewById(R.id.info_text)).setText(msg);
        openBtn = root.findViewById(R.id.confirm_btn);
        root.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOpenConfirmListener(View.OnClickListener listener) {
        // Nothing here closes the dialog on confirm, so the listener must call dismiss itself if
        // the dialog should close.
        openBtn.setOnClickListener(listener);
    }
}
