/*
 * Base for settings screens that replaces the action bar with a custom view inflated from
 * common_actionbar, centred and filling the bar. onCreate creates that view, so setActionBarTitle
 * and goneActionBarIcon work only after it. The back icon calls backActionInner(true), and onStart
 * and onStop call the multilingual hooks; all three are empty here.
 */
package com.bririrex.app.ui.activity.car;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * 设置界面ActionBar
 */
public class SettingActionActivity extends AbsActionbarActivity{

    private ActionBar actionBar;
    private ActionBar.LayoutParams ablp;
    private View  customView;

    /**
     * Called with true by the back icon. Its body is empty, so back does nothing unless a subclass
     * overrides it.
     */
    public void backActionInner(boolean isBackIconLsn) {
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    /**
     * Inflates a new view on every call and overwrites customView, so title and icon changes apply
     * to the most recently inflated view.
     */
    public View getCustomView() {
        customView = VViewInflate.inflate(R.layout.common_actionbar, null);
        return customView;
    }

    public void setActionBarTitle(String title) {
        TextView titleView = ((TextView) customView.findViewById(R.id.title));
        titleView.setText(title);
    }

    /**
     * isgone hides the back icon and islocalconfig hides the common view; false makes each
     * visible.
     */
    public void goneActionBarIcon(boolean isgone, boolean islocalconfig) {
        customView.findViewById(R.id.back).setVisibility(isgone ? View.GONE : View.VISIBLE);
        customView.findViewById(R.id.common).setVisibility(islocalconfig ? View.GONE : View.VISIBLE);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Fills the bar in both directions, centred horizontally.
        ablp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        ablp.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(getCustomView(), ablp);
        
        // Looked up on customView, so this relies on getCustomView having just run in
        // setCustomView above.
        customView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                backActionInner(true);
            }
        });
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with restoreMultilingual in onStop, so each start applies the hook and each stop
        // reverts it.
        adapterMultilingual();
    }

    @Override
    protected void onStop() {
        super.onStop();
        restoreMultilingual();
    }

    @Override
    public void adapterMultilingual() {
    }

    @Override
    public void restoreMultilingual() {
    }
}
