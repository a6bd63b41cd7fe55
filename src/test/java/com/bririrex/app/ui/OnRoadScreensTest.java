package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.open;
import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.sdk.StandInEnv.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragCategory;
import com.bririrex.app.ui.activity.AbsPlainScreenActivity;
import com.bririrex.app.ui.activity.LogonActivity;
import com.bririrex.app.ui.activity.OnRoadCategoryActivity;
import com.bririrex.app.ui.activity.OnroadDetailActivityVideo;
import com.bririrex.app.ui.activity.OnroadImagesPagerActivity;
import com.bririrex.app.ui.activity.OnroadTravelDetailActivity;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.bririrex.app.ui.util.VCacheUtil;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.StandinServer;

/**
 * The on-road tab against the stand-in server: the plaza's categories with their stories, pictures
 * and banner, pulled to refresh; a story's video, picture and travel detail; liking and collecting;
 * an empty category.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CropScreensTest.ValidSurface.class)
public class OnRoadScreensTest {
    /**
     * Returned by startScreens; the liking test signs in through its userMgr.
     */
    private AppLib lib;
    /**
     * Author of every seeded story; the liking test expects exactly one entry in its fragMsgs.
     */
    private StandinServer.Account author;

    /** The on-road tab in its own activity, as MainActivity's community tab hosts it. */
    public static class Host extends AbsPlainScreenActivity {
        @Override
        protected int getTitleRes() {
            return R.string.main_fragment_onroad;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The plaza test takes getFragments().get(0) as this fragment, so it must stay the
            // only one shown.
            showFragment(new OnRoadFramgent());
        }
    }

    @Before
    public void setUp() {
        lib = StandInEnv.startScreens();
        // The phone is on its home Wi-Fi, with the internet.
        StandInEnv.joinWifi("HomeNet", "11:22:33:44:55:66");
        // The nanoTime suffix gives each test a login name the server has not seen.
        author = StandInEnv.server.addAccount("roadie" + System.nanoTime(), "pw", "Roadie");
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
    }

    static byte[] picture(int color) {
        // A 32×18 bitmap filled with one colour and compressed to JPEG at quality 90; the colour
        // only tells stories' pictures apart.
        Bitmap b = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static boolean shows(ImageView v) {
        // Placeholder drawables of any other type count as not shown, so a wait on this ends only
        // once a real bitmap is loaded.
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View v) {
        // Every event shares down time t and advances 50 ms, so the views see one continuous
        // gesture.
        long t = android.os.SystemClock.uptimeMillis();
        // The drag starts at the centre and moves 100, then 800 pixels down before lifting at the
        // same point.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, y + 100, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, x, y + 800, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, x, y + 800, 0));
    }

    private static long id(Map<String, Object> story) {
        // A story map without "id" makes the cast yield null and the unboxing throw.
        return (Long) story.get("id");
    }

    @Test
    public void plazaShowsCategoriesWithPicturesAndBannerAndRefreshesWhenPulled() throws Exception {
        // The type is 100 plus the clock's nanoseconds modulo 1000, e.g. a clock ending in 437
        // gives 537.
        int type = 100 + (int) (System.nanoTime() % 1000);
        // Category 1 feeds the banner over the list, not a category row.
        StandInEnv.server.addCategory(1, "Banner", "", 0);
        StandInEnv.server.addStory(1, true, author, "Sunrise", 0, 0, picture(0xffff8800));
        StandInEnv.server.addCategory(type, "Mountain roads", "Curves", 1);
        // Kept to match the tapped story by id and to read its view count later.
        Map<String, Object> pass = StandInEnv.server.addStory(type, true, author, "Pass", 1, 0, picture(0xff00ff00));
        Host host = open(Host.class, new Intent(RuntimeEnvironment.getApplication(), Host.class));
        View root = host.getSupportFragmentManager().getFragments().get(0).getView();
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.on_road_plaza_pull_refresh_list)).getRefreshableView();
        // The category row (after the banner header) with its title and its story's picture.
        assertTrue(StandInEnv.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        // getChildAt counts only visible children, so the first visible position is subtracted; at
        // the list's top this is 1 - 0 = 1.
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        assertEquals("Mountain roads", ((TextView) row.findViewById(R.id.type_title)).getText().toString());
        // The categories are kept on disk for the next start (a new cache reads them back).
        assertTrue(StandInEnv.waitFor(() -> {
            // A new ObjectCache reads the list back from disk under this key. A size of 2 means
            // the banner category is kept too.
            List<ResfragCategory> kept = new VCacheUtil.ObjectCache().getSerialObjList("cache_obj_onroad_category", ResfragCategory.class);
            return kept != null && kept.size() == 2 && "Mountain roads".equals(kept.get(1).title);
        }, 5000));
        android.widget.GridView grid = row.findViewById(R.id.gridview);
        // Only Pass is in this category so far.
        assertEquals(1, grid.getAdapter().getCount());
        // Its title opens the category's screen.
        tap(row.findViewById(R.id.type_layout));
        assertEquals(OnRoadCategoryActivity.class.getName(), Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The tap also stores the tapped category in the static field, which the category screen
        // reads.
        assertEquals(type, OnRoadFramgent.curCategory.type);
        // getView with a null convert view builds a fresh cell, and the test waits for that cell's
        // own image load.
        ImageView cover = grid.getAdapter().getView(0, null, grid).findViewById(R.id.content_img);
        assertTrue(StandInEnv.waitFor(() -> shows(cover), 10000));
        // The banner shows the banner category's story.
        ImageView banner = root.findViewById(R.id.viewflow).findViewById(R.id.vf_content_img);
        // The null check covers the flow not having built its item yet.
        assertTrue(StandInEnv.waitFor(() -> banner != null && shows(banner), 10000));
        // A new story on the server; the user pulls the list down.
        StandInEnv.server.addStory(type, true, author, "Valley", 0, 0, picture(0xff0000ff));
        PullToRefreshListView ptr = root.findViewById(R.id.on_road_plaza_pull_refresh_list);
        pullDown(ptr);
        // The pull must start refreshing at once, before any waiting.
        assertTrue(ptr.isRefreshing());
        assertTrue(StandInEnv.waitFor(() -> !ptr.isRefreshing()
                && ((ResfragCategory) list.getAdapter().getItem(1)).topResFrag.size() == 2, 10000));
        // A video story opens its detail with the story; the detail counts the view on the server.
        View row2 = list.getChildAt(1 - list.getFirstVisiblePosition());
        android.widget.GridView grid2 = row2.findViewById(R.id.gridview);
        // The two stories' order is not asserted, so the cell is chosen by id: 0 if the first item
        // is Pass, else 1.
        int at = ((Resfrag) grid2.getAdapter().getItem(0)).id == id(pass) ? 0 : 1;
        tapRow(grid2, at);
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(OnroadDetailActivityVideo.class.getName(), next.getComponent().getClassName());
        assertEquals(id(pass), ((Resfrag) next.getParcelableExtra("extra_resfrag")).id);
        // Only opening the detail makes the app report the view, which the server counts to 1.
        open(OnroadDetailActivityVideo.class, next);
        assertTrue(StandInEnv.waitFor(() -> (Long) pass.get("showViewedCount") == 1L, 10000));
    }

    /** The category screen as the plaza's category title opens it; waits for its stories. */
    private OnRoadCategoryActivity openCategory(int type, String title, int stories) throws Exception {
        ResfragCategory c = new ResfragCategory();
        c.type = type;
        c.title = title;
        // The category screen takes its category from this static field, not from the intent,
        // which carries no extras.
        OnRoadFramgent.curCategory = c;
        OnRoadCategoryActivity a = open(OnRoadCategoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnRoadCategoryActivity.class));
        ListView list = list(a);
        // The adapter's count includes header and footer views; e.g. one of each plus one story
        // gives 3 - 1 - 1 = 1. It is also called with 0 to wait for an empty list.
        assertTrue(StandInEnv.waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == stories, 10000));
        return a;
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.onroad_category_pull_refresh_list)).getRefreshableView();
    }

    /** The row of the category's story at position (0: newest). */
    private static View row(Activity a, int position) {
        ListView list = list(a);
        // Headers come first, so story position 0 is child headers + 0, less the first visible
        // position.
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    private static int newType() {
        // 2000 plus the nanoseconds modulo 100000, e.g. a clock ending in 04321 gives 6321, giving
        // each test its own category.
        return 2000 + (int) (System.nanoTime() % 100000);
    }

    @Test
    public void storyPicturesOpenInThePagerAtTheTappedOne() throws Exception {
        int type = newType();
        // One story with two pictures, which the row lays out on the first line of its image area.
        StandInEnv.server.addStory(type, false, author, "Lake", 0, 0, picture(0xff112233), picture(0xff445566));
        OnRoadCategoryActivity a = openCategory(type, "Lakes", 1);
        ViewGroup area = row(a, 0).findViewById(R.id.img_area);
        ViewGroup line = (ViewGroup) area.getChildAt(0);
        assertEquals(2, line.getChildCount());
        // Tapping the second picture must open the pager at index 1.
        tap(line.getChildAt(1));
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(OnroadImagesPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("img_pos", -1));
        Activity pager = open(OnroadImagesPagerActivity.class, next);
        ViewPager vp = pager.findViewById(R.id.images_pager);
        assertEquals(2, vp.getAdapter().getCount());
        assertEquals(1, vp.getCurrentItem());
        // The pager keeps only some pages as children, so any page showing a bitmap ends the wait.
        assertTrue(StandInEnv.waitFor(() -> {
            for (int i = 0; i < vp.getChildCount(); i++) {
                if (shows((ImageView) vp.getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    @Test
    public void travelNoteOpensItsTravelDetail() throws Exception {
        int type = newType();
        Map<String, Object> trip = StandInEnv.server.addStory(type, false, author, "Coast trip", 0, 2, picture(0xff778899));
        OnRoadCategoryActivity a = openCategory(type, "Trips", 1);
        View row = row(a, 0);
        // Tapping the row's root opens the travel detail rather than the video detail.
        tap(row.findViewById(R.id.root));
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(OnroadTravelDetailActivity.class.getName(), next.getComponent().getClassName());
        Activity detail = open(OnroadTravelDetailActivity.class, next);
        // The detail shows the story's title in its info text.
        assertEquals("Coast trip", ((TextView) detail.findViewById(R.id.plain_info_text)).getText().toString());
        assertTrue(StandInEnv.waitFor(() -> (Long) trip.get("showViewedCount") == 1L, 10000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void likingAndCollectingAStoryAreSentToTheServer() throws Exception {
        StandinServer.Account me = StandInEnv.server.addAccount("liker" + System.nanoTime(), "pw", "Liker");
        // logon must return 0 here; the story is added only after the user is signed in.
        assertEquals(0, lib.userMgr.logon(me.loginName, "pw"));
        int type = newType();
        Map<String, Object> story = StandInEnv.server.addStory(type, false, author, "Bridge", 0, 0, picture(0xff334455));
        OnRoadCategoryActivity a = openCategory(type, "Bridges", 1);
        View row = row(a, 0);
        tap(row.findViewById(R.id.fav_area));
        // Like and collect go to the server separately; each records the user's id in its own set.
        tap(row.findViewById(R.id.enshrine_area));
        assertTrue(StandInEnv.waitFor(() -> ((Set<Long>) story.get("_favBy")).contains(me.id)
                && ((Set<Long>) story.get("_enshrineBy")).contains(me.id), 10000));
        // row(a, 0) is looked up on each poll, since the count label may be rebound; this wait
        // allows 20 s.
        assertTrue(StandInEnv.waitFor(() -> "1".equals(((TextView) row(a, 0).findViewById(R.id.fav_num)).getText().toString()), 20000));
        // Checked after both taps: the author holds exactly one message.
        assertEquals(1, author.fragMsgs.size());
        // Tapped again: the like is taken back.
        tap(row(a, 0).findViewById(R.id.fav_area));
        assertTrue(StandInEnv.waitFor(() -> ((Set<Long>) story.get("_favBy")).isEmpty(), 10000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void likingWhileSignedOutAsksToSignInAndSendsNothing() throws Exception {
        int type = newType();
        Map<String, Object> story = StandInEnv.server.addStory(type, false, author, "Tunnel", 0, 0, picture(0xff556677));
        OnRoadCategoryActivity a = openCategory(type, "Tunnels", 1);
        // Nobody is signed in in this test, so the tap must lead to LogonActivity instead.
        tap(row(a, 0).findViewById(R.id.fav_area));
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(LogonActivity.class.getName(), next.getComponent().getClassName());
        // Checked right away, with no wait.
        assertTrue(((Set<Long>) story.get("_favBy")).isEmpty());
    }

    @Test
    public void emptyCategorySaysSo() throws Exception {
        // Zero stories: openCategory waits until the list holds no story rows.
        OnRoadCategoryActivity a = openCategory(newType(), "Nothing here", 0);
        TextView info = a.findViewById(R.id.plain_info_text);
        assertTrue(StandInEnv.waitFor(() -> info.getVisibility() == View.VISIBLE, 10000));
        // The visible info text must be the screen's empty-category string.
        assertEquals(a.getString(R.string.onroad_category_empty), info.getText().toString());
    }
}
