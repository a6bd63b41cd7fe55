/*
 * Converts between an event-recording mode index and its pair of seconds before and after the
 * event.
 */
package com.bririrex.app.ui.util;

import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;

/**
 * 事件抓取录像模式与事件前后时长（秒）的换算，顺序与数组fetch_video_modes一致
 */
public class NumUtil {
    private static final int[][] FETCH_VIDEO_MODES = {{5, 5}, {10, 10}, {15, 15}};

    /** 参数中事件前后时长对应的模式序号，不匹配时为0 */
    public static int initFetchVideoMode(DeviceParamInfo params) {
        for (int i = 0; i < FETCH_VIDEO_MODES.length; i++) {
            if (params.eventBefore == FETCH_VIDEO_MODES[i][0] && params.eventAfter == FETCH_VIDEO_MODES[i][1]) {
                return i;
            }
        }
        // When nothing matches it falls back to 0, which is also the index of the 5/5 mode, so
        // unknown values show as the first mode.
        return 0;
    }

    /** 模式序号对应的{事件前时长, 事件后时长} */
    public static int[] getFetchVideoModeValue(int mode) {
        // mode must be 0 to 2. Cloning keeps callers from changing the table. For example, mode 1
        // gives {10, 10}.
        return FETCH_VIDEO_MODES[mode].clone();
    }
}
