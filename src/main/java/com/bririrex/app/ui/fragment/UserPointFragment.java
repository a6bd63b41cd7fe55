/*
 * Shows the user's point total on a progress wheel with a short count-up animation, and lets the
 * user refresh the total from the server. The User comes from the constructor. If the system
 * rebuilds the fragment with the no-argument constructor, it comes from the arguments bundle
 * instead. Each resume, and each successful refresh, sends step 1 to the handler, which keeps
 * rescheduling itself until the wheel is full.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.progresswheel.ProgressWheel;

public class UserPointFragment  extends AbsFragment{

	private final static int NUM = 10;
	private User user;
	private ProgressWheel progressWheel;
	private VTimer timer;
    private WaitingDialog waitDialog;
	
	/** For the system, which recreates the fragment with the user kept in its arguments. */
	public UserPointFragment() {
	}

	/**
	 * Also stores the user in the arguments, so onCreateView can recover it when the fragment is
	 * rebuilt empty.
	 */
	public UserPointFragment(User user){
		this.user = user;
		Bundle args = new Bundle();
		args.putParcelable("user", user);
		setArguments(args);
	}
	
	protected WeakHandler<UserPointFragment> progressHandler = new WeakHandler<UserPointFragment>(this) {
		@Override
		public void handleMessage(Message msg) {
			if (!isVisible() || getActivity() == null) {
				return;
			}
			// Step k of 10 fills k*36 degrees and shows k*(points/10). With 95 points, step 3
			// shows 27, and the final step replaces it with the exact 95.
			if (msg.what >= NUM) {
				progressWheel.setProgress(360);
				progressWheel.setText(String.valueOf(user.points));
			} else {
				progressWheel.setProgress(msg.what * 360 / NUM);
				progressWheel.setText(String.valueOf(msg.what * (user.points / NUM)));
				// Each step queues the next one 50 ms later, so the run from 1 to 10 takes about
				// half a second.
				progressHandler.sendEmptyMessageDelayed(++msg.what, 50);
			}

			progressWheel.invalidate();
		}
	};

	private void updateData() {
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {
				return AppLib.getInstance().userMgr.updateUserPoints(user);
			}

			@Override
			protected void onPreExecute() {
				waitDialog = WaitingDialog.createGeneralDialog(getContext(),
						getStrings(R.string.account_refresh_wait));
				waitDialog.show(15);
			}

			@Override
			protected void onPostExecute(Integer data) {
				if (!isVisible() || getActivity() == null) {
					return;
				}

				if (waitDialog != null) {
					waitDialog.dismiss();
					waitDialog = null;
				}

				// Only a result of 0 replays the animation with the updated points; any other
				// value shows a network error toast.
				if (data == 0) {
					progressHandler.sendEmptyMessage(1);
				} else {
					VToast.makeLong(R.string.svr_network_err);
				}
			}
		});
	}

	@Override
	public String getTitle() {
		return getStrings(R.string.mine_point);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_refresh, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (user == null) {
			user = getArguments().getParcelable("user");
		}
		View v = VViewInflate.inflate(R.layout.account_fragment_points_layout, null);
		progressWheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
		progressWheel.setProgress(0);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Tears down the animation handler along with the fragment.
		progressHandler.destroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != R.id.refresh_menu) {
			return super.onOptionsItemSelected(item);
		}
		updateData();
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		progressHandler.sendEmptyMessage(1);
	}

	@Override
	protected boolean shouldReconnectAp() {
		return false;
	}
}
