/*
 * Reads this app's ANR and crash records from the system DropBox and writes the ones that name
 * this package to the app log at error level. read walks each tag in turn, oldest entry first.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.os.DropBoxManager;

import com.bririrex.app.sdk.utils.VLog;

/**
 * 开发调试用：从系统DropBox读取本应用的ANR与崩溃记录，写入应用日志。
 */
public class DropBoxCollector {
    private static final String TAG = "DropBoxCollector";
    /**
     * The three system DropBox tags for app ANRs, Java crashes and native crashes. Each one is
     * scanned on its own.
     */
    private static final String[] TAGS = {"data_app_anr", "data_app_crash", "data_app_native_crash"};
    /** 每条记录最多读取的字符数 */
    private static final int MAX_TEXT = 16 * 1024;

    /** 逐条读取各类记录，只保留内容里带本应用包名的 */
    public void read(Context context) {
        DropBoxManager dropBox = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
        if (dropBox == null) {
            return;
        }
        String pkg = context.getPackageName();
        for (String tag : TAGS) {
            // Starting at 0 returns the first stored entry. Each later query asks for entries
            // after the timestamp of the last one seen.
            long time = 0;
            DropBoxManager.Entry entry;
            while ((entry = dropBox.getNextEntry(tag, time)) != null) {
                time = entry.getTimeMillis();
                String text = entry.getText(MAX_TEXT);
                // The entry is closed right after its text is read, so its file descriptor is
                // released whether or not the text matches.
                entry.close();
                // Other apps' records share these tags, so the package name inside the text is the
                // filter. An entry with no text gives null and is skipped.
                if (text != null && text.contains(pkg)) {
                    VLog.e(TAG, tag + " @" + time + "\n" + text);
                }
            }
        }
    }
}
