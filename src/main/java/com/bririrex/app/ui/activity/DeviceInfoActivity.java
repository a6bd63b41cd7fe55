/*
 * Shows a device's information: software version, version rows, running time and the list of past
 * logons. onCreate resolves the device from the uuid and bssid extras and binds the views.
 * initDisplay then shows either one version area or a main and sub camera pair, depending on
 * isAssociateByHardParent. On each onResume with devApiType 0, refreshLogonInfo runs in three
 * steps. onPreExecute fills in the last-logon text. The background step fetches logon records and
 * the run time while the device is connected. onPostExecute sizes and fills the list, toggles the
 * warning area and shows the run time. LogonAdapter reads the shared logonInfos field directly.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.LogonInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.car.SettingActionActivity;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VViewInflate;

import java.util.List;
import java.util.Locale;

public class DeviceInfoActivity extends SettingActionActivity {

	public static final String TAG = "DeviceInfoActivity";
	private Device			   device;
	private DeviceService      devService;
	private Context            context;
	/**
	 * Null until a query runs. It is replaced only in onPostExecute on the UI thread and is read
	 * directly by LogonAdapter.
	 */
	private List<LogonInfo>    logonInfos;
	private ImageView	       devLogoImg;//设备图片
	private TextView		   devRunTime;
	private TextView		   infoView;
	private View			   warnAreaHorLine;
	private View			   warnArea;
	private View 			   logOnArea;
	private ImageView		   logonExpand;
	private ListView		   logonlistView;
	private LogonAdapter	   logonAdapter;
	private LinearLayout       x2pVersionLayout;
	private TextView           x2pMainCameraNameTv;
	private TextView           x2pMainCameraVersTv;
	private TextView           x2pSubCamNameTv;
	private TextView           x2pSubCamVerTv;
	private ImageView          x2pSubCamStatusIv;
	private View               sysinfoLayout;//系统信息
	private View 			   timeLogonLine;

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

	/**
	 * Caches the two text views of one logon row.
	 */
	static class ViewHolder {
		TextView logonName;
		TextView logonDate;
	}
	
	/**
	 * Joins the device's own logon name and time with a newline, so devName "A" and logonTime "T"
	 * give "A\nT". It needs device.logonInfo to be non-null.
	 */
	private String getLastLogonInfo(){
		String info = null;
		LogonInfo logon= device.logonInfo;
        info = logon.devName;
		info += '\n';
		info += logon.logonTime;
		return info;
	}
	
	private void initDisplay(){
		if(!device.isAssociateByHardParent()){
			findViewById(R.id.version_area_lay).setVisibility(View.VISIBLE);
			x2pVersionLayout.setVisibility(View.GONE);
		} else
		{
			findViewById(R.id.version_area_lay).setVisibility(View.GONE);
			x2pVersionLayout.setVisibility(View.VISIBLE);
			x2pMainCameraNameTv.setText(VerConstant.getShowWifiName(device.ssid,device));
			x2pMainCameraVersTv.setText(device.version);
			// If there is no slave device, the sub-camera rows keep whatever the layout defines.
			Device subDevice = device.getSlaveDev();
			if(subDevice != null){
                // Falls back to the model when the sub device has an empty name.
                if (StringUtils.isEmpty(subDevice.deviceName)){
                    x2pSubCamNameTv.setText(subDevice.model);
                }else {
                    x2pSubCamNameTv.setText(subDevice.deviceName);
                }
				x2pSubCamVerTv.setText(subDevice.version);
				x2pSubCamStatusIv.setImageResource(subDevice.isOnLine ?
						R.drawable.comm_select_btn :R.drawable.comm_checkbox);
			}
		}
	}

	/**
	 * 刷新登录信息
	 */
	private void refreshLogonInfo(){
		// Anonymous task. Its fields carry the background results across to onPostExecute on the
		// UI thread.
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Void>() {
			private List<LogonInfo> fetchedInfos;
			private boolean queried;

			@Override
			protected Void doInBackground(Object... params) {
				// If the device is not connected, nothing is fetched, queried stays false and the
				// previous logonInfos are kept.
				if (device.isConnected) {
					fetchedInfos = devService.getLogonInfos(device);
					queried = true;
					// Its return value is unused. The run time shown later is read from
					// device.params.devRunTime.
					devService.queryDeviceRunTime(device);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// If a query did run, its result replaces the list even when it is null, which
				// skips the sizing block below.
				if (queried) {
					logonInfos = fetchedInfos;
					logonAdapter.notifyDataSetChanged();
				}
				if(logonInfos != null && logonInfos.size() > 0) {
					ViewGroup.LayoutParams layoutParams = logonlistView.getLayoutParams();
					int heightPx = getResources().getDimensionPixelSize(R.dimen.devinfo_logon_info_listitem_height);
					// The extra row height covers the header view, plus one pixel per record. For
					// example, a 40 px row height and 3 records give 40*4+3+7 = 170 px.
					layoutParams.height = heightPx * (logonInfos.size()+1) + logonInfos.size() + 7; //时间记录区+7px
					logonlistView.setLayoutParams(layoutParams);

					LogonInfo lastLogon = logonInfos.get(0);
					// The adapter is attached only once there are records, so the list has no
					// adapter until the first non-empty result.
					logonlistView.setAdapter(logonAdapter);
					logonAdapter.notifyDataSetChanged();
					// Shows the warning area when the newest record's imei differs from the
					// device's own logon imei. Both imei values must be non-null.
					if (!lastLogon.imei.equals(device.logonInfo.imei)) {

						warnAreaHorLine.setVisibility(View.VISIBLE);
						warnArea.setVisibility(View.VISIBLE);
					} else {

						warnAreaHorLine.setVisibility(View.GONE);
						warnArea.setVisibility(View.GONE);
					}
				}
				if(device.isConnected){
					// The run time is multiplied by 1000 before formatting, so 90 becomes 90000.
					String runtime = TimeUtils.formatDurationTime(device.params.devRunTime * 1000);
					devRunTime.setText(runtime);
				}else{
					devRunTime.setText(getString(R.string.comm_other_decice_not_connected1));
				}
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background step. The logon area appears only
				// for a connected device.
				if(device.isConnected){
					infoView.setText(getLastLogonInfo());
                    timeLogonLine.setVisibility(View.VISIBLE);
                    logOnArea.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	@Override
	public void adapterMultilingual() {
		super.adapterMultilingual();
		// Only the "ru" language shrinks the title font and sets a 28 px left margin.
		// restoreMultilingual undoes both.
		String language = Locale.getDefault().getLanguage();
		switch (language){
			case "ru":
				TextView titletv = (TextView) getSupportActionBar().getCustomView()
						.findViewById(androidx.media.R.id.title);
				titletv.setTextSize(DisplayUtils.dimenSp2sp(this, R.dimen.font_size_15));
				((RelativeLayout.LayoutParams)titletv.getLayoutParams()).leftMargin = 28;
				break;
			default:
				break;
		}
	}

	@Override
	public void restoreMultilingual() {
		super.restoreMultilingual();
		String language = Locale.getDefault().getLanguage();
		switch (language){
			case "ru":
				TextView titletv = (TextView) getSupportActionBar().getCustomView()
						.findViewById(androidx.media.R.id.title);
				titletv.setTextSize(DisplayUtils.dimenSp2sp(this, R.dimen.font_size_16));
				((RelativeLayout.LayoutParams)titletv.getLayoutParams()).leftMargin = 0;
				break;
			default:
				break;
		}
	}

	@Override
	public void backActionInner(boolean isFromUserAction) {
		super.backActionInner(isFromUserAction);
		// Finishes after the superclass has handled the back action.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Picks one of two layouts based on GlobalConfig. Later view lookups assume both layouts
		// contain these ids.
		setContentView(GlobalConfig.isVolvoVersion() ? R.layout.devinfo_activity_volvo_layout :R.layout.devinfo_activity_layout);
		if(!GlobalConfig.isVolvoPekSunnyVersion()) {
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		setActionBarTitle(getString(R.string.setting_title_device_info));
		setGestureEnable(true);
		context = this;
		devService = AppLib.getInstance().devMgr;

		String uuid = getIntent().getStringExtra("extra_uuid");
		String bssid = getIntent().getStringExtra("extra_bssid");

		device = devService.getDevByUuidAndBssid(uuid, bssid);
		sysinfoLayout = findViewById(R.id.sysinfo_layout);
		// A devApiType other than 0 hides system information, and onResume then skips the logon
		// refresh as well.
		if(device.devApiType != 0) {
			sysinfoLayout.setVisibility(View.GONE);
		}

		devLogoImg = (ImageView) findViewById(R.id.devinfo_logo_img);
		devRunTime = (TextView) findViewById(R.id.system_runing_time);
		timeLogonLine = findViewById(R.id.time_logon_arae_divider_img);
		logOnArea = findViewById(R.id.logon_area);
		infoView = (TextView) findViewById(R.id.login_info);
		warnAreaHorLine = findViewById(R.id.hor_line);
		warnArea = findViewById(R.id.warn_area);
		logonlistView = (ListView) findViewById(R.id.logon_list);
		logonlistView.setVerticalScrollBarEnabled(false);
		// The list starts hidden. Only the expand click below toggles it.
		logonlistView.setVisibility(View.GONE);
		x2pVersionLayout = (LinearLayout) findViewById(R.id.ll_x2p_version);
		x2pMainCameraNameTv = (TextView) findViewById(R.id.main_camera_name);
		x2pMainCameraVersTv = (TextView) findViewById(R.id.main_camera_version);
		x2pSubCamNameTv = (TextView) findViewById(R.id.sub_camera_name);
		x2pSubCamVerTv = (TextView) findViewById(R.id.sub_camera_version);
		x2pSubCamStatusIv = (ImageView) findViewById(R.id.sub_camera_status);
		logonExpand = (ImageView) findViewById(R.id.logon_detail);
		// The toggle is wired only when the layout shows the expand icon. The icon then follows
		// the list's new visibility.
		if (logonExpand.getVisibility() == View.VISIBLE) {
			findViewById(R.id.logon_detail_expand).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logonlistView.setVisibility(logonlistView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					logonExpand.setImageDrawable(getResources().getDrawable(logonlistView.getVisibility() == View.VISIBLE ? R.drawable.comm_expand_close1 : R.drawable.comm_expand_open1));
				}
			});
		}
		logonAdapter = new LogonAdapter();
		View headView = VViewInflate.inflate(context,GlobalConfig.isVolvoVersion() ? R.layout.devinfo_listitem_logon_head_volvo:R.layout.devinfo_listitem_logon_head, null);
		// The header is added here, before the adapter is attached later in onPostExecute.
		logonlistView.addHeaderView(headView);

		TextView videoSolutionText = (TextView) findViewById(R.id.device_software_version_text);
		videoSolutionText.setText(device.version);
		initDisplay();
		if (GlobalConfig.isVolvoVersion()) {
			findViewById(R.id.version_hotline_line).setVisibility(View.GONE);

			findViewById(R.id.hotline_area_lay).setVisibility(View.GONE);
			findViewById(R.id.hotline_email_line).setVisibility(View.GONE);
			findViewById(R.id.email_area_lay).setVisibility(View.GONE);
			findViewById(R.id.email_website_line).setVisibility(View.GONE);
			findViewById(R.id.website_area_lay).setVisibility(View.GONE);
		}
	}
	
	private class LogonAdapter extends BaseAdapter {
	
		@Override
		public int getCount() {
			// Returns 0 while logonInfos is null, so the list stays empty before the first query.
			return logonInfos == null ? 0 : logonInfos.size();
		}
	
		@Override
		public Object getItem(int position) {
			return logonInfos == null ? null : logonInfos.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = VViewInflate.inflate(context,R.layout.devinfo_listitem_logon_normal, null);
				
				vh = new ViewHolder();
				vh.logonName = (TextView) convertView.findViewById(R.id.logon_name_text);
				vh.logonDate = (TextView) convertView.findViewById(R.id.dev_date_text);
				
				
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// The position comes straight from the list, so this needs logonInfos to be non-null
			// whenever rows are bound.
			LogonInfo logoninfo = (LogonInfo) getItem(position);
			
			vh.logonName.setText(logoninfo.devName);
			vh.logonDate.setText(logoninfo.logonTime);

			return convertView;
		}
	
	}
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume, so returning to the screen reloads the logons and the run
		// time.
		if(device.devApiType == 0) {
			refreshLogonInfo();
		}
	}


}
