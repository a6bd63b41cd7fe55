/*
 * Shows a choice between two download qualities for a cropped video, with each option's estimated
 * size and download time worked out from the video duration and the device's high and low
 * bitrates. The constructor builds the view, then fills in the estimates, then wires the click
 * handler, in that order because each step uses the views found by the step before. Tapping an
 * option row sets downQualitType and swaps the check icons. The download button invokes the
 * registered DownCallBack, which takes no arguments, so the caller reads downQualitType from this
 * dialog; the dialog then closes.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 2k 视频裁剪下载对话框
 */

public class VideoCropDownDialog extends VDialog{

    private static final String TAG = "VideoCropDownDialog";
    /**
     * These are the only two values downQualitType takes here; refreshSelected handles just these,
     * and any other value leaves both icons unchanged.
     */
    public  static final int DOWN_VIDEO_QUALIT_OF_FHD = 0;
    public  static final int DOWN_VIDEO_QUALIT_OF_ND   = 1;

    private ImageView closeBtn;

    private Button downBtn;
    // FHD 视频的大小和下载时长
    private TextView fhdDownSizeTv;

    private TextView fhdDownDurationTv;
    // ND 视频的大小和下载时长
    private TextView ndDownSizeTv;

    private TextView ndDownDurationTv;

    private ImageView ndSelectIv;

    private ImageView fhdSelectIv;

    private RelativeLayout fhdLayout;

    private RelativeLayout ndLayout;

    private VVideo curCropVideo;
    private Device device;

    private View viewDialog;

    private DownCallBack downCallback;

    private Context context;
    // 下载质量类型，普通画质、超清画质
    public int  downQualitType = DOWN_VIDEO_QUALIT_OF_FHD;
    // 下载速度 KB----BS
    public int downSpeed     = 1024;

    public VideoCropDownDialog(Context context, VVideo curCropVideo, Device device) {
        super(context, "video_crop_down_dlalog");
        this.curCropVideo = curCropVideo;
        this.device = device;
        this.context = context;
        init();
        initData();
        initListener();
    }

    private void init(){
        // Inflated with no parent; the views are found on it first, and setViewLayoutParams then
        // attaches it as the dialog content.
        viewDialog = getLayoutInflater().inflate(R.layout.video_crop_2k_select_down_dialog_layout,null);
        closeBtn = viewDialog.findViewById(R.id.dialog_close);
        downBtn = viewDialog.findViewById(R.id.down_btn);
        fhdDownSizeTv = viewDialog.findViewById(R.id.fhd_video_size);
        fhdDownDurationTv = viewDialog.findViewById(R.id.fhd_video_down_duration);
        fhdSelectIv = viewDialog.findViewById(R.id.fhd_select_state);

        ndDownSizeTv = viewDialog.findViewById(R.id.nd_video_size);
        ndDownDurationTv = viewDialog.findViewById(R.id.nd_video_down_duration);
        ndSelectIv = viewDialog.findViewById(R.id.nd_select_state);

        fhdLayout = viewDialog.findViewById(R.id.first_content);
        ndLayout = viewDialog.findViewById(R.id.second_content);

        setViewLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // 初始化数据
    private void initData(){
        VLog.d(TAG,"curCropVideo.duration:"+curCropVideo.duration);
        VLog.d(TAG,"device.params.hbBitrate:"+device.params.hbBitrate);
        VLog.d(TAG,"device.params.lbBitrate:"+device.params.lbBitrate);
        // Duration is divided by 1000 before the multiply, so partial seconds are dropped: 65999
        // gives 65, and with an hbBitrate of 8000 the size is 65*8000/8 = 65000.
        long fhdVideoSize = (curCropVideo.duration/1000)*device.params.hbBitrate/8;
        String fhdVideoSizeStr = StringUtils.convertFlowDataToStr(fhdVideoSize);
        fhdDownSizeTv.setText(fhdVideoSizeStr);
        // Integer division happens before scaling, so the time is in whole seconds turned into
        // milliseconds: 65000/1024 = 63, and generateTime receives 63000.
        String fhdDownDuration = TimeUtils.generateTime(fhdVideoSize/downSpeed*1000);
        fhdDownDurationTv.setText(fhdDownDuration);

        // The ND size divides by 8 as well. With the same 65 and an lbBitrate of 4000 it
        // gives 32500.
        long ndVideoSize = (curCropVideo.duration/1000)*device.params.lbBitrate/8;
        String ndVideoSizeStr = StringUtils.convertFlowDataToStr(ndVideoSize);
        ndDownSizeTv.setText(ndVideoSizeStr);
        String ndDownDuration = TimeUtils.generateTime(ndVideoSize/downSpeed*1000);
        ndDownDurationTv.setText(ndDownDuration);
        // Sets the initial icons; FHD shows as selected because downQualitType starts at that
        // value.
        refreshSelected();
    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.dialog_close:
                    dismiss();
                    break;
                case R.id.down_btn:
                    // setDownCallback must be called before this button can be tapped, since the
                    // callback is invoked with no null check; it runs before the dialog is
                    // dismissed.
                    downCallback.downCallback();
                    dismiss();
                    break;
                case R.id.first_content:
                    downQualitType = DOWN_VIDEO_QUALIT_OF_FHD;
                    refreshSelected();
                    break;
                case R.id.second_content:
                    downQualitType = DOWN_VIDEO_QUALIT_OF_ND;
                    refreshSelected();
                    break;
                default:break;
            }
        }
    };

    private void initListener() {
        fhdLayout.setOnClickListener(clickListener);
        ndLayout.setOnClickListener(clickListener);
        closeBtn.setOnClickListener(clickListener);
        downBtn.setOnClickListener(clickListener);
    }


    private void refreshSelected(){

        if (downQualitType == DOWN_VIDEO_QUALIT_OF_FHD){
            fhdSelectIv.setImageResource(R.drawable.setting_front_carmera_selected_icon);
            ndSelectIv.setImageResource(R.drawable.setting_front_carmera_select_icon);

        }else if (downQualitType == DOWN_VIDEO_QUALIT_OF_ND){
            ndSelectIv.setImageResource(R.drawable.setting_front_carmera_selected_icon);
            fhdSelectIv.setImageResource(R.drawable.setting_front_carmera_select_icon);
        }
    }

    public void setDownCallback(DownCallBack callback){
        this.downCallback = callback;
    }

    public void setViewLayoutParams(int w, int h) {
        setContentView(viewDialog, new ViewGroup.LayoutParams(w, h));
        // Applies the size to both the content view and the window; init passes full width and
        // wrapped height.
        getWindow().setLayout(w, h);
    }

    @Override
    public void show() {
        super.show();
        // Cancel behaviour is set after super.show, on every call to show.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public interface DownCallBack{
        void downCallback();
    }
}
