/*
 * Builds and launches share intents aimed at one chosen app component, rate-limits and login-gates
 * sharing to the in-app square, and composes text for a length-capped post. The single instance
 * from getInstance is bound to a context by init and holds lists of activities that accept image
 * or video sends. getShareAppList fills the full lists and returns a ranked copy without the
 * packages in customShares. The showShare overloads lead to showShareThird, sometimes after a
 * confirmation dialog; for a video with a smaller copy, the user picks one of the two files by
 * size. doShareForNative and doSingleShareForNative end in shareThirdPlatform, which on Android 12
 * and later turns the file path into a FileProvider content URI.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.LogonActivity;
import com.bririrex.app.ui.activity.ShareEditActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerview.ShareThirdPlatformHandler;
import com.bririrex.app.ui.share.AppInfo;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers with LanguageMgr for message 65537, so msgArrival can reload the square entry's icon
 * and label from the context's resources.
 */
public class ShareUtils implements IMsgObserver {

    private static final String TAG = "ShareUtils";
    /**
     * Created lazily by getInstance; the static isAllowShare2OnroadByTime reads mContext through
     * it, so init must have run before that call.
     */
    private static ShareUtils instance;

    /**
     * resType codes are compared by value; any other code yields an intent with no MIME type and
     * no extras.
     */
    public static int SHARE_TYPE_IMG = 0x00;
    public static int SHARE_TYPE_VIDEO = 0x01;
    public static int SHARE_TYPE_TEXT = 0x02;

    /**
     * MIME types used both to query PackageManager and to pick which full list getShareAppList
     * appends to.
     */
    public static String SHARE_TYPE_IMG_DES = "image/*";
    public static String SHARE_TYPE_VIDEO_DES = "video/*";

    /**
     * Assigned in init as the square entry's sortIndex.
     */
    public static int MAX_SORT_INDEX = 999999;

    private Context mContext;
    /**
     * Filtered, ranked lists returned by getShareAppList; each is replaced wholesale, and it can
     * become null if the package query returns null.
     */
    private List<AppInfo> nativeImgShares = new ArrayList<AppInfo>();
    private List<AppInfo> nativeVideoShares = new ArrayList<AppInfo>();

    /**
     * Unfiltered lists that getShareAppList appends to on every run without clearing; the
     * membership checks in isInstallApp, isSupportSingleShareForNative and doSingleShareForNative
     * search the video list.
     */
    private final List<AppInfo> nativeAllImgShares = new ArrayList<AppInfo>();
    private final List<AppInfo> nativeAllVideoShares = new ArrayList<AppInfo>();

    private AppInfo ddpSquareInfo;
    public SquareListener ddpSquareListener;

    /**
     * Held for the whole of getShareAppList, so two runs cannot append to the full lists or sort
     * them at the same time.
     */
    private final Object listLock = new Object();
    /**
     * Package names left out of the filtered lists, matched ignoring case; entries are added in
     * init's task body when GlobalConfig reports support.
     */
    private final List<String> customShares = new ArrayList<>();
    private static final String DETAIL_TEXT="详情:";

    private static final String SINAWEIBO_AT_OBJ=" [来自@示例相机] ";
    private static final String SINAWEIBO_TOPIC=" #示例相机#";

    /**
     * Cap for makeSinaWeiboInfo, counted in Java chars (UTF-16 units) via String.length.
     */
    private static final int SINAWEIBO_CONTENT_SIZE=140;

    /**
     * -1 means no pending duration; set by showShare and showShareOther, passed to showShareInner,
     * and reset to -1 after each video share choice.
     */
    private long videoDuration = -1;
    /**
     * Set by showShareOther and only read in showShareInner's log line.
     */
    private int flag = 1;

