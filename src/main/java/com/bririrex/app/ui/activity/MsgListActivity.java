/*
 * Turns each ResfragMsg in extra_msg_list into a list line: the full time, then the sender's
 * nickname and the content. The lines are shown through the base screen's list. The result becomes
 * RESULT_OK as soon as the lines are shown, also when no messages were passed.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.os.Parcelable;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragMsg;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages about the user's stories passed in extra_msg_list. Once shown they count as
 * read: the result is RESULT_OK.
 */
public class MsgListActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.msg_list_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> lines = new ArrayList<String>();
        Parcelable[] msgs = getIntent().getParcelableArrayExtra("extra_msg_list");
        if (msgs != null) {
            for (Parcelable p : msgs) {
                ResfragMsg msg = (ResfragMsg) p;
                // A message without occurUser shows its content with no "name: " prefix.
                String who = msg.occurUser == null ? "" : msg.occurUser.getShowNickName() + ": ";
                lines.add(TimeUtils.formatFull(msg.occurTime, true) + "\n" + who + msg.content);
            }
        }
        showLines(lines);
        setResult(RESULT_OK);
    }
}
