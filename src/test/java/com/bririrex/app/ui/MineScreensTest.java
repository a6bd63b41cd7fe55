/*
 * Robolectric tests drive MainActivity's mine tab and the screens it opens against the StandInEnv
 * server, whose accounts the tests fill in beforehand and read back afterwards. Each test starts
 * from a fresh environment with the account alice. It signs in either through the real
 * LogonActivity or directly through lib.userMgr.logon, and then checks what the screens show.
 * Server replies come back asynchronously, so results are polled with StandInEnv.waitFor or
 * reached by idling the main looper. The helpers at the end find the mine fragment, the sign-in
 * offer (the last child of the profile row) and ranking rows by their position.
 */
package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.cloudutils.VCloudALiYunMgr;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.ui.activity.AvataActivity;
import com.bririrex.app.ui.activity.LogonActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.activity.TrackRankActivity;
import com.bririrex.app.ui.activity.UserPointActivity;
import com.bririrex.app.ui.fragment.MineFragment;
import com.bririrex.app.ui.widget.dialog.DailyLoginDlg;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import standin.server.StandinServer;

/**
 * The mine tab against the stand-in server: sign-in with the accounts it keeps, the profile, the
 * nickname, points and daily sign-in, the rankings, and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class MineScreensTest {
    private AppLib lib;
    /**
     * Registered afresh in each setUp with password secret1 and nickname Alice. Tests set fields
     * such as fans, loginDays or mileage before the app reads them, and read nickName and
     * coverPath back to see what the app wrote.
     */
    private StandinServer.Account alice;

    @Before
    public void setUp() {
        StandInEnv.catchCrashes();
        // startScreens returns the AppLib whose userMgr the tests use both to sign in without the
        // screen and to check the session.
        lib = StandInEnv.startScreens();
        alice = StandInEnv.server.addAccount("alice", "secret1", "Alice");
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
    }

    @Test
    public void signedOutTabOffersSignInAndSigningInShowsTheUserAndTheDailySignIn() throws Exception {
        // Three fans and four earlier login days are set on the server, so after sign-in the tab
        // must show "3 fans" and the daily dialog must show day 4 + 1 = 5.
        alice.fans = 3;
        alice.loginDays = 4;
        MainActivity main = openMineTab();
        View tab = mine(main).getView();
        // Signed out: the profile row holds the sign-in offer instead of the user.
        TextView offer = loginOffer(tab);
        // While signed out, the offer is the row's visible last child and the head frame is
        // INVISIBLE, hidden but still taking its space.
        assertEquals(main.getString(R.string.mine_logon_hint), offer.getText().toString());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.framelayout_head_img).getVisibility());

        // The ranking needs a signed-in user: the sign-in screen comes first, then the ranking.
        tap(tab.findViewById(R.id.ll_mine_ranking));
        // Idling the main looper lets the tap's handler post the toast and start the sign-in
        // screen before either is read.
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.user_need_logon), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity hands out started intents in order, so the sign-in intent comes
        // out before the ranking intent that is checked further down.
        Intent logon = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LogonActivity.class.getName(), logon.getComponent().getClassName());
        // Fills the real form and taps the button; the answer arrives asynchronously, hence the
        // wait for the screen to finish.
        LogonActivity a = signIn(logon, "alice", "secret1");
        assertTrue(StandInEnv.waitFor(a::isFinishing, 10000));
        assertTrue(lib.userMgr.isLogon());
        // Once signed in, the tab goes on to the ranking that was tapped first, so a second
        // started intent is waiting.
        assertEquals(TrackRankActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TextView fans = tab.findViewById(R.id.tv_fans_num);
        // The fans count reaches the tab from the server some time after sign-in, so it is polled
        // for up to ten seconds.
        assertTrue(StandInEnv.waitFor(() -> "3 fans".equals(fans.getText().toString()), 10000));
        assertEquals("Alice", ((TextView) tab.findViewById(R.id.personal_account)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.framelayout_head_img).getVisibility());
        // A null parent shows that the sign-in offer was taken out of the profile row, not merely
        // hidden.
        assertNull(offer.getParent());
        // The server counted today's sign-in: the fifth day in a row.
        Dialog daily = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the latest dialog created; it must be the daily sign-in dialog and
        // still be showing.
        assertTrue(daily instanceof DailyLoginDlg && daily.isShowing());
        assertEquals(String.format(main.getString(R.string.daily_day_text), 5),
                ((TextView) daily.findViewById(R.id.daily_day_num)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefusedAndSaid() throws Exception {
        // LogonActivity is started on its own here, so nothing is queued to open after a sign-in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogonActivity.class);
        LogonActivity a = signIn(intent, "alice", "");
        // An empty password is caught on the form itself: the password field carries an error.
        assertNotNull(((EditText) a.findViewById(R.id.logon_password_edit)).getError());

        // The same screen is reused for a second try, this time with a password the server
        // refuses.
        signIn(a, "alice", "wrong");
        assertTrue(StandInEnv.waitFor(() -> a.getString(R.string.account_logon_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the refusal the screen stays open, no session exists, and the button is enabled
        // again for another try.
        assertFalse(a.isFinishing());
        assertFalse(lib.userMgr.isLogon());
        assertTrue(a.findViewById(R.id.logon_btn).isEnabled());
    }

    @Test
    public void profileShowsTheServerUserAndTheNicknameChangeReachesIt() throws Exception {
        // Signature and cover address are set on the server account before sign-in, so the
        // signed-in user carries them.
        alice.des = "drives at night";
        alice.coverPath = StandInEnv.server.getUrl() + "/files/alice.png";
        // The file at that address is the red test picture, which showsRed recognises.
        StandInEnv.server.putFile("alice.png", OnRoadScreensTest.picture(0xffff0000));
        assertEquals(0, lib.userMgr.logon("alice", "secret1"));
        MainActivity main = openMineTab();
        View tab = mine(main).getView();
        // The head shows the picture at the user's address; name and signature show as text.
        ImageView head = tab.findViewById(R.id.personal_head_img);
        // The head loads the picture from the address asynchronously, so its bitmap is polled
        // until it is red.
        assertTrue(StandInEnv.waitFor(() -> showsRed(head), 10000));
        assertEquals("Alice", ((TextView) tab.findViewById(R.id.personal_account)).getText().toString());
        assertEquals("drives at night", ((TextView) tab.findViewById(R.id.tv_person_signature)).getText().toString());
        // The head and the profile row are the community builds' (MineFragment hides them in this
        // Volvo one): their screens open by the intents that their taps send.
        Intent avatar = new Intent(main, AvataActivity.class).putExtra("avata_remote", alice.coverPath).putExtra("avata_local", "");
        // The avatar screen shows the same picture enlarged.
        ImageView big = TracksScreensTest.start(AvataActivity.class, avatar).findViewById(R.id.account_img);
        // AvataActivity fetches the same remote address itself, so its enlarged image is also
        // polled until it is red.
        assertTrue(StandInEnv.waitFor(() -> showsRed(big), 10000));

        // The profile row opens the home page with the user.
        Intent home = homePage(main);
        // The signature changes on the server after the tab has loaded it, so the page's first
        // line reading "drives by day" shows that the page asks the server again.
        alice.des = "drives by day";
        PersonalHomePageActivity page = TracksScreensTest.start(PersonalHomePageActivity.class, home);
        ListView lines = page.findViewById(R.id.plain_list);
        assertTrue(StandInEnv.waitFor(() -> "drives by day".equals(lines.getAdapter().getItem(0)), 10000));
        TextView name = page.findViewById(R.id.plain_info_text);
        assertEquals("Alice", name.getText().toString());

        // A tap on the name opens the nickname editor; idling lets it appear before it is looked
        // up.
        tap(name);
        ShadowLooper.idleMainLooper();
        EditText edit = page.findViewById(R.id.nick_name_edit);
        // The editor sits apart from the page's lines.
        assertFalse(Rect.intersects(AppStart.onScreen(edit), AppStart.onScreen(lines.getChildAt(0))));
        // At most 25 characters, an emoji counting as one.
        String emoji = "\uD83D\uDE00".repeat(20);
        // Twenty emoji fill 20 of the 25 places, so of the ten letters only abcde fit: 20 + 5 =
        // 25.
        edit.setText(emoji + "abcdefghij");
        assertEquals(emoji + "abcde", edit.getText().toString());
        // Saving blank input is refused with an error on the field, and the server nickname stays
        // Alice.
        edit.setText("  ");
        Shadows.shadowOf(page).clickMenuItem(R.id.action_save_btn);
        assertNotNull(edit.getError());
        assertEquals("Alice", alice.nickName);
        edit.setText("Alice R.");
        // A valid name is saved: the page finishes once the server has taken it, and the local
        // user table holds the new name as well.
        Shadows.shadowOf(page).clickMenuItem(R.id.action_save_btn);
        assertTrue(StandInEnv.waitFor(page::isFinishing, 10000));
        assertEquals("Alice R.", alice.nickName);
        assertEquals("Alice R.", lib.userMgr.userDao.queryLogonUser().nickName);
    }

    @Test
    public void pointsComeFromTheServer() throws Exception {
        // Total points, this week's points and this week's place are set on the server, and each
        // is read back from its own field of UserPointActivity.
        alice.totalPoints = 1234;
        alice.curWeekPoints = 56;
        alice.curWeekSort = 7;
        assertEquals(0, lib.userMgr.logon("alice", "secret1"));
        MainActivity main = openMineTab();
        tap(mine(main).getView().findViewById(R.id.score_table_row));
        // The row's tap only sends the intent; the test starts the points screen with it itself.
        Intent points = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(UserPointActivity.class.getName(), points.getComponent().getClassName());
        UserPointActivity a = TracksScreensTest.start(UserPointActivity.class, points);
        TextView week = a.findViewById(R.id.point_weekpoint_value_tv);
        // The week value arrives from the server, so it is waited for; at that moment the total
        // may still be counting up.
        assertTrue(StandInEnv.waitFor(() -> "56".equals(week.getText().toString()), 10000));
        // The total counts up in ten steps of 100 ms.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two seconds of looper time cover the ten 100 ms steps (one second) of the count-up, so
        // the total has reached its final value.
        assertEquals("1234", ((TextView) a.findViewById(R.id.point_total_tv)).getText().toString());
        assertEquals("7", ((TextView) a.findViewById(R.id.point_weekpoint_sort_tv)).getText().toString());
    }

    @Test
    public void rankingsShowTheUserFirstInBothTabs() throws Exception {
        // 12500 and 5400 are shown as 12.5 and 1.5: mileage divided by 1000 and drive time divided
        // by 3600.
        alice.mileage = 12500;
        alice.driveTime = 5400;
        assertEquals(0, lib.userMgr.logon("alice", "secret1"));
        // No friends yet: only the user's own row, under the hint.
        TrackRankActivity solo = TracksScreensTest.start(TrackRankActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrackRankActivity.class));
        // With nobody followed, the list holds two items: the user's own row and the user's entry
        // in the ranking.
        assertEquals(2, rankList(solo).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, solo.findViewById(R.id.rlyt_no_friend_hint).getVisibility());

        // Bob and Carol are followed by Alice and so are ranked; Dave has the best mileage but is
        // left out.
        StandinServer.Account bob = StandInEnv.server.addAccount("bob", "pw", "Bob");
        StandinServer.Account carol = StandInEnv.server.addAccount("carol", "pw", "Carol");
        StandInEnv.server.addAccount("dave", "pw", "Dave").mileage = 90000; // not followed: not ranked
        bob.mileage = 40000;
        bob.driveTime = 3600;
        carol.mileage = 20000;
        carol.driveTime = 7200;
        StandInEnv.server.follow(alice, bob);
        StandInEnv.server.follow(alice, carol);
        MainActivity main = openMineTab();
        tap(mine(main).getView().findViewById(R.id.ll_mine_ranking));
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TrackRankActivity.class.getName(), open.getComponent().getClassName());
        TrackRankActivity a = TracksScreensTest.start(TrackRankActivity.class, open);
        RecyclerView list = rankList(a);
        // Mileage: the user's own row (3rd), then Bob, Carol, Alice, best first.
        assertEquals(4, list.getAdapter().getItemCount());
        // By mileage Bob (40000) beats Carol (20000) beats Alice (12500), so Alice is third, and
        // her own row shows 12500 as 12.5.
        assertEquals("3", text(list, 0, R.id.tv_my_rank));
        assertEquals("12.5", text(list, 0, R.id.tv_value));
        assertEquals("Bob", text(list, 1, R.id.tv_name));
        // Row 2 is Carol's ranked row, so its level column shows her place, 2.
        assertEquals("2", text(list, 2, R.id.tv_level));
        assertEquals("Alice", text(list, 3, R.id.tv_name));
        assertEquals(View.GONE, a.findViewById(R.id.rlyt_no_friend_hint).getVisibility());

        // The time tab sorts the same friends by drive time: Carol 7200, Alice 5400, Bob 3600.
        tap(a.findViewById(R.id.tab_time_rank));
        ShadowLooper.idleMainLooper();
        RecyclerView times = a.findViewById(R.id.recycler_view);
        // The list is looked up again after the tab switch; Alice is second, and 5400 shows as
        // 1.5.
        assertEquals("2", text(times, 0, R.id.tv_my_rank));
        assertEquals("1.5", text(times, 0, R.id.tv_value));
        assertEquals("Carol", text(times, 1, R.id.tv_name));
        // Rows 1 to 3 follow the order Carol, Alice, Bob, so Bob is last, at row 3.
        assertEquals("Bob", text(times, 3, R.id.tv_name));
    }

    @Test
    public void ownPageChangesTheAvatarThroughTheStoreAndSignsOut() throws Exception {
        assertEquals(0, lib.userMgr.logon("alice", "secret1"));
        MainActivity main = openMineTab();
        View tab = mine(main).getView();
        // Opened as the signed-in user's own home page, whose menu holds the cover and sign-out
        // actions.
        PersonalHomePageActivity page = TracksScreensTest.start(PersonalHomePageActivity.class, homePage(main));

        // The picked picture goes to the store, its address to the server, and the tab shows it.
        Shadows.shadowOf(page).clickMenuItem(R.id.action_change_cover);
        Intent pick = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] picture = OnRoadScreensTest.picture(0xff00ff00);
        // The content resolver shadow serves the green picture's bytes for the picked address.
        Shadows.shadowOf(page.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        // Hands the page the picked address as the picker's result; the page then uploads and
        // saves on its own.
        Shadows.shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Up to 30 s is allowed, since the picture goes to the store and its address then goes to
        // the server before the success toast appears.
        assertTrue(StandInEnv.waitFor(() -> page.getString(R.string.comm_msg_save_success)
                .equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The saved cover address is the store URL, then the bucket VCloudALiYunMgr.BUCKET_DATA,
        // then the URL-encoded object key.
        String bucket = StandInEnv.store.getUrl() + "/" + VCloudALiYunMgr.BUCKET_DATA + "/";
        assertTrue(alice.coverPath, alice.coverPath.startsWith(bucket));
        // Decoding the rest of the address gives the object key, under which the store must hold
        // exactly the picked bytes.
        assertArrayEquals(picture, StandInEnv.store.getObject(VCloudALiYunMgr.BUCKET_DATA,
                URLDecoder.decode(alice.coverPath.substring(bucket.length()), "UTF-8")));
        // The head holds the picked picture (32 x 18); Robolectric leaves a bitmap read from a path blank.
        android.graphics.Bitmap head = ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) tab.findViewById(R.id.personal_head_img)).getDrawable()).getBitmap();
        // The size is compared, not the pixels: the head bitmap must be 32 x 18, like the picked
        // picture.
        assertEquals("32x18", head.getWidth() + "x" + head.getHeight());

        // Signing out ends the session, closes the page and brings back the tab's sign-in offer.
        ViewGroup row = tab.findViewById(R.id.personal_table_row);
        // The child count is taken while signed in, so the offer that sign-out brings back shows
        // as one extra child.
        int children = row.getChildCount();
        Shadows.shadowOf(page).clickMenuItem(R.id.action_logout);
        assertTrue(StandInEnv.waitFor(page::isFinishing, 10000));
        assertFalse(lib.userMgr.isLogon());
        // The tab changes only after the sign-out reaches it, so the row is polled for up to 20 s
        // until the offer is added back.
        assertTrue(StandInEnv.waitFor(() -> row.getChildCount() == children + 1, 20000));
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.framelayout_head_img).getVisibility());
        assertEquals(main.getString(R.string.mine_logon_hint), loginOffer(tab).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** The main screen with its mine tab picked. */
    private static MainActivity openMineTab() {
        // Opens MainActivity without an intent and moves the pager to page 2 without animation;
        // idling runs the tab's start-up work on the main looper.
        MainActivity main = StandInEnv.open(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Scans the activity's fragments for the mine tab and fails the test with an AssertionError if
     * none is attached.
     */
    private static MineFragment mine(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return (MineFragment) f;
            }
        }
        throw new AssertionError("no mine tab");
    }

    /** Whether the view shows the stand-in server's red picture. */
    private static boolean showsRed(ImageView v) {
        // Samples pixel (16, 9), the middle of the 32 x 18 test picture, and counts it as red when
        // the red channel is above 240; a drawable that is not a BitmapDrawable counts as not red.
        return v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && android.graphics.Color.red(((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap().getPixel(16, 9)) > 240;
    }

    /** The sign-in offer the tab lays over its profile row. */
    /** The home page as the profile row (the community builds') opens it for the signed-in user. */
    private Intent homePage(MainActivity main) {
        // The signed-in user goes in as a Parcelable under show_user, with
        // FLAG_ACTIVITY_SINGLE_TOP set.
        return new Intent(main, PersonalHomePageActivity.class).putExtra("show_user", (android.os.Parcelable) lib.userMgr.getUser())
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Takes the row's last child, requires it to be visible, and fails on the cast if that child
     * is not a TextView.
     */
    private static TextView loginOffer(View tab) {
        ViewGroup row = tab.findViewById(R.id.personal_table_row);
        View last = row.getChildAt(row.getChildCount() - 1);
        assertEquals(View.VISIBLE, last.getVisibility());
        return (TextView) last;
    }

    private static LogonActivity signIn(Intent intent, String name, String password) {
        // Starts LogonActivity from the intent, then fills in and submits the form.
        return signIn(TracksScreensTest.start(LogonActivity.class, intent), name, password);
    }

    /**
     * Types the name and password into the two fields and taps the sign-in button. It returns at
     * once, so callers wait for the outcome themselves.
     */
    private static LogonActivity signIn(LogonActivity a, String name, String password) {
        ((EditText) a.findViewById(R.id.logon_name_edit)).setText(name);
        ((EditText) a.findViewById(R.id.logon_password_edit)).setText(password);
        tap(a.findViewById(R.id.logon_btn));
        return a;
    }

    /** The rank list of the screen once the server's ranking has reached it. */
    private static RecyclerView rankList(TrackRankActivity a) throws InterruptedException {
        // The list view exists only once the server's ranking has arrived; idling afterwards lets
        // the adapter lay out its rows.
        assertTrue(StandInEnv.waitFor(() -> a.findViewById(R.id.recycler_view) != null, 10000));
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.recycler_view);
    }

    /**
     * Reads a text from the row laid out at that position; a position that is not laid out gives
     * null, and the call then fails.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }
}
