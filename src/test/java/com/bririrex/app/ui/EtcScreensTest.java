package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.sdk.StandInEnv.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCChangeInfo;
import com.bririrex.app.ui.activity.ETCCarInformationActivity;
import com.bririrex.app.ui.activity.ETCOBUInformationActivity;
import com.bririrex.app.ui.activity.ETCOBUStatusActivity;
import com.bririrex.app.ui.activity.ETCTradeRecordDetailActivity;
import com.bririrex.app.ui.activity.ETCTradeRecordListActivity;
import com.bririrex.app.ui.activity.ETCTransactionFailureActivity;
import com.bririrex.app.ui.activity.ETCTransactionFailureListActivity;
import com.bririrex.app.ui.activity.ETCTransactionFailureSubmitActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SlideETCActivity;
import com.bririrex.app.ui.fragment.SlideETCFragment;
import com.bririrex.app.ui.util.ETCUtils;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.bririrex.app.ui.widget.switcher.Switch;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * The ETC toll unit's screens against the stand-in camera with its unit plugged in (bound to this
 * phone): the ETC tab and screen (status, card, voice), the unit's information, the toll list
 * (pulled for more) with a toll's details, the failed trades and their submission; and a camera
 * without a unit.
 */
@RunWith(RobolectricTestRunner.class)
public class EtcScreensTest {
    /**
     * Timeout in milliseconds for every poll in these tests, 10 s.
     */
    private static final long T = 10000;
    private AppLib lib;
    /**
     * Set by each test through connectCamera before any screen is opened with a null intent,
     * because open builds its default intent from it.
     */
    private Device dev;

    @Before
    public void setUp() {
        lib = StandInEnv.startEngine();
        // As SplashActivity leaves it once the engine is up.
        VApplication.getApplication().isInited = true;
        // The camera counts as bound to this phone when its default_user equals the phone's IMEI;
        // the refusal test clears it before connecting.
        StandInEnv.camera.setSetting("default_user", lib.phoneMgr.getImei());
        // On by default; the no-unit test switches it off before connecting, so dev.withETC comes
        // out false.
        StandInEnv.camera.setEtcAttached(true);
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
    }

