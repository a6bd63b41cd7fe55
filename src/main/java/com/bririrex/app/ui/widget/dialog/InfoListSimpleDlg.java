/*
 * Dialog that lists one string per row in a ListView, with a single button whose caption the
 * caller chooses and which closes the dialog.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

import java.util.List;

/**
 * 列表信息框：逐条显示信息，一个按钮关闭
 */
public class InfoListSimpleDlg extends VDialog {

    public InfoListSimpleDlg(Context context, List<String> infos, String btnText) {
        super(context, "general_single_button_dlg");
        View root = VViewInflate.inflate(context, R.layout.info_dialog_list, null);
        // The width is 80% of the shorter screen side, so it stays the same in portrait and
        // landscape; for example, a 1080x2340 screen gives 864 pixels.
        int width = (int) (Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels) * 0.8);
        setContentView(root, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView list = (ListView) root.findViewById(R.id.info_list);
        // Each string is placed in the info_text view of the row layout.
        list.setAdapter(new ArrayAdapter<String>(context, R.layout.info_dialog_list_item, R.id.info_text, infos));
        TextView confirm = (TextView) root.findViewById(R.id.confirm_btn);
        confirm.setText(btnText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
