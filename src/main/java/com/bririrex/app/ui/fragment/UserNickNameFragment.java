/*
 * Lets the user edit their nickname and save it to the server. setParameters must supply the User
 * before the view is created, since the edit box is filled from it. Choosing save first checks
 * that the text is not blank. It then writes the new name into the User and sends it in the
 * background. On success the name is stored locally and the change is broadcast before the screen
 * closes; on failure the old name is put back and an error toast is shown.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiconsLengthFilter;

public class UserNickNameFragment extends AbsFragment {
    private EmojiconEditText editText;

    private User user;
    /**
     * Hard cap in characters applied by the plain length filter.
     */
    private static final int max_length = 50;
    /**
     * Count passed to EmojiconsLengthFilter, kept separate from max_length.
     */
    private static final int character_length = 25;

    private void doSave() {
        // Kept so the User can be rolled back, because the new name is written into the shared
        // object before the server answers.
        final String oldapt = user.nickName;
        user.nickName = editText.getString();
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                return AppLib.getInstance().userMgr.updateUser(user);
            }

            @Override
            protected void onPostExecute(Integer faultNo) {
                // A faultNo of 0 is success: the local database copy is updated and listeners are
                // told the user changed. Any other value restores the old name.
                if (faultNo == 0) {
                    AppLib.getInstance().userMgr.userDao.update(user);
                    AppLib.getInstance().userMgr.notifyMessage(655364, user);
                } else {
                    user.nickName = oldapt;
                }
                // The rollback above happens in every case, but UI work is skipped once the screen
                // is gone or not showing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (!((AbsActionbarActivity) getActivity()).isActivityShow()) {
                    return;
                }
                if (faultNo == 0) {
                    finish();
                } else {
                    VToast.makeShort(R.string.comm_msg_save_failed);
                }
            }
        });
    }

    private boolean isDataOk() {
        Editable et = editText.getText();
        // Null text, empty text, or text of only spaces all count as blank and put an error on the
        // field.
        if (et == null || StringUtils.isEmpty(et.toString().trim())) {
            editText.setError(getStrings(R.string.comm_msg_input_cannot_blank));
            return false;
        }

        // The keyboard is hidden only when the input passes, so it stays open while the user fixes
        // an error.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        return true;
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.user_title_set_nick_name);
    }

    @Override
    public boolean onBack() {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        return super.onBack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = VViewInflate.inflate(R.layout.account_fragment_nick_name_layout, null);
        editText = (EmojiconEditText) v.findViewById(R.id.nick_name_edit);
        editText.setSingleLine();
        editText.setString(user.nickName);
        InputFilter lengthfilter = new InputFilter.LengthFilter(max_length);
        editText.setFilters(new InputFilter[]{lengthfilter});
        // 限制英文和emoji表情的输入个数
        EmojiconsLengthFilter emojiFilter = new EmojiconsLengthFilter(activity, character_length);
        editText.setFilters(emojiFilter);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.action_save_btn) {
            return super.onOptionsItemSelected(item);
        }
        // The save item is consumed by returning true even when validation fails and nothing is
        // sent.
        if (isDataOk()) {
            doSave();
        }
        return true;
    }

    @Override
    public void setParameters(Object paramers) {
        user = (User) paramers;
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
}