    /** Starts the screen by the intent, or as the ETC tab does: the device's uuid and bssid as extras. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // A null intent falls back to devIntent, which reads the dev field, so dev must already be
        // connected.
        return StandInEnv.open(screen, intent != null ? intent : StandInEnv.devIntent(screen, dev));
    }

    private <T extends Activity> T openNext(Activity from, Class<T> screen) {
        // Takes the intent the previous screen tried to start, so the screen under test opens with
        // the same extras the app put on it.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    private static String right(View root, int id) {
        // List items are compound views: the item is looked up by id, then its inner
        // tv_layout_item_right text view, whose text is returned.
        return ((TextView) root.findViewById(id).findViewById(R.id.tv_layout_item_right)).getText().toString();
    }

    private static boolean waitText(View root, int id, String text) throws InterruptedException {
        // Returns false rather than failing when the text does not appear within T, so callers
        // wrap it in assertTrue.
        return StandInEnv.waitFor(() -> text.equals(right(root, id)), T);
    }

    @Test
    public void etcTabShowsStatusAndCardAndTheCardScreenFollowsTheBalance() throws Exception {
        dev = StandInEnv.connectCamera(lib);
        assertTrue(dev.withETC);
        MainActivity main = open(MainActivity.class, new Intent(VApplication.getContext(), MainActivity.class));
        // Four pages with the unit attached; the no-unit test expects three for the same pager.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        SlideETCFragment tab = null;
        // Keeps the last SlideETCFragment among the attached fragments; if there is none, tab
        // stays null and getView throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            tab = f instanceof SlideETCFragment ? (SlideETCFragment) f : tab;
        }
        View v = tab.getView();
        // The tab strip's first child holds the tab buttons, and the one at index 2 is the ETC
        // tab.
        tap(((ViewGroup) main.tabs.getChildAt(0)).getChildAt(2)); // the ETC tab
        StandInEnv.frames(main, 1000); // its page slides in
        // Expected texts come from ETCUtils' own mapping of the codes, so the test does not depend
        // on the wording.
        assertTrue(waitText(v, R.id.liv_tamper, ETCUtils.getTamper(0)));
        assertTrue(waitText(v, R.id.liv_card_information, ETCUtils.getCardType(2)));
        tap(v.findViewById(R.id.liv_card_information));
        ETCCarInformationActivity card = openNext(main, ETCCarInformationActivity.class);
        TextView balance = card.findViewById(R.id.tv_stored_value_car_balance);
        // The balance is a digit string in the device model and is shown unchanged on the card
        // screen.
        String before = dev.mETCInfo.getBalance();
        assertEquals(before, balance.getText().toString());
        // A toll is paid; the refresh button reads the card anew.
        StandInEnv.camera.etcTrade(4401099, 1000);
        // The refresh button is the view with id common inside the card screen's custom action
        // bar.
        tap(card.getSupportActionBar().getCustomView().findViewById(R.id.common));
        assertTrue(StandInEnv.waitFor(() -> balance.getText().toString().equals(String.valueOf(Long.parseLong(before) - 1000)), T));
    }

    @Test
    public void etcScreenKeepsTheVoiceSetting() throws Exception {
        dev = StandInEnv.connectCamera(lib);
        SlideETCActivity a = open(SlideETCActivity.class, null);
        Switch voice = a.findViewById(R.id.switch_etc_voice_announcements);
        // The switch starts checked while the unit's sound value is 0, so checked maps to 0 and
        // unchecked to 1.
        assertTrue(StandInEnv.waitFor(voice::isChecked, T));
        tap(voice);
        // Waits for both the switch and the model, showing that the tap reached the unit and the
        // model was updated from it.
        assertTrue(StandInEnv.waitFor(() -> !voice.isChecked() && dev.mETCInfo.getSound() == 1, T));
        // The unit keeps it: read afresh.
        dev.mETCInfo.setSound(0);
        assertEquals(0, lib.devMgr.getEtcSound(dev).faultNo);
        assertEquals(1, dev.mETCInfo.getSound());
        // A successful change must leave the screen open.
        assertFalse(a.isFinishing());
        tap(voice);
        assertTrue(StandInEnv.waitFor(() -> voice.isChecked() && dev.mETCInfo.getSound() == 0, T));
    }

    @Test
    public void voiceSettingIsRefusedOnACameraNotBoundToThisPhone() throws Exception {
        // With an empty default_user the camera is bound to no phone, so the app refuses to change
        // its settings.
        StandInEnv.camera.setSetting("default_user", "");
        dev = StandInEnv.connectCamera(lib);
        SlideETCActivity a = open(SlideETCActivity.class, null);
        Switch voice = a.findViewById(R.id.switch_etc_voice_announcements);
        assertTrue(StandInEnv.waitFor(voice::isChecked, T));
        tap(voice);
        // Runs the posted work so that the refusal toast is shown and the switch is turned back
        // on.
        ShadowLooper.idleMainLooper();
        assertTrue(voice.isChecked());
        assertEquals(a.getString(R.string.device_setting_no_main_user_tip_text), ShadowToast.getTextOfLatestToast());
        // Reading the unit again shows that its sound value is still 0.
        assertEquals(0, lib.devMgr.getEtcSound(dev).faultNo);
        assertEquals(0, dev.mETCInfo.getSound());
    }

    @Test
    public void unitScreensShowItsInformationAndStatus() throws Exception {
        dev = StandInEnv.connectCamera(lib);
        View info = open(ETCOBUInformationActivity.class, null).getWindow().getDecorView();
        // Only the MAC is waited for; the other fields are read directly once it has appeared.
        assertTrue(waitText(info, R.id.liv_etc_mac_id, "A4C1380E52F7"));
        assertEquals("4401220600012345", right(info, R.id.liv_etc_sn));
        assertEquals("V2.1.7", right(info, R.id.liv_etc_version));
        assertEquals("H1.3", right(info, R.id.liv_etc_hardware_version));
        View status = open(ETCOBUStatusActivity.class, null).getWindow().getDecorView();
        assertTrue(waitText(status, R.id.liv_etc_issue_status, ETCUtils.getIssueStatus(1)));
        // remove_status 1: the unit in place, in its normal state.
        assertTrue(waitText(status, R.id.liv_tamper, ETCUtils.getTamperV2(1)));
    }

    @Test
    public void tollListLoadsMoreOnPullAndOpensATollsDetails() throws Exception {
        dev = StandInEnv.connectCamera(lib);
        ETCTradeRecordListActivity a = open(ETCTradeRecordListActivity.class, null);
        PullToRefreshListView ptr = a.findViewById(R.id.ptrlv_etc_transaction_record);
        ListView list = ptr.getRefreshableView();
        // The first page of tolls holds 20 rows.
        assertTrue(StandInEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20, T));
        // Pulled up: the next page, the last. The engine adds it to the shown list on its own
        // thread and the screen is told afterwards: the main looper (and its layout) waits until
        // the screen's task has ended.
        ptr.setRefreshing();
        // Polls by hand instead of with waitFor because two conditions must hold together: more
        // than 20 rows and no async task still running. It gives up at the deadline without
        // failing, and the asserts below then decide.
        long end = System.currentTimeMillis() + T;
        while ((list.getAdapter().getCount() <= 20 || !StandInEnv.asyncTasksEnded()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // After the last page the model's num reads -1, and the pull indicator must have stopped.
        assertTrue(StandInEnv.waitFor(() -> dev.mETCInfo.getNum() == -1 && !ptr.isRefreshing(), T));
        assertTrue(list.getAdapter().getCount() > 20);
        tapRow(list, 1);
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        // The detail screen is checked against the same toll the list put on the intent.
        ETCChangeInfo toll = (ETCChangeInfo) next.getSerializableExtra("etc_change_info");
        View detail = open(ETCTradeRecordDetailActivity.class, next).getWindow().getDecorView();
        assertEquals(toll.getTime(), right(detail, R.id.liv_etc_change_infomation_exit_time));
        assertEquals("44011902123456789012", right(detail, R.id.liv_etc_change_infomationcard_number));
        assertEquals(String.valueOf(toll.getStation()), right(detail, R.id.liv_etc_change_infomation_toll_station_number));
    }

    @Test
    public void failedTradesAreListedAndSubmitted() throws Exception {
        dev = StandInEnv.connectCamera(lib);
        ETCTransactionFailureActivity a = open(ETCTransactionFailureActivity.class, null);
        // The warning mark sits inside the feedback item and is visible while failures wait to be
        // sent.
        View warn = a.findViewById(R.id.etc_failure_feedback).findViewById(R.id.iv_layout_item_right_warn);
        // The unit's failure log, read when the camera connected.
        assertTrue(StandInEnv.waitFor(() -> warn.getVisibility() == View.VISIBLE, T));
        tap(a.findViewById(R.id.etc_failure_list));
        Activity failures = openNext(a, ETCTransactionFailureListActivity.class);
        ListView list = ((PullToRefreshListView) failures.findViewById(R.id.refreshListView)).getRefreshableView();
        // Two failures in the unit's log; the upload below must carry both.
        assertTrue(StandInEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, T));

        // Sent from the phone's home Wi-Fi.
        StandInEnv.joinWifi("HomeNet", "11:22:33:44:55:66");
        tap(a.findViewById(R.id.etc_failure_feedback));
        ETCTransactionFailureSubmitActivity submit = openNext(a, ETCTransactionFailureSubmitActivity.class);
        View send = submit.findViewById(R.id.tv_submit);
        assertTrue(send.isEnabled());
        // The number of logs the server has before the upload, so the new log is found at this
        // index.
        int sent = StandInEnv.server.getEtcErrorLogs().size();
        tap(send);
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        // Sending first asks for confirmation in a dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        // The submit button is disabled once the upload has finished.
        assertTrue(StandInEnv.waitFor(() -> !send.isEnabled(), T));
        assertEquals(sent + 1, StandInEnv.server.getEtcErrorLogs().size());
        Map<String, Object> log = StandInEnv.server.getEtcErrorLogs().get(sent);
        assertEquals("粤B12345", log.get("plateNo"));
        assertEquals(2, ((List<?>) log.get("errorLogs")).size());
        // The latest dialog is now the result dialog, which shows the upload-success text.
        assertEquals(a.getString(R.string.etc_v2_upload_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_text)).getText().toString());
        // Once the log is uploaded, the warning mark on the feedback item is hidden.
        assertTrue(StandInEnv.waitFor(() -> warn.getVisibility() == View.GONE, T));
    }

    @Test
    public void cameraWithoutAUnitHasNoEtcTabAndItsEtcScreenSaysSo() throws Exception {
        StandInEnv.camera.setEtcAttached(false);
        dev = StandInEnv.connectCamera(lib);
        assertFalse(dev.withETC);
        MainActivity main = open(MainActivity.class, new Intent(VApplication.getContext(), MainActivity.class));
        // Without the unit the pager has three pages, one fewer than the ETC tab test's four.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        SlideETCActivity a = open(SlideETCActivity.class, null);
        // The unit's three fetches fail, then the wait dialog's time runs out.
        assertTrue(StandInEnv.waitFor(StandInEnv::asyncTasksEnded, T));
        // Advances the main looper by 10 s of virtual time so the wait dialog's timeout fires and
        // closes the screen.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
