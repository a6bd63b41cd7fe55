/*
 * Lets the user check what will be shared and then share it: onCreate reads the extras into three
 * fields and fills the cover and title, preferring an edited video, then pictures, then a story.
 * onClick reads the same fields in the same order to build a Share2 with the matching content type
 * and file Uris, and hands it to shareBySystemCaption. The fields are the only state passed
 * between the two.
 */
package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.util.GlideUtils;
import com.fennera.peksunny.R;

import java.io.File;

/**
 * Edits a share before it goes out: a story ("extra_resfrag"), pictures ("select_result_list")
 * or an edited video ("extra_video_flag" with its cover and the written copy
 * "extra_zip_video_path"). Shows what is shared; the share button hands it to the share sheet.
 */
public class ShareEditActivity extends AbsHomeUpActivity implements View.OnClickListener {
    /**
     * Null when the pictures extra is absent.
     */
    private String[] images;
    /**
     * Set only when the video flag is on; a non-null value makes the share button share the video.
     */
    private String videoPath;
    private Resfrag resfrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_edit_activity_layout);
        images = getIntent().getStringArrayExtra("select_result_list");
        Parcelable frag = getIntent().getParcelableExtra("extra_resfrag");
        // The instanceof test yields null both for a missing extra and for a Parcelable of another
        // type.
        resfrag = frag instanceof Resfrag ? (Resfrag) frag : null;
        ImageView cover = (ImageView) findViewById(R.id.share_edit_cover);
        TextView title = (TextView) findViewById(R.id.share_edit_title);
        if (getIntent().getBooleanExtra(SaveAndShareActivity.EXTRA_VIDEO_FLAG, false)) {
            // The written copy is preferred; when it is empty the source video path is used
            // instead.
            videoPath = getIntent().getStringExtra(SaveAndShareActivity.EXTRA_ZIP_VIDEO_PATH);
            if (StringUtils.isEmpty(videoPath)) {
                videoPath = getIntent().getStringExtra(SaveAndShareActivity.EXTRA_SRC_VIDEO_PATH);
            }
            // The video's cover comes from its own extra, not from the video file.
            GlideUtils.loadAlbumThumb(this, getIntent().getStringExtra(SaveAndShareActivity.EXTRA_VIDEO_COVER), cover);
        } else if (images != null && images.length > 0) {
            // Pictures: the first one stands as the cover.
            GlideUtils.loadAlbumThumb(this, images[0], cover);
        } else if (resfrag != null) {
            // Only a story sets the title text; video and picture shares leave it as laid out.
            title.setText(resfrag.title);
            GlideUtils.loadAlbumThumb(this, resfrag.coverPath, cover);
        }
        findViewById(R.id.share_edit_share_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Share2.Builder builder = new Share2.Builder(this).setTitle(getString(R.string.activity_title_share));
        if (videoPath != null) {
            builder.setContentType("video/*").setShareFileUri(Uri.fromFile(new File(videoPath)));
        } else if (images != null) {
            Uri[] uris = new Uri[images.length];
            // Each picture path becomes a file Uri, keeping the array order.
            for (int i = 0; i < images.length; i++) {
                uris[i] = Uri.fromFile(new File(images[i]));
            }
            builder.setContentType("image/*").setShareFileUri(uris);
        } else if (resfrag != null && !StringUtils.isEmpty(resfrag.coverPath)) {
            // A story shares only its cover picture, and only when the cover path is not empty.
            builder.setContentType("image/*").setShareFileUri(Uri.fromFile(new File(resfrag.coverPath)));
        } else {
            // Nothing to share: the tap does nothing.
            return;
        }
        builder.build().shareBySystemCaption();
    }
}
