package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;

/**
 * The gold coin shop: a web page like WebActivity's, whose address gets the user's userId,
 * level, gold and coupon extras as query parameters so the shop page knows its buyer.
 */
public class GoldWebActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String url = getIntent().getStringExtra("web_url");
        if (url != null) {
            Bundle extras = getIntent().getExtras();
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (String key : new String[]{"userId", "level", "gold", "coupon"}) {
                if (extras.containsKey(key)) {
                    builder.appendQueryParameter(key, String.valueOf(extras.get(key)));
                }
            }
            getIntent().putExtra("web_url", builder.build().toString());
        }
        super.onCreate(savedInstanceState);
    }
}
