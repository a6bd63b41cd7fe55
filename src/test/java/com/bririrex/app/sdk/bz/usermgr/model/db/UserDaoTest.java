/*
 * Checks UserDao against the Robolectric database. Rows are written through one UserDao, and the
 * logon user is then read back through a second instance on the same application. The test then
 * switches which user is logged on with update calls, and checks that rows are matched by login
 * name and that fields left unchanged survive.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed-in accounts (user) as AccountService keeps them: one row per login name, the
 * logged-on user found at start, points and grade kept when fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

    @Test
    public void logonUserAndChangesByLoginName() {
        Application app = RuntimeEnvironment.getApplication();
        UserDao dao = new UserDao(app);
        User a = user(11, "alice");
        dao.insert(a);
        User b = user(22, "bob");
        b.isLogon = true;
        // Only bob gets points and grade. b.grade is used without being assigned, so a new User
        // already holds a grade object.
        b.point = new Points();
        b.point.totalPoints = 90;
        b.point.curWeekPoints = 9;
        b.point.curWeekSort = 3;
        b.points = 90;
        b.grade.level = 3;
        b.grade.gold = 40;
        dao.insert(b);

        // A second UserDao on the same application sees the rows the first one inserted.
        User logon = new UserDao(app).queryLogonUser();
        assertEquals("bob", logon.loginName);
        assertEquals(22, logon.id);
        assertEquals(90, logon.point.totalPoints);
        assertEquals(9, logon.point.curWeekPoints);
        assertEquals(3, logon.point.curWeekSort);
        assertEquals(3, logon.grade.level);
        assertEquals(40, logon.grade.gold);
        User stored = dao.queryByLoginName("alice");
        assertEquals("Nick alice", stored.nickName);
        assertEquals("srv-11", stored.serverUserId);
        // Points never fetched stay unknown.
        assertNull(stored.point);
        assertNull(dao.queryByLoginName("carol"));

        // bob logs out, alice logs on with a new nick name: rows are matched by login name.
        logon.isLogon = false;
        logon.isManualLogout = true;
        // update returns the number of rows changed: one, for the row with this login name.
        assertEquals(1, dao.update(logon));
        stored.isLogon = true;
        stored.nickName = "Al";
        assertEquals(1, dao.update(stored));
        User now = dao.queryLogonUser();
        assertEquals("alice", now.loginName);
        assertEquals("Al", now.nickName);
        User out = dao.queryByLoginName("bob");
        assertFalse(out.isLogon);
        assertTrue(out.isManualLogout);
        // bob's points survive the logout update, because the object written back was read with
        // them.
        assertEquals(90, out.points);
        // The updates changed existing rows instead of adding rows, so there are still two.
        assertEquals(2, dao.queryAll().size());
    }

    /**
     * Builds a user whose nick name and server id derive from its arguments: user(11, "alice")
     * gives "Nick alice" and "srv-11".
     */
    private static User user(long id, String loginName) {
        User u = new User();
        u.id = id;
        u.loginName = loginName;
        u.nickName = "Nick " + loginName;
        u.serverUserId = "srv-" + id;
        return u;
    }
}
