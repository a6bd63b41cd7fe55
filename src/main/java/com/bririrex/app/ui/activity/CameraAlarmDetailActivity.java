/*
 * Shows the details of one camera alarm push message: where it happened and a picture of it. The
 * alarm data comes as a JSON string inside the message. Changes to that JSON, such as a looked-up
 * address, cached thumbnail paths or a downloaded quality image, are written back through
 * updateMsg so later openings reuse them. onCreate parses the data and binds the views; onResume
 * fills them in. A thumbnail download returns through downFinishHandler. A quality image download
 * first checks the internet connection, then makes a cloud request, then shows a progress dialog.
 * For parking alarms, the file comes from the device, and msgArrival refreshes it when message
 * 917510 arrives.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.VLocationInfo;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.util.PositionUtil;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.service.VodMsgCallback;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.utils.GpsUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.dialog.CaptureProgressDlg;
import com.bririrex.app.ui.widget.dialog.VDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像头报警消息详情
 */
public class CameraAlarmDetailActivity extends AbsActionbarActivity implements View.OnClickListener {
    private static final String TAG        = "CameraAlarmDetailActivity";
    /**
     * 下载完成
     */
    public static final int     DOWN_FINISH = 5;
    /**
     * Push message from the launching intent; its extend string holds the alarm JSON and is
     * overwritten by updateMsg.
     */
    private VPushMsg            pushMsg;
    private ImageView           modeBtn;
    private VNetworkImageView   thumbImageIv;
    private TextView            downloadQuailtIv, addressIv, nearAddressIv;
    /**
     * Built from the payload's latitude and longitude; it is the only input to the background
     * address lookup in initData.
     */
    private VLatLng             locationLat;
    private ImageView           quaImgIcon;
    /**
     * Set only when isDownQuaImg is true; its toString form is used as a plain file path for
     * thumbnails, existence checks and preview.
     */
    private Uri                 quaImgLocalUrl;
    private boolean             isDownQuaImg;
    /**
     * picName is read only for parking alarms; picLocalPath is set only by refeshLocalParkingAlarm
     * and later read by onClick.
     */
    private String              picName;
    private String              picLocalPath;
    /**
     * True when the payload has a non-null parkingtype; this selects the parking picture path
     * instead of the camera thumbnail path.
     */
    private boolean             isLocalParkingAlarm = false;
    /**
     * Working copy of the alarm payload; each code path that changes it calls updateMsg afterwards
     * so the stored message matches.
     */
    private JSONObject          alarmObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initP must run before initView and initListener use the payload, and initView must run
        // before listeners attach; views are filled later in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_alarm_detail_layout);
        getSupportActionBar().setTitle(this.getString(R.string.camera_alarm_msg_theme));

