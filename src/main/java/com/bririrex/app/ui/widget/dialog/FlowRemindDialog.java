/*
 * Shows a mobile data reminder with cancel and confirm buttons, plus a don't-remind-again toggle
 * row that is hidden unless this is the first reminder. Whenever the toggle changes, its state is
 * written straight to the flow control manager's first-remind or level-remind flag, chosen by the
 * first flag given at construction. Confirm does nothing until setConfirmListener is called, and
 * cancel runs the onCancel hook and then closes the dialog.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * Description: 流量提醒对话框
 */
public class FlowRemindDialog extends VDialog{
    private boolean isCheck=false;
    private TextView text;
    private View cancel;
    private View confirm;
    private View noRemindLy;
    private ImageView btnDutyConfirm;
    private DisplayMetrics dm;
    private boolean isFirst =true;// 是第一次提醒，还是流量累积提醒
    private Context mContext;
    private static final int UPATE_TEXT =0;// 更新文本
    private static final int UPATE_BUTTON =1;// 更新按钮
    private static final int DISMISS_DLG = 2;
    private static final int SHOW_DLG = 3;
    private static final int SHOW_TIME_DLG = 4;

    /**
     * The content uses the given width with wrap-content height; a null hint keeps the layout's
     * own text.
     */
    public FlowRemindDialog(Context context, String hint, int width, int height,boolean first) {
        super(context,"waiting_cancel_dlg");
        this.mContext = context;
        this.dm = context.getResources().getDisplayMetrics();
        isFirst = first;
        View view= VViewInflate.inflate(context, R.layout.flow_remind_dialog, null);
        setContentView(view,new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        cancel =findViewById(R.id.cancel_btn);
        confirm = findViewById(R.id.confirm_btn);
        noRemindLy = findViewById(R.id.no_remind_ly);
        btnDutyConfirm = (ImageView) findViewById(R.id.iv_duty_confirm);
        // Later reminders hide the toggle row, so only the first reminder can be switched off from
        // this dialog.
        if(!isFirst){
            noRemindLy.setVisibility(View.GONE);
        }
        text = (TextView) findViewById(R.id.info_text);
        if(hint!=null){
            text.setText(hint);
        }

        initListener();
    }

    // 初始化监听器
    private void initListener() {
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancel();
                dismiss();
            }

        });


        // Flips isCheck; both branches do the same flip.
        noRemindLy.setOnClickListener(new View.OnClickListener() {//不再提醒
            @Override
            public void onClick(View v) {
                if(isCheck){
                    isCheck = !isCheck;
                    setCheck(isCheck);
                }else{
                    isCheck = !isCheck;
                    setCheck(isCheck);
                }
            }
        });
        // Runs at construction with isCheck false, which writes true to the matching reminder flag
        // right away.
        setCheck(isCheck);
    }
    public String getText() {
        return text.getText().toString().trim();
    }

    /**
     * Stores the inverse of the check: checked means no more reminders, so the flag becomes false.
     */
    public void setCheck(boolean isCheck){
        if(isCheck){
            btnDutyConfirm.setImageResource(R.drawable.event_checked);
        }else{
            btnDutyConfirm.setImageResource(R.drawable.event_unchecked);
        }
        if(isFirst){
            AppLib.getInstance().flowControlMgr.setFirstRemind(!isCheck);
        }else{
            AppLib.getInstance().flowControlMgr.setLevelRemind(!isCheck);
        }
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }

    public void setHint(String hint) {
        if(StringUtils.isEmpty(hint)){
            text.setHint("");
            return;
        }
        text.setHint(hint);
    }

    /**
     * Replaces the default cancel listener, so onCancel and dismiss no longer run unless the new
     * listener calls them.
     */
    public void setOnCancelListener(View.OnClickListener listener) {
      cancel.setOnClickListener(listener);
    }

    /**
     * Empty hook that the default cancel listener calls before dismiss; subclasses can override
     * it.
     */
    public void onCancel() {
    }


}
