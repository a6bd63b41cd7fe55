/*
 * Edits a device's S3 upload settings: bucket, access keys, a sync time zone and a daily sync
 * time. On each resume, the current settings are fetched from the device in the background and
 * filled into the form. On confirm, the form is checked, converted and sent in the background. If
 * the camera Wi-Fi is not connected yet, the network is activated first. The device is looked up
 * once in onCreate from the uuid and bssid extras, and both the load and save tasks use it. Sync
 * time travels as a string of minutes after midnight.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.S3AuthInfo;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.util.TimeZone;

public class AwsS3Activity extends AbsActionbarActivity {
	private static final String TAG = "AwsS3Activity";
	/**
	 * Whatever the uuid and bssid lookup returns is passed unchanged to the load and save calls.
	 */
	private Device device;
	private EditText bucketET;
	private EditText accessKeyET;
	private EditText secrectAcessKeyET;
	private Spinner syncTimeZoneSpinner;
	private EditText syncTimeHourET;
	private EditText syncTimeMinET;
	private TextView confirmButton;


	@Override
	protected boolean isConnectedApCamera() {
		return true;
	}
	
	/**
	 * Returns the id's position in TimeZone.getAvailableIDs(), the same array the spinner shows,
	 * so the index maps to a spinner row. An empty id falls back to the default zone. Matching
	 * ignores case, and no match gives 0, the first row.
	 */
	private int getTimezoneIndex(String timezoneId) {
		
		if(StringUtils.isEmpty(timezoneId))
			timezoneId=TimeZone.getDefault().getID();
		
		int index=0;
		String[] times = TimeZone.getAvailableIDs();
		for(;index<times.length;index++) {
			if(times[index].equalsIgnoreCase(timezoneId)) {
				return index;
			}
		}
		return 0;
	}
	
	private void initListener() {
		confirmButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveS3Auth();
			}
		});
	}

	private void save(final S3AuthInfo authInfo) {
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
			// Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI
			// thread around the background call.
			WaitingDialog loadingDialog = null;
			@Override
			protected Integer doInBackground(Object... arg0) {
				RspMsg rspMsg = AppLib.getInstance().devMgr.awsS3AuthSet(device, authInfo);
				return rspMsg.faultNo;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (null != loadingDialog) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}

				// A faultNo of 0 means success and closes the screen. Any other value keeps the
				// form open so the user can retry.
				if (result == 0) {
					VToast.makeLong(R.string.s3_auth_save_success);
					finish();
				}
				else {
					VToast.makeLong(R.string.s3_auth_save_failed);
				}
			}

			@Override
			protected void onPreExecute() {
				loadingDialog=WaitingDialog.createGeneralDialog(AwsS3Activity.this, getResources().getString(R.string.s3_auth_saving));
				loadingDialog.show(10);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.setting_lable_device_awss3);
		Intent intent = getIntent();
		String uuid = intent.getStringExtra("extra_uuid");
		String bssid = intent.getStringExtra("extra_bssid");
		device = AppLib.getInstance().devMgr.getDevByUuidAndBssid(uuid, bssid);
		setContentView(R.layout.aws_s3_activity_layout);
		//设置activity的背景为透明的
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		bucketET = (EditText) findViewById(R.id.bucket_text);
		accessKeyET = (EditText) findViewById(R.id.access_key_text);
		secrectAcessKeyET = (EditText) findViewById(R.id.secret_access_key_text);
		// The rows come from the same available-ID array that getTimezoneIndex searches, which
		// keeps spinner positions and search indexes aligned.
		ArrayAdapter<String> timeZoneSpinnerAdapter = new ArrayAdapter<String>(this,
				R.layout.comm_spinner_simple_item, TimeZone.getAvailableIDs());
		timeZoneSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		syncTimeZoneSpinner = (Spinner) findViewById(R.id.sync_timezone_spinner);
		syncTimeZoneSpinner.setAdapter(timeZoneSpinnerAdapter);
		syncTimeHourET = (EditText) findViewById(R.id.sync_time_hour_text);
		syncTimeMinET = (EditText) findViewById(R.id.sync_time_min_text);
		confirmButton=(TextView) findViewById(R.id.confirm_button);
		initListener();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen reloads from the device and
		// overwrites unsaved edits. Only a faultNo of 0 fills the form.
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, RspMsg>() {
			@Override
			protected RspMsg doInBackground(Object... arg0) {
				return AppLib.getInstance().devMgr.awsS3AuthGet(device);
			}

			@Override
			protected void onPostExecute(RspMsg result) {
				if (result.faultNo == 0) {
					S3AuthInfo authInfo = (S3AuthInfo) result.cusObj;
					bucketET.setText(authInfo.bucket);
					accessKeyET.setText(authInfo.accessKey);
					secrectAcessKeyET.setText(authInfo.secretAccessKey);
					syncTimeZoneSpinner.setSelection(getTimezoneIndex(authInfo.syncTimeZoneId));
					try {
						// For "510": 510/60 = 8 hours and 510%60 = 30 minutes. Text that is not a
						// number is logged, and the time fields stay as they were, while the
						// fields above are already filled.
						int syncTime = Integer.parseInt(authInfo.syncTime);
						int syncTimeHour = syncTime / 60;
						int syncTimeMin = syncTime % 60;
						syncTimeHourET.setText(String.valueOf(syncTimeHour));
						syncTimeMinET.setText(String.valueOf(syncTimeMin));
						
					}
					catch (Exception e) {
						VLog.e(TAG, e);
					}
				}
			}
		});
	}

	protected void saveS3Auth() {
		final S3AuthInfo authInfo=new S3AuthInfo();
		authInfo.bucket = bucketET.getText().toString();
		authInfo.accessKey = accessKeyET.getText().toString();
		authInfo.secretAccessKey = secrectAcessKeyET.getText().toString();
		// 保存时区偏移值和时区id
		TimeZone zone = TimeZone.getTimeZone((String) syncTimeZoneSpinner.getSelectedItem());
		authInfo.syncTimeZone = zone.getRawOffset();
		authInfo.syncTimeZoneId = (String) syncTimeZoneSpinner.getSelectedItem();
		try {
			int syncTimeHour = Integer.parseInt(syncTimeHourET.getText().toString());
			
			// Hours are checked before minutes are parsed. Out-of-range input shows a hint and
			// returns without saving.
			if (syncTimeHour > 23 || syncTimeHour < 0) {
				VToast.makeLong(R.string.s3_auth_time_hour_info);
				return;
			}

			int syncTimeMin = Integer.parseInt(syncTimeMinET.getText().toString());

			if (syncTimeMin > 59 || syncTimeMin < 0) {
				VToast.makeLong(R.string.s3_auth_time_min_info);
				return;
			}

			// For 8 hours and 30 minutes: 8*60+30 stores "510".
			authInfo.syncTime = String.valueOf(syncTimeHour * 60 + syncTimeMin);
		}
		catch (Exception e) {
			VToast.makeLong(R.string.s3_auth_time_invalid_info);
			VLog.e(TAG, e);
			return;
		}
		

		// Without a camera Wi-Fi connection, the save waits for network activation, and the
		// callback decides whether it goes ahead.
		if (!CameraWifiChecker.isCameraWifiConnected(device)) {
			DlgCallBack dlgCallBack = new DlgCallBack() {
				@Override
				public boolean numCallBack(Object object, boolean checkboxSatute) {
					int returnNumType = ((Integer) object).intValue();
					// A nonzero result code, or an activity no longer shown, returns without
					// saving.
					if (returnNumType != 0 || !isActivityShow()) {
						return true;
					}

					if (returnNumType == 0) {
						save(authInfo);
					}
					else {
						VToast.makeShort(R.string.device_conncet_failed);
					}
					return true;
				}

				@Override
				public void isCancel() {
				}
			};

			NetworkUtils.doNetworkActivate(this, device, dlgCallBack, true);
		}
		else {
			save(authInfo);
		}
	}
}
