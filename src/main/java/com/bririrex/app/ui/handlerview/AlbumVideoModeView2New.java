package com.bririrex.app.ui.handlerview;

import android.content.Context;

/**
 * The album page of all videos, emergency ones excepted (album key -20).
 */
public class AlbumVideoModeView2New extends AlbumListDisplay {

    public AlbumVideoModeView2New(Context context) {
        super(context);
        init(-20);
    }
}