    /**
     * Cooldown gate: the stored last-share time is in milliseconds and the elapsed time is
     * truncated to whole seconds. With last share 30 s ago and a 60 s span, the toast shows 30000
     * ms formatted and false is returned. With the default of 0 the interval is huge, so the gate
     * passes and the result comes from checkLogonAndDoSomething, which is also given the callback.
     */
    public static boolean checkShareEnable(Activity activity, ServerUiUtils.OnLogonCallback callback){
        long lastShareTime = (long)VParams.getParam("onroad_share_last_time_taglong",0l);
        long nowTime = System.currentTimeMillis();
        long intervalSeconds = (nowTime - lastShareTime)/1000;
        long shareTimeSpan = AppLib.getInstance().userMgr.getShareToOnroadTimeSpan();
        if(intervalSeconds < shareTimeSpan){
            VToast.makeShort(String.format(VApplication.getContext().getString(R.string.onroad_msg_share_timespan_hint),TimeUtils.formatDurationTime((shareTimeSpan-intervalSeconds)*1000)));
            return false;
        }
        boolean logon = ServerUiUtils.checkLogonAndDoSomething(activity, callback);
        return logon;
    }

    /**
     * Same cooldown as checkShareEnable, then checks the logged-on flag directly instead of
     * delegating to ServerUiUtils. When no user is logged on it opens LogonActivity itself and
     * still returns false.
     */
    public static boolean isAllowShare2OnroadByTime(){
        long lastShareTime = (long)VParams.getParam("onroad_share_last_time_taglong",0l);
        long nowTime = System.currentTimeMillis();
        long intervalSeconds = (nowTime - lastShareTime)/1000;
        long shareTimeSpan = AppLib.getInstance().userMgr.getShareToOnroadTimeSpan();
        if(intervalSeconds < shareTimeSpan){
            VToast.makeShort(String.format(VApplication.getContext().getString(R.string.onroad_msg_share_timespan_hint),TimeUtils.formatDurationTime((shareTimeSpan-intervalSeconds)*1000)));
            return false;
        }
        User user = AppLib.getInstance().userMgr.getUser();
        if(user != null && user.isLogon){
            return true;
        }
        VToast.makeShort(R.string.user_need_logon);
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
        Intent intent = new Intent(getInstance().mContext, LogonActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getInstance().mContext.startActivity(intent);
        return false;
    }

    private void doSharesForNative(final AppInfo appInfo, int resType, ArrayList<Uri> fileUris, String content) {
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName(appInfo.appPkgName, appInfo.appLauncherClassName));

        if (resType == SHARE_TYPE_IMG) {
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        } else if (resType == SHARE_TYPE_VIDEO) {
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        } else if (resType == SHARE_TYPE_TEXT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static ShareUtils getInstance() {
        if (instance == null) {
            synchronized (ShareUtils.class) {
                if (instance == null) {
                    instance = new ShareUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Under listLock, asks PackageManager which activities accept ACTION_SEND for the MIME type
     * and wraps each in an AppInfo with its label and icon. Each entry goes into the matching full
     * list and, unless its package is in customShares, into the returned list. Both lists are then
     * ranked. Returns null when the query gives null, and type must be non-null because it is
     * compared with equals.
     */
    private List<AppInfo> getShareAppList(String type) {
        synchronized (listLock) {
            List<AppInfo> list = new ArrayList<AppInfo>();
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> resInfos = getShareApps(mContext, type);
            if (resInfos == null) {
                return null;
            }
            for (ResolveInfo res : resInfos) {
                String pkgName = res.activityInfo.packageName;
                AppInfo appInfo = new AppInfo();
                appInfo.appPkgName = pkgName;
                appInfo.appLauncherClassName = res.activityInfo.name;
                appInfo.appShowName = res.loadLabel(pm).toString();
                appInfo.appShowIcon = res.loadIcon(pm);

                if(type.equals(SHARE_TYPE_IMG_DES)){
                    nativeAllImgShares.add(appInfo);
                }else if(type.equals(SHARE_TYPE_VIDEO_DES)){
                    nativeAllVideoShares.add(appInfo);
                }

                // Linear scan with equalsIgnoreCase, so a customShares entry differing only in
                // case still excludes the package.
                boolean isAdd = true;
                for (String item : customShares) {
                    if (item.equalsIgnoreCase(pkgName)) {
                        isAdd = false;
                        break;
                    }
                }

                if (isAdd) {
                    list.add(appInfo);
                }
            }

            // The full list is re-ranked after each batch of appends so that its order covers old
            // and new entries together.
            if(type.equals(SHARE_TYPE_IMG_DES)){
                sortNativeApps(nativeAllImgShares);
            }else if(type.equals(SHARE_TYPE_VIDEO_DES)){
                sortNativeApps(nativeAllVideoShares);
            }

            sortNativeApps(list);
            return list;
        }
    }

    /**
     * The DEFAULT category is added because only activities declaring it can be started by an
     * implicit intent; flags 0 applies no extra match filter.
     */
    private List<ResolveInfo> getShareApps(Context context, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(type);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        return infos;
    }

    /**
     * Joins five parts in a fixed order: topic (only in the checked app mode), content, at-mention
     * (same mode), DETAIL_TEXT plus detail, and extra with two leading spaces (empty if null). If
     * the total exceeds 140, content is cut so that content plus "..." fills the remaining room.
     * Example: the other parts total 60 and content is 100, so the total is 160; content becomes
     * 77 chars plus "...", and the total is exactly 140.
     */
    private String makeSinaWeiboInfo(String content, String detail, String extra){
        String[] parts = new String[5];
        parts[0] = GlobalConfig.appMode == GlobalConfig.APP_MODE.BelteTix ? SINAWEIBO_TOPIC : "";
        parts[1] = content;
        parts[2] = GlobalConfig.appMode == GlobalConfig.APP_MODE.BelteTix ? SINAWEIBO_AT_OBJ : "";
        parts[3] = DETAIL_TEXT + detail;
        parts[4] = extra != null ? "  " + extra : "";

        int totalLength = 0;
        for (String part : parts) {
            totalLength += part.length();
        }
        if (totalLength > SINAWEIBO_CONTENT_SIZE) {
            // 截断正文，使总长度不超过微博字数限制
            int otherLength = parts[0].length() + parts[2].length() + parts[3].length() + parts[4].length();
            parts[1] = parts[1].substring(0, SINAWEIBO_CONTENT_SIZE - otherLength - 3) + "...";
        }

        String result = "";
        for (String part : parts) {
            result = result + part;
        }
        return result;
    }

    /**
     * Stores the context used by every later intent and resource lookup, creates the square click
     * listener, prepares the square entry, and registers for message 65537.
     */
    public void init(Context context) {
        this.mContext = context;

        ddpSquareListener = new SquareListener(context);
        // In the task body, customShares is filled before either list is built, so
        // getShareAppList's exclusion filter already sees those packages.
        new VTask<Object,Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                if(GlobalConfig.isSupportShareTencentMm()){
                    customShares.add("com.tencent.mm");
                }
                if(GlobalConfig.isSupportShareSinaWeibo()) {
                    customShares.add("com.sina.weibo");
                }

                nativeImgShares = getShareAppList(SHARE_TYPE_IMG_DES);
                nativeVideoShares= getShareAppList(SHARE_TYPE_VIDEO_DES);
                return null;
            }

            @Override
            protected void doPost(Integer param) {
            }
        };

        ddpSquareInfo = new AppInfo();
        ddpSquareInfo.appShowIcon = context.getResources().getDrawable(R.drawable.share_square_logo);
        ddpSquareInfo.appShowName = context.getString(R.string.upload_icon_name_square);
        // The square entry has no package or launcher class, so it cannot be passed to
        // shareThirdPlatform, which builds a ComponentName from those fields.
        ddpSquareInfo.sortIndex = MAX_SORT_INDEX;

        LanguageMgr.getInstance().register(65537,this);
    }

    /**
     * Linear search by exact package name in nativeAllVideoShares; the toast appears only when
     * showTips is true and the package is missing.
     */
    public boolean isInstallApp(AppInfo appInfo, boolean showTips){
        boolean isSupport = false;
        for (final AppInfo item : nativeAllVideoShares) {
            if (item.appPkgName.equals(appInfo.appPkgName)) {
                isSupport = true;
                break;
            }
        }
        if(!isSupport && showTips){
            VToast.makeShort(R.string.share_no_client);
        }
        return isSupport;
    }

    /**
     * Same lookup as isInstallApp, but it always toasts when the package is missing.
     */
    public boolean isSupportSingleShareForNative(final AppInfo appInfo){
        boolean isSupport = false;
        for (final AppInfo item : nativeAllVideoShares) {
            if (item.appPkgName.equals(appInfo.appPkgName)) {
                isSupport = true;
                break;
            }
        }
        if(!isSupport){
            VToast.makeShort(R.string.share_no_client);
        }
        return isSupport;
    }

    /**
     * Adds a bonus to sortIndex by package prefix, then sorts with AppInfo's natural ordering. The
     * bonuses are 900, 800, 700, 600, 500 and 400 in else-if order, so a longer prefix tested
     * first wins over the shorter prefix it starts with. The first check is a separate if, so its
     * +1000 can stack with one else-if bonus. Bonuses accumulate on the AppInfo objects each time
     * they are sorted.
     */
    private void sortNativeApps(List<AppInfo> appInfos){
        for (AppInfo appInfo:appInfos){
            if (appInfo.appPkgName.startsWith("com.youku")){//优酷
                appInfo.sortIndex = appInfo.sortIndex + 1000;
            }
            if (appInfo.appPkgName.startsWith("com.tencent.mm")){//微信
                appInfo.sortIndex = appInfo.sortIndex + 900;
            }else if (appInfo.appPkgName.startsWith("com.sina.weibo")){//微博
                appInfo.sortIndex = appInfo.sortIndex + 800;
            }else if(appInfo.appPkgName.startsWith("com.qzone")){//QQ空间
                appInfo.sortIndex = appInfo.sortIndex + 700;
            }else if (appInfo.appPkgName.startsWith("com.tencent"))//其他腾讯应用
            {
                appInfo.sortIndex = appInfo.sortIndex + 600;
            }
            else if (appInfo.appPkgName.startsWith("com.alibaba")){//阿里巴巴
                appInfo.sortIndex = appInfo.sortIndex + 500;
            }else if (appInfo.appPkgName.startsWith("im.yixin")){ //易信
                appInfo.sortIndex = appInfo.sortIndex + 400;
            }
        }
        Collections.sort(appInfos);
    }

    /**
     * Skips the installed check that doSingleShareForNative performs.
     */
    public void doShareForNative(final AppInfo appInfo, int resType, Uri fileUri, String content) {
        shareThirdPlatform(appInfo, resType, fileUri, content);
    }

    /**
     * Returns after a toast when the package is not in nativeAllVideoShares, whatever resType is;
     * otherwise it shares exactly as doShareForNative does.
     */
    public void doSingleShareForNative(final AppInfo appInfo, int resType, Uri fileUri,String sharedImgPath,String content) {
        boolean isSupportSingleShare = false;
        for (final AppInfo item : nativeAllVideoShares) {
            if (item.appPkgName.equals(appInfo.appPkgName)) {
                isSupportSingleShare = true;
                break;
            }
        }
        if(!isSupportSingleShare){
            VToast.makeShort(R.string.share_no_client);
            return;
        }

        shareThirdPlatform(appInfo, resType, fileUri, content);
    }


    /**
     * 第三方分享
     *
     * @param appInfo
     * @param resType  分享文件类型
     * @param fileUri  如果文件有效
     * @param content  如果参数有效
     */
    private void shareThirdPlatform(AppInfo appInfo, int resType, Uri fileUri, String content) {
        VLog.v(TAG, "shareThirdPlatform appInfo = " + appInfo + ", resType = " + resType + ", fileUri = " + fileUri + ", content = " + content);
        // ACTION_SEND with an explicit component opens the chosen app directly, with no system
        // chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(appInfo.appPkgName, appInfo.appLauncherClassName));

        if (resType == SHARE_TYPE_IMG) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // getForFile获得的uri是content://类型的Uri
                fileUri = FileProvider.getUriForFile(mContext, "com.peksunny.apps.camera.takephoto.fileprovider", new File(fileUri.getPath()));
                VLog.v(TAG, "shareThirdPlatform new fileUri=" + fileUri);
            }
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }  else if (resType == SHARE_TYPE_VIDEO) {
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // getForFile获得的uri是content://类型的Uri
                fileUri = FileProvider.getUriForFile(mContext, "com.peksunny.apps.camera.takephoto.fileprovider", new File(fileUri.getPath()));
                VLog.v(TAG, "shareThirdPlatform new fileUri=" + fileUri);
            }
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        } else if (resType == SHARE_TYPE_TEXT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }

        // NEW_TASK lets the stored context start the activity even when it is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    /**
     * Copies the link to the clipboard with TAG as the clip label; a null or empty link leaves the
     * clipboard unchanged.
     */
    public void shareLink(Context context, String link) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!TextUtils.isEmpty(link)) {
            ClipData clipData = ClipData.newPlainText(TAG, link);
            clipboard.setPrimaryClip(clipData);
        }
    }

