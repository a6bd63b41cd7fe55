package com.bririrex.app.ui.handlerview;

import android.content.Context;

import com.bririrex.app.sdk.bz.albummgr.handler.AlbumPhotosModeHandler;

/**
 * The album page of emergency videos (album key -30).
 */
public class AlbumUrgentModeView2New extends AlbumListDisplay {

    public AlbumUrgentModeView2New(Context context) {
        super(context);
        init(AlbumPhotosModeHandler.KEY_ALL_WARN);
    }
}
