/*
 * Screen built on AbsActionbarActivity that installs a custom action bar with back and exit icons.
 * The exit icon calls finish(), while the back icon and the system back key go through the
 * overridden onBackPressed. On restart, onBackPressed is called when neither isLogon nor the user
 * manager reports a login.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;

public class YouZanWebActivity extends AbsActionbarActivity implements View.OnClickListener {
	private final static String TAG = "YouZanWebActivity";
	private View exitView;
	/**
	 * Nothing in this class sets it to true. Together with userMgr.isLogon() it decides the
	 * onRestart check.
	 */
	private boolean isLogon = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateActionBarMenu();
		invokeAsyncRegister();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isLogon = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(!isLogon && !AppLib.getInstance().userMgr.isLogon()){
			onBackPressed();
		}
	}

	@Override
	public void updateActionBarMenu() {
		super.updateActionBarMenu();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View actionbarCustomView = getLayoutInflater().inflate(R.layout.back_title_custom_layout, null);
		exitView = actionbarCustomView.findViewById(R.id.title_exit_iv);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		actionBar.setCustomView(actionbarCustomView, layoutParams);
		ViewParent p = actionbarCustomView.getParent();
		if (p instanceof Toolbar) {
			Toolbar parent = (Toolbar) p;
			parent.setPadding(0, 0, 0, 0);
			parent.setContentInsetsAbsolute(0, 0);
		}
		findViewById(R.id.title_back_iv).setOnClickListener(this);
		findViewById(R.id.title_exit_iv).setOnClickListener(this);
	}

	private void invokeAsyncRegister() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_iv: {
			onBackPressed();
		}
			break;
		case R.id.title_exit_iv: {
			finish();
		}
			break;
		}
	}

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

	@Override
	public void onBackPressed() {


	}

}
