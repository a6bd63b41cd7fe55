/*
 * Dialog that offers the given reasons as radio buttons plus a free-text field; getReason prefers
 * the typed text and falls back to the checked button.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fennera.peksunny.R;

import java.util.List;

/**
 * 原因选择框：列出可选原因，也可在输入框填写其他原因；确认监听由调用方设置后用getReason取结果
 */
public class ReasonEditDlg extends InfoSimpleDlg {
    private final RadioGroup reasonGroup;
    private final EditText reasonEdit;

    public ReasonEditDlg(Context context, String msg, int width, int height, List<String> reasons) {
        super(context, R.layout.info_dialog_reason_edit, msg);
        getWindow().setLayout(width, height);
        reasonGroup = findViewById(R.id.reason_group);
        reasonEdit = findViewById(R.id.edit_text);
        for (int i = 0; i < reasons.size(); i++) {
            RadioButton btn = new RadioButton(context);
            // Ids start at 1, so no button has the id -1 that RadioGroup reports when nothing is
            // checked. The button for reasons.get(0) gets id 1.
            btn.setId(i + 1);
            btn.setText(reasons.get(i));
            reasonGroup.addView(btn);
        }
    }

    /** 填写的原因优先，否则为选中的原因，都没有时为空串 */
    public String getReason() {
        // Text that is only whitespace counts as empty, so the radio choice is used instead.
        String input = reasonEdit.getText().toString().trim();
        if (!input.isEmpty()) {
            return input;
        }
        // With nothing checked, the id is -1, no view matches, and an empty string is returned.
        RadioButton checked = reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId());
        return checked == null ? "" : checked.getText().toString();
    }
}
