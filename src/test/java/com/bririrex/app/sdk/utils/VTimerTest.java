package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class VTimerTest {

    @Test
    public void runsScheduledTasksOnThreadNamedAfterTimer() throws Exception {
        VTimer timer = new VTimer("VApplication_Fluency_Checker");
        final AtomicReference<String> thread = new AtomicReference<String>();
        final CountDownLatch once = new CountDownLatch(1);
        final CountDownLatch repeated = new CountDownLatch(3);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                thread.set(Thread.currentThread().getName());
                once.countDown();
            }
        }, 100);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                repeated.countDown();
            }
        }, 0, 30);
        assertTrue(once.await(10, TimeUnit.SECONDS));
        assertTrue(repeated.await(10, TimeUnit.SECONDS));
        timer.cancel();
        // The app's fluency checker tells its timer thread by this name.
        assertEquals("VApplication_Fluency_Checker", thread.get());
    }
}
