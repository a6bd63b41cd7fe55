package com.bririrex.app.ui.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The system share sheet: hands one or more files to Android's share intent (ACTION_SEND, or
 * ACTION_SEND_MULTIPLE for several files), either through the chooser or straight to one app.
 */
public class Share2 {
    private static final String TAG = "Share2";

    private final Activity activity;
    private final String contentType;
    private final Uri[] fileUris;
    private final String title;
    private final String componentPkg;
    private final String componentCls;

    private Share2(Builder b) {
        activity = b.activity;
        contentType = b.contentType;
        fileUris = b.fileUris;
        title = b.title;
        componentPkg = b.componentPkg;
        componentCls = b.componentCls;
    }

    /** True when the package is installed on the phone. */
    public static boolean checkInstalled(Context context, String pkgName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. Flag 0 asks
            // for no extra package data.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Intent makeIntent() {
        Intent intent;
        // Two or more URIs use ACTION_SEND_MULTIPLE with an ArrayList extra. One URI uses
        // ACTION_SEND with a single EXTRA_STREAM. Zero URIs still send ACTION_SEND, carrying only
        // the type.
        if (fileUris.length > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(fileUris)));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            if (fileUris.length == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, fileUris[0]);
            }
        }
        intent.setType(contentType);
        // Gives the receiving app read access to the content URIs placed in the stream extra.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Sends to the app set by setShareToComponent, or else through the chooser. */
    public void shareBySystem() {
        // Only the package is checked; setShareToComponent sets the package and class together.
        if (componentPkg == null) {
            shareBySystemCaption();
            return;
        }
        Intent intent = makeIntent();
        // If no installed activity matches this component, startActivity throws and start logs the
        // error instead of crashing.
        intent.setComponent(new ComponentName(componentPkg, componentCls));
        start(intent);
    }

    /** Opens the system chooser with the title as its caption. */
    public void shareBySystemCaption() {
        // A null title is passed to createChooser as it is.
        start(Intent.createChooser(makeIntent(), title));
    }

    private void start(Intent intent) {
        VLog.v(TAG, "share " + contentType + " " + Arrays.toString(fileUris));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String contentType = "*/*";
        private Uri[] fileUris = new Uri[0];
        private String title;
        private String componentPkg;
        private String componentCls;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Calling with no arguments gives an empty array, which leads to a plain ACTION_SEND with
         * no stream.
         */
        public Builder setShareFileUri(Uri... uris) {
            this.fileUris = uris;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShareToComponent(String pkgName, String clsName) {
            this.componentPkg = pkgName;
            this.componentCls = clsName;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
