/*
 * Shows one feed of posts (hot, followed users' posts, or a numeric category) in a pull-to-refresh
 * list, with pinned posts kept at the top. Data first comes from a per-feed serialized cache;
 * pull-down then replaces or merges the newest page, and pull-up appends older pages. Both pulls
 * run queries on storageMgr.fragDao in the background and apply the results on the UI thread.
 * mFragList is the one list that the adapter, click handlers, userMgr messages and activity
 * results all read and change, and Holder.position links each recycled row back to its entry. Each
 * row shows text, a photo grid, a single image, an inline video, a travel card, a track thumbnail
 * or a traffic-violation panel depending on the post, with sizes derived once from the screen's
 * short side.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.beltetix.filecache.widget.VNetworkImageView;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.service.StorageService;
import com.bririrex.app.sdk.bz.phone.AbsNetworkConnectListener;
import com.bririrex.app.sdk.bz.report.model.ReportTypeCode;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.exception.CommNetworkException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.OnRoadReportActivity;
import com.bririrex.app.ui.activity.OnroadDetailActivityVideo;
import com.bririrex.app.ui.activity.OnroadImagesPagerActivity;
import com.bririrex.app.ui.activity.OnroadTravelDetailActivity;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.activity.TraceDetailActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.networkvideo.OnVideoOperateListener;
import com.bririrex.app.ui.networkvideo.VideoOperateMgr;
import com.bririrex.app.ui.third.roadeyes.activity.UserInfoActivityRE;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.ErrCodeStr;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.VCacheUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.OnRoadDriveScoreLayout;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.SimpleDlgListener;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the pull callbacks, the userMgr message observer and the video operation callbacks;
 * all three lead to changes in mFragList or in the bound rows.
 */
public class OnRoadCategoryView extends AbsHandlerView implements PullToRefreshBase.OnRefreshListener2<ListView>,IMsgObserver,OnVideoOperateListener{
    public static final String TAG = "OnRoadCategoryView";
    /**
     * Each holder creates exactly this many thumbnail views, but the grid uses at most MAX_IMG_NUM
     * - 1 of them, two rows of LINE_IMG_NUM.
     */
    private static final int MAX_IMG_NUM = 7;//评论缩略图最大数量
    private static final int LINE_IMG_NUM = 3;//每行的图片数
    /**
     * Shared id given to every thumbnail view so the click switch can recognize them; the view's
     * own index field tells which thumbnail was tapped.
     */
    private static final int IMG_VIEW_ID = 0x8F000000;
    /**
     * The two negative values select the hot and attentions feeds; any other categoryType is
     * passed to queryCategoryById as a category id and is also appended to the cache file name.
     */
    public static final int CATEGORY_TYPE_NEWST = -1;
    public static final int CATEGORY_TYPE_ATTENTIONS = -2;

    private Activity activity;
    private ShareThirdPlatformHandler sharePlatformHandler;
    /**
     * When non-null, detail screens are started through it so their results come back to the
     * fragment; doMarkViewed also casts it to OnRoadFramgent.
     */
    private AbsFragment contentFragment;

    /**
     * 热门条目显示数量
     */
    private static final int HOT_MAX_NUM=200;
    /**
     * Page size for pull-down queries in every feed, and also for pull-up in the attentions feed.
     */
    private static final int HOT_PULL_DOWN_NUM=50;
    /**
     * Page size for pull-up queries in the hot and category feeds.
     */
    private static final int HOT_PULL_UP_NUM=10;

    /**
     * Display size with width forced to the shorter side and height to the longer, so row sizes
     * come out the same in either orientation.
     */
    private DisplayMetrics dm;
    private int fuulPadding;
    /**
     * Full-width media size: the screen's short side minus padding on both sides, at 16:9. For
     * example, 1080 px with 20 px padding gives 1040 x 585.
     */
    private int sigleWidth;
    private int sigleHeight;
    /**
     * Side of each square grid cell, one third of the single width; 1040 gives 346.
     */
    private int multiWidth;
    private int multiHeight;
    /**
     * Set on every bind to a third of the single size (346 x 195 in the example). It is used both
     * as the download size for grid thumbnails and as the cache size handed to the image pager.
     */
    private int multiImgDisplayWidth;//缩放后显示的宽度
    private int multiImgDisplayHeight;//缩放后显示的高度
    private LinearLayout.LayoutParams multiImgLp;
    private LinearLayout.LayoutParams singleImgLp;
    private LinearLayout.LayoutParams lineImgLayout;
    /**
     * Backing list for the adapter: pinned entries first, then the sorted feed. Some refreshes
     * reassign this field (to the fetched list or to a subList view), so code reads it through the
     * field each time.
     */
    List<Resfrag> mFragList = new ArrayList<Resfrag>();
    mFragAdapter listAdapter;
    private PullToRefreshListView pullRefreshListView;
    /**
     * When true, the two enshrine-state messages in msgArrival are ignored.
     */
    boolean isCurrPageEnshrine = false;
    /**
     * Copied from the constructor argument. Its entries are stripped out of each fetched page and
     * put back at index 0 after every merge, so they stay first and appear once.
     */
    List<Resfrag> topList = new ArrayList<>();//置顶条目
    private int categoryType;
    /**
     * True until the cached list has been posted to the adapter; while it is true, refreshListView
     * and forceRefresh do nothing.
     */
    private boolean isLoading = true;
    private int imageBgColor;

    /**
     * Name of the serialized cache: fixed names for the hot and attentions feeds, with the
     * category id appended otherwise.
     */
    private String cacheName;
    /**
     * Set while a detail or pager launch is in progress so that rapid taps start only one screen.
     * Some launch paths clear it right away, and onPause always clears it.
     */
    private boolean isDoingClick;
    private StorageService storageMgr;
    /**
     * 分类刷新到最新后的监听
     */
    private OnRefreshNewstListener onRefreshNewstListener;

    /**
     * Lets the host learn when a pull-down refresh has applied its result.
     */
    public interface OnRefreshNewstListener{
        void onRefreshNewst();
    }
     
    /**
     * Per-row view cache, stored as the row's tag and as the tag of each clickable child, so click
     * handlers can reach the row's post through position.
     */
    public static class Holder {
        public CircleNetworkImageView userAvatarImg;
        public ImageView designation;
        public EmojiconTextView nickName;
        public TextView createDate;
        public LinearLayout resolutionArea;
        public TextView mainFragTag;
        public TextView resolutionTv;
        public ImageView favImg;
        public ImageView enshrineImg;
        public View rootView;
        public View moreView;
        public View headPaddingView;
        public LinearLayout imgsArea;
        public EmojiconTextView desTitle;
        public EmojiconTextView desContent;
        public TextView createLoc;
        public TextView viewedNum;
        public TextView favNum;
        public TextView enshrineNum;
        public TextView commNum;
        public RelativeLayout travellayout;
        public RelativeLayout travelBmlayout;
        public RelativeLayout travelBmCover;
        public LinearLayout travelLink;

        public LinearLayout travelFlagLyout;
        public com.bririrex.app.ui.widget.VNetworkImageView travleCoverImg;

        public TextView travelTheme;
        public EmojiconTextView travelTitle;
        public ImageView travelImgIcon;
        public TextView travelImgNum;
        public ImageView travelVideoIcon;
        public TextView travelVideoNum;

        /**
         * Index into mFragList that this row was last bound to; async callbacks compare against it
         * to detect that the row has been recycled.
         */
        public int position;
        /**
         * Filled with exactly MAX_IMG_NUM reusable thumbnail views when the row is created;
         * filledImages takes views from here instead of creating new ones.
         */
        public ArrayList<com.bririrex.app.ui.widget.VNetworkImageView> cacheImgHolders = new ArrayList<com.bririrex.app.ui.widget.VNetworkImageView>(7);
        //最前端页面显示的播放器
        public VVideoView videoView;

        public View webLinklayout;

        public OnRoadDriveScoreLayout trackView;
        public com.bririrex.app.ui.widget.VNetworkImageView trackThumb;

        public View trafficEventLy;
        public TextView trafficCarPlate;
        public TextView trafficViolationType;
        public TextView trafficViolationSite;
        public TextView trafficViolationTime;
        public ImageView trafficViolationStatusImg;
        public ImageView trafficSealImg;
    }


    /**
     * Copies the pinned posts (topFrags may be null), picks the cache file for the feed type and
     * then runs init.
     */
    public OnRoadCategoryView(Activity activity,AbsFragment contentFragment,int categoryType,List<Resfrag> topFrags) {
        super(activity);
        this.activity = activity;
        this.categoryType=categoryType;
        this.contentFragment=contentFragment;
        this.sharePlatformHandler=new ShareThirdPlatformHandler(this.activity,null);
        this.imageBgColor=activity.getResources().getColor(R.color.comm_image_unload_bg_color);

        if(null != topFrags){
            topList.addAll(topFrags);
        }
        switch (this.categoryType) {
            case CATEGORY_TYPE_NEWST:
                cacheName = "cache_obj_hot_fragmet";
                break;
            case CATEGORY_TYPE_ATTENTIONS:
                cacheName = "cache_obj_attentions_fragmet";
                break;
            default:
                cacheName = "cache_obj_onroad_category_" + this.categoryType;
                break;
        }
        // init starts the cache load, which reads topList and cacheName, so both must be set
        // before this call.
        init();
    }

    /**
     * @return the fragList
     */
    public List<Resfrag> getMFragList() {
        // Returns the live list, not a copy; doMarkViewed reads rows of other views' lists by
        // position through this getter.
        return mFragList;
    }
    
    public PullToRefreshListView getListView(){
    	return this.pullRefreshListView;
    }
    
