/*
 * Portrait control overlay for the live player. It inflates its layout, makes itself the click
 * listener for every menu button, and passes most taps on to the VMediaController given through
 * setMediaCtrl, while it runs the microphone toggle itself. The connected device is read once in
 * init, and every handler shares it. Mic actions target that device when its current operating
 * device reports isPostCamDev; otherwise they target that operating device. A mic change is saved
 * in an AsyncTask, and only on success are the cached flag and icon flipped. Device messages reach
 * msgArrival and are posted to uiHandler before any view changes, and destroy undoes the
 * registrations made in init.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsStateInfo;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.util.AntiShakeUtils;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.CircleImageView;

public class FrameVerticalShowView extends RelativeLayout implements View.OnClickListener, IMsgObserver {

    /**
     * Action code for asynMenuAction and the only action that method carries out.
     */
    public static final int SWITCH_MIC = 9;
    private Context context;
    public ImageView mediaSwitch;
    private LinearLayout buttomMenuCtl;
    private LocalResService resMgr;
    private ImageView landspaceTV;
    private ImageView downFilewIV;
    private CircleImageView devResMenu;
    private TextView resNumText;
    private View backButton;
    protected TextView titleText;
    // 视频控制面版
    private View ctrlBarLay;
    // 对讲
    private ImageView micMenu;
    // 拍照
    private ImageView snapshotMenu;
    // 分享
    private ImageView shareCamera;
    private ImageView shareLine;
    private VMediaController mediaCtrl;
    private LinearLayout mediaSwitchLayout;
    private Device device;

    /**
     * Handler tied weakly to this view; msgArrival posts its view updates here, and destroy
     * releases it.
     */
    public WeakHandler<FrameVerticalShowView> uiHandler = new WeakHandler<FrameVerticalShowView>(this) {};

    public FrameVerticalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first because init looks up every child view by id.
        VViewInflate.inflate(context, R.layout.frame_vertical_show_view_lay, this);
        this.init(context);
    }

    /**
     * Saves a device parameter off the UI thread; value is not read. For SWITCH_MIC, onClick
     * builds param from the flag as it was before the toggle, so a faultNo of 0 means the device
     * took the new state and onPostExecute inverts isOpenMIC to match. For any other action
     * doInBackground returns 0 and onPostExecute changes nothing.
     */
    private void asynMenuAction(final int action, final int value, final GeneralParam param) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            Device targetDev;

            {
                // Resolved when the task is created, using the same rule onClick used to build
                // param, so the flag flipped later belongs to the device the request went to.
                targetDev = device.getCurOprDev().isPostCamDev() ? device : device.getCurOprDev();
            }

            @Override
            protected Integer doInBackground(Object... params) {
                int retValue = 0;
                if (action == SWITCH_MIC) {
                    retValue = AppLib.getInstance().devMgr.generalSaveParams(targetDev, param).faultNo;
                }
                return retValue;
            }

            @Override
            protected void onPostExecute(Integer ret) {
                // -1 means no message. Any nonzero fault number shows the generic failure text and
                // leaves the icon as it was; for example faultNo 5 gives a comm_msg_set_failed
                // toast.
                int errorStrId = -1;
                if (ret == 0) {
                    if (action == SWITCH_MIC) {
                        // 切换麦克风
                        targetDev.params.isOpenMIC = !targetDev.params.isOpenMIC;
                        micMenu.setImageResource(targetDev.params.isOpenMIC ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
                    }
                } else {
                    errorStrId = R.string.comm_msg_set_failed;
                }
                if (errorStrId != -1) {
                    VToast.makeShort(errorStrId);
                }
            }
        });
    }

    /**
     * Runs from the constructor after inflation. It caches the connected device, which may be
     * null, and resolves child views before any listener can fire.
     */
    private void init(Context context) {
        this.context = context;
        resMgr = AppLib.getInstance().localResMgr;
        device = AppLib.getInstance().devMgr.getCurConnectDev();
        ctrlBarLay = findViewById(R.id.control_bar_lay);
        micMenu = (ImageView) findViewById(R.id.menu_player_mic);
        snapshotMenu = (ImageView) findViewById(R.id.menu_snapshot);
        shareCamera = (ImageView) findViewById(R.id.menu_share_camera);
        shareLine = (ImageView) findViewById(R.id.share_line);
        devResMenu = (CircleImageView) findViewById(R.id.menu_dev_res);
        if (GlobalConfig.isSuporNewAlbum()) {
            devResMenu.setImageResource(R.drawable.player_sel_dev_res_2new);
        }
        resNumText = (TextView) findViewById(R.id.dev_res_num_text);
        devResMenu.setBorderWidth(0);
        mediaSwitch = (ImageView) findViewById(R.id.media_switch_btn);
        mediaSwitchLayout = (LinearLayout) findViewById(R.id.media_switch_layout);
        buttomMenuCtl = (LinearLayout) findViewById(R.id.vertical_buttom_ctl_layout);
        titleText = (TextView) findViewById(R.id.player_video_title);
        backButton = findViewById(R.id.title_back);
        backButton.setOnClickListener(this);

        findViewById(R.id.menu_down_img).setOnClickListener(this);
        findViewById(R.id.menu_down_vedio).setOnClickListener(this);
        landspaceTV = (ImageView) findViewById(R.id.menu_land_new);

        landspaceTV.setOnClickListener(this);
        micMenu.setOnClickListener(this);
        snapshotMenu.setOnClickListener(this);
        devResMenu.setOnClickListener(this);
        mediaSwitch.setOnClickListener(this);

        int orientation = context.getResources().getConfiguration().orientation;
        shareCamera.setOnClickListener(this);
        // Starts hidden when the configuration is already landscape when the view is built.
        setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        mediaSwitch.setVisibility(mediaSwitchIsVisibility() ? View.VISIBLE : View.GONE);

        updateSwithcBtnBg();

        initShareCameraSrc();
        initListener();
    }

    /**
     * With no connected device nothing is subscribed; msgArrival handles the two device manager
     * ids registered here.
     */
    private void initListener() {
        if (device == null) {
            return;
        }
        resMgr.register(196611, this);
        AppLib.getInstance().devMgr.register(265220, this);
        AppLib.getInstance().devMgr.register(265221, this);
    }

    /**
     * The switch button shows only for an associated device whose host context is
     * LivePlayerActivity.
     */
    private boolean mediaSwitchIsVisibility() {
        return device != null && device.isAssociated() && context instanceof LivePlayerActivity;
    }

    /**
     * withDl true clears the bar background and shows its first child. false hides that child and
     * sets a dark background, unless the GlobalConfig version flag checked here is true, in which
     * case the background is cleared.
     */
    private void updateButtomCtl(boolean withDl) {
        if (withDl) {
            buttomMenuCtl.setBackgroundResource(0);
            buttomMenuCtl.getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            buttomMenuCtl.setBackgroundResource(GlobalConfig.isVolvoPekSunnyVersion() ? 0 : R.color.color_black_1a1c1e);
            buttomMenuCtl.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * Height follows the display: full screen takes the whole display height, otherwise half, e.g.
     * 1920 px becomes 960 px; width wraps content in both cases.
     */
    private void updateMediaSwitchLayout(boolean isFullScreen) {
        ViewGroup.LayoutParams params = mediaSwitchLayout.getLayoutParams();
        int hight = DisplayUtils.getDisplaySize(context).heightPixels;
        if (isFullScreen) {
            params.height = hight;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = hight / 2;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        mediaSwitchLayout.setLayoutParams(params);
    }


    /**
     * A null device and a device without switch support both get the not-switch icon and a log
     * entry.
     */
    private void updateSwithcBtnBg() {
        if (device == null || !device.isSupportSwitch()) {
            VLog.e("FrameVerticalShowView", "不支持视频切换");
            mediaSwitch.setImageResource(R.drawable.player_sel_media_not_switch);
            return;
        }
        mediaSwitch.setImageResource(R.drawable.player_sel_media_switch);
    }

    /**
     * Lets a parent gesture handler deliver a tap that landed on the visible switch button as a
     * normal click, which reaches onClick.
     */
    public void clickedMediaSwitch(MotionEvent e) {
        if (mediaSwitch == null || mediaSwitch.getVisibility() != View.VISIBLE) return;
        if (TouchUtils.isTouchOnView(mediaSwitch, e)) {
            mediaSwitch.performClick();
        }
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Undoes the registrations in init. unRegister is called even when init skipped
        // registration because device was null.
        uiHandler.destroy();
        resMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegister(this);
    }

    /**
     * Share button and its divider end up hidden whether or not cloud connect is supported.
     */
    public void initShareCameraSrc() {
        if (device == null || !device.isSupportCloudConnect()) {
            shareCamera.setVisibility(View.GONE);
            shareLine.setVisibility(View.GONE);
            return;
        }
        shareCamera.setVisibility(View.GONE);
        shareLine.setVisibility(View.GONE);
    }

    @Override
    public boolean msgArrival(int msgid, Object obj) {
        switch (msgid) {
            case 265221: {
                if (device == null) break;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Resolved again at run time so the icon follows whichever device is being
                        // operated when the message is handled.
                        Device temp = device.getCurOprDev().isPostCamDev() ? device : device.getCurOprDev();
                        micMenu.setImageResource(temp.params.isOpenMIC ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
                    }
                });
            }
            break;
            case 265220: {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Association may have changed, so visibility and icon are recomputed
                        // together.
                        mediaSwitch.setVisibility(mediaSwitchIsVisibility() ? View.VISIBLE : View.GONE);
                        updateSwithcBtnBg();
                    }
                });
            }
            break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Share goes through the live controller's own click handler, so mediaCtrl must be a
            // VyLiveMediaCtrller here.
            case R.id.menu_share_camera:
                if (mediaCtrl != null) {
                    ((VyLiveMediaCtrller) mediaCtrl).onPerformClick(v, null);
                }
                break;
            case R.id.title_back:
                mediaCtrl.exitPlayer();
                break;
            case R.id.menu_land_new:
                // Switches to landscape, then calls resetAutoGrivate on the controller.
                mediaCtrl.setLandspaceOrVertical(true);
                mediaCtrl.resetAutoGrivate();
                break;
            case R.id.menu_player_mic:
                if (device == null) return;
                GeneralParam param = new GeneralParam();
                Device temp = device.getCurOprDev().isPostCamDev() ? device : device.getCurOprDev();
                // Asks for the opposite of the cached flag: isOpenMIC true sends off. The flag
                // itself flips only after the save succeeds.
                param.strParam.put("mic_switch", temp.params.isOpenMIC ? "off" : "on");
                asynMenuAction(SWITCH_MIC, 0, param);
                break;

            case R.id.menu_snapshot:
                if (mediaCtrl != null) {
                    mediaCtrl.onPerformClick(v, null);
                }
                break;
            case R.id.menu_down_img:
                mediaCtrl.onPerformClick(v, null);
                break;
            case R.id.menu_down_vedio:
                mediaCtrl.onPerformClick(v, null);
                break;
            case R.id.menu_dev_res:
                mediaCtrl.onPerformClick(v, null);
                break;
            case R.id.media_switch_btn:
                // When AntiShakeUtils.debounce(800L) reports a repeat tap, the tap is dropped
                // before any checks.
                if (AntiShakeUtils.debounce(800L)) {
                    break;
                }
                if (device == null || !device.isSupportSwitch()) {
                    VToast.makeLong(R.string.double_camera_not_support_switch);
                    break;
                }
                mediaCtrl.onPerformClick(v, null);
                break;
            default:
                break;
        }
    }

    /**
     * Maps GPS state to layout. Null, 0 or 3 hides the control bar and collapses the bottom menu.
     * 1 or 2 refreshes the mic icon and shows the bottom menu's first child. Other values leave
     * all of these alone. States 0 to 3 and null also give the switch area half the display
     * height.
     */
    public void onGpsStatusChange(GpsStateInfo gpsInfo, boolean isFullScreen) {
        if (gpsInfo == null || gpsInfo.state == 0 || gpsInfo.state == 3) {
            ctrlBarLay.setVisibility(View.GONE);
            updateMediaSwitchLayout(false);
            updateButtomCtl(false);
        } else {
            if (gpsInfo.state == 1 || gpsInfo.state == 2) {
                // Null-safe form of the target-device rule the mic handlers use.
                Device temp = device == null ? null : (device.getCurOprDev().isPostCamDev() ? device : device.getCurOprDev());
                if (temp != null) {
                    DeviceParamInfo paramInfo = temp.params;
                    if (paramInfo != null) {
                        micMenu.setImageResource(paramInfo.isOpenMIC ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
                    }
                }
                updateMediaSwitchLayout(false);
                updateButtomCtl(true);
            }
        }
        // Visibility is set last, for every state. It is hidden outside LivePlayerActivity; a null
        // context falls to the full-screen rule.
        if (context != null && !(context instanceof LivePlayerActivity)) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Queries sharing state for the device's vodRelativeDev in the background. The icon is then
     * chosen by isPublic first, then isShared, else the normal icon.
     */
    public void refeshShareBtn() {
        if (null == device) {
            return;
        }
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                int ret = AppLib.getInstance().vodService.querySharedUrl(device.vodRelativeDev);
                return ret == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (device.vodRelativeDev.isPublic) {
                    shareCamera.setImageResource(R.drawable.player_sel_share_stranger);
                } else if (device.vodRelativeDev.isShared) {
                    shareCamera.setImageResource(R.drawable.player_sel_share_friends);
                } else {
                    shareCamera.setImageResource(R.drawable.player_sel_share_nor);
                }
            }
        });
    }

    /**
     * Receives forwarded clicks; onClick dereferences it for the back, landscape, download,
     * resource and switch buttons.
     */
    public void setMediaCtrl(VMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    /**
     * 设置框架中title显示/隐藏
     *
     * @param isShow 控制显示/隐藏
     */
    public void updateTitleBarShow(boolean isShow) {
        findViewById(R.id.title_bar).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void updateVideoTitle(String videoTitle) {
        titleText.setText(videoTitle);
    }
}
