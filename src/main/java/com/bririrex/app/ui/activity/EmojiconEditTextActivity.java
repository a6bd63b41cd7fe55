/*
 * Shows a text entry screen with an emoji board and returns the typed text to the caller through
 * setResult. onCreate reads the intent extras: maximum length, initial text, hint, the id of the
 * comment being replied to, and whether to open the emoji board first. Every way of leaving goes
 * through exit(isSubmit): the back key, a touch on the overlay view, the keyboard reporting state
 * -2, and the submit click. exit always returns RESULT_OK with the submit flag and the text
 * converted by phraseEmoji2Str. The flag isKeyBrdDiissByEmojView, set when the emoji icon is
 * clicked, keeps the keyboard closing for the emoji board from being treated as a dismissal.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.fragment.VEmojiconFragment;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiconGridFragment;
import com.bririrex.app.ui.widget.emojicon.EmojiconHandler;
import com.bririrex.app.ui.widget.emojicon.EmojiconsFragment;
import com.bririrex.app.ui.widget.emojicon.VKeyboardLayout;
import com.bririrex.app.ui.widget.emojicon.emoji.Emojicon;

/**
 * 表情输入界面
 *
 */
public class EmojiconEditTextActivity extends FragmentActivity implements VKeyboardLayout.onKeyboardChangeListener,
															VEmojiconFragment.OnEmojImageViewListener, View.OnClickListener,
															EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
	public static final String EXTRA_HIT = "extra_hit";
	public static final String EXTRA_SPANNABLE = "extra_spannable";
	public static final String EXTRA_SUBMIT = "extra_submit";
	public static final String EXTRA_OPEN_FACE = "extra_open_face";
	public static final String EXTRA_MAX_LENGTH = "extra_max_length";
	//回复某人的评论内容
	public static final String EXTRA_COMMENTID = "extra_commentId";

	private VEmojiconFragment frag_emi;
	public EmojiconEditText emojiconEt;
	private TextView tvLengthHint;
	private long msgMaxLength;
	private View alphaV;
	/**
	 * Set by emojiImgclicked and read in onKeyBoardStateChange, so a keyboard hide caused by
	 * switching to the emoji board does not close the screen.
	 */
	private boolean isKeyBrdDiissByEmojView = false;
	private TextWatcher tw;
	private long replayCommentId = -1;
	private boolean isReplyOthersComment;

	@Override
	public void emojiImgclicked() {
		if (frag_emi.isShowingFaceBoard()) {
			alphaV.clearFocus();
			isKeyBrdDiissByEmojView = true;
		} else {
			isKeyBrdDiissByEmojView = false;
			alphaV.clearFocus();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit(false);
			return true;
		}
		// The menu key is consumed so it has no effect here.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit(boolean isSubmit) {
		Intent data = new Intent();
		data.putExtra(EXTRA_SUBMIT, isSubmit);
		// The result code is RESULT_OK even on cancel, so callers must check EXTRA_SUBMIT. The
		// text is returned in both cases.
		data.putExtra(EXTRA_SPANNABLE, EmojiconHandler.phraseEmoji2Str(EmojiconEditTextActivity.this, emojiconEt.getText()));
		if (isSubmit && isReplyOthersComment) {
			data.putExtra(EXTRA_COMMENTID, replayCommentId);
		}
		setResult(RESULT_OK, data);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onClick(View view) {
		exit(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emojicon_fragment_activity);

		Intent intent = getIntent();
		// A maximum of 0, the default, turns off the over-length hint entirely.
		msgMaxLength = intent.getLongExtra(EXTRA_MAX_LENGTH, 0);

		alphaV = findViewById(R.id.alpha_click_view);
		VKeyboardLayout keyBoardLayout = (VKeyboardLayout) findViewById(R.id.keyBoardLayout);
		keyBoardLayout.setOnkeyBoardStateListener(this);

		frag_emi = (VEmojiconFragment) getSupportFragmentManager().findFragmentById(R.id.emojicon_fragment);
		frag_emi.setOnEmojImageViewClickListener(this);
		frag_emi.setOnSubmitClickListener(this);
		tvLengthHint = frag_emi.lengthHintTv;
		emojiconEt = frag_emi.emojiconEt;

		tw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (msgMaxLength > 0 && s != null) {
					// For example, with a maximum of 140, typing the 141st character shows the
					// hint, and deleting back to 140 hides it.
					tvLengthHint.setVisibility(s.length() > msgMaxLength ? View.VISIBLE : View.GONE);
				}
			}
		};
		emojiconEt.addTextChangedListener(tw);

		// The screen opens either with the text field focused or with the emoji board showing,
		// never both.
		if (!intent.getBooleanExtra(EXTRA_OPEN_FACE, false)) {
			emojiconEt.requestFocus();
		} else {
			frag_emi.showFaceBoard();
		}

		String spannableString = intent.getStringExtra(EXTRA_SPANNABLE);
		if (!StringUtils.isEmpty(spannableString)) {
			// Prefilled text is appended and the cursor is moved to its end.
			emojiconEt.append(spannableString);
			emojiconEt.setSelection(spannableString.length());
		}

		String hitString = intent.getStringExtra(EXTRA_HIT);
		if (!StringUtils.isEmpty(hitString)) {
			emojiconEt.setHint(StringUtils.phraseStr2EmojiText(hitString));
		}

		replayCommentId = intent.getLongExtra(EXTRA_COMMENTID, -1);
		// Only a positive id marks a reply, so the default -1 or 0 leaves EXTRA_COMMENTID out of
		// the result.
		if (replayCommentId > 0) {
			isReplyOthersComment = true;
		}
		emojiconEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				frag_emi.hiddenFaceBoard();
			}
		});
		alphaV.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The overlay disables itself on the first touch event, so the later events of the
				// same gesture do not call exit again.
				v.setEnabled(false);
				exit(false);
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The watcher is removed here, pairing with the addTextChangedListener call in onCreate.
		if (emojiconEt != null && tw != null) {
			emojiconEt.removeTextChangedListener(tw);
		}
	}

	@Override
	public void onKeyBoardStateChange(int state) {
		// A keyboard state of -2 closes the screen without submitting, unless the emoji icon
		// caused the change.
		if (state == -2 && !isKeyBrdDiissByEmojView) {
			exit(false);
		}
	}

	@Override
	public void onEmojiconBackspaceClicked(View view) {
		// Backspace and emoji clicks from the board edit emojiconEt through the static
		// EmojiconsFragment helpers.
		EmojiconsFragment.backspace(emojiconEt);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(emojiconEt, emojicon);
	}
}
