/*
 * Drives the connected camera's settings screens under Robolectric and checks each change against
 * StandInEnv.camera's stored settings and info. setUp starts the engine, marks the application as
 * initialised and sets the camera's default_user to the phone's IMEI. Most tests call page, which
 * connects the camera, opens DeviceSettingActivity, taps a row and waits for the fragment of the
 * wanted type to have a view. Tests that change shared camera state set it back afterwards:
 * quality, split time and SSID in the test, the second card in tearDown.
 */
package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.scrollTo;
import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.sdk.StandInEnv.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.ui.activity.DeviceInfoActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.bririrex.app.ui.fragment.SettingStorageFileListFragment;
import com.bririrex.app.ui.fragment.SettingDeviceAccountFragment;
import com.bririrex.app.ui.fragment.SettingDeviceAdvancedFragment;
import com.bririrex.app.ui.fragment.SettingDeviceParamsFragment;
import com.bririrex.app.ui.fragment.SettingDeviceStorageNewFrament;
import com.bririrex.app.ui.third.nvt.NvtDevSettingActivity;
import com.bririrex.app.ui.widget.VoiceSeekBar;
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

import java.io.File;

/**
 * The connected camera's settings against the stand-in camera (bound to this phone): parameters,
 * the advanced page, the Wi-Fi account, info, storage with its format, the data-flow chart; and a
 * Novatek camera's own settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingScreensTest {
    /**
     * Passed to every StandInEnv.waitFor call in this class.
     */
    private static final long T = 10000;
    private AppLib lib;
    /**
     * Set by page or by each test's own connect or add call; open uses it to build the default
     * intent.
     */
    private Device dev;

    @Before
    public void setUp() {
        lib = StandInEnv.startEngine();
        VApplication.getApplication().isInited = true;
        // Set before any test connects the camera.
        StandInEnv.camera.setSetting("default_user", lib.phoneMgr.getImei());
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        // Two tests turn the second card on; it is turned off again before StandInEnv.tearDown.
        StandInEnv.camera.setSecondCard(false);
        StandInEnv.tearDown();
    }

    /** Starts the screen by the intent, or as the settings do: the device's uuid and bssid as extras. */
    private <A extends Activity> A open(Class<A> screen, Intent intent) {
        // With a null intent, devIntent builds one from dev, so dev must already be set.
        return StandInEnv.open(screen, intent != null ? intent : StandInEnv.devIntent(screen, dev));
    }

    /** The settings screen with the page that the row opens. */
    @SuppressWarnings("unchecked")
    private <F extends Fragment> F page(int row, Class<F> type) throws InterruptedException {
        // Each call connects the camera again before the settings screen opens.
        dev = StandInEnv.connectCamera(lib);
        DeviceSettingActivity a = open(DeviceSettingActivity.class, null);
        scrollTo(a.findViewById(row));
        tap(a.findViewById(row));
        ShadowLooper.idleMainLooper();
        Fragment[] found = new Fragment[1];
        assertTrue(StandInEnv.waitFor(() -> {
            // Scans all fragments and keeps the last one of the given type whose view exists, so
            // the wait ends only once that page is laid out.
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                found[0] = type.isInstance(f) && f.getView() != null ? f : found[0];
            }
            return found[0] != null;
        }, T));
        return (F) found[0];
    }

    private static boolean waitSetting(String key, Object value) throws InterruptedException {
        // Compares with value.equals, so the type matters: an Integer 8 does not equal a String
        // "8".
        return StandInEnv.waitFor(() -> value.equals(StandInEnv.camera.getSetting(key)), T);
    }

    @Test
    public void voiceShowsTheCamerasVolumeAndAChangeIsKept() throws Exception {
        SettingDeviceParamsFragment p = page(R.id.setting_voice_layout, SettingDeviceParamsFragment.class);
        VoiceSeekBar bar = p.getView().findViewById(R.id.voice_seekbar);
        // The camera's volume is expected to be 5 when the page opens.
        assertEquals(5, bar.getVoice());
        // The user drags the bar to 8.
        bar.onStartTrackingTouch(bar);
        bar.setVoice(8);
        bar.onStopTrackingTouch(bar);
        // The change must reach both the camera's speaker_turn setting and dev.params.sound.
        assertTrue(waitSetting("speaker_turn", 8));
        assertTrue(StandInEnv.waitFor(() -> dev.params.sound == 8, T));
    }

    @Test
    public void qualityShowsTheCamerasAndAPickIsKept() throws Exception {
        SettingDeviceParamsFragment p = page(R.id.setting_graphic_layout, SettingDeviceParamsFragment.class);
        // "high", the first level, as the camera keeps it.
        assertEquals(0, dev.params.graphicQC);
        ListView levels = p.getView().findViewById(R.id.quality_list);
        // Row 1 maps to "middle" on the camera and to 1 in dev.params.graphicQC.
        tapRow(levels, 1);
        assertTrue(waitSetting("image_quality", "middle"));
        assertTrue(StandInEnv.waitFor(() -> dev.params.graphicQC == 1, T));
        // Set back to "high" so later tests see the first level again.
        StandInEnv.camera.setSetting("image_quality", "high");
    }

    @Test
    public void advancedPageShowsTheLoopLengthAndSendsAChange() throws Exception {
        SettingDeviceAdvancedFragment p = page(R.id.setting_advanced_layout, SettingDeviceAdvancedFragment.class);
        Spinner split = p.getView().findViewById(R.id.split_time_spinner_model);
        // record_split_time is the index of the length: 1, the second of the lengths.
        assertTrue(StandInEnv.waitFor(() -> split.getSelectedItemPosition() == 1, T));
        // Index 2 is sent to the camera as record_split_time 2; the test then sets it back to 1.
        split.setSelection(2);
        assertTrue(waitSetting("record_split_time", 2));
        StandInEnv.camera.setSetting("record_split_time", 1);
    }

    @Test
    public void accountPageRenamesTheCamerasWifi() throws Exception {
        String ssid = (String) StandInEnv.camera.getInfo("ssid");
        SettingDeviceAccountFragment p = page(R.id.setting_name_layout, SettingDeviceAccountFragment.class);
        ((EditText) p.getView().findViewById(R.id.edit_name)).setText("MyCar1");
        // common_text in the activity's bar is tapped to submit the new name.
        tap(p.getActivity().findViewById(R.id.common_text));
        try {
            assertTrue(StandInEnv.waitFor(() -> !ssid.equals(StandInEnv.camera.getInfo("ssid")), T));
            assertTrue((String) StandInEnv.camera.getInfo("ssid"), ((String) StandInEnv.camera.getInfo("ssid")).contains("MyCar1"));
        } finally {
            // Restores the old SSID even when an assertion above fails.
            StandInEnv.camera.setInfo("ssid", ssid);
        }
    }

    @Test
    public void aTooShortWifiPasswordIsRefused() throws Exception {
        SettingDeviceAccountFragment p = page(R.id.setting_password_layout, SettingDeviceAccountFragment.class);
        EditText pwd = p.getView().findViewById(R.id.edit_new_password);
        // Seven characters, the same in both fields; the error must show on the field and the
        // camera's password stays "1234567890".
        pwd.setText("1234567");
        ((EditText) p.getView().findViewById(R.id.edit_confire_password)).setText("1234567");
        tap(p.getActivity().findViewById(R.id.common_text));
        assertNotNull(pwd.getError());
        assertEquals("1234567890", StandInEnv.camera.getInfo("wifi_password"));
    }

    @Test
    public void infoPageShowsTheFirmware() throws Exception {
        dev = StandInEnv.connectCamera(lib);
        DeviceSettingActivity a = open(DeviceSettingActivity.class, null);
        scrollTo(a.findViewById(R.id.setting_info_layout));
        tap(a.findViewById(R.id.setting_info_layout));
        // The intent the settings screen started on the tap is used to open the info screen.
        Activity info = open(DeviceInfoActivity.class, Shadows.shadowOf(a).getNextStartedActivity());
        assertEquals(StandInEnv.camera.getInfo("version"),
                ((TextView) info.findViewById(R.id.device_software_version_text)).getText().toString());
    }

    @Test
    public void storageShowsTheCardsUseAndFormatsItAfterConfirmation() throws Exception {
        SettingDeviceStorageNewFrament p = page(R.id.setting_storage_layout, SettingDeviceStorageNewFrament.class);
        // This build shows the card's size in the title.
        TextView title = p.getView().findViewById(R.id.storage_title);
        assertTrue(StandInEnv.waitFor(() -> title.getText().toString().endsWith("32.00GB"), T));
        // At least one MP4 must exist before formatting, so the wait after it shows files were
        // removed.
        assertFalse(StandInEnv.camera.getFolder().list((d, n) -> n.toUpperCase().endsWith(".MP4")).length == 0);
        scrollTo(p.getView().findViewById(R.id.format_sdcard_btn));
        tap(p.getView().findViewById(R.id.format_sdcard_btn));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        assertTrue(StandInEnv.waitFor(() -> StandInEnv.camera.getFolder().list((d, n) -> n.toUpperCase().endsWith(".MP4")).length == 0, T));
    }

    @Test
    public void theSecondCardIsShownAndFormattedOnItsOwn() throws Exception {
        StandInEnv.camera.setSecondCard(true);
        File kept = new File(new File(StandInEnv.camera.getFolder(), "sd2"), "KEEP.MP4");
        java.nio.file.Files.write(kept.toPath(), new byte[1024]);
        SettingDeviceStorageNewFrament p = page(R.id.setting_storage_layout, SettingDeviceStorageNewFrament.class);
        // Tapping next_view switches the page to the second card, whose title ends in "16.00GB".
        View next = p.getView().findViewById(R.id.next_view);
        TextView title = p.getView().findViewById(R.id.storage_title);
        // The card switcher must be visible before next_view is tapped.
        assertTrue(StandInEnv.waitFor(() -> p.getView().findViewById(R.id.switch_view_layout).getVisibility() == View.VISIBLE, T));
        tap(next);
        assertTrue(StandInEnv.waitFor(() -> title.getText().toString().endsWith("16.00GB"), T));
        // Counts entries in the main folder, including the sd2 folder itself, before formatting.
        int main = StandInEnv.camera.getFolder().list().length;
        scrollTo(p.getView().findViewById(R.id.format_sdcard_btn));
        tap(p.getView().findViewById(R.id.format_sdcard_btn));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        assertTrue(StandInEnv.waitFor(() -> !kept.exists(), T));
        // The main folder's entry count is unchanged, so only the second card was formatted.
        assertEquals(main, StandInEnv.camera.getFolder().list().length);
    }

    @Test
    public void recordingsAreCopiedToTheSecondCard() throws Exception {
        StandInEnv.camera.setSecondCard(true);
        // A recording on the first card (another test may have formatted it).
        StandInEnv.camera.finishRecording(60);
        dev = StandInEnv.connectCamera(lib);
        SlideSettingActivity a = open(SlideSettingActivity.class, new Intent(VApplication.getContext(), SlideSettingActivity.class));
        tap(a.findViewById(R.id.setting_storage_layout_two));
        ShadowLooper.idleMainLooper();
        SettingStorageFileListFragment[] f = new SettingStorageFileListFragment[1];
        assertTrue(StandInEnv.waitFor(() -> {
            for (Fragment x : a.getSupportFragmentManager().getFragments()) {
                f[0] = x instanceof SettingStorageFileListFragment && x.getView() != null ? (SettingStorageFileListFragment) x : f[0];
            }
            // Waits for the file-list fragment and for its list to have rows before picking one.
            return f[0] != null && ((ListView) x(f[0], R.id.file_list)).getCount() > 0;
        }, T));
        ListView files = (ListView) x(f[0], R.id.file_list);
        // The user ticks the first recording.
        tap(files.getChildAt(0));
        tap(x(f[0], R.id.copy_file_btn));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        File sd2 = new File(StandInEnv.camera.getFolder(), "sd2");
        // sd2 is expected to hold exactly one entry after the copy.
        assertTrue(StandInEnv.waitFor(() -> sd2.list().length == 1, T));
        String copied = sd2.list()[0];
        // Waits until the copy's size matches the original, since copying goes on after the file
        // appears.
        assertTrue(StandInEnv.waitFor(() -> new File(sd2, copied).length() == new File(StandInEnv.camera.getFolder(), copied).length(), T));
    }

    private static View x(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    @Test
    public void aNovatekCameraOpensItsOwnSettingsAndKeepsAChange() throws Exception {
        dev = StandInEnv.addNovatek(lib);
        NvtDevSettingActivity a = open(NvtDevSettingActivity.class, null);
        Switch mic = a.findViewById(R.id.nvt_mic_switch);
        // The setting's value before the tap; the switch is expected on exactly when it is "1".
        String before = StandInEnv.camera.getNvtSetting(2007);
        assertTrue(StandInEnv.waitFor(() -> mic.isChecked() == "1".equals(before), T));
        tap(mic);
        // A tap must change the camera's stored value for that setting.
        assertTrue(StandInEnv.waitFor(() -> !before.equals(StandInEnv.camera.getNvtSetting(2007)), T));
    }
}