    public void shareWechatFrientsLink(Context context, String title, String content, String imgPath, String link, ShareThirdPlatformHandler.OnShareListener listener) {
    }

    public void shareWechatMomentsLink(Context context, String title, String content, String imgPath, String link,ShareThirdPlatformHandler.OnShareListener listener) {
    }

    public void shareQQLink(Context context, String title, String content, String imgPath, String link,ShareThirdPlatformHandler.OnShareListener listener) {
    }

    public void shareWeiboLink(Context context, String title, String content, float[] location,String imgPath, String link, String carid, ShareThirdPlatformHandler.OnShareListener listener) {
    }

    /**
     * Stores the per-file durations on the square listener only when square sharing is supported,
     * then delegates.
     */
    public void showShares(final Context context,final boolean isOnlyLink, final String link, final ArrayList<Uri> fileUris,long[] videoDurations,int resType) {
        if(GlobalConfig.isSupportShareBeltetixSquare()){
            ddpSquareListener.videoDurations = videoDurations;
        }
        showShares(context, isOnlyLink, link, fileUris, resType);
    }

    public void showShares(final Context context,final boolean isOnlyLink, final String link, final ArrayList<Uri> fileUris,int resType) {
    }

    /**
     * Records the duration and flag for later steps and skips the policy dialog.
     */
    public void showShareOther(final Context context,final boolean isOnlyLink, final String link, final Uri fileUri,long videoDuration,int resType,int flag){
        this.videoDuration = videoDuration;
        this.flag = flag;
        showShare(context, isOnlyLink, link, fileUri, resType, false);
    }

