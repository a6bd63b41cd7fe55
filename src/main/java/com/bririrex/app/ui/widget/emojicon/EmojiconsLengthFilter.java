/*
 * Caps input at maxCount code points, so a surrogate-pair emoji counts as one character; text that
 * would pass the cap is cut at a code-point boundary, never inside a pair.
 */
package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * 限制输入个数：英文字母、汉字和表情都按一个字符计数（按码点计，一个表情算一个）。
 */
public class EmojiconsLengthFilter implements InputFilter {
    private final int maxCount;

    public EmojiconsLengthFilter(Context context, int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // E.g. maxCount 5, dest of 3 code points, nothing replaced, pasting 4: room is 2, so only
        // the first 2 are kept.
        int kept = Character.codePointCount(dest, 0, dest.length()) - Character.codePointCount(dest, dstart, dend);
        int room = maxCount - kept;
        int adding = Character.codePointCount(source, start, end);
        if (adding <= room) {
            return null;
        }
        if (room <= 0) {
            return "";
        }
        return source.subSequence(start, Character.offsetByCodePoints(source, start, room));
    }
}
