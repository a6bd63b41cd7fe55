package com.bririrex.app.ui.widget.emojicon.emoji;

import java.io.Serializable;

/**
 * One emoji of the emoji keyboard: the characters it is typed as.
 */
public class Emojicon implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    /**
     * The emojis of the code points from first to last, both included.
     */
    public static Emojicon[] fromRange(int first, int last) {
        Emojicon[] emojicons = new Emojicon[last - first + 1];
        for (int i = 0; i < emojicons.length; i++) {
            emojicons[i] = fromCodePoint(first + i);
        }
        return emojicons;
    }

    public String getEmoji() {
        return emoji;
    }

    /** The emoji itself, as a list adapter shows it. */
    @Override
    public String toString() {
        return emoji;
    }
}
