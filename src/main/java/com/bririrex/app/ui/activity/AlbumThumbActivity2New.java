/*
 * Lists album files under a custom action bar that switches between a browse layout and a
 * multi-select layout. The list view reports each selection change through a callback. That
 * callback stores the select-all flag, shows the selected count and rebuilds the action bar when
 * select mode flips. The bar buttons, the back key and a left slide each either toggle select
 * mode, toggle select-all or close the screen. Intent extras can turn on a delete mode, whose
 * title depends on a type value and which re-enters select mode after each resume. The activity
 * listens for device state and local-resource messages and closes itself when a device
 * disconnects.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;

import java.text.MessageFormat;
import java.util.Locale;

public class AlbumThumbActivity2New extends AbsActionbarActivity implements
		OnClickListener, IDeviceStateListener{
	/**选择文件展示*/
	private AlbumListDisplay flieView;
	private View customSelectView;
	private TextView customCancel;
	private TextView customAll;
	private TextView customSelectNum;
	private RelativeLayout customBack;
	private ActionBar actionBar;
	/**
	 * A value of 0 picks the image title and any other value picks the video title. It defaults to
	 * 0 when the extra is missing.
	 */
	private int deleteTypeMode;
    /**
     * Set true whenever the intent holds the delete-mode key, whatever value that key carries.
     */
    private boolean isDeleteMode = false;
    
    /**
     * Only when this is true do local-resource messages refresh the list adapter.
     */
    private boolean isFromCamerasFragment = false;
	/**
	 * Holds the last select-all flag from the list callback and decides whether the select-all
	 * button selects every file or clears the selection.
	 */
	private boolean isSelectAll = false;
	/**批量管理中状态*/
	private boolean isSelectMode = false;
	private void initActionBar() {
		actionBar = getSupportActionBar();
		// updateActionBarMenu reads flieView and the custom bar views, so this must run after
		// onCreate has created them.
		updateActionBarMenu();
	}
    @Override
	protected boolean isConnectedApCamera() {
		return false;
	}
	/**
	 * Changes the button text only in select mode, because outside select mode updateActionBarMenu
	 * hides the button.
	 */
	private void updateSelectAllView(){
		//当前是否在批量导出模式中
		if(flieView.isSelectMode()){
			if(isSelectAll){
				customAll.setText(R.string.album_fragment_select_file_un_select);
			}else{
				customAll.setText(R.string.comm_btn_check_all);
			}
		}
	}

	@Override
	public void adapterMultilingual() {
		super.adapterMultilingual();
		// For these nine languages, the count, select-all and cancel texts use smaller font sizes.
		// Every other language keeps the sizes set by the layout.
		switch (Locale.getDefault().getLanguage()) {
		case "de":
		case "es":
		case "fr":
		case "it":
		case "nl":
		case "pl":
		case "pt":
		case "ru":
		case "ja":
		{
			customSelectNum.setTextSize(DisplayUtils.dimenSp2sp(getContext(),R.dimen.font_size_14));
			customAll.setTextSize(DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_13));
			customCancel.setTextSize(DisplayUtils.dimenSp2sp(getContext(),R.dimen.font_size_13));
		}
		break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the library not initialised, nothing below runs and flieView stays null. onDestroy,
		// onBackPressed, onPause and onHorizentalSlide check for that null.
		if(!AppLib.getInstance().isInit()){
			return;
		}
		flieView = new AlbumListDisplay(this);
		setContentView(flieView);
		AppLib.getInstance().devMgr.registerDeviceStateListener(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
		    isDeleteMode = bundle.containsKey("key_delete_mode_id");
		    isFromCamerasFragment = bundle.getBoolean("is_from_camerasfragment", false);
			deleteTypeMode = bundle.getInt("key_delete_mode_type", 0);

		}
		// The same message id is handled in msgArrival, and onDestroy unregisters it.
		AppLib.getInstance().localResMgr.register(197635, this);

		//定制的actionbar显示内容
		customSelectView = VViewInflate.inflate(this, R.layout.album_custom_select_layout, null);
		customCancel = (TextView) customSelectView.findViewById(R.id.custom_select_cancel);
		customAll = (TextView) customSelectView.findViewById(R.id.custom_select_all);
		customSelectNum = (TextView) customSelectView.findViewById(R.id.custom_select_num);
		customBack = (RelativeLayout)customSelectView.findViewById(R.id.album_back_lay);
		// Starts in the browse layout, with select-all hidden and the back area shown, as
		// updateActionBarMenu sets outside select mode.
		customAll.setVisibility(View.GONE);
		customBack.setVisibility(View.VISIBLE);

		customCancel.setOnClickListener(this);
		customAll.setOnClickListener(this);
		customBack.setOnClickListener(this);
		flieView.setOnFileSelectListener(new AlbumListDisplay.IFileSelectListener() {
			@Override
			public void selectNumCallBack(int selectNum, boolean selectMode, boolean selectAll) {
				isSelectAll = selectAll;
				customSelectNum.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), selectNum));
				updateSelectAllView();
				// The whole action bar is rebuilt only when select mode actually changes, not on
				// every count update.
				if (isSelectMode != selectMode){
					isSelectMode = selectMode;
					updateActionBarMenu();
				}
			}
		});
		
		initActionBar();
		// The list is initialised last, after its select listener and the bar views exist, so its
		// callbacks can reach them.
		flieView.init(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nothing was created or registered when onCreate stopped early.
		if (flieView == null) {
			return;
		}
		flieView.onDestroy();
		AppLib.getInstance().localResMgr.unRegister(this);
		AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {
		if (flieView != null && flieView.isSelectMode()) {
			flieView.exitSelectMode();
			return ;
		}
		finish();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (flieView != null) {
			flieView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isDeleteMode){
		    // On every resume in delete mode, select mode is entered through the application's UI
		    // handler 20 ms later instead of by a direct call.
		    VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flieView.intoSelectMode(null);
                }
            }, 20L);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// This button toggles select mode: it leaves select mode when active and enters it
			// otherwise.
			case R.id.custom_select_cancel:{
				if(flieView.isSelectMode()){
					//退出批量导出模式
					flieView.exitSelectMode();
				}else{
					flieView.intoSelectMode(null);
				}
			}
			break;
			case R.id.custom_select_all:{
				//全选是否选中
				if(isSelectAll){
					flieView.selectCancel();
				}else{
					flieView.selectAll();
				}
			}
			break;
			// Inside select mode the back area only leaves select mode; outside it, the screen
			// closes. onBackPressed follows the same rule.
			case R.id.album_back_lay:
				//先退出批量导出模式
				if(flieView.isSelectMode()){
					flieView.exitSelectMode();
				}else{
					finish();
				}
				break;
			default:
				break;
		}
	}
	@Override
	public boolean onHorizentalSlide(boolean isLeftSlide, int slideOffset) {
		// A left slide closes the screen only outside select mode, and returning true marks the
		// slide as consumed.
		if(null != flieView && !flieView.isSelectMode() && isLeftSlide) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the bar for the current mode. In select mode, select-all shows; in one build
	 * variant cancel hides, and in others back hides and cancel shows a back label. Outside select
	 * mode these are reversed.
	 */
	@Override
	public void updateActionBarMenu() {
		//当前是否在批量导出模式中
		if(flieView.isSelectMode()){
			customAll.setVisibility(View.VISIBLE);
			if (isDeleteMode) {
				String title = ( 0 == deleteTypeMode ) ? getString(R.string.image_lable_descr_text) : getString(R.string.main_fragment_video);
				customSelectNum.setText(title);
			}
			if (GlobalConfig.isVolvoPekSunnyVersion()) {
				customCancel.setVisibility(View.GONE);
			} else {
				customBack.setVisibility(View.GONE);
				customCancel.setText(R.string.album_fragment_select_file_back);
			}
		}else{
			customAll.setVisibility(View.GONE);
			if (isDeleteMode) {
				String title = ( 0 == deleteTypeMode ) ? getString(R.string.image_lable_descr_text) : getString(R.string.main_fragment_video);
				customSelectNum.setText(title);
			}else {
				// A title longer than 25 characters is cut to its first 22 plus "...", so a
				// 30-character title shows as 25. A shorter title leaves the text unchanged.
				if (getString(R.string.activity_title_remote_filelist).length() > 25) {
					customSelectNum.setText(getString(R.string.activity_title_remote_filelist).substring(0, 22) + "...");
				}
			}
			if (GlobalConfig.isVolvoPekSunnyVersion()) {
				customCancel.setVisibility(View.VISIBLE);
			} else {
				customBack.setVisibility(View.VISIBLE);
				customCancel.setText(R.string.share_already_select);
			}
		}
		// Setting DISPLAY_SHOW_CUSTOM alone replaces all display options, so the standard title
		// and home icon are hidden and the custom view fills the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		
		lp1.gravity = Gravity.CENTER_HORIZONTAL;
		actionBar.setCustomView(customSelectView, lp1);
	}

	@Override
	public boolean msgArrival(int msg, Object arg) {
		switch (msg) {
			case 197635:
				if(isFromCamerasFragment) {
					flieView.updateListAdapter();
				}
				break;

			default:
				break;
		}
		// Returns false for every message, including the one it handles.
		return false;
	}

	@Override
	public void connected(Device device) {
		
	}

	@Override
	public void disconnected(Device device) {
		if(device != null){
			VToast.makeLong(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getName()));
		}
		// Closes on every disconnect, and shows the named toast only when a device is given.
		finish();
	}

}
