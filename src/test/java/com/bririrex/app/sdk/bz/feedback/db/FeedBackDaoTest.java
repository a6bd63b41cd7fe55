/*
 * Exercises three DAOs against one Robolectric application. FeedBackDao stores feedback themes
 * keyed by server id, FeedBackMsgDao stores messages keyed by theme id plus message id, and
 * VPushMsgDao stores push messages keyed by msgId. The single test builds rows with the user,
 * theme and msg helpers and inserts them. It then checks that update rewrites a row by its key,
 * that queries return the nested user and terminal objects, and that equal message ids in
 * different themes stay apart.
 */
package com.bririrex.app.sdk.bz.feedback.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.push.db.VPushMsgDao;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * Feedback threads as FeedBackService keeps them: themes by server id with their author and
 * terminals, the messages of a theme with sender and replied-to user, and the push message a
 * reply becomes.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedBackDaoTest {

    @Test
    public void themesMessagesAndReplyPushAreKeptByServerIds() {
        Application app = RuntimeEnvironment.getApplication();
        FeedBackDao themes = new FeedBackDao(app);
        FeedBackMsgDao msgs = new FeedBackMsgDao(app);
        User me = user(5, "alice");

        Feedback older = theme(70, me, 1000);
        themes.insert(older);
        Feedback fb = theme(71, me, 2000);
        fb.terminalDev = new TerminalDevice();
        fb.terminalDev.model = "DVR-X";
        fb.terminalDev.version = "v1.2";
        themes.insert(fb);
        // Bob's theme 72 must be filtered out by the query on alice's login name, and it also
        // holds a second message with id 900.
        themes.insert(theme(72, user(6, "bob"), 3000));
        // Fetched again from the server: the row with that server id is rewritten.
        fb.feedbackDes = "still black screen";
        // update returns the number of rows changed, so 1 shows that the row with server id 71 was
        // rewritten rather than a new row being added.
        assertEquals(1, themes.update(fb));

        List<Feedback> mine = themes.queryFeedbackByUser("alice");
        // Two rows: themes 70 and 71 belong to alice, and 72 belongs to bob.
        assertEquals(2, mine.size());
        Feedback stored = mine.get(0);
        // Index 0 is theme 71 dated 2000 and index 1 is theme 70 dated 1000, so the list comes
        // back newest date first.
        assertEquals(71, stored.id);
        assertEquals("still black screen", stored.feedbackDes);
        assertEquals(2000, stored.feedbackDate.getTime());
        assertEquals("alice", stored.user.loginName);
        assertEquals(5, stored.user.id);
        assertEquals("DVR-X", stored.terminalDev.model);
        assertEquals("v1.2", stored.terminalDev.version);
        // Only terminalDev was set on this theme, so terminalClient reads back as null.
        assertNull(stored.terminalClient);
        assertEquals(70, mine.get(1).id);
        // No theme has server id 99, so the lookup yields null rather than an empty object.
        assertNull(themes.queryFeedbackById(99));

        FeedbackMsg reply = msg(900, 71, 20, user(1, "service"), me);
        msgs.insert(msg(901, 71, 10, me, null));
        msgs.insert(reply);
        // Message id 900 repeats under theme 72, and lookups below pass the theme id together with
        // the message id, so both rows coexist.
        msgs.insert(msg(900, 72, 5, user(6, "bob"), null));
        List<FeedbackMsg> thread = msgs.queryInteractionsByTheme(71);
        assertEquals(2, thread.size());
        // Message 901, dated 10, comes first; it was stored with no replied-to user, which reads
        // back as null.
        assertEquals(901, thread.get(0).id);
        assertNull(thread.get(0).replyToUser);
        FeedbackMsg r = msgs.queryInteractionsById(71, 900);
        assertEquals("service", r.user.loginName);
        assertEquals("alice", r.replyToUser.loginName);
        assertTrue(r.isNew);
        // Read: only that theme's message changes.
        r.isNew = false;
        assertEquals(1, msgs.update(r));
        assertFalse(msgs.queryInteractionsById(71, 900).isNew);
        // The message with the same id under theme 72 keeps isNew true, so the update matched on
        // the theme and message ids together.
        assertTrue(msgs.queryInteractionsById(72, 900).isNew);

        // The reply shown as a push message, found again by its id.
        VPushMsgDao pushes = new VPushMsgDao(app);
        VPushMsg push = new VPushMsg();
        // The push id is the reply id 900 plus 10000, which gives 10900, so queryMsgById(900)
        // below finds nothing.
        push.msgId = 900 + 10000L;
        push.msgType = 1;
        push.msgContent = "reply";
        push.targetUser = me;
        pushes.insert(push);
        push.isViewed = true;
        assertEquals(1, pushes.update(push));
        VPushMsg p = pushes.queryMsgById(10900);
        assertTrue(p.isViewed);
        assertEquals("alice", p.targetUser.loginName);
        assertNull(pushes.queryMsgById(900));
    }

    /**
     * Builds a user whose nickName is the upper-cased login name; for example, "alice" becomes
     * "ALICE".
     */
    private static User user(long id, String loginName) {
        User u = new User();
        u.id = id;
        u.loginName = loginName;
        u.nickName = loginName.toUpperCase();
        return u;
    }

    /**
     * Builds a theme with a server id, an author, the description "black screen <id>" and a date
     * given in epoch milliseconds.
     */
    private static Feedback theme(long id, User user, long date) {
        Feedback f = new Feedback();
        f.id = id;
        f.user = user;
        f.feedbackDes = "black screen " + id;
        f.feedbackDate = new Date(date);
        return f;
    }

    /**
     * Builds a message in theme feedbackId. to may be null for a message that replies to no one,
     * and isNew starts as true.
     */
    private static FeedbackMsg msg(long id, long feedbackId, long date, User from, User to) {
        FeedbackMsg m = new FeedbackMsg();
        m.id = id;
        m.feedbackId = feedbackId;
        m.msg = "text " + id;
        m.commitDate = date;
        m.user = from;
        m.replyToUser = to;
        m.isNew = true;
        return m;
    }
}
