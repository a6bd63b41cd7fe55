/*
 * Tests UpdateInfo's bookkeeping for a downloaded firmware package under Robolectric. Each test
 * starts from an info whose main file really exists on disk, then checks how isUdpateDowned and
 * updateToNewVersion keep or reset the download flags, sizes and files. The helper downloaded
 * writes the file into the app files directory, so assertions about a file's existence hit the
 * real file system rather than only the fields.
 */
package com.bririrex.app.sdk.bz.update.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennera.peksunny.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes 16 zero bytes, so the file exists and its length matches curDownloadSize. blockId
     * gets a non-empty value so that a later reset to "" can be seen.
     */
    private UpdateInfo downloaded(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        UpdateInfo info = new UpdateInfo();
        info.localFilePath = file.getPath();
        info.isDownload = true;
        info.blockId = "7";
        info.curDownloadSize = 16;
        return info;
    }

    @Test
    public void appResourcesComeFromAapt() {
        // Checks that the test build reads resources compiled with the app, here the app name.
        assertEquals("Peksunny", context.getString(R.string.app_name));
    }

    @Test
    public void downloadedPackageIsKeptWhileItsFileExists() throws Exception {
        UpdateInfo info = downloaded("fw.bin");
        assertTrue(info.isUdpateDowned(1));
        assertEquals(16, info.curDownloadSize);
    }

    @Test
    public void missingPartPackageInvalidatesBothPackages() throws Exception {
        UpdateInfo info = downloaded("fw-main.bin");
        // The part file path is set but the file is never written, so the part package is missing
        // on disk.
        info.localPartFilePath = new File(context.getFilesDir(), "fw-part.bin").getPath();
        info.isPartDownload = true;

        // With argument 3 the missing part file makes the check fail and also resets the main
        // package: the flag and size are cleared, blockId is emptied and the main file is deleted.
        assertFalse(info.isUdpateDowned(3));
        assertFalse(info.isDownload);
        assertEquals(0, info.curDownloadSize);
        assertEquals("", info.blockId);
        assertFalse(new File(info.localFilePath).exists());
    }

    @Test
    public void newVersionDropsTheOldFileAndKeepsThePartPackage() throws Exception {
        UpdateInfo info = downloaded("fw-old.bin");
        info.partVersion = "p1";
        UpdateInfo newer = new UpdateInfo();
        newer.version = "2.0";
        newer.downloadUrl = "http://127.0.0.1/fw2.bin";

        info.updateToNewVersion(newer);

        // The old local file is gone and version follows the newer info, but partVersion keeps its
        // earlier value. The info no longer counts as downloaded.
        assertFalse(new File(info.localFilePath).exists());
        assertEquals("2.0", info.version);
        assertEquals("p1", info.partVersion);
        assertFalse(info.isUdpateDowned(1));
    }
}
