package com.bririrex.app.ui.handlerview;

import android.content.Context;

import com.bririrex.app.sdk.bz.albummgr.handler.AlbumPhotosModeHandler;

/**
 * The album page of all videos, emergency ones excepted (album key -20).
 */
public class AlbumVideoModeView2New extends AlbumListDisplay {

    public AlbumVideoModeView2New(Context context) {
        super(context);
        init(AlbumPhotosModeHandler.KEY_ALL_VIDEO);
    }
}
