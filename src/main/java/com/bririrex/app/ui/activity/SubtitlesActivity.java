/*
 * Edits a Chinese and an English subtitle for an image and returns them to the caller. The launch
 * intent's "cn" and "en" extras prefill the two fields. The list below shows server suggestions
 * fetched page by page through SubtitlesNao, and tapping a row copies its pair into the fields.
 * The first network check loads the first page, the next button loads the following one, and the
 * translate button fills the English field from the Chinese one. Saving writes both texts back
 * onto the launch intent and finishes with RESULT_OK.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.paiyouq.dao.SubtitlesNao;
import com.bririrex.app.sdk.bz.paiyouq.model.ImgSubtitles;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

public class SubtitlesActivity extends InternetNeedActivity implements View.OnClickListener{
	
	private EmojiconEditText zhEditText;
	private EmojiconEditText enEditText;
	private Button translateBtn;
	private Button switchNextBtn;
	private ListView subtitlsListView;
	private SubtitlesNao nao;
	private SubtitlesAdapter subtitlsAdapter;
	/**
	 * Backs the adapter; each non-empty page replaces its whole content, and both the adapter and
	 * the row click listener read it.
	 */
	private List<ImgSubtitles> stDataList = new ArrayList<ImgSubtitles>();
	private static final int SHOW_PAGE_SIZE=6;
	private static final int SHOW_PAGE_SIZE_SINGLE_LANG = 10;
	private boolean isFirstShow = true;
	private View waitView;
	private Intent intent;
	/**
	 * Next page to request, starting at 1; advanced only after a non-empty page arrives.
	 */
	private int curPageNum = 1;
	
	/**
	 * Row holder kept in the row's tag so recycled rows skip findViewById.
	 */
	public static class Holder {
		public TextView cnTv;
		public TextView enTv;
	}
	
	private class SubtitlesAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return stDataList.size();
		}

		@Override
		public Object getItem(int index) {
			return stDataList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder h;
			// A null convertView means there is no row to recycle, so a fresh row is inflated and
			// its holder attached; otherwise the cached holder is reused.
			if(convertView == null){
				h = new Holder();
				convertView = VViewInflate.inflate(getBaseContext(), R.layout.item_subtitles_layout, null);
				h.cnTv = (TextView) convertView.findViewById(R.id.txt_cn_item);
				h.enTv = (TextView) convertView.findViewById(R.id.txt_en_item);
				convertView.setTag(h);
			}else{
				h = (Holder) convertView.getTag();
			}

			ImgSubtitles st = stDataList.get(position);
			h.cnTv.setText(st.cn);
			h.enTv.setText(st.en);
			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_activity_subtitles_layout);
		getSupportActionBar().setTitle(R.string.comm_btn_subtitles);
		intent = getIntent(); 
		zhEditText = (EmojiconEditText) findViewById(R.id.etxt_subtitles_zh);
		enEditText = (EmojiconEditText) findViewById(R.id.etxt_subtitles_en);
		String cn = intent.getStringExtra("cn");
		String en = intent.getStringExtra("en");
		if (!StringUtils.isEmpty(cn)) {
			zhEditText.setString(cn);
		}
		if (!StringUtils.isEmpty(en)) {
			enEditText.setString(en);
		}
		translateBtn = (Button) findViewById(R.id.btn_translate);
		switchNextBtn = (Button) findViewById(R.id.btn_next_subtitles);
		
		waitView=findViewById(R.id.wait_progress);
		// The progress view starts visible and stays so until onNetworkChecked hides it.
		waitView.setVisibility(View.VISIBLE);
		subtitlsListView=(ListView) findViewById(R.id.list_subtitles); 
		subtitlsListView.setVerticalScrollBarEnabled(false);
		subtitlsAdapter = new SubtitlesAdapter();
		subtitlsListView.setAdapter(subtitlsAdapter);
		subtitlsListView.setEmptyView(findViewById(R.id.empty));

		initListenner();
		
		nao = new SubtitlesNao();

		// Without image letter translation support the translate and suggestion sections are
		// hidden; queryData checks the same condition and returns early.
		if (!LanguageSupportChecker.isSupportImageLetterTrans(null)) {
			findViewById(R.id.subtitle_trans_layout).setVisibility(View.GONE);
			findViewById(R.id.svr_subtitles_layout).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save_btn:
			saveSubtitles();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void initListenner(){
		switchNextBtn.setOnClickListener(this);
		translateBtn.setOnClickListener(this);
		subtitlsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1, int index,
					long arg3) {
				ImgSubtitles st = stDataList.get(index);
				zhEditText.setString(st.cn);
				enEditText.setString(st.en);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void queryData(){
		if (!LanguageSupportChecker.isSupportImageLetterTrans(null)) return;

		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, List<ImgSubtitles>>(){

			@Override
			protected void onPreExecute() {
				waitView.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<ImgSubtitles> doInBackground(Object... params) {
				// Fetches one page of six suggestions for the current page number.
				return nao.queryEnshireFrag(curPageNum, SHOW_PAGE_SIZE);
			}

			@Override
			protected void onPostExecute(List<ImgSubtitles> result) {
				if (result != null) {
					if (result.size() > 0) {
						// Example: with curPageNum 2, a non-empty result shows page 2 and sets
						// curPageNum to 3 for the next tap.
						curPageNum++;
						subtitlsAdapter.notifyDataSetInvalidated();
						stDataList.clear();
						stDataList.addAll(result);
						subtitlsAdapter.notifyDataSetChanged();
					} else {
						// 已到最后一页，回到第一页重新查询
						if (curPageNum != 1) {
							// Example: page 4 comes back empty with curPageNum 4, so the number
							// resets to 1 and page 1 is requested at once; returning here leaves
							// the progress view for that new request to hide. An empty page 1 is
							// left alone, so the list keeps what it showed.
							curPageNum = 1;
							queryData();
							return;
						}
					}
				}else{
					// A null result is shown as a network error; the current list and page number
					// stay as they were.
					VToast.makeLong(R.string.svr_network_err);
				}
				waitView.setVisibility(View.GONE);
			}
		});
	}

	private void saveSubtitles(){
		String cnStr = zhEditText.getString();
		String enStr = enEditText.getString();
		// hasSubtitle is false only when both fields are empty; if one is filled, both strings are
		// returned and the other may be empty.
		if(StringUtils.isEmpty(cnStr) && StringUtils.isEmpty(enStr)) {
			intent.putExtra("hasSubtitle", false);
			intent.putExtra("cn", "");
			intent.putExtra("en", "");
		}else {
			intent.putExtra("hasSubtitle", true);
			intent.putExtra("cn", cnStr);
			intent.putExtra("en", enStr);
		}
		// The launch intent is reused as the result, so any other extras it carried go back to the
		// caller too.
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void translate2En(){
		final String str = zhEditText.getString();
		// An empty Chinese field sends no request and leaves the English field unchanged.
		if(StringUtils.isEmpty(str))
			return;
		SystemUtils.asyncTaskExec(new AsyncTask<Object,Void,String>(){

			@Override
			protected void onPreExecute() {
				waitView.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Object... params) {
				return StringUtils.translateStr(str, "zh", "en");
			}
			
			@Override
			protected void onPostExecute(String result) {
				// An empty result keeps the English text already in the field.
				if (!StringUtils.isEmpty(result)) {
					enEditText.setString(result);
				}
				waitView.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_translate:
			translate2En();
			break;
		case R.id.btn_next_subtitles:
			queryData();
			break;

		default:
			break;
		}
		
	}

	@Override
	protected void onNetworkChecked(boolean isNetworkAvailable) {
		waitView.setVisibility(View.GONE);
		// Only the first check loads data; later checks only hide the progress view. If the first
		// check found no network, the list stays empty until the next button is used.
		if (isFirstShow) {
			isFirstShow = false;
			if (isNetworkAvailable) {
				queryData();
			}
		}
	}

}
