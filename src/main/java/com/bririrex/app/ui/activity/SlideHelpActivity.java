/*
 * Help menu with three rows: an in-app web help page, the animated guide, and the user manual,
 * which opens in an external viewer after the internet access check passes. Back closes the
 * screen.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.activity.car.SettingActionActivity;
import com.bririrex.app.ui.util.NetworkUtils;

/**
 * 帮助界面
 *
 */
public class SlideHelpActivity extends SettingActionActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加载布局
		setContentView(R.layout.slide_activity_help_layout);

		findViewById(R.id.help_instructions).setOnClickListener(this);
		findViewById(R.id.anim_guide).setOnClickListener(this);
		findViewById(R.id.user_manual_download).setOnClickListener(this);

		setActionBarTitle(getString(R.string.activity_title_onlinehelp));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_instructions:
			Intent intent = new Intent(SlideHelpActivity.this, WebActivity.class);
			// If a WebActivity is already in the task, the activities above it are cleared and it
			// receives this intent.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("web_url", getString(R.string.app_help_address_url));
			intent.putExtra("title", getString(R.string.sliderbar_lab_onlinehelp));
			intent.putExtra("isShowAppOptGuide", false);
			intent.putExtra("hasRefeshBtn", false);
			startActivity(intent);
			break;
		case R.id.anim_guide:
			startActivity(new Intent(this, GuideActivityV2.class));
			break;
		case R.id.user_manual_download:
			// The manual opens only from the callback passed to doInternetActivate; the callback
			// returns null as its required return value.
			NetworkUtils.doInternetActivate(this, agree -> {
				openUserManual();
				return null;
			});
			break;
		}
	}

	private void openUserManual() {
		Uri url = Uri.parse("https://accessories.example/sv-se/all/Guide/UserGuides?lang=en");
		// ACTION_VIEW passes the address to whichever installed app handles web links.
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);

	}

	@Override
	public void backActionInner(boolean isFinish) {
		super.backActionInner(isFinish);
		// After the inherited back handling, the screen always finishes.
		finish();
	}

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}
}
