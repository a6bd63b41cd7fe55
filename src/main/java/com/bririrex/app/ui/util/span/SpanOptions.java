/*
 * Holds the typeface and colour that SpanUtils applies to keywords, set through Builder.
 */
package com.bririrex.app.ui.util.span;

import android.graphics.Typeface;

/**
 * 关键字样式：字体与前景色，由Builder创建
 */
public class SpanOptions {
    private Typeface typeface;
    /**
     * If never set, it stays 0, which is a fully transparent colour.
     */
    private int foregroundSpanColor;

    public Typeface getTypeface() {
        return typeface;
    }

    public int getForegroundSpanColor() {
        return foregroundSpanColor;
    }

    public static class Builder {
        private final SpanOptions options = new SpanOptions();

        public Builder setTypeface(Typeface typeface) {
            options.typeface = typeface;
            return this;
        }

        public Builder setForegroundSpanColor(int color) {
            options.foregroundSpanColor = color;
            return this;
        }

        /**
         * Returns the builder's single instance, so setters called after build change options that
         * were already handed out.
         */
        public SpanOptions build() {
            return options;
        }
    }
}