    /**
     * Records the duration and then goes through the path that shows the policy dialog.
     */
    public void showShare(final Context context,final boolean isOnlyLink, final String link, final Uri fileUri,long videoDuration,int resType) {
        this.videoDuration = videoDuration;
        showShare(context,isOnlyLink,link, fileUri, resType);
    }

    public void showShare(final Context context,final boolean isOnlyLink, final String link, final Uri fileUri, int resType) {
        showShare(context, isOnlyLink, link, fileUri, resType, true);
    }

    /**
     * With showPolicyDialog set, sharing waits for the confirm button; if the dialog is closed
     * another way, nothing is shared and videoDuration stays set until the next share.
     */
    public void showShare(final Context context,final boolean isOnlyLink, final String link, final Uri fileUri, int resType, boolean showPolicyDialog) {
        if (!showPolicyDialog) {
            showShareThird(context, isOnlyLink, link, fileUri, resType);
            return;
        }
        final InfoSimpleDlg infoSimpleDlg = DialogUitls.createConfirmDlg(context, context.getString(R.string.tips_share_policy_dialog_contet));
        infoSimpleDlg.setConfirmListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Dismisses only a dialog still showing, then continues with the same arguments
                // captured by the listener.
                if(infoSimpleDlg.isShowing()){
                    infoSimpleDlg.dismiss();
                }
                showShareThird(context,isOnlyLink,link,fileUri,resType);
            }
        });
        infoSimpleDlg.show();
    }

    /**
     * For videos, VVideo.getThumbVideo looks for a second, smaller file; if one exists, the user
     * picks between the original and that file, each labelled with its size. Other types go
     * straight to sharing, with the topic and at-mention prefixed to the link in the checked app
     * mode.
     */
    public void showShareThird(final Context context,final boolean isOnlyLink, final String link, final Uri fileUri, final int resType) {
        if (resType == SHARE_TYPE_VIDEO) {
            final String path = VVideo.getThumbVideo(fileUri.toString());
            if (path != null) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item index matches the items array: 0 shares the original URI, and 1
                        // shares the second file converted with VVideo.makeFileUrl.
                        switch (which) {
                            case 0:
                                showShareInner(context, isOnlyLink, link, fileUri,videoDuration, resType);
                                // Resets the duration so that a later share without one does not
                                // reuse it.
                                videoDuration=-1;
                                break;
                            case 1:
                                showShareInner(context, isOnlyLink, link,
                                        Uri.parse(VVideo.makeFileUrl(path)),videoDuration, resType);
                                videoDuration=-1;
                                break;
                        }
                    }
                };
                long fhdSize = new File(fileUri.toString().replace("file://", "")).length();
                long ndSize = new File(path).length();
                final String[] items = { String.format(context.getString(R.string.share_video_fhd), FileUtils.showFileSize(fhdSize)),
                        String.format(context.getString(R.string.share_video_nd), FileUtils.showFileSize(ndSize)) };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(items, listener);
                builder.show();
            } else {
                showShareInner(context, isOnlyLink, link, fileUri,videoDuration, resType);
                videoDuration=-1;
            }

        } else {
            showShareInner(context,isOnlyLink, (GlobalConfig.appMode == GlobalConfig.APP_MODE.BelteTix?SINAWEIBO_TOPIC:"")
                    + (GlobalConfig.appMode == GlobalConfig.APP_MODE.BelteTix?SINAWEIBO_AT_OBJ:"")
                    + link, fileUri, resType);
        }
    }

    /**
     * Wraps the single duration in a one-element array on the listener, matching the per-file
     * array that showShares stores.
     */
    private void showShareInner(Context context, boolean isOnlyLink, String link, Uri fileUri, long videoDuration, int resType) {
        if(GlobalConfig.isSupportShareBeltetixSquare()){
            ddpSquareListener.videoDurations = new long[]{videoDuration};
        }
        showShareInner(context, isOnlyLink, link, fileUri, resType);
    }

    /**
     * Only logs the square-support setting and the flag.
     */
    private void showShareInner(Context context, boolean isOnlyLink, String link, Uri fileUri,int resType) {
        VLog.v(TAG,"showShareInner GlobalConfig.isSupportShareBeltetixSquare() = "+GlobalConfig.isSupportShareBeltetixSquare()+", flag = "+flag);
    }

	@Override
	public boolean msgArrival(int what, Object arg) {
		if(what == 65537){
			if(ddpSquareInfo!=null){
				ddpSquareInfo.appShowIcon=mContext.getResources().getDrawable(R.drawable.share_square_logo);
				ddpSquareInfo.appShowName=mContext.getString(R.string.upload_icon_name_square);
			}

		}
		return false;
	}

    /**
     * Click handler for the square entry. uris, resType and videoDurations are public fields that
     * must be set before a click; uris must be non-null.
     */
    public static class SquareListener implements View.OnClickListener{
        public Context mContext;
        public ArrayList<Uri> uris;
        public int resType;
        public long[] videoDurations;

        public SquareListener(Context context){
            this.mContext = context;
        }

        @Override
        public void onClick(final View v) {
            // Runs the cooldown and login gate against the current activity; the callback calls
            // onViewClick whatever isLogon is.
            ShareUtils.checkShareEnable(VApplication.getApplication().curActivity,new ServerUiUtils.OnLogonCallback() {
                @Override
                public void onLogon(boolean isLogon) {
                    onViewClick(v);
                }
            });
        }

        public void onViewClick(View v) {
            // Keeps at most nine URIs. subList is only a view, so its items are copied into a new
            // ArrayList before the field is replaced.
            if(uris.size() > 9){
                VToast.makeShort(MessageFormat.format(mContext.getString(R.string.svr_sync_max_img),9));
                List<Uri> newList = uris.subList(0,9);
                uris = new ArrayList<>();
                uris.addAll(newList);
            }

            // Passes file paths rather than URIs to the next screen, so each URI must have a
            // usable path.
            String[] exterImgs=new String[uris.size()];
            for(int i=0;i<uris.size();i++){
                exterImgs[i]=uris.get(i).getPath();
            }

            // Images open ShareEditActivity and videos record a statistic and open
            // ShareVideoCropActivity; any other resType opens nothing.
            if(resType == SHARE_TYPE_IMG){
                Intent intent =new Intent(mContext,ShareEditActivity.class);
                intent.putExtra("select_result_list", exterImgs);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }else if(resType == SHARE_TYPE_VIDEO){
                AppLib.getInstance().statisticMgr.addStatisticEvent(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_ONROAD_BEFORE));
                Intent intent =new Intent(mContext,ShareVideoCropActivity.class);
                intent.putExtra("all_res_list",exterImgs);
                intent.putExtra("all_duration_list",videoDurations);
                intent.putExtra("extra_video_share",true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }
}
