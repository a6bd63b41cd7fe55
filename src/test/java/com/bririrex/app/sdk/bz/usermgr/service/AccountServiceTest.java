/*
 * Runs AccountService, reached as lib.userMgr, against accounts created on StandInEnv.server.
 * Between steps the engine is stopped and started again to check what survives a restart. The
 * observer registered in setUp records every object delivered for the logon message, so tests can
 * check whether a notification arrived, how many times and with which user.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.framework.IMsgObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.server.StandinServer;

/**
 * Logon through AppLib.userMgr against the stand-in web server: the current user kept in UserDao
 * across an engine restart, profile and points as the screens read them, and a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    private AppLib lib;
    /**
     * JUnit creates a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<Object> logons = new ArrayList<Object>();
    private final IMsgObserver observer = new IMsgObserver() {
        @Override
        public boolean msgArrival(int msgId, Object obj) {
            logons.add(obj);
            // Returning false leaves the message to any other observers.
            return false;
        }
    };

    @Before
    public void setUp() {
        lib = StandInEnv.startEngine();
        // Registers the recorder for this one message id only.
        lib.userMgr.register(655361, observer);
    }

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void logonKeepsUserAndPointsAcrossRestart() {
        StandinServer.Account a = StandInEnv.server.addAccount("alice", "secret1", "Alice");
        a.des = "drives at night";
        a.totalPoints = 1234;
        a.curWeekPoints = 56;
        a.curWeekSort = 7;
        a.fans = 3;
        a.follows = 9;

        // logon returns 0 on success and has finished by the time it returns, so the user can be
        // checked right away.
        assertEquals(0, lib.userMgr.logon("alice", "secret1"));
        User u = lib.userMgr.getUser();
        assertTrue(lib.userMgr.isLogon());
        assertEquals(a.id, u.id);
        assertEquals("Alice", u.getShowNickName());
        assertEquals("drives at night", u.des);
        assertEquals(1, logons.size());
        // The notification carries the very User object that getUser returns.
        assertSame(u, logons.get(0));

        // What UserPointFragment, UserPointInfoFragment and MineFragment read.
        assertEquals(0, lib.userMgr.updateUserPoints(u));
        assertEquals(1234, u.points);
        assertEquals(56, u.point.curWeekPoints);
        assertEquals(7, u.point.curWeekSort);
        // nums[0] holds the account's fans count and nums[1] its follows count, as set above.
        int[] nums = lib.userMgr.queryAttentonNums(u);
        assertEquals(3, nums[0]);
        assertEquals(9, nums[1]);

        // The app is started again: the user comes back from UserDao, and the kept cookie still
        // opens the server's session.
        StandInEnv.stopEngine();
        lib = StandInEnv.startEngine();
        User back = lib.userMgr.getUser();
        assertNotNull(back);
        assertTrue(lib.userMgr.isLogon());
        assertEquals("alice", back.loginName);
        assertEquals("Alice", back.nickName);
        assertEquals(a.id, back.id);
        assertEquals(1234, back.point.totalPoints);
        assertEquals(56, back.point.curWeekPoints);
        // Changed on the server after the restart, so reading 60 proves a new server read made
        // with the restored session.
        a.curWeekPoints = 60;
        assertEquals(0, lib.userMgr.updateUserPoints(back));
        assertEquals(60, back.point.curWeekPoints);
    }

    @Test
    public void wrongPasswordGivesServerErrnoAndNoUser() {
        StandInEnv.server.addAccount("bob", "right", "Bob");

        // The server's errno is returned as it is, not mapped to a local code.
        assertEquals(StandinServer.ERR_WRONG_PASSWORD, lib.userMgr.logon("bob", "wrong"));
        assertFalse(lib.userMgr.isLogon());
        assertNull(lib.userMgr.getUser());
        assertTrue(logons.isEmpty());
        // Without a session the server refuses what needs a logon.
        User stranger = new User();
        // Only the id is set. Without a session the points request is refused.
        stranger.id = StandInEnv.server.getAccount("bob").id;
        assertEquals(StandinServer.ERR_NOT_LOGON, lib.userMgr.updateUserPoints(stranger));
    }

    @Test
    public void logoutIsKeptAndLogonAgainReusesTheRow() {
        StandInEnv.server.addAccount("carol", "pw", "Carol");
        assertEquals(0, lib.userMgr.logon("carol", "pw"));
        // The logout is stored, so the restart below does not log carol back on.
        lib.userMgr.logout();
        assertFalse(lib.userMgr.isLogon());

        StandInEnv.stopEngine();
        lib = StandInEnv.startEngine();
        assertFalse(lib.userMgr.isLogon());
        assertNull(lib.userMgr.getUser());

        assertEquals(0, lib.userMgr.logon("carol", "pw"));
        // Logging on again reuses carol's existing row instead of inserting a new one.
        assertEquals(1, lib.userMgr.userDao.queryAll().size());
        assertEquals("carol", lib.userMgr.userDao.queryLogonUser().loginName);
    }

    @Test
    public void banAndShareSpanSurviveRestart() {
        StandinServer.Account a = StandInEnv.server.addAccount("dave", "pw", "Dave");
        // lockTime is one day ahead, written in the server's date format, so the ban is still in
        // force.
        a.lockTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        a.shareTimeSpan = 300;
        assertEquals(0, lib.userMgr.logon("dave", "pw"));
        assertTrue(lib.userMgr.isBannedToPost());

        // AlbumListDisplay and ShareUtils read these while the user stays logged on.
        StandInEnv.stopEngine();
        lib = StandInEnv.startEngine();
        assertTrue(lib.userMgr.isLogon());
        assertTrue(lib.userMgr.isBannedToPost());
        // The lock time and the share span come back unchanged after the restart.
        assertEquals(a.lockTime, lib.userMgr.getLockTime());
        assertEquals(300, lib.userMgr.getShareToOnroadTimeSpan());

        // Logging out drops the ban with the user.
        lib.userMgr.logout();
        assertFalse(lib.userMgr.isBannedToPost());
    }

    @Test
    public void nickNameEditReachesServerAndOthersAreRefused() {
        StandInEnv.server.addAccount("erin", "pw", "Erin");
        StandinServer.Account other = StandInEnv.server.addAccount("frank", "pw", "Frank");
        assertEquals(0, lib.userMgr.logon("erin", "pw"));

        // As UserNickNameFragment saves it.
        User u = lib.userMgr.getUser();
        u.nickName = "Erin R.";
        // updateUser returns 0 when the server accepts the edit to the logged-on user's own
        // profile.
        assertEquals(0, lib.userMgr.updateUser(u));
        assertEquals("Erin R.", StandInEnv.server.getAccount("erin").nickName);

        // As UiMsgHandler looks up another user.
        User who = new User();
        who.id = other.id;
        User found = lib.userMgr.queryUser(who);
        assertEquals("Frank", found.nickName);
        found.nickName = "Not Frank";
        // Editing another user's profile gives a non-zero result, and the server keeps the old
        // nick name.
        assertTrue(lib.userMgr.updateUser(found) != 0);
        assertEquals("Frank", other.nickName);
    }
}
