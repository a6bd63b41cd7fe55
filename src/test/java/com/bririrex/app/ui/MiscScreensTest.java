/*
 * Robolectric tests open assorted screens against StandInEnv's camera and server, then check what
 * reaches the camera, the server or the screen's result. Each test gets a fresh AppLib from setUp,
 * and camera tests connect a Device first. Once a device is connected, the open helper starts a
 * screen with that device's extras when no intent is given. Camera settings and server data are
 * put in place before a screen opens, and data that arrives from other threads is polled with
 * StandInEnv.waitFor. Picker screens are checked through the result intent they set when they
 * finish.
 */
package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.scrollTo;
import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.sdk.StandInEnv.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.report.model.CarBrand;
import com.bririrex.app.sdk.bz.report.model.CarSeries;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ReportProvince;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.ui.activity.AwsS3Activity;
import com.bririrex.app.ui.activity.CameraAlarmDetailActivity;
import com.bririrex.app.ui.activity.CarTypeSelectedActivity;
import com.bririrex.app.ui.activity.CityListActivity;
import com.bririrex.app.ui.activity.DevRemoteEventDetailShowActivity;
import com.bririrex.app.ui.activity.EmojiconEditTextActivity;
import com.bririrex.app.ui.activity.PushMulitMsgNewShowActivity;
import com.bririrex.app.ui.activity.SimFlowBusinessActivity;
import com.bririrex.app.ui.activity.SimRatePlanDetailActivity;
import com.bririrex.app.ui.activity.SubtitlesActivity;
import com.bririrex.app.ui.handlerview.PlateNumberHandler;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import standin.Json;
import standin.server.StandinServer;

