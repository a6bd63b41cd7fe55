package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * Status strip over the live picture: the camera's recording mark and a fatal notice (for example
 * an exhausted battery). A tap on the notice closes it, or goes to the listener given to init.
 */
public class PlayerStatusRelativeLayout extends RelativeLayout {

    private final View recView;
    private final TextView fatalText;

    public PlayerStatusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        VViewInflate.inflate(context, R.layout.player_status_layout, this);
        recView = findViewById(R.id.status_rec_text);
        fatalText = (TextView) findViewById(R.id.status_fatal_text);
    }

    public void init(final OnClickListener fatalClickListener) {
        fatalText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fatalClickListener != null) fatalClickListener.onClick(v);
                else showFatalInfo(false, null);
            }
        });
    }

    public void showRecStaus(boolean isRecording) {
        recView.setVisibility(isRecording ? VISIBLE : GONE);
    }

    public void showFatalInfo(boolean show, String info) {
        fatalText.setText(info);
        fatalText.setVisibility(show ? VISIBLE : GONE);
    }
}
