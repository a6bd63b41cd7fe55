/*
 * Flips isOk on each doTest call, then starts a VRunnable tagged TAG whose vrun reaches doRun
 * through runTest; doRun's body is empty.
 */
package com.bririrex.app.ui.util;

import com.bririrex.app.sdk.utils.VRunnable;

public class TestLog {
    private static final String TAG = "TestLog";

    public static boolean isOk = true;

    public static void doTest(){
        isOk = !isOk;
        new VRunnable(TAG) {
            @Override
            public void vrun() {
                runTest();
            }
        }.start();

    }

    static void runTest(){
        doRun();
    }

    private static void doRun(){

    }
}
