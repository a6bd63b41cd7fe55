/*
 * Builds the app's standard dialogs with sizes relative to the screen and wires the Wi-Fi settings
 * and mobile data reminder flows. Most factories use 80% of the screen's shorter side as width, so
 * a dialog keeps one width across rotation, and some switch to 60% of the width on car builds. The
 * Wi-Fi helpers create a confirm dialog and make back cancel it. On confirm they close it, open
 * the system Wi-Fi screen, and then either finish the activity or subscribe a callback to internet
 * changes. createFlowRemindDialog asks the flow control manager which reminder is due and returns
 * null when none is.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.flowcontrol.FlowControlService;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.ui.common.InternetSwitchPublisher;
import com.bririrex.app.ui.util.DeviceConnectUtils;

import java.util.List;

/**
 * Description: 对话框工具方法
 */
public class DialogUitls {
    // 创建确认对话框
    public static InfoSimpleDlg createConfirmDlg(Context context, String message) {
        // e.g. 1080x2340 portrait gives 864, and 1920x1080 landscape also gives 864.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int linWidth;
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
        }else {
            linWidth =(int)((float)dm.widthPixels*0.8);
        }
        // On car builds this overrides the rule above with 60% of the width in any orientation,
        // e.g. a width of 1920 gives 1152.
        if (GlobalConfig.isCarVersion()){
            linWidth=(int)((float)dm.widthPixels*0.6);
        }
        InfoSimpleDlg confirmDlg = new InfoSimpleDlg(context, message, linWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        return confirmDlg;
    }

