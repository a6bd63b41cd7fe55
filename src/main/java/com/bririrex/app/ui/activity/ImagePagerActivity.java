package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.fennera.peksunny.R;

import java.io.File;

/**
 * Shows pictures of the album full screen, one page each, with "n/total" as title; the share
 * button hands the picture shown to the share sheet.
 */
public class ImagePagerActivity extends AbsImagePagerActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.img_ctrl_share).setOnClickListener(this);
        onPageChanged(pager.getCurrentItem());
    }

    @Override
    protected void loadPhoto(String filePath, PhotoView photoView) {
        photoView.bindPhoto(ImgUtils.getImageThumbnail(filePath, displayMetrics.widthPixels, displayMetrics.heightPixels, false));
    }

    @Override
    protected void onPageChanged(int position) {
        updateActionBar((position + 1) + "/" + imageUrls.size());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_ctrl_share && !imageUrls.isEmpty()) {
            new Share2.Builder(this).setContentType("image/*")
                    .setShareFileUri(Uri.fromFile(new File(imageUrls.get(pager.getCurrentItem()))))
                    .setTitle(getString(R.string.activity_title_share)).build().shareBySystemCaption();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
