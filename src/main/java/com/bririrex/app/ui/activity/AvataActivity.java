/*
 * Shows one avatar in a circular view sized to five eighths of the screen's shorter side, on a
 * transparent window with a black status bar. Tapping the root layout closes the screen. The image
 * comes from a local file path extra when that file exists, and otherwise from a remote URL extra.
 * With neither extra, the view keeps what the layout gives it.
 */
package com.bririrex.app.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;
import com.bririrex.app.ui.widget.CircleNetworkImageView;

import java.io.File;

public class AvataActivity extends AbsMediaPageActivity implements OnClickListener {
	private static final String TAG = "AvataActivity";
	private CircleNetworkImageView avataImgView;

	@Override
	public void finish() {
		super.finish();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.root:
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avata_activity_layout);
		//设置activity的背景为透明的
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		StatusBarCompat.setStatusBarColor(AvataActivity.this, getResources().getColor(R.color.comm_text_color_black));
		avataImgView = (CircleNetworkImageView) findViewById(R.id.account_img);
		ViewGroup.LayoutParams layoutParams = avataImgView.getLayoutParams();
		DisplayMetrics dm = DisplayUtils.getDisplaySize(this);
		// On a 1080x1920 screen: min is 1080, 1080*5/8 = 675 px. Multiplying before dividing keeps
		// the integer result exact, and the next line makes the view square.
		layoutParams.width = Math.min(dm.widthPixels, dm.heightPixels) * 5 / 8;
		layoutParams.height = layoutParams.width;
		String avatarRemoteName = getIntent().getStringExtra("avata_remote");
		String avatarLocalName = getIntent().getStringExtra("avata_local");
		// The local file wins over the remote URL, but only if its path is non-empty and the file
		// is present on disk.
		if (!StringUtils.isEmpty(avatarLocalName) && new File(avatarLocalName).exists()) {
			avataImgView.setImageDrawable(Drawable.createFromPath(avatarLocalName));
		}
		else if (!StringUtils.isEmpty(avatarRemoteName)) {
			avataImgView.setImageUrl(avatarRemoteName);
		}
		findViewById(R.id.root).setOnClickListener(this);
	}
}
