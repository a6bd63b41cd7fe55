package com.bririrex.app.ui.handlerview;

import android.content.Context;

/**
 * The album page of emergency videos (album key -30).
 */
public class AlbumUrgentModeView2New extends AlbumListDisplay {

    public AlbumUrgentModeView2New(Context context) {
        super(context);
        init(-30);
    }
}
