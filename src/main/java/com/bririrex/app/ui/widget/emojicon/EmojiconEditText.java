package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 可输入表情的EditText：setString/getString按存储形式（表情为"[e]1f600[/e]"）读写内容。
 */
public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows stored text, its emoji codes turned into emoji, with the cursor at the end.
     */
    public void setString(String str) {
        setText(StringUtils.phraseStr2EmojiText(str));
        setSelection(length());
    }

    /**
     * The content in stored form, emoji written as codes.
     */
    public String getString() {
        return EmojiconHandler.phraseEmoji2Str(getContext(), getText());
    }

    /**
     * Adds the filter after the filters already set.
     */
    public void setFilters(InputFilter filter) {
        InputFilter[] old = getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = filter;
        setFilters(filters);
    }
}
