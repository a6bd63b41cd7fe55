package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.ddsport.model.WaterConstant;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.ddsport.service.SportsTrackService;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the view of a watermark template (its pictures and texts placed as the template says,
 * scaled from the template's screen to the video) and fills its data texts with the speed curve
 * of the latest sport track, step by step while the video plays; getWaterBimap gives the current
 * picture for the copy being written.
 */
public class SportsWaterMgr {
    private final Context context;
    private WatermarkModel model;
    private int frameCount;
    private FrameLayout waterView;
    private final List<TextView> dataViews = new ArrayList<TextView>();
    private final List<String> dataKeys = new ArrayList<String>();
    private boolean isCreateBitmap;

    public SportsWaterMgr(Context context) {
        this.context = context;
    }

    /** The template, and how many steps the video has. */
    public void setWaterMode(WatermarkModel model, int frameCount) {
        this.model = model;
        this.frameCount = frameCount;
    }

    /** Builds the template's view for a picture of width x height. */
    public void initView(int width, int height, boolean isLandscape) {
        if (isLandscape && height > width) {
            int t = width;
            width = height;
            height = t;
        }
        waterView = new FrameLayout(context);
        waterView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        dataViews.clear();
        dataKeys.clear();
        if (model == null) {
            return;
        }
        float sx = width / (float) WaterConstant.SCREENH;
        float sy = height / (float) WaterConstant.SCREENW;
        for (WatermarkModel.Item item : model.items) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    item.width > 0 ? (int) (item.width * sx) : FrameLayout.LayoutParams.WRAP_CONTENT,
                    item.height > 0 ? (int) (item.height * sy) : FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) (item.x * sx);
            lp.topMargin = (int) (item.y * sy);
            String imgPath = model.getFilePath(item.image);
            if (imgPath != null) {
                ImageView img = new ImageView(context);
                img.setImageBitmap(BitmapFactory.decodeFile(imgPath));
                waterView.addView(img, lp);
            } else {
                TextView tv = new TextView(context);
                tv.setText(item.text);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8, item.textSize * sy));
                tv.setTextColor(parseColor(item.textColor));
                waterView.addView(tv, lp);
                if (!StringUtils.isEmpty(item.data)) {
                    dataViews.add(tv);
                    dataKeys.add(item.data);
                }
            }
        }
        updateRealtime(0);
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.WHITE;
        }
    }

    public FrameLayout getWaterView() {
        return waterView;
    }

    /** Fills the data texts with the values of step index. */
    public void updateRealtime(int index) {
        SportsTrackService.ValueHodler vh = AppLib.getInstance().sportsTrackMgr.curveValue;
        int size = vh.speeds.size();
        float speed = size == 0 ? 0 : vh.speeds.get(Math.min(Math.max(0, index), size - 1));
        for (int i = 0; i < dataViews.size(); i++) {
            String key = dataKeys.get(i);
            String value;
            if ("speed".equals(key)) {
                value = MapUtils.formatSpeed(speed);
            } else if ("distance".equals(key)) {
                value = MapUtils.formatMileage(frameCount > 0 ? vh.mileage * Math.min(index, frameCount) / frameCount : vh.mileage);
            } else if ("maxSpeed".equals(key)) {
                value = MapUtils.formatSpeed(vh.maxSpeed);
            } else {
                value = MapUtils.formatSpeed(vh.avgSpeed);
            }
            dataViews.get(i).setText(value);
        }
    }

    /** The current watermark as a picture; null unless pictures are being taken (statrCreatBitmap). */
    public Bitmap getWaterBimap() {
        if (waterView == null || !isCreateBitmap) {
            return null;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) waterView.getLayoutParams();
        waterView.measure(android.view.View.MeasureSpec.makeMeasureSpec(lp.width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(lp.height, android.view.View.MeasureSpec.EXACTLY));
        waterView.layout(0, 0, lp.width, lp.height);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, lp.width), Math.max(1, lp.height), Bitmap.Config.ARGB_8888);
        waterView.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Pictures are being taken for a copy from now on. */
    public void statrCreatBitmap() {
        isCreateBitmap = true;
    }

    /** Drops the view; a new template is built next. */
    public void stopCreateWaterView() {
        isCreateBitmap = false;
        waterView = null;
        dataViews.clear();
        dataKeys.clear();
    }

    public void onDestry() {
        stopCreateWaterView();
        model = null;
    }
}
