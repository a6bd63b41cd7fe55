/*
 * Confirm dialog with one text field, built on InfoSimpleDlg. The shorter constructors delegate to
 * the full one, which sizes the window, can cap the input length and can force the soft keyboard
 * open. Callers read the text with getInputText from their own confirm listener.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.view.WindowManager;
import android.widget.EditText;

import com.fennera.peksunny.R;

/**
 * 带输入框的确认框：提示文字加一个输入框，确认监听由调用方设置后用getInputText取输入
 */
public class InfoEditDlg extends InfoSimpleDlg {
    /** 限制长度时的最大字符数 */
    private static final int MAX_LENGTH = 20;
    private final EditText editText;

    public InfoEditDlg(Context context, String msg, int width, int height) {
        this(context, msg, width, height, false, false);
    }

    public InfoEditDlg(Context context, String msg, int width, int height, boolean limitLength) {
        this(context, msg, width, height, limitLength, false);
    }

    /**
     * @param limitLength 是否限制输入长度
     * @param autoPopInputMethod 显示时是否自动弹出键盘
     */
    public InfoEditDlg(Context context, String msg, int width, int height, boolean limitLength,
                       boolean autoPopInputMethod) {
        super(context, R.layout.info_dialog_edit, msg);
        // Sizes the whole window to the caller's width and height.
        getWindow().setLayout(width, height);
        editText = findViewById(R.id.edit_text);
        if (limitLength) {
            // Replaces any filters set by the layout with a single length cap of MAX_LENGTH
            // characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        }
        if (autoPopInputMethod) {
            // The field takes focus first so that the always-visible keyboard types into it when
            // the window appears.
            editText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public String getInputText() {
        // Returned as typed, without trimming, unlike PhoneEditDialog.getPhone.
        return editText.getText().toString();
    }
}
