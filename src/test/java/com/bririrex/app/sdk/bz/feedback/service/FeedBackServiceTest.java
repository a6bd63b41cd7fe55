/*
 * Drives FeedBackService through the AppLib engine, which StandInEnv.startEngine starts before
 * each test and which is stopped after it. Each test gets its own server account, so users are not
 * shared between tests. Tests sign in through userMgr.logon, then compare what the service sent to
 * StandInEnv.server with what it kept locally through localDao and interactDao. The server side
 * covers feedbacks, feedback messages and uploaded log zips. New replies are checked through three
 * views that must agree: the service's per-theme count, pushMgr's new push count and userMgr's
 * new-message flag.
 */
package com.bririrex.app.sdk.bz.feedback.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.usermgr.listener.ISvrUploadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.server.StandinServer;

/**
 * Feedback against the stand-in server: a signed-in user submits a feedback theme, reads it back
 * from the server and from the local rows, and gets the support side's reply as a new message.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedBackServiceTest {
    /**
     * Static counter incremented in setUp, so each test registers a distinct login name: fb_user1,
     * fb_user2 and so on.
     */
    private static int accounts;

    private AppLib lib;
    private FeedBackService fb;
    private StandinServer.Account account;

    @Before
    public void setUp() {
        lib = StandInEnv.startEngine();
        fb = lib.fbserver;
        // The account's loginName is used to sign in, and its id is matched against the user the
        // server records with the feedback.
        account = StandInEnv.server.addAccount("fb_user" + (++accounts), "secret", "Driver");
    }

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void submittedFeedbackReachesTheServerAndIsReadBack() {
        // logon returns 0 on success; the last test shows that submitting without it is refused.
        assertEquals(0, lib.userMgr.logon(account.loginName, "secret"));

        assertEquals(0, fb.submitFeedback("The camera loses Wi-Fi after ten minutes"));

        Map<String, Object> onServer = last(StandInEnv.server.getFeedbacks());
        assertEquals("The camera loses Wi-Fi after ten minutes", onServer.get("des"));
        // The server keeps the feedback as nested maps whose numbers are typed only as Number, so
        // values are read through longValue rather than cast to Long.
        assertEquals(account.id, ((Number) ((Map<?, ?>) onServer.get("user")).get("id")).longValue());
        long id = ((Number) onServer.get("id")).longValue();

        List<Feedback> local = fb.queryFeedBacksByUser();
        assertEquals(1, local.size());
        assertEquals(id, local.get(0).id);
        assertEquals("The camera loses Wi-Fi after ten minutes", local.get(0).feedbackDes);
        // The local copy records lib's app version as the terminalClient version.
        assertEquals(lib.appVer, local.get(0).terminalClient.version);

        // After reInitData, queryRecentlyFeedBacks still yields the one theme with the server's
        // id, and getRecentlyFeedbacks then holds it too.
        fb.reInitData();
        List<Feedback> fromServer = fb.queryRecentlyFeedBacks();
        assertEquals(1, fromServer.size());
        assertEquals(id, fromServer.get(0).id);
        assertEquals("The camera loses Wi-Fi after ten minutes", fromServer.get(0).feedbackDes);
        assertEquals(1, fb.getRecentlyFeedbacks().size());
    }

    @Test
    public void supportReplyIsANewMessageUntilItIsMarkedRead() {
        assertEquals(0, lib.userMgr.logon(account.loginName, "secret"));
        assertEquals(0, fb.submitFeedback("No sound in recordings"));
        long id = fb.queryFeedBacksByUser().get(0).id;
        // With no reply yet the flag is false; it turns true only after replyFeedback.
        assertFalse(lib.userMgr.queryWhetherHasNewMsg());

        StandInEnv.server.replyFeedback(id, "Please update the firmware");

        assertTrue(lib.userMgr.queryWhetherHasNewMsg());
        // One support reply gives one new reply for the theme and one new push message.
        assertEquals(1, fb.getNewReplyCount(id));
        assertEquals(1, lib.pushMgr.getNewPushMsgNum());
        // At this point the reply is the only message in the theme, so get(0) is it.
        FeedbackMsg reply = fb.interactDao.queryInteractionsByTheme(id).get(0);
        assertEquals("Please update the firmware", reply.msg);

        // The user answers in the theme; the own message is not counted as a new reply.
        FeedbackMsg answer = new FeedbackMsg();
        answer.feedbackId = id;
        answer.msg = "Updated, sound works";
        answer.user = lib.userMgr.getUser();
        answer.replyToUser = reply.user;
        answer.isNew = true;
        // insertFeedbackMsg returns 0, sends the message to the server and stores it locally,
        // which makes two local rows.
        assertEquals(0, fb.insertFeedbackMsg(answer));
        assertEquals("Updated, sound works", last(StandInEnv.server.getFeedbackMsgs()).get("msg"));
        assertEquals(2, fb.interactDao.queryInteractionsByTheme(id).size());
        // The count stays 1 although the answer was stored with isNew true, because the signed-in
        // user's own message is not counted.
        assertEquals(1, fb.getNewReplyCount(id));

        reply.isNew = false;
        // Marking the reply read through setFbMsgStatu clears all three views together: the
        // theme's reply count, the new pushes and the new-message flag.
        assertEquals(0, fb.setFbMsgStatu(reply));
        assertEquals(0, fb.getNewReplyCount(id));
        assertEquals(0, lib.pushMgr.getNewPushMsgNum());
        assertFalse(lib.userMgr.queryWhetherHasNewMsg());
    }

    @Test
    public void feedbackWithLogsUploadsAZipWithTheTextAndTheAppLogs() throws Exception {
        assertEquals(0, lib.userMgr.logon(account.loginName, "secret"));
        // The log is written under StorageMgr.CACHE_PATH_LOG and is expected in the zip as
        // "android/app_1.log".
        File appLog = new File(StorageMgr.CACHE_PATH_LOG, "app_1.log");
        appLog.getParentFile().mkdirs();
        Files.write(appLog.toPath(), "app started".getBytes(StandardCharsets.UTF_8));
        // The number of uploads taken beforehand is the index of the zip this test produces.
        int before = StandInEnv.server.getUploadedLogs().size();

        final CountDownLatch done = new CountDownLatch(1);
        // The one-element array lets the anonymous listener hand the finished file or the error
        // back to the test thread, which waits on the latch for up to 30 seconds.
        final Object[] result = new Object[1];
        fb.submitLogFile("Recording stops", new ISvrUploadListener() {
            @Override
            public void onStart(Object who) {
            }

            @Override
            public void onUploadSize(Object who) {
            }

            @Override
            public void onFinish(Object who) {
                result[0] = who;
                done.countDown();
            }

            @Override
            public void onUpError(Object who, Exception e) {
                result[0] = e;
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // onFinish must deliver a File; if onUpError ran instead, the assertion message shows the
        // exception.
        assertTrue(String.valueOf(result[0]), result[0] instanceof File);

        Map<String, String> entries = new HashMap<String, String>();
        byte[] zip = StandInEnv.server.getUploadedLogs().get(before);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Copies the current entry in 4096-byte chunks until read stops returning bytes at
                // the end of that entry.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                entries.put(e.getName(), out.toString("UTF-8"));
            }
        }
        // The feedback text is written into the entry named USER_FILE_NAME.
        assertTrue(entries.get(FeedBackService.USER_FILE_NAME).contains("Recording stops"));
        assertEquals("app started", entries.get("android/app_1.log"));
    }

    @Test
    public void feedbackWithoutSignInIsRefusedAndNotKept() {
        // Without logon, submitFeedback returns nonzero, and neither localDao nor the recent list
        // gains a row.
        assertNotEquals(0, fb.submitFeedback("Anonymous text"));
        assertTrue(fb.localDao.queryAll().isEmpty());
        assertTrue(fb.getRecentlyFeedbacks().isEmpty());
    }

    /**
     * Returns the most recently added element and throws if the list is empty.
     */
    private static Map<String, Object> last(List<Map<String, Object>> list) {
        return list.get(list.size() - 1);
    }
}
