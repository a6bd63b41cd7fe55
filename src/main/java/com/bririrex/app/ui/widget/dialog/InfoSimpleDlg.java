/*
 * Shows a message dialog with a cancel and a confirm button on top of VDialog, with several
 * constructors that differ in layout and in how they size the content height. Each constructor
 * inflates a layout, looks up its views, then calls initListen to wire the cancel button. show,
 * show(int) and dismiss run directly when called on the main thread and otherwise post a message
 * to uiHandler. setCancelButtonEnable and updateContentText always post. Both show paths first
 * call dismissDialog with the same tag this dialog passes to its super constructor.
 */
package com.bririrex.app.ui.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media.R;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VViewInflate;

@SuppressLint("InflateParams")
public class InfoSimpleDlg extends VDialog {

	private TextView			title;
	private TextView			cancel;
	private TextView			confirm;
	public TextView				text;
	private TextView			hint;
	private Button				btnOpenWechat;
	private TextView			note;
	private DisplayMetrics		dm;
	private TextView			firstTextTv;
	private TextView			secondTextTv;
	private VCallBack			cancelCallBack;
	private View				viewDialog;
	private Callback			callback;
	private boolean				isCancel;
	/**
	 * Message codes read by uiHandler; each one matches a public method that may be called from a
	 * background thread.
	 */
	private static final int	UPATE_TEXT		= 0;
	private static final int	UPATE_BUTTON	= 1;
	private static final int	DISMISS_DLG		= 2;
	private static final int	SHOW_DLG		= 3;
	private static final int	SHOW_TIME_DLG	= 4;
	private int					dlgWidth;
	private int					dlgHeight;
	public interface Callback {
		void onCancel();
	}
	/**
	 * Bound to the main looper, so every view change posted here runs on the UI thread whatever
	 * thread sent it; any exception thrown while handling a message is caught and dropped.
	 */
	private Handler				uiHandler		= new Handler(Looper.getMainLooper()) {
													@Override
													public void handleMessage(Message msg) {
														try {
															switch (msg.what) {
																case UPATE_TEXT:
																	// obj is the String passed to updateContentText.
																	text.setText((String) msg.obj);
																	break;
																case UPATE_BUTTON:
																	// obj is the Boolean boxed by setCancelButtonEnable.
																	cancel.setClickable((Boolean) msg.obj);
																	break;
																case DISMISS_DLG:
																	// Calls VDialog's dismiss directly, skipping this
																	// class's override, because the handler already runs
																	// on the main thread.
																	InfoSimpleDlg.super.dismiss();
																	break;
																case SHOW_DLG:
																	dismissDialog("waiting_cancel_dlg");
																	InfoSimpleDlg.super.show();
																	break;
																case SHOW_TIME_DLG:
																	dismissDialog("waiting_cancel_dlg");
																	// arg1 carries the time passed to show(int).
																	InfoSimpleDlg.super.show(msg.arg1);
																	break;
															}
														} catch (Exception e) {
															
														}
													}
	
												};
	public InfoSimpleDlg(Context context,String msg,int dialogWidth, int dailogHeight) {
		super(context,"waiting_cancel_dlg");
		dlgWidth = dialogWidth;
		dlgHeight = dailogHeight;
		dm = context.getResources().getDisplayMetrics();
		// getLayout can call getContext here because the super constructor has already run.
		setContentView(VViewInflate.inflate(context,getLayout(),null), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Lookups go through the dialog and only find views after setContentView has installed the
		// inflated layout.
		title = findViewById(R.id.title);
		cancel =  findViewById(com.fennera.peksunny.R.id.cancel_btn);
		confirm =  findViewById(com.fennera.peksunny.R.id.confirm_btn);
		text =  findViewById(com.fennera.peksunny.R.id.info_text);
		hint =  findViewById(com.fennera.peksunny.R.id.hint_text);
		text.setText(msg);
		// Lets a long message scroll inside the TextView instead of growing the dialog.
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		initListen();
	}
	
	/**
	 * The caller's layout must contain cancel_btn, because initListen sets a listener on it
	 * without a null check.
	 */
	public InfoSimpleDlg(Context context,@LayoutRes int layoutId,String msg) {
		super(context,"waiting_cancel_dlg");
		dm = context.getResources().getDisplayMetrics();
		setContentView(VViewInflate.inflate(context,layoutId,null), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		title = findViewById(R.id.title);
		cancel =  findViewById(com.fennera.peksunny.R.id.cancel_btn);
		confirm =  findViewById(com.fennera.peksunny.R.id.confirm_btn);
		text =  findViewById(com.fennera.peksunny.R.id.info_text);
		hint =  findViewById(com.fennera.peksunny.R.id.hint_text);
		text.setText(msg);
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		initListen();
	}
	
	public InfoSimpleDlg(Context context,String msg,int dialogWidth,boolean cancelDlg) {
		super(context,"waiting_cancel_dlg");
		dlgWidth = dialogWidth;
		dm = context.getResources().getDisplayMetrics();
		// Chooses only between the car and standard layouts, without getLayout's landscape check.
		setContentView(VViewInflate.inflate(context,
				GlobalConfig.isCarVersion() ? com.fennera.peksunny.R.layout.info_dialog_two_btn_car
						: com.fennera.peksunny.R.layout.info_dialog_two_btn,null), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		title = findViewById(R.id.title);
		cancel =  findViewById(com.fennera.peksunny.R.id.cancel_btn);
		confirm =  findViewById(com.fennera.peksunny.R.id.confirm_btn);
		text =  findViewById(com.fennera.peksunny.R.id.info_text);
		hint =  findViewById(com.fennera.peksunny.R.id.hint_text);
		text.setText(msg);
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		initListen();
	}
	
	public InfoSimpleDlg(Context context,SpannableStringBuilder msg,int lineNum) {
		super(context,"waiting_cancel_dlg");
		dm = context.getResources().getDisplayMetrics();
		// Views are found on viewDialog itself, because setContentView is called last, once the
		// height has been computed.
		viewDialog = VViewInflate.inflate(context,com.fennera.peksunny.R.layout.info_dialog_two_btn,null);
		int scextWidth = dm.widthPixels;
		int scextHeight = dm.heightPixels;
		// This local shadows the dlgHeight field, which stays unchanged. The base is 30% of the
		// longer screen side: 1080x1920 gives 576 in either orientation.
		int dlgHeight = (int) (scextHeight * 0.3);
		int everyLineHeight = 0;
		if (scextWidth > scextHeight) {
			dlgHeight = (int) (scextWidth * 0.3);
		}
		title = viewDialog.findViewById(R.id.title);
		cancel =  viewDialog.findViewById(com.fennera.peksunny.R.id.cancel_btn);
		confirm =  viewDialog.findViewById(com.fennera.peksunny.R.id.confirm_btn);
		text =  viewDialog.findViewById(com.fennera.peksunny.R.id.info_text);
		hint =  viewDialog.findViewById(com.fennera.peksunny.R.id.hint_text);
		text.setText(msg);
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Measuring with no constraints gives the confirm button's natural height before it is
		// attached to a window.
		confirm.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		int height = confirm.getMeasuredHeight();
		everyLineHeight = height;
		// Example with a measured height of 120 and a base of 576: lineNum 1 or 2 gives 576 + 180
		// = 756, and 3 gives 576 + 360 = 936. Any other value keeps 576.
		if (lineNum == 1 || lineNum == 2) {
			dlgHeight += (int)(height * 1.5);
		} else if (lineNum == 3) {
			dlgHeight += (everyLineHeight * 3);
		}

		setContentView(viewDialog, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dlgHeight));
		initListen();
	}

	/**
	 * Uses the two-text layout with no title or info_text. cancelStyle both hides the cancel
	 * button when 0 and picks the extra height below, where 0 adds nothing.
	 */
	public InfoSimpleDlg(Context context,String fristMsg,String secondMsg,int cancelStyle) {
		super(context,"waiting_cancel_dlg");
		dm = context.getResources().getDisplayMetrics();
		viewDialog = VViewInflate.inflate(context,com.fennera.peksunny.R.layout.info_dialog_two_style_tip_two_btn,null);
		int scextWidth = dm.widthPixels;
		int scextHeight = dm.heightPixels;
		int dlgHeight = (int) (scextHeight * 0.3);
		int everyLineHeight = 0;
		if (scextWidth > scextHeight) {
			dlgHeight = (int) (scextWidth * 0.3);
		}
		firstTextTv =  viewDialog.findViewById(com.fennera.peksunny.R.id.first_content);
		secondTextTv =  viewDialog.findViewById(com.fennera.peksunny.R.id.second_content);
		cancel =  viewDialog.findViewById(com.fennera.peksunny.R.id.cancel_btn);
		confirm =  viewDialog.findViewById(com.fennera.peksunny.R.id.confirm_btn);
		firstTextTv.setText(fristMsg);
		secondTextTv.setText(secondMsg);
		if(cancelStyle == 0){
			cancel.setVisibility(View.GONE);
			// The divider is hidden together with the cancel button, so no stray separator is
			// left.
			viewDialog.findViewById(com.fennera.peksunny.R.id.line).setVisibility(View.GONE);
		}
		confirm.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		int height = confirm.getMeasuredHeight();
		everyLineHeight = height;
		if (cancelStyle == 1 || cancelStyle == 2) {
			dlgHeight += (int)(height * 1.5);
		} else if (cancelStyle == 3) {
			dlgHeight += (everyLineHeight * 3);
		}

		setContentView(viewDialog, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dlgHeight));
		initListen();
	}
	/**
	 * Wraps the content height unless the measured height is more than half the screen height, in
	 * which case it is capped there.
	 */
	public InfoSimpleDlg(Context context,String msg, int dailogHeight) {
		super(context,"waiting_cancel_dlg");
		dm = context.getResources().getDisplayMetrics();
		viewDialog = VViewInflate.inflate(context,com.fennera.peksunny.R.layout.info_dialog_two_btn,null);
		int maxHeight = (int) (dm.heightPixels * 0.5);
		title = viewDialog.findViewById(R.id.title);
		cancel =  viewDialog.findViewById(com.fennera.peksunny.R.id.cancel_btn);
		confirm =  viewDialog.findViewById(com.fennera.peksunny.R.id.confirm_btn);
		text =  viewDialog.findViewById(com.fennera.peksunny.R.id.info_text);
		hint =  viewDialog.findViewById(com.fennera.peksunny.R.id.hint_text);
		// note is only found in this constructor, so setNoteText has no effect on dialogs built
		// any other way.
		note =  viewDialog.findViewById(com.fennera.peksunny.R.id.note_text);
		text.setText(msg);
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		confirm.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		int defaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Measures at most the screen width and unbounded height to get the layout's natural
		// height. On a 1920-pixel-tall screen, a natural 1100 becomes 960, while 700 stays
		// WRAP_CONTENT.
		viewDialog.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		if (viewDialog.getMeasuredHeight() > maxHeight) {
			defaultHeight = maxHeight;
		}
		setContentView(viewDialog, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
		initListen();
	}
	
	/**
	 * No message is set here; the text is filled in later through updateContentText or
	 * getMsgTextView.
	 */
	public InfoSimpleDlg(Context context,int dailogHeight) {
		super(context,"waiting_cancel_dlg");
		dm = context.getResources().getDisplayMetrics();
		int layout = GlobalConfig.isCarVersion() ? com.fennera.peksunny.R.layout.info_dialog_two_btn_car
				: com.fennera.peksunny.R.layout.info_dialog_two_btn;
		setContentView(VViewInflate.inflate(context,layout, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dailogHeight));
		title =  findViewById(R.id.title);
		cancel =  findViewById(com.fennera.peksunny.R.id.cancel_btn);
		confirm =  findViewById(com.fennera.peksunny.R.id.confirm_btn);
		text =  findViewById(com.fennera.peksunny.R.id.info_text);
		hint =  findViewById(com.fennera.peksunny.R.id.hint_text);
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		initListen();
	}
	
	/**
	 * The car version takes priority over orientation; otherwise landscape screens get the
	 * landscape two-button layout.
	 */
	private int getLayout() {
		int layout;
		if (GlobalConfig.isCarVersion()) {
			layout =  com.fennera.peksunny.R.layout.info_dialog_two_btn_car;
		} else {
			layout = DisplayUtils.isLandscapeScreen(getContext()) ? com.fennera.peksunny.R.layout.info_dialog_landscape_two_btn : com.fennera.peksunny.R.layout.info_dialog_two_btn;
		}
		return layout;
	}

	/**
	 * Only the cancel button is wired here; confirm has no listener until setConfirmListener or
	 * setOpenConfirmListener is called.
	 */
	private void initListen() {
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isCancel is set first, so onCancel and both callbacks already see isCancel()
				// return true. The dialog closes only after all of them return.
				isCancel = true;
				onCancel();
				if (cancelCallBack != null) {
					cancelCallBack.callBack(null);
				}
				if(callback!=null){
					callback.onCancel();
				}
				dismiss();
			}
		});
	}

	/**
	 * Empty hook that runs on a cancel-button click before the callbacks; subclasses can override
	 * it.
	 */
	public void onCancel(){
		
	}
	@Override
	public void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.dismiss();
		} else {
			Message msg = uiHandler.obtainMessage(DISMISS_DLG);
			uiHandler.sendMessage(msg);
		}
	}

	public TextView getMsgTextView() {
		return text != null ? text : null;
	}

	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * Back closes the dialog only when isBackCancel is set. Unlike the cancel button, it leaves
	 * isCancel false and skips onCancel and the Callback.
	 */
	@Override
	public void onBackPressed() {
		if (isBackCancel) {
			if (cancelCallBack != null) {
				cancelCallBack.callBack(null);
			}
			dismiss();
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setCancelBtnText(String text) {
		cancel.setText(text);
	}

	/**
	 * Always goes through the handler, even on the main thread, so the change applies after the
	 * current message finishes.
	 */
	public void setCancelButtonEnable(boolean value) {
		Message msg = uiHandler.obtainMessage(UPATE_BUTTON, value);
		uiHandler.sendMessage(msg);
	}

	public void setCancelCallBack(VCallBack cancelCallBack) {
		this.cancelCallBack = cancelCallBack;
	}

	/**
	 * The confirm width is changed on its existing params object whatever visible is, and
	 * setLayoutParams is not called, so the width applies when a later layout pass reads these
	 * params.
	 */
	public void setCancelVisible(boolean visible) {
		cancel.setVisibility(visible ? View.VISIBLE : View.GONE);
		ViewGroup.LayoutParams layoutParams = confirm.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	public void setConfirmBtnText(String text) {
		confirm.setText(text);
	}

	public void setConfirmListener(View.OnClickListener confirmListener) {
		confirm.setOnClickListener(confirmListener);
	}

	public void setContentTextCenter(boolean isCenter){
		if(isCenter && text != null){
			text.setGravity(Gravity.CENTER);
		}
	}
	
	public void setHintText(String hintStr) {
		hint.setVisibility(View.VISIBLE);
		hint.setText(hintStr);
	}

	/**
	 * Caps the message at 30% of the screen height so the update note below it stays on screen.
	 */
	public void setNoteText() {
		if (note != null) {
			dm = getContext().getResources().getDisplayMetrics();
			text.setMaxHeight((int) (dm.heightPixels * 0.3));
			note.setVisibility(View.VISIBLE);
			note.setText(com.fennera.peksunny.R.string.about_update_note);
		}
	}

	public void setOneButtonWrap() {
		cancel.setVisibility(View.GONE);
		// The cast requires confirm's parent to be a ConstraintLayout; otherwise it throws
		// ClassCastException.
		ConstraintLayout.LayoutParams layoutParams = ( ConstraintLayout.LayoutParams) confirm.getLayoutParams();
		layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
	}

	public void setOpenConfirmListener(View.OnClickListener openConfirmListener) {
		// The confirm button opens, as in InfoHintConfirmDlg.
		confirm.setOnClickListener(openConfirmListener);
	}

	public void setTileText(String hintStr) {
		title.setVisibility(View.VISIBLE);
		title.setText(hintStr);
	}

	public void setTitleBoldStyle(boolean bold) {
		title.getPaint().setFakeBoldText(bold);
	}

	@Override
	public void show() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismissDialog("waiting_cancel_dlg");
			super.show();
		} else {
			Message msg = uiHandler.obtainMessage(SHOW_DLG);
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	public void show(int time) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismissDialog("waiting_cancel_dlg");
			super.show(time);
		} else {
			Message msg = uiHandler.obtainMessage(SHOW_TIME_DLG);
			msg.arg1 = time;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Posted even from the main thread, so the new text appears after the current message
	 * finishes.
	 */
	public void updateContentText(String msg) {
		Message uiMsg = uiHandler.obtainMessage(UPATE_TEXT, msg);
		uiHandler.sendMessage(uiMsg);
	}

	/**
	 * viewDialog is set only by the three constructors that inflate into it; width is not read.
	 */
	public void updateDialogSize(int width, int height) {
		setContentView(viewDialog, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));
	}
}
