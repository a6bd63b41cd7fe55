package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the editing screens that need no camera network: the action bar's up arrow closes the
 * screen.
 */
public abstract class AbsHomeUpActivity extends AbsActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