    /**
     * 创建确认对话框 适用于长文本对话框
     * @param context
     * @param message
     * @return
     */
    public static InfoSimpleDlg createConfirmDlg2(Context context, String message) {
        // Height is 25% of the longer side, e.g. 1080x2340 gives 585, a fixed height instead of
        // wrap content.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int linWidth;
        int linHeight;
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
            linHeight = (int)((float)dm.widthPixels*0.25);
        }else {
            linWidth =(int)((float)dm.widthPixels*0.8);
            linHeight = (int)((float)dm.heightPixels*0.25);
        }
        InfoSimpleDlg confirmDlg = new InfoSimpleDlg(context, message, linWidth, linHeight);
        return confirmDlg;
    }

    public static InfoSimpleDlg createConfirmDlgAutoHeight(Context context, String message) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Always 80% of the current width, so in landscape this is wider than the other factories;
        // the true flag goes to InfoSimpleDlg.
        int linWidth =(int)((float)dm.widthPixels*0.8);
        InfoSimpleDlg confirmDlg = new InfoSimpleDlg(context, message, linWidth, true);
        return confirmDlg;
    }
    /**
     * 创建有自定义内容布局的确认对话框
     */
    public static InfoSimpleDlg createConfirmDlg(Context context, @LayoutRes int layoutId, String message) {
        // No sizing here; this goes straight to the InfoSimpleDlg constructor that takes a layout.
        InfoSimpleDlg confirmDlg = new InfoSimpleDlg(context, layoutId, message);
        return confirmDlg;
    }

    /**
     * 创建编辑提示框
     */
    public static InfoEditDlg createInfoEditDlg(Context context, String infoText) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int linWidth;
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
        }else {
            linWidth =(int)((float)dm.widthPixels*0.8);
        }
        InfoEditDlg infoDlg = new InfoEditDlg(context, infoText, linWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        return infoDlg;
    }

    /**
     * 创建编辑提示框(自动弹出手机键盘)
     */
    public static InfoEditDlg createInfoEditDlgAutoPopInputMethod(Context context, String infoText) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int linWidth;
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
        }else {
            linWidth =(int)((float)dm.widthPixels*0.8);
        }
        // Same width rule as createInfoEditDlg; differs only in the two trailing true flags.
        InfoEditDlg infoDlg = new InfoEditDlg(context, infoText, linWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true, true);

        return infoDlg;
    }

    /**
     * 创建编辑提示框(并且限制长度)
     */
    public static InfoEditDlg createInfoEditDlgWithLimit(Context context, String infoText) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int linWidth;
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
        }else {
            linWidth =(int)((float)dm.widthPixels*0.8);
        }
        // Same width rule as createInfoEditDlg, with one trailing true flag.
        InfoEditDlg infoDlg = new InfoEditDlg(context, infoText, linWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        return infoDlg;
    }

    /** 创建提示确认框 */
    public static InfoHintConfirmDlg createInfoHintDlg(Context context, String infoText) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int linWidth;
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
        }else {
            linWidth =(int)((float)dm.widthPixels*0.8);
        }
        if (GlobalConfig.isCarVersion()){
            linWidth=(int)((float)dm.widthPixels*0.6);
        }
        InfoHintConfirmDlg infoDlg = new InfoHintConfirmDlg(context, infoText, linWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        return infoDlg;
    }

    // 创建原因编辑提示框
    public static ReasonEditDlg createReasonEditDlg(Context context, List<String> reseons) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int linWidth;
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
        }else {
            linWidth =(int)((float)dm.widthPixels*0.8);
        }
        // Passes an empty string as the dialog text; the reasons list goes through as given.
        ReasonEditDlg remindConfirmDlg = new ReasonEditDlg(context, "", linWidth, ViewGroup.LayoutParams.WRAP_CONTENT, reseons);
        return remindConfirmDlg;
    }

    // 创建手机号编辑对话框
    public static PhoneEditDialog createPhoneEditDialog(Context context, String value) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width;
        if (dm.widthPixels>dm.heightPixels){
            width =(int)((float)dm.heightPixels*0.8);
        }else {
            width =(int)((float)dm.widthPixels*0.8);
        }
        // The third argument is passed as null.
        PhoneEditDialog dialog = new PhoneEditDialog(context, value, null, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static void showSettingWiFiDialog(Context context){
        // Keeps the current activity open after confirming.
        showSettingWiFiDialog(context,false);
    }

    //前往设置进行系统wifi设置
    public static void showSettingWiFiDialog(final Context context,final boolean backCloseActivity){
        // Confirm closes the dialog and opens the system Wi-Fi screen whatever that call returns.
        // It then finishes the context only when backCloseActivity is true and the context is an
        // Activity.
        final InfoSimpleDlg dialog = createConfirmDlg(context, context.getString(R.string.tips_go_setting_wifi_dialog_conent));
        dialog.isBackCancel = true;
        dialog.setConfirmBtnText(context.getString(R.string.h265_warn_setting));
        dialog.setConfirmListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                DeviceConnectUtils.tryOpenSystemWifiView();
                if(backCloseActivity){
                    if (context instanceof Activity) {
                        ((Activity)context).finish();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * The callback is subscribed only when opening the Wi-Fi screen returns true, and cancelling
     * finishes the activity. The cancel callback type is com.bririrex.app.sdk.common.VCallBack, a
     * different interface from the imported VCallBack parameter.
     */
    public static void showSettingWiFiDialog(final Activity activity, final VCallBack callBack){
        final InfoSimpleDlg dialog = createConfirmDlg(activity, activity.getString(R.string.tips_go_setting_wifi_dialog_conent));
        dialog.isBackCancel = true;
        dialog.setConfirmBtnText(activity.getString(R.string.h265_warn_setting));
        dialog.setConfirmListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                boolean ret = DeviceConnectUtils.tryOpenSystemWifiView();
                if(ret){
                    InternetSwitchPublisher.getInstance().subscribe(activity,callBack);
                }
            }
        });
        dialog.setCancelCallBack(new com.bririrex.app.sdk.common.VCallBack() {
            @Override
            public Object callBack(Object value) {
                activity.finish();
                return null;
            }
        });
        dialog.show();
    }

    /**
     * 创建有自定义内容布局的对话框
     */
    public static InfoSimpleDlg showSettingWiFiDialogHaveContent(Context context, @LayoutRes int layoutId, String message) {
        // Returns without a confirm listener and without showing, so the caller must set both up.
        InfoSimpleDlg dialog = createConfirmDlg(context, layoutId, message);
        dialog.isBackCancel = true;
        dialog.setConfirmBtnText(context.getString(R.string.h265_warn_setting));
        return dialog;
    }

    //前往设置进行系统wifi设置
    public static void showSettingWiFiDialogHaveContent(final Context context,String content,final boolean backCloseActivity){
        final InfoSimpleDlg dialog = createConfirmDlg(context, content);
        dialog.isBackCancel = true;
        dialog.setConfirmBtnText(context.getString(R.string.h265_warn_setting));
        dialog.setConfirmListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                DeviceConnectUtils.tryOpenSystemWifiView();
                if(backCloseActivity){
                    if (context instanceof Activity) {
                        ((Activity)context).finish();
                    }
                }
            }
        });
        // Cancel here only closes the dialog, whereas the Activity variant finishes the activity.
        dialog.setCancelCallBack(new com.bririrex.app.sdk.common.VCallBack() {
            @Override
            public Object callBack(Object value) {
                dialog.dismiss();
                return null;
            }
        });
        dialog.show();
    }



    /**
     * Works like the Activity variant of showSettingWiFiDialog but uses the internet prompt text
     * and sets no cancel callback, so cancelling leaves the activity open.
     */
    public static void showSettingInternetWiFiDialog(final Activity activity, final VCallBack callBack){
        final InfoSimpleDlg dialog = createConfirmDlg(activity, activity.getString(R.string.tips_go_setting_wifi_internet_dialog_conent));
        dialog.isBackCancel = true;
        dialog.setConfirmBtnText(activity.getString(R.string.h265_warn_setting));
        dialog.setConfirmListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                boolean ret = DeviceConnectUtils.tryOpenSystemWifiView();
                if(ret){
                    InternetSwitchPublisher.getInstance().subscribe(activity,callBack);
                }
            }
        });
        dialog.show();
    }

    /**
     * 创建每日签到对话框
     */
    public static DailyLoginDlg createDailLoginDlg(Context context) {
        // Not shown yet; callers fill it with updateLoginView and then call show.
        DailyLoginDlg dailyLoginDlg =new DailyLoginDlg(context);
        return dailyLoginDlg;
    }

    /**
     * 流量提醒对话框
     */
    public static FlowRemindDialog createFlowRemindDialog(Context context, boolean longRemind) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int linWidth;
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
        }else {
            linWidth =(int)((float)dm.widthPixels*0.8);
        }
        // With longRemind only the level reminder is checked; otherwise the first reminder takes
        // priority over the level reminder. The last constructor argument tells FlowRemindDialog
        // whether it is the first reminder, which decides the toggle row and which flag it writes.
        if(longRemind){
            if (AppLib.getInstance().flowControlMgr.isLevelRemind(true)) {
                //提醒用户，累积使用的流量
                String flowTextLevel = String.format(context.getString(R.string.flow_remind_level), FlowControlService.getFlowText(AppLib.getInstance().flowControlMgr.getTotalMobileDataFromStart()));
                FlowRemindDialog remindConfirmDlg = new FlowRemindDialog(context, flowTextLevel,  linWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                return remindConfirmDlg;
            }
        }else {
            //第一次提醒
            if (AppLib.getInstance().flowControlMgr.isFirstRemind()) {
                String flowTextFirst = context.getString(R.string.flow_remind_first);
                FlowRemindDialog remindConfirmDlg = new FlowRemindDialog(context, flowTextFirst, linWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                return remindConfirmDlg;
            }else if (AppLib.getInstance().flowControlMgr.isLevelRemind(true)) {
                //提醒用户，累积使用的流量
                String flowTextLevel = String.format(context.getString(R.string.flow_remind_level), FlowControlService.getFlowText(AppLib.getInstance().flowControlMgr.getTotalMobileDataFromStart()));
                FlowRemindDialog remindConfirmDlg = new FlowRemindDialog(context, flowTextLevel,  linWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                return remindConfirmDlg;
            }
        }
        // Null when no reminder is due, so callers must check before showing.
        return null;
    }
}
