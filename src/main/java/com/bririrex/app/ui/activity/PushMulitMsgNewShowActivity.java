/*
 * Loads every stored push message in a background VTask, sorts them, turns each into one display
 * line and writes back the new ones as viewed, then shows the lines on the UI side in doPost. The
 * msgs field is the state the two sides share: the background step fills it and the click listener
 * reads it by row position. Rows match msgs by index only because the lines are built in one pass
 * over the already-sorted list.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.push.db.VPushMsgDao;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.bean.VTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The user's push messages, newest first. Showing them marks the new ones as read; a camera's
 * parking alarm opens its detail screen.
 */
public class PushMulitMsgNewShowActivity extends AbsPlainScreenActivity {
    /**
     * Sorted newest first and filled on the background side; row i of the list view is
     * msgs.get(i), so any reordering or filtering must be applied to both.
     */
    private List<VPushMsg> msgs;

    @Override
    protected int getTitleRes() {
        return R.string.push_msg_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new VTask<Object, List<String>>() {
            @Override
            protected List<String> doBackground(Object o) {
                msgs = new VPushMsgDao(getApplicationContext()).queryAll();
                Collections.sort(msgs, new Comparator<VPushMsg>() {
                    @Override
                    public int compare(VPushMsg a, VPushMsg b) {
                        // b before a gives descending creation time, e.g. times 100 and 200 sort
                        // as 200, 100; Long.compare also avoids the overflow a subtraction cast to
                        // int could hit.
                        return Long.compare(b.msgCreatTime, a.msgCreatTime);
                    }
                });
                List<String> lines = new ArrayList<String>();
                for (VPushMsg msg : msgs) {
                    // A camera's parking alarm comes without theme or text.
                    String theme = msg.msgTheme != null ? msg.msgTheme
                            : msg.msgType == VPushService.MSG_TYPE_PARKING_PIC ? getString(R.string.camera_alarm_msg_theme) : "";
                    // Each line is the full time, two spaces and the theme, with the content on a
                    // second line only when it is not null.
                    lines.add(TimeUtils.formatFull(msg.msgCreatTime, true) + "  " + theme
                            + (msg.msgContent == null ? "" : "\n" + msg.msgContent));
                    // Only messages still new are written back, so opening the page again does not
                    // update messages that were already read.
                    if (msg.msgIsNew) {
                        msg.msgIsNew = false;
                        msg.isViewed = true;
                        AppLib.getInstance().pushMgr.updateMsg(msg);
                    }
                }
                return lines;
            }

            @Override
            protected void doPost(List<String> lines) {
                // A null or empty result shows the empty text and installs no click listener.
                if (lines == null || lines.isEmpty()) {
                    infoText.setText(R.string.push_msg_empty);
                } else {
                    showLines(lines);
                    listView.setOnItemClickListener((parent, view, position, id) -> {
                        // Rows of any other message type do nothing when clicked.
                        if (msgs.get(position).msgType == VPushService.MSG_TYPE_PARKING_PIC) {
                            startActivity(new Intent(PushMulitMsgNewShowActivity.this, CameraAlarmDetailActivity.class)
                                    .putExtra("extra_vPushMsg", (Serializable) msgs.get(position)));
                        }
                    });
                }
            }
        };
    }
}
