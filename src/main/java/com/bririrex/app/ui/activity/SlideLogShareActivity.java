/*
 * Lets the user share camera logs from a settings screen. Tapping the commit button opens a
 * consent dialog; agreeing checks for a connected device, and with one present prepareLogZip is
 * called, otherwise a failure notice appears. prepareLogZip builds a VTask whose background step
 * downloads the camera logs synchronously and packs them into a zip, and whose post step either
 * hands the zip to the system share sheet or shows the same failure notice. All dialogs are built
 * through DialogUitls on this activity.
 */
package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.car.SettingActionActivity;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.io.File;
import java.util.Locale;

/**
 * 
 *   侧滑日志
 **/

public class SlideLogShareActivity extends SettingActionActivity {

	public static final String TAG = SlideLogShareActivity.class.getSimpleName();
	
	/** 判断是否已经连接设备，再进行日志的分享 **/
	private void checkDeviceConnected(){
		// The device comes from the device manager's current connection; null means no device is
		// connected, which is reported the same way as a failed log capture.
		Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
		if(dev != null){
			prepareLogZip(dev);
		} else{
			showDeviceLogFailDialog();
		}
	}
	
	private void initListener(){
		View.OnClickListener vcl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int vId = v.getId();
				if(vId == R.id.commit_btn){
					sendContent();
				}
			}
		};
		// Only the commit button is wired; the listener ignores any other view id.
		findViewById(R.id.commit_btn).setOnClickListener(vcl);
	}
	
	/**
	 * 下载相机日志并生成日志压缩包，然后通过系统分享
	 */
	private void prepareLogZip(final Device dev) {

		new VTask<Object,File>(){

			@Override
			protected void doPre() {
				super.doPre();
				// The waiting dialog is shown before the background step, and doPost closes it
				// through the static dismissGeneralDialog rather than a kept reference.
				WaitingDialog.createGeneralDialog(getContext(),
						getString(R.string.comm_waiting)).show();
			}

			@Override
			protected File doBackground(Object param) {
				/** 同步下载相机日志 **/
				boolean result = AppLib.getInstance().devMgr.deviceAssistMgr.syncDownloadCameraLogs(dev);
				// The zip is built only after the download reports success; a null return tells
				// doPost to show the failure notice instead of sharing.
				if(result){
					File logZip = AppLib.getInstance().fbserver.createUploadZipFile("");
					return logZip;
				} else{
					return null;
				}
			}

			@Override
			protected void doPost(File result) {
				WaitingDialog.dismissGeneralDialog();
				if(result != null){
					// The zip goes out as a file URI with a wildcard content type, so the share
					// chooser is not narrowed by type.
					Share2.Builder sb = new Share2.Builder(SlideLogShareActivity.this)
							.setContentType("*/*")
							.setShareFileUri(Uri.fromFile(result))
							.setTitle(SlideLogShareActivity.this.getString(R.string.activity_title_share));
					Share2 share2 = sb.build();
					share2.shareBySystem();
				}else{
					showDeviceLogFailDialog();
				}
			}
		};
	}
	
	/**
	 * 分享弹出框
	 */
	private void sendContent() {
		InfoSimpleDlg shareDlg = DialogUitls.createConfirmDlg(SlideLogShareActivity.this,getString(R.string.mine_setting_dialog_tip_capture_log));
		shareDlg.setConfirmBtnText(getString(R.string.agree));
		shareDlg.setCancelBtnText(getString(R.string.disagree));
		shareDlg.setConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only agreeing starts the device check; no cancel listener is set here.
				shareDlg.dismiss();
				checkDeviceConnected();
			}
		});
		shareDlg.show();
	}
	
	/** 提示：抓取相机日志失败 **/
	private void showDeviceLogFailDialog(){
		InfoSimpleDlg infoSimpleDlg = DialogUitls.createConfirmDlg(SlideLogShareActivity.this, getString(R.string.mine_setting_dialog_tip_capture_log_fail_content));
		infoSimpleDlg.setTileText(getString(R.string.mine_setting_dialog_tip_capture_log_fail_title));
		infoSimpleDlg.setTitleBoldStyle(true);
		infoSimpleDlg.setConfirmBtnText(getString(R.string.comm_btn_confirm1));
		// The failure notice has a single confirm button, which only closes it.
		infoSimpleDlg.setCancelVisible(false);
		infoSimpleDlg.setConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				infoSimpleDlg.dismiss();
			}
		});
		infoSimpleDlg.show();
	}

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

	@Override
	public void backActionInner(boolean clickBackBtnFinishActivity) {
		super.backActionInner(clickBackBtnFinishActivity);
		// finish runs after the base back handling whatever clickBackBtnFinishActivity says, so
		// back closes this screen.
		SlideLogShareActivity.this.finish();
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("fl")) {
			setActionBarTitle(getString(R.string.mine_setting_log_title).substring(25)+"...");
		}else {
			setActionBarTitle(getString(R.string.mine_setting_log_title));
		}
		setContentView(R.layout.slide_activity_log_share_layout);
		initListener();
	}
}