    public void setOnRefreshNewstListener(OnRefreshNewstListener onRefreshNewstListener){
        this.onRefreshNewstListener=onRefreshNewstListener;
    }
    
    /**
     * Builds the list, computes row sizes, starts the cache load, and registers for userMgr
     * messages and video callbacks. dm and sigleWidth must be set before initGridImgLayouts,
     * because it reads both.
     */
    public void init() {
        LinearLayout.inflate(context, R.layout.onroad_category_details_view, this);
        storageMgr =  AppLib.getInstance().userMgr.storageMgr;
        pullRefreshListView = (PullToRefreshListView) findViewById(R.id.onroad_category_pull_refresh_list);
        pullRefreshListView.setVerticalScrollBarEnabled(false);
        listAdapter = new mFragAdapter();
        pullRefreshListView.setAdapter(listAdapter);

        dm = DisplayUtils.getDisplaySize(getActivity());
        // Swaps the sides when needed so that width is the short one; for example, a landscape
        // 1920 x 1080 becomes width 1080 and height 1920.
        int minVal = Math.min(dm.widthPixels, dm.heightPixels);
        int maxVal = Math.max(dm.widthPixels, dm.heightPixels);
        dm.heightPixels = maxVal;
        dm.widthPixels = minVal;
        fuulPadding = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        sigleWidth = (dm.widthPixels-fuulPadding*2);
        // 16:9 height in integer pixels: 1040 * 9 / 16 = 585.
        sigleHeight = (sigleWidth * 9 / 16);

        pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullRefreshListView.setOnRefreshListener(this);

        initGridImgLayouts();
        loadDataFromCache();
        // Each registered code is handled in msgArrival; onDestroy unregisters this observer from
        // userMgr in a single call.
        AppLib.getInstance().userMgr.register(655617, this);
        AppLib.getInstance().userMgr.register(655364, this);
        AppLib.getInstance().userMgr.register(655363, this);
        AppLib.getInstance().userMgr.register(655618, this);
        AppLib.getInstance().userMgr.register(655619, this);

        VideoOperateMgr.getInstance().registerVideoOperateListener(activity, this);
    }

