package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.activity.car.SettingActionActivity;

import java.util.List;

/**
 * Base of the plain screens of the mine and on-road tabs: the settings action bar with the
 * screen's title and a back button, over plain_screen_layout (a line of text, a list, and a
 * container for a fragment).
 */
public abstract class AbsPlainScreenActivity extends SettingActionActivity {
    protected TextView infoText;
    protected ListView listView;

    protected abstract int getTitleRes();

    protected int getLayoutId() {
        return R.layout.plain_screen_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setActionBarTitle(getString(getTitleRes()));
        infoText = (TextView) findViewById(R.id.plain_info_text);
        listView = (ListView) findViewById(R.id.plain_list);
    }

    @Override
    public void backActionInner(boolean isBackIconLsn) {
        finish();
    }

    /** A hosted fragment that finishes itself closes the screen. */
    @Override
    public void backAction() {
        finish();
    }

    protected void showLines(List<String> lines) {
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    protected void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.plain_fragment_container, fragment).commit();
    }
}
