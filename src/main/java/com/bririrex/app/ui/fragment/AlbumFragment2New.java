/*
 * Album tab that pages between three prebuilt list views (photos, videos, urgent) in a ViewPager
 * kept in step with a TabLayout in a custom action bar. A tab tap goes doTabSelected →
 * doPhotoClick/doVideoClick/doUrgentClick → selectView (moves the pager) and setMode (refreshes
 * that view). A swipe goes through ContentPageListener into the same methods. customTagIndex makes
 * the second of these two paths a no-op. Each list view reports its selection state through
 * IFileSelectListener. That callback updates isSelectMode and isSelectAll, and getCustomView uses
 * them to swap the tab bar for the selection bar. onCreateView must build the views and tablist
 * before the pager and tabs, which read both.
 */
package com.bririrex.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;
import com.google.android.material.tabs.TabLayout;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AlbumMapModeActivity;
import com.bririrex.app.ui.handlerview.AbsHandlerView;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.handlerview.AlbumPhotosModeView2New;
import com.bririrex.app.ui.handlerview.AlbumUrgentModeView2New;
import com.bririrex.app.ui.handlerview.AlbumVideoModeView2New;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.MyViewPager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 相册主页面
 */
public class AlbumFragment2New extends AbsTabFragment implements View.OnClickListener,IMsgObserver{

	public static final String TAG = "AlbumFragment2New";

	/**
	 * 主内容区域
	 */
	private FrameLayout rootView;
	/**
	 * 定制化 actionbar 选择区域
	 */
	private View customSelectView;
	/**
	 * 定制化 actionbar 通用区域
	 */
	private View customTabView;
	private TabLayout customTab;
	private TextView customPhoto;
	private TextView customVideo;
	private TextView customUrgent;
	private ImageView customMap;
	private TextView customEdit;
	private TextView customCancel;
	private TextView customSelectNum;
	private TextView customAll;
	private Context mContext;
	
	/**current mode**/
	private int curMode = 0;
	
	private AlbumPhotosModeView2New albumPhotosModeView2New;
	private AlbumVideoModeView2New albumVideoModeView2New;
	private AlbumUrgentModeView2New albumUrgentModeView2New;
	
	private final int VIEW_PHOTO = 0;
	private final int VIEW_VIDEO = 1;
	private final int VIEW_URGENT = 2;

	private MyViewPager contentViewPager;
	private ContentPageListener pagerLitener;
	private ContentPagerAdapter pagerAdapter;

	/**
	 * Guards initTabList, so a second onCreateView does not append the three titles again and
	 * double the page and tab count.
	 */
	private boolean isFirstShow = true;
	private boolean isManualAllowSlide=true;
	/**
	 * Index of the active mode. Each doXClick compares against it, so a switch already made by one
	 * listener is skipped by the other. getCurHandlerView reads it to pick the view that select
	 * actions go to.
	 */
	private int customTagIndex = 0;
	
	/**
	 * Order matches the VIEW_ constants and the pager positions, so index i is both page i and tab
	 * i.
	 */
	private ArrayList<AlbumListDisplay> handlerViewList = new ArrayList<>();
	public boolean isSelectMode = false;
	public boolean isSelectAll = false;

	/**
	 * Title string resource ids; its size is the number of pages (getCount) and of custom tab
	 * views built.
	 */
	private ArrayList<Integer> tablist = new ArrayList<>();

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        titleName = getStrings(R.string.main_fragment_album);
        FrameLayout albumView = (FrameLayout) VViewInflate.inflate(R.layout.album_fragment_modes_layout_2new, null);
        setRootView(albumView);
        // Runs before initContentPager because the adapter's instantiateItem hands out these view
        // instances. initTabList must run before the pager and tabs because getCount and the tab
        // loop read tablist's size.
        initContentView();
        initTabList();
        initContentPager(inflater, albumView);
        initCustomTabView(inflater);
        initCustomSelectView();