    @Override
    public void onResume(){
        super.onResume();
        onShow(true);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the refreshing state unless the cache load has not finished yet.
     */
    public void refreshListView() {
        if(!isLoading) {
        	VLog.v(TAG, "empty refresh... OnRoadCategoryView on refreshListView: "+cacheName);
            pullRefreshListView.setRefreshing();
        }
    }

    /**
     * Same as refreshListView, but only while the feed is still empty, so it never interrupts a
     * populated list.
     */
    public void forceRefresh() {
        if(!isLoading && mFragList.isEmpty()) {
        	VLog.v(TAG, "empty refresh... OnRoadCategoryView on forceRefresh: "+cacheName);
            pullRefreshListView.setRefreshing();
        }
    }

    /**
     * multiImgLp gives square cells with 5 px left and top gaps. singleImgLp is shared by single
     * images and the track thumbnail, and its width also sizes the traffic panel.
     */
    private void initGridImgLayouts() {
        multiWidth = multiHeight = (dm.widthPixels-fuulPadding*2)/3;
        multiImgLp = new LinearLayout.LayoutParams(multiWidth, multiHeight);
        multiImgLp.leftMargin=5;
        multiImgLp.topMargin=5;

        singleImgLp = new LinearLayout.LayoutParams(sigleWidth, sigleHeight);

        lineImgLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineImgLayout.bottomMargin=0;
        lineImgLayout.topMargin=0;
    }

    /**
     * Routes a pull to the newest or older loader. When offline, it first asks netMgr to connect
     * and continues only on success. On failure it shows an error and ends the refresh animation
     * itself, because no loader will run to end it.
     */
    private void refreshData(final boolean isPullDown) {
        if (!netMgr.isInternetConnected()) {
            netMgr.startInternetConnectTask(new AbsNetworkConnectListener() {
                @Override
                public void onConnectResult(boolean connected, boolean wifi) {
                    if (connected) {
                        if (isPullDown) {
                            updateNewestData();
                        } else {
                            updateOldData();
                        }
                    } else {
                        VToast.makeLong(R.string.svr_network_err);
                        pullRefreshListView.onRefreshComplete();
                    }
                }
            });
        } else if (isPullDown) {
            updateNewestData();
        } else {
            updateOldData();
        }
    }

    /**
     * Fetches the first page for this feed in the background, merges it into mFragList on the UI
     * thread, and saves the cache when the head changed. doInBackground returns mFragList itself
     * to signal failure, and onPostExecute detects this by identity.
     */
    private void updateNewestData() {
        AsyncTask<Object, Void, List<Resfrag>> queryMyStoryIdTask = new AsyncTask<Object, Void, List<Resfrag>>() {
            @Override
            protected List<Resfrag> doInBackground(Object... params) {
                List<Resfrag> frags2;
			 try {
				if(categoryType == CATEGORY_TYPE_NEWST) {
					// Hot feed: the first page of HOT_PULL_DOWN_NUM items.
					frags2 = storageMgr.fragDao.queryHotFrag(1, HOT_PULL_DOWN_NUM,-1);
					if(null == frags2) {
						return mFragList;
					}
				}else if(categoryType == CATEGORY_TYPE_ATTENTIONS) {
				    // Logged-out users query with uid -1.
				    long uid = -1l;
					if(AppLib.getInstance().userMgr.isLogon()) {
						uid = AppLib.getInstance().userMgr.getUser().id;
					}
					frags2 = storageMgr.fragDao.queryAttentionTrendFrags(-1, 1, HOT_PULL_DOWN_NUM,uid);
					if(null == frags2) {
						return mFragList;
					}
				}else {
					// Category feed: drops fetched items that match a pinned entry so they are not
					// listed twice. Each match first calls fetched.copyToOther(top) on the pinned
					// entry. The loop stops once every pinned entry has been matched; for example,
					// two pinned posts both found on the page remove two items and end the scan
					// early.
					frags2 = storageMgr.fragDao.queryCategoryById(1, -1, HOT_PULL_DOWN_NUM,categoryType);
					if(null == frags2) {
						return mFragList;
					}
					Iterator<Resfrag> iterator = frags2.iterator();
					int counter = topList.size();
					while (iterator.hasNext()&& counter != 0) {
						Resfrag fetched = iterator.next();
						for (Resfrag top : topList) {
							if (top.equals(fetched)) {
								counter--;
								fetched.copyToOther(top);
								iterator.remove();
								break;
							}
						}
					}
				}
				// Resfrag's compareTo decides the order; the merge below relies on this order when
				// it compares head and tail ids.
				Collections.sort(frags2);
				return frags2;
			} catch (Exception e) {
				// Any thrown error becomes the failure sentinel.
				return mFragList;
			}
            }

            @Override
            protected void onPostExecute(List<Resfrag> frags) {
                // Ends the pull animation on every path, including failure.
                pullRefreshListView.onRefreshComplete();
                if(null != frags) {
                    // doInBackground returns mFragList only on failure, so identity here means the
                    // query failed.
                    if(mFragList == frags) {
                        VToast.makeLong(R.string.svr_network_err);
                        return;
                    }
                    // Invalidates first so the list view does not read the list while it is being
                    // rebuilt.
                    listAdapter.notifyDataSetInvalidated();
                    boolean updateCache = true;
                    // Pinned entries are taken out so that head and tail below are feed items;
                    // they are put back at index 0 afterwards.
                    mFragList.removeAll(topList);
                    if (mFragList.isEmpty()) {
                        mFragList.addAll(frags);
                    } else if (!frags.isEmpty()) {
                        Resfrag head = mFragList.get(0);
                        Resfrag tail = frags.get(frags.size() - 1);
                        // Same first id as the current head means no newer posts arrived, so the
                        // cache is not rewritten.
                        if (head.id == frags.get(0).id) {
                            updateCache = false;
                            if (categoryType==CATEGORY_TYPE_NEWST) {
                                VToast.makeLong(R.string.onroad_category_already_newest);
                            }
                        }
                        // tail is the last fetched item and head is the current first item. Head
                        // id 100 and tail 105 give 5 > 2, so the fetched page replaces the list
                        // outright. Head 100 and tail 101 give 1, so the page is merged: new items
                        // are appended, known ones are swapped in at their old index, and the list
                        // is sorted again.
                        if ((tail.id - head.id) > 2) {//加载不到最新了
                            mFragList = frags;
                        }else{
                            for (Resfrag frag2 : frags) {
                                if(!mFragList.contains(frag2)){
                                    mFragList.add(frag2);
                                }else{
                                    replaceOldData(mFragList, frag2);
                                }
                            }
                            Collections.sort(mFragList);
                        }
                    } else {
                        // Empty page: the list stays as it is and the cache write is skipped.
                        updateCache = false;
                    }
                    mFragList.addAll(0, topList);
                    // Caps the list at HOT_MAX_NUM (200), pinned entries included, by switching
                    // the field to a subList view of the first 200 entries.
                    if(mFragList.size() > HOT_MAX_NUM){
                        List<Resfrag> list = mFragList.subList(0, HOT_MAX_NUM);
                        mFragList = list;
                    }
                    listAdapter.notifyDataSetChanged();

                    // Saves a copy of the final list, pinned entries included.
                    if (updateCache) {
                        doSaveCache();
                    }
                }
                // Reached whenever the failure check above did not return early.
                if(null != onRefreshNewstListener) {
                    onRefreshNewstListener.onRefreshNewst();
                }
            }

        };
        SystemUtils.asyncTaskExec(queryMyStoryIdTask);
    }
    
    /**
     * Fetches the page after the last listed post and appends it. Once mFragList holds HOT_MAX_NUM
     * items, it shows a limit message and returns null, which leaves the list untouched. Older
     * pages are not written to the cache.
     */
    private void updateOldData() {
        AsyncTask<Object, Void, List<Resfrag>> queryMyStoryIdTask = new AsyncTask<Object, Void, List<Resfrag>>() {
            // Formats the limit message with 200 when the task object is created.
            String limitMsg = MessageFormat.format(getString(R.string.onroad_msg_load_limit), HOT_MAX_NUM);
            @Override
            protected List<Resfrag> doInBackground(Object... arg) {
                if(mFragList.size() >= HOT_MAX_NUM){
                    VToast.makeShort(limitMsg);
                    return null;
                }
                try {
                    List<Resfrag> frags = null;
                    // Anchor for the next page: the id of the last entry, or -1 when the list is
                    // empty.
                    long lastFid = (mFragList.size() > 0)?mFragList.get(mFragList.size() -1).id:-1;
                    if (categoryType == CATEGORY_TYPE_NEWST) {
                    	frags = storageMgr.fragDao.queryHotFrag(lastFid,1,HOT_PULL_UP_NUM,-1);
                        if (frags == null) {
                            return mFragList;
                        }
                    }else if(categoryType == CATEGORY_TYPE_ATTENTIONS){
                        long uid = -1l;
                        if(AppLib.getInstance().userMgr.isLogon()) {
                            uid = AppLib.getInstance().userMgr.getUser().id;
                        }
                        // Attentions pull-up uses the same HOT_PULL_DOWN_NUM page size as
                        // pull-down.
                        frags = storageMgr.fragDao.queryAttentionTrendFrags(lastFid, 1, HOT_PULL_DOWN_NUM,uid);
                        if(null == frags) {
                            return mFragList;
                        }
                    }else {
                        int counter = topList.size();
                        // If the list holds only the pinned entries, the last id belongs to a
                        // pinned post rather than to a feed position, so the query starts from the
                        // beginning (-1) instead.
                        if(mFragList.size() == counter && counter > 0 && lastFid == topList.get(counter-1).id) {
                        	frags = storageMgr.fragDao.queryCategoryById(1, -1, HOT_PULL_UP_NUM,categoryType);
						}else {
							frags = storageMgr.fragDao.queryCategoryById(1, lastFid, HOT_PULL_UP_NUM,categoryType);
						}
                        if(null == frags) {
                            return mFragList;
                        }
                        // Same pinned-entry removal as in updateNewestData.
                        Iterator<Resfrag> iterator = frags.iterator();
                        counter = topList.size();
						while (iterator.hasNext() && counter != 0) {
							Resfrag fetched = iterator.next();
							for (Resfrag top : topList) {
								if (top.equals(fetched)) {
									counter--;
									fetched.copyToOther(top);
									iterator.remove();
									break;
								}
							}
						}
                    }
                    return frags;
                } catch (Exception e) {
                    return mFragList;
                }
            }

            @Override
            protected void onPostExecute(List<Resfrag> frags) {
                pullRefreshListView.onRefreshComplete();
                if (null != frags) {
                    // Same failure sentinel as in updateNewestData.
                    if(mFragList == frags) {
                        VToast.makeLong(R.string.svr_network_err);
                        return;
                    }
                    listAdapter.notifyDataSetInvalidated();
                    // Strips the pinned entries, appends only items not already present (by
                    // equals), sorts, and puts the pinned entries back in front. The 200 limit is
                    // checked only before the query, not here.
                    mFragList.removeAll(topList);
                    for (Resfrag frag2: frags) {
                        if(!mFragList.contains(frag2)){
                            mFragList.add(frag2);
                        }
                    }
                    Collections.sort(mFragList);
                    mFragList.addAll(0, topList);
                    listAdapter.notifyDataSetChanged();
                }
            }

        };
        SystemUtils.asyncTaskExec(queryMyStoryIdTask);
    }


    @Override
    public void refreshUI() {

    }

    /**
     * Linear search by id; returns null when no entry matches.
     */
    public Resfrag getFragById(long id) {
        for (Resfrag f:mFragList) {
            if(id == f.id) {
                return f;
            }
        }
        return null;
    }

    /**
     * Replaces the entry equal to resfrag with resfrag itself at the same index, so the newer
     * object's fields are shown; does nothing when no entry matches.
     */
    private void replaceOldData(List<Resfrag> mFragList2,Resfrag resfrag) {
        int location;
        location=mFragList2.indexOf(resfrag);
        if (location<0) {
            return;
        }
        mFragList2.remove(location);
        mFragList2.add(location, resfrag);
    }

    /**
     * Reads the serialized list for cacheName in the background, drops any cached copy of a pinned
     * post, and puts topList in front. doPost then appends the result on the UI thread. A missing
     * cache yields an empty list, so doPost always receives a non-null list.
     */
    private void loadDataFromCache(){
        new VTask<Object, List<Resfrag>>(){
            @Override
        	public List<Resfrag> doBackground(Object param) {
        		List<Resfrag> resfrags = VCacheUtil.cacheObject.getSerialObjList(cacheName, Resfrag.class);
                if(resfrags == null){
                    resfrags = new ArrayList<>();
                }
                Iterator<Resfrag> iterator = resfrags.iterator();
                while(iterator.hasNext()){
                    Resfrag curFrag = iterator.next();
                    if(topList.contains(curFrag)){
                        iterator.remove();
                    }
                }

                resfrags.addAll(0, topList);
                return resfrags;
        	}
	
            @Override
            public void doPost(final List<Resfrag> retStr){
                listAdapter.notifyDataSetInvalidated();
                mFragList.addAll(retStr);
                listAdapter.notifyDataSetChanged();
                // The list is empty only when there is no cache and no pinned post; the attentions
                // feed then loads its first page directly, without the pull animation.
                if((retStr.size() == 0) && (categoryType == CATEGORY_TYPE_ATTENTIONS)) {
                    updateNewestData();  //关注列表没有缓存的发现数据
                }
                // From here on, refreshListView and forceRefresh are allowed to act.
                isLoading = false;
                // On Wi-Fi, an empty feed starts a refresh at once.
                if(netMgr.isInternetWifiConnected() && mFragList.isEmpty()){
                	VLog.v(TAG, "empty refresh... OnRoadCategoryView on loadDataFromCache: "+cacheName);
                	if(mFragList.isEmpty()) {
                        pullRefreshListView.setRefreshing();
                    }
                }
            }
        };
    }

    /**
     * Rebuilds a row's media area for inFrag. A single resource, or a first resource of type 2,
     * takes the single path: one full-width video view or image. Anything else takes the grid
     * path, with up to MAX_IMG_NUM - 1 thumbnails in rows of LINE_IMG_NUM. Views come from the
     * holder's caches, so the area is emptied first.
     */
    private void filledImages(final Holder holder, LinearLayout imgArea,Resfrag inFrag) {
        // The video view is destroyed and detached before the area is cleared, so it is not left
        // playing in a recycled row.
        if(-1 < imgArea.indexOfChild(holder.videoView)){
            holder.videoView.onDestry();
            imgArea.removeView(holder.videoView);
        }
        SystemUtils.removeAllChilds(imgArea);
        imgArea.setPadding(0, 0, 0, 0);
        imgArea.setOrientation(LinearLayout.VERTICAL);
        // A single size of 1040 x 585 gives a grid download size of 346 x 195, while the cells
        // themselves are square 346 x 346 via multiImgLp.
        multiImgDisplayWidth = sigleWidth/LINE_IMG_NUM;
        multiImgDisplayHeight = sigleHeight/LINE_IMG_NUM;
        // getView hides the track views before calling here, so they appear only when this post
        // has a track; the thumbnail also needs a non-empty URL.
        boolean isExistTrack = inFrag.track != null;
        if (isExistTrack) {
            holder.trackView.setVisibility(View.VISIBLE);
            holder.trackView.updateData(inFrag);
            if (!StringUtils.isEmpty(inFrag.track.thumbUrl)) {
                holder.trackThumb.setVisibility(View.VISIBLE);
                holder.trackThumb.setImageUrl(RemoteUtils.getImgDownUrls(inFrag.track.thumbUrl, sigleWidth, sigleHeight),inFrag.track.averageColor);
            }
        }

        List<ResObj> resObjList = inFrag.resobjs;
        int showImgSize = resObjList==null ? 0 : resObjList.size();
        // Grid path when the count is 0 or more than 1, unless the first resource is a video. In
        // the else branch, resObjList is non-null and non-empty, because showImgSize is at least 1
        // there.
        if (showImgSize != 1 && !(showImgSize > 0 && resObjList.get(0).type == 2)) {
            if (showImgSize>0) {
                setRevolutionTitle(false, holder,"");
                imgArea.setPadding(0, 0, 0,
                        DisplayUtils.dip2px(getActivity(), 4));
                com.bririrex.app.ui.widget.VNetworkImageView multiImgView;
                LinearLayout lineLayout = new LinearLayout(activity);
                lineLayout.setLayoutParams(lineImgLayout);

                // Six thumbnails at most: indexes 0 to 2 go in the first row and 3 to 5 in the
                // second. For example, 5 images give rows of 3 and 2, and 9 images give 3 and 3.
                int maxImg = MAX_IMG_NUM - 1;
                // Position in cacheImgHolders; in both rows it equals the resource index i.
                int viewIndex = 0;

                //第一行
                for (int i = 0; i < LINE_IMG_NUM && i < showImgSize; i++, viewIndex++) {
                    multiImgView = holder.cacheImgHolders.get(viewIndex);
                    multiImgView.setBackgroundColor(imageBgColor);
                    multiImgView.setImageUrl(RemoteUtils.getImgDownUrls(resObjList.get(i).remotePath, multiImgDisplayWidth, multiImgDisplayHeight),resObjList.get(i).averageColor);
                    multiImgView.setLayoutParams(multiImgLp);
                    multiImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    lineLayout.addView(multiImgView);
                }
                imgArea.addView(lineLayout);
                //第二行
                lineLayout = new LinearLayout(activity);
                lineLayout.setLayoutParams(lineImgLayout);
                for (int i = LINE_IMG_NUM; i < (resObjList.size() > maxImg?maxImg:resObjList.size()) && i < showImgSize ; i++, viewIndex++) {
                    multiImgView = holder.cacheImgHolders.get(viewIndex);
                    multiImgView.setBackgroundColor(imageBgColor);
                    multiImgView.setImageUrl(RemoteUtils.getImgDownUrls(resObjList.get(i).remotePath, multiImgDisplayWidth, multiImgDisplayHeight),resObjList.get(i).averageColor);
                    multiImgView.setLayoutParams(multiImgLp);
                    multiImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    lineLayout.addView(multiImgView);
                }
                // With three images or fewer the second row stays empty, so it is not added.
                if (lineLayout.getChildCount() > 0) {
                    imgArea.addView(lineLayout);
                }
            }else{
                setRevolutionTitle(false, holder,"");
            }
        }else {
            ResObj imgObj = resObjList.get(0);
            // Nothing is shown when the single resource has no remote path.
            if (!StringUtils.isEmpty(imgObj.remotePath)) {//有图片时显示
                if (imgObj.type == 2) {
                    LinearLayout.LayoutParams videoLp = new LinearLayout.LayoutParams(sigleWidth, sigleHeight);
                    // Quality 1 halves the height: a width of 1040 gives 520 instead of 585.
                    if(imgObj.quality == 1){//缩小视频ui高度
                        videoLp.height = videoLp.width/2;
                    }

                    setRevolutionTitle(true, holder, VideoOperateService.getResolutionString(imgObj.quality));
                    // The tag lets onPlay and onIntoFullPlay find the row to mark as viewed.
                    holder.videoView.setTag(holder);
                    holder.videoView.setSportViewLayout(sigleWidth, sigleHeight);
                    holder.videoView.setLayoutParams(videoLp);
                    imgArea.addView(holder.videoView);

                    if(inFrag.trafficEvt != null){//交通事件视频不支持运动视频
                        holder.videoView.setSupportSport(false);
                    }
                    VideoOperateMgr.getInstance().reInitVideoView(holder.videoView,
                            imgObj.resourcePath, imgObj.remotePath, imgObj.quality,
                            imgObj.isCompressed, imgObj.duration, imgObj.thumbPath,imgObj.averageColor,sigleWidth,sigleHeight);
                }else{
                    setRevolutionTitle(false, holder,"");
                    // A single image uses the first cached view at full size; that view's index is
                    // 0, so the pager opens at the first image.
                    com.bririrex.app.ui.widget.VNetworkImageView multiImgView = holder.cacheImgHolders.get(0);
                    multiImgView.setBackgroundColor(imageBgColor);
                    multiImgView.setImageUrl(RemoteUtils.getImgDownUrls(imgObj.remotePath, sigleWidth, sigleHeight),imgObj.averageColor);
                    multiImgView.setLayoutParams(singleImgLp);
                    multiImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgArea.addView(multiImgView);
                }
            }
        }

        // Forces the area to the single width with wrapped height, creating params if the area has
        // none yet.
        ViewGroup.LayoutParams imgAreaLyp = imgArea.getLayoutParams();
        if (imgAreaLyp == null) {
            imgAreaLyp = new LinearLayout.LayoutParams(sigleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{
            imgAreaLyp.width = sigleWidth;
            imgAreaLyp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        imgArea.setLayoutParams(imgAreaLyp);
    }

    /**
     * Adapter over mFragList. Each row is inflated once, wired to itemOnclickListener with its
     * Holder as tag, and then rebound for each position it shows.
     */
    class mFragAdapter extends BaseAdapter {
        /**
         * Every row view the adapter has inflated; updateCacheView and updateData rebind rows
         * through this set outside normal scrolling.
         */
        HashSet<View> boundViews = new HashSet<View>();
        @Override
        public int getCount() {
            return mFragList == null ? 0 : mFragList.size();
        }

        @Override
        public Object getItem(int position) {
            if (mFragList == null) {
                return null;
            } else {
                return mFragList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow a post across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder = null;
            View v = convertView;
            // New row: resolve every child once, tag the clickable children with the holder, and
            // create the row's own video view and MAX_IMG_NUM thumbnail views.
            if (convertView == null) {
                holder = new Holder();
                v = VViewInflate.inflate(activity, R.layout.paiu_listview_content_item_full, null);
                holder.userAvatarImg = (CircleNetworkImageView) v.findViewById(R.id.user_avatar);
                holder.userAvatarImg.setDefaultImageResId(R.drawable.user_img_unknown_user);
                holder.designation = (ImageView) v.findViewById(R.id.designation);
                holder.nickName = (EmojiconTextView) v.findViewById(R.id.user_nickname);
                holder.createDate = (TextView) v.findViewById(R.id.frag_create_date);
                holder.createLoc = (TextView) v.findViewById(R.id.frag_create_loc);
                holder.favImg = (ImageView) v.findViewById(R.id.fav_img);
                holder.enshrineImg = (ImageView) v.findViewById(R.id.enshrine_img);
                holder.moreView = v.findViewById(R.id.more_btn);
                holder.rootView = v.findViewById(R.id.root);
                holder.imgsArea = (LinearLayout) v.findViewById(R.id.img_area);
                holder.webLinklayout =  v.findViewById(R.id.web_url_layout);
                holder.mainFragTag = (TextView)v.findViewById(R.id.main_frag_tag);
                holder.webLinklayout.setOnClickListener(itemOnclickListener);

                holder.desTitle = (EmojiconTextView) v.findViewById(R.id.frag_title);
                holder.desContent = (EmojiconTextView) v.findViewById(R.id.des_area);
                holder.viewedNum = (TextView) v.findViewById(R.id.viewed_num);
                holder.favNum = (TextView) v.findViewById(R.id.fav_num);
                holder.enshrineNum = (TextView) v.findViewById(R.id.enshrine_num);

                holder.commNum = (TextView) v.findViewById(R.id.comment_num);

                holder.travellayout = (RelativeLayout)v.findViewById(R.id.travel_area);
                holder.travelBmlayout = (RelativeLayout)v.findViewById(R.id.travel_title_bottom);
                holder.travelBmCover = (RelativeLayout)v.findViewById(R.id.travel_title_bottom_lv);
                holder.travelLink = (LinearLayout)v.findViewById(R.id.travel_title_link);
                holder.travelFlagLyout = (LinearLayout)v.findViewById(R.id.travel_flag_layout);
                holder.travleCoverImg = (com.bririrex.app.ui.widget.VNetworkImageView)v.findViewById(R.id.travel_cover_img);
                holder.travelTheme = (TextView)v.findViewById(R.id.travel_theme);
                holder.travelTitle = (EmojiconTextView)v.findViewById(R.id.travel_title);
                holder.travelImgIcon = (ImageView)v.findViewById(R.id.travel_siez_img_flag);
                holder.travelImgNum = (TextView)v.findViewById(R.id.travel_img_size);
                holder.travelVideoIcon = (ImageView)v.findViewById(R.id.travel_siez_video_flag);
                holder.travelVideoNum = (TextView)v.findViewById(R.id.travel_video_size);
                holder.resolutionTv = (TextView) v.findViewById(R.id.resolution_num);
                holder.resolutionArea = (LinearLayout) v.findViewById(R.id.resolution_area);
                holder.headPaddingView = v.findViewById(R.id.device_top_padding_lay);
                holder.trackView = (OnRoadDriveScoreLayout)v.findViewById(R.id.lay_track_drive_score);
                holder.trackThumb = (com.bririrex.app.ui.widget.VNetworkImageView)v.findViewById(R.id.img_track_thumb);
                holder.trackThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.trackThumb.setLayoutParams(singleImgLp);
                holder.trackThumb.setBackgroundColor(imageBgColor);

                holder.trafficEventLy = v.findViewById(R.id.traffic_event_ly);
                holder.trafficCarPlate = (TextView) v.findViewById(R.id.traffic_car_plate);
                holder.trafficViolationType = (TextView) v.findViewById(R.id.traffic_violation_type);
                holder.trafficViolationSite = (TextView) v.findViewById(R.id.traffic_violation_site);
                holder.trafficViolationTime = (TextView) v.findViewById(R.id.traffic_violation_time);
                holder.trafficViolationStatusImg = (ImageView) v.findViewById(R.id.traffic_violation_status);
                holder.trafficSealImg = (ImageView) v.findViewById(R.id.traffic_seal_img);

                v.setTag(holder);
                boundViews.add(v);
                View button = v.findViewById(R.id.fav_area);
                button.setOnClickListener(itemOnclickListener);
                button.setTag(holder);
                button = v.findViewById(R.id.enshrine_area);
                button.setOnClickListener(itemOnclickListener);
                button.setTag(holder);
                button = v.findViewById(R.id.comment_area);
                button.setOnClickListener(itemOnclickListener);
                button.setTag(holder);
                button = v.findViewById(R.id.share_area);
                button.setOnClickListener(itemOnclickListener);
                button.setTag(holder);
                holder.rootView.setOnClickListener(itemOnclickListener);
                holder.rootView.setTag(holder);
                holder.moreView.setOnClickListener(itemOnclickListener);
                holder.moreView.setTag(holder);
                holder.userAvatarImg.setOnClickListener(itemOnclickListener);
                holder.userAvatarImg.setTag(holder);
                holder.travelLink.setOnClickListener(itemOnclickListener);
                holder.travelLink.setTag(holder);
                holder.trackThumb.setOnClickListener(itemOnclickListener);
                holder.trackThumb.setTag(holder);

                // Each row owns one video view, registered with VideoOperateMgr so that playback
                // callbacks reach this class.
                holder.videoView = new VVideoView(getActivity());
                VideoOperateMgr.getInstance().registerVideoView(activity,holder.videoView);
                com.bririrex.app.ui.widget.VNetworkImageView imgview;
                for (int vImgViewIndex = 0; vImgViewIndex < MAX_IMG_NUM; vImgViewIndex++) {
                    imgview = new com.bririrex.app.ui.widget.VNetworkImageView(getActivity());
                    holder.cacheImgHolders.add(imgview);
                    imgview.setOnClickListener(itemOnclickListener);
                    // All thumbnails share IMG_VIEW_ID; index tells the pager which image was
                    // tapped.
                    imgview.setId(IMG_VIEW_ID);
                    imgview.index = vImgViewIndex;
                    imgview.setTag(holder);
                }
            } else {
                holder = (Holder) v.getTag();
            }

            // The top padding is hidden for the first row, except in the attentions feed.
            if(position == 0 && categoryType != CATEGORY_TYPE_ATTENTIONS){
                holder.headPaddingView.setVisibility(View.GONE);
            }else{
                holder.headPaddingView.setVisibility(View.VISIBLE);
            }
            holder.position = position;
            Resfrag frag = mFragList.get(position);
            // The link area's tag is the Resfrag rather than the holder; the web_url_layout click
            // case relies on this.
            if(StringUtils.isEmpty(StringUtils.removeNull(frag.adLink))){
                holder.webLinklayout.setVisibility(View.GONE);
                holder.mainFragTag.setVisibility(View.GONE);
            }else{
                holder.webLinklayout.setVisibility(View.VISIBLE);
                holder.mainFragTag.setVisibility(View.VISIBLE);
                holder.webLinklayout.setTag(frag);
            }
            updateUserInfo(holder, frag);
            holder.createDate.setText(TimeUtils.formatSocailDateTime(activity, frag.commitDate));

            if (!StringUtils.isEmpty(frag.des)) {
                holder.desContent.setVisibility(View.VISIBLE);
                holder.desContent.setString(frag.getShowDes());
            } else {
                holder.desContent.setVisibility(View.GONE);
            }

            // Reset before the type branch so a recycled row never keeps the previous post's track
            // views.
            holder.trackView.setVisibility(View.GONE);
            holder.trackThumb.setVisibility(View.GONE);

            // Travel posts (storyShowType 2) show the travel card and hide the text, link and
            // media area.
            if (frag.storyShowType == 2) {//游记
                holder.travellayout.setVisibility(View.VISIBLE);
                holder.desContent.setVisibility(View.GONE);
                holder.webLinklayout.setVisibility(View.GONE);
                holder.mainFragTag.setVisibility(View.GONE);
                holder.travelLink.setVisibility(View.GONE);
                holder.imgsArea.setVisibility(View.GONE);

                showTravelArea(holder, frag);
                setRevolutionTitle(false, holder,"");
            }else{
                holder.travellayout.setVisibility(View.GONE);
                holder.imgsArea.setVisibility(View.VISIBLE);
                // Other posts may link to a parent travel post, which is looked up asynchronously.
                showStoryTravel(holder, frag);
                filledImages(holder, holder.imgsArea, frag);
            }

            if (frag.favByMe) {
                holder.favImg.setImageResource(R.drawable.res_fav_on_btn);
            } else {
                holder.favImg.setImageResource(R.drawable.res_fav_off_btn);
            }

            updateTrafficViolationView(holder, frag);

            // Counts and toggle icons are written on every bind, so changes from other screens
            // appear after a rebind.
            holder.viewedNum.setText(""+frag.showViewedCount);
            if (frag.enshrineByMe) {
                holder.enshrineImg.setImageResource(R.drawable.res_enshrine_on_btn);
            } else {
                holder.enshrineImg.setImageResource(R.drawable.res_enshrine_off_btn);
            }
            holder.favNum.setText(String.valueOf(frag.favCount));
            holder.enshrineNum.setText(String.valueOf(frag.enshrineCount));

            holder.commNum.setText(String.valueOf(frag.commentCount));

            return v;
        }

        /**
         * Normal identity: avatar from a network URL or the unknown-user image, designation badge,
         * nickname, and location, which stays in the layout as INVISIBLE when empty.
         */
        private void updateRemoteUserInfo(Holder holder, Resfrag frag) {
            holder.userAvatarImg.setEnabled(true);

            if(!StringUtils.isNetworkUrl(frag.user.coverPath)) {
                holder.userAvatarImg.setImageDrawable(getResources().getDrawable(R.drawable.user_img_unknown_user));
            }else{
                holder.userAvatarImg.setImageUrl(frag.user.coverPath);
            }

            upDateUserDesignation(holder,frag);
            holder.desTitle.setString(frag.user.getShowNickName());
            String createLocStr = StringUtils.removeNull(frag.location);
            if (StringUtils.isEmpty(createLocStr)) {
                holder.createLoc.setVisibility(View.INVISIBLE);
            } else {
                holder.createLoc.setVisibility(View.VISIBLE);
                holder.createLoc.setText(frag.location);
            }
        }

        /**
         * Generic identity for traffic posts by other users; the avatar is disabled so its click
         * case cannot open the poster's profile.
         */
        private void updateSecretUserInfo(Holder holder) {
            holder.userAvatarImg.setImageResource(R.drawable.icon_traffic_protecter);
            VLog.v(TAG, "加载本地安全卫士头像");
            holder.userAvatarImg.setEnabled(false);
            holder.designation.setVisibility(View.GONE);
            holder.desTitle.setVisibility(View.VISIBLE);
            holder.desTitle.setString(R.string.traffic_secret_name);
            holder.desTitle.setTextColor(getResources().getColor(R.color.comm_text_color_black));
            holder.createLoc.setVisibility(View.VISIBLE);
            holder.createLoc.setText(R.string.traffic_secret_share_location);
        }

        /**
         * A traffic post shows its real poster only to that poster while logged in; every
         * non-traffic post shows its poster.
         */
        private void updateUserInfo(Holder holder, Resfrag frag) {
            if (frag.trafficEvt != null) {
                if (AppLib.getInstance().userMgr.isLogon()
                        && AppLib.getInstance().userMgr.getUser().id == frag.user.id) {
                    updateRemoteUserInfo(holder, frag);
                } else {
                    updateSecretUserInfo(holder);
                }
            } else {
                updateRemoteUserInfo(holder, frag);
            }
        }
    }

    /**
     * Only designation type 5 gets a badge and a red name; every other value hides the badge and
     * uses black. The check is > 0 because the default is -1.
     */
    private void upDateUserDesignation(Holder holder,Resfrag resfrag) {
        int designErId = -1;
        int desTitleColorId = R.color.comm_text_color_black;
        int level = resfrag.user.getShowDesignationType();
        if (level==5) {
            designErId =R.drawable.icon_neice_user;
            desTitleColorId=R.color.comm_text_color_red;
        }

        if (designErId>0) {
            holder.designation.setVisibility(View.VISIBLE);
            holder.designation.setImageResource(designErId);
        }else {
            holder.designation.setVisibility(View.GONE);
        }
        holder.desTitle.setTextColor(getResources().getColor(desTitleColorId));
    }

    /**
     * Sizes the travel card to the single media size. The cover is updated only when coverPath is
     * non-empty, and the two bottom layouts share one params object.
     */
    private void showTravelArea(Holder holder, Resfrag frag) {
        RelativeLayout.LayoutParams lP ;
        if (!StringUtils.isEmpty(frag.coverPath)) {
            lP= new RelativeLayout.LayoutParams(sigleWidth, sigleHeight);
            lP.topMargin = 8;
            holder.travleCoverImg.setBackgroundColor(imageBgColor);
            holder.travleCoverImg.setImageUrl(frag.coverPath,frag.averageColor);
            holder.travleCoverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.travleCoverImg.setLayoutParams(lP);
        }
        lP= new RelativeLayout.LayoutParams(sigleWidth, sigleHeight);
        lP.topMargin = 8;
        holder.travelBmlayout.setLayoutParams(lP);
        holder.travelBmCover.setLayoutParams(lP);

        ViewGroup.LayoutParams flagLp = holder.travelFlagLyout.getLayoutParams();
        flagLp.width = sigleWidth;
        holder.travelFlagLyout.setLayoutParams(flagLp);

        if(!StringUtils.isEmpty(frag.title)){
            holder.travelTitle.setVisibility(View.VISIBLE);
            holder.travelTitle.setString(frag.title);
        }else{
            holder.travelTitle.setVisibility(View.GONE);
        }

        // Counts come from getResObjData and getResObjVideoData; the video count and icon are
        // hidden when there are no videos.
        holder.travelImgNum.setText(""+getResObjData(frag));
        if (getResObjVideoData(frag)>0 ) {
            holder.travelVideoIcon.setVisibility(View.VISIBLE);
            holder.travelVideoNum.setVisibility(View.VISIBLE);
            holder.travelVideoNum.setText(""+getResObjVideoData(frag));
        }else {
            holder.travelVideoIcon.setVisibility(View.GONE);
            holder.travelVideoNum.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a link to the parent travel post when parentStoryId is positive. The lookup runs in
     * the background, and its result is dropped if the row has since been bound to another
     * position, or if the list no longer holds this same object there.
     */
    private void showStoryTravel(final Holder holder, final Resfrag frag) {
        if (frag.parentStoryId <= 0) {
            holder.travelLink.setVisibility(View.GONE);
            return;
        }
        AsyncTask<Object, Void, Resfrag> queryMyStoryIdTask=new AsyncTask<Object, Void, Resfrag>() {
            @Override
            protected Resfrag doInBackground(Object... params) {
                try {
                    return AppLib.getInstance().userMgr.storageMgr.fragDao.queryTravelFrag(frag.parentStoryId);
                } catch (CommNetworkException e) {
                    VLog.e(TAG, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Resfrag pFrag) {
                if (holder.position >= mFragList.size() || mFragList.get(holder.position) != frag) {
                    return;
                }
                if (null != pFrag) {
                    holder.travelLink.setVisibility(View.VISIBLE);
                    holder.travelTheme.setTag(pFrag.id);
                    if (!StringUtils.isEmpty(pFrag.title)) {
                        holder.travelTheme.setText(pFrag.title);
                    }
                } else {
                    holder.travelLink.setVisibility(View.GONE);
                }
            }

        };
        SystemUtils.asyncTaskExec(queryMyStoryIdTask);
    }

    /**
     * Counts type 1 resources of the post and of its child stories, plus one extra whenever the
     * post itself has any resources. For example, a post with 2 images and a video, plus one child
     * with 3 images, gives 2 + 1 + 3 = 6.
     */
    private int getResObjData(Resfrag inF) {
        int objNum = 0;
        List<ResObj> objs;
        List<Resfrag> fFrags;
        if ((objs = inF.resobjs) != null && objs.size() > 0) {
            for (ResObj resObj : inF.resobjs) {
                if (resObj.type == 1) {
                    objNum++;
                }
            }
            objNum++;
        }

        if ((fFrags = inF.childStorys) == null) {
            return objNum;
        }

        for(Resfrag f:fFrags) {
            if((objs = f.resobjs) != null) {
                for (ResObj resObj : objs) {
                    if (resObj.type == 1) {
                        objNum++;
                    }
                }
            }
        }
        return objNum;
    }

    /**
     * Counts type 2 resources of the post and of all its child stories; one video in the post and
     * two in children give 3.
     */
    private int getResObjVideoData(Resfrag inF) {
        int vdieoNum = 0;
        List<ResObj> objs;
        List<Resfrag> fFrags;
        if ((objs = inF.resobjs) != null && objs.size() > 0) {
            for (ResObj resObj : inF.resobjs) {
                if (resObj.type == 2) {
                    vdieoNum++;
                }
            }
        }

        if ((fFrags = inF.childStorys) == null) {
            return vdieoNum;
        }

        for(Resfrag f:fFrags) {
            if((objs = f.resobjs) != null) {
                for (ResObj resObj : objs) {
                    if (resObj.type == 2) {
                        vdieoNum++;
                    }
                }
            }
        }
        return vdieoNum;
    }

    /**
     * Single click handler for every row control, chosen by view id; most cases read the row's
     * post through the holder tag and mFragList.get(holder.position).
     */
    private View.OnClickListener itemOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case IMG_VIEW_ID: {
                    Holder holder = (Holder) v.getTag();
                    doMarkViewed(holder);
                    Resfrag f = mFragList.get(holder.position);
                    List<ResObj> tmpImgObjs = f.resobjs;
                    // Returns when resobjs is null, or when it is empty and there is no track; an
                    // empty list with a track still opens the pager on the track page.
                    if(tmpImgObjs == null || (tmpImgObjs.size() <= 0 && f.track == null)) {
                        return;
                    }
                    // isDoingClick blocks a second launch; this case clears it again right after
                    // the start call.
                    if(isDoingClick)
                        return;
                    isDoingClick = true;

                    Intent intent = new Intent(activity, OnroadImagesPagerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    VNetworkImageView imgView = (com.bririrex.app.ui.widget.VNetworkImageView) v;
                    intent.putExtra("img_pos", imgView.index);

                    // Passes the size the thumbnails were downloaded at: the grid size for several
                    // resources, the single size otherwise.
                    if(f.resobjs.size() > 1){
                        intent.putExtra("extra_image_cache_width", multiImgDisplayWidth);
                        intent.putExtra("extra_image_cache_height", multiImgDisplayHeight);
                    }else{
                        intent.putExtra("extra_image_cache_width", sigleWidth);
                        intent.putExtra("extra_image_cache_height", sigleHeight);
                    }

                    // A track becomes a synthetic first page of type 4, built from its thumbnail,
                    // location and time, and the tapped index shifts by one. For example, tapping
                    // the second thumbnail (index 1) opens page 2.
                    if(f.track != null){
                        List<ResObj> resObjs = new ArrayList<>();
                        ResObj trackResObj = new ResObj();
                        // Network URLs go to remotePath; anything else is stored as a local path.
                        if(StringUtils.isNetworkUrl(f.track.thumbUrl)){
                            trackResObj.remotePath = f.track.thumbUrl;
                        }else{
                            trackResObj.localPath = f.track.thumbUrl;
                        }
                        trackResObj.name = FileUtils.getFileName(f.track.thumbUrl);
                        trackResObj.type = 4;
                        trackResObj.location = f.track.getLocationAll(false);
                        trackResObj.createTime = f.track.createTime;

                        resObjs.add(trackResObj);
                        resObjs.addAll(f.resobjs);

                        intent.putExtra("img_pos", imgView.index+1);
                        intent.putParcelableArrayListExtra("imgs_extr", (ArrayList<? extends Parcelable>) resObjs);
                    }else{
                        intent.putParcelableArrayListExtra("imgs_extr", (ArrayList<? extends Parcelable>) f.resobjs);
                    }

                    // Request code 14 makes onActivityResult rebind every bound row.
                    if (contentFragment == null) {
                        activity.startActivityForResult(intent,14);
                    } else {
                        contentFragment.startActivityForResult(intent,14);
                    }

                    isDoingClick = false;
                    break;
                }
                case R.id.img_track_thumb:{
                    Holder holder = (Holder) v.getTag();
                    doMarkViewed(holder);

                    Resfrag f = mFragList.get(holder.position);
                    if(f.track == null) {
                        return;
                    }

                    Intent intent = new Intent(getContext(), TraceDetailActivity.class);
                    intent.putExtra("from_which_activity", "OnRoadCategoryView");
                    // Passes the whole post to the trace screen.
                    intent.putExtra("extra_resfrag", (Parcelable) f);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    if (contentFragment == null) {
                        activity.startActivity(intent);
                    } else {
                        contentFragment.startActivity(intent);
                    }
                    break;
                }
                case R.id.web_url_layout:{
                    Resfrag frag = (Resfrag) v.getTag();
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("web_url", frag.adLink);
                    intent.putExtra("title", "");
                    context.startActivity(intent);
                    break;
                }

                case R.id.enshrine_area:{
                    Holder holder = (Holder) v.getTag();
                    Resfrag frag = mFragList.get(holder.position);
                    submitEnshrine2Svr(frag, holder, holder.position);
                    break;
                }

                // This case sets isDoingClick but does not clear it; onPause does.
                case R.id.travel_title_link:{
                    if(isDoingClick)
                        return;
                    isDoingClick = true;

                    Holder holder = (Holder) v.getTag();
                    Resfrag frag = mFragList.get(holder.position);
                    Intent intent = new Intent(activity, OnroadTravelDetailActivity.class);
                    intent.putExtra("extra_resfrag", (Parcelable) frag);
                    intent.putExtra("extra_image_cache_width", sigleWidth);
                    intent.putExtra("extra_image_cache_height", sigleHeight);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    if (contentFragment == null) {
                        activity.startActivityForResult(intent, 5);
                    } else {
                        contentFragment.startActivityForResult(intent, 5);
                    }
                    break;
                }

                case R.id.fav_area: {
                    Holder holder = (Holder) v.getTag();
                    Resfrag frag = mFragList.get(holder.position);
                    submitFav2Svr(frag,holder,holder.position);
                    break;
                }
                case R.id.share_area: {
                    Holder holder = (Holder) v.getTag();
                    final Resfrag frag = mFragList.get(holder.position);
                    // A false callback result removes the post from the list and shows a
                    // missing-resource message.
                    sharePlatformHandler.doShareFrag(frag,v,new VCallBack(){
                        @Override
                        public Object callBack(Object object) {
                            boolean isOk = (Boolean)object;
                            if(!isOk){
                                listAdapter.notifyDataSetInvalidated();
                                mFragList.remove(frag); //故事已删除
                                listAdapter.notifyDataSetChanged();
                                VToast.makeLong(R.string.svr_res_miss_err);
                            }
                            return null;
                        }
                    });
                    break;
                }
                case R.id.comment_area: {
                    gotoDetailActivity(v, false);
                    break;
                }
                case R.id.more_btn: {
                    final Holder holderTag = (Holder) v.getTag();
                    final Resfrag frag = mFragList.get(holderTag.position);
                    // Every menu choice first goes through the login check, then onConfirm acts by
                    // index: 0 toggles enshrine, 1 opens the report screen, 2 asks to delete.
                    DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ServerUiUtils.checkLogonAndDoSomething(getActivity(), new ServerUiUtils.OnLogonCallback() {
                                @Override
                                public void onLogon(boolean result) {
                                    onConfirm(dialog, which);
                                }
                            });
                        }

                        public void onConfirm(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case 0:
                                    submitEnshrine2Svr(frag,holderTag,holderTag.position);
                                    break;
                                case 1:
                                    Intent intent = new Intent(getActivity(), OnRoadReportActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("key_story_id", frag.id);
                                    getActivity().startActivity(intent);
                                    break;
                                case 2:
                                    confirmDelete(frag);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    User user = AppLib.getInstance().userMgr.getUser();
                    // Two items (enshrine toggle and report) unless the user is logged in and
                    // either owns the post or is an admin; in that case delete is added as item 2.
                    // The first item's label follows enshrineByMe.
                    CharSequence[] menus = user == null || (frag.user.id != user.id && !AppLib.getInstance().userMgr.isAdmin(user)) || !user.isLogon ?
                            frag.enshrineByMe ? new String[] { getString(R.string.comm_btn_unfave),
                                    getString(R.string.comm_btn_report) } : new String[] { getString(R.string.comm_btn_fave),
                                    getString(R.string.comm_btn_report) }
                            : frag.enshrineByMe ? new String[] { getString(R.string.comm_btn_unfave),
                            getString(R.string.comm_btn_report) ,getString(R.string.comm_btn_delete)} : new String[] { getString(R.string.comm_btn_fave),
                            getString(R.string.comm_btn_report) ,getString(R.string.comm_btn_delete)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setItems(menus, itemListener);
                    builder.show();
                    break;
                }
                case R.id.user_avatar: {
                    Holder holder = (Holder) v.getTag();
                    Resfrag f = mFragList.get(holder.position);
                    User user =f.user;
                    if (user != null) {
                        Intent intent = null;
                        // The screen is chosen by GlobalConfig.isRoadEyesVersion. Both screens
                        // receive the user as extra_user; PersonalHomePageActivity also gets it as
                        // show_user.
                        if(GlobalConfig.isRoadEyesVersion()){
                            intent = new Intent(getActivity(), UserInfoActivityRE.class);
                        }else{
                            intent = new Intent(getActivity(), PersonalHomePageActivity.class);
                            intent.putExtra("show_user", (Parcelable) user);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("extra_user", (Parcelable) user);
                        getActivity().startActivity(intent);
                    }
                    break;
                }
                case R.id.root:{ //打开story
                    gotoDetailActivity(v, false);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * @param needExpandCommoent 是否需要展开评论
     */
    private void gotoDetailActivity(View view, boolean needExpandCommoent) {
        // Opens the screen for the row's post by storyShowType: 4 opens adLink in a web view, 2
        // the travel detail, anything else the video detail. Detail screens use request code 5, so
        // onActivityResult can apply the post they return.
        Holder holder = (Holder) view.getTag();
        Resfrag frag = mFragList.get(holder.position);

        switch (frag.storyShowType) {
            case 4:
                // Starts a connection attempt, with no listener, before opening the web page.
                AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(null);
                Intent intent = new Intent(activity, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", frag.adLink);
                intent.putExtra("title", "");
                activity.startActivity(intent);
                break;
            case 2:
                if(isDoingClick)
                    return;
                isDoingClick = true;

                intent = new Intent(activity, OnroadTravelDetailActivity.class);
                intent.putExtra("extra_resfrag", (Parcelable) frag);
                intent.putExtra("extra_image_cache_width", sigleWidth);
                intent.putExtra("extra_image_cache_height", sigleHeight);
                if(needExpandCommoent){
                    intent.putExtra("is_need_expand_commoent", true);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (contentFragment == null) {
                    activity.startActivityForResult(intent, 5);
                } else {
                    contentFragment.startActivityForResult(intent, 5);
                }
                isDoingClick = false;
                break;
            default:
                if(isDoingClick)
                    return;
                // The default branch leaves isDoingClick set until onPause clears it.
                isDoingClick = true;

                intent = new Intent(activity, OnroadDetailActivityVideo.class);
                intent.putExtra("extra_resfrag", (Parcelable) frag);
                intent.putExtra("extra_image_cache_width", sigleWidth);
                intent.putExtra("extra_image_cache_height", sigleHeight);
                if(needExpandCommoent){
                    intent.putExtra("is_need_expand_commoent", true);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (contentFragment == null) {
                    activity.startActivityForResult(intent, 5);
                } else {
                    contentFragment.startActivityForResult(intent, 5);
                }
                break;
        }
    }

    /**
     * Asks for confirmation, then hands deletion to userMgr.delFrag; the list itself is not
     * changed here.
     */
    private void confirmDelete(final Resfrag frag) {
        InfoSimpleDlg confirmDialog = DialogUitls.createConfirmDlg(getActivity(), getString(R.string.album_con_confirm_delete_file));
        confirmDialog.isBackCancel=true;
        confirmDialog.setConfirmListener(new SimpleDlgListener(){
            @Override
            public boolean onPreClick(DialogInterface arg0, int arg1) {
                return true;
            }

            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                AppLib.getInstance().userMgr.delFrag(frag.id);
            }
        });
        confirmDialog.isBackCancel=true;
        confirmDialog.show();
    }

    /**
     * Requires login, then asks SystemUtils.updateFavFrag for the opposite of the current favByMe,
     * passing the list, adapter and holder for the row.
     */
    private void submitFav2Svr(final Resfrag frag, final Holder holder,final int position) {
        ServerUiUtils.checkLogonAndDoSomething(getActivity(), new ServerUiUtils.OnLogonCallback() {
            @Override
            public void onLogon(boolean result) {
                if (frag.favByMe) {
                    SystemUtils.updateFavFrag(position,frag.id, false,"",frag, mFragList, listAdapter, holder);
                } else {
                    SystemUtils.updateFavFrag(position,frag.id, true, "",frag, mFragList, listAdapter, holder);
                }
            }
        });
    }

    /**
     * Same pattern as submitFav2Svr, for the enshrine flag; this view is passed along as well.
     */
    private void submitEnshrine2Svr(final Resfrag frag, final Holder holder,final int position) {
        ServerUiUtils.checkLogonAndDoSomething(getActivity(), new ServerUiUtils.OnLogonCallback() {
            @Override
            public void onLogon(boolean result) {
                if (frag.enshrineByMe) {
                    SystemUtils.updateEnshrineFrag(position,frag.id, false,frag, mFragList, listAdapter, holder,OnRoadCategoryView.this);
                } else {
                    SystemUtils.updateEnshrineFrag(position,frag.id, true,frag, mFragList, listAdapter, holder,OnRoadCategoryView.this);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes this observer from both managers, covering every code registered in init.
        AppLib.getInstance().phoneMgr.unRegister(this);
        AppLib.getInstance().userMgr.unRegister(this);
    }
    
    @Override
    public boolean msgArrival(int what, final Object obj) {
        switch (what) {
            // obj is a Long post id. The first entry with that id is removed, and the loop stops
            // at once, so the iterator is not used after the removal.
            case 655617: {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragList != null) {
                            long fid = (Long) obj;
                            Iterator<Resfrag> it = mFragList.iterator();
                            while (it.hasNext()) {
                                Resfrag f = it.next();
                                if (f.id == fid) {
                                    listAdapter.notifyDataSetInvalidated();
                                    mFragList.remove(f);
                                    listAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                });
                break;
            }
            // obj is a User. Every post whose user equals it takes the new coverPath, and rows are
            // rebound only if at least one matched.
            case 655363:{
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if(mFragList == null||mFragList.isEmpty()){
                            return ;
                        }
                        User user = (User)obj;
                        boolean isChanged = false;
                        for(Resfrag resfrag:mFragList){
                            User userOld = resfrag.user;
                            if(userOld!=null&&user.equals(userOld)){
                                resfrag.user.coverPath = user.coverPath;
                                isChanged=true;
                            }
                        }
                        if(isChanged){
                            listAdapter.notifyDataSetInvalidated();
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            }
            // Same as the avatar case, but copies nickName.
            case 655364:{
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if(mFragList == null||mFragList.isEmpty()){
                            return ;
                        }
                        User user = (User)obj;
                        boolean isChanged = false;
                        for(Resfrag resfrag:mFragList){
                            User userOld = resfrag.user;
                            if(userOld!=null&&user.equals(userOld)){
                                resfrag.user.nickName = user.nickName;
                                isChanged=true;
                            }
                        }
                        if(isChanged){
                            listAdapter.notifyDataSetInvalidated();
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            }
            // Marks the post with id obj as enshrined: nothing happens if it already is; otherwise
            // the count goes up by one. For example, 3 becomes 4, and a count that ends at 0 or
            // below is forced to 1.
            case 655618:{
                if (isCurrPageEnshrine) {
                    return false;
                }
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if(mFragList == null||mFragList.isEmpty()){
                            return ;
                        }
                        long rfId = (Long) obj;
                        for(Resfrag resfrag:mFragList){
                            if(resfrag.id==rfId){
                                // True in this branch, false in the 655619 branch, since both
                                // compare what against 655618.
                                boolean isChenged = what == 655618;
                                if(resfrag.enshrineByMe== isChenged){
                                    break;
                                }
                                resfrag.enshrineByMe= isChenged;
                                long count = resfrag.enshrineCount;
                                resfrag.enshrineCount=isChenged?++count:--count;
                                if(resfrag.enshrineCount<=0){
                                    resfrag.enshrineCount=isChenged? 1:0;
                                }
                                listAdapter.notifyDataSetInvalidated();
                                listAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
                break;
            }
            // Same body as above, but the comparison yields false, so it clears enshrineByMe and
            // subtracts one. For example, 3 becomes 2, and 0 would become -1 and is clamped to 0.
            case 655619:{
                if (isCurrPageEnshrine) {
                    return false;
                }
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if(mFragList == null||mFragList.isEmpty()){
                            return ;
                        }
                        long rfId = (Long) obj;
                        for(Resfrag resfrag:mFragList){
                            if(resfrag.id==rfId){
                                boolean isChenged = what == 655618;
                                if(resfrag.enshrineByMe== isChenged){
                                    break;
                                }
                                resfrag.enshrineByMe= isChenged;
                                long count = resfrag.enshrineCount;
                                resfrag.enshrineCount=isChenged?++count:--count;
                                if(resfrag.enshrineCount<=0){
                                    resfrag.enshrineCount=isChenged? 1:0;
                                }
                                listAdapter.notifyDataSetInvalidated();
                                listAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
                break;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results are ignored. Code 5 comes from the detail screens and 14 from the image
        // pager.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 5:
                    updateData(data);
                    break;
                case 14:
                    updateCacheView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebinds each row view the adapter has created by calling getView on the existing view,
     * skipping rows whose position is past the end of the list.
     */
    private void updateCacheView() {

        if(listAdapter == null || listAdapter.boundViews == null){
            return;
        }

        for(View view : listAdapter.boundViews){
            Holder holder = (Holder)view.getTag();
            if(holder != null && holder.position < mFragList.size()){
                listAdapter.getView(holder.position, view, null);
            }
        }
    }

    /**
     * Applies a post returned by a detail screen, found by equals. A deleted post is removed;
     * otherwise it replaces the old object at the same index, and any row bound to that index is
     * rebound. Posts not in the list are ignored.
     */
    public void updateData(Object resFrag) {
        if (resFrag == null) {
            return;
        }

        Intent data = (Intent) resFrag;
        Resfrag f = data.getParcelableExtra("extra_resfrag");
        int position;
        if((position = mFragList.indexOf(f)) >= 0){
            if(f.isDeleted){
                listAdapter.notifyDataSetInvalidated();
                mFragList.remove(position);
                listAdapter.notifyDataSetChanged();
            }else{
                mFragList.remove(position);
                mFragList.add(position, f);

                for(View view : listAdapter.boundViews){
                    Holder holder = (Holder)view.getTag();
                    if(holder != null && holder.position == position){
                        listAdapter.getView(holder.position, view, null);
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        onShow(false);
        // Clears the click guard, so a launch that left it set cannot block taps after returning.
        isDoingClick = false;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down loads the newest page; pull-up loads the next older one.
        refreshData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        refreshData(false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    /**
     * Forwards visibility to VideoOperateMgr, so playback state follows whether the view is shown.
     */
    public void onShow(boolean visible){
        if(visible){
            VideoOperateMgr.getInstance().onResume(activity);
        }else{
            VideoOperateMgr.getInstance().onPause(activity);
        }
    }

    private void doSaveCache(){
        //异步缓存显示数据到缓存文件
        final List<Resfrag> saveList = new ArrayList<Resfrag>(mFragList);
        // The list is copied on the UI thread first, so the background write sees a fixed snapshot
        // even if mFragList changes in the meantime.
        new VRunnable(TAG + ":" + cacheName) {
            @Override
            public void vrun() {
                VCacheUtil.cacheObject.putSerialObjList(cacheName, saveList, 20);
            }
        }.start();
    }

    /**
     * Increments the server view count for the row's post and shows the new number; offline, it
     * does nothing. When the parent fragment's custom index is 1 or 2, the post is read by row
     * position from that fragment's attentions or news view instead of from this list. Any
     * exception during the lookup, such as a failed cast, is logged.
     */
    private void doMarkViewed(final Holder holder){
        if(!netMgr.isInternetConnected()){
            return ;
        }
        try {
            int curCustomIndex = 0;
            if(null != contentFragment){
                curCustomIndex = ((OnRoadFramgent)contentFragment).getcurCustomIndex();
            }
            final Resfrag resfrag;
            if(curCustomIndex == 1) {
                resfrag = ((OnRoadFramgent)contentFragment).attentionsHanlerView.getMFragList().get(holder.position);
            }else if(curCustomIndex == 2) {
                resfrag = ((OnRoadFramgent)contentFragment).newsHanlerView.getMFragList().get(holder.position);
            }else {
                resfrag = mFragList.get(holder.position); // 获取控件数据
            }
            final int position = holder.position;
            AsyncTask<Object, Void, Long> viewCountTask = new AsyncTask<Object, Void, Long>() {
                @Override
                protected Long doInBackground(Object... params) {

                    return AppLib.getInstance().userMgr.storageMgr.fragDao.addFragViewCount(resfrag.id);
                }

                @Override
                protected void onPostExecute(Long time) {
                    // -1 means no count came back, and the post is left unchanged.
                    if(time == -1){
                        return;
                    }
                    resfrag.showViewedCount = time;
                    // The row text is updated only if the holder is still bound to the same
                    // position.
                    if(holder.position == position){
                        holder.viewedNum.setText(""+resfrag.showViewedCount);
                    }
                }
            };
            SystemUtils.asyncTaskExec(viewCountTask);
        } catch (Exception e) {
            VLog.e(TAG,e);
        }
    }

    @Override
    public void onPlay(Activity a, VVideoView videoView, String videoUrl,boolean isOnlyDisplayImg) {
        if(isOnlyDisplayImg == true){
            doMarkViewed((Holder)videoView.getTag());
            videoView.setvideoInfoLayoutVisiable(false);
        }
    }

    @Override
    public void onPause(Activity a, VVideoView videoView, String videoUrl) {

    }

    @Override
    public void onStop(Activity a, VVideoView videoView, String videoUrl) {
        videoView.setvideoInfoLayoutVisiable(true);
    }

    @Override
    public void onIntoFullPlay(Activity a, VVideoView videoView, String videoUrl) {
        // Entering full-screen playback counts as a view.
        doMarkViewed((Holder)videoView.getTag());
    }

    @Override
    public void onLowMemory() {

    }

    /**
     * The resolution badge shows only for video with a non-empty label; every other call hides it.
     */
    private void setRevolutionTitle(boolean video,Holder holder,String setStr) {
        if(video&&!StringUtils.isEmpty(setStr)){
            holder.resolutionTv.setText(setStr);
            holder.resolutionArea.setVisibility(VISIBLE);
        }else {
            holder.resolutionArea.setVisibility(GONE);
        }
    }

    /**
     * 更新交通违章视图
     */
    private void updateTrafficViolationView(Holder holder, Resfrag frag) {
        // Shows the violation panel for traffic posts at the single image width; the plate
        // background depends on the car type (0 small, anything else big).
        if (frag.trafficEvt != null ) {
            holder.trafficEventLy.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = holder.trafficEventLy.getLayoutParams();
            layoutParams.width = singleImgLp.width;
            holder.trafficEventLy.setLayoutParams(layoutParams);
            if (holder.trafficCarPlate != null && frag.trafficEvt.carInfo != null) {
                holder.trafficCarPlate.setBackgroundResource(frag.trafficEvt.carInfo.type ==0 ?
                        R.drawable.traffic_car_plate_small : R.drawable.traffic_car_plate_big);
                holder.trafficCarPlate.setText(frag.trafficEvt.carInfo.plate);
            }
            // Without a stored description, one is looked up from ErrCodeStr using the area code
            // and the key that ReportTypeCode maps the event type to.
            String showWzdes = frag.trafficEvt.wzdes;
            if (StringUtils.isEmpty(showWzdes)) {
                int errkeyHead = ErrCodeStr.getTrafficTypeHead(frag.trafficEvt.areaCode, true,
                        ReportTypeCode.getKeyByTypeCode(frag.trafficEvt.type));
                int errkey = ReportTypeCode.getKeyByTypeCode(frag.trafficEvt.type);
                showWzdes = ErrCodeStr.getErrString(errkeyHead, errkey);
            }
            holder.trafficViolationType.setText(showWzdes);
            holder.trafficViolationSite.setText(frag.trafficEvt.getShowAdress());
            // Prefers the first resource's creation time when it is positive, else the event's
            // commit date; this reads resobjs.get(0), so traffic posts are expected to carry at
            // least one resource.
            long createTime = frag.resobjs.get(0).createTime > 0 ? frag.resobjs.get(0).createTime : frag.trafficEvt.commitDate;
            holder.trafficViolationTime.setText(TimeUtils.formatFull(createTime, true));
            // isStatusSupportShow decides whether any status icon appears; isHandleStatus decides
            // the seal.
            if (frag.trafficEvt.isStatusSupportShow()) {
                holder.trafficViolationStatusImg.setVisibility(View.VISIBLE);
                holder.trafficViolationStatusImg.setImageResource(getTrafficVidolationStatusImg(frag.trafficEvt.status));
            } else {
                holder.trafficViolationStatusImg.setVisibility(View.GONE);
            }
            if (frag.trafficEvt.isHandleStatus()) {
                holder.trafficSealImg.setVisibility(View.VISIBLE);
            } else {
                holder.trafficSealImg.setVisibility(View.GONE);
            }
        } else {
            holder.trafficEventLy.setVisibility(View.GONE);
        }
    }
    
    /**
     * 获取交通违章状态图标
     */
    private int getTrafficVidolationStatusImg(int staus) {
        // Statuses 1 and 2 map to submitted; 3, 7 and 8 to accepted; 4 to rejected. Any other
        // value falls back to the submitted icon.
        int img = R.drawable.traffic_status_submiited;
        switch (staus) {
            case 1:
            case 2:
                img = R.drawable.traffic_status_submiited;
                break;

            case 3:
            case 7:
            case 8:
                img = R.drawable.traffic_status_accepted;
                break;

            case 4:
                img = R.drawable.traffic_status_rejected;
                break;
        }
        return img;
    }
}
