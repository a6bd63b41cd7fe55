/*
 * Drives a three-page feed tab. The plaza page is built from stored frag categories. The
 * attentions and newest pages are handed to OnRoadAttentionsView and OnRoadCategoryView.
 * onCreateView builds the action-bar switcher, the plaza list with its carousel header, and a
 * ViewPager; curCustomIndex, updateCustomLayoutBg and ContentPageListener keep the pager and the
 * three tab texts in step. Plaza data comes from a serialized cache and from storageMgr on
 * pull-to-refresh. Both paths split categories into one carousel category and list categories,
 * sort frags by weight and rebind HeadAdapter and CategoryAdapter, while activity results and
 * userMgr messages patch the same lists.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragCategory;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragMsg;
import com.bririrex.app.sdk.bz.paiyouq.service.StorageService;
import com.bririrex.app.sdk.bz.phone.AbsNetworkConnectListener;
import com.bririrex.app.sdk.bz.report.service.TrafficService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.exception.CommNetworkException;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.ActiveMainActivity;
import com.bririrex.app.ui.activity.AddCarInfoActivity;
import com.bririrex.app.ui.activity.MsgListActivity;
import com.bririrex.app.ui.activity.NearByActivity;
import com.bririrex.app.ui.activity.OnRoadCategoryActivity;
import com.bririrex.app.ui.activity.OnroadDetailActivityVideo;
import com.bririrex.app.ui.activity.OnroadTravelDetailActivity;
import com.bririrex.app.ui.activity.UserCarListActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.activity.YouZanWebActivity;
import com.bririrex.app.ui.handlerview.OnRoadAttentionsView;
import com.bririrex.app.ui.handlerview.OnRoadCategoryView;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.VCacheUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.MapWrapFrame;
import com.bririrex.app.ui.widget.OnroadViewPager;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.dialog.VDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.bririrex.app.ui.widget.viewflow.CircleFlowIndicator;
import com.bririrex.app.ui.widget.viewflow.ViewFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 在路上主界面
 */
public class OnRoadFramgent extends AbsTabFragment implements PullToRefreshBase.OnRefreshListener<ListView>, IMsgObserver, View.OnClickListener {
    private static final String TAG = "OnRoadFramgent";
    /** 列表类型 - 广场 */
    public static final int INDEX_PLAZA = 0;
    /** 列表类型 - 关注 */
    public static final int INDEX_ATTENTIONS = 1;
    /** 列表类型 - 新鲜事 */
    public static final int INDEX_NEWEST = 2;
    
    /** 自定ActionBar布局 */
    private View customView;
    /** 广场 */
    private TextView customPlaza;
    /** 新鲜事 */
    private TextView customNews;
    /** 关注 */
    private TextView customAttentions;
    /**
     * Display size from initPlazaView, overwritten so widthPixels holds the shorter side and
     * heightPixels the longer one; every size derived below is therefore portrait-based, whatever
     * the orientation was when it was read.
     */
    private DisplayMetrics dm;
    /**
     * Width used for carousel images and passed as the image cache width to the video detail
     * screen: portrait width minus two list spacings, e.g. 1080 - 2 * 20 = 1040.
     */
    private int sigleWidth;
    /**
     * Always 9/16 of sigleWidth with integer division, e.g. 1040 * 9 / 16 = 585.
     */
    private int sigleHeight;
    /**列表首页成员*/
    private ViewFlow viewFlow;
    /**
     * Dots under the carousel; redrawn whenever the carousel's side buffer is resized to a new
     * number of top frags.
     */
    private CircleFlowIndicator indic;
    /**
     * Plaza list; entering its refreshing state calls onRefresh, and onRefreshComplete has to be
     * called on every outcome or the pull spinner keeps turning.
     */
    private PullToRefreshListView pullRefreshListView;
    /**
     * Holds the carousel, message banner and entry buttons and is added to the list as a header;
     * the refresh, cache and delete paths attach or detach it depending on whether the carousel
     * has frags, using getParent() to tell if it is attached.
     */
    private LinearLayout header;
    private TextView msgText;
    /**
     * Banner shown only while msgList has entries; tapping it opens the message list with request
     * code 7, whose result clears it.
     */
    private View msgArea;
    private VNetworkImageView msgAvata;

    /** 首页入口按钮(边) */
    private View middleFuncLayout;
    /** 首页入口按钮(边) */
    private View middleFuncLayoutNew;
    /** 活动 */
    private View activityBtnLayout;
    /** 附近好拍友 */
    private View nearByBtnLayout;
    /** 安装视频 */
    private View VideoInstallBtnLayout;
    /** 安装视频 */
    private View VideoInstallBtnLayoutNew;
    /** 违章查询 */
    private View illgalTrafficLayout;
    /** 违章查询 */
    private View illgalTrafficLayoutNew;
    /** 有赞活动*/
    private View youZanLayout;

    /**
     * Feeds the carousel; it reads topCategory.topResFrag on every call, so replacing topCategory
     * in the refresh and cache paths takes effect at the next notifyDataSetChanged.
     */
    private HeadAdapter headAdapter;
    private CategoryAdapter contentListAdapter;

    /**
     * List categories in sorted order, without the carousel category; it is cleared and refilled
     * in place so CategoryAdapter always reads the same list object.
     */
    private List<ResfragCategory> contentCategorys = new ArrayList<ResfragCategory>();
    /**
     * Category whose frags fill the carousel; it starts empty, so HeadAdapter has a list to count
     * before any data arrives, and is later replaced by the TOP_TYPE category from cache or
     * storage.
     */
    private ResfragCategory topCategory = new ResfragCategory();
    /**
     * One page of messages for the logged-on user (queried with a page size of 10); null until a
     * load succeeds, and kept when a later load fails.
     */
    private List<ResfragMsg> msgList;
    /**
     * Value of countCurUserFragMsg shown in the banner text; it can be larger than msgList.size()
     * because only one page of messages is loaded.
     */
    private long msgCount = 0;
    /**
     * Tab title string ids in page order; its size is the pager's page count, so positions 0, 1
     * and 2 must line up with INDEX_PLAZA, INDEX_ATTENTIONS and INDEX_NEWEST.
     */
    private ArrayList<Integer> tablist = new ArrayList<Integer>();
    
    private StorageService storageMgr;
    private TrafficService trafficMgr;
    /**
     * True while a car lookup is running, so taps on either violation entry during that time start
     * nothing new.
     */
    private boolean isQueringViolation;
    
    /** 当前tab类型 */
    private int curCustomIndex = 0;
    private static final int HOT_PULL_UP_NUM = 10;
    /**网格项的高度*/
    private int itemHeight = 0;
    /**
     * Grid cell width: half of the portrait width left after three spacings, e.g. (1080 - 3 * 20)
     * / 2 = 510, which makes itemHeight (int)(510 * 9/16) = 286.
     */
    private int itemWidth = 0;
    
    /**
     * Height-to-width ratio of grid cells, 9:16.
     */
    private static final float GRID_WH_RATE = 9f / 16;
    /**
     * Category type whose frags go to the carousel instead of becoming a list row.
     */
    private  static final  int TOP_TYPE=1;
    
    private WeakHandler<OnRoadFramgent> uiHandler=new WeakHandler<OnRoadFramgent>(this) {};
    
    /**热门列表首页显示个数*/
    private static final int SHOW_TOP_NUM = 3;
    
    public OnRoadAttentionsView attentionsHanlerView;
    public OnRoadCategoryView newsHanlerView;
    /**
     * Page 0 of the pager; contains the pull-to-refresh list that initPlazaView fills.
     */
    private View plazaView;

