/*
 * Shows the user's point details: a total that counts up, this week's points and rank, and a
 * description with clickable links. The details sit in a header view on a pull-to-refresh list
 * whose adapter supplies a single blank placeholder row. On resume and on each pull, the points
 * for the current user are fetched in the background. On success the header is refilled from the
 * user's Points and the total's count-up restarts. Only one fetch runs at a time, tracked by
 * isRefreshing.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

public class UserPointInfoFragment extends AbsTabFragment implements PullToRefreshBase.OnRefreshListener<ListView>{
    private static String TAG = "UserPointInfoFragment";
    private PullToRefreshListView refreshView;
    private View rootView;
    private View contentView; 
    private TmpListAdapter tmpListAdapter;
    /**
     * Set while a fetch is in flight and cleared when it ends, so repeated pulls or resumes don't
     * start overlapping requests.
     */
    private boolean isRefreshing = false;
    private Points point;
	private ImageView weekPointSortIV;
	private TextView totalPointTV;
	private TextView weekPointValueTV;
	private TextView weekPointSortTV;
	private TextView pointDesTV;

    private final static int NUM = 10;
        
    protected WeakHandler<UserPointInfoFragment> totalPointHandler = new WeakHandler<UserPointInfoFragment>(this) {
		@Override
		public void handleMessage(Message msg) {
			if (!isVisible() || getActivity() == null) {
				return;
			}
	        
			// Step k of 10 shows k*total/10, multiplying first, with steps 100 ms apart. A total
			// of 95 gives 9, 19, 28 and so on, then exactly 95 at the last step.
			if (msg.what >= NUM) {
				totalPointTV.setText(String.valueOf(point.totalPoints));
			} else {
				totalPointTV.setText(String.valueOf(msg.what * point.totalPoints / NUM));
				totalPointHandler.sendEmptyMessageDelayed(++ msg.what, 100);
			}
		}
	};
    
	class TmpListAdapter extends BaseAdapter {;

		@Override
		public int getCount() {
			// One placeholder row gives the list something to pull; the real content lives in the
			// header view.
			return 1; 
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new TextView(getActivity());
			} 
	        
			return convertView;
		}

	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = VViewInflate.inflate(R.layout.user_point_top_fragment, null);
		refreshView = (PullToRefreshListView) rootView.findViewById(R.id.user_point_top_pull_refresh_list);
		tmpListAdapter = new TmpListAdapter();
		refreshView.setAdapter(tmpListAdapter);
		refreshView.setOnRefreshListener(this);
		
		contentView = VViewInflate.inflate(R.layout.user_point_info_fragment, null);
		// The details layout is added as a list header, so it scrolls and pulls along with the
		// list.
		refreshView.getRefreshableView().addHeaderView(contentView);
		refreshView.getRefreshableView().setDivider(null);
		
		initView();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		totalPointHandler.destroy();
	}
	
	@Override
	public void tabFragmentAppear(boolean isRes) {

	}

	@Override
	public String getTitle() {
		return getStrings(R.string.point_tab_mine);
	}

	@Override
	protected boolean shouldReconnectAp() {
		return false;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		updateRemoteData();
	}
	
	private void initView() {
		totalPointTV = (TextView) contentView.findViewById(R.id.point_total_tv);
		weekPointValueTV = (TextView) contentView.findViewById(R.id.point_weekpoint_value_tv);
		weekPointSortTV = (TextView) contentView.findViewById(R.id.point_weekpoint_sort_tv);
		weekPointSortIV = (ImageView) contentView.findViewById(R.id.point_weekpoint_sort_iv);
		
		// Falls back to an empty Points when there is no user or the user has no points, so the
		// fields below never read from null.
		User user = AppLib.getInstance().userMgr.getUser();
		if(user != null) {
			point = user.point;
		}
		if(point == null) {
			point = new Points();
		}
		
		weekPointValueTV.setText(String.valueOf(point.curWeekPoints));
		
		weekPointSortTV.setText("");
		int weekPointSort = point.curWeekSort;
		// Ranks 1 to 3 show a badge image with the number text cleared; any other rank shows as
		// text with the image removed.
		if(1 == weekPointSort) {
			weekPointSortIV.setImageResource(R.drawable.point_top1_bg);
		} else if(2 == weekPointSort) {
			weekPointSortIV.setImageResource(R.drawable.point_top2_bg);
		} else if(3 == weekPointSort) {
			weekPointSortIV.setImageResource(R.drawable.point_top3_bg);
		} else {
			weekPointSortTV.setText(String.valueOf(weekPointSort));
			weekPointSortIV.setImageBitmap(null);
		}
		
		 pointDesTV = (TextView) contentView.findViewById(R.id.points_des);
		// The description string is parsed as HTML and given a link movement method, so its links
		// can be tapped.
		pointDesTV.setText(Html.fromHtml(getStrings(R.string.user_points_des)));
		pointDesTV.setClickable(true);
		pointDesTV.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void updateRemoteData() {
		if(isRefreshing) {
			return;
		}
		isRefreshing = true;
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
			
			@Override
			protected Integer doInBackground(Object... params) {
				return AppLib.getInstance().userMgr.updateUserPoints(AppLib.getInstance().userMgr.getUser());
			}
			
			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected void onPostExecute(Integer data) {
                // Cleared before the activity check, so a fetch that finishes after the screen is
                // gone still allows the next one to start.
                isRefreshing = false;
                if (getActivity() == null || !((AbsActionbarActivity) getActivity()).isActivityShow()) {
					return;
				}
				
                refreshView.onRefreshComplete();
				if (data == 0) {
					initView();
					// Drops any steps still queued from an earlier run before starting at 1, so
					// two count-ups don't interleave on the same text.
					totalPointHandler.removeCallbacksAndMessages(null);
					totalPointHandler.sendEmptyMessage(1);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateRemoteData();
		// Starts the count-up from the points initView already loaded in onCreateView, before the
		// fetch above has returned.
		totalPointHandler.sendEmptyMessage(1);
	}
}
