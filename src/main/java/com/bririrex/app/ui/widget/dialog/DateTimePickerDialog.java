/*
 * Offers a popup at the bottom of the screen with a date picker that starts at the moment of
 * construction and a 24-hour time picker. Every show variant funnels into show(), which posts a
 * message. The handler then dims the activity window, fires onShow and displays the popup at the
 * bottom of the decor view, ignoring any anchor or offsets. When the popup closes, onDismiss
 * copies the picker values into the fields, restores full window opacity and reports the values to
 * the change listener before the display listener. The popup registers itself as its own dismiss
 * listener and blocks replacing it.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.widget.WeakHandler;

/** 
 * Descripion:时间日期选择器
 */
public class DateTimePickerDialog extends PopupWindow implements PopupWindow.OnDismissListener {
    /**
     * Filled only in onDismiss; month follows DatePicker's zero-based months and sec is always 0.
     */
    private int year,month,day;
    private int hour,min,sec;

    private View showView;
    private Activity activity;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private static final int ID_HANDLER_SHOW = 6688;
    private OnDisplayListener listener;
    private OnDateTimeChangedListener dateTimeChangedListener;
    /**
     * Besides outside-touch handling, this also gates the 0.5 dimming on show and the 1.0 restore
     * on dismiss.
     */
    private boolean isOutsideTouchDismiss = true;
    private boolean backgroundAlphaEnable = true;
    
    public DateTimePickerDialog(Activity activity){
        this.activity = activity;
        setAnimationStyle(R.style.widget_dialog_bottom_style);
        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        showView = activity.getLayoutInflater().inflate(R.layout.date_time_pick_layout, null);
        datePicker = (DatePicker) showView.findViewById(R.id.datepicker);
        // The minimum is the construction moment, so earlier days can't be picked.
        datePicker.setMinDate(System.currentTimeMillis());
        timePicker = (TimePicker) showView.findViewById(R.id.timepicker);
        timePicker.setIs24HourView(true);

        setContentView(showView);
        // Calls the super version because the override below ignores its argument.
        super.setOnDismissListener(this);
    }


    /**
     * Changes the alpha of the whole activity window, not only the popup; does nothing when
     * backgroundAlphaEnable is false.
     */
    private void setBackgroundAlpha(float bgAlpha){
        if(!backgroundAlphaEnable){
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        activity.getWindow().setAttributes(lp);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public int getMeasuredHeight(){
        try {
            // Measures with no size limits to get the content's natural height, which can be asked
            // for before the popup is shown. If measuring throws, it falls back to the popup's set
            // height.
            showView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
            return showView.getMeasuredHeight();
        } catch (Exception e) {
            return super.getHeight();
        }
    }

    public int getMeasuredWidth(){
        try {
            showView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
            return showView.getMeasuredWidth();
        } catch (Exception e) {
            return super.getWidth();
        }
    }

    /**
     * Runs on every dismissal, so the change listener is called even when the user closes the
     * popup without touching the pickers.
     */
    @Override
    public void onDismiss() {
        year = datePicker.getYear();
        month = datePicker.getMonth();
        day = datePicker.getDayOfMonth();
        hour = timePicker.getCurrentHour();
        min = timePicker.getCurrentMinute();
        sec = 0;
        if(isOutsideTouchDismiss) {
            setBackgroundAlpha(1.0f);
        }
        if(dateTimeChangedListener!=null)
            dateTimeChangedListener.onDateTimeChanged(year, month, day, hour, min, sec);

        if(listener!=null)
            listener.onDismiss();
    }

    /**
     * If this is turned off while the window is dimmed, the restore on dismiss is skipped as well
     * and the window stays at 0.5.
     */
    public void setBackgroundAlphaEnable(boolean backgroundAlphaEnable) {
        this.backgroundAlphaEnable = backgroundAlphaEnable;
    }

    /**
     * 避免与onDismiss冲突
     **/
    @Deprecated
    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
    }

    public void setDateTimeChangedListener(OnDateTimeChangedListener dateTimeChangedListener) {
        this.dateTimeChangedListener = dateTimeChangedListener;
    }

    public void setOnDisplayListener(OnDisplayListener listener) {
        this.listener = listener;
    }

    /**
     * True lets outside touches reach the popup and sets a background drawable when none exists;
     * false clears the background.
     */
    public void setOutsideTouchDismiss(boolean outsideTouchDismiss) {
        isOutsideTouchDismiss = outsideTouchDismiss;
        if (isOutsideTouchDismiss){
            setOutsideTouchable(true);
            if (getBackground() == null) {
                setBackgroundDrawable( activity.getResources().getDrawable(R.drawable.comm_empty_inexist));
            }
        }else{
            setBackgroundDrawable(null);
        }
    }

    /**
     * Only ID_HANDLER_SHOW is handled; any other message is ignored.
     */
    private WeakHandler<DateTimePickerDialog> uiHandler = new WeakHandler<DateTimePickerDialog>(this) {
        @Override
        public void handleMessage(Message msg) {
            try {
                if(msg.what == ID_HANDLER_SHOW){
                    // Repeated show() calls before display are ignored here. An exception below
                    // undoes the dimming.
                    if(!isShowing()){
                        View parent = activity.getWindow().getDecorView();
                        if(isOutsideTouchDismiss) {
                            setBackgroundAlpha(0.5f);
                        }
                        if(listener!=null) {
                            listener.onShow();
                        }
                        // the overridden showAtLocation only posts a show message
                        DateTimePickerDialog.super.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                    }
                }
            } catch (Exception e) {
                if(isOutsideTouchDismiss) {
                    setBackgroundAlpha(1.0f);
                }
            }
        }
    };

    /**
     * The popup appears on a later pass of the handler's message loop, not before this returns.
     */
    public void show(){
        uiHandler.sendEmptyMessage(ID_HANDLER_SHOW);
    }

    /**
     * The anchor is ignored; the popup always opens at the bottom of the activity.
     */
    @Override
    public void showAsDropDown(View anchor) {
        show();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        show();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        show();
    }
    
    /**
     * Receives the values copied from the pickers in onDismiss.
     */
    public interface OnDateTimeChangedListener{
        void onDateTimeChanged(int year,int month,int day,
                                          int hour,int min,int sec);
    }
    public interface OnDisplayListener {
        void onShow();
        void onDismiss();
    }
}
