package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.open;
import static com.bririrex.app.sdk.StandInEnv.scrollTo;
import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.sdk.StandInEnv.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.SettingAppStorageFragment;
import com.bririrex.app.ui.fragment.SettingAppTrafficFragment;

import org.achartengine.GraphicalView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.ui.activity.FeedBackActivity;
import com.bririrex.app.ui.activity.GoldWebActivity;
import com.bririrex.app.ui.activity.SlideAboutActivity;
import com.bririrex.app.ui.activity.SlideFeedbackActivity;
import com.bririrex.app.ui.activity.SlideHelpActivity;
import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.bririrex.app.ui.activity.WebActivity;
import android.webkit.WebView;
import org.robolectric.shadows.ShadowToast;
import standin.server.StandinServer;
import com.bririrex.app.sdk.bz.feedback.service.FeedBackService;
import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.Calendar;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import android.net.Uri;
import com.bririrex.app.ui.activity.SlideLogShareActivity;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.assertNull;
import java.util.List;
import java.util.Map;
import com.bririrex.app.ui.widget.switcher.Switch;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app settings, feedback, about, help, web and log-sharing screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsScreensTest {
    private AppLib lib;

    @Before
    public void setUp() {
        lib = StandInEnv.startScreens();
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
        GlobalConfig.appMode = GlobalConfig.APP_MODE.Volvo_PekSunny;
    }

    /** Opens a row of the settings list as a user taps it and waits for its page. */
    static AbsFragment openRow(SlideSettingActivity a, int row) {
        tap(a.findViewById(row));
        ShadowLooper.idleMainLooper();
        return (AbsFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void storagePageChartsTheAlbumAndRefusesATooSmallReserve() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StorageMgr.permissions);
        VImage img = new VImage();
        img.name = "photo.jpg";
        img.localUrl = StorageMgr.TRUNK_PATH_ROOT + "image/" + img.name;
        img.fileSize = 1000;
        lib.localResMgr.imageDao.insert(img);
        SlideSettingActivity a = open(SlideSettingActivity.class, null);
        AbsFragment page = openRow(a, R.id.storage_settting_layout);
        assertTrue(page instanceof SettingAppStorageFragment);
        View v = page.getView();
        TextView pic = v.findViewById(R.id.pic_promp);
        assertTrue(StandInEnv.waitFor(() -> pic.getText().length() > 0, 10000));
        assertTrue(pic.getText().toString(), pic.getText().toString().startsWith("1 pictures"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.pic_clean).getVisibility());
        assertTrue(((ViewGroup) v.findViewById(R.id.local_store_chart)).getChildAt(0) instanceof GraphicalView);

        long kept = lib.configMgr.config.appStorageSize;
        EditText need = v.findViewById(R.id.storage_need_et);
        View save = a.getSupportActionBar().getCustomView().findViewById(R.id.common_text);
        need.setText("10");
        tap(save);
        assertEquals(kept, lib.configMgr.config.appStorageSize);
        assertEquals(a.getString(R.string.storage_exp_doorsill_undersize_error, 50),
                ((TextView) v.findViewById(R.id.doorsill_hint)).getText().toString());
        need.setText("300");
        tap(save);
        assertEquals(300, lib.configMgr.config.appStorageSize);
    }

    @Test
    public void trafficPageOpensFromItsRow() {
        SlideSettingActivity a = open(SlideSettingActivity.class, null);
        AbsFragment page = openRow(a, R.id.traffic_settting_layout);
        assertTrue(page instanceof SettingAppTrafficFragment);
        assertEquals(a.getString(R.string.setting_title_app_traffic), page.getTitle());
    }

    @Test
    public void languagePickedIsAppliedAndKeptAcrossARestart() {
        SlideSettingActivity a = open(SlideSettingActivity.class, null);
        ListView list = openRow(a, R.id.language_settting_layout).getView().findViewById(R.id.setting_app_list);
        ArrayList<LanguageMgr.LocaleInfo> infos = LanguageMgr.getSupportLanInfo(null);
        Collections.sort(infos);
        int pick = 0;
        while (infos.get(pick).getLocale().equals(lib.configMgr.getCurLocale())) {
            pick++;
        }
        Locale chosen = infos.get(pick).getLocale();
        tapRow(list, pick);
        assertEquals(chosen, lib.configMgr.getCurLocale());
        assertEquals(chosen.getLanguage(), a.getResources().getConfiguration().locale.getLanguage());

        StandInEnv.stopEngine();
        lib = StandInEnv.startScreens();
        assertEquals(chosen, lib.configMgr.getCurLocale());
    }

    @Test
    public void optionSwitchedOnSettingsIsKeptAcrossARestart() {
        SlideSettingActivity a = open(SlideSettingActivity.class, null);
        Switch autoDown = a.findViewById(R.id.autodown_onwifi_switch);
        boolean was = lib.configMgr.config.isAutoDownFileOnWifi;
        assertEquals(was, autoDown.isChecked());
        tap(autoDown);
        assertEquals(!was, lib.configMgr.config.isAutoDownFileOnWifi);

        StandInEnv.stopEngine();
        lib = StandInEnv.startScreens();
        assertEquals(!was, lib.configMgr.config.isAutoDownFileOnWifi);
        Switch again = open(SlideSettingActivity.class, null).findViewById(R.id.autodown_onwifi_switch);
        assertEquals(!was, again.isChecked());
    }

    /** Signs a new account in and opens the feedback screen with the text typed. */
    private SlideFeedbackActivity feedback(String text) {
        StandinServer.Account acc = StandInEnv.server.addAccount("fb" + System.nanoTime(), "secret", "Driver");
        assertEquals(0, lib.userMgr.logon(acc.loginName, "secret"));
        SlideFeedbackActivity a = open(SlideFeedbackActivity.class, null);
        ((EditText) a.findViewById(R.id.content_edit_area_edit)).setText(text);
        return a;
    }

    @Test
    public void feedbackTextReachesTheServer() throws Exception {
        int before = StandInEnv.server.getFeedbacks().size();
        SlideFeedbackActivity a = feedback("Night video is too dark");
        tap(a.findViewById(R.id.commit_btn));
        assertTrue(StandInEnv.waitFor(a::isFinishing, 10000));
        List<Map<String, Object>> fbs = StandInEnv.server.getFeedbacks();
        assertEquals(before + 1, fbs.size());
        assertEquals("Night video is too dark", fbs.get(before).get("des"));
        assertEquals(a.getString(R.string.user_feedback_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackWithLogsTickedUploadsTheTextAndTheLogs() throws Exception {
        int before = StandInEnv.server.getUploadedLogs().size();
        SlideFeedbackActivity a = feedback("Recording stops");
        tap(a.findViewById(R.id.log_check_layout));
        tap(a.findViewById(R.id.commit_btn));
        assertTrue(StandInEnv.waitFor(a::isFinishing, 30000));
        assertEquals(before + 1, StandInEnv.server.getUploadedLogs().size());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(StandInEnv.server.getUploadedLogs().get(before)));
        ZipEntry e = zip.getNextEntry();
        while (!e.getName().equals(FeedBackService.USER_FILE_NAME)) {
            e = zip.getNextEntry();
        }
        assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("Recording stops"));
    }

    @Test
    public void blankFeedbackIsRefused() throws Exception {
        int before = StandInEnv.server.getFeedbacks().size();
        SlideFeedbackActivity a = feedback("  \n ");
        tap(a.findViewById(R.id.commit_btn));
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.comm_msg_input_cannot_blank), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(before, StandInEnv.server.getFeedbacks().size());
    }

    @Test
    public void aboutShowsTheVersionAndOpensFeedbackAndTheTreatyPage() {
        // The feedback row is for the builds other than this Volvo one, which hides it.
        GlobalConfig.appMode = GlobalConfig.APP_MODE.BelteTix;
        SlideAboutActivity a = open(SlideAboutActivity.class, null);
        String shown = ((TextView) a.findViewById(R.id.app_version_text)).getText().toString();
        String ver = lib.appVer;
        int dot = ver.lastIndexOf('.');
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100);
        assertEquals("\uff1a" + ver.substring(0, dot + 1) + year + ver.substring(dot + 1), shown);

        tap(a.findViewById(R.id.feedback_layout));
        assertEquals(FeedBackActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        StandInEnv.joinWifi("HomeNet", "11:22:33:44:55:66");
        scrollTo(a.findViewById(R.id.app_treaty_text));
        tap(a.findViewById(R.id.app_treaty_text));
        ShadowLooper.idleMainLooper();
        Intent web = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(a.getString(R.string.app_treaty_address_url), web.getStringExtra("web_url"));
    }

    @Test
    public void helpOpensTheHelpPageWhichTheWebScreenLoads() throws Exception {
        SlideHelpActivity a = open(SlideHelpActivity.class, null);
        tap(a.findViewById(R.id.help_instructions));
        Intent web = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.app_help_address_url), web.getStringExtra("web_url"));

        assertEquals(a.getString(R.string.app_help_address_url), loadedUrl(WebActivity.class, web));
    }

    /** The address the web screen started by the intent loads, on the phone's home Wi-Fi. */
    private static String loadedUrl(Class<? extends WebActivity> cls, Intent intent) throws Exception {
        StandInEnv.joinWifi("HomeNet", "11:22:33:44:55:66");
        WebActivity w = open(cls, intent);
        WebView view = (WebView) ((ViewGroup) w.findViewById(R.id.parentLayout)).getChildAt(0);
        assertTrue(StandInEnv.waitFor(() -> Shadows.shadowOf(view).getLastLoadedUrl() != null, 20000));
        return Shadows.shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void goldShopPageLoadsWithTheBuyersAccountInItsAddress() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoldWebActivity.class);
        intent.putExtra("web_url", StandInEnv.server.getUrl() + "/appweb/shopping/index.html");
        intent.putExtra("userId", 7L);
        intent.putExtra("level", 3);
        intent.putExtra("gold", 120);
        intent.putExtra("coupon", 2);
        assertEquals(StandInEnv.server.getUrl() + "/appweb/shopping/index.html?userId=7&level=3&gold=120&coupon=2",
                loadedUrl(GoldWebActivity.class, intent));
    }

    /** Taps share on the log screen and agrees in the consent dialog. */
    private static SlideLogShareActivity shareLogs() {
        SlideLogShareActivity a = open(SlideLogShareActivity.class, null);
        tap(a.findViewById(R.id.commit_btn));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        return a;
    }

    @Test
    public void logSharingHandsTheAppAndCameraLogsToTheShareSheet() throws Exception {
        File appLog = new File(StorageMgr.CACHE_PATH_LOG, "app_1.log");
        appLog.getParentFile().mkdirs();
        Files.write(appLog.toPath(), "app started".getBytes("UTF-8"));
        StandInEnv.connectCamera(lib);
        assertTrue(StandInEnv.waitFor(() -> lib.devMgr.getCurConnectDev() != null && lib.devMgr.getCurConnectDev().isConnected, 20000));
        SlideLogShareActivity a = shareLogs();
        assertTrue(StandInEnv.waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null, 20000));
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File zip = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertTrue(names.toString(), names.contains("android/app_1.log"));
        // The camera's own log, fetched from the stand-in camera.
        assertTrue(names.toString(), names.stream().anyMatch(n -> !n.startsWith("android/") && n.endsWith(".log")));
    }

    @Test
    public void logSharingWithoutACameraShowsTheFailure() {
        SlideLogShareActivity a = shareLogs();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.mine_setting_dialog_tip_capture_log_fail_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
    }
}
