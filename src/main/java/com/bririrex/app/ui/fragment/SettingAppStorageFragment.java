/*
 * Shows how storage is split among images, videos, other apps and free space in a pie chart, and
 * lets the user set the app storage threshold in megabytes. onCreateView binds the views, sets up
 * the chart renderer, fills the field from the stored config and then attaches a watcher that caps
 * input at the total card size. onStart posts initData, which recomputes sizes and counts on a
 * background task and then rebuilds the pie data and the image and video counts on the UI thread.
 * Saving checks the value, caps it, persists it and reloads the data. The clean buttons open an
 * album screen in delete mode.
 */
package com.bririrex.app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.db.VImageDao;
import com.bririrex.app.sdk.bz.albummgr.db.VVideoDao;
import com.bririrex.app.sdk.bz.confmgr.model.VConfig;
import com.bririrex.app.sdk.bz.confmgr.service.ConfigMgr;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.model.DetailAppSdCardInfo;
import com.bririrex.app.sdk.bz.phone.model.ResStatis;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.activity.AlbumThumbActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.ChartNumformater;
import com.bririrex.app.ui.widget.chart.PieChart;
import com.bririrex.app.ui.widget.chart.StorageSeriesRenderer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

/**
 * app存储与流量设置
 */
public class SettingAppStorageFragment extends AbsFragment implements View.OnClickListener{
    private static final String  TAG                 = "SettingAppStorageFragment";
    /** 不得小于最小门限(单位M) */
    private static final int MIN_DOORSILL = 50;
    private ViewGroup                                  chartLayout;
    private GraphicalView                              mChartView;
    /**
     * Filled with four slices in the fixed order image, video, other apps, free; slice i is drawn
     * with renderer i of mRenderer, and chartListener relies on that matching order.
     */
    private CategorySeries mSeries = new CategorySeries("");
    private DefaultRenderer mRenderer = new DefaultRenderer();
    private EditText                                   needSpaceET;
    private TextView                                   storageHint;
    private ImageView                                  storageAralmImage;
    private TextView                                   picTV;
    private TextView                                   videoTV;
    private TextView                                   resPathText;
    private ImageView                                  picClean;
    private ImageView                                  videoClean;
    private TextView                                   sdSizeTV;
    private View                                       customView;
    private View                                       freeSizeWarnRL;
    private ConfigMgr mConfigMgr;
    private DetailAppSdCardInfo sdCardInfo;
    private StorageMgr storageMgr;
    private ResStatis statis;
    private boolean isContainWarn;
    /**
     * Kept in a field so onDestroy can detach it from needSpaceET.
     */
    private TextWatcher textWatcher;
    private View waitInd;
    private List<View> promInfoViewLYs = new ArrayList<>(3);

    public SettingAppStorageFragment() {
    }

    private void chartViewRepaint() {
        mChartView.repaint();
    }

