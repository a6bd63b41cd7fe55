package com.bririrex.app.sdk.provider;

import android.net.Uri;

/**
 * The contract of the app's content provider (VYProvider): its authority and the base uri every
 * DAO builds its CONTENT_URI from. The authority is the one VYProvider's UriMatcher uses and the
 * manifest registers.
 */
public class VYDdpContract {
    public static final String CONTENT_AUTHORITY = "com.peksunny.apps.camera.c05";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
}
