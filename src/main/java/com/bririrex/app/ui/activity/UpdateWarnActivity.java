/*
 * Asks the user to confirm a warning and reports the choice through the static userChooseCallBack.
 * Confirm sends TRUE, while cancel, Home and Back send FALSE. The callback is cleared after its
 * first call, so each assignment fires at most once, and the caller must set it before this screen
 * opens.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.common.VCallBack;

public class UpdateWarnActivity extends AbsActionbarActivity implements View.OnClickListener {
	
	public static final String ACTION_WARN_TYPE = "action_warn_type";
	
	public static final int WARN_TYPE_FORMAT_SDCARD = 1;
	
	/**
	 * Static and set from outside before launch. Each exit path calls it once, then sets it to
	 * null.
	 */
	public static VCallBack userChooseCallBack;
	
	private TextView tvWarnText; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_warn_activity_layout);
        getSupportActionBar().setTitle(R.string.activity_title_update_warn);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
            	if(userChooseCallBack != null){
    			    userChooseCallBack.callBack(Boolean.FALSE);
    			    userChooseCallBack = null;
            	}
            	finish();
                break;

            default:
                // Items other than Home are passed to the superclass, and its result is returned.
                return super.onOptionsItemSelected(item);
        }
        return true;
	}
	
	@Override
	public void onBackPressed() {
		// The callback is sent before super.onBackPressed closes the screen, so leaving with Back
		// counts as a refusal.
		if(userChooseCallBack != null){
		    userChooseCallBack.callBack(Boolean.FALSE);
		    userChooseCallBack = null;
		}
		super.onBackPressed();
	}
	
	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Only the confirm and cancel buttons are handled. Any other view id does nothing, and the
		// screen stays open.
		switch(id){
			case R.id.confirm_btn:
				if(userChooseCallBack != null){
				    userChooseCallBack.callBack(Boolean.TRUE);
				    userChooseCallBack = null;
				}
				finish();
				break;
			case R.id.cancel_btn:
				if(userChooseCallBack != null){
				    userChooseCallBack.callBack(Boolean.FALSE);
				    userChooseCallBack = null;
				}
				finish();
				break;
		}
	}
}