/**
 * The misc screens against the stand-ins: the camera's S3 sync settings, the SIM card's rate plans
 * and purchase page, a camera alarm with its picture and the remote events, the plate, car type and
 * city pickers, photo captions and the emoji text screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {
    private AppLib lib;
    /**
     * The connected camera: null until a test calls connectCamera, and it decides how open builds
     * its intent.
     */
    private Device dev;

    @Before
    public void setUp() {
        lib = StandInEnv.startScreens();
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
        // The captions test switches appMode, so it is set back after every test.
        GlobalConfig.appMode = GlobalConfig.APP_MODE.Volvo_PekSunny;
    }

    /** Starts the screen by the intent, or with the connected device's uuid and bssid as extras. */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Choice: a given intent is used as it stands; with no intent but a connected device,
        // devIntent builds one; with neither, null is passed on.
        return StandInEnv.open(cls, intent != null || dev == null ? intent : StandInEnv.devIntent(cls, dev));
    }

    private static String text(Activity a, int id) {
        // Fails with a ClassCastException if the view with that id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs a new account in, as the sign-in screen does, with its points read. */
    private StandinServer.Account signIn(int points) {
        // A fresh login name from System.nanoTime on each call keeps the new account from clashing
        // with existing ones.
        StandinServer.Account acc = StandInEnv.server.addAccount("misc" + System.nanoTime(), "pw", "Misc");
        acc.totalPoints = points;
        assertEquals(0, lib.userMgr.logon(acc.loginName, "pw"));
        // updateUserPoints fetches the points the server holds; both calls return 0 on success.
        assertEquals(0, lib.userMgr.updateUserPoints(lib.userMgr.getUser()));
        return acc;
    }

    @Test
    public void s3SyncSettingsAreLoadedFromAndKeptByTheCamera() throws Exception {
        // The bucket is set on the camera before connecting, so the screen has a value to load.
        StandInEnv.camera.setInfo("s3_bucket", "old-bucket");
        dev = StandInEnv.connectCamera(lib);
        AwsS3Activity a = open(AwsS3Activity.class, null);
        EditText bucket = a.findViewById(R.id.bucket_text);
        // The screen reads the camera's settings asynchronously; the old bucket appearing in the
        // field shows that loading is done.
        assertTrue(StandInEnv.waitFor(() -> bucket.getText().toString().equals("old-bucket"), 10000));
        bucket.setText("dashcam-clips");
        ((EditText) a.findViewById(R.id.access_key_text)).setText("AKID");
        ((EditText) a.findViewById(R.id.secret_access_key_text)).setText("s3cr3t");
        ((EditText) a.findViewById(R.id.sync_time_hour_text)).setText("2");
        ((EditText) a.findViewById(R.id.sync_time_min_text)).setText("5");
        // The confirm button is scrolled into view before it is tapped.
        scrollTo(a.findViewById(R.id.confirm_button));
        tap(a.findViewById(R.id.confirm_button));
        assertTrue(StandInEnv.waitFor(a::isFinishing, 10000));
        // 2 hours 5 minutes is kept as 2 × 60 + 5 = 125, so the camera stores the sync time in
        // minutes.
        assertEquals("dashcam-clips", StandInEnv.camera.getInfo("s3_bucket"));
        assertEquals("AKID", StandInEnv.camera.getInfo("s3_access_key"));
        assertEquals("125", StandInEnv.camera.getInfo("s3_sync_time"));
    }

    @Test
    public void s3SyncHourOutOfRangeIsRefused() throws Exception {
        StandInEnv.camera.setInfo("s3_bucket", "kept");
        dev = StandInEnv.connectCamera(lib);
        AwsS3Activity a = open(AwsS3Activity.class, null);
        EditText bucket = a.findViewById(R.id.bucket_text);
        assertTrue(StandInEnv.waitFor(() -> bucket.getText().toString().equals("kept"), 10000));
        bucket.setText("changed");
        ((EditText) a.findViewById(R.id.sync_time_hour_text)).setText("24");
        ((EditText) a.findViewById(R.id.sync_time_min_text)).setText("0");
        scrollTo(a.findViewById(R.id.confirm_button));
        // Hour 24 is refused with the hour message. The screen stays open and the camera still
        // holds kept, so nothing was written.
        tap(a.findViewById(R.id.confirm_button));
        assertTrue(StandInEnv.waitFor(() -> a.getString(R.string.s3_auth_time_hour_info).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(a.isFinishing());
        assertEquals("kept", StandInEnv.camera.getInfo("s3_bucket"));
    }

    @Test
    public void s3SyncMinuteSixtyIsRefused() throws Exception {
        StandInEnv.camera.setInfo("s3_bucket", "kept");
        dev = StandInEnv.connectCamera(lib);
        AwsS3Activity a = open(AwsS3Activity.class, null);
        EditText bucket = a.findViewById(R.id.bucket_text);
        assertTrue(StandInEnv.waitFor(() -> bucket.getText().toString().equals("kept"), 10000));
        bucket.setText("changed");
        ((EditText) a.findViewById(R.id.sync_time_hour_text)).setText("23");
        ((EditText) a.findViewById(R.id.sync_time_min_text)).setText("60");
        scrollTo(a.findViewById(R.id.confirm_button));
        // With a valid hour of 23, minute 60 fails the minute check instead, and again the camera
        // keeps its old bucket.
        tap(a.findViewById(R.id.confirm_button));
        assertTrue(StandInEnv.waitFor(() -> a.getString(R.string.s3_auth_time_min_info).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(a.isFinishing());
        assertEquals("kept", StandInEnv.camera.getInfo("s3_bucket"));
    }

    @Test
    public void simCardsPlansAreShownAndTheMainPlanIsOfferedForPurchase() throws Exception {
        signIn(500);
        dev = StandInEnv.connectCamera(lib);
        // The engine reads the camera's SIM card once connected.
        assertTrue(StandInEnv.waitFor(() -> !android.text.TextUtils.isEmpty(dev.simCardParamInfo.simCcid), 15000));
        // The ICCID the engine read must match the camera's own sim_ccid; it is also the key under
        // which the server's SIM and plans are added.
        String iccid = dev.simCardParamInfo.simCcid;
        assertEquals(StandInEnv.camera.getInfo("sim_ccid"), iccid);
        StandInEnv.server.addSim(iccid);
        long now = System.currentTimeMillis();
        // The flag is true for the main plan, which runs from a day ago to 20 days ahead. The
        // add-on ran from 60 to 30 days ago, so it falls on the earlier side of the divider.
        StandInEnv.server.addBoughtPlan(iccid, true, 7, "Main 2GB", 1, 2048, 30, now - 86400000L, now + 20 * 86400000L);
        StandInEnv.server.addBoughtPlan(iccid, false, 8, "Add-on 1GB", 2, 1024, 10, now - 60 * 86400000L, now - 30 * 86400000L);
        // The plan detail: this month's plan, the divider, the earlier one.
        Activity detail = open(SimRatePlanDetailActivity.class, null);
        // The pull-to-refresh wrapper hands out its inner ListView, which may carry header and
        // footer views.
        ListView rows = ((PullToRefreshListView) detail.findViewById(R.id.cur_month_flow)).getRefreshableView();
        // Header and footer views are subtracted so that only data rows count: current plan,
        // divider and earlier plan make 3.
        assertTrue(StandInEnv.waitFor(() -> rows.getAdapter() != null
                && rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 3, 10000));
        // The first data row sits just after the headers; it is built through the adapter's
        // getView, not read from the screen.
        View first = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // The description is formatted with 30.0, matching the 30 given to the main plan when it
        // was added.
        assertEquals(detail.getString(R.string.sim_rateplan_detail_main_description, 30.0),
                ((TextView) first.findViewById(R.id.rateplan_description)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_empty).getVisibility());
        // The purchase page offers the main plan; two months cost twice its price.
        SimFlowBusinessActivity buy = open(SimFlowBusinessActivity.class, null);
        GridView plans = buy.findViewById(R.id.rateplan_grid);
        // Only the main plan is offered for purchase, so the grid holds one item.
        assertTrue(StandInEnv.waitFor(() -> plans.getAdapter().getCount() == 1, 10000));
        // One tap raises the months from one to two: 2 × ¥30.00 = ¥60.00, both shown as text and
        // held in toPaidPrice.
        tap(buy.findViewById(R.id.buy_month_add));
        assertEquals("¥60.00", text(buy, R.id.purchase_total_price));
        // compareTo is used because BigDecimal.equals also compares scale, which would make 60.00
        // and 60.0 differ.
        assertEquals(0, buy.toPaidPrice.compareTo(new java.math.BigDecimal("60.00")));
    }

    @Test
    public void simWithoutPlansSaysSo() throws Exception {
        signIn(0);
        dev = StandInEnv.connectCamera(lib);
        assertTrue(StandInEnv.waitFor(() -> !android.text.TextUtils.isEmpty(dev.simCardParamInfo.simCcid), 15000));
        // The server knows the SIM but holds no plans for it, so the empty text must become
        // visible.
        StandInEnv.server.addSim(dev.simCardParamInfo.simCcid);
        Activity detail = open(SimRatePlanDetailActivity.class, null);
        assertTrue(StandInEnv.waitFor(() -> detail.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void parkingPictureTheCameraNotedIsShownWithItsAlarm() throws Exception {
        // The picture name carries the current time in the form yyyyMMddHHmmss.
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        StandInEnv.camera.addParkingEvent(0x0D, time, "A_" + time + ".jpg");
        AtomicReference<VPushMsg> pushed = new AtomicReference<>();
        IMsgObserver observer = (what, obj) -> {
            // Keeps the last pushed message for the checks below.
            pushed.set((VPushMsg) obj);
            return false;
        };
        // The observer is registered before the camera connects, so a push sent during connection
        // is not missed.
        com.bririrex.app.sdk.bz.push.service.VPushService.getInstance().register(917507, observer);
        dev = StandInEnv.connectCamera(lib);
        assertTrue(StandInEnv.waitFor(() -> pushed.get() != null, 15000));
        // The camera's parking event count dropping to 0 shows that the app has taken the event
        // off the camera.
        assertTrue(StandInEnv.waitFor(() -> StandInEnv.camera.getParkingEventCount() == 0, 15000));
        // The alarm is in the message list; a tap on it opens its detail.
        Activity msgs = open(PushMulitMsgNewShowActivity.class, null);
        ListView list = msgs.findViewById(R.id.plain_list);
        assertTrue(StandInEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        // Idling lays the list out, so its first row exists as a child view.
        ShadowLooper.idleMainLooper();
        View row = list.getChildAt(0);
        // The row's first text must end in two spaces followed by the camera alarm theme.
        assertTrue(AppStart.texts(row).get(0).endsWith("  " + msgs.getString(R.string.camera_alarm_msg_theme)));
        tapRow(list, 0);
        Intent intent = Shadows.shadowOf(msgs).getNextStartedActivity();
        assertEquals(CameraAlarmDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail intent carries the same message, matched by msgId, as a Serializable extra.
        assertEquals(pushed.get().msgId, ((VPushMsg) intent.getSerializableExtra("extra_vPushMsg")).msgId);
        Activity a = open(CameraAlarmDetailActivity.class, intent);
        // The camera's picture, cut to the thumbnail's size (the placeholder is smaller).
        ImageView picture = a.findViewById(R.id.remote_picture_iv);
        // The placeholder is smaller than capture_thumb_width, so a bitmap of exactly that width
        // shows that the camera's picture has replaced it.
        int side = a.getResources().getDimensionPixelSize(R.dimen.capture_thumb_width);
        assertTrue(StandInEnv.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == side, 15000));
    }

    @Test
    public void remoteEventsOfTheCameraAreListedNewestFirst() throws Exception {
        signIn(0);
        dev = StandInEnv.connectCamera(lib);
        StandInEnv.joinWifi("HomeNet", "11:22:33:44:55:66");
        // Registers the camera's uuid with the server for remote events; the events go on that
        // record.
        StandinServer.VodDev vod = StandInEnv.server.addVodDev(dev.devUuid, "cid1", 1);
        long now = System.currentTimeMillis();
        // Type 4 is an hour old and type 5 a minute old, so newest first puts type 5 at the top,
        // and it shows as the remote collision text.
        vod.events.add(Json.obj("eventType", 4, "time", now - 3600000L));
        vod.events.add(Json.obj("eventType", 5, "time", now - 60000L));
        Activity a = open(DevRemoteEventDetailShowActivity.class, null);
        ListView list = a.findViewById(R.id.data_lv);
        assertTrue(StandInEnv.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2, 10000));
        View newest = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(a.getString(R.string.g4_dev_event_remote_collision),
                ((TextView) newest.findViewById(R.id.event_description)).getText().toString());
    }

    @Test
    public void plateHandlerPicksProvinceAndLetter() throws Exception {
        // A plain Activity hosts the handler; dev is null here, so open passes no intent.
        Activity host = open(Activity.class, null);
        PlateNumberHandler plate = new PlateNumberHandler(host);
        AtomicReference<String> picked = new AtomicReference<>();
        // Setting the callback reports the current text at once: a two-character value, read here
        // before the picker is shown.
        plate.setOnSelectTextChangeCallBack(o -> {
            picked.set((String) o);
            return null;
        });
        String first = picked.get();
        assertEquals(2, first.length());
        plate.show();
        // The picker is a PopupWindow, whose content is found through the application shadow's
        // latest popup.
        View root = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView names = root.findViewById(R.id.short_name_gridview);
        GridView letters = root.findViewById(R.id.city_letter_gridview);
        // The grids fill in only after layout, so the test waits until the needed positions exist.
        assertTrue(StandInEnv.waitFor(() -> names.getChildCount() > 1 && letters.getChildCount() > 2, 5000));
        tap(names.getChildAt(1));
        tap(letters.getChildAt(2));
        // The picked text is the name at position 1 joined with the letter at position 2;
        // select_text shows the same value.
        assertEquals(names.getAdapter().getItem(1) + "" + letters.getAdapter().getItem(2), picked.get());
        assertEquals(picked.get(), ((TextView) root.findViewById(R.id.select_text)).getText().toString());
    }

    @Test
    public void carTypeListReturnsThePickedSeries() throws Exception {
        // The engine's start-up fetch of the brands ends first, so it can't bring back a shorter list.
        assertTrue(StandInEnv.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "update_car_brands".equals(t.getName())), 10000));
        StandInEnv.server.addCarBrand("Audi", "A", null, "A4", "A6");
        StandInEnv.server.addCarBrand("BMW", "B", null, "X3");
        // Brands C to Z, one each, together with Audi and BMW give one brand for every letter A to
        // Z, 26 in all.
        for (char c = 'C'; c <= 'Z'; c++) {
            StandInEnv.server.addCarBrand("Brand " + c, String.valueOf(c), null, c + "1");
        }
        // Pulls the brands from the server into the app; 0 means success.
        assertEquals(0, lib.reportMgr.updateCarBrandsFromServer());
        Activity a = open(CarTypeSelectedActivity.class, null);
        ExpandableListView list = a.findViewById(R.id.expandablelistview);
        int audi = -1;
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if ("Audi".equals(((CarBrand) list.getExpandableListAdapter().getGroup(i)).name)) {
                audi = i;
            }
        }
        assertTrue(audi >= 0);
        // A touch on the side bar's T jumps the list to the first T brand.
        assertTrue(StandInEnv.waitFor(() -> list.getExpandableListAdapter().getGroupCount() >= 26, 10000));
        int firstT = -1;
        // Walking down from the end and overwriting on each match leaves the smallest index whose
        // preName is T.
        for (int i = list.getExpandableListAdapter().getGroupCount() - 1; i >= 0; i--) {
            if ("T".equals(((CarBrand) list.getExpandableListAdapter().getGroup(i)).preName)) {
                firstT = i;
            }
        }
        View side = a.findViewById(R.id.sideBar);
        long t = android.os.SystemClock.uptimeMillis();
        // The side bar is split into 27 equal slots with A in slot 0, so y at 19.5/27 of its
        // height is the middle of slot 19, which is T.
        side.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, side.getHeight() * 19.5f / 27, 0));
        // The touch shows the letter in the dialog view at once; idling then lets the list scroll
        // to the first T brand.
        assertEquals("T", ((TextView) a.findViewById(R.id.dialog)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals(firstT, list.getFirstVisiblePosition());
        side.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, side.getHeight() * 19.5f / 27, 0));
        // Back at A, the user opens the brand and taps its second series.
        side.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_DOWN, 5, side.getHeight() * 0.5f / 27, 0));
        // 0.5/27 of the height is the middle of slot 0, the letter A, which takes the list back to
        // the start.
        side.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, 5, side.getHeight() * 0.5f / 27, 0));
        ShadowLooper.idleMainLooper();
        // Tapping the group row expands Audi, and its children then take the flat positions after
        // it.
        tapRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(audi)));
        ShadowLooper.idleMainLooper();
        // Child 1 of Audi is A6, the second series given, after A4.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(audi, 1));
        tapRow(list, flat);
        // Picking a series finishes the screen with RESULT_OK and returns the series as a
        // Parcelable extra.
        assertTrue(a.isFinishing());
        CarSeries s = Shadows.shadowOf(a).getResultIntent().getParcelableExtra(CarTypeSelectedActivity.EXTRA_CAR_SERIES);
        assertEquals("A6", s.name);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
    }

    @Test
    public void cityListReturnsThePickedCity() throws Exception {
        // Both cities go under Guangdong in this order, so row 1 is Guangzhou.
        StandInEnv.server.addCity("Guangdong", "Shenzhen", "GD_SZ", 6, 0);
        StandInEnv.server.addCity("Guangdong", "Guangzhou", "GD_GZ", 6, 0);
        ReportProvince gd = new ReportProvince();
        gd.province = "Guangdong";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CityListActivity.class)
                .putExtra(CityListActivity.EXTRA_PROVINCE_DATA, gd);
        // The screen lists the cities of the province carried in the intent.
        Activity a = open(CityListActivity.class, intent);
        ListView list = a.findViewById(R.id.city_listview);
        assertTrue(StandInEnv.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        tapRow(list, 1);
        ReportCity city = Shadows.shadowOf(a).getResultIntent().getParcelableExtra(CityListActivity.EXTRA_CITY_DATA);
        assertEquals("Guangzhou", city.cityname);
        assertEquals("GD_GZ", city.citycode);
        // The picked city comes back as the result extra, and the screen finishes.
        assertTrue(a.isFinishing());
    }

    @Test
    public void captionPickedFromTheServersIsReturnedOnSave() throws Exception {
        // The server's captions are offered by the community build, in Chinese, in China.
        GlobalConfig.appMode = GlobalConfig.APP_MODE.BelteTix;
        GlobalConfig.IS_ABROAD_PHONE = false;
        lib.configMgr.setCurLocal(Locale.SIMPLIFIED_CHINESE);
        StandInEnv.joinWifi("HomeNet", "11:22:33:44:55:66");
        StandInEnv.server.addSubtitle("一路向西", "Heading west");
        StandInEnv.server.addSubtitle("海边日落", "Sunset by the sea");
        // The intent carries the current caption in both languages, under cn and en; the picked
        // caption replaces it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubtitlesActivity.class).putExtra("cn", "旧").putExtra("en", "old");
        SubtitlesActivity a = open(SubtitlesActivity.class, intent);
        ListView list = a.findViewById(R.id.list_subtitles);
        assertTrue(StandInEnv.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        tapRow(list, 1);
        // The save item is passed straight to onOptionsItemSelected, so no menu needs to be
        // inflated.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));
        Intent result = Shadows.shadowOf(a).getResultIntent();
        // The result flags that a caption is set and carries both languages of the picked server
        // caption.
        assertTrue(result.getBooleanExtra("hasSubtitle", false));
        assertEquals("海边日落", result.getStringExtra("cn"));
        assertEquals("Sunset by the sea", result.getStringExtra("en"));
    }

    @Test
    public void emojiIsInsertedIntoTheTextAndReturned() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmojiconEditTextActivity.class)
                .putExtra(EmojiconEditTextActivity.EXTRA_SPANNABLE, "Nice road ")
                .putExtra(EmojiconEditTextActivity.EXTRA_OPEN_FACE, true);
        // EXTRA_OPEN_FACE opens the emoji panel at once, and EXTRA_SPANNABLE seeds the text with
        // "Nice road " and its trailing space.
        EmojiconEditTextActivity a = open(EmojiconEditTextActivity.class, intent);
        // The first child of the emoji pager is its first page, a grid of emoji.
        GridView emojis = (GridView) ((android.view.ViewGroup) a.findViewById(R.id.emojis_pager)).getChildAt(0);
        tapRow(emojis, 0);
        // Item 0 is inserted after the seeded text as the surrogate pair of code point 1f600.
        assertEquals("Nice road \uD83D\uDE00", a.emojiconEt.getText().toString());
        tap(a.findViewById(R.id.emojicon_submit));
        Intent result = Shadows.shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra(EmojiconEditTextActivity.EXTRA_SUBMIT, false));
        // On submit, the emoji is written into the returned text as its hex code point between [e]
        // and [/e] markers.
        assertEquals("Nice road [e]1f600[/e]", result.getStringExtra(EmojiconEditTextActivity.EXTRA_SPANNABLE));
    }
}
