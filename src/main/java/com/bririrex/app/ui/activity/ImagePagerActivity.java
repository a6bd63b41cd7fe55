/*
 * Adds share and delete buttons to the image pager and keeps the title at "n/total". onClick
 * either hands the shown picture's file to the system share sheet or asks for confirmation before
 * calling deleteShown. deleteShown shrinks the shared imageUrls list and deletes the album entry.
 * It then refreshes the pager and title, or finishes when no picture is left.
 */
package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.fennera.peksunny.R;

import java.io.File;
import java.util.Collections;

/**
 * Shows pictures of the album full screen, one page each, with "n/total" as title; the share
 * button hands the picture shown to the share sheet, the delete button deletes it from the album
 * once confirmed (the result is RESULT_OK when a picture was deleted).
 */
public class ImagePagerActivity extends AbsImagePagerActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.img_ctrl_share).setOnClickListener(this);
        findViewById(R.id.img_ctrl_delete).setOnClickListener(this);
        // Sets the title once for the starting page, e.g. "1/5" when the first of five pictures is
        // shown.
        onPageChanged(pager.getCurrentItem());
    }

    @Override
    protected void loadPhoto(String filePath, PhotoView photoView) {
        photoView.bindPhoto(ImgUtils.getImageThumbnail(filePath, displayMetrics.widthPixels, displayMetrics.heightPixels, false));
    }

    @Override
    protected void onPageChanged(int position) {
        // The position is zero-based, so the third of eight pictures shows "3/8".
        updateActionBar((position + 1) + "/" + imageUrls.size());
    }

    @Override
    public void onClick(View v) {
        // Both buttons require a non-empty list, so get(pager.getCurrentItem()) is never called on
        // an empty list.
        if (v.getId() == R.id.img_ctrl_share && !imageUrls.isEmpty()) {
            new Share2.Builder(this).setContentType("image/*")
                    .setShareFileUri(Uri.fromFile(new File(imageUrls.get(pager.getCurrentItem()))))
                    .setTitle(getString(R.string.activity_title_share)).build().shareBySystemCaption();
        } else if (v.getId() == R.id.img_ctrl_delete && !imageUrls.isEmpty()) {
            final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(this, getString(R.string.album_con_confirm_delete_file));
            dlg.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                    deleteShown();
                }
            });
            dlg.show();
        }
    }

    /** Deletes the picture shown from the album (row and file) and drops its page. */
    private void deleteShown() {
        // The path leaves imageUrls first, so the list is already one shorter when the adapter is
        // notified below.
        String path = imageUrls.remove(pager.getCurrentItem());
        LocalResService resMgr = AppLib.getInstance().localResMgr;
        VImage image = resMgr.imageDao.queryByFilePath(path, false);
        // When no image row matches the path, a VImage built from the file itself is passed, so
        // deleteFiles still receives the file.
        resMgr.deleteFiles(Collections.<VBaseFile>singletonList(image != null ? image : new VImage(new File(path))));
        // RESULT_OK is set before the possible finish, so the caller learns of the deletion on
        // both paths.
        setResult(RESULT_OK);
        if (imageUrls.isEmpty()) {
            finish();
            return;
        }
        // The pager re-reads the shortened list, and the title is then recomputed from the new
        // current item and size.
        pager.getAdapter().notifyDataSetChanged();
        onPageChanged(pager.getCurrentItem());
    }
}
