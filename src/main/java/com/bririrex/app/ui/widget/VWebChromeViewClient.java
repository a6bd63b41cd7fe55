package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets a page's file input pick a picture: the chooser opens the phone's image picker, and the
 * picked image comes back to the page through onImgeSelected.
 */
public class VWebChromeViewClient extends WebChromeClient {
    public static final int REQUEST_CODE_PICK_IMAGE = 0x501;

    private final Activity activity;
    private ValueCallback<Uri[]> filePathCallback;

    public VWebChromeViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                     FileChooserParams fileChooserParams) {
        // A chooser still waiting is answered empty, as the page would otherwise hang on it.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        return true;
    }

    /** Hands the picked image (null when cancelled) to the waiting file input. */
    public void onImgeSelected(Uri uri) {
        if (filePathCallback == null) {
            return;
        }
        filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        filePathCallback = null;
    }
}
