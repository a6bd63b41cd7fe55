package com.bririrex.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiconsFragment;
import com.fennera.peksunny.R;

/**
 * Input bar of the emoji edit screen: the text field, a face key that switches between the soft
 * keyboard and the emoji keyboard (EmojiconsFragment), a send key and a length hint.
 */
public class VEmojiconFragment extends Fragment {

    public interface OnEmojImageViewListener {
        /** The face key was pressed; the board has already been switched. */
        void emojiImgclicked();
    }

    public EmojiconEditText emojiconEt;
    public TextView lengthHintTv;
    private View faceBoard;
    private View submitBtn;
    private OnEmojImageViewListener emojImageViewListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emojicon_fragment, container, false);
        emojiconEt = (EmojiconEditText) view.findViewById(R.id.emojicon_edit);
        lengthHintTv = (TextView) view.findViewById(R.id.emojicon_length_hint);
        faceBoard = view.findViewById(R.id.emojicon_board);
        submitBtn = view.findViewById(R.id.emojicon_submit);
        view.findViewById(R.id.emojicon_face_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowingFaceBoard()) {
                    hiddenFaceBoard();
                } else {
                    showFaceBoard();
                }
                if (emojImageViewListener != null) {
                    emojImageViewListener.emojiImgclicked();
                }
            }
        });
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.emojicon_board, new EmojiconsFragment()).commit();
        }
        return view;
    }

    public boolean isShowingFaceBoard() {
        return faceBoard.getVisibility() == View.VISIBLE;
    }

    /** Closes the soft keyboard and opens the emoji keyboard. */
    public void showFaceBoard() {
        inputMethodManager().hideSoftInputFromWindow(emojiconEt.getWindowToken(), 0);
        faceBoard.setVisibility(View.VISIBLE);
    }

    /** Closes the emoji keyboard and opens the soft keyboard on the text field. */
    public void hiddenFaceBoard() {
        faceBoard.setVisibility(View.GONE);
        emojiconEt.requestFocus();
        inputMethodManager().showSoftInput(emojiconEt, 0);
    }

    public void setOnEmojImageViewClickListener(OnEmojImageViewListener listener) {
        this.emojImageViewListener = listener;
    }

    public void setOnSubmitClickListener(View.OnClickListener listener) {
        submitBtn.setOnClickListener(listener);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