        initP();
        initView();
        initMap();
        initListener();
    }

    private void initListener() {
        downloadQuailtIv.setOnClickListener(this);
        modeBtn.setOnClickListener(this);
        thumbImageIv.setOnClickListener(this);
    }

    private void initMap() {
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the image refresh repeats each time, and the address lookup
        // repeats until both address fields have been cached.
        super.onResume();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Tears down downFinishHandler and drops the registration made in initP, so download and
        // device callbacks no longer reach this screen.
        super.onDestroy();
        downFinishHandler.destroy();
        AppLib.getInstance().devMgr.unRegister(this);
    }

    private void initP() {
        // Precondition: the launching intent must carry extras with a VPushMsg under
        // "extra_vPushMsg".
        pushMsg = (VPushMsg) getIntent().getExtras().getSerializable("extra_vPushMsg");
        VLog.d(TAG, "initP() pushMsg:" + pushMsg.toString());
        // 初始化
        try {
            // The extend string is expected to hold a JSON object; all later reads go through
            // alarmObj.
            alarmObj = new JSONObject(pushMsg.extend);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        // A non-null parkingtype marks a local parking alarm identified by picName; otherwise it
        // is a camera alarm that may already have a quality image.
        if (alarmObj.isNull("parkingtype")) {
            VLog.d(TAG, "initP()alarmObj:" + alarmObj.toString());
            // Only the value 1 counts; a missing key gives optInt 0, so isDownQuaImg is false.
            isDownQuaImg = alarmObj.optInt("isDownQuaImg") == 1 ? true : false;
            if (isDownQuaImg) {
                quaImgLocalUrl = Uri.parse(alarmObj.optString("quaImgLocalUrl"));
                VLog.d(TAG, quaImgLocalUrl.toString());
            }
        } else {
            isLocalParkingAlarm = true;
            picName = alarmObj.optString("picName");
        }
        double[] slatLon = new double[2];
        // Index 0 of the formatted result is used as latitude and index 1 as longitude; a missing
        // key gives optDouble NaN, which is passed on as the string "NaN".
        slatLon = PositionUtil.format(new String[] { String.valueOf(alarmObj.optDouble("latitude")), String.valueOf(alarmObj.optDouble("longitude")) }, slatLon);
        double slat = slatLon[0];
        double slon = slatLon[1];
        locationLat = new VLatLng(slat, slon, 0);
        // msgArrival handles this code by rerunning refeshLocalParkingAlarm, so a parking picture
        // that arrives later replaces the placeholder.
        AppLib.getInstance().devMgr.register(917510, this);
    }

    private void initData() {
        // Both cached fields must be present to skip the lookup; if either is missing, the full
        // reverse lookup runs again.
        if (!alarmObj.isNull("address") && !alarmObj.isNull("addrNeBy")) {
            addressIv.setText(alarmObj.optString("address"));
            nearAddressIv.setText(alarmObj.optString("addrNeBy"));
        } else {
            // 异步获取地址信息
            AsyncTask<Object, Void, VLocationInfo> task = new AsyncTask<Object, Void, VLocationInfo>() {
                protected VLocationInfo doInBackground(Object... parms) {
                    // Runs off the main thread; a null result is handled in onPostExecute by
                    // showing the not-found text.
                    VLocationInfo locInfo = GpsUtils.transLocation(locationLat);
                    return locInfo;
                }

                @Override
                protected void onPostExecute(VLocationInfo result) {
                    if (null != result) {
                        // The shown text gets a tip prefix, but the stored address is the raw
                        // value from the lookup result.
                        addressIv.setText(getString(R.string.camera_alarm_location_tip) + result.getAddress());
                        String addrNeBy = getResources().getString(R.string.vod_remote_device_addr);
                        try {
                            // If business is empty, get(0) throws and is caught; the address line
                            // stays, but nothing is saved, so the lookup repeats on the next
                            // resume.
                            nearAddressIv.setText(String.format(addrNeBy, result.business.get(0)));
                            alarmObj.put("address", result.getAddress());
                            alarmObj.put("addrNeBy", String.format(addrNeBy, result.business.get(0)));
                            updateMsg();
                        } catch (Exception e) {
                            VLog.e(TAG, e);
                        }
                    } else {
                        addressIv.setText(getString(R.string.camera_alarm_location_not_found));
                    }
                }
            };
            SystemUtils.asyncTaskExec(task);
        }
        // The picture refresh runs whether the address came from the cache or from a lookup.
        refeshLocalParkingAlarm();
    }

    /**
     * Called only for camera alarms with a non-empty url. It prefers the downloaded quality image,
     * then a readable cached thumbnail, then a fresh thumbnail download.
     */
    private void initImg() {
        // 图片显示
        if (isDownQuaImg) {
            // The same dimension is passed for both bounds, so the thumbnail is decoded to fit a
            // square of capture_thumb_width.
            thumbImageIv.setImageBitmap(ImgUtils.getImageThumbnail(quaImgLocalUrl.toString(), getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                    getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
            downloadQuailtIv.setVisibility(View.GONE);
            quaImgIcon.setVisibility(View.VISIBLE);
        } else {
            if (!alarmObj.isNull("thumbLocalUrl")) {
                Bitmap bit = ImgUtils.getImageFromLocal(alarmObj.optString("thumbLocalUrl"));
                // An unreadable cached thumbnail has its key removed and saved before the new
                // download starts, so the old path is not tried again.
                if (bit == null) {
                    alarmObj.remove("thumbLocalUrl");
                    updateMsg();
                    downThumbImg();
                } else {
                    thumbImageIv.setImageBitmap(bit);
                }
            } else {
                downThumbImg();
            }
            // The quality download button stays visible as long as no quality image has been
            // fetched.
            downloadQuailtIv.setVisibility(View.VISIBLE);
            quaImgIcon.setVisibility(View.GONE);
        }
    }

    private void initView() {
        thumbImageIv = (VNetworkImageView) findViewById(R.id.remote_picture_iv);
        downloadQuailtIv = (TextView) findViewById(R.id.remote_download_picture_tv);
        addressIv = (TextView) findViewById(R.id.remote_detail_address_tv);
        nearAddressIv = (TextView) findViewById(R.id.remote_nearby_address_tv);
        modeBtn = (ImageView) findViewById(R.id.remote_location_mode_btn);
        quaImgIcon = (ImageView) findViewById(R.id.qualitImgIcon);
    }

    /**
     * Shows the remote image straight away through setImageUrl and also saves a local copy on a
     * pool thread; onDownFinish records that copy.
     */
    private void downThumbImg() {
        // 下载远程图片缩略图
        thumbImageIv.setImageUrl(alarmObj.optString("url"));
        // The file name comes from the alarm time in milliseconds at second precision, so two
        // alarms of one device in the same second share a file.
        String alarmFileName = "camAlarmThumb/A_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(alarmObj.optLong("time"))) + "_thumb.jpg";
        // Stored under the trunk directory of the device given by the payload's deviceBssid.
        String localPath = StorageMgr.getTrunkPathByBssid(alarmObj.optString("deviceBssid")) + alarmFileName;
        VThreadPool.start(new VRunnable("live_map_init_thread") {
            public void vrun() {
                // Only onFinish acts. On error or stop, no thumbLocalUrl is saved, so the next
                // refresh downloads again.
                AppLib.getInstance().vodService.startDownRemotePic(alarmObj.optString("url"), localPath, new DownloadProgressListener() {
                    @Override
                    public void onDownError(TransportException e) {
                    }

                    @Override
                    public void onFinish(String localUrl) {
                        // Passes the local path to downFinishHandler instead of touching views
                        // from the download callback.
                        Message msg = Message.obtain();
                        msg.what = DOWN_FINISH;
                        msg.obj = localUrl;
                        downFinishHandler.sendMessage(msg);
                        // 下载完成
                    }

                    @Override
                    public boolean isInterrupt() {
                        // The download never asks to be interrupted, even if this screen is
                        // closed.
                        return false;
                    }

                    @Override
                    public void onStopped(String filePath) {
                    }

                    @Override
                    public void onStart(long curFileSize) {

                    }

                    @Override
                    public void onDownloadSize(long curFileSize) {
                    }
                });
            }
        });
    }

    /**
     * Dispatches DOWN_FINISH messages, whose obj is the local file path, to onDownFinish; other
     * codes are ignored.
     */
    protected WeakHandler<CameraAlarmDetailActivity> downFinishHandler = new WeakHandler<CameraAlarmDetailActivity>(this) {
                                                                           public void handleMessage(android.os.Message msg) {
                                                                               switch (msg.what) {
                                                                                   case DOWN_FINISH:
                                                                                       onDownFinish((String) msg.obj);
                                                                                       break;
                                                                                   default:
                                                                                       break;
                                                                               }
                                                                           };
                                                                       };

    private void onDownFinish(String localUrl) {
    	VLog.d(TAG, "onDownFinish localUrl:"+localUrl.toString());
        // 下载完成
        try {
            // Saved before decoding, so the next refresh takes the cached-thumbnail branch in
            // initImg.
            alarmObj.put("thumbLocalUrl", localUrl);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        updateMsg();
        thumbImageIv.setImageBitmap(ImgUtils.getImageFromLocal(alarmObj.optString("thumbLocalUrl")));
    }

    /**
     * 刷新本地停车事件报警的缩略图,本地不存在时从已连接的设备下载
     */
    private void refeshLocalParkingAlarm() {
        // Parking pictures live at CACHE_PATH_TEMP/parkingalarm/picName. Parking payloads use the
        // key devbssid, while camera payloads use deviceBssid.
        if (isLocalParkingAlarm) {
            picLocalPath = StorageMgr.CACHE_PATH_TEMP + "/parkingalarm/" + picName;
            File picFile = new File(picLocalPath);
            if (picFile.exists()) {
                thumbImageIv.setImageBitmap(ImgUtils.getImageThumbnail(picFile.getPath(), getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                        getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
            } else {
                // A placeholder is shown until the file exists. The device download is requested
                // only if the device is known and its camera Wi-Fi is connected.
                thumbImageIv.setImageResource(R.drawable.parking_alarm_default);
                String devbssid = alarmObj.optString("devbssid");
                Device dev = AppLib.getInstance().devMgr.getDevByBSSID(devbssid);
                if (null != dev && CameraWifiChecker.isCameraWifiConnected(dev)) {
                    // 从设备下载停车事件图片
                    AppLib.getInstance().devMgr.downParkingEventPic(dev, picName);
                }
            }
            // Parking alarms never offer the quality download button.
            downloadQuailtIv.setVisibility(View.GONE);
            quaImgIcon.setVisibility(View.VISIBLE);
        } else {
            // 图片资源未能生成的显示
            if (StringUtils.isEmpty(alarmObj.optString("url"))) {
                thumbImageIv.setImageBitmap(null);
                downloadQuailtIv.setVisibility(View.GONE);
                quaImgIcon.setVisibility(View.GONE);
                return;
            }

            initImg();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remote_download_picture_tv:
                // The download button first asks for an internet connection. The download starts
                // either in onPreConn, when already switched to the internet, or in
                // onConnectResult, after a successful connection.
                AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(new NetworkConnectListener() {
                    @Override
                    public void onConnectResult(boolean isConnected, boolean isSwitchInternet) {
                        if (!isConnected) {
                            VDialog.dismissAll();
                            VToast.makeShort(R.string.comm_msg_net_connected_fail);
                        } else {
                            startRemoteDownloadPic();
                        }

                        // Open dialogs are dismissed after either connection outcome.
                        VDialog.dismissAll();
                    }

                    @Override
                    public boolean onPreConn(boolean isSwitchInternet, boolean isEnableMobile) {
                        if (isSwitchInternet) {
                            startRemoteDownloadPic();
                        } else {
                            VDialog.dismissAll();
                            // While switching to the internet, a waiting dialog is shown for 5000
                            // ms.
                            WaitingDialog.createGeneralDialog(CameraAlarmDetailActivity.this, getString(R.string.comm_con_wait_internet_switch)).show(5000);
                        }

                        // The returned value tells the connect task whether the switch has already
                        // happened.
                        return isSwitchInternet;
                    }

                    @Override
                    public boolean onConnecting() {
                        return false;
                    }

                    @Override
                    public void onException(int what) {

                    }
                });


                break;
            case R.id.remote_picture_iv:
                // imgSrc stays empty for a camera alarm without a quality image, so tapping the
                // picture then does nothing.
                String imgSrc = "";
                String[] url;
                if (isLocalParkingAlarm) {
                    // picLocalPath was set by refeshLocalParkingAlarm during onResume, so it is
                    // ready before any click; a missing file ends the click.
                    if (!new File(picLocalPath).exists()) {
                        return;
                    }

                    imgSrc = picLocalPath;
                } else if (isDownQuaImg) {
                    if (!new File(quaImgLocalUrl.toString()).exists()) {
                        return;
                    }

                    imgSrc = quaImgLocalUrl.toString();
                }

                // 点击预览大图
                if (!StringUtils.isEmpty(imgSrc)) {
                    url = new String[] { imgSrc };
                    Intent intent = new Intent(this, ImagePagerActivity.class);
                    // The preview screen gets an array with one path and starts at index 0.
                    intent.putExtra("imgs_extr", url);
                    intent.putExtra("img_pos", 0);
                    startActivity(intent);
                }

                break;
        }
    }

    /**
     * Asks the device, through the cloud service, for the quality snapshot named in
     * qualitySnapFileName. The reply arrives in onResponse, and a returned url is downloaded
     * through a progress dialog.
     */
    private void startRemoteDownloadPic() {
        // 下载图片
        String qualitSnapFileName = alarmObj.optString("qualitySnapFileName");
        // 开启远程图片下载
        AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                // 首先启动云服务
                if (!AppLib.getInstance().vodService.isCloudOnline()) {
                    AppLib.getInstance().vodService.stopCloudService();
                    AppLib.getInstance().vodService.startCloudService("", "");
                }

                return AppLib.getInstance().vodService.startRemotePicDown(new VodDevice(alarmObj.optString("deviceUuid")), qualitSnapFileName,
                        new VodMsgCallback() {
                            @Override
                            public void onResponse(final String msg) {
                                VLog.v(TAG, "startRemoteCapture onResponse msg = " + msg);
                                // The reply is handled on the UI thread because it may show toasts
                                // and open a dialog.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        JSONObject jsonObject;
                                        try {
                                            jsonObject = new JSONObject(msg);
                                            // simStatus takes precedence: if it is present, any
                                            // url in the same reply is ignored.
                                            if (!jsonObject.isNull("simStatus")) {
                                                String simStatus = jsonObject.optString("simStatus");
                                                if ("HALF_DEACTIVATED_NAME".equals(simStatus)) {
                                                    VToast.makeLong(R.string.sim_first_activate_no_flow_tip);
                                                }
                                            } else if (!jsonObject.isNull("url")) {
                                                String url = jsonObject.optString("url");
                                                if (!StringUtils.isEmpty(url)) {
                                                    showDownloadCapture(url);
                                                } else {
                                                    VLog.v(TAG, "StringUtils.isEmpty(url)");
                                                }
                                            }
                                        } catch (JSONException e) {
                                            VLog.e(TAG, e.toString());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onTimeOut() {
                                VLog.v(TAG, "onTimeOut");
                                VToast.makeLong(R.string.camera_alarm_qualit_img_down_failed);
                            }

                            @Override
                            public void onError() {
                                VLog.v(TAG, "onError");
                                VToast.makeLong(R.string.camera_alarm_qualit_img_down_failed);
                            }
                        }, 1000 * 15);
            }


            @Override
            protected void onPostExecute(Integer result) {
                // A result of 0 means the request was sent; any other value shows the failure
                // toast.
                if (result != 0) {
                    VToast.makeLong(R.string.camera_alarm_qualit_img_down_failed);
                }
            }
        };

        SystemUtils.asyncTaskExec(task);
    }

    protected void showDownloadCapture(String url) {
        VLog.d(TAG, "showDownloadCapture url :" + url);
        // Guards against an empty url before a dialog is built.
        if (StringUtils.isEmpty(url)) {
            VLog.v(TAG, "showDownloadCapture showDownloadCapture");
            return;
        }

        createDownDlgCapture(url);
    }

    private void createDownDlgCapture(String url) {
        VLog.d(TAG, "createDownDlgCapture():");
        String downCapture_progress = getString(R.string.down_capture_progress_ing);
        DisplayMetrics dm = DisplayUtils.getDisplaySize(this);
        CaptureProgressDlg captureProgressDlg = new CaptureProgressDlg(this, 100, downCapture_progress);
        // 竖屏
        if (dm.widthPixels < dm.heightPixels) {
            int dlgWidth = (int) (dm.widthPixels * 0.936);
            int dlgHeight = (int) (dm.heightPixels * 0.25);
            captureProgressDlg.setViewLayoutParams(dlgWidth, dlgHeight);
        } else {
            // 横屏
            int dlgWidth = (int) (dm.widthPixels * 0.5);
            int dlgHeight = (int) (dm.heightPixels * 0.4);
            captureProgressDlg.setViewLayoutParams(dlgWidth, dlgHeight);
        }
        captureProgressDlg.setMaxScale(100);
        // After the download, the screen switches to the quality image. isDownQuaImg=1 and
        // quaImgLocalUrl are saved so initP takes the quality branch on reopen.
        captureProgressDlg.downedListener = new CaptureProgressDlg.CaptureDownedListener() {
            @Override
            public void downed(String localUrl) {
                VLog.d(TAG, localUrl.toString());
                downloadQuailtIv.setVisibility(View.GONE);
                thumbImageIv.setImageBitmap(ImgUtils.getImageThumbnail(localUrl, getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                        getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
                quaImgIcon.setVisibility(View.VISIBLE);
                isDownQuaImg = true;
                quaImgLocalUrl = Uri.parse(localUrl);
                try {
                    alarmObj.put("isDownQuaImg", 1);
                    alarmObj.put("quaImgLocalUrl", localUrl);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                VLog.d(TAG, alarmObj.toString());
                updateMsg();
            }
        };
        // The download starts only while the screen is shown and not finishing. The file is named
        // after the current time, not the alarm time.
        if (isActivityShow() && !this.isFinishing()) {
            captureProgressDlg.startDownload(url, StorageMgr.getTrunkPathByBssid(alarmObj.optString("deviceBssid"))
                    + "A_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg", false, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateMsg() {
        // The whole alarmObj is written back into extend and handed to pushMgr, replacing the
        // stored payload.
        pushMsg.extend = alarmObj.toString();
        AppLib.getInstance().pushMgr.updateMsg(pushMsg);
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // Only code 917510, registered in initP, is handled; it reruns the picture refresh, which
        // matters for parking alarms waiting on a device download.
        switch (what) {
            case 917510:
                refeshLocalParkingAlarm();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
