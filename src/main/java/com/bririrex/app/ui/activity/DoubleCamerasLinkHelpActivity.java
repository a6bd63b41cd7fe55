/*
 * Shows a fixed help screen with two tip texts and closes when its confirm button or the action
 * bar Up button is tapped. onCreate sets the status bar colour and layout, clears the action bar
 * title, and then calls initView before initListener, because the listener is attached to the
 * button that initView looks up. isConnectedApCamera just returns isDeviceTypeOne, which is fixed
 * to false here.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;

import java.text.MessageFormat;

/**
 * 双录帮助页面
 * @title DoubleCamerasLinkHelpActivity.java
 */
public class DoubleCamerasLinkHelpActivity extends AbsActionbarActivity{

    private final static String TAG = "DoubleCamerasLinkHelpActivity";
    private Button confirmBtn;
    @Override
    protected boolean isDeviceTypeOne() {
        // Fixed to false, so isConnectedApCamera also reports false for this screen.
        return false;
    }
    @Override
    protected boolean isConnectedApCamera() {
        return isDeviceTypeOne();
    }
    private void initListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                // Only the confirm button's id closes the screen, so if this listener were
                // attached to any other view, a tap on that view would do nothing.
                if (id == R.id.btn_link_confirm) {
                    finish();
                }
            }
        };
        confirmBtn.setOnClickListener(listener);
    }

    private void initView() {
        confirmBtn = (Button) findViewById(R.id.btn_link_confirm);
        // The same value fills the MessageFormat placeholders of both tip strings, so a pattern
        // containing {0} shows 5 in its place.
        int time = 5;
        String tip = MessageFormat.format(getString(R.string.double_camera_tip_help_text), Integer.valueOf(time));
        TextView tipText = (TextView)findViewById(R.id.tip_help_text);
        tipText.setText(tip);
        String tip1 = MessageFormat.format(getString(R.string.double_camera_tip_help_text1),
                Integer.valueOf(time));
        TextView tipText1 = (TextView)findViewById(R.id.btn_click_num_text);
        tipText1.setText(tip1);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.black_2f3540));
        setContentView(R.layout.double_cameras_link_help_layout);
        // The title is emptied so only the link_title_bg drawable shows in the action bar.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.link_title_bg));
        initView();
        initListener();
        
    }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home finishes the screen and returns true; every other item falls through to the base
        // handling.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
