package com.bririrex.app.ui.widget;

import com.bririrex.app.sdk.utils.FileUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Writes a chart value, a byte count, as a readable size ("1.5G") for the storage pie's labels.
 */
public class ChartNumformater extends NumberFormat {

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((long) number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(FileUtils.showFileSize(number));
    }

    /** Sizes are only written, never read back. */
    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        return null;
    }
}