    /** 全局变量存储当前当前类型 */
    public static ResfragCategory curCategory;
    
    private OnroadViewPager contentViewPager;
    private ContentPageListener pagerLitener;
    private ContentPagerAdapter pagerAdapter;
    /**是否正在加载数据*/
    private boolean isLoading=true;
    /**
     * Order matters here. updateCustomLayoutBg runs before initData assigns contentViewPager, and
     * its null check covers that. initView must create plazaView and both handler views before the
     * pager adapter hands them out, and the page listener needs the pager that initData creates.
     * The three userMgr registrations are undone by unRegister in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = VViewInflate.inflate(R.layout.onroad_fragment_layout, null);
        setRootView(rootView);
        storageMgr = AppLib.getInstance().userMgr.storageMgr;
        trafficMgr = AppLib.getInstance().reportMgr;
        
        initActionbarCustomView(inflater);
        updateCustomLayoutBg();
        
        initView(inflater);
        
        initData(inflater, rootView);
        
        initViewPagerListener();
        loadDataFromCache();
        // Each registered id is handled in msgArrival: one removes a deleted frag, one reloads the
        // message count, and one refreshes whichever page is current.
        AppLib.getInstance().userMgr.register(655617, this);
        AppLib.getInstance().userMgr.register(655361, this);
        AppLib.getInstance().userMgr.register(983041, this);

        return rootView;
    }

    private void initViewPagerListener() {
        // Swipes go through the same doXOnClick methods as tab taps, so curCustomIndex and the tab
        // look stay in step whichever way the page changes.
        pagerLitener=new ContentPageListener();
        contentViewPager.setOnPageChangeListener(pagerLitener);
    }

    private void initData(LayoutInflater inflater, View rootView) {

        contentViewPager = (OnroadViewPager) rootView.findViewById(R.id.pager);
        pagerAdapter=new ContentPagerAdapter(inflater);
        contentViewPager.setAdapter(pagerAdapter);

    }

    /**
     * 打开Tab
     */
    private void initTablist() {
        // Cleared first so a second call does not add duplicate pages; the order of the adds fixes
        // the pager positions.
        tablist.clear();
        tablist.add(R.string.onroad_btn_custom_plaza);
        tablist.add(R.string.onroad_follows);
        tablist.add(R.string.onroad_btn_custom_news);
    }
    private void initView(LayoutInflater inflater) {
        initTablist();
        // plazaView has to exist before initPlazaView, which looks up all the plaza widgets inside
        // it.
        plazaView = VViewInflate.inflate(R.layout.onroad_plaza_layout, null);
        initPlazaView(inflater);

        newsHanlerView = new OnRoadCategoryView(activity,this,-1, null);

        attentionsHanlerView = new OnRoadAttentionsView(activity,this);
        // Both handler views start hidden; the pager adapter makes each visible when it
        // instantiates that page.
        attentionsHanlerView.setVisibility(View.GONE);
        newsHanlerView.setVisibility(View.GONE);
    }

    /**
     * 主要是初始化自定义ActionBar布局
     */
    private void initActionbarCustomView(LayoutInflater inflater) {
        // The inflated layout becomes the action bar view returned by getCustomView, and each of
        // its three texts is routed to this fragment's onClick.
        customView = VViewInflate.inflate(R.layout.onroad_custom_layout, null);
        customPlaza = (TextView) customView.findViewById(R.id.custom_plaza_text);
        customNews = (TextView) customView.findViewById(R.id.custom_news_text);
        customAttentions = (TextView) customView.findViewById(R.id.custom_attention_text);

        customPlaza.setOnClickListener(this);
        customNews.setOnClickListener(this);
        customAttentions.setOnClickListener(this);
    }

    /**
     *  更新自定义ActionBar的背景
     */
    private void updateCustomLayoutBg() {
        // INDEX_PLAZA shares the default branch, so any index outside 0 to 2 is drawn as the plaza
        // tab.
        switch (curCustomIndex){
            case INDEX_PLAZA:
            default:
                customPlaza.setBackgroundResource(R.drawable.onroad_actionbar_custom_left_pre);
                customPlaza.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
                customNews.setBackgroundDrawable(null);
                customNews.setTextColor(activity.getResources().getColor(R.color.tab_color_88ffffff));
                customAttentions.setBackgroundDrawable(null);
                customAttentions.setTextColor(activity.getResources().getColor(R.color.tab_color_88ffffff));
                break;
            case INDEX_ATTENTIONS:
                customPlaza.setBackgroundDrawable(null);
                customPlaza.setTextColor(activity.getResources().getColor(R.color.tab_color_88ffffff));
                customNews.setBackgroundDrawable(null);
                customNews.setTextColor(activity.getResources().getColor(R.color.tab_color_88ffffff));
                customAttentions.setBackgroundResource(R.drawable.onroad_actionbar_custom_left_pre);
                customAttentions.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
                break;
            case INDEX_NEWEST:
                customPlaza.setBackgroundDrawable(null);
                customPlaza.setTextColor(activity.getResources().getColor(R.color.tab_color_88ffffff));
                customNews.setBackgroundResource(R.drawable.onroad_actionbar_custom_left_pre);
                customNews.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
                customAttentions.setBackgroundDrawable(null);
                customAttentions.setTextColor(activity.getResources().getColor(R.color.tab_color_88ffffff));
                break;
        }
        // Jumps without animation. The onPageSelected that follows calls the matching doXOnClick,
        // which does nothing because curCustomIndex already equals the page, so no loop forms;
        // during onCreateView the pager is still null and this step is skipped.
        if(contentViewPager!=null && contentViewPager.getCurrentItem()!=curCustomIndex) {
            contentViewPager.setCurrentItem(curCustomIndex, false);
        }
    }

    /**
     * 分类列表
     */
    class CategoryAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * One row per list category; the carousel category never sits in contentCategorys, so it
         * never shows up as a row.
         */
        @Override
        public int getCount() {
            return contentCategorys.size();
        }

        @Override
        public Object getItem(int arg0) {
            return contentCategorys.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // Rows are recycled: the holder, its own GridAdapter and the listeners are set up once
            // per inflated row, while the binding below runs for every position, including
            // recycled rows that showed another category before.
            ContentHolder holder;
            VLog.i(TAG,"position"+position);
            if (convertView == null) {
                holder = new ContentHolder();
                convertView = VViewInflate.inflate(activity, R.layout.onroad_category_listitem_layout, null);
                convertView.setTag(holder);

                holder.typeTitle = (EmojiconTextView) convertView.findViewById(R.id.type_title);
                holder.typeDesc = (EmojiconTextView) convertView.findViewById(R.id.type_desc);
                holder.typeLay = (LinearLayout) convertView.findViewById(R.id.type_layout);
                holder.typeLay.setOnClickListener(this);
                holder.iv_blank=(ImageView)convertView.findViewById(R.id.iv_blank);
                holder.gridView = (GridView) convertView.findViewById(R.id.gridview);
                // The holder's GridAdapter serves both as the grid's adapter and as its item click
                // listener.
                holder.gridView.setOnItemClickListener(holder.adapter);
                holder.gridView.setAdapter(holder.adapter);
            } else {
                holder = (ContentHolder) convertView.getTag();
            }
            // The spacer image is hidden only above the first row and shown for every other one.
            if(position==0){
                holder.iv_blank.setVisibility(View.GONE);
            }else {
                holder.iv_blank.setVisibility(View.VISIBLE);
            }
            // The tag carries the row position, so the single shared click listener can find the
            // tapped category.
            holder.typeLay.setTag(Integer.valueOf(position));
            ResfragCategory onRoadBean= contentCategorys.get(position);
            holder.typeTitle.setString(onRoadBean.title);
            holder.typeDesc.setString(onRoadBean.des);
            // Points the row's grid at this category's own frag list, replacing whatever list the
            // recycled row showed before.
            holder.adapter.updateData(onRoadBean.topResFrag);

            return convertView;
        }

