/*
 * Edit dialog built on InfoSimpleDlg that is pre-filled with a phone number; callers read the
 * trimmed input with getPhone from their confirm listener.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.widget.EditText;

import com.fennera.peksunny.R;

/**
 * 手机号编辑框：预填号码，确认监听由调用方设置后用getPhone取输入
 */
public class PhoneEditDialog extends InfoSimpleDlg {
    private final EditText phoneEdit;

    /**
     * @param phone 预填的号码
     * @param title 标题，为null时不显示
     */
    public PhoneEditDialog(Context context, String phone, String title, int width, int height) {
        // The message is empty; the title, when given, is set through setTileText.
        super(context, R.layout.info_dialog_phone_edit, "");
        getWindow().setLayout(width, height);
        if (title != null) {
            setTileText(title);
        }
        phoneEdit = findViewById(R.id.edit_text);
        phoneEdit.setText(phone);
    }

    public String getPhone() {
        // Leading and trailing spaces are removed.
        return phoneEdit.getText().toString().trim();
    }
}
