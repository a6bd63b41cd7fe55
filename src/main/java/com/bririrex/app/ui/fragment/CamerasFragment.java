/*
 * Shows every saved camera as an expandable card with a live preview surface, recent album
 * thumbnails, info tabs and actions such as download, share, delete and remote link. The device,
 * VOD, phone, resource, track, config and alarm managers push numbered messages into msgArrival,
 * which mostly posts adapter refreshes to the UI thread. The connected and disconnected callbacks
 * and the nested ConfirmCallBack drive playback through one shared player, mpLib, and the field
 * curPlayDev. DeviceListAdapter renders showDevList, which only notifyDataSetChanged(true)
 * rebuilds from devList, while each card's FileThumbAdapter renders that card's fileList plus a
 * trailing "more" cell. onCreateView must run first, because it creates the managers, adapters and
 * registrations that onDestroy later releases.
 */
package com.bririrex.app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.peksunny.R;
import com.hjq.permissions.XXPermissions;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.DownloadMgr;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.handler.FeatureSupportChecker;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.gpsmgr.service.TrackService;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.bz.phone.model.VFaceImageInfo;
import com.bririrex.app.sdk.bz.phone.model.VScreenLockInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportUnInitiallizedException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.callback.VoidAction;
import com.bririrex.app.sdk.utils.file.FileCompatUtils;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.LogonActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.PwdInputActivity;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.bririrex.app.ui.activity.RemoteLocationActivity;
import com.bririrex.app.ui.handlerbean.PlaybackGuideHandler;
import com.bririrex.app.ui.handlerview.PlaybackContinuousRecordingHandler;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.task.ConnectDeviceAsyncTask;
import com.bririrex.app.ui.third.roadeyes.activity.AddDeviceIntroActivityRE;
import com.bririrex.app.ui.util.AntiShakeUtils;
import com.bririrex.app.ui.util.DeviceConnectUtils;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.GlideUtils;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.PermissionUtils;
import com.bririrex.app.ui.util.TestLog;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.G4DevListMoreInfoView;
import com.bririrex.app.ui.widget.VDriveDialView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;
import com.bririrex.app.ui.widget.dialog.FlowRemindDialog;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.RequestPermissionBeforeDlg;
import com.bririrex.app.ui.widget.dialog.ShareCameraDialog;
import com.bririrex.app.ui.widget.dialog.VDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

/**
 * 设备fragment
 *
 */
