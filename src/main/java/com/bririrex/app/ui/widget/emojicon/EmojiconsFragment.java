package com.bririrex.app.ui.widget.emojicon;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bririrex.app.ui.widget.emojicon.emoji.Emojicon;
import com.fennera.peksunny.R;

/**
 * The emoji keyboard: a page of emojis per group, picked with the tabs under it, and a backspace
 * key. The backspace goes to the activity, which must be an OnEmojiconBackspaceClickedListener;
 * input and backspace do the editing.
 */
public class EmojiconsFragment extends Fragment {
    /** Code point ranges of the groups: smileys, people, transport, food and plants, festive. */
    private static final int[][] GROUPS = {{0x1F600, 0x1F64F}, {0x1F466, 0x1F487}, {0x1F680, 0x1F6C5},
            {0x1F330, 0x1F37C}, {0x1F380, 0x1F393}};

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emojicons, container, false);
        LinearLayout tabs = (LinearLayout) view.findViewById(R.id.emojis_tab);
        for (final int[] group : GROUPS) {
            TextView tab = (TextView) inflater.inflate(R.layout.emojicon_item, tabs, false);
            tab.setText(Emojicon.fromCodePoint(group[0]).getEmoji());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroup(group);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        view.findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
            }
        });
        if (savedInstanceState == null) {
            showGroup(GROUPS[0]);
        }
        return view;
    }

    private void showGroup(int[] group) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.emojis_pager, EmojiconGridFragment.newInstance(Emojicon.fromRange(group[0], group[1]))).commit();
    }

    /**
     * Puts the emoji in place of the selection, or at the end when the field has no cursor.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
        }
    }

    /**
     * Deletes as the keyboard's delete key does.
     */
    public static void backspace(EditText editText) {
        editText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.KEYCODE_ENDCALL));
    }
}
