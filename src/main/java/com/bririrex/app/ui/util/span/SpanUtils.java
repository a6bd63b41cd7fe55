/*
 * Builds a SpannableString from text in which every occurrence of each keyword is styled according
 * to SpanOptions.
 */
package com.bririrex.app.ui.util.span;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * 把文本中的关键字按SpanOptions的字体样式和前景色标出。
 */
public class SpanUtils {

    /** 每个关键字的每一处出现都加上样式；找不到的关键字忽略 */
    public static SpannableString getSpanStr(String text, SpanOptions options, String... keywords) {
        SpannableString ss = new SpannableString(text);
        for (String key : keywords) {
            if (key == null || key.isEmpty()) {
                continue;
            }
            // The next search starts after the current match, so matches never overlap. Key "aa"
            // in "aaaa" marks 0-2 and 2-4, but in "aaa" only 0-2.
            for (int start = text.indexOf(key); start >= 0; start = text.indexOf(key, start + key.length())) {
                int end = start + key.length();
                if (options.getTypeface() != null) {
                    // Only the typeface's style (bold, italic) is applied, not its font family.
                    // Without a typeface, only the colour is set.
                    ss.setSpan(new StyleSpan(options.getTypeface().getStyle()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ss.setSpan(new ForegroundColorSpan(options.getForegroundSpanColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }
}