public class CamerasFragment extends AbsTabFragment implements IMsgObserver, IDeviceStateListener,
        SwipeRefreshLayout.OnRefreshListener, NetworkSwitchListener {
    public static final String TAG = "CamerasFragment";
    /**
     * 排序设备
     **/
    private static final Boolean IS_AUTO_SORT = false;

    /**
     * Codes 1 to 4 are what fileDownListener forwards to uiHandler, each with a FileLoadInfo as
     * msg.obj. The codes 10, 20 and 30 below carry no payload and only trigger surface rebinding
     * or the recording tip.
     */
    public static final int DOWN_PROGRESS = 1;
    public static final int DOWN_CANCEL = 2;
    public static final int DOWN_ERROR = 3;
    public static final int DOWN_FINISH = 4;
    public static final int LIST_DATA_CHANGE = 5;
    /**
     * Posted 20 ms after an adapter change, so the playing row's surface is re-attached and
     * playback restarted once the rows have been rebuilt, for example after a delete or after the
     * showable list changes size.
     */
    public static final int PLAY_VIEW_REINIT = 10;
    /**
     * Posted 100 ms after getView binds a connected row, or after the player reports video output,
     * so that playback moves onto the surface of whichever row currently shows curPlayDev.
     */
    public static final int PLAY_SURFACE_REINIT = 20;

    /**
     * Posted 200 ms after the view is created when it was opened from the language setting, so the
     * continuous-recording dialog appears after the layout is up.
     */
    public static final int MSG_SHOW_CONTINUOUS_RECORDING = 30;

    /**
     * Period of the share-duration timer in milliseconds. Each tick adds 1000 ms to the connected
     * device's share duration and redraws the list.
     */
    public static final int SHARE_TIME_PERIOD = 1000;
    /**尝试连接设备的计时器超时，2分钟**/
    private static final long TIMER_LIVE_TIMEOUT = 1000 * 120;

    /**
     * Tick of the auto-connect task. With TIMER_LIVE_TIMEOUT at 120 000 ms, the running total
     * reaches the timeout on every 12th tick (12 × 10 000), which is when the task checks whether
     * the app is in the background.
     */
    private static final long TASK_TIMER_PERIOD = 10000L;
    private static VTimer vtimer;


    /**
     * The one player shared by all rows. initMediaPlayer creates it, ConfirmCallBack retargets it
     * to a row's surface with updateSurfaceView, it is stopped on pause or disconnect, and
     * onDestroy destroys it and nulls the field.
     */
    private AbsMediaPlayerLib mpLib;
    /**
     * 各种device manager
     **/
    private LocalResService resMgr;
    /**
     * Device manager, assigned in onCreateView. Several callbacks check it for null because they
     * can run before that assignment.
     */
    DeviceService devMgr;
    /**
     * Download manager taken from resMgr. fileDownListener is registered on it in onResume and
     * when the tab appears, and unregistered in onPause, onStop, onDestroy and when the tab
     * disappears.
     */
    private DownloadMgr downMgr;
    private VodService vodService;
    /**
     * Created lazily by deRemoteSimStatusCheck and reused along the whole remote-link chain
     * (doRemoteFlowCheck, doRemoteLink, watiDlgUpateText), each of which dismisses it on its own
     * exit paths.
     */
    private WaitingDialog waitDlg;

    /**
     * Local copy of devMgr.getDevs(), refilled by refreshDeviceList. Unlike showDevList, it still
     * holds child and rear devices.
     */
    private List<Device> devList;
    /**
     * 用于显示的设备列表，过滤了一些子设备，可以直接用于刷新显示
     **/
    private final List<Device> showDevList = new ArrayList<>();
    /**
     * onResume sends message 263937 only while this is true, and then clears it.
     */
    private boolean isFirstUsed = false;
    private boolean isNeedPlay = false;
    /**
     * 当前展开的设备，默认第一个设备展开
     **/
    private Device expandDev;
    private DeviceListAdapter devAdapter;
    private ListView devsListView;
    private View doubleCamerasLinkTipView;
    private View devSimNedEnableTipView;
    private View g4DevNedAuthorityTipView;
    private TextView nedAuthorityTv;
    private View rootView;
    private SwipeRefreshLayout swipeLayout;
    private Menu menu;
    private int colorTheme;
    private int colorBlack;
    /**
     * Height of one thumbnail cell. onCreateView sets it to (shorter screen side − 20 dp − 4 ×
     * itemSpace) / 5. For example, with a 1080 px side, 20 dp = 60 px and itemSpace = 12 px, it is
     * (1080 − 60 − 48) / 5 = 194 px after integer division.
     */
    private int itemHeight = 0;
    private int itemSpace = 0;

    /**
     * Guards against overlapping connect attempts. intoPlayView sets it, and ConfirmCallBack
     * clears it on every outcome. While it is set, playDevice and intoPlayView refuse with a
     * "connecting" toast.
     */
    private boolean isLoadingVideo = false;
    public static boolean isOnresumePlay = false;
    public static boolean isUserClickPlayBtn = false;
    /**
     * Set by updateData. getView consumes it once, starting playback on the first connected row it
     * binds while the player is idle, and connected() refreshes the list while it is still set.
     */
    private boolean isAutoPalyWhenViewRefresh = false;
    /**
     * 这里是当前正在预览中的设备
     **/
    Device curPlayDev;
    private View customView;
    /**
     * Once the user taps the dual-camera link banner, the banner stays hidden for the rest of this
     * fragment's life. The SIM flag below works the same way.
     */
    private boolean isUserClickLinkTipView = false;
    private boolean isUserClickSimEnableTipView = false;
    /**
     * 播放器最近一次上报错误的时间
     **/
    long mediaPlayerEncounteredErrorTime = 0;
    /**
     * Keeps queryDevWorkingStatus to one background query at a time. It is cleared in that
     * runnable's afterRun.
     */
    private boolean isQueryWorkingStatusing = false;

    /**
     * 文件下载监听
     **/
    private FileDownloadListener fileDownListener;
    /**
     * 分享对话框
     **/
    private ShareCameraDialog shareDlg;
    private final NetworkMgr netMgr = AppLib.getInstance().phoneMgr.netMgr;

    /**
     * 流量提示框
     **/
    private FlowRemindDialog flowRemindDialog;
    /**
     * 分享使用时长计时器
     **/
    private VTimer shareTimeCountTimer;

    /**
     * Group name shared by every thumbnail Holder's loading tasks, so onDestroy can destroy all of
     * them with one destroyTaskGroup call.
     */
    private final String itemTaskGroupName = VItemTask.obtainGroupName();


    /**
     * A null value means the auto-connect task is not running. stopConnDevTask nulls it, which
     * also makes a tick that is already running skip its remaining steps.
     */
    private VTimer taskTimer;
    private View guideView;
    private boolean isShowingGuideView;

    /**
     * Cast from the inherited activity in onCreateView. Handlers below dereference it without null
     * checks, so they rely on the view having been created.
     */
    MainActivity mActivity;

    /**
     * 是否点击了全屏按钮
     **/
    private boolean isClickFullScreenBtn = false;
    /**
     * 要全屏播放的设备
     **/
    private Device fullScreenDev;
    /**
     * Routes download callbacks and player events onto the UI handler. It is also registered with
     * the player's EventHandler, which is how EVENT_VIDEO_OUT and EVENT_ERROR arrive here.
     */
    @SuppressLint("HandlerLeak")
    public WeakHandler<CamerasFragment> uiHandler = new WeakHandler<CamerasFragment>(this) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case DOWN_PROGRESS:
                    onDownProgress((FileLoadInfo) msg.obj);
                    break;
                case DOWN_CANCEL:
                    onDownCancel((FileLoadInfo) msg.obj);
                    break;
                case DOWN_ERROR:
                    onDownError((FileLoadInfo) msg.obj);
                    break;
                case DOWN_FINISH:
                    onDownFinish((FileLoadInfo) msg.obj);
                    break;
                case PLAY_VIEW_REINIT: {
                    // getPlayHolder also detaches the surface from every row other than
                    // curPlayDev's, so after this only the playing row owns a surface. Playback is
                    // restarted only while the activity is shown and the tab is visible.
                    ViewHolder holder = getPlayHolder();
                    if (holder != null && holder.surfaceLay.indexOfChild(holder.surfaceView) == -1) {
                        holder.surfaceLay.addView(holder.surfaceView);
                    }
                    if (holder != null && mActivity.isActivityShow() && visible) {
                        VLog.v("intoPlayView", "intoPlayView todo");
                        intoPlayView(holder.dev, holder.surfaceView);
                    }
                    break;
                }
                case PLAY_SURFACE_REINIT:
                    // Searches by identity and by an attached root view, because several cached
                    // holders can carry the same device while only one of them is currently on
                    // screen.
                    if (!isLoadingVideo && curPlayDev != null && netMgr.isCameraWifiConnected(curPlayDev)) {
                        ViewHolder holder = null;
                        for (ViewHolder temp : devAdapter.cacheViews) {
                            if (temp.dev == curPlayDev && temp.rootView.getParent() != null) {
                                holder = temp;
                                break;
                            }
                        }
                        // Restarts only when the player is drawing onto a different surface.
                        // Passing isAutoTry as false connects through dev.getCurConnectDev(), and
                        // isForceSendLive as false means no retry of the live switch.
                        if (holder != null && mpLib != null && mpLib.mSurfaceView != holder.surfaceView) {
                            intoPlayView(curPlayDev, holder.surfaceView, false, false);
                        }
                    }
                    break;
                case MSG_SHOW_CONTINUOUS_RECORDING:
                    // If no device is connected any more by the time the delayed message runs, the
                    // tip is dropped.
                    Device connectDev = AppLib.getInstance().devMgr.getCurConnectDev();
                    if (connectDev == null) {
                        return;
                    }
                    showContinuousRecordingTip(connectDev);
                    break;
                case AbsMediaPlayerLib.EVENT_VIDEO_OUT:
                case AbsMediaPlayerLib.EVENT_ERROR:
                    if (msg.what == AbsMediaPlayerLib.EVENT_VIDEO_OUT) {
                        // Removing before re-sending collapses a burst of video-out events into
                        // one surface rebind, 100 ms after the last event.
                        CamerasFragment.this.uiHandler.removeMessages(PLAY_SURFACE_REINIT);
                        CamerasFragment.this.uiHandler.sendEmptyMessageDelayed(PLAY_SURFACE_REINIT, 100);
                    } else {
                        // 播放器报错，记录错误时间
                        mediaPlayerEncounteredErrorTime = System.currentTimeMillis();
                    }
                    VLog.v(TAG, "msg.what = " + msg.what);
                    hideSwitchWaitView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 长按设备封面，选择设置封面的方式
     */
    private final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The tag is the row's ViewHolder. getView sets the tag and this listener only when
            // GlobalConfig.isSupportDeviceBgImg() holds.
            final ViewHolder holder = (ViewHolder) v.getTag();
            String[] items = getRes().getStringArray(R.array.face_cover_way_item);
            String title = getStrings(R.string.device_title_set_cover_dlg);
            // The "cover_" prefix is how msgArrival case 131330 recognises the finished image and
            // recovers the BSSID. For example, BSSID "aa:bb" gives the tag "cover_aa:bb".
            String coverTag = "cover_" + holder.dev.bssid;
            String coverPath = StorageMgr.CACHE_PATH_COVER + "device_" + FileUtils.forceTrimFileName(holder.dev.bssid)
                    + ".jpg";
            int width = holder.coverImg.getWidth();
            int height = holder.coverImg.getHeight();
            // Carries the cover view's current pixel size, so the picked or captured image can be
            // sized to the card.
            final VFaceImageInfo faceInfo = new VFaceImageInfo(coverTag, coverPath, width, height, 0);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 clears the cover by deleting the file and emptying the path both in
                    // memory and in the database. Items 1 and 2 start album or camera selection,
                    // whose result later comes back as message 131330.
                    if (which == 0) {
                        FileUtils.deleteFile(holder.dev.coverImgPath);
                        holder.dev.coverImgPath = "";
                        devMgr.devDao.updateCoverPathByBssid(holder.dev.bssid, "");
                        devAdapter.notifyDataSetChanged();
                    } else if (which == 1) {
                        mActivity.startAlbumIntent(faceInfo);
                    } else if (which == 2) {
                        mActivity.startCameraIntent(faceInfo);
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setItems(items, listener);
            builder.show();
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    private final View.OnClickListener itemOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            switch (v.getId()) {
                // Tab ids live on the Device, so they survive row recycling. For SIM devices, 0 is
                // the 4G tab, 1 the drive-info tab and 2 the album. Without a SIM, 0 is drive info
                // and 1 is the album, which matches the mapping in getView.
                case R.id.album_info_tab: {
                    Device dev = holder.dev;
                    if (dev.isSupportSim()) {
                        // Views are restyled only when the selection actually changes, so tapping
                        // the active tab does nothing.
                        if (dev.tabId != 2) {
                            dev.tabId = 2;
                            holder.g4DevInfoTabContent.setVisibility(View.GONE);
                            holder.g4DevInfoTabText.setTextColor(colorBlack);
                            holder.g4DevInfoTabUnderline.setVisibility(View.GONE);
                            holder.deviceInfoTabContent.setVisibility(View.GONE);
                            holder.deviceInfoTabText.setTextColor(colorBlack);
                            holder.deviceInfoTabUnderline.setVisibility(View.GONE);
                            holder.albumInfoTabContent.setVisibility(View.VISIBLE);
                            holder.albumInfoTabText.setTextColor(colorTheme);
                            holder.albumInfoTabUnderline.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    if (dev.tabId != 1) {
                        dev.tabId = 1;
                        holder.deviceInfoTabContent.setVisibility(View.GONE);
                        holder.deviceInfoTabText.setTextColor(colorBlack);
                        holder.deviceInfoTabUnderline.setVisibility(View.GONE);
                        holder.albumInfoTabContent.setVisibility(View.VISIBLE);
                        holder.albumInfoTabText.setTextColor(colorTheme);
                        holder.albumInfoTabUnderline.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case R.id.btn_switch_camera:
                    switchDoubleDevPlay(holder);
                    break;
                case R.id.deivce_g4_info_tab: {
                    Device dev = holder.dev;
                    if (dev.tabId != 0) {
                        dev.tabId = 0;
                        holder.g4DevInfoTabContent.setVisibility(View.VISIBLE);
                        // Each time the 4G tab is selected it asks its content view to refresh the
                        // device status.
                        holder.g4DevInfoTabContent.refreshDevStatus();
                        holder.g4DevInfoTabText.setTextColor(colorTheme);
                        holder.g4DevInfoTabUnderline.setVisibility(View.VISIBLE);
                        holder.deviceInfoTabContent.setVisibility(View.GONE);
                        holder.deviceInfoTabText.setTextColor(colorBlack);
                        holder.deviceInfoTabUnderline.setVisibility(View.GONE);
                        holder.albumInfoTabContent.setVisibility(View.GONE);
                        holder.albumInfoTabText.setTextColor(colorBlack);
                        holder.albumInfoTabUnderline.setVisibility(View.GONE);
                    }
                    break;
                }
                case R.id.deivce_info_tab: {
                    Device dev = holder.dev;
                    if (dev.isSupportSim()) {
                        if (dev.tabId != 1) {
                            dev.tabId = 1;
                            holder.g4DevInfoTabContent.setVisibility(View.GONE);
                            holder.g4DevInfoTabText.setTextColor(colorBlack);
                            holder.g4DevInfoTabUnderline.setVisibility(View.GONE);
                            holder.deviceInfoTabContent.setVisibility(View.VISIBLE);
                            holder.deviceInfoTabText.setTextColor(colorTheme);
                            holder.deviceInfoTabUnderline.setVisibility(View.VISIBLE);
                            holder.albumInfoTabContent.setVisibility(View.GONE);
                            holder.albumInfoTabText.setTextColor(colorBlack);
                            holder.albumInfoTabUnderline.setVisibility(View.GONE);
                        }
                        break;
                    }
                    if (dev.tabId != 0) {
                        dev.tabId = 0;
                        holder.deviceInfoTabContent.setVisibility(View.VISIBLE);
                        holder.deviceInfoTabText.setTextColor(colorTheme);
                        holder.deviceInfoTabUnderline.setVisibility(View.VISIBLE);
                        holder.albumInfoTabContent.setVisibility(View.GONE);
                        holder.albumInfoTabText.setTextColor(colorBlack);
                        holder.albumInfoTabUnderline.setVisibility(View.GONE);
                    }
                    break;
                }
                case R.id.delete_btn_img:
                    deleteDevView(holder.dev);
                    break;
                case R.id.down_btn_img: {
                    // The parent and its first associated child are each flipped on their own, not
                    // copied, so two flags that already differ stay different.
                    holder.dev.isAutoDown = !holder.dev.isAutoDown;
                    VLog.v(TAG, holder.dev.ssid + ", set isAutoDown: " + holder.dev.isAutoDown);
                    Device childDev;
                    if (holder.dev.isAssociaParentSelf()) {
                        childDev = holder.dev.associationdevList.get(0);
                        childDev.isAutoDown = !childDev.isAutoDown;
                    } else {
                        childDev = null;
                    }
                    // The "un" icon is shown while auto-download is on.
                    if (holder.dev.isAutoDown) {
                        holder.downBtn.setImageResource(R.drawable.device_file_down_un_btn);
                    } else {
                        holder.downBtn.setImageResource(R.drawable.device_file_down_btn);
                    }
                    Device dev = holder.dev;
                    // With neither the device nor its slave connected, the toggled flag is kept
                    // but nothing starts. The user only sees a "connect the device" toast.
                    if (!dev.isConnected && (dev.getSlaveDev() == null || !dev.getSlaveDev().isConnected)) {
                        holder.downStatus.setVisibility(View.GONE);
                        VToast.makeShort(R.string.comm_msg_device_connect);
                        break;
                    }
                    if (holder.dev.isAutoDown) {
                        // The progress spinner appears only when downMgr.start reports that it
                        // started. If the phone is not on this camera's Wi-Fi, network activation
                        // is started as well.
                        if (downMgr.start(holder.dev)) {
                            holder.downStatus.setVisibility(View.VISIBLE);
                        }
                        if (!netMgr.isCameraWifiConnected(holder.dev)) {
                            NetworkUtils.doNetworkActivate(mActivity, holder.dev, null, true);
                        }
                    } else {
                        downMgr.stop(holder.dev);
                        holder.downStatus.setVisibility(View.GONE);
                    }
                    // The child's download is started or stopped only while the child itself is
                    // connected.
                    if (childDev != null && childDev.isConnected) {
                        VLog.d(TAG, "after set childDev.isAutoDown:" + childDev.isAutoDown);
                        if (childDev.isAutoDown) {
                            downMgr.start(childDev);
                        } else {
                            downMgr.stop(childDev);
                        }
                    }
                    // Rebinds the thumbnail grid, so cells pick up the new download state.
                    holder.fileAdapter.notifyDataSetChanged(holder);
                    break;
                }
                case R.id.expand_btn_img:
                    // Tapping the expanded card collapses it (expandDev becomes null), and tapping
                    // any other card expands that one, so at most one card is open at a time.
                    expandDev = !holder.dev.equals(expandDev) ? holder.dev : null;
                    devAdapter.notifyDataSetChanged();
                    break;
                case R.id.full_screen_btn:
                    ((AbsActionbarActivity) activity).onMsg(android.R.id.checkbox, holder.dev);
                    break;
                case R.id.play_btn_img: {
                    // If the device is already connected over its Wi-Fi, full screen opens at
                    // once. Otherwise both flags are raised and a connect starts, and
                    // startLiveSwitch opens full screen when it sees isClickFullScreenBtn.
                    VoidAction action = () -> {
                        Device dev = holder.dev;
                        if (dev.isConnected && netMgr.isCameraWifiConnected(dev)) {
                            ((AbsActionbarActivity) activity).onMsg(android.R.id.checkbox, holder.dev);
                        } else {
                            isUserClickPlayBtn = true;
                            isClickFullScreenBtn = true;
                            playDevice(holder);
                        }
                    };
                    // The storage permission explanation is shown first unless permission is
                    // already granted or the build is the Google-published one. The action then
                    // runs from the dialog's callback.
                    if (!XXPermissions.isGranted(activity, StorageMgr.permissions) && !GlobalConfig.isGooglePublish) {
                        RequestPermissionBeforeDlg.showPermissionDialog(activity, 1, action);
                        break;
                    }
                    action.invoke();
                    break;
                }
                case R.id.remote_link_layout:
                    // When onPreConn reports isNeedConnect, the remote link starts immediately.
                    // Otherwise a waiting dialog is shown with 5000 passed to show, and
                    // onConnectResult continues the link on success or toasts on failure.
                    netMgr.startInternetConnectTask(new NetworkConnectListener() {
                        @Override
                        public void onConnectResult(boolean result, boolean cancel) {
                            if (!result) {
                                VDialog.dismissAll();
                                VToast.makeShort(R.string.comm_msg_net_connected_fail);
                            } else {
                                doClickRemoteLink(holder);
                            }
                            VDialog.dismissAll();
                        }

                        @Override
                        public boolean onPreConn(boolean isNeedConnect, boolean calCancel) {
                            if (isNeedConnect) {
                                doClickRemoteLink(holder);
                            } else {
                                VDialog.dismissAll();
                                WaitingDialog.createGeneralDialog(mActivity,
                                        getString(R.string.comm_con_wait_internet_switch)).show(5000);
                            }
                            return isNeedConnect;
                        }

                        @Override
                        public boolean onConnecting() {
                            return false;
                        }

                        @Override
                        public void onException(int retcode) {
                        }
                    });
                    break;
                case R.id.setting_btn_img:
                    ((AbsActionbarActivity) activity).onMsg(android.R.id.content, holder.dev);
                    break;
                case R.id.share_btn_img:
                    intoShareView(holder.dev);
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener albumItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Three cases. The trailing "more" cell opens the device's album, a downloaded file
            // opens the image pager, and any other file is queued or dequeued for download.
            Holder itemHolder = (Holder) view.getTag();
            Device dev = (Device) parent.getTag();
            if (itemHolder.moreLay.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent();
                // The album id is derived from the device, and AlbumThumbActivity2New receives it
                // together with the device's UUID and BSSID.
                int albumId = VAlbum.getIdByDevice(dev);
                intent.putExtra("title_key", resMgr.getAlbumNameById(albumId));
                intent.putExtra("file_list_key", albumId);
                intent.putExtra("extra_uuid", dev != null ? dev.devUuid : "");
                intent.putExtra("extra_bssid", dev != null ? dev.bssid : "");
                intent.putExtra("is_from_camerasfragment", true);
                intent.setClass(mActivity, AlbumThumbActivity2New.class);
                mActivity.startActivity(intent);
            } else if (itemHolder.file.isDownFinish) {
                // The pager receives only downloaded files, and imgPos counts the downloaded files
                // before the tapped one. For example, with [A done, B not, C done, D done] and a
                // tap on D, the URLs are [A, C, D] and imgPos is 2.
                ArrayList<VBaseFile> files = null;
                if (parent instanceof GridView) {
                    GridView gridView = (GridView) parent;
                    if (gridView.getAdapter() instanceof FileThumbAdapter) {
                        files = (ArrayList<VBaseFile>) ((FileThumbAdapter) gridView.getAdapter()).viewHolder.fileList;
                    }
                }
                if (files == null || files.isEmpty()) {
                    return;
                }
                ArrayList<String> imgUrls = new ArrayList<>();
                int imgPos = 0;
                boolean isFound = false;
                for (VBaseFile file : files) {
                    if (file.isDownFinish) {
                        imgUrls.add(file.localUrl);
                        if (!isFound) {
                            if (itemHolder.file.localUrl.equals(file.localUrl)) {
                                isFound = true;
                                continue;
                            }
                            imgPos++;
                        }
                    }
                }
                Intent intent = new Intent(mActivity, ImagePagerActivity.class);
                intent.putExtra("imgs_extr", imgUrls.toArray(new String[imgUrls.size()]));
                intent.putExtra("img_pos", imgPos);
                startActivityForResult(intent, 0);
            } else if (!dev.isConnected && (dev.getSlaveDev() == null || !dev.getSlaveDev().isConnected)) {
                VToast.makeShort(R.string.comm_msg_device_connect);
            } else if (itemHolder.file.isCheck || doDownload(dev, itemHolder.file)) {
                // Checking a file queues it with progress 0 once doDownload lets it; unchecking
                // cancels it with progress -1.
                itemHolder.file.isCheck = !itemHolder.file.isCheck;
                ArrayList<VBaseFile> downFiles = new ArrayList<>();
                downFiles.add(itemHolder.file);
                if (itemHolder.file.isCheck) {
                    downMgr.download(downFiles);
                    itemHolder.progress.setProgress(0);
                } else {
                    downMgr.canel(downFiles);
                    itemHolder.progress.setProgress(-1);
                }
            }
        }
    };

    /**
     * 用于设备列表软件手动切换机器后的清除
     */
    private void clearCache(Device dev) {
        // Resets the playback-guide flag for this device. The key is guideFlag + devUuid, wrapped
        // as "%s_tagboolean".
        VParams.putParam(String.format("%s_tagboolean", PlaybackGuideHandler.guideFlag + dev.devUuid), false);
    }

    /**
     *  需要激活sim卡提示框
     */
    private void createActivateSimDlg(Device device) {
        // The back key cancels the dialog, and confirming opens the SIM enable screen for this
        // device.
        InfoSimpleDlg confirmDlg = DialogUitls.createConfirmDlg(mActivity, getStrings(R.string.sim_first_enable_tip));
        confirmDlg.isBackCancel = true;
        confirmDlg.setConfirmBtnText(getStrings(R.string.sim_need_enable_dlg_confirm_text));
        confirmDlg.setConfirmListener(v -> {
            mActivity.startSimEnableIntent(device);
            confirmDlg.dismiss();
        });
        confirmDlg.show();
    }

    /**
     * 需要激活套餐提示框
     */
    private void createHandleRateplanDlg(Device device) {
        // The confirm button opens the plan purchase screen, and the cancel button gets the plain
        // confirm label.
        InfoSimpleDlg confirmDlg = DialogUitls.createConfirmDlg(mActivity, getStrings(R.string.sim_flow_use_up_tip));
        confirmDlg.isBackCancel = true;
        confirmDlg.setConfirmBtnText(getStrings(R.string.sim_flow_pruchase_btn_txt));
        confirmDlg.setCancelBtnText(getStrings(R.string.comm_btn_confirm1));
        confirmDlg.setConfirmListener(v -> {
            mActivity.startSimFlowHandleIntent(device);
            confirmDlg.dismiss();
        });
        confirmDlg.show();
    }

    @SuppressLint("StaticFieldLeak")
    private void deRemoteSimStatusCheck(User user, ViewHolder holder) {
        // Checks run in a fixed order: SIM needs enabling, then user-stopped SIM, then
        // half-deactivated plan. Only when none applies does the background authority query run.
        if (holder.dev.simCardParamInfo.isNeedSimEnableTip()) {
            createActivateSimDlg(holder.dev);
        } else if (holder.dev.simCardParamInfo.isUserSelfStopSim()) {
            VToast.makeLong(R.string.vod_connect_SIMcard_disable);
        } else if (holder.dev.simCardParamInfo.isHalfDeactivatedState()) {
            createHandleRateplanDlg(holder.dev);
        } else {
            // Dismissing before show restarts the existing dialog with the updated text instead of
            // stacking a second one.
            if (waitDlg == null) {
                waitDlg = WaitingDialog.createGeneralDialog(mActivity, getString(R.string.remote_camera_link_tip));
            } else {
                waitDlg.updateText(getStrings(R.string.remote_camera_link_tip));
            }
            waitDlg.dismiss();
            waitDlg.show(80);
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

                @Override
                protected Integer doInBackground(Object... params) {
                    // Pending local operations are pushed to the server first, so the authority
                    // query sees them. A result of 0 continues to the flow check,
                    // ERR_DEV_AUTHORITY_BY_OTHER shows the authority warning, and anything else is
                    // a network error.
                    AppLib.getInstance().vodService.sysnLocalSaveToServer(false);
                    TimeUtils.sleep(10);
                    return AppLib.getInstance().vodService.queryDevAuthorityStatus(user, holder.dev.devUuid);
                }

                @Override
                protected void onPostExecute(Integer ret) {
                    if (ret.intValue() == 0) {
                        doRemoteFlowCheck(user, holder);
                    } else if (ret.intValue() == VodService.ERR_DEV_AUTHORITY_BY_OTHER) {
                        waitDlg.dismiss();
                        mActivity.createAuthWarnDlg();
                    } else {
                        waitDlg.dismiss();
                        VToast.makeLong(R.string.svr_network_err);
                    }
                }
            });
        }
    }

    /***
     * 删除设备确认框
     */
    private void deleteDevView(Device dev) {
        // The back key cancels. Confirming disconnects the device if needed and deletes it locally
        // and remotely.
        final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(mActivity, getStrings(R.string.setting_con_confirm_delete_device));
        dlg.isBackCancel = true;
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();

                // curPlayDev is cleared if it is the deleted device. While anything is playing, a
                // one-shot observer re-posts PLAY_VIEW_REINIT 20 ms after the next adapter change,
                // which deleteDevice triggers, so the surface re-attaches after the rows shift.
                if (curPlayDev != null) {
                    if (curPlayDev.equals(dev)) {
                        curPlayDev = null;
                    }
                    devAdapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            devAdapter.unregisterDataSetObserver(this);
                            uiHandler.removeMessages(CamerasFragment.PLAY_VIEW_REINIT);
                            uiHandler.sendEmptyMessageDelayed(CamerasFragment.PLAY_VIEW_REINIT,
                                    20);
                        }
                    });
                }
                // Disconnecting runs on its own thread, while the local deletion below goes ahead
                // at once.
                if (dev.isConnected) {
                    new VRunnable("delete_device") {
                        @Override
                        public void vrun() {
                            devMgr.deviceDisconnected(dev);
                        }
                    }.start();
                }

                deleteDevice(dev);
            }
        });
        dlg.show();
    }

    private void deleteDevice(Device dev) {
        // Clears the "tried system Wi-Fi connect" flag for this BSSID and removes the phone's
        // saved Wi-Fi configuration for it.
        VParams.putParam(String.format("try_system_wifi_connect_device%s_tagboolean", dev.bssid), false);
        netMgr.removeWifiConfigByNetworkId(netMgr.getWifiNetworkIdByBssid(dev.bssid));
        // The adapter is invalidated before the lists shrink. The final notifyDataSetChanged(true)
        // then rebuilds showDevList from the reduced devList.
        devAdapter.notifyDataSetInvalidated();
        devList.remove(dev);
        devMgr.getDevs().remove(dev);
        devMgr.devDao.deleteDeviceByBSSID(dev.bssid);
        devMgr.notifyMessage(262153, null);
        clearCache(dev);
        // Collects the device and its companions that must also be deleted on the server.
        Set<Device> delDevs = new HashSet<Device>();
        delDevs.add(dev);
        if (dev.isAssociated()) {
            // A hardware-associated rear device is looked up by BSSID + "_ddp_rear" and by SSID +
            // "_ddp_rear". For example, SSID "CAM1" gives "CAM1_ddp_rear". Each match is removed
            // from both lists and from the database.
            if (dev.isAssociateByHard()) {
                Device rearDev = devMgr.getDevByBSSID(dev.bssid + "_ddp_rear");
                if (rearDev != null) {
                    devList.remove(rearDev);
                    devMgr.getDevs().remove(rearDev);
                    devMgr.devDao.deleteDeviceByBSSID(rearDev.bssid);
                }
                rearDev = devMgr.getDevBySSID(dev.ssid + "_ddp_rear");
                if (rearDev != null) {
                    devList.remove(rearDev);
                    devMgr.getDevs().remove(rearDev);
                    devMgr.devDao.deleteDeviceByBSSID(rearDev.bssid);
                    delDevs.add(rearDev);
                }
            }
            // Every device in the association list is deleted locally and added to delDevs for
            // server deletion.
            if (dev.associationdevList != null) {
                for (Device cdev : dev.associationdevList) {
                    devList.remove(cdev);
                    devMgr.getDevs().remove(cdev);
                    devMgr.devDao.deleteDeviceByBSSID(cdev.bssid);
                    delDevs.add(cdev);
                }
            }
        }
        AppLib.getInstance().updateMgr.forceRefreshUpdateInfo();
        if (GlobalConfig.isRoadEyesVersion()) {
            onOptionsMenuShow(menu, true);
        }
        final Device finalDev = dev;
        // Server-side unbinding runs on the thread pool: delete remote records, delete user
        // authority, and unbind the camera CID when there is a VOD device.
        VThreadPool.start(new VRunnable("unbind_camera_to_user") {
            @Override
            public void vrun() {
                deleteRemoteDev(finalDev, delDevs);
                vodService.deleteDevUserAuthorityRa(finalDev);
                if (finalDev.isHasVodDev()) {
                    String[] deviceCid = new String[1];
                    deviceCid[0] = finalDev.deviceCID;
                    vodService.unBindCameras(deviceCid);
                }
            }
        });

        updateLinkTipViewVisibility();
        devAdapter.notifyDataSetChanged(true);
    }

    private void deleteRemoteDev(Device finalDev, Set<Device> delDevs) {
        VLog.d(TAG, "deleteRemoteDev");
        User user = AppLib.getInstance().userMgr.getUser();
        // Remote deletion is skipped entirely for a missing or logged-out user.
        if (user == null || !user.isLogon) {
            return;
        }
        //有网络直接删除，连着设备wifi时先切换网络，否则记录到本地等待同步
        if (NetworkUtils.isInternetConnected()) {
            doDeleteRemoteDev(delDevs);
            return;
        }

        // The phone is on this camera's Wi-Fi, so it must switch to an internet connection before
        // deleting. The deletion happens in onPreConn or after a successful connect.
        if (AppLib.getInstance().phoneMgr.netMgr.isCameraWifiConnected(finalDev)) {
            netMgr.startInternetConnectTask(new NetworkConnectListener() {
                @Override
                public void onConnectResult(boolean result, boolean cancel) {
                    if (!result) {
                        WaitingDialog.dismissGeneralDialog();
                        VToast.makeShort(R.string.comm_msg_net_connected_fail);
                    } else {
                        VDialog.dismissAll();
                        doDeleteRemoteDev(delDevs);
                    }
                }

                @Override
                public boolean onPreConn(boolean isNeedConnect, boolean calCancel) {
                    String tip = getString(R.string.comm_con_wait_internet_switch);
                    if (isNeedConnect) {
                        doDeleteRemoteDev(delDevs);
                    } else {
                        VDialog.dismissAll();
                        WaitingDialog.createGeneralDialog(mActivity, tip).show(30);
                    }
                    return isNeedConnect;
                }

                @Override
                public void onException(int retcode) {
                }

                @Override
                public boolean onConnecting() {
                    return false;
                }
            });
        } else if (AppLib.getInstance().phoneMgr.netMgr.isCameraWifiConnected()) {
            for (Device dev : delDevs) {
                LocalSaveUserOptBean localSaveOptBean = new LocalSaveUserOptBean(user.serverUserId, dev.devUuid,
                        0, false);
                AppLib.getInstance().vodService.insertLocalSaveOptBean(localSaveOptBean);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void doClickRemoteBtn(ViewHolder holder) {
        // A logged-out user is sent to the login screen. Otherwise a background SIM life-state
        // check must return 0 before the SIM status checks run.
        final User user = AppLib.getInstance().userMgr.getUser();
        if (user == null || !user.isLogon) {
            VToast.makeShort(R.string.user_need_logon);
            Intent startIntent = new Intent(activity, LogonActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(startIntent);
        } else {
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    int result = AppLib.getInstance().vodService.checkSimcardLifeState(holder.dev);
                    return result == 0;
                }

                @Override
                protected void onPostExecute(Boolean ret) {
                    if (!ret) {
                        VToast.makeLong(R.string.sim_rateplan_bug_exception);
                    } else {
                        deRemoteSimStatusCheck(user, holder);
                    }
                }
            });
        }
    }

    private void doClickRemoteLink(ViewHolder holder) {
        // When remote traffic needs a reminder, any previous reminder is dismissed and a new one
        // gates the link behind its confirm button. If creating the dialog returns null, nothing
        // happens.
        if (AppLib.getInstance().flowControlMgr.isRemoteNeedRemind()) {
            if (flowRemindDialog != null) {
                flowRemindDialog.dismiss();
            }
            flowRemindDialog = DialogUitls.createFlowRemindDialog(activity, false);
            if (flowRemindDialog != null) {
                flowRemindDialog.setConfirmListener(v -> {
                    flowRemindDialog.dismiss();
                    doClickRemoteBtn(holder);
                });
                flowRemindDialog.show();
            }
        } else {
            doClickRemoteBtn(holder);
        }
    }

    /***
     * 连接设备
     *
     * @param device
     */
    private void doConnectDevice(Device device) {
        // Where the app cannot manage Wi-Fi itself, the phone must already be on a valid Wi-Fi
        // that belongs to this device, or the Wi-Fi settings dialog is shown. The process is then
        // bound to that network before connecting.
        if (device != null && DeviceConnectUtils.unsupportedHandlerWIFIApi()) {
            WifiHandler.VWifi vWifi = netMgr.wifiHandler.getCurrentConnectWifiInfo();
            if (vWifi == null) {
                VLog.v(TAG, "没有找到当前连接的wifi info");
                DialogUitls.showSettingWiFiDialog(activity);
                return;
            }
            if (!WifiHandler.checkWifiInfoValidate(vWifi)) {
                VLog.v(TAG, "不支持连接这个设备 wifiInfo:" + vWifi);
                DialogUitls.showSettingWiFiDialog(activity);
                return;
            }

            if (!netMgr.isCameraWifiConnected(device)) {
                VLog.v(TAG, "当前连接的设备不是" + device.deviceName);
                DialogUitls.showSettingWiFiDialog(activity);
                return;
            }
            AppLib.getInstance().phoneMgr.netMgr.wifiHandler.bindProcessToWifiNetwork();
        }
        // isAutoTry true connects to the device itself rather than its current operating device,
        // and isForceSendLive true allows one retry of the live switch.
        intoPlayView(device, null, true, true);
    }

    private void doDeleteRemoteDev(Set<Device> delDevs) {
        // Sends one delete request per device UUID.
        for (Device dev : delDevs) {
            AppLib.getInstance().vodService.deleteRemoteDevs(new String[]{dev.devUuid});
        }
    }

    /**
     * Whether a file of the device may be queued: not while a Novatek camera records, which its
     * download round waits out (DeviceDownloadMgr.isNeedDownload). When the phone is not on the
     * camera's Wi-Fi, the network is activated as well.
     */
    private boolean doDownload(final Device device, VBaseFile file) {
        // 设备正在录像时不允许下载文件
        if (device.devApiType == 1 && device.recordInfo.isStarted) {
            VToast.makeLong(R.string.not_allow_when_rec);
            return false;
        }
        // When the phone is already on the camera's Wi-Fi, the file can be queued immediately.
        if (netMgr.isCameraWifiConnected(device)) {
            return true;
        }
        DlgCallBack cb = new DlgCallBack() {
            @Override
            public boolean numCallBack(Object arg, boolean isFromDev) {
                // If the fragment is no longer visible, the result is ignored. Returning true in
                // every branch marks the callback as handled.
                if (!isVisible()) {
                    return true;
                }
                int errno = (Integer) arg;
                if (errno == 0) {
                    VLog.v(TAG, "doDownload ,device uuid : " + device.devUuid + "  bssid:" + device.bssid);
                } else {
                    if (errno == 65794) {// 密码错误
                        Intent intent = new Intent(mActivity, PwdInputActivity.class);
                        intent.putExtra("extra_uuid", device.devUuid);
                        intent.putExtra("extra_bssid", device.bssid);
                        intent.putExtra("key_into_view", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    VToast.makeShort(R.string.device_network_conncet_failed);
                }
                return true;
            }

            @Override
            public void isCancel() {
            }
        };

        // Returns true before activation finishes. A later connection failure only shows a toast,
        // or opens the password screen for 65794.
        NetworkUtils.doNetworkActivate(mActivity, device, cb, true);
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private void doRemoteFlowCheck(User user, ViewHolder holder) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Asks the server for the SIM's remaining traffic. A non-zero result aborts with
                // the rate-plan error toast.
                int result = AppLib.getInstance().vodService.queryDevSimFlowFromServer(holder.dev);
                return result == 0;
            }

            @Override
            protected void onPostExecute(Boolean ret) {
                if (!ret) {
                    waitDlg.dismiss();
                    VToast.makeLong(R.string.sim_rateplan_bug_exception);
                } else {
                    SimCardParamInfo info = holder.dev.simCardParamInfo;
                    // No traffic left, on a plan that is not half-deactivated, leads to the
                    // purchase dialog. Everything else goes on to the actual link.
                    if (info.dataRemainTraffic <= 0 && !info.isHalfDeactivatedState()) {
                        waitDlg.dismiss();
                        createHandleRateplanDlg(holder.dev);
                    } else {
                        doRemoteLink(holder, user);
                    }
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void doRemoteLink(ViewHolder holder, User user) {
        VLog.d(TAG, holder.dev.toString());
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                VLog.v(TAG, "vodService.isCloudOnline() = " + vodService.isCloudOnline());
                // The cloud service is restarted with the user's cloud credentials only when it
                // reports offline.
                if (!vodService.isCloudOnline()) {
                    AppLib.getInstance().vodService.stopCloudService();
                    AppLib.getInstance().vodService.startCloudService(user.cloudName, user.cloudPassword);
                }
                int retryNum = 0;
                // Polls the device's line state every 3000 ms for up to 20 tries, about one
                // minute. Status 1 or 3 succeeds with 0. Status 2 on the first try triggers a
                // wake-up, or returns −100 if the model cannot be woken. A failed wake-up, or
                // reaching 20 tries, returns −1.
                while (true) {
                    int status = AppLib.getInstance().vodService.queryRemoteDevLineState(holder.dev.vodRelativeDev,
                            holder.dev.devUuid);
                    if (status == 1 || status == 3) {
                        return 0;
                    }
                    if (status == 2 && retryNum == 0) {
                        if (!VerConstant.isSuportAwaken(holder.dev)) {
                            return -100;
                        }
                        // The wake-up is sent only once, on the first try. Later polls just wait
                        // for the device to come online.
                        status = AppLib.getInstance().vodService.wakeUpRemoteDev(holder.dev.simCardParamInfo.simCcid,
                                holder.dev.devUuid, 102);
                        watiDlgUpateText();
                        if (status != 0) {
                            return -1;
                        }
                    }
                    watiDlgUpateText();
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                    retryNum++;
                    if (retryNum >= 20) {
                        return -1;
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer ret) {
                // −100 shows the "camera cannot be woken" toast. 0 opens a live or location screen
                // only if the cloud is online and the VOD device is online. Any other value shows
                // the "device not online" toast.
                if (waitDlg != null) {
                    waitDlg.dismiss();
                }
                if (ret.intValue() == -100) {
                    VToast.makeLong(R.string.g4_dev_cam_waite_alarm);
                    return;
                }
                if (ret.intValue() == 0) {
                    if (!vodService.isCloudOnline()) {
                        VToast.makeLong(R.string.vod_connect_failed_text);
                    } else if (holder.dev.vodRelativeDev != null && !holder.dev.vodRelativeDev.isOnline) {
                        VToast.makeLong(R.string.vod_device_not_online_text);
                    } else {
                        // The live request is sent on its own thread while the screen opens. Both
                        // SDK types open the same live activity, and cloud-connect-only devices
                        // open the location screen.
                        new VRunnable("startlive_to_cam") {
                            @Override
                            public void vrun() {
                                AppLib.getInstance().vodService.controlTopvdnLive(holder.dev.vodRelativeDev, false);
                            }
                        }.start();
                        if (holder.dev.isSupportRemoteVedio() && GlobalConfig.vodSupportSdkType == 0) {
                            Intent intent = new Intent(activity, RemoteLiveQiniuPlayerActivity.class);
                            intent.putExtra("extra_uuid", holder.dev.devUuid);
                            intent.putExtra("extra_bssid", holder.dev.bssid);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                        } else if (holder.dev.isSupportRemoteVedio() && GlobalConfig.vodSupportSdkType == 1) {
                            Intent intent = new Intent(activity, RemoteLiveQiniuPlayerActivity.class);
                            intent.putExtra("extra_uuid", holder.dev.devUuid);
                            intent.putExtra("extra_bssid", holder.dev.bssid);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                        } else if (holder.dev.isSupportCloudConnect()) {
                            Intent intent = new Intent(activity, RemoteLocationActivity.class);
                            intent.putExtra("extra_uuid", holder.dev.devUuid);
                            intent.putExtra("extra_bssid", holder.dev.bssid);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                        }
                    }
                } else {
                    VToast.makeLong(R.string.vod_device_not_online_text);
                }
            }
        });
    }

    /***
     * 排序设备
     * 在线的排在前面，其次是最后登录的，再次是已绑定的
     * @param devList
     */
    private void doSortDevices(List<Device> devList) {
        // IS_AUTO_SORT is false, so this returns at once and the list keeps the manager's order.
        if (!IS_AUTO_SORT) {
            return;
        }
        if (devList == null || devList.isEmpty()) {
            return;
        }
        // Online devices come first. Among online devices, the last-login one comes first, then
        // bound ones when neither is last-login. Among offline devices, bound ones come first.
        // Remaining ties compare as equal.
        Collections.sort(devList, new Comparator<Device>() {
            @Override
            public int compare(Device dev1, Device dev2) {
                if (dev1.isOnLine && !dev2.isOnLine) {
                    return -1;
                } else if (!dev1.isOnLine && dev2.isOnLine) {
                    return 1;
                } else if (dev1.isOnLine && dev2.isOnLine) {
                    if (dev1.isLastLogin && !dev2.isLastLogin) {
                        return -1;
                    } else if (!dev1.isLastLogin && dev2.isLastLogin) {
                        return 1;
                    } else if (!dev1.isLastLogin && !dev2.isLastLogin) {
                        if (dev1.isBinded() && !dev2.isBinded()) {
                            return -1;
                        } else if (!dev1.isBinded() && dev2.isBinded()) {
                            return 1;
                        }
                    }
                } else {
                    if (dev1.isBinded() && !dev2.isBinded()) {
                        return -1;
                    } else if (!dev1.isBinded() && dev2.isBinded()) {
                        return 1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Applies a device's current isAutoDown flag to its download state. It is used when the global
     * auto-download setting changes (message 393473).
     */
    private void downImage(final Device device) {
        Device cdev = null;
        if (device.isAssociaParentSelf()) {
            cdev = device.associationdevList.get(0);
        }
        if (device.isConnected || (device.getSlaveDev() != null && device.getSlaveDev().isConnected)) {
            if (device.isAutoDown) {
                downMgr.start(device);
                if (!netMgr.isCameraWifiConnected(device)) {
                    // A post-camera device activates its parent's network instead of its own.
                    if (device.isPostCamDev()) {
                        NetworkUtils.doNetworkActivate(mActivity, device.getParentDev(), null, true);
                    } else {
                        NetworkUtils.doNetworkActivate(mActivity, device, null, true);
                    }
                }
            } else {
                downMgr.stop(device);
            }
            if (cdev != null && cdev.isConnected) {
                VLog.d(TAG, "after set childDev.isAutoDown:" + cdev.isAutoDown);
                if (cdev.isAutoDown) {
                    downMgr.start(cdev);
                } else {
                    downMgr.stop(cdev);
                }
            }
        }
    }

    /**
     * 获取列表显示的第一个不是子设备的设备
     *
     * @return
     */
    private Device getFirstShowInlist() {
        // Prefers the first device that has no parent, a non-empty SSID and no "_ddp_rear" suffix.
        // If none qualifies, it falls back to the first device in the list.
        if (devList == null || devList.isEmpty()) {
            return null;
        }
        for (Device dev : devList) {
            if (dev.getParentDev() == null && !StringUtils.isEmpty(dev.ssid)
                    && !dev.ssid.endsWith("_ddp_rear")) {
                return dev;
            }
        }
        return devList.get(0);
    }

    /**
     * 获取实际运行播放视频的holder
     *
     * @return
     */
    private ViewHolder getPlayHolder() {
        // Besides finding the playing row, this detaches the surface from every other cached row.
        // If the activity or tab is hidden, it stops at once and returns null.
        ViewHolder playHolder = null;
        Iterator<ViewHolder> iterator = devAdapter.cacheViews.iterator();
        while (iterator.hasNext()) {
            ViewHolder holder = iterator.next();
            if (!mActivity.isActivityShow() || !visible) {
                break;
            }
            // The position check skips a cached holder whose last position is beyond the current
            // list, which happens after rows are removed.
            if (curPlayDev != null && curPlayDev == holder.dev && holder.position < showDevList.size()) {
                playHolder = holder;
            } else {
                if (holder.surfaceLay.indexOfChild(holder.surfaceView) != -1) {
                    holder.surfaceLay.removeView(holder.surfaceView);
                }
            }
        }
        return playHolder;
    }

    /**
     * 初始化actionbar的view
     */
    private void initActionBar() {
        customView = VViewInflate.inflate(R.layout.common_actionbar, null);
        View cancle = customView.findViewById(R.id.back);
        cancle.setVisibility(View.INVISIBLE);
        // In the roadeyes build with an empty list, this also clears the inherited visible flag,
        // which the playback paths check before playing.
        if (GlobalConfig.isRoadEyesVersion() && showDevList.size() == 0) {
            //roadeyes：列表为空时隐藏右上角添加按钮
            visible = false;
            customView.findViewById(R.id.common).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) customView.findViewById(R.id.common)).setImageResource(R.drawable.menu_add_camera);
            customView.findViewById(R.id.common).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.onOptionsItemClick(0);
                }
            });
        }
    }

    private void initCameraWifiConnTimer() {
        boolean isDevMode = GlobalConfig.IS_DEV_MODE;
    }

    /**
     * 从语言设置进入时，显示间断录像提示
     */
    private void initDiscontinuousRecordingTip() {
        // Runs only when the fragment arguments carry "from" = "language" and a device is
        // connected. The handler created here is reused by showContinuousRecordingTip.
        if (getArguments() == null) {
            return;
        }
        String from = getArguments().getString("from");
        if (!"language".equals(from)) {
            return;
        }
        Device connectedDev = AppLib.getInstance().devMgr.getCurConnectDev();
        if (connectedDev == null) {
            return;
        }
        continuousRecordingHandler = new PlaybackContinuousRecordingHandler(activity, connectedDev, null);
        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_CONTINUOUS_RECORDING, 200);
    }

    private void initDownloadListener() {
        // Each callback only forwards its FileLoadInfo to uiHandler, so row updates happen in
        // handleMessage. onStart is ignored.
        fileDownListener = new FileDownloadListener() {

            @Override
            public void onStart(FileLoadInfo info) {
            }

            @Override
            public void onDownloadSizeChanged(FileLoadInfo info) {
                uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_PROGRESS, info));
            }

            @Override
            public void onFinish(FileLoadInfo info) {
                uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_FINISH, info));
            }

            @Override
            public void onCanceled(FileLoadInfo info) {
                uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_CANCEL, info));
            }

            @Override
            public void onDownError(FileLoadInfo info) {
                uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_ERROR, info));
            }

        };
    }

    private void initListener() {
        // One listener serves all three banners, distinguishing them by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.devices_double_cameras_link_tip_ly:
                        isUserClickLinkTipView = true;
                        mActivity.startDoubleCamerasLinkHelpIntent();
                        break;
                    case R.id.devices_enable_sim_rl:
                        isUserClickSimEnableTipView = true;
                        List<Device> devlist = devMgr.getDevNedEnbSimList();
                        // One device needing SIM activation goes straight to its enable screen,
                        // several go to the mine tab, and none does nothing.
                        if (devlist.size() == 1) {
                            mActivity.startSimEnableIntent(devlist.get(0));
                        } else if (devlist.size() > 1) {
                            mActivity.startMineFramentForSimEnable();
                        }
                        break;
                    case R.id.devices_authority_user_rl:
                        showAuthorityConfirmDlg();
                        break;
                    default:
                        break;
                }
            }
        };
        doubleCamerasLinkTipView.setOnClickListener(listener);
        devSimNedEnableTipView.setOnClickListener(listener);
        g4DevNedAuthorityTipView.setOnClickListener(listener);
    }


    private void initShareTimeTv() {
    }

    private void initView() {
        devsListView = (ListView) rootView.findViewById(R.id.devices_list);
        doubleCamerasLinkTipView = rootView.findViewById(R.id.devices_double_cameras_link_tip_ly);
        devSimNedEnableTipView = rootView.findViewById(R.id.devices_enable_sim_rl);
        g4DevNedAuthorityTipView = rootView.findViewById(R.id.devices_authority_user_rl);
        nedAuthorityTv = (TextView) rootView.findViewById(R.id.remote_authority_tv);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeLayout.setOnRefreshListener(this);
        // All four refresh colours are the theme colour.
        swipeLayout.setColorScheme(R.color.comm_theme_color, R.color.comm_theme_color, R.color.comm_theme_color, R.color.comm_theme_color);
    }

    private void intoShareView(Device dev) {
        // Any open share dialog is closed first, so only one exists at a time.
        if (shareDlg != null && shareDlg.isShowing()) {
            shareDlg.dismiss();
            shareDlg = null;
        }
        final Device connectDev = dev.getCurConnectDev();
        // The dialog opens directly only when the current operating device is connected, the phone
        // is on the connected device's Wi-Fi and the device is data-directional. Otherwise
        // internet activation runs first.
        if (connectDev == null || !connectDev.isConnected || !netMgr.isCameraWifiConnected(devMgr.getCurConnectDev())
                || !connectDev.isDataDirectional()) {
            NetworkConnectListener listener = new NetworkConnectListener() {

                @Override
                public void onConnectResult(boolean isSuccess, boolean cancel) {
                    // On failure the screen is finished and a toast is shown, and on success the
                    // share dialog opens.
                    if (!isSuccess) {
                        finish();
                        VToast.makeShort(R.string.comm_msg_net_connected_fail);
                    } else {
                        shareDlg = new ShareCameraDialog(mActivity, dev);
                        shareDlg.show();
                    }
                }

                @Override
                public boolean onPreConn(boolean isNeedConnect, boolean calCancel) {
                    if (isNeedConnect) {
                        shareDlg = new ShareCameraDialog(mActivity, dev);
                        shareDlg.show();
                    }
                    return isNeedConnect;
                }

                @Override
                public void onException(int retcode) {
                }

                @Override
                public boolean onConnecting() {
                    return false;
                }
            };
            NetworkUtils.doInternetActivate(listener);
        } else {
            shareDlg = new ShareCameraDialog(mActivity, dev);
            shareDlg.show();
        }
    }

    private boolean isSystemConnectDevice() {
        // True if any saved device's BSSID is one the system Wi-Fi path connects to.
        if (devList != null && devList.size() > 0) {
            for (Device dev : devList) {
                if (DeviceConnectUtils.isSystemConnectDevice(dev.bssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void listviewSetEmptyView() {
        // The roadeyes build uses its own empty view, whose button opens the add-device intro.
        // Other builds use the plain empty view.
        if (GlobalConfig.isRoadEyesVersion()) {
            rootView.findViewById(R.id.empty_roadeyes).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.empty).setVisibility(View.GONE);
            devsListView.setEmptyView(rootView.findViewById(R.id.empty_roadeyes));
            rootView.findViewById(R.id.into_intor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, AddDeviceIntroActivityRE.class);
                    startActivity(intent);
                }
            });

        } else {
            rootView.findViewById(R.id.empty_roadeyes).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
            devsListView.setEmptyView(rootView.findViewById(R.id.empty));
        }

    }

    private void onDownCancel(FileLoadInfo info) {
        // Only rows of the currently connected device are touched. A cell matches by local path,
        // and it is unchecked with progress −1, meaning no progress shown.
        if (devMgr == null) {
            return;
        }
        Device device = devMgr.getCurConnectDev();
        if (device == null) {
            return;
        }

        for (ViewHolder holder : devAdapter.cacheViews) {
            if (!device.equals(holder.dev)) {
                continue;
            }
            Iterator<Holder> i = holder.fileAdapter.cacheViews.iterator();
            while (i.hasNext()) {
                Holder h = i.next();
                if (!info.localPath.equals(h.file.localUrl)) {
                    continue;
                }
                h.file.isCheck = false;
                h.progress.setProgress(-1);
            }
        }
        VToast.makeShort(MessageFormat.format(getStrings(R.string.download_msg_cancel_down_success), FileUtils
                .getFileName(info.localPath)));
    }

    private void onDownError(FileLoadInfo info) {
        // With no connected device, the last-login device is used to find rows and no toast is
        // shown. The error toast appears only while a device is connected.
        if (devMgr == null) {
            return;
        }
        Device device = devMgr.getCurConnectDev();
        if (device == null) {
            for (Device dev : devMgr.getDevs()) {
                if (dev.isLastLogin) {
                    device = dev;
                    break;
                }
            }
        } else {
            String msgPrefix = MessageFormat.format(getStrings(R.string.download_msg_fiel_down_error), FileUtils.getFileName(info.localPath));
            VToast.makeShort(msgPrefix);
        }
        if (device == null) {
            return;
        }

        for (ViewHolder holder : devAdapter.cacheViews) {
            if (!device.equals(holder.dev)) {
                continue;
            }
            Iterator<Holder> i = holder.fileAdapter.cacheViews.iterator();
            while (i.hasNext()) {
                Holder h = i.next();
                if (h.file != null && !info.localPath.equals(h.file.localUrl)) {
                    continue;
                }
                h.file.isCheck = false;
                h.progress.setProgress(-1);
            }
        }
    }

    /**
     * Marks the file finished in each matching card's fileList. The rebind then draws it with
     * progress 100.
     */
    private void onDownFinish(FileLoadInfo info) {
        if (devMgr == null) {
            return;
        }
        Device dev = devMgr.getCurConnectDev();
        if (dev == null) {
            return;
        }

        for (ViewHolder holder : devAdapter.cacheViews) {
            if (!dev.equals(holder.dev)) {
                continue;
            }
            holder.fileAdapter.setFileDownFinishLocalUrl(info.localPath);
            holder.fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Progress goes to every thumbnail cell of the connected device's rows whose file path matches
     * the FileLoadInfo.
     */
    private void onDownProgress(FileLoadInfo info) {
        if (devMgr == null || info == null) {
            return;
        }
        Device dev = devMgr.getCurConnectDev();
        if (dev == null) {
            return;
        }

        for (ViewHolder holder : devAdapter.cacheViews) {
            if (!dev.equals(holder.dev)) {
                continue;
            }
            Iterator<Holder> i = holder.fileAdapter.cacheViews.iterator();
            while (i.hasNext()) {
                Holder h = i.next();
                if (h.file != null && !info.localPath.equals(h.file.localUrl)) {
                    continue;
                }
                h.progress.setProgress(info.getProgress());
            }
        }
    }

    /**
     * 点击播放按钮连接设备，需要先获取定位权限
     *
     * @param holder
     */
    private void playDevice(final ViewHolder holder) {
        // Refused while another connect is in flight, or for a device flagged illegal.
        if (isLoadingVideo) {
            VLog.d(TAG, "playDevice isLoadingVideo:" + isLoadingVideo);
            VToast.makeLong(R.string.camera_connecting);
            return;
        }
        if (!holder.dev.isLegal) {
            VToast.makeLong(R.string.device_msg_login_illegal);
            return;
        }
        // Remembers which device opens full screen once the live switch succeeds, and resets the
        // login level and the first-added flag before connecting.
        fullScreenDev = holder.dev;
        holder.dev.loginLevel = 0;
        holder.dev.isFirstAdded = false;
        VoidAction callback = () -> {
            PermissionUtils.requestLocationPermission((FragmentActivity) activity, () -> {
                doConnectDevice(holder.dev);
            });
        };
        // The location permission request is wrapped in a callback. If the permission is missing
        // on a non-Google build, an explanation dialog runs first and invokes that callback.
        if (XXPermissions.isGranted(activity, PermissionUtils.locationPermissions) || GlobalConfig.isGooglePublish) {
            callback.invoke();
        } else {
            RequestPermissionBeforeDlg.showPermissionDialog(activity, 2, callback);
        }
    }

    /**
     * fragment不在前台显示，停止播放
     */
    private void playerDidDisapper() {
        VLog.v(TAG, "playerDidDisapper");
        if (mpLib != null) {
            // A pending surface rebind is removed so it cannot restart playback after the stop.
            // The surface is detached only when the tab itself is not visible.
            uiHandler.removeMessages(PLAY_SURFACE_REINIT);
            if (!visible) {
                setPlayDevSurfaceVisibility(curPlayDev, false);
            }
            mpLib.stop();
        }
    }

    private void playerDidVisable() {
        VLog.v(TAG, "playerDidVisable isNeedPlay:" + isNeedPlay + " isShowing:" + visible);
        // Resumes only when a replay is pending (isNeedPlay), a device is playing and the tab is
        // visible. The pending flag is cleared afterwards.
        if (!isNeedPlay || curPlayDev == null || !visible) {
            return;
        }
        ViewHolder holder = getPlayHolder();
        if (holder != null && holder.surfaceLay.indexOfChild(holder.surfaceView) == -1) {
            VLog.v(TAG, "addView2 playHolder surfaceView:" + holder.surfaceView);
            holder.surfaceLay.addView(holder.surfaceView);
        }
        VLog.v(TAG, "playerDidVisable playHolder position = " + (holder != null ? holder.position : -1));
        intoPlayView(curPlayDev, holder != null ? holder.surfaceView : null);
        isNeedPlay = false;
    }

    @SuppressLint("StaticFieldLeak")
    private void refreshFileList(final Device dev, final FileThumbAdapter fthumbAdapter, final ViewHolder holder) {
        // Loads the card's thumbnails off the main thread. Images of the device's album are merged
        // with the slave's album when VAlbum.isContain accepts its id, then sorted.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, List<VBaseFile>>() {

            @Override
            protected List<VBaseFile> doInBackground(Object[] params) {
                List<VBaseFile> images = new ArrayList<VBaseFile>();
                if (dev != null) {
                    Device curDev = dev.getCurConnectDev();
                    Device assDev = curDev.getSlaveDev();
                    int id = 0;
                    if (assDev != null) {
                        id = VAlbum.getIdByDevice(assDev);
                    }
                    images.addAll(resMgr.imageDao.queryAllByAlbumId(VAlbum.getIdByDevice(dev), false));
                    if (VAlbum.isContain(id, true)) {
                        VLog.v(TAG, "imageDao.queryAllByAlbumId associateDev");
                        images.addAll(resMgr.imageDao.queryAllByAlbumId(id, false));
                    }
                    Collections.sort(images);
                    // Lists of 12 or more images are cut to the first 11. For example, 15 sorted
                    // images keep 11, and FileThumbAdapter then appends the "more" cell as the
                    // 12th.
                    if (images.size() >= 12) {
                        List<VBaseFile> subImgs = new ArrayList<>(images.subList(0, 11));
                        images.clear();
                        images.addAll(subImgs);
                    }
                }
                return images;
            }

            @Override
            protected void onPostExecute(List<VBaseFile> result) {
                // Replacing the list and rebinding happen on the UI thread, and the rebind re-adds
                // the "more" sentinel.
                holder.fileList.clear();
                holder.fileList.addAll(result);
                fthumbAdapter.notifyDataSetChanged(holder);
            }
        });
    }

    private void setPlayDevSurfaceVisibility(Device dev, boolean visibility) {

        // Rows match by identity. Adding checks indexOfChild first, so the same surface is never
        // added twice.
        if (dev == null) {
            return;
        }
        for (ViewHolder holder : devAdapter.cacheViews) {
            VLog.v(TAG, "holder:" + holder + ":holder.dev=" + holder.dev.bssid);
            if (dev == holder.dev) {
                if (visibility) {
                    if (holder.surfaceLay.indexOfChild(holder.surfaceView) == -1) {
                        VLog.v(TAG, "add1 surfaceView:" + holder.surfaceView);
                        holder.surfaceLay.addView(holder.surfaceView);
                    }
                } else {
                    if (holder.surfaceLay.indexOfChild(holder.surfaceView) != -1) {
                        holder.surfaceLay.removeView(holder.surfaceView);
                    }
                }
            }
        }
    }

    //显示权限弹窗
    private void showAuthorityConfirmDlg() {
        // Needs both a connected device and a logged-in user. The device is flagged so its
        // authority tip is treated as handled.
        final Device curDev = devMgr.getCurConnectDev();
        if (curDev == null) {
            return;
        }
        final User account = AppLib.getInstance().userMgr.getUser();
        if (account == null || !account.isLogon) {
            return;
        }
        curDev.isUserClick4GAuthorityTip = true;
        String content = getStrings(R.string.g4_dev_authority_confirm_tip);
        final InfoSimpleDlg confirmDlg = new InfoSimpleDlg(mActivity, content, 1);
        confirmDlg.setConfirmBtnText(getStrings(R.string.g4_dev_authority_right_now_btn));
        confirmDlg.setCancelBtnText(getStrings(R.string.g4_dev_authority_next_time_btn));
        // Confirming stores a local operation of type 1 and an authority record for this user,
        // then refreshes the banners. Cancelling only refreshes the banners.
        confirmDlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalSaveUserOptBean localSaveUserOptBean = new LocalSaveUserOptBean(account.serverUserId, curDev
                        .devUuid, 1, false);
                VLog.d(TAG, " setConfirmListener localSaveUserOptBean:" + localSaveUserOptBean.toString());
                AppLib.getInstance().vodService.insertLocalSaveOptBean(localSaveUserOptBean);
                DevUserAuthorityModel userAuth = new DevUserAuthorityModel(curDev.devUuid, account.serverUserId,
                        account.nickName);
                vodService.insertDevUserAuthRe(userAuth);
                VToast.makeLong(R.string.g4_dev_authority_succ);
                confirmDlg.dismiss();
                updateLinkTipViewVisibility();
            }
        });
        confirmDlg.setCancelCallBack(new VCallBack() {
            @Override
            public Object callBack(Object arg) {
                VLog.v(TAG, "setCancleCallBack updateLinkTipViewVisibility");
                updateLinkTipViewVisibility();
                return null;
            }
        });
        confirmDlg.show();
    }

    /**
     * 启动自动连接设备的计时器
     */
    private void startConnDevTask() {
        // Only one task at a time. It runs every 10 s, and after each 120 s (12 ticks) it stops
        // itself if the app is in the background, otherwise it resets its counter.
        if (taskTimer != null) {
            return;
        }
        TimerTask task = new TimerTask() {
            long curTimeMills = 0;

            @Override
            public void run() {
                curTimeMills += TASK_TIMER_PERIOD;
                if (curTimeMills >= TIMER_LIVE_TIMEOUT) {
                    if (phoneMgr.statusMgr.isBgRunning()) {
                        stopConnDevTask();
                        return;
                    }
                    curTimeMills = 0;
                }
                // Scans only while the device-list tab is on screen.
                if (mActivity.isActivityShow() && mActivity.isDeviceListTab()) {
                    netMgr.wifiHandler.startScan();
                }
                // taskTimer is rechecked after the 3333 ms wait, so a stop during the wait skips
                // the message. Message 263937 makes msgArrival call tryConnPlaneDev on the UI
                // thread.
                if (taskTimer != null) {
                    TimeUtils.sleep(3333);
                }
                if (taskTimer != null) {
                    devMgr.notifyMessage(263937, null);
                }
            }
        };
        taskTimer = new VTimer("try_conn_dev_timer");
        taskTimer.schedule(task, 0, TASK_TIMER_PERIOD);
        VLog.v(TAG, "start enable timer to try conn plane task");
    }

    private void startFullScrrenLive(Device dev) {
        // Full screen opens only while the host activity is shown.
        if (((AbsActionbarActivity) activity).isActivityShow()) {
            ((AbsActionbarActivity) activity).onMsg(android.R.id.checkbox, dev);
        }
    }

    /**
     * 开启分享计时器
     */
    private void startShareTimeCounter() {
        // Any previous counter is stopped first, so only one timer ever adds duration.
        stopShaTimeCountTimer();
        shareTimeCountTimer = new VTimer("share_time_counter");
        shareTimeCountTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick adds one SHARE_TIME_PERIOD, so 60 ticks add 60 000 ms. The redraw is
                // posted because TimerTask runs on the timer's own thread. A lost camera leaves no
                // connected device to add to.
                Device cur = AppLib.getInstance().devMgr.getCurConnectDev();
                if (cur != null) {
                    cur.vodRelativeDev.shareInfo.shareDurationAdd(1000);
                }
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        devAdapter.notifyDataSetChanged();
                    }
                });

            }
        }, 0, SHARE_TIME_PERIOD);
    }

    /**
     * 停止尝试连接设备的计时器
     */
    private void stopConnDevTask() {
        if (taskTimer != null) {
            taskTimer.cancel();
            taskTimer = null;
        }
    }

    /**
     * 停止分享计时器
     */
    private void stopShaTimeCountTimer() {
        if (shareTimeCountTimer != null) {
            shareTimeCountTimer.cancel();
            shareTimeCountTimer = null;
        }
    }

    /**
     * 切换双摄设备
     */
    private void switchDoubleDevPlay(ViewHolder holder) {
        // Switching needs a playing device. The wait overlay stays until hideSwitchWaitView runs
        // after a player event or a connect result.
        if (holder.dev.isSupportSwitch()) {
            if (curPlayDev != null) {
                holder.switchWaitView.setVisibility(View.VISIBLE);
                holder.dev.getCurOprDev().associatDevSwitchDev();
            }
        } else {
            VToast.makeLong(R.string.double_camera_not_support_switch);
        }
    }

    /**
     * 再次尝试自动连接当前wifi对应的设备
     */
    private void tryAgainAutoConnect() {
        // Only a valid current Wi-Fi is used. A known device on that BSSID is connected directly
        // unless already connected, and an unknown BSSID goes to ConnectDeviceAsyncTask.
        WifiHandler.VWifi vWifi = netMgr.wifiHandler.getCurrentConnectWifiInfo();
        if (vWifi == null) {
            VLog.v(TAG, "没有找到当前连接的wifi info");
            return;
        }
        if (!WifiHandler.checkWifiInfoValidate(vWifi)) {
            VLog.v(TAG, "不支持连接这个设备 wifiInfo:" + vWifi);
            return;
        }
        Device vDev = null;
        for (Device dev : showDevList) {
            if (Objects.equals(vWifi.BSSID, dev.bssid)) {
                vDev = dev;
                break;
            }
        }
        if (vDev != null) {
            if (vDev.isConnected) {
                return;
            }
            intoPlayView(vDev, null, true, true);
        } else {
            SystemUtils.asyncTaskExec(new ConnectDeviceAsyncTask(activity, vWifi));
        }
    }

    /**
     * 尝试自动连接WiFi设备
     */
    private void tryConnPlaneDev() {
        // Runs only while the device tab is shown and no connect is in progress. Outside
        // Custom_DOD mode, an already connected device stops it unless that device is the one
        // model string compared in disconnected().
        if (!mActivity.isActivityShow() || !mActivity.isDeviceListTab() || NetworkUtils.isConnecting()) {
            return;
        }
        if (devMgr == null) {
            return;
        }
        Device connectedDev = devMgr.getCurConnectDev();
        if (GlobalConfig.appMode != GlobalConfig.APP_MODE.Custom_DOD && connectedDev != null && connectedDev.isConnected
                && !VerConstant.modeMatchMethod(connectedDev.model).equals("BelteTix X720")) {
            return;
        }
        // Only the first last-login device is examined, since every path through it returns.
        // Without auto-reconnect, the timer is stopped.
        for (Device dev : devList) {
            if (dev == null || !dev.isLastLogin) {
                continue;
            }
            if (!dev.isNeedAutoReConn) {
                stopConnDevTask();
                return;
            }
            if (GlobalConfig.appMode != GlobalConfig.APP_MODE.Custom_DOD && !VerConstant.modeMatchMethod(dev.model).equals("BelteTix X720")) {
                return;
            }
            List<WifiHandler.VWifi> wifis = netMgr.wifiHandler.getNearbyWifis();
            boolean isFind = false;
            for (WifiHandler.VWifi wifi : wifis) {
                if (dev.bssid.equals(wifi.BSSID)) {
                    isFind = true;
                    break;
                }
            }

            // Seeing the device's BSSID nearby raises its login level to 2, and no connection is
            // started here.
            if (isFind) {
                dev.loginLevel = 2;
            }
            return;
        }
    }

    /**
     * Recomputes the three banners: dual-camera link, SIM activation and 4G authority. A banner
     * the user already tapped stays hidden.
     */
    private void updateLinkTipViewVisibility() {
        try {
            if (devMgr == null) {
                return;
            }
            if (isUserClickLinkTipView || !devMgr.isDevsSupportAssociated(showDevList)) {
                doubleCamerasLinkTipView.setVisibility(View.GONE);
            } else {
                doubleCamerasLinkTipView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        if (isUserClickSimEnableTipView || !devMgr.isHasDevSimNedEnable(showDevList)) {
            devSimNedEnableTipView.setVisibility(View.GONE);
        } else {
            devSimNedEnableTipView.setVisibility(View.VISIBLE);
        }

        User user = AppLib.getInstance().userMgr.getUser();
        // The authority banner needs a logged-in user and the manager's request for it, and its
        // text names the connected device's display SSID.
        if (!devMgr.isCurConnectDevNedShowAuthorityDlg() || user == null || !user.isLogon) {
            g4DevNedAuthorityTipView.setVisibility(View.GONE);
        } else {
            Device dev = devMgr.getCurConnectDev();
            String showTip = mActivity.getString(R.string.g4_dev_ned_authority_user_tip, dev != null ? VerConstant.getShowWifiName(dev.ssid, dev) : "");
            g4DevNedAuthorityTipView.setVisibility(View.VISIBLE);
            nedAuthorityTv.setText(showTip);
        }
    }

    private void watiDlgUpateText() {
        // Called from the background polling in doRemoteLink, so the text update is posted to the
        // UI thread.
        mActivity.runOnUi(() -> {
            waitDlg.updateText(getStrings(R.string.remote_camera_awake_link_tip));
        });
    }

    @Override
    public View getCustomView() {
        return customView;
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VLog.d(TAG, "---------------onCreateView-----------------");
        // initActionBar runs before mActivity is assigned and reads only getActivity() and
        // showDevList, which is still empty here.
        super.onCreateView(inflater, container, savedInstanceState);
        initActionBar();
        mActivity = (MainActivity) activity;
        colorTheme = getRes().getColor(R.color.comm_text_color_blue);
        colorBlack = getRes().getColor(R.color.comm_text_color_black);
        rootView = VViewInflate.inflate(R.layout.device_fragment_camera_layout, null);
        setVisibility(true);
        setRootView(rootView);

        devMgr = AppLib.getInstance().devMgr;
        resMgr = AppLib.getInstance().localResMgr;
        downMgr = resMgr.downMgr;
        vodService = AppLib.getInstance().vodService;
        devList = new ArrayList<>();
        devList.addAll(devMgr.getDevs());
        // The first showable device starts expanded.
        expandDev = getFirstShowInlist();
        DisplayMetrics displayMetrics = getRes().getDisplayMetrics();
        int smallWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        itemSpace = getRes().getDimensionPixelSize(R.dimen.album_file_item_vertical_spacing);
        // Full-width grid with five cells per row. The 20 dp covers outer padding and 4 ×
        // itemSpace covers the gaps between five cells.
        itemHeight = (smallWidth - DisplayUtils.dip2px(activity, 20) - 4 * itemSpace) / 5;

        initView();
        initListener();

        devAdapter = new DeviceListAdapter();
        devsListView.setAdapter(devAdapter);

        devsListView.setVerticalScrollBarEnabled(false);
        listviewSetEmptyView();

        // Every numbered message registered here is handled in msgArrival. onDestroy removes them
        // all with unRegister(this) on each manager.
        devMgr.register(262149, this);
        devMgr.register(263937, this);
        devMgr.register(262147, this);
        devMgr.register(264193, this);
        devMgr.register(264451, this);
        devMgr.register(265217, this);
        devMgr.register(262148, this);
        devMgr.register(265218, this);
        devMgr.register(265473, this);
        devMgr.register(265220, this);
        devMgr.register(265221, this);
        devMgr.register(262152, this);
        devMgr.register(1114114, this);
        devMgr.register(1114115, this);
        devMgr.register(17825809, this);
        vodService.register(1114117, this);
        vodService.register(264705, this);
        vodService.register(17825812, this);
        phoneMgr.register(131587, this);
        phoneMgr.register(131075, this);
        phoneMgr.register(131074, this);
        phoneMgr.register(131330, this);
        resMgr.register(197635, this);
        resMgr.register(197892, this);
        resMgr.register(197633, this);
        resMgr.register(197634, this);
        netMgr.registerNetworkSwitchListener(this);

        // 监听定位数据的获取
        AppLib.getInstance().trackMgr.register(720898, this);
        AppLib.getInstance().trackMgr.register(720897, this);
        AppLib.getInstance().configMgr.register(393473, this);
        AppLib.getInstance().alarmMgr.register(327936, this);
        initDownloadListener();
        // Adding uiHandler to the player's EventHandler is what delivers EVENT_VIDEO_OUT and
        // EVENT_ERROR to handleMessage.
        EventHandler.getInstance().addHandler(uiHandler);
        devMgr.firstListener = this;
        initMediaPlayer();
        initCameraWifiConnTimer();
        // The callback set through setCallBack is invoked once, with null, after the view is
        // built.
        if (callBack != null) {
            callBack.callBack(null);
        }
        initDiscontinuousRecordingTip();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the thumbnail tasks, all registrations, both timers and the player. Handler
        // messages are cleared last, so no delayed PLAY_* message runs against a destroyed player.
        VItemTask.destroyTaskGroup(itemTaskGroupName);
        phoneMgr.unRegister(this);
        devMgr.unRegister(this);
        vodService.unRegister(this);
        devMgr.firstListener = null;
        resMgr.unRegister(this);
        netMgr.unRegisterNetworkSwitchListener(this);
        downMgr.unRegisterListener(fileDownListener);
        AppLib.getInstance().trackMgr.unRegister(this);
        AppLib.getInstance().configMgr.unRegister(this);
        AppLib.getInstance().alarmMgr.unRegister(this);
        stopShaTimeCountTimer();
        stopConnDevTask();
        if (mpLib != null) {
            mpLib.destory();
            mpLib = null;
        }
        EventHandler.getInstance().removeHandler(uiHandler);
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.destroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The continuous-recording handler is released with the view, but the field keeps its
        // reference.
        if (continuousRecordingHandler != null)
            continuousRecordingHandler.destroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Download callbacks stop and the player stops while paused. onResume re-registers the
        // listener.
        downMgr.unRegisterListener(fileDownListener);
        playerDidDisapper();
    }

    @Override
    public void onRefresh() {
        // The scan runs on its own thread and the refresh spinner is cleared at once, so the list
        // refreshes only when later messages arrive.
        new VRunnable("wifiHandler_startScan") {
            @Override
            public void vrun() {
                netMgr.wifiHandler.startScan();
            }
        }.start();
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the list. While visible, it also restarts the share timer if the
        // connected device is sharing, refreshes the banners and resumes any pending playback.
        if (isFirstUsed) {
            isFirstUsed = false;
            devMgr.notifyMessage(263937, null);
        }
        downMgr.registerListener(fileDownListener);
        refreshDeviceList();
        if (visible) {
            if (AppLib.getInstance().devMgr.getCurConnectDev() != null && AppLib.getInstance().devMgr.getCurConnectDev().isConnected
                    && AppLib.getInstance().devMgr.getCurConnectDev().vodRelativeDev.isSharing()) {
                startShareTimeCounter();
            }
            updateLinkTipViewVisibility();
            isOnresumePlay = true;
            playerDidVisable();
        }
        // In system-Wi-Fi connection mode, the fragment also tries to connect the device on the
        // current Wi-Fi, but only while the user can see it.
        if ((DeviceConnectUtils.unsupportedHandlerWIFIApi() || isSystemConnectDevice()) && getUserVisibleHint()) {
            tryAgainAutoConnect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        downMgr.unRegisterListener(fileDownListener);
    }

    @Override
    public void connected(final Device connectDev) {
        // Any auto-connect polling stops. On the UI thread, the handshake service starts and
        // curPlayDev becomes the connected device if one of its rows is cached.
        stopConnDevTask();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShakeHandsService.startShakeHandsService(mActivity);
                for (ViewHolder holder : devAdapter.cacheViews) {
                    if (!connectDev.equals(holder.dev)) {
                        continue;
                    }
                    curPlayDev = connectDev;
                    holder.coverImg.setVisibility(View.VISIBLE);
                    devAdapter.doShowGuide(holder);
                }
                if (isAutoPalyWhenViewRefresh) {
                    devAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void disconnected(final Device disconnectDev) {
        // If the device that dropped is the one playing, the player stops and curPlayDev is
        // cleared.
        if (curPlayDev != null && disconnectDev != null && curPlayDev.equals(disconnectDev)) {
            if (mpLib != null) {
                mpLib.stop();
            }
            curPlayDev = null;
        }
        // Auto-reconnect polling restarts only for devices that allow it and match the one model
        // string, and only when no other connect is in progress.
        if (disconnectDev != null && disconnectDev.isNeedAutoReConn
                && disconnectDev.model != null && VerConstant.modeMatchMethod(disconnectDev.model).equals("BelteTix X720")) {
            if (!NetworkUtils.isConnecting()) {
                startConnDevTask();
            }
        }

        if (mActivity != null) {
            // On the UI thread the handshake service stops, and the dropped device's rows show
            // their cover, refresh their GPS text and hide the guide.
            mActivity.enableAutoGrivate(false, false);
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    ShakeHandsService.stopShakeHandsService(mActivity);
                    for (ViewHolder holder : devAdapter.cacheViews) {
                        if (!disconnectDev.equals(holder.dev)) {
                            continue;
                        }
                        holder.coverImg.setVisibility(View.VISIBLE);
                        holder.gpsStateText.setText(TrackService.getGpsStatus(disconnectDev));
                        devAdapter.doForceHideGuideView(holder);
                    }
                }
            });
        }
        updateLinkTipViewVisibility();

    }

    /**
     * 设备连接结果回调，成功后开始播放
     */
    private class ConfirmCallBack implements DlgCallBack {

        /**
         * The device whose connect result is awaited. It may become the slave when the callback
         * retries with the other camera.
         */
        private Device dev;
        private SurfaceView surfaceView;
        /**
         * When true, startLiveSwitch retries a failed live switch once after 500 ms.
         */
        private boolean isForceSendLive;

        public ConfirmCallBack(Device dev, SurfaceView surfaceView, boolean isForceSendLive) {
            this.dev = dev;
            this.surfaceView = surfaceView;
            this.isForceSendLive = isForceSendLive;
        }

        /**
         * Returns true when the attempt is over and the caller should toast, or false when it has
         * already started a retry with the slave camera. 65794 opens the password screen.
         */
        boolean handleConnectResult(int errno, boolean isShowToast) {
            hideSwitchWaitView();
            for (ViewHolder holder : devAdapter.cacheViews) {
                if (!dev.equals(holder.dev)) {
                    continue;
                }
                holder.coverImg.setVisibility(View.VISIBLE);
                devAdapter.doForceHideGuideView(holder);
            }
            mpLib.stop();
            if (errno == 65794) {
                // 密码错误
                Intent intent = new Intent(mActivity, PwdInputActivity.class);
                intent.putExtra("extra_uuid", dev.devUuid);
                intent.putExtra("extra_bssid", dev.bssid);
                intent.putExtra("key_into_view", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (isShowToast && dev.isAssociated() && !dev.associationdevList.isEmpty()) {
                Device subDev = dev.getSlaveDev();
                boolean isFind = false;
                List<WifiHandler.VWifi> wifis = netMgr.wifiHandler.getNearbyWifis();
                for (WifiHandler.VWifi wifi : wifis) {
                    if (wifi.BSSID.equals(subDev.bssid) || wifi.SSID.equals(subDev.ssid)) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    subDev.setIpAddr(NetworkContast.VYOU_DFT_IPADDR);
                    try {
                        subDev.reInitTransportLayout(Device.CMD_TP);
                    } catch (TransportUnInitiallizedException e) {
                        e.printStackTrace();
                    }
                    dev.setCurOprDev(subDev);
                    subDev.setCurOprDev(subDev);
                    DlgCallBack cb = new ConfirmCallBack(subDev, surfaceView, true);
                    NetworkUtils.doNetworkActivate(mActivity, subDev, cb, false, true);
                    return false;
                } else {
                    // The slave is not nearby, so a fresh scan is started and the attempt ends.
                    new VRunnable("startScan") {
                        @Override
                        public void vrun() {
                            netMgr.wifiHandler.startScan();
                        }
                    }.start();
                    return true;
                }
            }
            return true;
        }

        @Override
        public boolean numCallBack(Object arg, boolean isShowToast) {
            // A result arriving after the fragment is hidden only clears the loading flag.
            if (!isVisible()) {
                isLoadingVideo = false;
                return true;
            }
            int errno = (Integer) arg;
            VLog.v(TAG, "CamerasFragment.ConfirmCallBack.numCallBack " + Integer.toHexString(errno) + " " + isShowToast);
            // On success isLoadingVideo stays set until startLiveSwitch's doPost clears it, which
            // blocks a second connect meanwhile.
            if (errno == 0) {
                startLiveSwitch(isShowToast);
            } else {
                boolean isFinish;
                try {
                    isFinish = handleConnectResult(errno, isShowToast);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    return true;
                } finally {
                    isLoadingVideo = false;
                    isClickFullScreenBtn = false;
                }
                if (isFinish && isShowToast) {
                    String msg = getStrings(R.string.device_network_conncet_failed);
                    // 131334 and values above 65808 pick their own messages, and 65796 also opens
                    // the Wi-Fi settings dialog. In debug-print mode the code is appended in hex,
                    // so 65797 shows as "(0x10005)".
                    if (errno == 131334) {
                        msg = getStrings(R.string.device_msg_login_over_num);
                    } else if (errno == 65796) {
                        DeviceConnectUtils.showSettingWiFiDialog(getContext(), null, dev);
                    } else if (errno > 65808) {
                        msg = getStrings(R.string.device_conncet_failed);
                    }
                    VToast.makeShort(GlobalConfig.IS_PRINTF_VLOG_MODE
                            ? msg + "(0x" + Integer.toHexString(errno) + ")" : msg);
                }
            }
            return true;
        }

        @Override
        public void isCancel() {
        }

        void startLiveSwitch(boolean isShowToast) {
            new VTask<Object, Boolean>() {
                @Override
                protected Boolean doBackground(Object arg) {
                    // Asks the operating device to switch to live mode. A forced callback tries
                    // once more after 500 ms.
                    boolean res = AppLib.getInstance().liveMgr.playbaclLiveSwitch(dev.getCurOprDev(), 1, "");
                    if (!res && isForceSendLive) {
                        TimeUtils.sleep(500);
                        res = AppLib.getInstance().liveMgr.playbaclLiveSwitch(dev.getCurOprDev(), 1, "");
                    }
                    return res;
                }

                @Override
                protected void doPost(Boolean arg) {
                    try {
                        // The surface is taken from the row currently attached for this device,
                        // because the row captured at connect time may have been recycled.
                        for (ViewHolder temp : devAdapter.cacheViews) {
                            if (temp.dev == dev && temp.rootView.getParent() != null) {
                                surfaceView = temp.surfaceView;
                                break;
                            }
                        }
                        if (surfaceView != null) {
                            mpLib.updateSurfaceView(surfaceView);
                        }
                        // An associated child maps back to its parent, so the list keeps treating
                        // the parent card as playing.
                        curPlayDev = dev.isAssociaChildSelf() ? dev.getParentDev() : dev;
                        if (isClickFullScreenBtn && fullScreenDev != null) {
                            isClickFullScreenBtn = false;
                            isLoadingVideo = false;
                            // Full screen opens only if the continuous-recording tip did not need
                            // to be shown first.
                            if (!showContinuousRecordingTip(dev)) {
                                startFullScrrenLive(fullScreenDev);
                                fullScreenDev = null;
                            }
                        }
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    } finally {
                        isClickFullScreenBtn = false;
                        isLoadingVideo = false;
                        hideSwitchWaitView();
                        devAdapter.notifyDataSetChanged();
                    }

                }
            };
            // When several length units are supported, the unit setting is synced to the device in
            // the background after a connect.
            if (GlobalConfig.isSupportMulticLengthUnit()) {
                AsyncTask loadInfoTask = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        VLog.v(TAG, "devMgr.synUnit2Device(dev);");
                        devMgr.synUnit2Device(dev);
                        return null;
                    }
                };
                SystemUtils.asyncTaskExec(loadInfoTask);
            }
        }
    }



    protected void initMediaPlayer() {
        // Creates the shared player with no surface yet. The surface is supplied later through
        // updateSurfaceView.
        mpLib = MediaPlayerFactory.getMediaPlayerLib(null, mActivity, 16, true);
    }

    /**
     * 进入播放视频的界面
     *
     * @param dev         设备
     * @param surfaceView 显示视频的view
     */
    private synchronized void intoPlayView(Device dev, SurfaceView surfaceView) {
        // Uses the device's current operating device and allows the forced live retry.
        intoPlayView(dev, surfaceView, false, true);
    }

    final synchronized void intoPlayView(Device dev, SurfaceView surfaceView, boolean isAutoTry,
                                         boolean isForceSendLive) {
        if (dev == null) {
            VLog.v(TAG, "dev == null");
            return;
        }
        if (isLoadingVideo) {
            VLog.d(TAG, "intoPlayView isLoadingVideo:" + isLoadingVideo);
            VToast.makeLong(R.string.camera_connecting);
            return;
        }

        // The flag is set before activation starts, so a second tap during the connect is refused.
        // The early exit below clears it again.
        isLoadingVideo = true;
        setPlayDevSurfaceVisibility(dev, true);
        // In system-Wi-Fi mode the phone must already be on this camera's network, otherwise the
        // user is sent to Wi-Fi settings.
        if (DeviceConnectUtils.isSystemConnectDevice(dev.bssid) && !AppLib.getInstance().phoneMgr.netMgr.wifiHandler.isConnectedWifi2Camera(dev.bssid, dev.macAddr)) {
            DeviceConnectUtils.showSettingWiFiDialog(getContext(), "", dev);
            isLoadingVideo = false;
            return;
        }
        // isAutoTry connects to the given device itself, otherwise to its current operating
        // device. The callback receives the same device.
        DlgCallBack cb = new ConfirmCallBack(isAutoTry ? dev : dev.getCurConnectDev(), surfaceView, isForceSendLive);
        NetworkUtils.doNetworkActivate(mActivity, isAutoTry ? dev : dev.getCurConnectDev(), cb, false, true);
    }

    @Override
    public boolean msgArrival(int msgId, final Object obj) {
        // Most cases post work to the UI thread, because messages can arrive from manager threads.
        // Every case returns false.
        switch (msgId) {
            case 131074:
                // The list is refreshed only when the screen-lock info says the phone is not in
                // the background.
                if (!((VScreenLockInfo) obj).isPhoneBg()) {
                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                        @Override
                        public void run() {
                            devAdapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            case 131075:
                // A true payload restarts auto-connect polling when the last-login device allows
                // reconnecting and matches the model string.
                if ((Boolean) obj) {
                    Device lastLoginDev = devMgr.getLastLoginDev();
                    if (lastLoginDev != null && lastLoginDev.isNeedAutoReConn
                            && VerConstant.modeMatchMethod(lastLoginDev.model).equals("BelteTix X720")) {
                        startConnDevTask();
                    }
                }
                break;
            case 131330: {
                // The cover path is stored in the database and in the first matching device of
                // both lists. "cover_aa:bb" gives BSSID "aa:bb".
                VFaceImageInfo bizInfo = (VFaceImageInfo) obj;
                if (bizInfo != null && bizInfo.tag.startsWith("cover_")) {
                    String bssid = bizInfo.tag.replace("cover_", "");
                    devMgr.devDao.updateCoverPathByBssid(bssid, bizInfo.imagePath);
                    for (Device dev : devList) {
                        if (bssid.equals(dev.bssid)) {
                            dev.coverImgPath = bizInfo.imagePath;
                            break;
                        }
                    }
                    for (Device dev : devMgr.getDevs()) {
                        if (bssid.equals(dev.bssid)) {
                            dev.coverImgPath = bizInfo.imagePath;
                            break;
                        }
                    }
                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                        @Override
                        public void run() {
                            devAdapter.notifyDataSetChanged();
                        }
                    });

                }
                break;
            }
            case 131587:
            case 197635:
            case 197892:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        // Recomputes online state from the nearby scan. The adapter refresh runs
                        // only when AntiShakeUtils.debounce(1000) returns false.
                        updateCarDevOnlineStatus(true);
                        if (!AntiShakeUtils.debounce(1000)) {
                            devAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case 197633:
            case 197634:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        // The download spinner of the affected device's rows follows whether its
                        // download has stopped.
                        for (ViewHolder holder : devAdapter.cacheViews) {
                            if (((Device) obj).equals(holder.dev)) {
                                holder.downStatus.setVisibility(!downMgr.isDownloadStop(holder.dev) ? View.VISIBLE : View.GONE);
                            }
                        }
                    }
                });
                break;
            case 262147:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each device's update flag is recomputed between invalidating and
                        // refreshing the adapter.
                        devAdapter.notifyDataSetInvalidated();
                        for (Device dev : devList) {
                            dev.updateStatus = AppLib.getInstance().updateMgr.checkDeviceUpdateable(dev) ? 1 : 0;
                        }
                        devAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 262148:
                disconnected((Device) obj);
                break;
            case 262149:
            case 264705:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        refreshDeviceList();
                    }
                });
                break;
            case 262152:
            case 327936:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        devAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 263937:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        tryConnPlaneDev();
                    }
                });
                break;
            // The device is disconnected first, then a toast reports that another user logged in.
            case 264193:
                AppLib.getInstance().devMgr.deviceDisconnected((Device) obj);
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        VToast.makeShort(R.string.other_user_login_this_exit);
                    }
                });

                break;
            case 264451:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        VToast.makeLong(R.string.device_msg_login_illegal);
                    }
                });

                AppLib.getInstance().devMgr.deviceDisconnected((Device) obj);
                break;
            case 265217:
            case 720898:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        Device curDev = devMgr.getCurConnectDev();
                        for (ViewHolder holder : devAdapter.cacheViews) {
                            if (holder.dev.equals(curDev) && FeatureSupportChecker.isSuporGps(holder.dev)) {
                                // currentRate is divided by 1000 before display, so 36 000 shows
                                // as 36. This only applies to rows of the connected device that
                                // support GPS.
                                holder.driveDial.setDriveSpeed(curDev.currentRate / 1000, true);
                                holder.driveDial.setDriveTotalInfo(curDev.totalTime, curDev.totalMileage);
                                holder.driveDial.setDriveLocation(curDev.lastGpsRmc);
                            }
                        }
                    }
                });

                break;
            case 265218: {
                // Computed on the calling thread. When the number of showable devices differs from
                // what is shown, the list is rebuilt and the surface is re-attached 20 ms after
                // the rebuild; otherwise the list is just refreshed.
                final boolean isListChanged = showDevList.size() > 0
                        && devAdapter.getAllToShowDevList().size() != showDevList.size();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isListChanged) {
                            devAdapter.registerDataSetObserver(new DataSetObserver() {
                                @Override
                                public void onChanged() {
                                    devAdapter.unregisterDataSetObserver(this);
                                    uiHandler.removeMessages(PLAY_VIEW_REINIT);
                                    uiHandler.sendEmptyMessageDelayed(PLAY_VIEW_REINIT, 20);
                                }
                            });
                            refreshDeviceList();
                        } else {
                            devAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            }
            case 265220:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        devAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 265221:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Replays the current device while shown. intoPlayView ignores a null
                        // curPlayDev.
                        if (mActivity.isActivityShow() && visible) {
                            intoPlayView(curPlayDev, null);
                        }
                        devAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 265473:
                // With a true payload, if the playing pair lost its master while the slave stays
                // connected, the operating device is switched when needed and playback resumes on
                // the row's surface.
                if (((Boolean) obj) && curPlayDev != null && curPlayDev.isAssociated() && curPlayDev.associationdevList != null) {
                    Device subDev = curPlayDev.getSlaveDev();
                    if (subDev != null && subDev.isConnected && !curPlayDev.isConnected) {
                        if (!curPlayDev.getCurOprDev().equals(curPlayDev)) {
                            curPlayDev.getCurOprDev().associatDevSwitchDev();
                        }
                        ViewHolder playHolder = getPlayHolder();
                        if (playHolder != null && playHolder.surfaceLay.indexOfChild(playHolder.surfaceView) == -1) {
                            VLog.v(TAG, "addView4 Holder surfaceView:" + playHolder.surfaceView);
                            playHolder.surfaceLay.addView(playHolder.surfaceView);
                        }
                        if (playHolder != null && mActivity.isActivityShow() && visible) {
                            intoPlayView(curPlayDev, playHolder.surfaceView);
                        }
                    }
                }

                break;
            case 393473:
                // The Boolean payload is applied as the auto-download flag to every device and its
                // first associated child, and each device's download state is then updated by
                // downImage.
                if (devMgr.getDevs() != null && devMgr.getDevs().size() > 0) {
                    for (Device dev : devMgr.getDevs()) {
                        Boolean isAutoDown = (Boolean) obj;
                        dev.isAutoDown = isAutoDown;
                        if (dev.isAssociaParentSelf()) {
                            dev.associationdevList.get(0).isAutoDown = isAutoDown;
                        }
                        downImage(dev);
                    }
                    devAdapter.notifyDataSetChanged();
                }
                break;
            case 720897:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Device curDev = devMgr.getCurConnectDev();
                        for (ViewHolder holder : devAdapter.cacheViews) {
                            // Updates the first row of the connected device, and rebuilds the list
                            // if GPS is supported but the drive tab is hidden.
                            if (!holder.dev.equals(curDev)) {
                                continue;
                            }
                            holder.gpsStateText.setText(TrackService.getGpsStatus(curDev));
                            if (FeatureSupportChecker.isSuporGps(holder.dev) && holder.deviceInfoTab.getVisibility() != View.VISIBLE) {
                                devAdapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                });
                break;
            case 1114114: {
                Device dev = (Device) obj;
                // When sharing stops, any open share dialog closes and the duration timer stops.
                // While sharing, the timer restarts.
                if (!dev.vodRelativeDev.isSharing()) {
                    if (shareDlg != null && shareDlg.isShowing()) {
                        shareDlg.dismiss();
                        shareDlg = null;
                    }
                }
                if (dev.vodRelativeDev.isSharing()) {
                    startShareTimeCounter();
                } else {
                    stopShaTimeCountTimer();
                }
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        devAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            case 1114115:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        devAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 1114117:
                VLog.d(TAG, "GlobalMsgID.APP_SHARE_STATE_CHANGE:");
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        devAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 17825809:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        updateLinkTipViewVisibility();
                    }
                });
                break;
            case 17825812:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        devAdapter.notifyDataSetChanged();
                    }
                });
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onCameraWifiConnected(Device dev) {
    }

    @Override
    public void onCameraWifiDisconnected(boolean isConnected) {
        // Only marks the current connected device as not connected, and does not touch views.
        VLog.v(TAG, "onCameraWifiDisconnected");
        if (AppLib.getInstance().devMgr != null && AppLib.getInstance().devMgr.getCurConnectDev() != null) {
            AppLib.getInstance().devMgr.getCurConnectDev().isConnected = false;
        }
    }

    @Override
    public void onInternetConnected(WifiHandler wifiInfo) {
    }

    /**
     * 隐藏双摄切换等待界面
     */
    public void hideSwitchWaitView() {
        // Hides the switch overlay of every cached row that shows curPlayDev.
        for (ViewHolder holder : devAdapter.cacheViews) {
            if (curPlayDev != null && curPlayDev.equals(holder.dev)) {
                holder.switchWaitView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisibility) {
        super.setMenuVisibility(menuVisibility);
    }

    public void queryDevWorkingStatus() {
        // A second call while a query runs is dropped, and afterRun clears the flag when the
        // runnable ends.
        if (isQueryWorkingStatusing) {
            VLog.v(TAG, "queryDevWorkingStatus isQueryWorkingStatusing");
            return;
        }
        isQueryWorkingStatusing = true;
        VRunnable vRunnable = new VRunnable("query_dev_working_status") {

            @Override
            protected void afterRun() {
                isQueryWorkingStatusing = false;
            }

            @Override
            public void vrun() {
                if (netMgr.isInternetConnected()) {
                    List<Device> devs = devMgr.getDevs();
                    VLog.v(TAG, "queryDevWorkingStatus devs = " + devs);
                    for (Device dev : devs) {
                        // Only SIM devices with a UUID are queried, one after another, and only
                        // while internet is available.
                        if (!dev.isSupportSim() || StringUtils.isEmpty(dev.devUuid)) {
                            continue;
                        }
                        vodService.queryRemoteDevLineState(dev.vodRelativeDev, dev.devUuid);
                    }
                } else {
                    VLog.v(TAG, "queryDevWorkingStatus netMgr.isInternetConnected() : false.");
                }
            }
        };
        vRunnable.start();
    }

    public void refreshDeviceList() {
        devAdapter.notifyDataSetInvalidated();
        // The expanded card is reset only when devList was empty before this refill. Going from 0
        // to 3 devices expands the first showable one; otherwise the previous choice is kept.
        boolean isFirstAdded = devList.isEmpty();
        devList.clear();
        devList.addAll(devMgr.getDevs());
        expandDev = isFirstAdded ? (devList.isEmpty() ? null : getFirstShowInlist()) : expandDev;
        VLog.v(TAG, "refreshDeviceList isEmpty = " + isFirstAdded + ", devList.isEmpty() = " + devList.isEmpty() + ", expandDev = " + expandDev);
        // Online state is recomputed without sorting, and notifyDataSetChanged(true) then rebuilds
        // showDevList.
        updateCarDevOnlineStatus(false);
        doSortDevices(devList);
        devAdapter.notifyDataSetChanged(true);
        updateLinkTipViewVisibility();
    }

    /**
     * 连续录像提示框
     */
    private PlaybackContinuousRecordingHandler continuousRecordingHandler;

    /**
     * The handler is created on the first call with that call's device and reused afterwards. A
     * true result means the dialog was shown, and callers then hold back full screen.
     */
    public boolean showContinuousRecordingTip(Device dev) {
        if (continuousRecordingHandler == null) {
            continuousRecordingHandler = new PlaybackContinuousRecordingHandler(activity, dev, null);
        }
        if (continuousRecordingHandler.isNeedShow()) {
            continuousRecordingHandler.showDialog();
            return true;
        }
        return false;
    }

    private VCallBack callBack;

    public void setCallBack(VCallBack cb) {
        this.callBack = cb;
    }

    @Override
    public void tabFragmentAppear(boolean isAppear) {
        VLog.v(TAG, "tabFragmentAppear isShow = " + isAppear + ", isVisible() = " + isVisible());
        // Appearing rebuilds the list, resumes download callbacks, resumes playback when the phone
        // is on the connected camera's Wi-Fi and starts a status query. Disappearing reverses the
        // callbacks and stops the player.
        if (isAppear && isVisible()) {
            refreshDeviceList();
            downMgr.registerListener(fileDownListener);
            if (netMgr.isCameraWifiConnected(devMgr.getCurConnectDev())) {
                playerDidVisable();
            }
            updateLinkTipViewVisibility();
            hideSwitchWaitView();
            queryDevWorkingStatus();
        } else {
            downMgr.unRegisterListener(fileDownListener);
            playerDidDisapper();
        }
    }

    /**
     * 根据附近的wifi更新设备在线状态
     */
    public void updateCarDevOnlineStatus(boolean isPost) {
        // Devices with devType 2 and child devices keep their state. Any other device is online if
        // its BSSID, or for IOV devices its thirdDeviceBssid, appears among nearby Wi-Fi networks.
        final List<WifiHandler.VWifi> wifis = netMgr.wifiHandler.getNearbyWifis();

        for (Device dev : devList) {
            if (dev.devType == 2 || dev.getParentDev() != null) {
                continue;
            }
            dev.isOnLine = false;
            for (WifiHandler.VWifi wifi : wifis) {
                if (dev.bssid.equals(wifi.BSSID)) {
                    dev.isOnLine = true;
                    break;
                } else if (IOVWifiUtils.isIOV(dev) && !StringUtils.isEmpty(dev.thirdDeviceBssid) && dev.thirdDeviceBssid.equals(wifi.BSSID)) {
                    dev.isOnLine = true;
                    break;
                }
            }
        }

        // Posting callers also re-sort both lists. doSortDevices returns at once while
        // IS_AUTO_SORT is false.
        if (isPost) {
            doSortDevices(devList);
            doSortDevices(showDevList);
        }
    }

    @Override
    public void updateData(Object obj) {
        super.updateData(obj);
        // The next getView on a connected, idle row starts playback.
        isAutoPalyWhenViewRefresh = true;
        updateLinkTipViewVisibility();
    }

    public class DeviceListAdapter extends BaseAdapter {

        /**
         * The device whose drive data a row shows: the associated child when the child is
         * connected and the parent is not, otherwise the row's own device. It is reassigned on
         * each getView.
         */
        private Device realTimeDev;

        private Device slaveDev;
        /**
         * Every holder ever inflated, kept after its view is recycled. The fragment scans these to
         * find rows for a device, so lookups compare dev and often check that rootView is
         * attached.
         */
        private HashSet<ViewHolder> cacheViews = new HashSet<>();

        public void doForceHideGuideView(ViewHolder holder) {
            if (holder == null)
                return;
            // Only the row at position 0 owns the guide view.
            if (holder.position != 0) {
                return;
            }
            isShowingGuideView = false;
            if (guideView != null) {
                guideView.setVisibility(View.GONE);
            }
        }

        public void doShowGuide(ViewHolder holder) {
        }

        public List<Device> getAllToShowDevList() {
            // A device is showable if it is not a child in an association and has a non-empty SSID
            // without the "_ddp_rear" suffix.
            List<Device> allToShowList = new ArrayList<>();
            if (devList != null) {
                for (Device dev : devList) {
                    if (!dev.isAssociated() || dev.getParentDev() == null) {
                        if (!StringUtils.isEmpty(dev.ssid) && !dev.ssid.endsWith("_ddp_rear")) {
                            allToShowList.add(dev);
                        }
                    }
                }
            }
            return allToShowList;
        }

        @Override
        public int getCount() {
            return showDevList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return showDevList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds the row's views only once per convertView. Everything after the inflate block
            // rebinds the state of the device at this position.
            Device dev = showDevList.get(position);
            Device assDev = null;
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = VViewInflate.inflate(R.layout.device_listitem_already_addexist, null);
                holder = new ViewHolder();
                cacheViews.add(holder);
                holder.rootView = convertView;
                holder.frameLay = (FrameLayout) convertView.findViewById(R.id.device_frame_lay);
                holder.surfaceLay = (LinearLayout) convertView.findViewById(R.id.device_play_lay);
                holder.surfaceView = (SurfaceView) convertView.findViewById(R.id.device_surfaceview);

                holder.switchWaitView = convertView.findViewById(R.id.player_switch_waitprogress_view);

                holder.surfaceView.setBackgroundResource(R.drawable.comm_empty_inexist);
                holder.coverImg = (RelativeLayout) convertView.findViewById(R.id.device_cover_lay);
                holder.playBtn = (ImageView) convertView.findViewById(R.id.play_btn_img);
                holder.fullPlayBtn = (ImageView) convertView.findViewById(R.id.full_screen_btn);
                holder.btnSwitchCamera = (ImageView) convertView.findViewById(R.id.btn_switch_camera);
                holder.cameraLinkImg = (ImageView) convertView.findViewById(R.id.device_link_img);
                holder.cameraCloudImg = (ImageView) convertView.findViewById(R.id.device_cloud_img);
                holder.ivWifiConnectToQube = (ImageView) convertView.findViewById(R.id.iv_wifi_connect_to_qube);
                holder.deviceNameText = (TextView) convertView.findViewById(R.id.device_name_text);
                holder.settingBtn = (ImageView) convertView.findViewById(R.id.setting_btn_img);
                holder.shareBtn = (ImageView) convertView.findViewById(R.id.share_btn_img);

                holder.deleteBtn = (ImageView) convertView.findViewById(R.id.delete_btn_img);
                holder.divider1 = (ImageView) convertView.findViewById(R.id.setting_share_divider_line);
                holder.divider2 = (ImageView) convertView.findViewById(R.id.share_delete_divider_line);
                holder.expandLay = convertView.findViewById(R.id.expand_lay);
                holder.expandBtn = (ImageView) convertView.findViewById(R.id.expand_btn_img);

                holder.gpsStateText = (TextView) convertView.findViewById(R.id.gps_state_text);
                holder.gpsStateText.setVisibility(GlobalConfig.IS_DEBUG_MODE ? View.VISIBLE : View.GONE);
                holder.driveDial = (VDriveDialView) convertView.findViewById(R.id.drive_dial);
                holder.deviceInfoTab = convertView.findViewById(R.id.deivce_info_tab);
                holder.deviceInfoTabContent = holder.driveDial;
                holder.deviceInfoTabText = (TextView) convertView.findViewById(R.id.deivce_info_tab_text);
                holder.deviceInfoTabUnderline = (ImageView) convertView.findViewById(R.id.deivce_info_tab_underline);

                holder.tabLayout = convertView.findViewById(R.id.tab_layout);
                holder.albumInfoTab = convertView.findViewById(R.id.album_info_tab);
                holder.albumInfoTabContent = convertView.findViewById(R.id.album_tab_content_lay);
                holder.albumInfoTabText = (TextView) convertView.findViewById(R.id.album_info_tab_text);
                holder.albumInfoTabUnderline = (ImageView) convertView.findViewById(R.id.album_info_tab_underline);

                holder.g4DevInfoTab = convertView.findViewById(R.id.deivce_g4_info_tab);
                holder.g4DevInfoTabText = (TextView) convertView.findViewById(R.id.deivce_g4_info_tab_text);
                holder.g4DevInfoTabUnderline = (ImageView) convertView.findViewById(R.id.deivce_g4_info_tab_underline);
                holder.g4DevInfoTabContent = (G4DevListMoreInfoView) convertView.findViewById(R.id.g4_dev_more_info_view);

                holder.tabDividerLine1 = (ImageView) convertView.findViewById(R.id.device_g4_album_tab_divider_line);
                holder.tabDividerLine = (ImageView) convertView.findViewById(R.id.device_album_tab_divider_line);

                View albumLay = convertView.findViewById(R.id.album_devinfo_layout);
                ViewGroup.LayoutParams lay = albumLay.getLayoutParams();
                // The album area fits three thumbnail rows, two gaps and 8 dp. With itemHeight
                // 194, itemSpace 12 and 8 dp = 24 px, that is 582 + 24 + 24 = 630 px.
                lay.height = 3 * itemHeight + 2 * itemSpace + DisplayUtils.dip2px(activity, 8);
                albumLay.setLayoutParams(lay);
                holder.downStatusLay = convertView.findViewById(R.id.down_stauts_lay);
                holder.downStatus = (ProgressBar) convertView.findViewById(R.id.down_status_img);
                holder.downBtn = (ImageView) convertView.findViewById(R.id.down_btn_img);
                holder.downNumText = (TextView) convertView.findViewById(R.id.down_num_text);
                holder.gridView = (GridView) convertView.findViewById(R.id.gridview);
                holder.emptyView = convertView.findViewById(R.id.album_empty_view);
                holder.sdCardLy1 = convertView.findViewById(R.id.sd_card_lay);
                holder.sdCardLy2 = convertView.findViewById(R.id.sd_card_lay2);
                holder.sdCardName1 = (TextView) convertView.findViewById(R.id.sd_card_name1);
                holder.sdCardName2 = (TextView) convertView.findViewById(R.id.sd_card_name2);
                holder.batteryLy1 = convertView.findViewById(R.id.battery_warn_lay);
                holder.batteryLy2 = convertView.findViewById(R.id.battery_warn_lay2);
                holder.batteryName1 = (TextView) convertView.findViewById(R.id.battery_warn_name1);
                holder.batteryName2 = (TextView) convertView.findViewById(R.id.battery_warn_name2);
                holder.cameraNotFoundTipLy = convertView.findViewById(R.id.camera_not_found_ly);
                holder.cameraRemoteLayout = (RelativeLayout) convertView.findViewById(R.id.remote_link_layout);
                holder.cameraRemoteControlMsgLy = convertView.findViewById(R.id.camera_remote_control_msg_ly);
                holder.cameraRemoteTimeTv = (TextView) convertView.findViewById(R.id.camera_remote_control_time);
                holder.cameraRemoteNetworkFlowTv = (TextView) convertView.findViewById(R.id.camera_remote_control_networkflow);
                holder.stopCameraShareIv = (ImageView) convertView.findViewById(R.id.stop_share_btn);

                // The cover long-press that changes the background image is wired only when the
                // build supports device background images.
                if (GlobalConfig.isSupportDeviceBgImg()) {
                    holder.coverImg.setTag(holder);
                    holder.coverImg.setOnLongClickListener(itemLongClickListener);
                }

                FileThumbAdapter thumbAdapter = holder.fileAdapter = new FileThumbAdapter(holder);
                holder.gridView.setAdapter(thumbAdapter);
                holder.gridView.setOnItemClickListener(albumItemListener);
                holder.fullPlayBtn.setOnClickListener(itemOnclickListener);
                holder.fullPlayBtn.setTag(holder);
                holder.playBtn.setOnClickListener(itemOnclickListener);
                holder.playBtn.setTag(holder);
                holder.settingBtn.setOnClickListener(itemOnclickListener);
                holder.settingBtn.setTag(holder);
                holder.downBtn.setOnClickListener(itemOnclickListener);
                holder.downBtn.setTag(holder);
                holder.shareBtn.setOnClickListener(itemOnclickListener);
                holder.shareBtn.setTag(holder);
                holder.deleteBtn.setOnClickListener(itemOnclickListener);
                holder.deleteBtn.setTag(holder);
                holder.btnSwitchCamera.setOnClickListener(itemOnclickListener);
                holder.btnSwitchCamera.setTag(holder);
                holder.expandBtn.setOnClickListener(itemOnclickListener);
                holder.expandBtn.setTag(holder);
                holder.deviceInfoTab.setOnClickListener(itemOnclickListener);
                holder.deviceInfoTab.setTag(holder);
                holder.albumInfoTab.setOnClickListener(itemOnclickListener);
                holder.albumInfoTab.setTag(holder);
                holder.g4DevInfoTab.setOnClickListener(itemOnclickListener);
                holder.g4DevInfoTab.setTag(holder);
                holder.cameraRemoteLayout.setOnClickListener(itemOnclickListener);
                holder.cameraRemoteLayout.setTag(holder);
                holder.stopCameraShareIv.setOnClickListener(itemOnclickListener);
                holder.stopCameraShareIv.setTag(holder);
                if (GlobalConfig.IS_DEBUG_MODE) {
                    // Debug builds show the device's and slave's SSID, BSSID and UUID on a long
                    // press of the album tab.
                    holder.albumInfoTab.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Device dev = ((ViewHolder) view.getTag()).dev;
                            if (dev != null) {
                                String text = dev.ssid + "\n" + dev.bssid + "\n" + dev.devUuid;
                                Device slaveDev = dev.getSlaveDev();
                                if (slaveDev != null) {
                                    text += "\n\n" + slaveDev.ssid + "\n" + slaveDev.bssid + "\n" + slaveDev.devUuid;
                                }
                                VToast.makeLong(text);
                            }
                            TestLog.doTest();
                            return false;
                        }
                    });
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Holders are recycled, so position, device and the grid's device tag must be
            // rewritten on every bind.
            holder.position = position;
            holder.dev = dev;
            holder.gridView.setTag(dev);
            // Read by FileThumbAdapter, so a card with videos but no images still gets the "more"
            // cell.
            holder.isVideosEmpty = resMgr.getVideosByDevice(dev).isEmpty();
            refreshFileList(holder.dev, holder.fileAdapter, holder);
            if (dev != null && dev.isSupportSim()) {
                holder.cameraCloudImg.setVisibility(View.VISIBLE);
                holder.cameraCloudImg.setImageResource(R.drawable.device_list_network_4g_img);
            } else {
                holder.cameraCloudImg.setVisibility(View.GONE);
            }
            holder.updateSdCardWarn();
            holder.updateBatteryWarn();
            // Share traffic and duration appear only while the device is connected, the phone is
            // on its Wi-Fi and the VOD device is sharing.
            if (dev != null && dev.isConnected && netMgr.isCameraWifiConnected(dev) && dev.vodRelativeDev.isSharing()) {
                holder.cameraRemoteControlMsgLy.setVisibility(View.VISIBLE);
                holder.cameraRemoteNetworkFlowTv.setText(dev.vodRelativeDev.shareInfo.getFlowUsedStr());
                holder.cameraRemoteTimeTv.setText(dev.vodRelativeDev.shareInfo.getShareDurationStr());
            } else {
                holder.cameraRemoteControlMsgLy.setVisibility(View.GONE);
            }
            if (dev != null && dev.isSupportCloudConnect()) {
                holder.shareBtn.setVisibility(View.GONE);
                VodDevice remoteDevice = dev.vodRelativeDev;
                if (remoteDevice.isPublic) {
                    holder.shareBtn.setImageResource(R.drawable.device_list_share_stranger_btn);
                } else if (remoteDevice.isShared) {
                    holder.shareBtn.setImageResource(R.drawable.device_list_share_friends_btn);
                } else {
                    holder.shareBtn.setImageResource(R.drawable.device_list_share_btn);
                }
            } else {
                holder.shareBtn.setVisibility(View.GONE);
            }
            if (dev.isAssociated()) {
                holder.btnSwitchCamera.setVisibility(View.VISIBLE);
                holder.cameraLinkImg.setVisibility(View.VISIBLE);
                if ((dev.isSupportSwitch())) {
                    holder.btnSwitchCamera.setImageResource(R.drawable.player_sel_switch_camera);
                } else {
                    holder.btnSwitchCamera.setImageResource(R.drawable.player_sel_not_switch_camera);
                }
            } else {
                holder.btnSwitchCamera.setVisibility(View.GONE);
                holder.cameraLinkImg.setVisibility(View.GONE);
            }

            if (holder.dev.equals(expandDev)) {
                holder.expandBtn.setImageResource(R.drawable.device_info_expand_up);
                holder.expandLay.setVisibility(View.VISIBLE);
            } else {
                holder.expandBtn.setImageResource(R.drawable.device_info_expand_down);
                holder.expandLay.setVisibility(View.GONE);
            }
            // The playing row gets its surface back if recycling had detached it.
            if (holder.dev == curPlayDev) {
                if (holder.surfaceLay.indexOfChild(holder.surfaceView) == -1) {
                    VLog.v(TAG, "addView3 Holder surfaceView:" + holder.surfaceView);
                    holder.surfaceLay.addView(holder.surfaceView);
                }
            }

            // A connected row on its own Wi-Fi schedules a surface rebind. If the player is
            // neither preparing nor playing, a pending auto-play request starts it here once.
            if ((dev.isConnected || (dev.getSlaveDev() != null && dev.getSlaveDev().isConnected))
                    && netMgr.isCameraWifiConnected(dev)) {

                uiHandler.removeMessages(PLAY_SURFACE_REINIT);
                uiHandler.sendEmptyMessageDelayed(PLAY_SURFACE_REINIT, 100);
                if (mpLib != null) {
                    if (mpLib.getStatus() != AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PREPARING) {
                        if (mpLib.getStatus() != AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING) {
                            if (isAutoPalyWhenViewRefresh) {
                                isAutoPalyWhenViewRefresh = false;
                                intoPlayView(dev, holder.surfaceView);
                            }
                        }
                    }
                }
            } else {
                // Rows that are not live lose the guide view, which only affects position 0.
                devAdapter.doForceHideGuideView(holder);
            }
            updateCoverImager(holder, dev);

            holder.downStatusLay.setVisibility(View.GONE);
            if (dev.isSupportSim()) {
                holder.g4DevInfoTab.setVisibility(View.VISIBLE);
                holder.tabDividerLine1.setVisibility(View.VISIBLE);
                holder.g4DevInfoTabContent.setVisibility(View.VISIBLE);
                holder.g4DevInfoTabContent.setDeviceAndActivity(dev, mActivity);
                holder.g4DevInfoTabContent.refreshDevStatus();
            } else {
                holder.g4DevInfoTab.setVisibility(View.GONE);
                holder.tabDividerLine1.setVisibility(View.GONE);
                holder.g4DevInfoTabContent.setVisibility(View.GONE);
            }
            // Applies the stored tab id with the same mapping the click handler uses: 0 is the 4G
            // tab for SIM devices or drive info otherwise, 1 is drive info or album, and 2 is
            // album.
            if (dev.tabId == 0) {
                if (dev.isSupportSim()) {
                    holder.g4DevInfoTabContent.setVisibility(View.VISIBLE);
                    holder.g4DevInfoTabContent.refreshDevStatus();
                    holder.g4DevInfoTabText.setTextColor(colorTheme);
                    holder.g4DevInfoTabUnderline.setVisibility(View.VISIBLE);
                    holder.deviceInfoTabContent.setVisibility(View.GONE);
                    holder.deviceInfoTabText.setTextColor(colorBlack);
                    holder.deviceInfoTabUnderline.setVisibility(View.GONE);
                    holder.albumInfoTabContent.setVisibility(View.GONE);
                    holder.albumInfoTabText.setTextColor(colorBlack);
                    holder.albumInfoTabUnderline.setVisibility(View.GONE);
                } else {
                    holder.deviceInfoTabContent.setVisibility(View.VISIBLE);
                    holder.deviceInfoTabText.setTextColor(colorTheme);
                    holder.deviceInfoTabUnderline.setVisibility(View.VISIBLE);
                    holder.albumInfoTabContent.setVisibility(View.GONE);
                    holder.albumInfoTabText.setTextColor(colorBlack);
                    holder.albumInfoTabUnderline.setVisibility(View.GONE);
                }
            } else if (dev.tabId == 1) {
                if (dev.isSupportSim()) {
                    holder.g4DevInfoTabContent.setVisibility(View.GONE);
                    holder.g4DevInfoTabText.setTextColor(colorBlack);
                    holder.g4DevInfoTabUnderline.setVisibility(View.GONE);
                    holder.deviceInfoTabContent.setVisibility(View.VISIBLE);
                    holder.deviceInfoTabText.setTextColor(colorTheme);
                    holder.deviceInfoTabUnderline.setVisibility(View.VISIBLE);
                    holder.albumInfoTabContent.setVisibility(View.GONE);
                    holder.albumInfoTabText.setTextColor(colorBlack);
                    holder.albumInfoTabUnderline.setVisibility(View.GONE);
                } else {
                    holder.deviceInfoTabContent.setVisibility(View.GONE);
                    holder.deviceInfoTabText.setTextColor(colorBlack);
                    holder.deviceInfoTabUnderline.setVisibility(View.GONE);
                    holder.albumInfoTabContent.setVisibility(View.VISIBLE);
                    holder.albumInfoTabText.setTextColor(colorTheme);
                    holder.albumInfoTabUnderline.setVisibility(View.VISIBLE);
                }
            } else if (dev.tabId == 2) {
                holder.g4DevInfoTabContent.setVisibility(View.GONE);
                holder.g4DevInfoTabText.setTextColor(colorBlack);
                holder.g4DevInfoTabUnderline.setVisibility(View.GONE);
                holder.deviceInfoTabContent.setVisibility(View.GONE);
                holder.deviceInfoTabText.setTextColor(colorBlack);
                holder.deviceInfoTabUnderline.setVisibility(View.GONE);
                holder.albumInfoTabContent.setVisibility(View.VISIBLE);
                holder.albumInfoTabText.setTextColor(colorTheme);
                holder.albumInfoTabUnderline.setVisibility(View.VISIBLE);
            }
            // An associated row shows live data from the first child when that child is connected
            // and the parent is not.
            if (holder.dev.isAssociated()) {
                if (!holder.dev.associationdevList.isEmpty()) {
                    assDev = holder.dev.associationdevList.get(0);
                }
                if (assDev != null && assDev.isConnected && !holder.dev.isConnected) {
                    realTimeDev = assDev;
                } else {
                    realTimeDev = holder.dev;
                }
            } else {
                realTimeDev = holder.dev;
            }
            if (FeatureSupportChecker.isSuporGps(realTimeDev)) {
                holder.deviceInfoTab.setVisibility(View.VISIBLE);
                holder.tabDividerLine.setVisibility(View.VISIBLE);
                holder.gpsStateText.setText(TrackService.getGpsStatus(realTimeDev));
                holder.driveDial.setDriveSpeed(realTimeDev.currentRate / 1000, false);
                holder.driveDial.setDriveTotalInfo(realTimeDev.totalTime, realTimeDev.totalMileage);
                holder.driveDial.setDriveLocation(realTimeDev.lastGpsRmc);
            } else {
                // Without GPS the drive tab is hidden. A non-SIM device still on tab 0 is moved to
                // the album (tab 1) permanently on its Device, and a SIM device shows its 4G tab.
                holder.deviceInfoTab.setVisibility(View.GONE);
                holder.deviceInfoTabContent.setVisibility(View.GONE);
                holder.tabDividerLine.setVisibility(View.GONE);
                if (dev.tabId == 0) {
                    if (!dev.isSupportSim()) {
                        dev.tabId = 1;
                        holder.deviceInfoTabContent.setVisibility(View.GONE);
                        holder.deviceInfoTabText.setTextColor(colorBlack);
                        holder.deviceInfoTabUnderline.setVisibility(View.GONE);
                        holder.downStatusLay.setVisibility(View.GONE);
                        holder.albumInfoTabContent.setVisibility(View.VISIBLE);
                        holder.albumInfoTabText.setTextColor(colorTheme);
                        holder.albumInfoTabUnderline.setVisibility(View.VISIBLE);
                    } else {
                        holder.g4DevInfoTabContent.setVisibility(View.VISIBLE);
                        holder.g4DevInfoTabContent.refreshDevStatus();
                        holder.g4DevInfoTabText.setTextColor(colorTheme);
                        holder.g4DevInfoTabUnderline.setVisibility(View.VISIBLE);
                        holder.deviceInfoTabContent.setVisibility(View.GONE);
                        holder.deviceInfoTabText.setTextColor(colorBlack);
                        holder.deviceInfoTabUnderline.setVisibility(View.GONE);
                        holder.albumInfoTabContent.setVisibility(View.GONE);
                        holder.albumInfoTabText.setTextColor(colorBlack);
                        holder.albumInfoTabUnderline.setVisibility(View.GONE);
                    }
                }
            }
            holder.tabLayout.requestLayout();

            if (dev.isAutoDown) {
                holder.downBtn.setImageResource(R.drawable.device_file_down_un_btn);
            } else {
                holder.downBtn.setImageResource(R.drawable.device_file_down_btn);
            }
            // The download spinner shows while the device is connected and its download has not
            // stopped.
            if (dev.isConnected && !downMgr.isDownloadStop(dev)) {
                holder.downStatus.setVisibility(View.VISIBLE);
            } else {
                holder.downStatus.setVisibility(View.GONE);
            }

            // The badge counts the device's and its slave's remote files together. For example, 3
            // + 4 shows "7", and 0 hides the badge.
            int filenum = dev.remoteFileNum;
            Device subCam = dev.getSlaveDev();
            if (subCam != null) {
                filenum += subCam.remoteFileNum;
            }
            if (filenum > 0) {
                holder.downNumText.setVisibility(View.VISIBLE);
                holder.downNumText.setText(String.valueOf(filenum));
            } else {
                holder.downNumText.setVisibility(View.GONE);
            }
            // IOV devices with a third-party SSID are named after that SSID.
            if (IOVWifiUtils.isSsidStartsWithIOV(dev) && !StringUtils.isEmpty(dev.thirdDeviceSsid)) {
                holder.deviceNameText.setText(VerConstant.getShowWifiName(dev.thirdDeviceSsid, dev));
            } else {
                holder.deviceNameText.setText(VerConstant.getShowWifiName(dev.ssid, dev));
            }

            if (IOVWifiUtils.isSsidStartsWithIOV(dev)) {
                holder.ivWifiConnectToQube.setVisibility(View.VISIBLE);
            } else {
                holder.ivWifiConnectToQube.setVisibility(View.GONE);
            }

            // The "not found" tip shows when the device is neither seen in the scan nor the Wi-Fi
            // the phone is on. The remote-link button is offered only for cloud-capable devices.
            if ((!dev.isOnLine && !netMgr.isCameraWifiConnected(dev))) {
                holder.cameraNotFoundTipLy.setVisibility(View.VISIBLE);
                if (dev.isSupportCloudConnect()) {
                    holder.cameraRemoteLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.cameraRemoteLayout.setVisibility(View.GONE);
                }
            } else {
                holder.cameraNotFoundTipLy.setVisibility(View.GONE);
                holder.cameraRemoteLayout.setVisibility(View.GONE);
            }
            // The warning gear shows for an updateable device not bound by another user, or for a
            // connected device while a storage alarm exists, since && binds tighter than ||.
            if (dev.updateStatus == 1 && !dev.isOtherBinded()
                    || (dev.isConnected && AppLib.getInstance().alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_DEV_STORAGE))) {
                holder.settingBtn.setImageResource(R.drawable.device_img_setting_warn_btn);
            } else {
                holder.settingBtn.setImageResource(R.drawable.device_img_setting_btn);
            }
            return convertView;
        }

        /**
         * 更新设备封面
         *
         * @param holder
         * @param dev
         */
        private void updateCoverImager(ViewHolder holder, Device dev) {
            // Uses the stored cover file when it exists, otherwise the default preview background.
            // The cover is made visible either way.
            String path = AppLib.getInstance().phoneMgr.storeMgr.getDeviceCoverSaveUrl(dev);
            File imgFile = new File(path);
            if (imgFile.exists()) {
                GlideUtils.loadDeviceCover(activity, imgFile, getResources().getDisplayMetrics().widthPixels,
                        DisplayUtils.dip2px(activity, 210), holder.coverImg);
            } else {
                holder.coverImg.setBackgroundResource(R.drawable.play_preshow_bg);
            }
            holder.coverImg.setVisibility(View.VISIBLE);
        }

        //更新所有的列表数据
        public void notifyDataSetChanged(boolean isPost) {
            // Only true rebuilds showDevList from devList, and the plain notifyDataSetChanged
            // redraws the current showDevList.
            if (isPost) {
                showDevList.clear();
                showDevList.addAll(getAllToShowDevList());
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * One adapter per card, reading that card's ViewHolder.fileList, whose last element is the
     * moreImg sentinel whenever the card has any images or videos.
     */
    public class FileThumbAdapter extends BaseAdapter {

        public ViewHolder viewHolder;
        private VImage moreImg = new VImage();
        private HashSet<Holder> cacheViews = new HashSet<>();

        public FileThumbAdapter(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public int getCount() {
            return viewHolder.fileList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            List<VBaseFile> datas = viewHolder.fileList;
            // Out-of-range positions return null, and getView then leaves the cell unbound.
            return position < datas.size() && position >= 0 ? datas.get(position) : null;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                // Each new cell's background tasks join the fragment's task group, so onDestroy
                // cancels them together.
                holder = new Holder(itemTaskGroupName);
                cacheViews.add(holder);
                convertView = VViewInflate.inflate(mActivity, R.layout.album_griditem_file_layout, null);
                holder.moreLay = (ImageView) convertView.findViewById(R.id.more_lay);
                if (GlobalConfig.isSuporNewAlbum()) {
                    holder.moreLay.setImageResource(R.drawable.content_icon_tf_card);
                }
                holder.albumLay = convertView.findViewById(R.id.album_lay);
                holder.fileCoverImg = (ImageView) convertView.findViewById(R.id.file_cover_img);
                holder.fileFaveImg = (ImageView) convertView.findViewById(R.id.fave_tag_img);
                holder.fileSelectImg = (ImageView) convertView.findViewById(R.id.select_tag_img);
                holder.indVideoImg = (ImageView) convertView.findViewById(R.id.video_tag_img);
                holder.videoDurationTv = (TextView) convertView.findViewById(R.id.video_durationg_txt);
                holder.progress = (SimpleDownProgress) convertView.findViewById(R.id.down_progress);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Object obj = getItem(position);
            if (obj == null) {
                return convertView;
            }
            final VBaseFile file = ((VBaseFile) obj);
            ViewGroup.LayoutParams moreLay = holder.albumLay.getLayoutParams();
            moreLay.height = itemHeight;
            holder.albumLay.setLayoutParams(moreLay);
            ViewGroup.LayoutParams moreLayLp = holder.moreLay.getLayoutParams();
            moreLayLp.height = itemHeight;
            holder.moreLay.setLayoutParams(moreLayLp);
            holder.position = position;
            holder.file = file;
            // The last position is always drawn as the "more" cell, because
            // notifyDataSetChanged(ViewHolder) appends moreImg at the end.
            if (position == getCount() - 1) {
                holder.moreLay.setVisibility(View.VISIBLE);
                holder.albumLay.setVisibility(View.GONE);
            } else {
                holder.moreLay.setVisibility(View.GONE);
                holder.albumLay.setVisibility(View.VISIBLE);
                holder.fileSelectImg.setVisibility(View.GONE);
                // Downloaded files show 100. Queued files show their reported progress or 0, and
                // the assignment keeps isCheck in step with the queue. All others show −1.
                if (file.isDownFinish) {
                    holder.progress.setProgress(100);
                } else if (file.isCheck = downMgr.isOnDownList(file)) {
                    FileLoadInfo downInfo = downMgr.getFileLoadInfo(file);
                    if (downInfo != null) {
                        holder.progress.setProgress(downInfo.getProgress());
                    } else {
                        holder.progress.setProgress(0);
                    }
                } else {
                    holder.progress.setProgress(-1);
                }
                holder.fileFaveImg.setVisibility(file.isFave ? View.VISIBLE : View.GONE);

                // Cover and duration load in the background and are written back through
                // showResult.
                holder.fileCoverTask.start(holder.file);
                if (file.isVideoFile()) {
                    holder.indVideoImg.setVisibility(View.VISIBLE);
                    holder.videoDurationTv.setVisibility(View.VISIBLE);
                    holder.videoDurationTask.start((VVideo) file);
                } else {
                    holder.indVideoImg.setVisibility(View.GONE);
                    holder.videoDurationTv.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * The sentinel is removed and re-added, so exactly one "more" cell sits at the end. With
         * 11 images the grid has 12 cells. With no images and no videos, the list stays empty and
         * the empty view shows.
         */
        public void notifyDataSetChanged(ViewHolder viewHolder) {
            notifyDataSetInvalidated();
            this.viewHolder = viewHolder;
            this.viewHolder.fileList.remove(moreImg);
            if (!this.viewHolder.fileList.isEmpty() || !this.viewHolder.isVideosEmpty) {//有图片或视频时添加“更多”项
                this.viewHolder.fileList.add(moreImg);
            }
            this.viewHolder.emptyView.setVisibility(this.viewHolder.fileList.isEmpty() ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();

        }

        /**
         * Marks every entry with this local path as finished and unchecked. The caller then
         * rebinds.
         */
        public void setFileDownFinishLocalUrl(String localUrl) {
            for (VBaseFile mFile : viewHolder.fileList) {
                if (localUrl.equals(mFile.localUrl)) {
                    mFile.isCheck = false;
                    mFile.isDownFinish = true;
                }
            }
        }
    }

    /**
     * Per-row view cache. dev and position are rewritten on each bind, and fileList belongs to the
     * row, not to the device.
     */
    static class ViewHolder {
        TextView deviceNameText;
        public View albumInfoTab;
        public View albumInfoTabContent;
        public TextView albumInfoTabText;
        public ImageView albumInfoTabUnderline;
        public View batteryLy1;
        public View batteryLy2;
        public TextView batteryName1;
        public TextView batteryName2;
        public ImageView btnSwitchCamera;
        public ImageView camWorkingStatus;
        public ImageView cameraCloudImg;
        public ImageView cameraLinkImg;
        public View cameraNotFoundTipLy;
        public View cameraRemoteControlMsgLy;
        public RelativeLayout cameraRemoteLayout;
        public TextView cameraRemoteNetworkFlowTv;
        public TextView cameraRemoteTimeTv;
        public RelativeLayout coverImg;
        public ImageView deleteBtn;
        public Device dev;
        public View deviceInfoTab;
        public View deviceInfoTabContent;
        public TextView deviceInfoTabText;
        public ImageView deviceInfoTabUnderline;
        public ImageView divider1;
        public ImageView divider2;
        public ImageView downBtn;
        public TextView downNumText;
        public ProgressBar downStatus;
        public View downStatusLay;
        public VDriveDialView driveDial;
        public View emptyView;
        public ImageView expandBtn;
        public View expandLay;
        public FileThumbAdapter fileAdapter;
        public FrameLayout frameLay; // 视频播放和封面的总布局
        public ImageView fullPlayBtn;
        public View g4DevInfoTab;
        public G4DevListMoreInfoView g4DevInfoTabContent;
        public TextView g4DevInfoTabText;
        public ImageView g4DevInfoTabUnderline;
        public TextView gpsStateText;
        public GridView gridView;
        public ImageView ivWifiConnectToQube;
        public ImageView playBtn;
        public int position;
        public View rootView;
        public View sdCardLy1;
        public View sdCardLy2;
        public TextView sdCardName1;
        public TextView sdCardName2;
        public ImageView settingBtn;
        public ImageView shareBtn;
        public ImageView stopCameraShareIv;
        public LinearLayout surfaceLay;
        public SurfaceView surfaceView; // 视频播放的view
        public View switchWaitView;
        public ImageView tabDividerLine;
        public ImageView tabDividerLine1;
        public View tabLayout;
        public List<VBaseFile> fileList = new ArrayList<>();
        public boolean isVideosEmpty = false;

        /**
         * Checks whether the phone is on this row's camera Wi-Fi, and returns false when no
         * network manager is available.
         */
        private boolean isCameraWifiConnected() {
            if (getNetMgr() == null) {
                return false;
            }
            return getNetMgr().isCameraWifiConnected(dev);
        }

        NetworkMgr getNetMgr() {
            NetworkMgr netMgr = AppLib.getInstance().phoneMgr.netMgr;
            return netMgr;
        }

        String getString2(int resId) {
            return VApplication.getApplication().getString(resId);
        }

        /**
         * 显示电池异常警告
         */
        void updateBatteryWarn() {
            // Two warning slots: the first for the row's device, the second for its slave. Each is
            // shown only while that camera is connected, the phone is on the row's camera Wi-Fi
            // and its button battery is not OK.
            if (dev == null) {
                return;
            }
            if (dev.isConnected && isCameraWifiConnected() && !dev.isButtonBatteryOK()) {
                batteryLy1.setVisibility(View.VISIBLE);
                batteryName1.setText(dev.getName() + " " + getString2(R.string.cameras_battery_warn_unnormal));
            } else {
                batteryLy1.setVisibility(View.GONE);
            }
            Device slave = dev.getSlaveDev();
            if (slave != null && slave.isConnected && isCameraWifiConnected() && !slave.isButtonBatteryOK()) {
                batteryLy2.setVisibility(View.VISIBLE);
                batteryName2.setText(slave.getName() + " " + getString2(R.string.cameras_battery_warn_unnormal));
            } else {
                batteryLy2.setVisibility(View.GONE);
            }
        }

        /**
         * 显示sd卡异常警告
         */
        void updateSdCardWarn() {
            // SD states 9 and 10 use their own templates, formatted with the literal 24 and 2, and
            // any other bad state uses the generic card warning. The slave has its own second
            // slot.
            if (dev == null) {
                return;
            }
            if (dev.isConnected && isCameraWifiConnected() && !dev.isSdcardStatsOK()) {
                sdCardLy1.setVisibility(View.VISIBLE);
                if (9 == dev.getSdcardStates()) {
                    String tipTemplet = String.format(getString2(R.string.tfcard_storage_spare_lifetime_not_enought_for_devicelist), 24);
                    sdCardName1.setText(dev.getName() + " " + tipTemplet);
                } else if (10 == dev.getSdcardStates()) {
                    String tipTemplet = String.format(getString2(R.string.tfcard_storage_backup_block_not_enought_for_devicelist), 2);
                    sdCardName1.setText(dev.getName() + " " + tipTemplet);
                } else {
                    sdCardName1.setText(dev.getName() + " " + getString2(R.string.cameras_tf_card_unnormal));
                }
            } else {
                sdCardLy1.setVisibility(View.GONE);
            }
            Device slave = dev.getSlaveDev();
            if (slave != null && slave.isConnected && isCameraWifiConnected() && !slave.isSdcardStatsOK()) {
                sdCardLy2.setVisibility(View.VISIBLE);
                if (9 == slave.getSdcardStates()) {
                    String tipTemplet = String.format(getString2(R.string.tfcard_storage_spare_lifetime_not_enought_for_devicelist), 24);
                    sdCardName2.setText(slave.getName() + " " + tipTemplet);
                } else if (10 == slave.getSdcardStates()) {
                    String tipTemplet = String.format(getString2(R.string.tfcard_storage_backup_block_not_enought_for_devicelist), 2);
                    sdCardName2.setText(slave.getName() + " " + tipTemplet);
                } else {
                    sdCardName2.setText(slave.getName() + " " + getString2(R.string.cameras_tf_card_unnormal));
                }
            } else {
                sdCardLy2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Per-thumbnail view cache with two background tasks, one for the video duration and one for
     * the cover image, both in the fragment's task group.
     */
    public class Holder {
        public View albumLay;
        public ImageView fileSelectImg, fileFaveImg, indVideoImg, moreLay, fileCoverImg;
        public TextView videoDurationTv;
        public VBaseFile file;
        public SimpleDownProgress progress;
        public int position;
        public VItemTask<VVideo, String> videoDurationTask;
        public VItemTask<VBaseFile, String> fileCoverTask;
        String taskGroupName;

        public Holder(String groupName) {
            videoDurationTask = new VItemTask<VVideo, String>(groupName) {

                // Reads the real duration from the file. When it is positive it is stored on the
                // video and formatted as minutes and seconds; on failure or a non-positive value,
                // the video's own display duration is used.
                @Override
                protected String loadInBackground(VVideo params) {
                    long duration;
                    try {
                        duration = VideoOperateService.getVideoDuration(params.localUrl);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                        duration = -1;
                    }
                    if (duration > 0) {
                        params.duration = duration;
                        return TimeUtils.generateTimeMinSec(duration);
                    }
                    return params.getShowDuration();
                }

                @Override
                protected void showResult(String obj) {
                    videoDurationTv.setText(obj);
                }
            };

            fileCoverTask = new VItemTask<VBaseFile, String>(groupName) {

                // Images refresh their cached thumbnail path first. The cached path is used if it
                // exists on disk, otherwise the original local file, and a file without a local
                // URL yields null.
                @Override
                protected String loadInBackground(VBaseFile params) {
                    if (params == null || params.localUrl == null) {
                        return null;
                    }
                    if (!params.isVideoFile()) {
                        params.updateCacheImgUrl();
                    }
                    return !TextUtils.isEmpty(params.cacheImgUrl) && new File(params.cacheImgUrl).exists() ?
                            params.cacheImgUrl : params.localUrl;
                }

                @Override
                protected void showResult(String obj) {
                    // Loads through a content URI with disk caching off. A null path clears the
                    // image, and any exception is logged so one bad file cannot break the grid.
                    try {
                        if (obj != null) {
                            Glide.with(CamerasFragment.this.activity)
                                    .load(FileCompatUtils.getUriForFile(CamerasFragment.this.getContext(), new File(obj)))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(fileCoverImg);
                        } else {
                            fileCoverImg.setImageDrawable(null);
                        }
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            };
            this.taskGroupName = groupName;
        }
    }

}
