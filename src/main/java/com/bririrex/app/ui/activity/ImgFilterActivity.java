/*
 * Loads the picture named by img_url once into source and shows it in the preview. The filter
 * buttons set the shared filter field and apply it only as a view colour filter, leaving the
 * bitmap untouched. save draws source through the same filter into a new bitmap and writes that
 * bitmap beside the original. Because filter is the one state that preview and save share, the
 * last choice shown is what gets saved.
 */
package com.bririrex.app.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.ui.util.VToast;
import com.fennera.peksunny.R;

import java.io.File;

/**
 * Colour filters for one album picture ("img_url"): the picture is shown as it is, in black and
 * white or warm; saving writes the filtered copy beside it and adds it to the album.
 */
public class ImgFilterActivity extends AbsHomeUpActivity implements View.OnClickListener {
    private String imgUrl;
    private Bitmap source;
    /**
     * Null means no filter; the original button sets it back to null, and the preview's filter is
     * then cleared.
     */
    private ColorMatrix filter;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img_filter_activity_layout);
        imgUrl = getIntent().getStringExtra("img_url");
        source = ImgUtils.getImageFromLocal(imgUrl);
        preview = (ImageView) findViewById(R.id.img_filter_preview);
        preview.setImageBitmap(source);
        findViewById(R.id.img_filter_original).setOnClickListener(this);
        findViewById(R.id.img_filter_gray).setOnClickListener(this);
        findViewById(R.id.img_filter_warm).setOnClickListener(this);
        findViewById(R.id.img_filter_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_filter_original) {
            filter = null;
        } else if (id == R.id.img_filter_gray) {
            filter = new ColorMatrix();
            // Saturation 0 removes all colour, so every pixel becomes a shade of grey.
            filter.setSaturation(0);
        } else if (id == R.id.img_filter_warm) {
            filter = new ColorMatrix();
            // Scales red by 1.1 and blue by 0.85, with green and alpha unchanged. A pixel (200,
            // 150, 200) becomes (220, 150, 170), and results above 255 are clamped.
            filter.setScale(1.1f, 1f, 0.85f, 1f);
        } else if (id == R.id.img_filter_save) {
            save();
            // Returns early so that saving leaves the preview's current filter in place.
            return;
        }
        if (filter == null) {
            preview.clearColorFilter();
        } else {
            preview.setColorFilter(new ColorMatrixColorFilter(filter));
        }
    }

    private void save() {
        // Without a loaded bitmap there is nothing to draw, so the failure toast is shown at once.
        if (source == null) {
            VToast.makeShort(R.string.comm_msg_save_failed);
            return;
        }
        // A fresh ARGB_8888 bitmap of the same size; with no filter set the paint copies source
        // unchanged.
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        if (filter != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(filter));
        }
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        // The copy goes in the original's folder, named filter_<millis>_<original name>, so saves
        // made at different times get different names.
        File file = new File(FileUtils.getFileUrlNoName(imgUrl), "filter_" + System.currentTimeMillis() + "_" + FileUtils.getFileName(imgUrl));
        boolean ok = ImgUtils.saveBitmapToFile(out, file.getAbsolutePath());
        if (ok) {
            // Only a file that was written is registered with the album.
            AppLib.getInstance().localResMgr.saveDownFile(file, false, null);
        }
        VToast.makeShort(ok ? R.string.comm_msg_save_success : R.string.comm_msg_save_failed);
    }
}