    /**
     * Toggles highlighting. A highlighted slice is switched off, and only the touched slice is
     * switched on. Example: slice 2 is lit and the user taps slice 1, so slice 2 turns off and
     * slice 1 lights; tapping slice 1 again turns everything off. A tap that misses every slice
     * returns null and changes nothing.
     */
    private View.OnClickListener chartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
            if (seriesSelection != null) {
                for (int i = 0; i < mSeries.getItemCount(); i++){
                    if (mRenderer.getSeriesRendererAt(i).isHighlighted()) {
                        mRenderer.getSeriesRendererAt(i).setHighlighted(false);
                    } else {
                        mRenderer.getSeriesRendererAt(i).setHighlighted(i == seriesSelection.getPointIndex());
                    }
                }
                chartViewRepaint();
            }
        }
    };

    /**
     * Empty input and any value below MIN_DOORSILL both show the undersize error through
     * updateAralm and return false. For example, 20 fails, while 50 and above pass.
     */
    private boolean checkInputData() {
        String editStr = needSpaceET.getText().toString();
        if (!StringUtils.isEmpty(editStr)) {
            long inputSpace = Long.parseLong(editStr);
            if (inputSpace < MIN_DOORSILL) {
                //错误数据
                updateAralm(inputSpace);
                return false;
            }
            return true;
        }
        updateAralm(0L);
        return false;
    }

    /**
     * Each call starts a new background task. The chart view is created on the first completed run
     * and only repainted after that.
     */
    @SuppressLint("StaticFieldLeak")
    private void initData() {
        // 异步获取数据
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // The spinner stays up until onPostExecute finishes on a visible fragment.
                waitInd.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Object... params) {
                // The heavy work runs off the UI thread: it refreshes resource sizes, the image
                // and video counts and the card space alarm. The result is stored in statis for
                // onPostExecute to read.
                sdCardInfo.updateResSize();
                VVideoDao videoDao = AppLib.getInstance().localResMgr.videoDao;
                VImageDao imgDao = AppLib.getInstance().localResMgr.imageDao;
                statis = phoneMgr.storeMgr.getCurResStatis(videoDao, imgDao);
                storageMgr.updateSDCardSpaceAlarm();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Stops before any view is touched if the fragment is no longer shown when the
                // task finishes.
                if(!isVisible()) {
                    return;
                }
                updatePieData();
                if(mChartView == null) {
                    mChartView = new GraphicalView(getActivity(), new PieChart(mSeries, mRenderer));
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    chartLayout.addView(mChartView, layoutParams);
                }else {
                    chartViewRepaint();
                }
                // The chart click listener is set again after every load, because onDestroy clears
                // it.
                mChartView.setOnClickListener(chartListener);
                // The label is filled with the current image count and the number of images that
                // still fit; the video label below is built the same way.
                picTV.setText(MessageFormat.format(getStrings(R.string.storage_lable_pic_promp), statis.imgNum, sdCardInfo.getFreeImgNum()));
                picClean.setVisibility(statis.imgNum == 0 ? View.GONE : View.VISIBLE);
                videoTV.setText(MessageFormat.format(getStrings(R.string.storage_lable_video_promp), statis.videoNum, sdCardInfo.getFreeVideoNum()));
                videoClean.setVisibility(statis.videoNum == 0 ? View.GONE : View.VISIBLE);
                waitInd.setVisibility(View.GONE);
            }
        });
    }

    private void initListener() {
        // On every edit it compares the typed number with the card's total size in MB and replaces
        // a larger value with the total. For example, with 32768 MB total, typing 40000 becomes
        // 32768. That setText fires this method again, but the value no longer exceeds the total,
        // so it does not loop. Empty or non-numeric text throws, the exception is swallowed, and
        // the text is left as typed.
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if(sdCardInfo != null) {
                        int totalSize = (int) (sdCardInfo.getTotalSize() / 1024 / 1024);
                        if(Integer.parseInt(needSpaceET.getText().toString())>totalSize) {
                            needSpaceET.setText(String.valueOf(totalSize));
                        }
                    }
                } catch (Exception e) {
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        needSpaceET.addTextChangedListener(textWatcher);
    }

    /**
     * Shows a slice's value label only when the slice is more than 15% of the sum of all slices in
     * mSeries. It must therefore run after all four slices are added. Example: 200 of 1000 gives
     * 0.2 and shows the label; 100 of 1000 gives 0.1 and hides it. If every slice is 0, 0/0 is NaN
     * and the method returns false.
     */
    private boolean rendererShowDisplayValues(double value) {
        int itemCount = mSeries.getItemCount();
        double d = 0;
        for (int i = 0; i < itemCount; i++) {
            d += mSeries.getValue(i);
        }
        return value / d > 0.15;
    }

    /**
     * Chooses one of three hints. Below MIN_DOORSILL it shows the undersize error with the alarm
     * icon. If the threshold is not reached it shows the edit hint without the icon. Otherwise it
     * shows the reached hint with the icon.
     */
    private void updateAralm(long needSpace) {
        if(needSpace < MIN_DOORSILL) {
            storageHint.setText(String.format(getStrings(R.string.storage_exp_doorsill_undersize_error), MIN_DOORSILL));
            storageAralmImage.setVisibility(View.VISIBLE);
            return;
        }
        boolean arrive = sdCardInfo.isArriveDoorsill(needSpace);
        if (!arrive) {
            storageHint.setText(getStrings(R.string.storage_exp_edit_doorsill_error));
            storageAralmImage.setVisibility(View.GONE);
        } else {
            storageHint.setText(getStrings(R.string.storage_msg_arrive_doorsill_hint));
            storageAralmImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears and refills the series and renderers together, so their indices stay paired.
     */
    private void updatePieData() {
        //设置百分比
        ChartNumformater numformater = new ChartNumformater();
        mSeries.clear();
        mRenderer.removeAllRenderers();
        // The configured size is converted from MB to bytes, for example 500 becomes 524288000,
        // and set on sdCardInfo before the slice sizes are read.
        sdCardInfo.remainSize = mConfigMgr.config.appStorageSize * 1024 * 1024;
        mSeries.add(getStrings(R.string.storage_lable_pic_lable), sdCardInfo.imgSize);
        mSeries.add(getStrings(R.string.storage_lable_video_lable), sdCardInfo.videoSize);
        mSeries.add(getStrings(R.string.storage_lable_otherapp_lable), sdCardInfo.getOtherSpace());
        mSeries.add(getStrings(R.string.storage_lable_free_lable), sdCardInfo.getPhysicLeftSize());
        //说明application占用的文件/目录
        StorageSeriesRenderer r0 = new StorageSeriesRenderer();
        r0.setChartValuesFormat(numformater);
        r0.setColor(getRes().getColor(R.color.sdcard_storage_block_image));
        boolean isShow = rendererShowDisplayValues(sdCardInfo.imgSize);
        r0.setDisplayValues(isShow);
        mRenderer.addSeriesRenderer(r0);

        //说明application占用的文件/目录
        StorageSeriesRenderer r1 = new StorageSeriesRenderer();
        r1.setChartValuesFormat(numformater);
        r1.setColor(getRes().getColor(R.color.sdcard_storage_block_video));
        isShow = rendererShowDisplayValues(sdCardInfo.videoSize);
        r1.setDisplayValues(isShow);
        mRenderer.addSeriesRenderer(r1);

        //说明其他应用占用空间
        StorageSeriesRenderer reserveRenderer = new StorageSeriesRenderer();
        reserveRenderer.setColor(getRes().getColor(R.color.sdcard_storage_block_sensor));
        reserveRenderer.setDisplayBoundingPoints(true);
        reserveRenderer.setChartValuesFormat(numformater);
        isShow = rendererShowDisplayValues(sdCardInfo.getOtherSpace());
        reserveRenderer.setDisplayValues(isShow);
        mRenderer.addSeriesRenderer(reserveRenderer);

        //说明剩余空间
        StorageSeriesRenderer systemSizeRenderer = new StorageSeriesRenderer();
        systemSizeRenderer.setChartValuesFormat(numformater);
        isShow = rendererShowDisplayValues(sdCardInfo.getPhysicLeftSize());
        systemSizeRenderer.setDisplayValues(isShow);
        // When the configured threshold is reached, the free-space slice turns red and the warning
        // row is shown. Otherwise the normal color is used and the row is hidden.
        if(sdCardInfo.isArriveDoorsill(mConfigMgr.config.appStorageSize)) {
            systemSizeRenderer.setColor(Color.RED);
            freeSizeWarnRL.setVisibility(View.VISIBLE);
            isContainWarn = true;
        }else {
            systemSizeRenderer.setColor(getRes().getColor(R.color.sdcard_storage_block_playback));
            freeSizeWarnRL.setVisibility(View.GONE);
            isContainWarn = false;
        }
        // Also refreshes the hint text under the input field to match the stored threshold.
        updateAralm(mConfigMgr.config.appStorageSize);
        mRenderer.addSeriesRenderer(systemSizeRenderer);
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.setting_title_app_storage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // common_text is the save button in the shared action bar view, wired in onCreateView.
            case R.id.common_text:
                doSave();
                break;
            case R.id.pic_clean:
                // The new or old album screen is chosen by GlobalConfig.isSuporNewAlbum. Delete
                // mode type 0 asks for images; the video branch passes 1.
                Intent picIntent = GlobalConfig.isSuporNewAlbum() ?
                        new Intent(getActivity(), AlbumThumbActivity2New.class) : new Intent(getActivity(), AlbumThumbActivity.class);
                picIntent.putExtra("key_delete_mode_id", true);
                picIntent.putExtra("key_delete_mode_type", 0);
                startActivity(picIntent);
                break;
            case R.id.video_clean:
                Intent videoIntent = GlobalConfig.isSuporNewAlbum() ?
                        new Intent(getActivity(), AlbumThumbActivity2New.class) : new Intent(getActivity(), AlbumThumbActivity.class);
                videoIntent.putExtra("key_delete_mode_id", true);
                videoIntent.putExtra("key_delete_mode_type", 1);
                startActivity(videoIntent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // sdCardInfo is created anew on each view creation. Its sizes are only refreshed by
        // initData.
        View contentView = VViewInflate.inflate(R.layout.setting_fragment_app_storage_layout, null);
        waitInd = contentView.findViewById(R.id.wait_progress);
        mConfigMgr = AppLib.getInstance().configMgr;
        storageMgr = AppLib.getInstance().phoneMgr.storeMgr;
        sdCardInfo = new DetailAppSdCardInfo();
        needSpaceET = contentView.findViewById(R.id.storage_need_et);
        storageHint = contentView.findViewById(R.id.doorsill_hint);
        storageAralmImage = contentView.findViewById(R.id.doorsill_alarm);
        sdSizeTV = contentView.findViewById(R.id.local_sd_size);
        freeSizeWarnRL = contentView.findViewById(R.id.size_warn_promp_rl);
        promInfoViewLYs.clear();
        promInfoViewLYs.add(contentView.findViewById(R.id.pic_ly));
        promInfoViewLYs.add(contentView.findViewById(R.id.video_ly));
        promInfoViewLYs.add(contentView.findViewById(R.id.gwarn_ly));

        picTV = contentView.findViewById(R.id.pic_promp);
        videoTV = contentView.findViewById(R.id.video_promp);
        picClean = contentView.findViewById(R.id.pic_clean);
        videoClean = contentView.findViewById(R.id.video_clean);
        picClean.setOnClickListener(this);
        videoClean.setOnClickListener(this);
        // The chart container must be a RelativeLayout or this cast throws.
        chartLayout = (RelativeLayout) contentView.findViewById(R.id.local_store_chart);
        resPathText = contentView.<TextView> findViewById(R.id.res_path_text);
        resPathText.setText(StorageMgr.TRUNK_PATH_ROOT);
        //饼图初始化设置
        mRenderer.setStartAngle(270);
        mRenderer.setDisplayValues(true);
        mRenderer.setShowLegend(false);
        mRenderer.setZoomEnabled(false);
        mRenderer.setPanEnabled(false);
        mRenderer.setClickEnabled(true);
        mRenderer.setTitleLabelsColor(getRes().getColor(R.color.comm_text_color_black));
        mRenderer.setLabelsColor(getRes().getColor(R.color.comm_text_color_black));
        mRenderer.setLabelsTextSize(getRes().getDimensionPixelSize(R.dimen.font_chart));

        // The stored value is written before initListener attaches the watcher, so the cap check
        // does not run on this first fill.
        needSpaceET.setText(String.valueOf(mConfigMgr.config.appStorageSize));

        // Shows the reached-threshold alarm right away from the stored size, before the background
        // load finishes.
        if(sdCardInfo.isArriveDoorsill(mConfigMgr.config.appStorageSize)) {
            storageHint.setText(getStrings(R.string.storage_msg_arrive_doorsill_hint));
            storageAralmImage.setVisibility(View.VISIBLE);
        }
        sdSizeTV.setText(String.valueOf(FileUtils.showFileSize(sdCardInfo.getTotalSize())));
        // The action bar view is shared. onPause and onResume toggle its save button, so it must
        // exist before those run.
        customView = actionBar.getCustomView();
        customView.findViewById(R.id.common_text).setOnClickListener(this);
        initListener();
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches and drops the watcher so it no longer holds the field. The chart listener is
        // cleared for the same reason.
        if (needSpaceET != null && textWatcher != null) {
            needSpaceET.removeTextChangedListener(textWatcher);
            needSpaceET = null;
            textWatcher = null;
        }

        if (mChartView != null) {
            mChartView.setOnClickListener(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onPause() {
        // 隐藏软键盘
        inputMethodManager.hideSoftInputFromWindow(needSpaceET.getWindowToken(), 0);
        // Hides this screen's save button on the shared action bar; onResume shows it again with
        // the save label.
        customView.findViewById(R.id.common).setVisibility(View.INVISIBLE);
        customView.findViewById(R.id.common_text).setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        customView.findViewById(R.id.common).setVisibility(View.GONE);
        customView.findViewById(R.id.common_text).setVisibility(View.VISIBLE);
        ((TextView) customView.findViewById(R.id.common_text)).setText(getStrings(R.string.comm_btn_save));
    }


    @Override
    public void onStart() {
        super.onStart();
        // Posts initData to the global UI handler, so it runs after the current message and the
        // AsyncTask is started from the main thread.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                // 获取磁盘信息
                initData();
            }
        });
    }


    /**
     * Saves only input that passes checkInputData. The value is capped at the card's total MB, as
     * the watcher does, written to the config and persisted. The download manager is then started,
     * and the chart and counts are reloaded. Example: 20 shows the undersize error and saves
     * nothing.
     */
    protected void doSave() {
        if(!checkInputData()) {
            return;
        }
        long appSaveSize = Long.parseLong(needSpaceET.getText().toString());
        if(sdCardInfo != null) {
            // Bytes are divided down to MB and then truncated to int, so any fraction of a
            // megabyte is dropped.
            long totalSize = (int) (sdCardInfo.getTotalSize() / 1024 / 1024);
            if(appSaveSize>totalSize) {
                needSpaceET.setText(String.valueOf(totalSize));
                appSaveSize = totalSize;
            }
        }
        VConfig config = mConfigMgr.config;
        config.appStorageSize = appSaveSize;
        mConfigMgr.configDao.update(config);
        AppLib.getInstance().localResMgr.downMgr.start(null);
        initData();
        inputMethodManager.hideSoftInputFromWindow(needSpaceET.getWindowToken(), 0);
        VToast.makeShort(R.string.comm_msg_save_success);
    }

    @Override
    public void setInitialSavedState(Fragment.SavedState state) {
        super.setInitialSavedState(state);
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
}
