package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 显示含表情文字的TextView：文字中存储形式的表情码（"[e]1f600[/e]"）显示为表情字符。
 */
public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Only plain strings carry stored codes; styled text is shown as given.
        super.setText(text instanceof String ? StringUtils.phraseStr2EmojiText((String) text) : text, type);
    }

    /** Shows text in its stored form (emoji codes become emoji). */
    public void setString(String text) {
        setText(text);
    }

    public void setString(int resId) {
        setString(getContext().getString(resId));
    }
}
