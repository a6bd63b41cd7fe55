package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.bean.VTask;

import java.text.MessageFormat;

/**
 * Shows how many fans the user in extra_user has, as the account server counts them.
 */
public class UserFansActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.user_fans_title;
    }

    /** Index of the count in the answer of queryAttentonNums: 0 fans, 1 follows. */
    protected int getNumIndex() {
        return 0;
    }

    protected int getNumFormatRes() {
        return R.string.onroad_attention_fans;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = (User) getIntent().getParcelableExtra("extra_user");
        if (user == null) {
            finish();
            return;
        }
        new VTask<User, int[]>(user) {
            @Override
            protected int[] doBackground(User u) {
                return AppLib.getInstance().userMgr.queryAttentonNums(u);
            }

            @Override
            protected void doPost(int[] nums) {
                infoText.setText(nums == null ? getString(R.string.svr_network_err)
                        : MessageFormat.format(getString(getNumFormatRes()), nums[getNumIndex()] + ""));
            }
        };
    }
}