        // 注册所有消息
        AppLib.getInstance().localResMgr.register(198657, this);

        // msgArrival refreshes every view for this id and for the resource manager id registered
        // above; onDestroy removes both registrations.
        LanguageMgr.getInstance().register(65538,this);

        return albumView;
	}

	/**
	 * Maps a pager position to its prebuilt view; any position outside 0 to 2 falls back to the
	 * photos view.
	 */
	private View getLayoutViewByPosition(int pos) {
		View view = albumPhotosModeView2New;
		switch (pos) {
			case 0:
				view = albumPhotosModeView2New;
				break;
			case 1:
				view = albumVideoModeView2New;
				break;
			case 2:
				view = albumUrgentModeView2New;
				break;
			default:
				break;
		}
		return view;
	}

	public void setMode(int mode) {

		//mode 超出范围时指定为photo mode
		this.curMode = mode;

		// With three views, a mode of 4 becomes VIEW_PHOTO here; modes 0 to 2 are kept.
		int displayNum = handlerViewList.size();
		if(this.curMode > displayNum){
			this.curMode = VIEW_PHOTO;
		}

		//刷新当前显示的控件
		for(int i=0;i<displayNum;i++){
			// Only the view at the new mode index is refreshed; for example setMode(1) refreshes
			// just the video view.
			if(this.curMode == i) {
				handlerViewList.get(i).refreshUI();
			}
		}

		((AbsActionbarActivity)activity).onMsg(16908801, null);
	}

	/**
	 * Select-all is cleared on every entry and exit. The request goes to the view picked by
	 * customTagIndex, so that index must already point at the intended page.
	 */
	public void selectMode(boolean mode){

		this.isSelectMode = mode;
		this.isSelectAll = false;

		getCurHandlerView().selectMode(mode);

	}

	private void doTabUnSelected(TabLayout.Tab tab){
		// Every tab is expected to carry the custom view set in initCustomTabView; its title
		// TextView is looked up by androidx.media.R.id.title.
		TextView title = customTab.getTabAt(tab.getPosition()).getCustomView().findViewById(androidx.media.R.id.title);
		title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	}

	/**
	 * Switches mode for the chosen position first, then bolds that tab's title; doTabUnSelected
	 * returns the old tab to normal weight.
	 */
	private void doTabSelected(TabLayout.Tab tab){
		if (tab.getPosition() == VIEW_PHOTO) {
			doPhotoClick();

		} else if (VIEW_VIDEO == tab.getPosition()) {
			doVideoClick();

		} else if (VIEW_URGENT == tab.getPosition()) {

			doUrgentClick();
		}

		TextView title = (TextView) customTab.getTabAt(tab.getPosition()).getCustomView().findViewById(androidx.media.R.id.title);
		title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	}

	/**
	 * Shared by the tab and pager paths. A swipe to page 1 sets the index to 1 through
	 * onPageSelected. The tab listener then selects tab 1, and doVideoClick finds the index
	 * already 1 and returns.
	 */
	private void doPhotoClick(){
		if (customTagIndex != VIEW_PHOTO) {
			customTagIndex = VIEW_PHOTO;
			selectView(VIEW_PHOTO);
			setMode(customTagIndex);
		}
	}

	private void doVideoClick(){
		VLog.d(TAG,"doVideoClick() customTagIndex:"+customTagIndex);
		if (customTagIndex != VIEW_VIDEO) {
			customTagIndex = VIEW_VIDEO;
			selectView(VIEW_VIDEO);
			setMode(customTagIndex);
		}
	}

	private void doUrgentClick(){
		if(customTagIndex != VIEW_URGENT) {
			customTagIndex = VIEW_URGENT;
			selectView(VIEW_URGENT);
			setMode(customTagIndex);
		}
	}

	private void initContentPager(LayoutInflater inflater, FrameLayout albumView) {
		contentViewPager = albumView.findViewById(R.id.pager);
		pagerAdapter = new ContentPagerAdapter(inflater);
		contentViewPager.setAdapter(pagerAdapter);
		pagerLitener = new ContentPageListener();
		// Set with setOnPageChangeListener here; the tab-sync listener is added later with
		// addOnPageChangeListener, so both receive page changes.
		contentViewPager.setOnPageChangeListener(pagerLitener);
	}

	private void initCustomTabView(LayoutInflater inflater) {
		customTabView = inflater.inflate(R.layout.album_custom_layout_2new, null);
		customTab = customTabView.findViewById(R.id.album_custom_tab);
		customTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				doTabSelected(tab);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				doTabUnSelected(tab);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});


		// Builds one tab per adapter page with titles from getPageTitle; the loop below then gives
		// each tab its custom title view.
		customTab.setTabsFromPagerAdapter(pagerAdapter);


		for(int i = 0;i< tablist.size();i++){
			View customView = VViewInflate.inflate(R.layout.tab_customview_item,null);
			TextView title = customView.findViewById(androidx.media.R.id.title);
			title.setText(pagerAdapter.getPageTitle(i));
			customTab.getTabAt(i).setCustomView(customView);
		}
		// Marks the first tab as selected to match the pager starting on page 0.
		customTab.getTabAt(0).select();

		// Forwards pager swipes to the TabLayout so the highlighted tab follows the page.
		TabLayout.TabLayoutOnPageChangeListener tabChangeListener = new TabLayout.TabLayoutOnPageChangeListener(customTab);
		contentViewPager.addOnPageChangeListener(tabChangeListener);

		customMap = customTabView.findViewById(R.id.custom_map_img);
		customEdit = customTabView.findViewById(R.id.custom_select_text);
		customMap.setOnClickListener(this);
		customEdit.setOnClickListener(this);
	}

	private void initCustomSelectView() {
		customSelectView = VViewInflate.inflate(R.layout.album_custom_select_layout, null);
		customCancel = customSelectView.findViewById(R.id.custom_select_cancel);
		customAll = customSelectView.findViewById(R.id.custom_select_all);
		customSelectNum = customSelectView.findViewById(R.id.custom_select_num);
		customCancel.setOnClickListener(this);

		// The back area acts the same as cancel: both leave select mode in onClick.
		customSelectView.findViewById(R.id.album_back_lay).setOnClickListener(this);

		customAll.setOnClickListener(this);

	}

	@Override
	public View getCustomView() {

		// Returns null until onCreateView has inflated the bars.
		if(customSelectView == null && customTabView == null){
			return null;
		}

		if(customMap != null) {
			// The map icon shows only when GPS is supported and the GlobalConfig version check is
			// false; INVISIBLE keeps its place in the bar.
			if (GlobalConfig.IS_SUPPORT_GPS && !GlobalConfig.isVolvoVersion()) {
				customMap.setVisibility(View.VISIBLE);
			} else {
				customMap.setVisibility(View.INVISIBLE);
			}
		}

		// The selection bar replaces the tab bar while selecting, with its all/none label
		// refreshed before it is shown.
		if(isSelectMode){
			updateSelectAllView();
			return customSelectView;
		}else {
			return customTabView;
		}
	}

	/**
	 * 初始化多视窗显示
	 */
	private void initContentView(){
		// Clearing first means a repeated call does not keep views from an earlier build; add
		// order fixes the positions.
		handlerViewList.clear();

		this.albumPhotosModeView2New = new AlbumPhotosModeView2New(getContext());
		this.albumVideoModeView2New = new AlbumVideoModeView2New(getContext());
		this.albumUrgentModeView2New = new AlbumUrgentModeView2New(getContext());

		handlerViewList.add(this.albumPhotosModeView2New);
		handlerViewList.add(this.albumVideoModeView2New);
		handlerViewList.add(this.albumUrgentModeView2New);
		
		for(int i=0;i<handlerViewList.size();i++){
			handlerViewList.get(i).setOnFileSelectListener(new AlbumListDisplay.IFileSelectListener() {
				@Override
				public void selectNumCallBack(int size, boolean mode, boolean allMode) {

					// Mirrors the view's reported state so getCustomView and onClick see the same
					// flags the view uses.
					isSelectMode = mode;
					isSelectAll = allMode;

					//只有非选择模式时才支持滑动
					contentViewPager.setScrollEenable(!isSelectMode);

					// The count fills the {0} slot of the resource pattern; for example size 5
					// shows that pattern with 5.
					customSelectNum.setText(MessageFormat.format(VViewInflate.getString(R.string.comm_title_choice_nums), size));
					updateSelectAllView();
				}
			});
		}

		//设置本fragment主相册展示窗口为第一个
		((AbsActionbarActivity)activity).setAlbumListDisplay(handlerViewList.get(0));
	}

	@Override
	public boolean msgArrival(int what, Object arg) {
		VLog.v(TAG, "msgArrival " + what);

		// Both registered ids refresh all three views, not only the visible one; returning false
		// in every case.
		if(what == 65538 || what == 198657){
			int localShowNum = handlerViewList.size();
			for(int i=0;i<localShowNum;i++){
				(handlerViewList.get(i)).refreshUI();
			}
		}

		return false;
	}

	@Override
    public void onDestroy() {
		super.onDestroy();

		// Each view is destroyed before the fragment stops listening for messages.
		for (AlbumListDisplay albumListDisplay : handlerViewList) {
			albumListDisplay.onDestroy();
		}
        // 取消当前对象消息的所有监听
        AppLib.getInstance().localResMgr.unRegister(this);
		// 取消多语言监听
		LanguageMgr.getInstance().unRegister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resume goes to every view, including the off-screen ones; iterating as AbsHandlerView
		// relies on AlbumListDisplay being its subtype.
		for (AbsHandlerView handlerView : handlerViewList) {
			handlerView.onResume();
		}
	}


	/**
	 * Each control has a small and a normal size; for example tab titles use font_size_14 when
	 * small and font_size_16 otherwise.
	 */
	private void updateTabTitleTextSize(boolean isSmallText) {
		for(int index = 0; index< tablist.size();index++){

			TextView title = customTab.getTabAt(index).getCustomView().findViewById(androidx.media.R.id.title);
			title.setTextSize(isSmallText?
					DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_14):
					DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_16));
		}

		customEdit.setTextSize(isSmallText?
				DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_13):
				DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_14));

		customSelectNum.setTextSize(isSmallText?
				DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_14):
				DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_17));

		customAll.setTextSize(isSmallText?
				DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_13):
				DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_14));

		customCancel.setTextSize(isSmallText?
				DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_13):
				DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_14));
	}

	@Override
	public void restoreMultilingual(){
		super.restoreMultilingual();
	}

	@Override
	public void adapterMultilingual(){
		super.adapterMultilingual();

		//多语言适配
		String language = Locale.getDefault().getLanguage();
		// Only the listed language codes switch to the small sizes; any other language keeps the
		// sizes from the layouts.
		switch(language){
			case "it": //意大利
			case "pt": //葡萄牙
			case "es": //西班牙
			case "de": //德国
			case "fr": //法国
			case "nl": //尼德兰
			case "pl": //波兰
			case "ru": //俄罗斯
			case "cs": //捷克
			case "fi": //芬兰
			case "vi":
			case "ja"://日本 text size=14
				updateTabTitleTextSize(true);
				break;
			default:
				break;
		};

	}

	private class ContentPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			VLog.v(TAG, "onPageSelected=" + position);
			//滑动页面的时候退出选择模式
			if(isSelectMode){
				selectMode(false);
			}

			//保持指向正确的handler
			((AbsActionbarActivity)activity).setAlbumListDisplay(handlerViewList.get(position));

			switch (position){
				case 0:
					doPhotoClick();
					break;
				case 1:
					doVideoClick();
					break;
				case 2:
					doUrgentClick();
					break;
				default:
					doPhotoClick();
					break;
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	/**
	 * Serves the three prebuilt views as pages instead of inflating new ones; the page count comes
	 * from tablist.
	 */
	private class ContentPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		ContentPagerAdapter(LayoutInflater inflter) {
			inflater = inflter;
		}

		@Override
		public int getCount() {
			return tablist.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// instantiateItem returns the page view itself as its key, so the key matches by
			// equality with the view.
			return v.equals(obj);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public int getItemPosition(Object object) {
			for (int pos = 0; pos < tablist.size(); pos++) {
				if (tablist.get(pos).equals(object)) {
					return pos;
				}
			}
			return 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 and any position not listed get the photos title.
			switch (position){
				case 0:
				default:
					return getString(R.string.image_lable_descr_text);
				case 1:
					return getString(R.string.main_fragment_video);
				case 2:
					return getString(R.string.main_fragment_urgent);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			VLog.v(TAG,"position="+position);
			View v = getLayoutViewByPosition(position);
			// The same view instance is attached each time; destroyItem detaches it, so one
			// instance is reused when the page comes back.
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private void initTabList(){
        // Only the first call fills the list; later calls leave three entries.
        if(isFirstShow){
			tablist.add(R.string.image_lable_descr_text);
			tablist.add(R.string.main_fragment_video);
			tablist.add(R.string.main_fragment_urgent);

			isFirstShow = false;
		}
    }

	@Override
	protected boolean shouldReconnectAp() {
		return false;
	}

	@Override
	public String getTitle() {
		return null;
	}

	private void selectView(int itemPosition) {
		VLog.d(TAG, "selectView() itemPosition:"+itemPosition);
		if(contentViewPager==null){
			return;
		}
		// Returns if the pager is missing or already on the page. Otherwise it jumps without
		// animation, and the resulting onPageSelected call finds customTagIndex already updated.
		if (contentViewPager.getCurrentItem() == itemPosition) {
			return;
		}
		contentViewPager.setCurrentItem(itemPosition, false);
	}

	private AlbumListDisplay getCurHandlerView(){

		VLog.v(TAG,"getCurHandlerView index = "+customTagIndex);
		// Throws if customTagIndex lies outside the three views; it is only set from the VIEW_
		// constants.
		return handlerViewList.get(customTagIndex);
	}

	private void updateSelectAllView(){

		// The label changes only while selecting and once the selection bar exists.
		if(!isSelectMode){
			return;
		}

		if(customAll == null){
			return;
		}

		if(isSelectAll){
			customAll.setText(R.string.album_fragment_select_file_un_select);
		}else{
			customAll.setText(R.string.comm_btn_check_all);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.custom_select_cancel:
			case R.id.album_back_lay:
				selectMode(false);
				break;
			case R.id.custom_map_img:
				Intent intent = new Intent(getActivity(),AlbumMapModeActivity.class);
				// FLAG_ACTIVITY_NEW_TASK lets the map screen start from the fragment's context in
				// its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;

			case R.id.custom_select_all:
				AlbumListDisplay handlerView = getCurHandlerView();
				// Toggles based on isSelectAll, which the current view reports back through
				// selectNumCallBack.
				if(isSelectAll){
					handlerView.selectCancel();
				}else {
					handlerView.selectAll();
				}
				break;
			case R.id.custom_select_text:
				selectMode(true);
				break;
		}



	}

	@Override
	public void tabFragmentAppear(boolean isAppear) {
        // Only appearance matters; leaving the tab keeps any selection until the tab is shown
        // again.
        if(!isAppear){
            return;
        }

        //页面出现时退出选择模式
            if(isSelectMode){
                selectMode(false);
            }
	}

}
