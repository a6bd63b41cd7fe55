/*
 * Builds and runs the "mine" tab. It shows a profile header or a login prompt, navigation rows, a
 * points view for the action bar, and a SIM-traffic section. The SIM section is either one row or
 * an expandable list, depending on how many devices report SIM support. onCreateView wires the
 * views and decides row visibility from build configuration. It also registers the fragment as an
 * observer with the user, alarm, update, push, device and story managers, and msgArrival routes
 * each message id to a refresh. Counts that need the network are fetched on background tasks into
 * fields that the post-execute step reads back. reInitData reloads everything on resume or when
 * the tab appears, and onDestroyView and onDestroy drop the registrations.
 */
package com.bririrex.app.ui.fragment;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.service.LocalStoryService;
import com.bririrex.app.sdk.bz.usermgr.ServerApiPre;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.function.FunctionUtils;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ActiveMyActivity;
import com.bririrex.app.ui.activity.AvataActivity;
import com.bririrex.app.ui.activity.ETCTransactionFailureSubmitActivity;
import com.bririrex.app.ui.activity.GoldWebActivity;
import com.bririrex.app.ui.activity.LogonActivity;
import com.bririrex.app.ui.activity.MineCollectActivity;
import com.bririrex.app.ui.activity.MyJourneyActivity;
import com.bririrex.app.ui.activity.OrderListActivity;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.activity.PushMulitMsgNewShowActivity;
import com.bririrex.app.ui.activity.SimManage4UcpaasActivity;
import com.bririrex.app.ui.activity.SimManageActivity;
import com.bririrex.app.ui.activity.SlideAboutActivity;
import com.bririrex.app.ui.activity.SlideETCActivity;
import com.bririrex.app.ui.activity.SlideHelpActivity;
import com.bririrex.app.ui.activity.SlideLogShareActivity;
import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.bririrex.app.ui.activity.TrackRankActivity;
import com.bririrex.app.ui.activity.UserFansActivity;
import com.bririrex.app.ui.activity.UserFollowActivity;
import com.bririrex.app.ui.activity.UserPointActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.third.roadeyes.activity.UserInfoActivityRE;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.DriveScoreLayout;
import com.bririrex.app.ui.widget.dialog.DailyLoginDlg;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MineFragment extends AbsTabFragment implements OnClickListener, IMsgObserver, IDeviceStateListener {
    private static final String TAG = "MineFragment";
    private View rootView;
    private CircleNetworkImageView headIV;
    private ImageView sex_IV, designation, settingWarnImg, versionNewImg;
    private TextView userLevel, totalPointText, totalPointIcon, tvFansNum, tvFollowsNum;

    /**
     * Cached current user. It is set in onCreateView and replaced by the User carried on the login
     * message and by reInitData. updateTotalPointView, showDailyLoginDlg,
     * hideLoginViewAndUpdateUserInfo and the avatar click read this field instead of asking the
     * user manager again.
     */
    private User user = null;
    private View customView, totalCreditsLayout;

    private RelativeLayout personal_table_row;
    private AlarmService alarmMgr;
    private LocalStoryService storyService;
    private View trackLayout, dividerTab, logTableRow;
    // 用户信息
    private EmojiconTextView logonNameTv, tv_person_signature;
    // login view
    private View login_view;
    private boolean isFirstShow = true;
    /**
     * followNum and fansNum are written by the background half of updateFansAndFollow and read by
     * its post-execute half. newMsgNum plays the same role for updatePushMsg.
     */
    private int followNum = 0, fansNum = 0, goldNum = 0, couponNum = 0, msgNum = 0, newMsgNum = 0;
    private LinearLayout driveScoreView;
    private DriveScoreLayout driveScoreLayout;

    public static final String POINT_COLOR_SLIP = "=\"#f36858\">";
    public static final String POINT_COLOR_SLIP2 = "=\"#ffffff\">";

    // m6p sim card traffic mangement
    private View trafficTabl;
    private ImageView trafficAlarmIv,simFlowMoreIv;
    private TextView trafficInfoTv;
    private DeviceService devMgr;
    /**
     * Number of shown devices whose SIM info has simSupport equal to 1. It is reset and recounted
     * on every refreshSimcardManageView, and selects no SIM section for 0, the single row for 1,
     * and the expandable list for 2 or more.
     */
    private int simFlowCount = 0;
    private boolean isDebug = true;
    private ExpandableListView moreSimCarMag;
    private ExpandableAdapter expandableAdapter;
    private boolean isSimMoreExpand = false;
    /**
     * Group view holders keyed by group position, filled by getGroupView. The collapse and expand
     * listeners use them to swap the arrow icon, so an entry exists only after that group's view
     * has been built.
     */
    private HashMap<Integer, GroupViewHolder> cacheViews = new HashMap<Integer, GroupViewHolder>();
    /**
     * Warning flags under the keys "update", "appStore" and "devStore", rewritten by reInitWarns.
     * isHasWarn returns true when any stored value is true, and false while the map is empty.
     */
    public HashMap<String,Boolean> mineWarns = new HashMap<String,Boolean>();

    @Override
    public View getCustomView() {
        return customView;
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent and handed to setRootView. The private
        // findViewById searches this root, so every lookup below depends on this step running
        // first.
        rootView = VViewInflate.inflate(getContext(), R.layout.slide_activity_mine_layout, null);
        setRootView(rootView);

        settingWarnImg = (ImageView) findViewById(R.id.setting_warn_img);
        versionNewImg = (ImageView) findViewById(R.id.about_hint_img);

        // The score widget is created in code and appended into the placeholder row. That row is
        // itself a click target, routed to the journey screen in onClick.
        driveScoreLayout = new DriveScoreLayout(getContext(), 0);
        driveScoreView = (LinearLayout) findViewById(R.id.driver_score_table_row);
        driveScoreView.addView(driveScoreLayout.getRootView());
        driveScoreView.setOnClickListener(this);

        findViewById(R.id.store_table_row).setOnClickListener(this);
        findViewById(R.id.insurance_table_row).setOnClickListener(this);
        findViewById(R.id.setting_table_row).setOnClickListener(this);
        findViewById(R.id.help_table_row).setOnClickListener(this);
        findViewById(R.id.feedback_table_row).setOnClickListener(this);

        // The log row may be missing from the layout, hence the null check here and in
        // refreshLogEntry. The other rows are dereferenced directly.
        logTableRow = findViewById(R.id.log_table_row);
        if(logTableRow != null)
            logTableRow.setOnClickListener(this);

        findViewById(R.id.about_table_row).setOnClickListener(this);
        findViewById(R.id.ll_mine_msg).setOnClickListener(this);
        findViewById(R.id.ll_mine_ranking).setOnClickListener(this);
        findViewById(R.id.ll_mine_gold).setOnClickListener(this);
        findViewById(R.id.etc_layout).setOnClickListener(this);
        findViewById(R.id.framelayout_head_img).setOnClickListener(this);
        findViewById(R.id.active_table_row).setOnClickListener(this);
        findViewById(R.id.table_row_mine_order).setOnClickListener(this);
        findViewById(R.id.track_table_row).setOnClickListener(this);
        findViewById(R.id.score_table_row).setOnClickListener(this);
        findViewById(R.id.collect_table_row).setOnClickListener(this);

        sex_IV = (ImageView) findViewById(R.id.sex);
        userLevel = (TextView) findViewById(R.id.user_level);
        designation = (ImageView) findViewById(R.id.designation);
        logonNameTv = (EmojiconTextView) findViewById(R.id.personal_account);
        personal_table_row = (RelativeLayout) findViewById(R.id.personal_table_row);
        personal_table_row.setOnClickListener(this);
        tv_person_signature = (EmojiconTextView) findViewById(R.id.tv_person_signature);
        tvFansNum = (TextView) findViewById(R.id.tv_fans_num);
        tvFansNum.setOnClickListener(this);
        tvFollowsNum = (TextView) findViewById(R.id.tv_follows_num);
        tvFollowsNum.setOnClickListener(this);

        headIV = (CircleNetworkImageView) findViewById(R.id.personal_head_img);
        headIV.setOnClickListener(this);
        headIV.setBorderColor(getRes().getColor(R.color.comm_text_color_white));
        headIV.setBorderWidth(DisplayUtils.dip2px(getContext(), 1.0F));

        trafficTabl = findViewById(R.id.M6p_simcard_traffic_mange_row);
        trafficAlarmIv = (ImageView) findViewById(R.id.traffic_alarm_icon);
        trafficInfoTv = (TextView) findViewById(R.id.traffic_info_tip);
        simFlowMoreIv = (ImageView) findViewById(R.id.sim_flow_more);
        moreSimCarMag = (ExpandableListView) findViewById(R.id.more_simcard_setting);
        // Passing null removes the built-in group arrow. The arrow is instead the moreIv image in
        // each group view, switched by the listeners in initMoreSimMagListener.
        moreSimCarMag.setGroupIndicator(null);

        trackLayout = findViewById(R.id.track_table_row);
        dividerTab = findViewById(R.id.divider_table_row_one);

        trafficTabl.setOnClickListener(this);
        // devMgr must be assigned before initDisplay runs, because initDisplay calls
        // refreshSimcardManageView and refreshLogEntry, and both read it.
        devMgr = AppLib.getInstance().devMgr;
        devMgr.registerDeviceStateListener(this);

        // 初始化加载配置
        initDisplay();

        alarmMgr = AppLib.getInstance().alarmMgr;
        storyService = LocalStoryService.instance();
        // alarmMgr, storyService and user are assigned only after initDisplay, so nothing reached
        // from initDisplay may use them. showLoginView, reached from there when logged out, does
        // not.
        user = AppLib.getInstance().userMgr.getUser();

        // Registers for each message id that msgArrival switches on. The ids are raw numbers and
        // must match the cases there. onDestroy makes one unRegister call per manager registered
        // with here.
        AppLib.getInstance().userMgr.register(655361, this);
        AppLib.getInstance().userMgr.register(655362, this);
        AppLib.getInstance().userMgr.register(655363, this);
        alarmMgr.register(327936, this);
        alarmMgr.register(328192, this);
        AppLib.getInstance().updateMgr.register(459009, this);
        AppLib.getInstance().pushMgr.register(917505, this);
        storyService.register(1052674, this);

        // Creates the points views after initDisplay. For that reason hideScoreLayout tolerates
        // these views still being null when showLoginView runs from initDisplay.
        initActionbarCustomView(inflater);

        AppLib.getInstance().pushMgr.register(917508, this);
        AppLib.getInstance().devMgr.register(265479, this);
        AppLib.getInstance().devMgr.register(265480, this);
        AppLib.getInstance().devMgr.register(265481, this);

        AppLib.getInstance().devMgr.register(262153, this);
        // Attached last, once moreSimCarMag exists. The listeners read expandableAdapter and
        // cacheViews only when a collapse or expand happens.
        initMoreSimMagListener();
        return rootView;
    }

    /**
     * Looks up a view inside this fragment's own root, returning null before onCreateView sets
     * rootView. Callers dereference the result directly, so they must run after the root is set.
     */
    private View findViewById(int id) {
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    /**
     * 初始化根据配置属性，隐藏或者显示相应功能
     */
    private void initDisplay() {
        // The store and help rows show only when their URL resource is non-empty and the language
        // checker allows them. The help row keeps this result, but the store row is set GONE again
        // a few steps below.
        String storeUrl = getStrings(R.string.app_store_address_url);
        findViewById(R.id.store_table_row).setVisibility(
                !StringUtils.isEmpty(storeUrl) && LanguageSupportChecker.isSupportStore(null) ? VISIBLE : GONE);
        String helpurl = getStrings(R.string.app_help_address_url);
        findViewById(R.id.help_table_row).setVisibility(
                !StringUtils.isEmpty(helpurl) && LanguageSupportChecker.isSupportHelp(null) ? VISIBLE : GONE);

        findViewById(R.id.insurance_table_row).setVisibility(GONE);
        findViewById(R.id.insurance_table_row_diviver).setVisibility(GONE);
        findViewById(R.id.store_table_row).setVisibility(GONE);
        findViewById(R.id.divider_table_row_two).setVisibility(GONE);
        // When logged out, the header is replaced by the login prompt immediately, before any user
        // message arrives.
        if(!AppLib.getInstance().userMgr.isLogon()){
            showLoginView();
        }
        refreshSimcardManageView();
        // When the first build check passes or the on-road feature is unsupported, the profile and
        // store rows are hidden. Unless the second build check holds, the about row also gets a
        // 12dp top margin, converted to pixels for the current display.
        if(GlobalConfig.isVolvoVersion()|| !FunctionUtils.isSupprotFunction("app", "function_support_onroad")){
            findViewById(R.id.personal_table_row).setVisibility(GONE);
            findViewById(R.id.store_table_row).setVisibility(GONE);
            if(!GlobalConfig.isVolvoPekSunnyVersion()) {
                LinearLayout.LayoutParams itemLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.about_table_row).getLayoutParams();
                itemLayoutParams.topMargin = DisplayUtils.dip2px(getContext(), 12.0F);
                findViewById(R.id.about_table_row).setLayoutParams(itemLayoutParams);
            }
        }
        refreshLogEntry();
        showFeedbackItem();

        // The activity row follows its configuration flag both ways. The community block below can
        // still hide it, and when both apply that later block decides.
        if(!GlobalConfig.isSupportDDActivity()) {
            findViewById(R.id.active_table_row).setVisibility(GONE);
        }else{
            findViewById(R.id.active_table_row).setVisibility(VISIBLE);
        }

        // Without community support, the profile, message and activity rows are hidden and the
        // collect row is shown. The about row gets the same 12dp margin adjustment as above.
        if(!GlobalConfig.isSupportBeltetixCommunity()) {
            findViewById(R.id.personal_table_row).setVisibility(GONE);
            findViewById(R.id.msg_table_row).setVisibility(GONE);
            findViewById(R.id.active_table_row).setVisibility(GONE);
            if(!GlobalConfig.isVolvoPekSunnyVersion()){
                LinearLayout.LayoutParams itemLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.about_table_row).getLayoutParams();
                itemLayoutParams.topMargin = DisplayUtils.dip2px(getContext(), 12.0F);
                findViewById(R.id.about_table_row).setLayoutParams(itemLayoutParams);
            }
            findViewById(R.id.collect_table_row).setVisibility(View.VISIBLE);
        }
    }

    /** log入口 */
    private void refreshLogEntry() {
        // Outside builds that pass the first version check, this method returns early and the row
        // keeps its layout default. Otherwise the row shows when there is no last-logged-in
        // device, or when that device supports log sharing.
        if(!GlobalConfig.isVolvoVersion()){
            return;
        }

        if (logTableRow == null) {
            return;
        }

        Device lastDev = devMgr.getLastLoginDevice();
        if (lastDev == null || VerConstant.isSupportShareLog(lastDev))
            logTableRow.setVisibility(View.VISIBLE);
        else
            logTableRow.setVisibility(View.GONE);
    }


    private void refreshSimcardManageView() {

        // All SIM views are hidden first, then the devices the manager chooses to show are
        // filtered by simSupport. Example: three devices with simSupport 1, 0 and 1 give
        // simFlowCount 2 and the expandable list; one match gives the single row; none leaves
        // everything hidden.
        List<Device> devs = new ArrayList<Device>();
        devs.addAll(devMgr.getAllToShowDevList(devMgr.getDevs()));
        simFlowCount = 0;
        ArrayList<Device> devsList = new ArrayList<>();
        VLog.d(TAG,"devs:" + devs.toString());
        trafficTabl.setVisibility(GONE);
        findViewById(R.id.simcard_divider).setVisibility(GONE);
        moreSimCarMag.setVisibility(GONE);
        for (int i = 0; i < devs.size(); i++) {
            Device dev = devs.get(i);
            VLog.d(TAG,"refreshSimcardManageView devs:"+ dev.ssid + " " + dev.simCardParamInfo.toString());
            if (dev.simCardParamInfo.simSupport != 1) {
                continue;
            }
            devsList.add(dev);
            simFlowCount++;
        }
        if(simFlowCount ==1){
            initOneSimFlowView(devsList.get(0));
        }else if(simFlowCount > 1){
            initMoreSimFlowView(devsList);
        }
    }

    private void initOneSimFlowView(Device dev) {
        // The device is stored as the row's tag so onClick can read it back. The alarm icon shows
        // when either the total or the daily flow alarm is set, and the text comes from
        // refresnFlowInfoIv.
        trafficTabl.setTag(dev);
        trafficTabl.setVisibility(VISIBLE);
        findViewById(R.id.simcard_divider).setVisibility(GONE);
        moreSimCarMag.setVisibility(GONE);
        simFlowMoreIv.setImageResource(R.drawable.setting_next_img);
        refresnFlowInfoIv(dev,trafficInfoTv);
        SimCardParamInfo devParams = dev.simCardParamInfo;
        if(devParams.isFlowAlarm() || devParams.isDayFlowAlarm()){
            trafficAlarmIv.setVisibility(VISIBLE);
        }else{
            trafficAlarmIv.setVisibility(GONE);
        }
    }

    private void initMoreSimFlowView(ArrayList<Device> devsList) {
        trafficTabl.setVisibility(GONE);
        findViewById(R.id.simcard_divider).setVisibility(GONE);
        moreSimCarMag.setVisibility(VISIBLE);
        moreSimCarMag.setVisibility(VISIBLE);

        // All matching devices go into one child list under the adapter's single group. The
        // adapter is created once and attached; later calls replace its data through setData,
        // which notifies the list to redraw.
        ArrayList<ArrayList<Device>> childs = new ArrayList<>();
        childs.add(devsList);

        if(expandableAdapter == null){
            expandableAdapter = (new ExpandableAdapter(childs));
            moreSimCarMag.setAdapter(expandableAdapter);
        }else{
            expandableAdapter.setData(childs);
        }


    }

    private void initMoreSimMagListener() {
        moreSimCarMag.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                // On collapse, the list shrinks to one row's height (the sim_item_height
                // dimension) with the usual top margin. The arrow for group i returns to the
                // closed image, which relies on getGroupView having cached that holder.
                int heightPix = getResources().getDimensionPixelSize(R.dimen.sim_item_height);
                LinearLayout.LayoutParams moreLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPix);
                moreLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.sim_item_top_margin);
                moreSimCarMag.setLayoutParams(moreLayoutParams);
                cacheViews.get(i).moreIv.setImageResource(R.drawable.setting_more_img);
            }
        });

        moreSimCarMag.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                // The expanded height is set explicitly: one group row, plus one row and one
                // divider for each child of group 0. Example: a 120px row, a 2px divider and 3
                // children give 120 + 360 + 6 = 486px.
                int childCount = expandableAdapter.getChildrenCount(0);
                int heightPix =  getResources().getDimensionPixelSize(R.dimen.sim_item_height);
                int dividerHeight = moreSimCarMag.getDividerHeight();

                int height = heightPix + childCount * heightPix + (dividerHeight * childCount);
                VLog.d(TAG,"childCount:" + childCount + "  heightPix:" + heightPix + " " +
                        "dividerHeight:" + dividerHeight +" height:" + height );
                LinearLayout.LayoutParams moreLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                moreLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.sim_item_top_margin);
                moreSimCarMag.setLayoutParams(moreLayoutParams);
                cacheViews.get(i).moreIv.setImageResource(R.drawable.setting_more_expand);
            }
        });
    }

    private void refresnFlowInfoIv(Device dev, TextView textView) {
        // Picks a single status text by priority. With no logged-on user it shows the log-in-first
        // text; otherwise the activation tip comes first, then plain remaining traffic when no
        // alarm is set. The daily alarm text beats the total one. The total alarm shows the
        // shortage text plus remaining traffic, replaced by the no-flow text when isNoFlowLeft is
        // true.
        SimCardParamInfo devParams = dev.simCardParamInfo;
        // Reads the user from the manager rather than the cached field, so the text follows the
        // current login state. Used for both the single row and each child row.
        User user = AppLib.getInstance().userMgr.getUser();
        if (user == null || !user.isLogon) {
            textView.setText(getStrings(R.string.sim_not_activated_logon_first));
            return;
        }
        if (devParams.isNeedSimEnableTip()) {
            textView.setText(getStrings(R.string.sim_not_activated_tip));
        } else if (!devParams.isDayFlowAlarm() && !devParams.isFlowAlarm()) {
            textView.setText(SimCardParamInfo.getFlowShowStr(devParams.dataRemainTraffic));
        } else {
            if (devParams.isDayFlowAlarm()) { // 日流量预警队高先警
                textView.setText(getStrings(R.string.sim_flow_day_alarm));
            } else if (devParams.isFlowAlarm()) {
                textView.setText(getStrings(R.string.sim_traffic_not_enough)
                        + SimCardParamInfo.getFlowShowStr(devParams.dataRemainTraffic));

                if (devParams.isNoFlowLeft()) { // 无流量
                    textView.setText(R.string.sim_card_no_flow);
                }
            }
        }
    }

    private void initActionbarCustomView(LayoutInflater inflater) {
        customView = VViewInflate.inflate(R.layout.mine_custom_layout, null);

        // Both the points number and its icon are click targets that reach the points branch of
        // onClick. updateTotalPointView then decides whether they show.
        totalCreditsLayout = customView.findViewById(R.id.total_credits_layout);
        totalPointText = (TextView) customView.findViewById(R.id.custom_total_credits_text);
        totalPointIcon = (TextView) customView.findViewById(R.id.custom_total_credits_icon);
        totalPointText.setOnClickListener(this);
        totalPointIcon.setOnClickListener(this);
        updateTotalPointView();
    }

    private void updateUserLevel(User user){
        if (user == null){
            return;
        }
        try {
            // Levels 1 to 10 display as themselves. Any other value, for example 0 or 11, falls to
            // the default and shows level 1. Exceptions, such as a null grade, are logged and
            // leave the label as it was.
            switch (user.grade.level){
                case 1:
                    userLevel.setText(String.format(getString(R.string.level_text), "1"));
                    break;
                case 2:
                    userLevel.setText(String.format(getString(R.string.level_text), "2"));
                    break;
                case 3:
                    userLevel.setText(String.format(getString(R.string.level_text), "3"));
                    break;
                case 4:
                    userLevel.setText(String.format(getString(R.string.level_text), "4"));
                    break;
                case 5:
                    userLevel.setText(String.format(getString(R.string.level_text), "5"));
                    break;
                case 6:
                    userLevel.setText(String.format(getString(R.string.level_text), "6"));
                    break;
                case 7:
                    userLevel.setText(String.format(getString(R.string.level_text), "7"));
                    break;
                case 8:
                    userLevel.setText(String.format(getString(R.string.level_text), "8"));
                    break;
                case 9:
                    userLevel.setText(String.format(getString(R.string.level_text), "9"));
                    break;
                case 10:
                    userLevel.setText(String.format(getString(R.string.level_text), "10"));
                    break;
                default:
                    userLevel.setText(String.format(getString(R.string.level_text), "1"));
                    break;
            }
        } catch (Exception ex) {
            VLog.e(TAG, ex);
        }
    }

    private void showLoginView() {
        // Order matters here. The old prompt is removed so two are never stacked, then the
        // remaining header children become INVISIBLE, which keeps the header's size. Only after
        // that is the new prompt added, so it is not hidden with them.
        if (login_view != null) {
            personal_table_row.removeView(login_view);
        }
        setPersonLayoutVisible(View.INVISIBLE);

        login_view = VViewInflate.inflate(getActivity(), R.layout.widget_login_layout, null);
        RelativeLayout.LayoutParams relLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // RelativeLayout treats -1 as its TRUE value, so this centres the prompt in the header.
        relLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        personal_table_row.addView(login_view, relLayout);
        login_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 启动主页网络连接
                AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(null);
                // A tap first starts the internet connection task, then opens the login screen
                // with SINGLE_TOP, so an instance already on top is reused.
                Intent intent = new Intent(getActivity(), LogonActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        hideScoreLayout();
    }

    /**
     * 隐藏积分显示
     */
    private void hideScoreLayout() {
        // The null check covers the first call, which comes from initDisplay through showLoginView
        // before initActionbarCustomView has created these views.
        if (totalPointIcon != null && totalPointText != null) {
            totalPointText.setVisibility(GONE);
            totalPointIcon.setVisibility(GONE);
        }
    }

    /**
     * 是否满足显示条件
     *
     * @param savedLogonName 上次显示时的登录名
     * @param lastShowTime 上次显示时间
     */
    private boolean canShowDlg(String savedLogonName, long lastShowTime) {
        // For the same login name as last time, the dialog is allowed only if the last display was
        // not today. A different name always allows it. Example: same user, last shown this
        // morning, gives false; last shown yesterday gives true.
        String curLogonName = AppLib.getInstance().userMgr.getUser().loginName;
        if (StringUtils.isEqual(curLogonName, savedLogonName)) {
            return !DateUtils.isToday(lastShowTime);
        }
        return true;
    }

    /**
     * 显示每日登录弹窗
     */
    private void showDailyLoginDlg() {
        // Shown only while logged in and when canShowDlg agrees. Storing the time and name
        // afterwards makes a second call on the same day for the same user do nothing. The stored
        // time defaults to -1 when never saved, which DateUtils.isToday does not count as today.
        if (AppLib.getInstance().userMgr.isLogon()
                && canShowDlg((String) VParams.getParam("last_login_user_login_name_tagstring", ""),
                (Long) VParams.getParam("daily_login_dlg_show_time_taglong", -1L))) {
            DailyLoginDlg dailyLoginDlg = DialogUitls.createDailLoginDlg(getActivity());
            dailyLoginDlg.updateLoginView(AppLib.getInstance().userMgr.getUser().loginDays);
            dailyLoginDlg.show();
            VParams.putParam("daily_login_dlg_show_time_taglong", System.currentTimeMillis());
            // The stored name comes from the cached user field, which the login message has just
            // replaced before this runs.
            VParams.putParam("last_login_user_login_name_tagstring", user.loginName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // visible is a flag from the base class. Only when it is set does resuming reload the data
        // and the SIM section and mark the fragment as user-visible; onPause clears that hint.
        if (visible) {
            reInitData();
            refreshSimcardManageView();
            setUserVisibleHint(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setUserVisibleHint(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The device-state listener is dropped together with the view, while the message observers
        // stay registered until onDestroy.
        devMgr.unRegisterDeviceStateListener(this);
    }

    private void setPersonLayoutVisible(int visible) {
        // Applies the visibility to every direct child of the header, including the login prompt
        // if it is attached at that moment.
        int childCount = personal_table_row.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View curView = personal_table_row.getChildAt(i);
            curView.setVisibility(visible);
        }
    }


    /**
     * 注销观察者
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unRegister call per manager that onCreateView registered this observer with.
        alarmMgr.unRegister(this);
        storyService.unRegister(this);
        AppLib.getInstance().userMgr.unRegister(this);
        AppLib.getInstance().updateMgr.unRegister(this);
        AppLib.getInstance().pushMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegister(this);
    }

    @Override
    public int getOptionsMenu() {
        return R.menu.menu_action_mine_msg;
    }

    @Override
    public void onOptionsMenuShow(Menu menu, boolean isDrawerOpen) {
        MenuItem actionMineMsg = menu.findItem(R.id.action_mine_msg);
        // The message action from the menu resource is always hidden on this tab.
        actionMineMsg.setVisible(false);
    }

    /**
     * 监听消息到达
     */
    @Override
    public boolean msgArrival(final int msgId, final Object obj) {
        // Messages that arrive after the fragment has left its activity are ignored. Every path
        // returns false.
        if (isDetached() || isRemoving() || !isAdded()) {
            return false;
        }
        switch (msgId) {
            case 655361:
                // Login, logout and avatar messages are posted to the application's global UI
                // handler, so the views are touched from that handler.
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        // The login message carries the User. It replaces the cached field first,
                        // because the header, points and daily dialog read that field.
                        user = (User) obj;
                        hideLoginViewAndUpdateUserInfo();
                        updateTotalPointView();
                        updateFansAndFollow(user);
                        showDailyLoginDlg();
                    }
                });
                break;
            case 655362:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        showLoginView();
                    }
                });
                break;
            case 655363:
                // 设置头像
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        // Reloads the avatar straight from the local cover path of the User
                        // carried by the message.
                        User user = (User) obj;
                        headIV.setImageDrawable(Drawable.createFromPath(user.localCoverPath));
                    }
                });
                break;
            case 1052674:
                // The story message, the push-count message and the SIM message further down call
                // their refresh directly, without posting.
                updateLastJourney();
                break;
            case 459009:
            // The update message and both alarm messages share one handler, which recomputes the
            // warning flags on the UI thread.
            case 327936:
            case 328192:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        reInitWarns();
                    }
                });
                break;
            case 917505:
                updatePushMsg(false);
                break;
            case 265479:
                int disConnectCount = (int) obj;
                break;
            case 262153:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        refreshLogEntry();
                    }
                });
                break;
            case 265481:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Re-reads the stored error-log path to decide whether the feedback row
                        // shows.
                        showFeedbackItem();
                    }
                });
                break;
            case 917508:
                refreshSimcardManageView();
                break;
            default:
                break;
        }
        return false;
    }

    private void upDateUserDesignation(User u) {
        int resId = -1;
        // Only designation type 5 maps to an icon. For every other type, resId stays -1, fails the
        // positive check, and the view is hidden.
        if (u.getShowDesignationType() == 5) {
            resId = R.drawable.icon_neice_user;
        }
        if (resId > 0) {
            designation.setVisibility(View.VISIBLE);
            designation.setImageResource(resId);
        } else {
            designation.setVisibility(View.GONE);
        }
    }


    private void updateFansAndFollow(final User user) {
        // Counts are fetched only while the internet is connected. Index 0 of the returned array
        // is the fan count and index 1 the follow count. Failures are swallowed, so the labels
        // then repeat the previous values, 0 at first.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                try {
                    if (AppLib.getInstance().phoneMgr.netMgr.isInternetConnected()) {
                        int isLogonNum[] = AppLib.getInstance().userMgr.queryAttentonNums(user);
                        if (isLogonNum != null) {
                            followNum = isLogonNum[1];
                            fansNum = isLogonNum[0];
                        }
                    }
                } catch (Exception e) {
                }
                return 0;
            }

            protected void onPostExecute(Integer resCode) {
                // onPostExecute runs on the UI thread. tv_fans_num gets the formatted fan count
                // and tv_follows_num the formatted follow count.
                TextView follow = (TextView) findViewById(R.id.tv_fans_num);
                follow.setText(MessageFormat.format(getStrings(R.string.onroad_attention_fans), fansNum + ""));
                TextView fans = (TextView) findViewById(R.id.tv_follows_num);
                fans.setText(MessageFormat.format(getStrings(R.string.onroad_attention_follow), followNum + ""));

            }
        });
    }


    /**
     * 隐藏登录界面 并更新用户信息
     */
    private void hideLoginViewAndUpdateUserInfo() {
        // Mirrors showLoginView. The prompt is removed before the header children are made
        // visible, and the header is then filled from the cached user field.
        if (login_view != null) {
            personal_table_row.removeView(login_view);
        }
        setPersonLayoutVisible(View.VISIBLE);
        updateUserInfo(user);
    }

    private void showFeedbackItem() {
        // The feedback row appears only while a non-empty error-log path is stored under this key.
        String etcErrorLogPath = (String) VParams.getParam("etc_error_log_tagstring", "");
        boolean showFeedbackItem = !TextUtils.isEmpty(etcErrorLogPath);
        View feedbackLayout = findViewById(R.id.feedback_table_row);
        feedbackLayout.setVisibility(showFeedbackItem ? View.VISIBLE:View.GONE);
    }


    /**
     * 更新用户信息
     */
    private void updateUserInfo(User user) {
        // A null user changes nothing. The signature falls back to a default text, looked up only
        // while the fragment is attached.
        if(user == null) {
            return;
        }
        logonNameTv.setString(user.nickName);
        tv_person_signature.setVisibility(View.VISIBLE);
        if (!StringUtils.isEmpty(user.des)) {
            tv_person_signature.setString(user.des);
        } else if (isAdded()) {
            tv_person_signature.setString(getStrings(R.string.signing_messages));
        }
        // The avatar prefers an existing local file, then the remote URL, then the unknown-user
        // drawable.
        if (!StringUtils.isEmpty(user.localCoverPath)
                && new File(user.localCoverPath).exists()) {
            headIV.setImageDrawable(Drawable.createFromPath(user.localCoverPath));
        } else if (!StringUtils.isEmpty(user.coverPath)) {
            headIV.setImageUrl(user.coverPath);
        } else {
            headIV.setImageResource(R.drawable.user_img_unknown_user);
        }
        upDateUserDesignation(user);
        updateUserLevel(user);
    }

    /**
     * 点击事件监听
     */
    @Override
    public void onClick(View v) {
        // One click handler for every row registered in onCreateView and for both action-bar
        // points views; each case builds its own intent.
        Intent intent;
        switch (v.getId()) {
            case R.id.M6p_simcard_traffic_mange_row: {
                // Logged-out users get a toast and the login screen instead. Otherwise the device
                // tag set by initOneSimFlowView chooses the screen: SimManageActivity when the SIM
                // info passes its custom-card check, the other SIM screen otherwise. The device
                // uuid and bssid are passed as extras.
                User user =  AppLib.getInstance().userMgr.getUser();
                Device dev = (Device) v.getTag();
                if (user == null || !user.isLogon) {
                    VToast.makeShort(R.string.user_need_logon);
                    intent = new Intent(activity, LogonActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    return;
                }
                boolean isNeed90 = false;
                if(dev != null)
                    isNeed90 = dev.simCardParamInfo.isBeltetixCustomSimCard();

                intent = new Intent(getActivity(),isNeed90 ? SimManageActivity.class:SimManage4UcpaasActivity.class);
                intent.putExtra("extra_uuid", dev.devUuid);
                intent.putExtra("extra_bssid", dev.bssid);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                break;
            }
            case R.id.log_table_row:
                intent = new Intent(getActivity(), SlideLogShareActivity.class);
                startActivity(intent);
                break;
            case R.id.collect_table_row:
                intent = new Intent(getActivity(), MineCollectActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback_table_row:
                intent = new Intent(getActivity(), ETCTransactionFailureSubmitActivity.class);
                startActivity(intent);
                break;
            case R.id.etc_layout: {// ETC

                // The ETC screen needs a currently connected device. Without one, a toast is shown
                // and nothing opens.
                if(AppLib.getInstance().devMgr.getCurConnectDev() == null){
                    VToast.makeShort(getString(R.string.comm_other_device_not_connected));
                    return;
                }
                Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
                intent = new Intent(getActivity(), SlideETCActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_uuid", dev.devUuid);
                intent.putExtra("extra_bssid", dev.bssid);
                startActivity(intent);
            }
                break;
            case R.id.track_table_row:
            // The track row and the score row both open the journey screen.
            case R.id.driver_score_table_row: { // 历程
                Intent it = new Intent(activity, MyJourneyActivity.class);
                startActivity(it);
            }
            break;
            case R.id.store_table_row: {// 商城

                intent = new Intent(getActivity(), WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", getStrings(R.string.app_store_address_url));
                intent.putExtra("title", getStrings(R.string.sliderbar_lab_store));
                startActivity(intent);
            }
            break;
            case R.id.insurance_table_row: {// 保险

                intent = new Intent(getActivity(), WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", getStrings(R.string.app_insurance_address_url));
                intent.putExtra("title", getStrings(R.string.sliderbar_lab_insurance));
                startActivity(intent);
            }
            break;
            case R.id.setting_table_row: {// 设置
                intent = new Intent(getActivity(), SlideSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                AbsActionbarActivity act = (AbsActionbarActivity) activity;
            }
            break;
            case R.id.help_table_row: {
                // 帮助说明界面
                if(GlobalConfig.isVolvoPekSunnyVersion()){
                    intent = new Intent(getActivity(), SlideHelpActivity.class);
                    startActivity(intent);
                }else {
                    intent = new Intent(getActivity(), WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("web_url", getStrings(R.string.app_help_address_url));
                    intent.putExtra("title", getStrings(R.string.sliderbar_lab_onlinehelp));
                    intent.putExtra("isShowAppOptGuide", true);
                    intent.putExtra("hasRefeshBtn", false);
                    startActivity(intent);
                }
            }
            break;
            case R.id.about_table_row: {// 关于

                intent = new Intent(getActivity(), SlideAboutActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;
            case R.id.ll_mine_msg: // 我的消息
            {
                // The message, ranking, order, gold and activity entries go through
                // ServerUiUtils.checkLogonAndDoSomething, passing a callback that opens the target
                // screen when it is invoked.
                ServerUiUtils.OnLogonCallback toMessageListener = new ServerUiUtils.OnLogonCallback() {
                    @Override
                    public void onLogon(boolean success) {
                        Intent intent = new Intent(getActivity(), PushMulitMsgNewShowActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                };
                ServerUiUtils.checkLogonAndDoSomething(activity, toMessageListener);
            }
            break;
            case R.id.ll_mine_ranking: {// 排行榜
                ServerUiUtils.OnLogonCallback toMessageListener = new ServerUiUtils.OnLogonCallback() {
                    @Override
                    public void onLogon(boolean success) {
                        Intent intent = new Intent(getActivity(), TrackRankActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                };
                ServerUiUtils.checkLogonAndDoSomething(activity, toMessageListener);
            }
            break;
            case R.id.table_row_mine_order: {// 我的订单
                ServerUiUtils.OnLogonCallback toOrderListListener = new ServerUiUtils.OnLogonCallback() {
                    @Override
                    public void onLogon(boolean success) {
                        Intent intent = new Intent(getActivity(), OrderListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("order_list_type", 1);
                        startActivity(intent);
                    }
                };
                ServerUiUtils.checkLogonAndDoSomething(getActivity(), toOrderListListener);
            }
            break;
            case R.id.ll_mine_gold: {// 金币商城
                ServerUiUtils.OnLogonCallback toGoldExchange = new ServerUiUtils.OnLogonCallback() {
                    @Override
                    public void onLogon(boolean success) {
                        // The user is read again inside the callback, when it runs. The gold page
                        // receives that user's id, level, gold and coupon count as extras.
                        User user = AppLib.getInstance().userMgr.getUser();
                        Intent intent = new Intent(getActivity(), GoldWebActivity.class);
                        intent.putExtra("web_url", ServerApiPre.SERVER_URL_SHOPPING + "/appweb/shopping/index.html");
                        intent.putExtra("title", MineFragment.this.getStrings(R.string.gold_exchange_text));
                        intent.putExtra("isCanGoBack", true);
                        intent.putExtra("userId", user.id);
                        intent.putExtra("level", user.grade.level);
                        intent.putExtra("gold", user.grade.gold);
                        intent.putExtra("coupon", user.couponNum);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                };
                ServerUiUtils.checkLogonAndDoSomething(activity, toGoldExchange);
            }
            break;
            case R.id.active_table_row:
                ServerUiUtils.checkLogonAndDoSomething(getActivity(), new ServerUiUtils.OnLogonCallback() {
                    @Override
                    public void onLogon(boolean success) {
                        Intent intent = new Intent(getActivity(), ActiveMyActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.personal_head_img: {// 头像
                // Uses the cached user and opens nothing without one. At most one of the two
                // extras carries a path: the local file if it exists, else the remote URL. The
                // other stays empty, and both are empty when neither path is set.
                if (user == null) {
                    return;
                }
                String remoteUrl = "";
                String localUrl = "";
                if (!StringUtils.isEmpty(user.localCoverPath)
                        && new File(user.localCoverPath).exists()) {
                    localUrl = user.localCoverPath;
                } else if (!StringUtils.isEmpty(user.coverPath)) {
                    remoteUrl = user.coverPath;
                }
                intent = new Intent(getActivity(), AvataActivity.class);
                intent.putExtra("avata_remote", remoteUrl);
                intent.putExtra("avata_local", localUrl);
                startActivity(intent);
                break;
            }
            case R.id.tv_fans_num: {//跳转到粉丝界面
                Intent intentFans = new Intent(getActivity(), UserFansActivity.class);
                // The current user is cast to Parcelable for the extra, so the returned User must
                // implement Parcelable for this cast to succeed.
                intentFans.putExtra("extra_user", (Parcelable) AppLib.getInstance().userMgr.getUser());
                intentFans.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentFans);
                break;
            }
            case R.id.tv_follows_num: {// 跳转到关注界面
                Intent intentFollows = new Intent(getActivity(), UserFollowActivity.class);
                intentFollows.putExtra("extra_user", (Parcelable) AppLib.getInstance().userMgr.getUser());
                intentFollows.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intentFollows);

                break;
            }
            case R.id.custom_total_credits_text:
            case R.id.custom_total_credits_icon:
            // Both branches first start the internet connection task. A logged-in user then gets
            // the points screen; otherwise the login screen opens.
            case R.id.score_table_row: {
                // 启动主页网络连接
                AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(null);
                // 判断是否已经登录
                if (AppLib.getInstance().userMgr.isLogon()) {
                    intent = new Intent(getActivity(), UserPointActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    // 如果未登录，去到登录页面
                    intent = new Intent(getActivity(), LogonActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            }
            case R.id.personal_table_row: {
                // 启动主页网络连接
                AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(null);
                // 判断是否已经登录
                if (AppLib.getInstance().userMgr.isLogon()) {
                    // Logged-in users open UserInfoActivityRE when the version check passes, and
                    // otherwise their personal home page with the user attached. Both branches of
                    // the IS_ABROAD_PHONE check open the same login screen.
                    User user = AppLib.getInstance().userMgr.getUser();
                    if (GlobalConfig.isRoadEyesVersion()) {
                        intent = new Intent(getActivity(), UserInfoActivityRE.class);
                    } else {
                        intent = new Intent(getActivity(), PersonalHomePageActivity.class);
                        intent.putExtra("show_user", (Parcelable) user);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    // 如果未登录，去到登录界面
                    if (GlobalConfig.IS_ABROAD_PHONE) {
                        intent = new Intent(getActivity(), LogonActivity.class);
                    } else {
                        intent = new Intent(getActivity(), LogonActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            }
        }
    }


    /**
     * 更新所有未读推送数量
     */
    private void updatePushMsg(final boolean queryServer) {
        // With queryServer true, the server is asked first, and only while online. In every case
        // the local unread count is read afterwards. The badge hides at 0, shows the exact number
        // up to 99, and shows "99+" above that, so 150 shows "99+".
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                try {
                    if (queryServer && AppLib.getInstance().phoneMgr.netMgr.isInternetConnected()) { // 获取最新数量
                        AppLib.getInstance().userMgr.queryWhetherHasNewMsg();
                    }
                    newMsgNum = AppLib.getInstance().pushMgr.getNewPushMsgNum();
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                return 0;
            }

            protected void onPostExecute(Integer resCode) {
                TextView tvOrderNum = (TextView) findViewById(R.id.tv_msg_new_num);
                if (newMsgNum > 0) {
                    tvOrderNum.setVisibility(View.VISIBLE);
                    if (newMsgNum > 99) {
                        tvOrderNum.setText("99+");
                    } else {
                        tvOrderNum.setText(newMsgNum + "");
                    }
                } else {
                    tvOrderNum.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setSimFlowOnclick(){
        // Expanding group 0 fires the expand listener, which resizes the list. This needs the
        // adapter that initMoreSimFlowView sets.
        moreSimCarMag.expandGroup(0);
    }

    private void reInitWarns(){
        // The about badge shows when the update manager holds pending downloads. The setting badge
        // shows when either storage warning is present. The flags stay in mineWarns for isHasWarn,
        // and the hosting activity, cast to AbsActionbarActivity, is then notified through onMsg
        // with this fragment.
        boolean neeUpdate = AppLib.getInstance().updateMgr.allNeedDownInfos != null && ! AppLib.getInstance().updateMgr.allNeedDownInfos.isEmpty();
        mineWarns.put("update", neeUpdate);
        versionNewImg.setVisibility(mineWarns.get("update") ? VISIBLE:GONE);
        mineWarns.put("appStore", alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_APP_STORAGE));
        mineWarns.put("devStore", alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_DEV_STORAGE));
        settingWarnImg.setVisibility(mineWarns.get("appStore") || mineWarns.get("devStore")? View.VISIBLE:View.GONE);
        ((AbsActionbarActivity) activity).onMsg(16908545, this);
    }

    @Override
    public boolean isHasWarn() {
        // Unboxes each stored flag and returns true at the first one that is true.
        for(Boolean isWarn:mineWarns.values()){
            if(isWarn){
                return true;
            }
        }
        return false;
    }

    private void updateLastJourney() {
        // Hides the track row, then loads the latest fragments from the story service in
        // doBackground. In doPost, a result with a track shows the divider and hands the data to
        // the score widget; otherwise the divider hides. The score row is set GONE in both
        // branches.
        trackLayout.setVisibility(GONE);
        new VTask<Object, Resfrag>() {
            @Override
            protected Resfrag doBackground(Object obj) {
                return storyService.getLastResFrags();
            }
            @Override
            protected void doPost(Resfrag result) {
                if (result != null&&result.track!=null) {
                    driveScoreView.setVisibility(GONE);
                    dividerTab.setVisibility(View.VISIBLE);
                    driveScoreLayout.setData(result);
                } else {
                    driveScoreView.setVisibility(GONE);
                    dividerTab.setVisibility(GONE);
                }
            }
        };
    }

    /**
     * 更新用户体验点显示
     */
    private void updateTotalPointView() {
        // Points show only for a logged-on cached user with point data, and only when the language
        // checker supports the score. Otherwise both views hide.
        if (user != null && user.isLogon && user.point != null && LanguageSupportChecker.isSupportMotorScore(null)) {
            totalPointText.setVisibility(View.VISIBLE);
            totalPointIcon.setVisibility(View.VISIBLE);
            totalPointText.setText(user.point.totalPoints + "");
        } else {
            totalPointText.setVisibility(GONE);
            totalPointIcon.setVisibility(GONE);
        }
    }

    private void queryGoldAndCouponNums() {
        SystemUtils.asyncTaskExec(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Starts the gold and coupon query on a background task, and only while the
                // internet is connected.
                if (AppLib.getInstance().phoneMgr.netMgr.isInternetConnected()) {
                    AppLib.getInstance().userMgr.queryGoldAndCouponNums();
                }
                return null;
            }
        });
    }

    /**
     * 重新初始化数据
     */
    private void reInitData() {
        // The journey loads first. A logged-in user then refreshes the cache, counts, header and
        // gold query; a logged-out state shows the prompt. Logged on with a null user changes
        // neither. The push count is then re-queried from the server and the warnings recomputed.
        updateLastJourney();
        User user = AppLib.getInstance().userMgr.getUser();
        if (AppLib.getInstance().userMgr.isLogon()) {
            if (user != null) {
                this.user = user;
                updateFansAndFollow(user);
                hideLoginViewAndUpdateUserInfo();
                queryGoldAndCouponNums();
            }
        } else {
            showLoginView();
        }
        updatePushMsg(true);
        reInitWarns();
    }

    @Override
    public void tabFragmentAppear(boolean isAppear) {
        if(isAppear){
            reInitData();
            refreshSimcardManageView();
            // If the list was expanded, collapsing and re-expanding group 0 re-runs both
            // listeners, so the height matches the refreshed child count.
            if(moreSimCarMag != null && expandableAdapter != null
                    &&moreSimCarMag.isGroupExpanded(0)){
                moreSimCarMag.collapseGroup(0);
                moreSimCarMag.expandGroup(0);
            }
        }
    }

    @Override
    public void connected(Device dev) {
        // Re-evaluates the log row on the UI thread each time a device connects.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                refreshLogEntry();
            }
        });
    }

    @Override
    public void disconnected(Device dev) {

    }

    /**
     * Views of one group row, stored both as the row's tag and in cacheViews.
     */
    private class GroupViewHolder {
        ImageView alarmIv,moreIv;
    }

    /**
     * Adapter with exactly one group, labelled by a placeholder string. childDevs is a list of
     * lists, so group i maps to childDevs.get(i), and only index 0 is filled by
     * initMoreSimFlowView.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter {

        private ArrayList<String> groupPas = new ArrayList<>();
        private ArrayList<ArrayList<Device>> childDevs;

        public ExpandableAdapter(ArrayList<ArrayList<Device>> childDevs) {
            groupPas.add("group");
            this.childDevs = childDevs;
        }

        @Override
        public int getGroupCount() {
            return groupPas.size();
        }

        @Override
        public int getChildrenCount(int i) {
            return childDevs.get(i).size();
        }

        @Override
        public Object getGroup(int i) {
            return groupPas.get(i);
        }

        @Override
        public Object getChild(int i, int i1) {
            return childDevs.get(i).get(i1);
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean b, View convertView, ViewGroup viewGroup) {
            GroupViewHolder groupViewHolder;
            if (convertView == null) {
                groupViewHolder = new GroupViewHolder();
                convertView = VViewInflate.inflate(getContext(), R.layout.sim_flow_group_item_for_setting, null);
                groupViewHolder.alarmIv = (ImageView) convertView.findViewById(R.id.traffic_alarm_icon);
                groupViewHolder.moreIv = (ImageView) convertView.findViewById(R.id.sim_flow_more);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }
            // Recorded on every bind, so the expand and collapse listeners reach the arrow view
            // currently in use.
            cacheViews.put(groupPosition,groupViewHolder);
            // The group icon looks only at each child's total flow alarm, while each child row
            // also shows its icon for the daily alarm.
            boolean anyFlowAlarm = false;
            for(Device device:childDevs.get(groupPosition)){
                if(device.simCardParamInfo.isFlowAlarm()){
                    anyFlowAlarm = true;
                    break;
                }
            }
            if (anyFlowAlarm){
                groupViewHolder.alarmIv.setVisibility(VISIBLE);
            } else {
               groupViewHolder.alarmIv.setVisibility(GONE);
            }
            return convertView;
        }


        @Override
        public View getChildView(int gPosition, int cPosition, boolean b, View convertView, ViewGroup viewGroup) {
            ChildViewHolder alarmCameraViewHolder;
            if (convertView == null) {
                alarmCameraViewHolder = new ChildViewHolder();
                convertView = VViewInflate.inflate(getContext(), R.layout.sim_flow_item_for_setting, null);
                alarmCameraViewHolder.trafficLayout = (LinearLayout) convertView.findViewById(R.id.traffic_layout);
                alarmCameraViewHolder.cameraName = (TextView) convertView.findViewById(R.id.camera_name);
                alarmCameraViewHolder.alarmIv = (ImageView) convertView.findViewById(R.id.traffic_alarm_icon);
                alarmCameraViewHolder.infoTv = (TextView) convertView.findViewById(R.id.traffic_info_tip);
                convertView.setTag(alarmCameraViewHolder);
            } else {
                alarmCameraViewHolder = (ChildViewHolder) convertView.getTag();
            }
            Device dev = childDevs.get(gPosition).get(cPosition);

            // Devices accepted by the IOV check are named from their third-party SSID and all
            // others from their own SSID, both through VerConstant.getShowWifiName.
            if(IOVWifiUtils.isSsidStartsWithIOV(dev)) {
                alarmCameraViewHolder.cameraName.setText(VerConstant.getShowWifiName(dev.thirdDeviceSsid, dev));
            }else {
                alarmCameraViewHolder.cameraName.setText(VerConstant.getShowWifiName(dev.ssid, dev));
            }
            refresnFlowInfoIv(dev,alarmCameraViewHolder.infoTv);

            if(dev.simCardParamInfo.isFlowAlarm() || dev.simCardParamInfo.isDayFlowAlarm()){
                alarmCameraViewHolder.alarmIv.setVisibility(VISIBLE);
            } else {
                alarmCameraViewHolder.alarmIv.setVisibility(GONE);
            }
            // The device travels as the layout's tag to itemOnclickListener, which handles taps on
            // child rows.
            alarmCameraViewHolder.trafficLayout.setTag(dev);
            alarmCameraViewHolder.trafficLayout.setOnClickListener(itemOnclickListener);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return false;
        }


        private class ChildViewHolder {
            LinearLayout trafficLayout;
            TextView  cameraName,infoTv;
            ImageView alarmIv;
        }

        public void setData(ArrayList<ArrayList<Device>> childDevs){
            // Replaces the whole child list and redraws; the group count stays at one.
            this.childDevs = childDevs;
            notifyDataSetChanged();
        }
    }

    /**
     * Applies the same login check and screen choice as the single traffic row in onClick. The
     * intent is started from the fragment, without CLEAR_TOP.
     */
    private OnClickListener itemOnclickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.traffic_layout:
                    User user =  AppLib.getInstance().userMgr.getUser();
                    if (user == null || !user.isLogon) {
                        VToast.makeShort(R.string.user_need_logon);
                        Intent intent = new Intent(activity, LogonActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        return;
                    }
                    Device dev = (Device) v.getTag();
                    boolean isNeed90 = false;
                    if(dev != null)
                        isNeed90 = dev.simCardParamInfo.isBeltetixCustomSimCard();
                    Intent intent = new Intent(getActivity(),isNeed90 ? SimManageActivity.class:SimManage4UcpaasActivity.class);
                    intent.putExtra("extra_uuid", dev.devUuid);
                    intent.putExtra("extra_bssid", dev.bssid);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public String getTitle() {
        return getStrings(R.string.main_fragment_mine);
    }

}
