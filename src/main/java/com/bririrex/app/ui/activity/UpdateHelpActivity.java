/*
 * Shows four fixed help sections on update failures: download, camera connection, upload and
 * reboot. Each section is a title followed by one row per string in its resource array. The list
 * opens scrolled to the section whose index arrives in the intent extra, and Home closes the
 * screen.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

public class UpdateHelpActivity extends AbsActionbarActivity {
	
	/**
	 * Intent key for the index of the section to scroll to. Its value should be one of the
	 * HELP_INDEX_* constants, and it defaults to 0.
	 */
	public static final String EXTRA_HELP_INDEX = "extra_help_index";
	public static final int HELP_INDEX_DOWNLOAD = 0;
	public static final int HELP_INDEX_CONN_CAMERA = 1;
	public static final int HELP_INDEX_UPLOAD= 2;
	public static final int HELP_INDEX_REBOOT= 3;
	/**
	 * Row count of the list. It is one more than the highest HELP_INDEX_*, so positions 0 to 3
	 * each map to one section.
	 */
	public static final int MAX_NUM = 4;
	private int curHelpIndex = 0;
	private ListView helpDetaiLv;
	private HelpDetailAdapter detailAdapter;

	static class ViewHolder {
		TextView titleText;
		LinearLayout descriptionLayout;
	}
	
	private static class HelpDetailAdapter extends BaseAdapter{
		private Context mContext;
		public HelpDetailAdapter(Context context){
			mContext = context;
		}

		@Override
		public int getCount() {
			return MAX_NUM;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View convertViewTemp = convertView;
			ViewHolder holder = null;
			// The holder is created only for a fresh view. A recycled view returns its holder from
			// the tag.
			if(convertView == null){
				convertViewTemp = VViewInflate.inflate(mContext, R.layout.udpate_help_item_layout,null);
				holder = new ViewHolder();
				holder.titleText = (TextView)convertViewTemp.findViewById(R.id.help_item_title);
				holder.descriptionLayout = (LinearLayout)convertViewTemp.findViewById(R.id.help_detail_description);
				convertViewTemp.setTag(holder);
			}else{
				holder = (ViewHolder)convertViewTemp.getTag();
			}
			Resources res = mContext.getResources();
			String titleText = "";
			// Starts from the download array, so a position outside 0 to 3 would show the download
			// rows under an empty title. With getCount at 4 this case does not arise.
			String[] descriptionText = res.getStringArray(R.array.update_failed_for_downed);
			if(position == HELP_INDEX_DOWNLOAD){
				titleText = res.getString(R.string.update_help_down_failed_reason);
				descriptionText = res.getStringArray(R.array.update_failed_for_downed);
			}else if(position == HELP_INDEX_CONN_CAMERA){
				titleText = res.getString(R.string.update_help_cam_link_failed_reason);
				descriptionText = res.getStringArray(R.array.update_failed_for_conn);
			}else if(position == HELP_INDEX_UPLOAD){
				titleText = res.getString(R.string.update_help_upload_failed_reason);
				descriptionText = res.getStringArray(R.array.update_failed_for_upload);
			}else if(position == HELP_INDEX_REBOOT){
				titleText = res.getString(R.string.update_help_cam_reboot_failed_reason);
				descriptionText = res.getStringArray(R.array.update_failed_for_reboot);
			}
			holder.titleText.setText(titleText);
			// Recycled views still hold earlier detail rows. Without clearing them, each rebind
			// would append another copy.
			holder.descriptionLayout.removeAllViews();
			for(int i=0; i<descriptionText.length; i++){
				RelativeLayout layout = (RelativeLayout)VViewInflate.inflate(mContext,R.layout.update_help_item_detail_layout,null);
				TextView detailText = (TextView)layout.findViewById(R.id.detail_item);
				detailText.setText(descriptionText[i]);
				holder.descriptionLayout.addView(layout);
			}
			return convertViewTemp;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_help_layout);
		getSupportActionBar().setTitle(getString(R.string.sliderbar_lab_onlinehelp));
		curHelpIndex = getIntent().getIntExtra(EXTRA_HELP_INDEX, 0);
		helpDetaiLv = (ListView)findViewById(R.id.update_help_pull_refresh_list);
		detailAdapter = new HelpDetailAdapter(this);
		helpDetaiLv.setAdapter(detailAdapter);
		// Scrolls the requested section into view. Without the extra it stays on section 0.
		helpDetaiLv.setSelection(curHelpIndex);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so all menu selections count as handled, including ones
        // that do nothing.
        return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}
}