        public class ContentHolder{
            public int position;
            public EmojiconTextView typeTitle;
            public EmojiconTextView typeDesc;
            public LinearLayout typeLay;
            public GridView gridView;
            public ImageView iv_blank;
            /**
             * Each holder builds its own GridAdapter, so grids in different rows never share data.
             */
            public GridAdapter adapter =new GridAdapter();
        }

        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
                case R.id.type_layout:
                    Integer position = (Integer) arg0.getTag();
                    ResfragCategory onRoadCategryBean=contentCategorys.get(position);
                    // curCategory is a static hand-off set right before OnRoadCategoryActivity
                    // starts; the Intent itself carries no extra.
                    curCategory=onRoadCategryBean;
                    Intent intent = new Intent(activity, OnRoadCategoryActivity.class);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Binds the frags of one category into grid cells and opens a detail screen on tap. After
     * updateData, fragList is the category's own list, so removals made in msgArrival or
     * updateData show up at the next notify.
     */
    public class GridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        ArrayList<Resfrag> fragList = new ArrayList<>();

        @Override
        public int getCount() {
            return fragList.size();
        }

        @Override
        public Object getItem(int position) {
            return fragList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridHolder mHolder;
            if (convertView == null) {
                mHolder = new GridHolder();
                convertView = VViewInflate.inflate(activity, R.layout.onroad_category_griditem_layout, null);
                convertView.setTag(mHolder);
                mHolder.contentImg = (VNetworkImageView) convertView.findViewById(R.id.content_img);
                mHolder.videoTag = (ImageView) convertView.findViewById(R.id.video_tag);
                mHolder.resNum = (TextView) convertView.findViewById(R.id.res_num);
                mHolder.fragTitle=(EmojiconTextView)convertView.findViewById(R.id.frag_title);
                mHolder.fragDesc=(EmojiconTextView)convertView.findViewById(R.id.frag_desc);
                mHolder.viewed_num=(TextView)convertView.findViewById(R.id.viewed_num);
                mHolder.fragTitle.setVisibility(View.GONE);
                mHolder.contentImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                mHolder = (GridHolder) convertView.getTag();
            }
            // Sets the cover height to itemHeight on every bind, so each cell follows the 9:16
            // size computed in initPlazaView.
            ViewGroup.LayoutParams layoutParam = mHolder.contentImg.getLayoutParams();
            layoutParam.height = itemHeight;
            mHolder.contentImg.setLayoutParams(layoutParam);
            mHolder.position = position;
            Resfrag resFrag = fragList.get(position);
            mHolder.fragTitle.setString(resFrag.title);
            mHolder.fragDesc.setString(resFrag.des);
            mHolder.viewed_num.setText(String.valueOf(resFrag.showViewedCount));
            // Placeholder color is set first so an empty cell shows it while the image loads.
            mHolder.contentImg.setBackgroundColor(getRes().getColor(R.color.comm_image_unload_bg_color));
            // contentType 1 uses the cover image. Otherwise the first resource image is used, then
            // the track thumbnail; with neither, the image is cleared.
            if(resFrag.contentType == 1){
                mHolder.resNum.setText("");
                mHolder.videoTag.setImageResource(R.drawable.icon_video);
                mHolder.contentImg.setImageUrl(RemoteUtils.getImgDownUrls(resFrag.coverPath,itemWidth,itemHeight),resFrag.averageColor);
            }else {
                if(resFrag.resobjs.size()>0&&!StringUtils.isEmpty(resFrag.resobjs.get(0).remotePath)) {
                    mHolder.videoTag.setImageResource(R.drawable.icon_picture);
                    // The count shows only for frags with more than one image: three images give
                    // "3", a single image gives empty text.
                    mHolder.resNum.setText(resFrag.resobjs.size()> 1?String.valueOf(resFrag.resobjs.size()):"");
                    mHolder.contentImg.setImageUrl(RemoteUtils.getImgDownUrls(resFrag.resobjs.get(0).remotePath,itemWidth,itemHeight),resFrag.resobjs.get(0).averageColor);
                }
                else if(resFrag.track!=null&&!StringUtils.isEmpty(resFrag.track.thumbUrl)){
                    mHolder.resNum.setText("");
                    mHolder.videoTag.setImageDrawable(null);
                    mHolder.contentImg.setImageUrl(RemoteUtils.getImgDownUrls(resFrag.track.thumbUrl,itemWidth,itemHeight),resFrag.track.averageColor);
                }else {
                    mHolder.resNum.setText("");
                    mHolder.videoTag.setImageDrawable(null);
                    mHolder.contentImg.setImageUrl(null);
                }
            }
            return convertView;
        }
        /** 更新Adapter数据 */
        public void updateData(ArrayList<Resfrag> fragList) {
            // Invalidated before the list reference is swapped, then notified after; the false
            // flag makes updateKeepCacheKeys return at once, so grid images are never put in the
            // keep list.
            super.notifyDataSetInvalidated();
            this.fragList = fragList;
            updateKeepCacheKeys(fragList, false);
            super.notifyDataSetChanged();
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Resfrag item=fragList.get(position);
            // storyShowType 2 opens the travel detail; every other value opens the video detail
            // with the carousel image size as the cache size. Both use request code 5, which
            // onActivityResult turns into updateData.
            if(item.storyShowType!=2) {
                Intent intent = new Intent(activity, OnroadDetailActivityVideo.class);
                intent.putExtra("extra_resfrag", (Parcelable) item);
                intent.putExtra("extra_image_cache_width", sigleWidth);
                intent.putExtra("extra_image_cache_height", sigleHeight);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 5);
            }else{
                Intent intent = new Intent(activity, OnroadTravelDetailActivity.class);
                intent.putExtra("extra_resfrag", (Parcelable) item);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 5);

            }

        }
        class GridHolder {
            public int position;
            /**封面*/
            public VNetworkImageView contentImg;
            /**图片个数*/
            public TextView resNum;
            public EmojiconTextView fragTitle;
            public EmojiconTextView fragDesc;
            public ImageView fragTag;
            public ImageView videoTag;
            public TextView viewed_num;
        }
    }
    /**
     * Binds carousel pages from topCategory.topResFrag and opens the right screen when a page
     * image is tapped.
     */
    public class HeadAdapter extends BaseAdapter implements View.OnClickListener{

        @Override
        public int getCount() {
            return topCategory.topResFrag.size();
        }

        @Override
        public Object getItem(int position) {
            return topCategory.topResFrag.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HeadHolder mHolder;
            if (convertView == null) {
                mHolder = new HeadHolder();
                convertView = VViewInflate.inflate(activity, R.layout.paiu_listview_viewflow_item, null);
                mHolder.contentImg = (VNetworkImageView)convertView.findViewById(R.id.vf_content_img);
                mHolder.fragTitle=(EmojiconTextView)convertView.findViewById(R.id.resfrag_title);
                // The image is the click target and carries the holder, so onClick reads the
                // position from the holder as last bound and not from a captured value.
                mHolder.contentImg.setOnClickListener(this);
                mHolder.contentImg.setTag(mHolder);
                mHolder.fragTitle.setVisibility(View.GONE);
                convertView.setTag(mHolder);
            } else {
                mHolder = (HeadHolder) convertView.getTag();
            }
            mHolder.position=position;
            Resfrag resFrag=topCategory.topResFrag.get(position);
            if(resFrag.user!=null) {
                // With a user present the title gets the nickname appended, e.g. title "Trip" and
                // nickname "Nick" give "Trip @Nick".
                mHolder.fragTitle.setString(resFrag.title + " @" + resFrag.user.getShowNickName());
            }else{
                mHolder.fragTitle.setString(resFrag.title);
            }
            // Covers are fetched at grid cell size; resource images and track thumbnails at the
            // larger carousel size. When a frag has neither of those, no URL is set on the image.
            if(resFrag.contentType == 1) {
                mHolder.contentImg.setImageUrl(RemoteUtils.getImgDownUrls(resFrag.coverPath,itemWidth, itemHeight),resFrag.averageColor);
            }else{
                if(resFrag.resobjs.size()>0&&!StringUtils.isEmpty(resFrag.resobjs.get(0).remotePath)) {
                    mHolder.contentImg.setImageUrl(RemoteUtils.getImgDownUrls(resFrag.resobjs.get(0).remotePath, sigleWidth, sigleHeight), resFrag.resobjs.get(0).averageColor);
                }else if(resFrag.track!=null&&!StringUtils.isEmpty(resFrag.track.thumbUrl)){
                    mHolder.contentImg.setImageUrl(RemoteUtils.getImgDownUrls(resFrag.track.thumbUrl, sigleWidth, sigleHeight), resFrag.track.averageColor);
                }
            }
            return convertView;
        }
        public class HeadHolder{
            public int position;
            public VNetworkImageView contentImg;
            public EmojiconTextView fragTitle;
            public View videoTag;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.vf_content_img:
                    HeadHolder headHolder=(HeadHolder)v.getTag();
                    // Stops clicks that arrive after a refresh or a deletion has emptied the
                    // carousel list.
                    if(topCategory.topResFrag.size()==0){
                        return;
                    }
                    Resfrag resFrag=topCategory.topResFrag.get(headHolder.position);
                    switch (resFrag.storyShowType){
                        // Type 4 starts a connection task without a listener and opens adLink in
                        // WebActivity with an empty title; type 2 and every other type match the
                        // choice made in GridAdapter.onItemClick.
                        case 4:
                                networkMgr.startInternetConnectTask(null);
                                Intent intent = new Intent(activity, WebActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("web_url", resFrag.adLink);
                                intent.putExtra("title","");
                                startActivity(intent);
                            break;
                        case 2:
                            Intent intent1 = new Intent(activity, OnroadTravelDetailActivity.class);
                            intent1.putExtra("extra_resfrag", (Parcelable) resFrag);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(intent1, 5);
                            break;
                        default:
                            Intent intent2 = new Intent(activity, OnroadDetailActivityVideo.class);
                            intent2.putExtra("extra_resfrag", (Parcelable) resFrag);
                            intent2.putExtra("extra_image_cache_width", sigleWidth);
                            intent2.putExtra("extra_image_cache_height", sigleHeight);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(intent2, 5);
                            break;
                    }
                    break;
            }
        }
    }

    private void initPlazaView(LayoutInflater inflater) {
        pullRefreshListView = (PullToRefreshListView) plazaView.findViewById(R.id.on_road_plaza_pull_refresh_list);
        pullRefreshListView.setVerticalScrollBarEnabled(false);

        contentListAdapter = new CategoryAdapter();

        header = (LinearLayout) VViewInflate.inflate(R.layout.paiu_listview_viewflow, null);
        msgText = (TextView) header.findViewById(R.id.resfrag_msg_num);
        msgAvata = (VNetworkImageView) header.findViewById(R.id.msg_user_avatar);
        msgArea = header.findViewById(R.id.resfrag_msg);

        msgArea.setOnClickListener(this);
        msgArea.setVisibility(View.GONE);

        middleFuncLayout = header.findViewById(R.id.middle_function_layout);
        middleFuncLayoutNew = header.findViewById(R.id.middle_function_layout_new);
        activityBtnLayout = header.findViewById(R.id.activity_layout);
        nearByBtnLayout = header.findViewById(R.id.nearby_layout);
        VideoInstallBtnLayout = header.findViewById(R.id.video_layout);
        illgalTrafficLayout = header.findViewById(R.id.illgal_traffic_layout);
        youZanLayout = header.findViewById(R.id.youzan_activity_layout);
        VideoInstallBtnLayoutNew = header.findViewById(R.id.video_layout_new);
        illgalTrafficLayoutNew = header.findViewById(R.id.illgal_traffic_layout_new);

        activityBtnLayout.setOnClickListener(this);
        nearByBtnLayout.setOnClickListener(this);
        VideoInstallBtnLayout.setOnClickListener(this);
        illgalTrafficLayout.setOnClickListener(this);
        youZanLayout.setOnClickListener(this);
        VideoInstallBtnLayoutNew.setOnClickListener(this);
        illgalTrafficLayoutNew.setOnClickListener(this);
        
        // Entry visibility is settled once here from GlobalConfig: feature flags switch single
        // entries on or off, and the app mode switches the video entries or hides both entry rows.
        if(GlobalConfig.isSupportDDActivity()){
            activityBtnLayout.setVisibility(View.VISIBLE);
        }else{
            activityBtnLayout.setVisibility(View.GONE);
        } 
        
        if(GlobalConfig.isSupportTraffic()) {
            illgalTrafficLayout.setVisibility(View.VISIBLE);
            illgalTrafficLayoutNew.setVisibility(View.VISIBLE);
        }else{
            illgalTrafficLayout.setVisibility(View.GONE);
            illgalTrafficLayoutNew.setVisibility(View.GONE);
        }

        if (GlobalConfig.isSupportYouZan()) {
            youZanLayout.setVisibility(View.VISIBLE);
        } else {
            youZanLayout.setVisibility(View.GONE);
        }
        if(GlobalConfig.appMode == GlobalConfig.APP_MODE.BelteTix){
            VideoInstallBtnLayout.setVisibility(View.VISIBLE);
            VideoInstallBtnLayoutNew.setVisibility(View.VISIBLE);
        }else{
            VideoInstallBtnLayout.setVisibility(View.GONE);
            VideoInstallBtnLayoutNew.setVisibility(View.GONE);
        }
        if(GlobalConfig.appMode == GlobalConfig.APP_MODE.Youmera){
            middleFuncLayout.setVisibility(View.GONE);
            middleFuncLayoutNew.setVisibility(View.GONE);
        }

        // 根据屏宽计算列表项的高度
        dm = DisplayUtils.getDisplaySize(getActivity());
        // Portrait normalisation: a 1920x1080 landscape reading becomes width 1080 and height
        // 1920, written back into dm so later reads agree.
        int tmpScreenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        int tmpScreenHeight = Math.max(dm.widthPixels, dm.heightPixels);
        dm.heightPixels = tmpScreenHeight;
        dm.widthPixels = tmpScreenWidth;
        int gridSpacing = getRes().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        // Three spacings leave room for two cells, e.g. (1080 - 60) / 2 = 510 px per cell.
        int gridItemWidth = (tmpScreenWidth - gridSpacing * 3)/2;
        itemHeight = (int) (gridItemWidth* GRID_WH_RATE);
        itemWidth = gridItemWidth;

        int imgCacheSpacing = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        // The carousel image spans the width minus the two outer spacings.
        sigleWidth = dm.widthPixels - imgCacheSpacing * 2;
        sigleHeight = sigleWidth * 9 / 16;

        MapWrapFrame wrapFrame = (MapWrapFrame) header.findViewById(R.id.view_flow_wrapper);
        wrapFrame.setParentView(pullRefreshListView.getRefreshableView());

        // The header is attached once here; later the refresh and cache paths detach or reattach
        // it after checking getParent().
        pullRefreshListView.getRefreshableView().addHeaderView(header);
        pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Carousel height is a third of the portrait width, e.g. 1080 / 3 = 360 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1 * dm.widthPixels / 3);
        wrapFrame.setLayoutParams(params);

        viewFlow = (ViewFlow) header.findViewById(R.id.viewflow);
        headAdapter = new HeadAdapter();
        viewFlow.setAdapter(headAdapter);
        // The side buffer starts at SHOW_TOP_NUM (3) and is later set to the real number of
        // carousel frags whenever that number changes.
        viewFlow.setmSideBuffer(SHOW_TOP_NUM);
        indic = (CircleFlowIndicator) plazaView.findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);
        // Pages advance every 6000 ms once startAutoFlowTimer runs in onResume; onPause stops the
        // timer.
        viewFlow.setTimeSpan(6000L);

        // The adapter is set after addHeaderView, the order older ListView versions require for
        // headers.
        pullRefreshListView.setAdapter(contentListAdapter);
        pullRefreshListView.setOnRefreshListener(this);
    }

    @Override
    public boolean isAllowSlide() {
        //当前为新鲜事，且在此界面则返回false
        if(visible&&(getcurCustomIndex()==INDEX_NEWEST) ){
            return false;
        }
        return true;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if(!networkMgr.isInternetConnected()) {
            networkMgr.startInternetConnectTask(new AbsNetworkConnectListener() {
                @Override
                public void onConnectResult(boolean success, boolean wifi) {
                    if (success) {
                        updateNewestData();
                    } else {
                        VToast.makeLong(R.string.svr_network_err);
                        pullRefreshListView.onRefreshComplete();
                    }
                }
            });
        }else {
            updateNewestData();
        }
    }

    /**
     * 刷新广场数据
     */
    private void updateNewestData() {
        // doInBackground reads messages and categories from storageMgr, and onPostExecute applies
        // them on the UI thread. The task's fields carry the results across threads. msgLoaded
        // stays false when the user is not logged on or the message query throws, so the old
        // msgList and msgCount are kept.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            ResfragCategory topCandidate = null;
            List<ResfragCategory> otherCategorys = new ArrayList<ResfragCategory>();
            // Result codes returned by doInBackground and checked in onPostExecute.
            int resultOk = 0, resultEmpty = 1, resultError = 2;
            long newMsgCount;
            List<ResfragMsg> newMsgList;
            boolean msgLoaded = false;
            
            @Override
            protected Integer doInBackground(Object... params) {
                // 登陆后，才需要获取消息
                if(AppLib.getInstance().userMgr.isLogon()){
                    try {
                        newMsgCount = storageMgr.countCurUserFragMsg();
                        if (newMsgCount > 0) {
                            newMsgList = storageMgr.queryFragMsgByUser(-1, 1, 10, AppLib.getInstance().userMgr.getUser().id);
                        } else {
                            newMsgList = new ArrayList<ResfragMsg>();
                        }
                        msgLoaded = true;
                        // Notifies other observers with a flag that is true when the count is
                        // above zero.
                        AppLib.getInstance().userMgr.storageMgr.notifyMessage(786433, newMsgCount > 0);
                    }  catch (CommNetworkException e1) {
                        VLog.e(TAG, e1);
                    }
                }
                try {
                    // Categories come from the local DAO; a null or empty list gives resultEmpty
                    // and any exception gives resultError, and in both cases the shown lists stay
                    // as they are.
                    List<ResfragCategory> allCategorys = storageMgr.fragDao.queryCategorys();
                    if (allCategorys == null || allCategorys.isEmpty()) {
                        return Integer.valueOf(resultEmpty);
                    }
                    // Categories follow their natural ordering, which fixes the row order of the
                    // list.
                    Collections.sort(allCategorys);
                    List<String> typeKeys = new ArrayList<String>();
                    for(ResfragCategory categroy : allCategorys){
                        if(categroy.topResFrag != null && !categroy.topResFrag.isEmpty()){
                            // If several categories have TOP_TYPE, the last one in sorted order
                            // becomes the carousel; categories without frags are dropped
                            // completely.
                            if(categroy.type == TOP_TYPE){
                                topCandidate = categroy;
                            }else{
                                otherCategorys.add(categroy);
                            }
                            // Only types that have frags are collected and handed to clearCache
                            // with the category key prefix.
                            typeKeys.add(String.valueOf(categroy.type));
                            // Heaviest first: weights 3, 7, 5 come out as 7, 5, 3, and equal
                            // weights keep their order because Collections.sort is stable.
                            Collections.sort(categroy.topResFrag, new Comparator<Resfrag>() {

                                @Override
                                public int compare(Resfrag o1, Resfrag o2) {
                                    if (o1.weight > o2.weight) {
                                        return -1;
                                    }
                                    else if (o1.weight < o2.weight) {
                                        return 1;
                                    }
                                    return 0;
                                }

                            });
                        }
                    }
                    //清空其他的category缓存
                    VCacheUtil.cacheObject.clearCache("cache_obj_onroad_category_", typeKeys);
                } catch (Exception e) {
                    return Integer.valueOf(resultError);
                }

                return Integer.valueOf(resultOk);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Ends the spinner before any early return below.
                pullRefreshListView.onRefreshComplete();
                if (msgLoaded) {
                    msgCount = newMsgCount;
                    msgList = newMsgList;
                }
                //头部消息
                if (msgList != null && msgList.size() > 0) {
                    msgArea.setVisibility(View.VISIBLE);
                    // The user_msg_num format receives msgCount, not the number of loaded
                    // messages.
                    msgText.setText(String.format(getStrings(R.string.user_msg_num), msgCount));
                    // A message without occurUser gets the built-in unknown-user picture.
                    if (msgList.get(0).occurUser==null) {
                        msgAvata.setImageBitmap(BitmapFactory.decodeResource(getRes() //
                                , R.drawable.user_img_unknown_user));
                    } else {
                        msgAvata.setImageUrl(msgList.get(0).occurUser.coverPath);
                    }
                } else {
                    msgArea.setVisibility(View.GONE);
                }
                
                // Empty and error results leave the lists, the header and the cache untouched;
                // only an error shows a toast.
                if(result.intValue() == resultEmpty){
                    return;
                }else if(result.intValue() == resultError){
                    VToast.makeLong(R.string.svr_network_err);
                    return;
                }
                headAdapter.notifyDataSetInvalidated();
                if(topCandidate != null && !topCandidate.topResFrag.isEmpty()){
                    // A null parent means the header is detached; it is removed before being added
                    // so the list never holds it twice.
                    if(header.getParent() == null){
                        header.setVisibility(View.VISIBLE);
                        pullRefreshListView.getRefreshableView().removeHeaderView(header);
                        pullRefreshListView.getRefreshableView().addHeaderView(header);
                    }
                    // The side buffer changes only on a size change, e.g. going from 3 to 5
                    // carousel frags sets it to 5 and redraws the dots.
                    if(topCandidate.topResFrag.size() != topCategory.topResFrag.size()){
                        viewFlow.setmSideBuffer(topCandidate.topResFrag.size());
                        indic.invalidate();
                    }
                    topCategory = topCandidate;
                }else{
                    // Without a carousel category the old carousel frags are cleared only when
                    // list categories exist; otherwise topCategory keeps its frags while the
                    // header is detached.
                    if(otherCategorys != null && !otherCategorys.isEmpty()){
                        topCategory.topResFrag.clear();
                    }
                    if(header.getParent() != null){
                        header.setVisibility(View.GONE);
                        pullRefreshListView.getRefreshableView().removeHeaderView(header);
                    }
                }
                // Rebuilds the keep list for carousel images at carousel size before the adapter
                // redraws.
                updateKeepCacheKeys(topCategory.topResFrag, true);
                headAdapter.notifyDataSetChanged();
                // Invalidated before contentCategorys is cleared and notified after it is
                // refilled, so the list drops its old views before the shared list changes.
                contentListAdapter.notifyDataSetInvalidated();
                contentCategorys.clear();
                contentCategorys.addAll(otherCategorys);
                contentListAdapter.notifyDataSetChanged();
                //刷新完成后，保存到本地
                doSaveCache();
            }

        });
    }

    /**
     * Key format is "#W" + width + "#H" + height + url, e.g. width 0, height 0 and url u give
     * "#W0#H0u"; the capacity adds 12 characters for the prefix.
     */
    private String getCacheKey(String imgUrl, int width, int height) {
        StringBuilder keyBuilder = new StringBuilder(imgUrl.length() + 12);
        keyBuilder.append("#W").append(width).append("#H")
                  .append(height).append(imgUrl);
        return keyBuilder.toString();
    }
    
    /**
     * 将缓存列表的缓存key保持
     * 
     * @param resfrags
     * @param isHot
     */
    private void updateKeepCacheKeys(List<Resfrag> resfrags, boolean isHot) {
        // Returns at once unless isHot, so only carousel images reach the keep list and wPt and
        // hPt are always sigleWidth and sigleHeight.
        if(!isHot){
            return;
        }
        int wPt, hPt;
        wPt = isHot ? sigleWidth : itemWidth;
        hPt = isHot ? sigleHeight : itemHeight;
        List<String> keepKeys = new ArrayList<String>(resfrags.size());
        for(Resfrag resfrag : resfrags){
            // Per frag, only the first resource image, or else the track thumbnail, is kept, built
            // with the same getImgDownUrls sizes HeadAdapter uses for those sources; covers of
            // contentType 1 frags are not added, and keys use width and height 0.
            if(resfrag.resobjs.size()>0&&!StringUtils.isEmpty(resfrag.resobjs.get(0).remotePath)) {
                String imgUrl = RemoteUtils.getImgDownUrls(resfrag.resobjs.get(0).remotePath, wPt, hPt);
                keepKeys.add(getCacheKey(imgUrl, 0, 0));
            }else if(resfrag.track!=null&&!StringUtils.isEmpty(resfrag.track.thumbUrl)) {
                String imgUrl = RemoteUtils.getImgDownUrls(resfrag.track.thumbUrl, wPt, hPt);
                keepKeys.add(getCacheKey(imgUrl, 0, 0));
            }
        }
        // Replaces the bitmap cache's keep list with these keys.
        VCacheUtil.cacheBitmap.setBitmapMemCahceKeepListKeys(keepKeys);
    }

    @Override
    public void onPause() {
        super.onPause();
        newsHanlerView.onPause();
        attentionsHanlerView.onPause();
        viewFlow.stopAutoFlowTimer();
    }

    @Override
    public void tabFragmentAppear(boolean isSelected) {
        if(isSelected && isVisible()){
            //切换tab时，如果刷新
            if(isSelected && networkMgr.isInternetWifiConnected()){
                if(!isLoading && contentCategorys.isEmpty()){
                    VLog.v(TAG, "empty refresh... on tabFragmentAppear");
                    pullRefreshListView.setRefreshing();
                }
                newsHanlerView.forceRefresh();
            }
            newsHanlerView.onShow(isSelected  && curCustomIndex==INDEX_NEWEST);
        }else{
            newsHanlerView.onShow(isSelected  && curCustomIndex==INDEX_NEWEST);
        }
    }
    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        viewFlow.startAutoFlowTimer();
        if(!contentCategorys.isEmpty()){
            contentListAdapter.notifyDataSetChanged();
        }
        if(networkMgr.isInternetWifiConnected()){
            if(!isLoading && contentCategorys.isEmpty()){
                VLog.v(TAG, "empty refresh... onResume");
                pullRefreshListView.setRefreshing();
            }
            newsHanlerView.forceRefresh();
        }
    }

    @Override
    public void onOptionsMenuShow(Menu menu, boolean show) {
        // The share action is hidden on this tab.
        menu.findItem(R.id.action_onroad_share).setVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLib.getInstance().userMgr.unRegister(this);
        AppLib.getInstance().phoneMgr.unRegister(this);
        newsHanlerView.onDestroy();
        attentionsHanlerView.onDestroy();
        uiHandler.destroy();
    }

    @Override
    public int getOptionsMenu() {
        return R.menu.menu_action_onroad_share;
    }

    @Override
    public boolean msgArrival(int what, final Object obj) {
        switch (what) {
            case 983041:
                int currentTab = getcurCustomIndex();
                switch (currentTab) {
                    case INDEX_NEWEST:
                        newsHanlerView.refreshListView();
                       break;
                    case INDEX_ATTENTIONS:
                        attentionsHanlerView.refreshListView();
                        break;
                    case INDEX_PLAZA:
                        if(!isLoading) {
                            VLog.v(TAG, "empty refresh... on msgID:983041");
                            pullRefreshListView.setRefreshing();
                        }
                        break;
                }
                break;
            case 655617:
                // 删除片段后，从列表中移除
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long delFragid = (Long)obj;
                        contentListAdapter.notifyDataSetInvalidated();
                        // A removal is followed at once by break, so the inner iterator is never
                        // used after the change; the outer loop goes on, so the frag leaves every
                        // category that holds it.
                        for(ResfragCategory category : contentCategorys){
                            for(Resfrag frag : category.topResFrag){
                                if(frag.id == delFragid){
                                    category.topResFrag.remove(frag);
                                    break;
                                }
                            }
                        }
                        contentListAdapter.notifyDataSetChanged();
                        
                        // The same removal for the carousel. An emptied carousel detaches the
                        // header; otherwise the header is reattached if needed and the side buffer
                        // set to the new count, e.g. 4 frags minus one gives 3.
                        for(Resfrag frag : topCategory.topResFrag){
                            if(frag.id == delFragid){
                                headAdapter.notifyDataSetInvalidated();
                                topCategory.topResFrag.remove(frag);
                                if(topCategory.topResFrag.isEmpty()){
                                    if(header.getParent() != null){
                                        header.setVisibility(View.GONE);
                                        pullRefreshListView.getRefreshableView().removeHeaderView(header);
                                    }
                                }else{
                                    if(header.getParent() == null){
                                        header.setVisibility(View.VISIBLE);
                                        pullRefreshListView.getRefreshableView().addHeaderView(header);
                                    }
                                    viewFlow.setmSideBuffer(topCategory.topResFrag.size());
                                    indic.invalidate();
                                }
                                updateKeepCacheKeys(topCategory.topResFrag, true);
                                headAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
                break;
            case 655361:
                // Counting and querying run on a pool thread; only the field writes are posted to
                // the UI thread, and only while the fragment still has an activity.
                VThreadPool.start(new VRunnable("update_frag_msg_count") {
                    
                    @Override
                    public void vrun() {
                        try {
                            final long newCount = storageMgr.countCurUserFragMsg();
                            // With a count of zero newList is null, so the old msgList is kept
                            // while msgCount drops to 0; the banner view is not updated in this
                            // handler.
                            final List<ResfragMsg> newList = newCount > 0 ? storageMgr.queryFragMsgByUser(-1, 1, 10, AppLib.getInstance().userMgr.getUser().id) : null;
                            AppLib.getInstance().userMgr.storageMgr.notifyMessage(786433, newCount > 0);
                            Activity act = getActivity();
                            if (act != null) {
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        msgCount = newCount;
                                        if (newList != null) {
                                            msgList = newList;
                                        }
                                    }
                                });
                            }
                        }  catch (CommNetworkException e1) {
                        }
                    }
                });
                break;
            default :
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        newsHanlerView.onActivityResult(requestCode, resultCode, data);
        attentionsHanlerView.onActivityResult(requestCode, resultCode, data);
        // resultCode 0 is Activity.RESULT_CANCELED; cancelled results stop here, after both
        // handler views have already received them.
        if(resultCode == 0)
            return;
        switch (requestCode) {
            case 5:
                //从详情页返回时的数据刷新
                updateData(data);
                break;
            case 7:
                // 从消息列表返回，清空消息提示
                msgCount = 0;
                if(msgList != null){
                    msgList.clear();
                }
                msgArea.setVisibility(View.GONE);
                // Tells observers that no messages remain, since msgCount is 0 at this point.
                AppLib.getInstance().userMgr.storageMgr.notifyMessage(786433, msgCount > 0);
                break;
            default:
                break;
        }
    }

    /**
     * Searches the carousel frags first, then the list categories in row order, then the newest
     * page; the first id match wins, so a frag in both the carousel and a category returns the
     * carousel object.
     */
    public Resfrag getFragById(long fragid) {
        if(topCategory.topResFrag != null){
            for (Resfrag item : topCategory.topResFrag) {
                if (fragid == item.id) {
                    return item;
                }
            }
        }
        for (ResfragCategory category : contentCategorys) {
            if(category.topResFrag != null){
                for (Resfrag item : category.topResFrag) {
                    if (fragid == item.id) {
                        return item;
                    }
                }
            }
        }
        return newsHanlerView.getFragById(fragid);
    }

    @Override
    public void updateData(Object obj) {
        if (null == obj) {
            return;
        }
        Resfrag frag = ((Intent) obj).getParcelableExtra("extra_resfrag");
        if (null == frag) {
            return;
        }

        int index;
        for (ResfragCategory category : contentCategorys) {
            if(category.topResFrag != null){
                // indexOf uses Resfrag.equals to find the entry for the returned frag; it is
                // removed and, unless isDeleted, the returned object goes back at the same index,
                // e.g. a frag at index 2 of 5 stays at 2.
                index = category.topResFrag.indexOf(frag);
                if(index >= 0){
                    category.topResFrag.remove(index);
                    if(!frag.isDeleted){
                        category.topResFrag.add(index, frag);
                    }
                }
            }
        }
        
        if(topCategory != null){
            // The carousel list gets the same replace-or-drop.
            int topIndex = topCategory.topResFrag.indexOf(frag);
            if(topIndex >= 0){
                topCategory.topResFrag.remove(topIndex);
                if(!frag.isDeleted){
                    topCategory.topResFrag.add(topIndex, frag);
                }
            }
        }
    }
    public int getcurCustomIndex() {
        return curCustomIndex;
    }
    @Override
    public String getTitle() {
        return  getStrings(R.string.main_fragment_onroad);
    }

    @Override
    public View getCustomView() {
        return customView;
    }

    public int getCustomTagIndex() {
        return curCustomIndex;
    }
    /**
     * 自定义ActionBar及首页入口按钮的点击事件
     */
    @Override
    public void onClick(View v) {
        // Tab texts, the message banner and the header entries all come here; the paired old and
        // new entry views share one branch each.
        switch (v.getId()) {
            case R.id.custom_plaza_text:
                doPlazaOnClick();
                break;
            case R.id.custom_news_text:
                doNewsOnclick();
                break;
            case R.id.custom_attention_text:
                doAttentionOnClick();
                break;
            case R.id.resfrag_msg:
                Intent intent = new Intent(activity, MsgListActivity.class);
                // Passes the loaded messages as a Parcelable array; request code 7 clears the
                // banner when the list screen returns a result.
                intent.putExtra("extra_msg_list", (Parcelable[]) msgList.toArray(new ResfragMsg[msgList.size()]));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 7);
                break;
            case R.id.nearby_layout:// 附近好拍友
                intent = new Intent(getActivity(), NearByActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.activity_layout:// 活动
                intent = new Intent(getActivity(), ActiveMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.video_layout:// 视频安装
            case R.id.video_layout_new:
                intent = new Intent(getActivity(), WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", getStrings(R.string.app_main_publicize_url));
                intent.putExtra("title", getStrings(R.string.vidoe_install));
                startActivity(intent);
                break;
            case R.id.illgal_traffic_layout:// 违章查询
            case R.id.illgal_traffic_layout_new:
                // Both violation entries use the connect-then-act flow also used by onRefresh;
                // without a connection the query runs only after a connect succeeds, and a failed
                // connect just shows a toast.
                if (!networkMgr.isInternetConnected()) {
                    networkMgr.startInternetConnectTask(new AbsNetworkConnectListener() {

                        @Override
                        public void onConnectResult(boolean success, boolean wifi) {
                            if (success) {
                                doQueryViolation();
                            } else {
                                VToast.makeLong(R.string.svr_network_err);
                            }
                        }
                    });
                } else {
                    doQueryViolation();
                }
                break;
            case R.id.youzan_activity_layout:
                //有赞活动
                AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(null);
                Intent intent2 = new Intent(activity, YouZanWebActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent2);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only from checkLogonAndDoSomething's callback. Cars already held by trafficMgr are used
     * directly; otherwise queryUserCards runs in the background behind a waiting dialog, and a
     * null result is shown as a network error.
     */
    private void doQueryViolation() {
        if (isQueringViolation) {
            return;
        }
        ServerUiUtils.checkLogonAndDoSomething(activity, new ServerUiUtils.OnLogonCallback() {
            @Override
            public void onLogon(boolean isLogon) {
                // The flag is raised only inside the callback, so the check above guards only
                // while a query is in flight.
                isQueringViolation = true;
                List<CarInfo> carList = trafficMgr.getAllCars();
                if (carList != null && !carList.isEmpty()) {
                    isQueringViolation = false;
                    jumpToCarActivity(carList);
                    return;
                }
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, List<CarInfo>>() {
                    @Override
                    protected List<CarInfo> doInBackground(Object... arg0) {
                        return trafficMgr.queryUserCards();
                    }

                    @Override
                    protected void onPostExecute(List<CarInfo> result) {
                        // Cleared on every outcome before the result is checked, so after a failed
                        // query the next tap can try again.
                        isQueringViolation = false;
                        VDialog.dismissAll();
                        if (result == null) {
                            // 网络不通
                            VToast.makeLong(R.string.svr_network_err);
                            return;
                        }
                        jumpToCarActivity(result);
                    }

                    @Override
                    protected void onPreExecute() {
                        VDialog.dismissAll();
                        WaitingDialog.createGeneralDialog(activity, getString(R.string.comm_waiting)).show(25);
                    }
                });
            }
        });

    }

    /**
     * Returns when the fragment is no longer added, since the async result can arrive after it has
     * left its activity. An empty list opens the add-car screen and a non-empty one the car list.
     */
    private void jumpToCarActivity(List<CarInfo> carList) {
        Intent intent;
        if (!isAdded()) {
            return;
        }
        if (carList.isEmpty()) {
            intent = new Intent(activity, AddCarInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            intent = new Intent(activity, UserCarListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /** 广场点击事件 */
    private void doPlazaOnClick() {
        // Each tab handler acts only on a real change, so repeated taps and the echo from
        // onPageSelected do nothing. The plaza handler also rebinds the carousel and tells both
        // handler views they are hidden.
        VLog.v(TAG, "doPlazaOnClick");
        if (curCustomIndex != INDEX_PLAZA) {
            curCustomIndex = INDEX_PLAZA;
            updateCustomLayoutBg();

            contentViewPager.clearLimit();
            headAdapter.notifyDataSetInvalidated();
            headAdapter.notifyDataSetChanged();
            attentionsHanlerView.onShow(false);
            newsHanlerView.onShow(false);
        }
    }

    /** 新鲜事 */
    private void doNewsOnclick() {
        VLog.v(TAG, "doNewsOnclick");
        // Shows only the newest page's handler view.
        if (curCustomIndex != INDEX_NEWEST) {
            curCustomIndex = INDEX_NEWEST;
            updateCustomLayoutBg();

            contentViewPager.clearLimit();
            attentionsHanlerView.onShow(false);
            newsHanlerView.onShow(true);
        }
    }

    /** 关注 */
    private void doAttentionOnClick() {
        VLog.v(TAG, "doAttentionOnClick");
        // Shows only the attentions page's handler view.
        if (curCustomIndex != INDEX_ATTENTIONS) {
            curCustomIndex = INDEX_ATTENTIONS;
            updateCustomLayoutBg();

            contentViewPager.clearLimit();
            attentionsHanlerView.onShow(true);
            newsHanlerView.onShow(false);
        }
    }
    
    /**
     * The snapshot puts topCategory first and the list categories after it; the writer thread gets
     * a new list that holds the same category objects. Loading sorts and splits by type again, so
     * position in the cache does not decide the carousel.
     */
    private void doSaveCache(){
        final List<ResfragCategory> cacheList = new ArrayList<ResfragCategory>();
        cacheList.add(topCategory);
        cacheList.addAll(contentCategorys);
        new VRunnable("OnRoadFramgentsave_obj_cache"){
            
            @Override
            public void vrun() {
                VCacheUtil.cacheObject.putSerialObjList("cache_obj_onroad_category", cacheList);
            }
        }.start();

    }
    /**
     * Only onPageSelected acts; positions map to the same handlers as the tab texts, and an
     * unknown position counts as plaza.
     */
    private class ContentPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            VLog.v(TAG,"onPageSelected="+position);
            switch (position){
                case INDEX_PLAZA:
                default:
                    doPlazaOnClick();
                    break;
                case INDEX_ATTENTIONS:
                    doAttentionOnClick();
                    break;
                case INDEX_NEWEST:
                    doNewsOnclick();
                    break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {


        }

    }
    /**
     * Serves three fixed views created in initView instead of building pages; destroyItem only
     * detaches a view, so instantiateItem can add the same instance again later.
     */
    private class ContentPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        ContentPagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return tablist.size();
        }

        @Override
        public int getItemPosition(Object object) {
            for(int i=0;i<tablist.size();i++){
                if(tablist.get(i).equals(object)){
                    return i;
                }
            }
            return 0;

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            VLog.v(TAG,"position="+position);
            View view=getLayoutViewByPosition(position);
            container.addView(view);
            return view;
        }

        private View getLayoutViewByPosition(int position) {
            // Position 0 and any unknown position give plazaView; the handler pages are made
            // visible as they are handed out, since initView hid them.
            switch (position){
                default:
                case 0:
                        return plazaView;
                case 1:
                        attentionsHanlerView.setVisibility(View.VISIBLE);
                        return attentionsHanlerView.getRootView();
                case 2:
                        newsHanlerView.setVisibility(View.VISIBLE);
                        return newsHanlerView;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by view identity because instantiateItem returns the view itself
            // as the key object.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so the pager has no state to restore.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void setPrimaryItem(View arg0, int arg1, Object arg2) {
        }
    }

    /**
     * Reads the list that doSaveCache stored under the same key and splits it the way
     * updateNewestData does, but with no result codes and no cache clearing. Its doPost is the
     * only place that clears isLoading.
     */
    private void loadDataFromCache(){
        new VTask<Object, Integer>() {
            ResfragCategory topCandidate = null;
            List<ResfragCategory> otherCategorys = new ArrayList<ResfragCategory>();
            
            @Override
            public Integer doBackground(Object arg) {
                List<ResfragCategory> allCategorys = VCacheUtil.cacheObject.getSerialObjList("cache_obj_onroad_category", ResfragCategory.class);
                Collections.sort(allCategorys);
                for (ResfragCategory categroy : allCategorys) {
                    if (categroy.topResFrag != null && !categroy.topResFrag.isEmpty()) {
                        if (categroy.type == TOP_TYPE) {
                            topCandidate = categroy;
                        } else {
                            otherCategorys.add(categroy);
                        }
                        Collections.sort(categroy.topResFrag, new Comparator<Resfrag>() {

                            @Override
                            public int compare(Resfrag o1, Resfrag o2) {
                                if (o1.weight > o2.weight) {
                                    return -1;
                                } else if (o1.weight < o2.weight) {
                                    return 1;
                                }
                                return 0;
                            }

                        });
                    }
                }
                return 0;
            }

            @Override
            public void doPost(Integer result) {
                headAdapter.notifyDataSetInvalidated();
                if (topCandidate != null && !topCandidate.topResFrag.isEmpty()) {
                    // Unlike the refresh path, the header is added here without removing it first.
                    if (header.getParent() == null) {
                        header.setVisibility(View.VISIBLE);
                        pullRefreshListView.getRefreshableView().addHeaderView(header);
                    }
                    if (topCandidate.topResFrag.size() != topCategory.topResFrag.size()) {
                        viewFlow.setmSideBuffer(topCandidate.topResFrag.size());
                        indic.invalidate();
                    }
                    topCategory = topCandidate;
                } else {
                    if (header.getParent() != null) {
                        header.setVisibility(View.GONE);
                        pullRefreshListView.getRefreshableView().removeHeaderView(header);
                    }
                }
                // Keep keys and adapters are updated in the same order as in updateNewestData's
                // onPostExecute.
                updateKeepCacheKeys(topCategory.topResFrag, true);
                headAdapter.notifyDataSetChanged();
                contentListAdapter.notifyDataSetInvalidated();
                contentCategorys.clear();
                contentCategorys.addAll(otherCategorys);
                contentListAdapter.notifyDataSetChanged();
                isLoading=false;
                // On wifi the cached content is followed at once by a pull refresh, even when the
                // cache held data.
                if(networkMgr.isInternetWifiConnected()){
                    VLog.v(TAG, "empty refresh... on loadDataFromCache");
                    pullRefreshListView.setRefreshing();
                }

            }
        };
    }
}
