package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;

/**
 * Turns emoji in typed text into the stored form "[e]1f600[/e]" that
 * StringUtils.phraseStr2EmojiText turns back.
 */
public class EmojiconHandler {

    /**
     * An emoji joined with what follows it (zero-width joiner, variation selector, skin tone) is
     * one code, its code points joined by "-": "[e]1f468-200d-1f469[/e]". Other text is kept.
     */
    public static String phraseEmoji2Str(Context context, CharSequence text) {
        if (text == null) {
            return null;
        }
        String str = text.toString();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < str.length()) {
            int cp = str.codePointAt(i);
            i += Character.charCount(cp);
            if (!isEmoji(cp)) {
                sb.appendCodePoint(cp);
                continue;
            }
            sb.append("[e]").append(Integer.toHexString(cp));
            while (i < str.length()) {
                int next = str.codePointAt(i);
                boolean joined = cp == 0x200D && isEmoji(next);
                if (!joined && next != 0x200D && next != 0xFE0F && (next < 0x1F3FB || next > 0x1F3FF)) {
                    break;
                }
                sb.append('-').append(Integer.toHexString(next));
                cp = next;
                i += Character.charCount(next);
            }
            sb.append("[/e]");
        }
        return sb.toString();
    }

    /** The pictograph planes and the older symbol blocks (U+2600 to U+27BF). */
    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF);
    }
}
