/*
 * Drives the firmware update screens under Robolectric against a running engine. setUp starts the
 * engine and waits for its version check to end. It then fakes a Wi-Fi scan listing the camera's
 * SSID and BSSID, connects the camera and registers an eDog update. Each test seeds the server
 * with a firmware entry for dev.model, opens screens with StandInEnv.open, taps views and polls
 * with StandInEnv.waitFor until the UI or the update manager reaches the expected state. Intents
 * captured from one screen open the next, so a test follows the path a user's taps would.
 */
package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.firmware;
import static com.bririrex.app.sdk.StandInEnv.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.ui.activity.SlideAboutActivity;
import com.bririrex.app.ui.activity.UpdateActivity;
import com.bririrex.app.ui.activity.UpdateHelpActivity;
import com.bririrex.app.ui.activity.UpdateWarnActivity;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Firmware update through the real screens: the about screen's version check asks the stand-in
 * server about the connected stand-in camera, the update screen downloads, checks and uploads the
 * package through the engine's update manager, and the warning and help screens.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {
    /**
     * The Wi-Fi scan results and the scan broadcast in setUp both go through this application's
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppLib lib;
    private UpdateMgr um;
    private Device dev;

    @Before
    public void setUp() throws Exception {
        StandInEnv.catchCrashes();
        lib = StandInEnv.startEngine();
        VApplication.getApplication().isInited = true;
        um = lib.updateMgr;
        // Waits up to 20 s for any version check already under way in the update manager, so the
        // checks the tests trigger start from an idle manager.
        assertTrue(StandInEnv.waitFor(() -> !um.isCheckVersion, 20000));
        // The camera is in range and connected.
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = (String) StandInEnv.camera.getInfo("ssid");
        hotspot.BSSID = (String) StandInEnv.camera.getInfo("bssid");
        // Only the camera's hotspot is in the scan results, and the SCAN_RESULTS_AVAILABLE
        // broadcast that follows announces them before the camera is connected.
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(hotspot));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        dev = StandInEnv.connectCamera(lib);
        // connectCamera returns a device whose link may not be up yet, hence the wait on
        // isConnected.
        assertTrue(StandInEnv.waitFor(() -> dev.isConnected, 20000));
        // Every test starts with an eDog entry for the device's eDog model and version, besides
        // any firmware entry the test adds for dev.model.
        StandInEnv.server.addUpdate(dev.eDogModel, dev.eDogVersion, "edog_ui.bin", firmware(1000, 1));
    }

    @After
    public void tearDown() {
        // Undoes the StandInEnv state set up here before the next test's setUp starts the engine
        // again.
        StandInEnv.tearDown();
    }

    @Test
    public void newerFirmwareIsOfferedDownloadedCheckedAndUploadedWithProgress() throws Exception {
        byte[] fw = firmware(300000, 7);
        StandInEnv.server.addUpdate(dev.model, "v3.3.0.0", "fw_ui.bin", fw);
        SlideAboutActivity about = StandInEnv.open(SlideAboutActivity.class, null);
        tap(about.findViewById(R.id.version_check_layout));

        // The app tells the user and offers the update.
        Dialog offer = waitForDialog(about.getString(R.string.about_goto_update));
        tap(offer.findViewById(R.id.confirm_btn));
        // The about screen must start UpdateActivity within 20 s with update mode 1 and the
        // connected device's uuid, and that same intent opens the update screen.
        Intent intent = StandInEnv.started(about, UpdateActivity.class, 20000);
        assertEquals(1, intent.getIntExtra("extra_update_mode", -1));
        assertEquals(dev.devUuid, intent.getStringExtra("extra_uuid"));

        UpdateActivity update = StandInEnv.open(UpdateActivity.class, intent);
        tap(update.findViewById(R.id.update_start_btn));
        TextView status = update.findViewById(R.id.update_status_text);
        // A single 60 s wait covers download, check and upload, ending when the status reads
        // update_lable_dev_done; then the bar and the percent text must both show 100.
        assertTrue(StandInEnv.waitFor(() -> status.getText().toString()
                .equals(update.getString(R.string.update_lable_dev_done)), 60000));
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.update_progress)).getProgress());
        assertEquals("100%", ((TextView) update.findViewById(R.id.update_percent_text)).getText().toString());
        // Byte equality at both ends: the file at the update info's localFilePath holds what the
        // server gave, and the camera's firmware folder holds the same bytes under the name passed
        // to addUpdate.
        assertArrayEquals(fw, Files.readAllBytes(new File(um.getDevUpdateInfo(dev).localFilePath).toPath()));
        assertArrayEquals(fw, Files.readAllBytes(new File(new File(StandInEnv.camera.getFolder(), "firmware"), "fw_ui.bin").toPath()));
    }

    @Test
    public void nothingNewerSaysTheFirmwareIsCurrent() throws Exception {
        // The entry carries dev.version itself, so the newest version on offer equals the camera's
        // and is not newer.
        StandInEnv.server.addUpdate(dev.model, dev.version, "fw_same.bin", firmware(1000, 2));
        SlideAboutActivity about = StandInEnv.open(SlideAboutActivity.class, null);
        tap(about.findViewById(R.id.version_check_layout));
        String newest = about.getString(R.string.about_con_version_newest);
        // The newest message passes either as the latest toast or as the info_text of a showing
        // dialog; text gives null for a dialog without that view, which never equals the message.
        assertTrue(StandInEnv.waitFor(() -> newest.equals(ShadowToast.getTextOfLatestToast())
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && newest.equals(text(ShadowDialog.getLatestDialog(), R.id.info_text))), 30000));
    }

    @Test
    public void failedDownloadLeadsToItsHelpSection() throws Exception {
        StandInEnv.server.addUpdate(dev.model, "v3.4.0.0", "fw_broken_ui.bin", firmware(200000, 3));
        // The version entry stays valid but its file, addressed as fw/ plus the name given to
        // addUpdate, is set broken, so the failure comes in the download step.
        StandInEnv.server.setFileBroken("fw/fw_broken_ui.bin", true);
        // Runs the version check directly instead of through the about screen and waits for it to
        // end with update info for dev, so the update screen opens with that info known.
        um.asynUpdateAllUpdateVerInfo();
        assertTrue(StandInEnv.waitFor(() -> !um.isCheckVersion && um.getDevUpdateInfo(dev) != null, 20000));
        // Mode 1 is the value the about screen's intent carried in the first test.
        Intent intent = StandInEnv.devIntent(UpdateActivity.class, dev).putExtra("extra_update_mode", 1);
        UpdateActivity update = StandInEnv.open(UpdateActivity.class, intent);
        tap(update.findViewById(R.id.update_start_btn));
        TextView help = update.findViewById(R.id.update_help_text);
        // On failure the help text becomes shown, the status reads update_lable_failed and the
        // start button is enabled again.
        assertTrue(StandInEnv.waitFor(() -> help.isShown(), 30000));
        assertEquals(update.getString(R.string.update_lable_failed), text(update, R.id.update_status_text));
        assertTrue(update.findViewById(R.id.update_start_btn).isEnabled());

        tap(help);
        Intent helpIntent = StandInEnv.started(update, UpdateHelpActivity.class, 20000);
        // Tapping the help text must open the help screen at the download section.
        assertEquals(UpdateHelpActivity.HELP_INDEX_DOWNLOAD, helpIntent.getIntExtra(UpdateHelpActivity.EXTRA_HELP_INDEX, -1));
        UpdateHelpActivity helpScreen = StandInEnv.open(UpdateHelpActivity.class, helpIntent);
        ListView sections = helpScreen.findViewById(R.id.update_help_pull_refresh_list);
        // The list holds MAX_NUM sections; the first, built through the adapter with no recycled
        // view, must be titled with the download failure reason and hold one description child per
        // entry of update_failed_for_downed.
        assertEquals(UpdateHelpActivity.MAX_NUM, sections.getAdapter().getCount());
        android.view.View first = sections.getAdapter().getView(0, null, sections);
        assertEquals(helpScreen.getString(R.string.update_help_down_failed_reason), text(first, R.id.help_item_title));
        assertEquals(helpScreen.getResources().getStringArray(R.array.update_failed_for_downed).length,
                ((android.view.ViewGroup) first.findViewById(R.id.help_detail_description)).getChildCount());
    }

    @Test
    public void warningScreenReportsTheUsersChoice() {
        // A one-element array lets the lambda record the choice, since a lambda cannot assign a
        // local variable.
        Boolean[] choice = new Boolean[1];
        UpdateWarnActivity.userChooseCallBack = r -> choice[0] = (Boolean) r;
        Intent warn = new Intent(app, UpdateWarnActivity.class).putExtra(UpdateWarnActivity.ACTION_WARN_TYPE,
                UpdateWarnActivity.WARN_TYPE_FORMAT_SDCARD);
        UpdateWarnActivity screen = StandInEnv.open(UpdateWarnActivity.class, warn);
        tap(screen.findViewById(R.id.cancel_btn));
        assertEquals(Boolean.FALSE, choice[0]);
        // Cancel reports FALSE and finishes the screen.
        assertTrue(screen.isFinishing());

        // The callback is set again before the second screen; the last check shows the screen sets
        // it to null after reporting the confirm.
        UpdateWarnActivity.userChooseCallBack = r -> choice[0] = (Boolean) r;
        screen = StandInEnv.open(UpdateWarnActivity.class, warn);
        tap(screen.findViewById(R.id.confirm_btn));
        assertEquals(Boolean.TRUE, choice[0]);
        assertEquals(null, UpdateWarnActivity.userChooseCallBack);
    }

    // ------------------------------------------------------------------ helpers

    private static String text(Object in, int id) {
        // Looks the id up in a Dialog, an Activity or else a View; any other type fails the cast.
        android.view.View v = in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : in instanceof Activity ? ((Activity) in).findViewById(id) : ((android.view.View) in).findViewById(id);
        // A dialog without the view (the waiting one) reads as null.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Waits for a showing dialog whose confirm button reads the text. */
    private static Dialog waitForDialog(String confirmText) throws Exception {
        // Polls up to 30 s, failing with the confirm text in the message if no such dialog shows.
        assertTrue("no dialog offering " + confirmText, StandInEnv.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && confirmText.equals(text(d, R.id.confirm_btn));
        }, 30000));
        // The latest dialog is read again after the wait, so a dialog shown in between would be
        // returned instead of the matched one.
        return ShadowDialog.getLatestDialog();
    }
}
