/*
 * Lets the user upload a stored failure log, kept in VParams under "etc_error_log_tagstring", to a
 * server. On creation the activity registers for message 265481 and runs queryETCErrorLog, which
 * enables the submit button when a log is stored. Tapping submit asks for confirmation, then hands
 * submitLog to NetworkUtils.doInternetActivate as a callback. submitLog builds a VTask that logs
 * in for a bearer token and posts selected fields of the log. On success it clears the stored log
 * and sends message 265481, which comes back through msgArrival and reruns queryETCErrorLog.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ETCTransactionFailureSubmitActivity extends AbsActionbarActivity{
	private static final String TAG = "ETCTransactionFailureSubmitActivity";

	// The setting standin.server.url (a stand-in server on this machine) replaces the host.
	private static final String URL_HOST = System.getProperty("standin.server.url", "http://api.host.example:14585");
	private static final String URL_LOGIN = URL_HOST + "/login";
	private static final String URL_SUBMIT = URL_HOST + "/device/v1/errorLogs";

	/**
	 * Log JSON text captured by queryETCErrorLog; the upload parses it, so a log has to be loaded
	 * before submitting.
	 */
	private String logStr;
	private TextView submitTv;
	private WaitingDialog waitingDialog;

	/**
	 * Posts a JSON login body and returns the "data" string only when the status is HTTP 200 and
	 * the body has "success" true; any other outcome returns null. A 200 reply whose body is not
	 * JSON throws JSONException to the caller. It is called only from doBackground, so the
	 * blocking request stays off the UI thread.
	 */
	private String getToken()throws JSONException {
		String rsp = null;
		int code = 0;
		HttpRequest httpRequest = HttpRequest.post(URL_LOGIN);
		httpRequest.contentType("application/json");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("username", "YOUR_USERNAME");
		jsonObject.put("password", "YOUR_PASSWORD");
		String param = jsonObject.toString();
		httpRequest.send(param);
		code = httpRequest.code();
		rsp = httpRequest.body();
		// credentials and token are not logged
		VLog.v(TAG, String.format("url:%s|code:%s", URL_LOGIN, code));
		if (code == HttpURLConnection.HTTP_OK) {
			JSONObject jsonRsp = new JSONObject(rsp);
			if (jsonRsp.optBoolean("success")){
				return jsonRsp.optString("data");
			}
		}
		return null;
	}

	/**
	 * submitLog is started from the callback rather than directly, so the upload waits until
	 * NetworkUtils.doInternetActivate calls back.
	 */
	private void handleNetwork(){
		NetworkUtils.doInternetActivate(this,new VCallBack() {
			@Override
			public Object callBack(Object wcbInfo) {
				submitLog();
				return null;
			}
		});
	}

	/**
	 * The assignment inside the condition runs whenever the param is a String, so logStr becomes
	 * "" once the stored log is cleared. The button is only ever enabled here; after a successful
	 * upload, doPost disables it.
	 */
	private void queryETCErrorLog(){
		Object etcErrortag = VParams.getParam("etc_error_log_tagstring","");
		if (etcErrortag instanceof String && !TextUtils.isEmpty(logStr=(String)etcErrortag)){
			submitTv.setEnabled(true);
		}
	}

	private void submitLog(){
		// The waiting dialog is created once and reused by later submits.
		if (waitingDialog == null){
			waitingDialog = WaitingDialog.createGeneralDialog(this,getString(R.string.comm_waiting));
		}
		new VTask<Object, Boolean>() {

			@Override
			protected void doPre() {
				super.doPre();
				waitingDialog.show();
			}

			@Override
			protected Boolean doBackground(Object p) {
				String rsp = null;
				int code = 0;
				try {
					// A null or empty token skips the upload and falls through to FALSE.
					String token = getToken();
					if (!TextUtils.isEmpty(token)) {
						HttpRequest httpRequest = HttpRequest.post(URL_SUBMIT);
						httpRequest.contentType("application/json");
						httpRequest.header("Authorization","Bearer "+token);
						// A null or malformed logStr throws here; the Throwable catch below turns
						// that into FALSE.
						JSONObject basicLogJson = new JSONObject(logStr);
						// The request body copies just these fields. optString puts "" for a
						// missing key, and a missing "errorLogs" array gives null, which put
						// leaves out of the body.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("obuType",basicLogJson.optString("obuType"));
						jsonObject.put("obuMacId",basicLogJson.optString("obuMacId"));
						jsonObject.put("obuSn",basicLogJson.optString("obuSn"));
						jsonObject.put("plateNo",basicLogJson.optString("plateNo"));
						// uploadTime is the time of sending, not the time the log was recorded.
						jsonObject.put("uploadTime",TimeUtils.formatFull(System.currentTimeMillis(),true));
						jsonObject.put("errorLogs",basicLogJson.optJSONArray("errorLogs"));
						String param = jsonObject.toString();
						httpRequest.send(param);
						code = httpRequest.code();
						rsp = httpRequest.body();
						VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s", URL_SUBMIT, param, rsp+code));
						if (code == HttpURLConnection.HTTP_OK) {
							JSONObject jsonRsp = new JSONObject(rsp);
							if (jsonRsp.optBoolean("success")){
								// The stored log is cleared before the notification, so the
								// queryETCErrorLog it triggers reads "" and leaves the button
								// alone.
								VParams.putParam("etc_error_log_tagstring","");
								AppLib.getInstance().devMgr.notifyMessage(265481, null);
								return Boolean.TRUE;
							}
						}
					}
				}catch (Throwable t){
					VLog.e(TAG,"submitLog:"+t);
				}
				return Boolean.FALSE;
			}

			@Override
			protected void doPost(Boolean isSuccess) {
				waitingDialog.dismiss();
				submitTv.setEnabled(!isSuccess);
				InfoSimpleDlg infoSimpleDlg = DialogUitls.createConfirmDlg(getContext(), getString(isSuccess? R.string.etc_v2_upload_success:R.string.etc_v2_upload_fail));
				// The result dialog has only a confirm button, and it just closes the dialog.
				infoSimpleDlg.setCancelVisible(false);
				infoSimpleDlg.setConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						infoSimpleDlg.dismiss();
					}
				});
				infoSimpleDlg.show();
			}
		};
	}

	@Override
	public boolean msgArrival(int msgId, Object msgData) {
		switch (msgId) {
			case 265481:
				runOnUi(new Runnable() {
					@Override
					public void run() {
						queryETCErrorLog();
					}
				});
				break;
		}
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_etc_transaction_failure_submit);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.mine_setting_feedback));
		actionBar.setDisplayHomeAsUpEnabled(true);
		submitTv = findViewById(R.id.tv_submit);
		submitTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final InfoSimpleDlg infoSimpleDlg = DialogUitls.createConfirmDlg(getContext(),getString(R.string.etc_v2_submit_error_log_tip));
				infoSimpleDlg.setConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						infoSimpleDlg.dismiss();
						handleNetwork();
					}
				});
				infoSimpleDlg.show();
			}
		});
		// Registration here is paired with unRegister in onDestroy.
		AppLib.getInstance().devMgr.register(265481, this);
		queryETCErrorLog();
	}

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

	@Override
	protected void onDestroy() {
		AppLib.getInstance().devMgr.unRegister(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
