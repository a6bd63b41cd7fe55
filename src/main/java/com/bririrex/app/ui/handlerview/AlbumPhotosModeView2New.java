package com.bririrex.app.ui.handlerview;

import android.content.Context;

import com.bririrex.app.sdk.bz.albummgr.handler.AlbumPhotosModeHandler;

/**
 * The album page of all photos (album key -10).
 */
public class AlbumPhotosModeView2New extends AlbumListDisplay {

    public AlbumPhotosModeView2New(Context context) {
        super(context);
        init(AlbumPhotosModeHandler.KEY_ALL_IMAGE);
    }
}
