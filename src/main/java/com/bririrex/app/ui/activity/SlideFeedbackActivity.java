/*
 * Collects free-text feedback and submits it, with or without the app log attached. The log check
 * row keeps its on/off state in the check button's view tag, and the commit button's look follows
 * whether the edit area holds text. On commit, blank input is rejected. With no user or the log
 * unchecked, the text goes through a login check and a background submit; otherwise the text and
 * log go to the upload service, whose listener drives a waiting dialog. Each path closes the
 * screen only on success.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.usermgr.listener.ISvrUploadListener;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;

/**
 * 意见反馈
 *
 */
public class SlideFeedbackActivity extends AbsActionbarActivity {

	public static final String TAG = "SlideFeedbackActivity";
	
	/** 反馈编辑区域 */
	private EmojiconEditText editArea;
	/** 日志选中状态按钮 */
	private ImageView logCheckBtn;
	/** 日志选中提示 */
	private TextView logCheckText;
	/** 提交按钮 */
	private TextView commitBtn;
	
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard starts hidden, and hideKeyboard closes it again before submitting.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The title is set without a null check, so this relies on the theme supplying a support
		// action bar.
		ActionBar bar = getSupportActionBar();
		bar.setTitle(R.string.activity_title_feedback);

		//加载布局
		setContentView(R.layout.slide_activity_feedback_layout);
		setGestureEnable(true);

		editArea = (EmojiconEditText) findViewById(R.id.content_edit_area_edit);
		logCheckBtn = (ImageView) findViewById(R.id.log_check_btn);
		logCheckText = (TextView) findViewById(R.id.log_check_text);
		commitBtn = (TextView) findViewById(R.id.commit_btn);

		//子控制初始化
		logCheckBtn.setTag(false);

		// The tag was set to false just before this, because the click handler and sendContent
		// cast it straight to Boolean, and a null tag there would throw.
		initListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 事件初始化
	 */
	private void initListener() {
		editArea.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Only restyles the button. Commit still runs with an empty edit area, and
				// sendContent rejects blank text itself.
				if(s.length() > 0) {
					commitBtn.setBackgroundResource(R.drawable.feedback_sel_commit_btn);
					commitBtn.setTextColor(getResources().getColor(R.color.comm_text_color_white));
				} else {
					commitBtn.setBackgroundResource(R.drawable.feedback_commit_btn_disenable);
					commitBtn.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.log_check_layout:
						// Flips the stored Boolean and swaps the icon and label colour to match,
						// so the tag alone holds the checkbox state.
						if((Boolean) logCheckBtn.getTag()) {
							logCheckBtn.setTag(false);
							logCheckBtn.setImageResource(R.drawable.feedback_log_check_off);
							logCheckText.setTextColor(getResources().getColor(R.color.comm_edit_hint_color));
						} else {
							logCheckBtn.setTag(true);
							logCheckBtn.setImageResource(R.drawable.feedback_log_check_on);
							logCheckText.setTextColor(getResources().getColor(R.color.comm_text_color_black));
						}
						break;
					case R.id.commit_btn:
						sendContent();
						break;
				}
			}
		};

		findViewById(R.id.log_check_layout).setOnClickListener(listener);
		commitBtn.setOnClickListener(listener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem ite) {
		switch (ite.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(ite);
		}
	}

	/**
	 * 内容正确性检查
	 */
	private void sendContent() {
		hideKeyboard();

		String content = editArea.getString();
		// Whitespace is stripped before the emptiness test, so text made only of spaces or line
		// breaks counts as blank.
		if (StringUtils.isEmpty(StringUtils.replaceBlank(content))) {
			VToast.makeShort(R.string.comm_msg_input_cannot_blank);
			return;
		}
		boolean logCheckSele = (Boolean)logCheckBtn.getTag();
		// A log upload needs both a logged-in user and the log box ticked; in every other case
		// only the text is sent.
		if (accountService.getUser() == null || !logCheckSele) {
			submitFeedback(content);
			return;
		}
		submitLogFile(content, new ISvrUploadListener() {
			WaitingDialog waitingDialog = null;
			@Override
			public void onStart(Object who) {
				waitingDialog = WaitingDialog.createGeneralDialog(SlideFeedbackActivity.this,
						getResources().getString(R.string.user_feedback_submitting));
				waitingDialog.show(40);
			}

			@Override
			public void onUploadSize(Object who) {

			}

			@Override
			public void onFinish(Object who) {
				if (waitingDialog != null) {
					waitingDialog.dismiss();
					waitingDialog = null;
				}
				VToast.makeShort(R.string.user_feedback_ok);
				finish();
			}

			@Override
			public void onUpError(Object who, Exception e) {
				// On error the dialog closes but the screen stays open, so the user can submit
				// again.
				if (waitingDialog != null) {
					waitingDialog.dismiss();
					waitingDialog = null;
				}
				VToast.makeShort(R.string.user_feedback_failed);
			}
		});
	}

	public void submitFeedback(String content) {
		// The background submit starts only after the login check reports success.
		ServerUiUtils.checkLogonAndDoSomething(this, new ServerUiUtils.AfterLogonOperation() {
			@Override
			public void doAfterLogonSuccess() {
				AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void,Integer>() {

					WaitingDialog waitingDialog = null;
					@Override
					protected Integer doInBackground(Object... params) {
						return AppLib.getInstance().fbserver.submitFeedback(content);
					}

					@Override
					protected void onPreExecute() {
						waitingDialog = WaitingDialog.createGeneralDialog(SlideFeedbackActivity.this,
								getResources().getString(R.string.user_feedback_submitting));
						waitingDialog.show(10);
					}

					@Override
					protected void onPostExecute(Integer result) {
						if (waitingDialog != null) {
							waitingDialog.dismiss();
							waitingDialog = null;
						}
						// A result code of 0 counts as success and closes the screen; any other
						// code shows the failure toast and keeps the entered text.
						if (result == 0) {
							VToast.makeShort(R.string.user_feedback_ok);
							SlideFeedbackActivity.this.finish();
						} else {
							VToast.makeShort(R.string.user_feedback_failed);
						}
					}
				};

				SystemUtils.asyncTaskExec(task);
			}
		});
	}

	/**
	 * Hands the text and listener to the feedback server; the listener's callbacks, not this
	 * method, decide when the screen closes.
	 */
	public void submitLogFile(String content, ISvrUploadListener listener) {
		AppLib.getInstance().fbserver.submitLogFile(content, listener);
	}

	private void hideKeyboard() {
		imm.hideSoftInputFromWindow(editArea.getWindowToken(), 0);
	}

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

}
