/*
 * Drives the camera clip screen, the phone-video crop and filter screens and the save-and-share
 * screen under Robolectric, with three shadows that make playback and cutting run without a
 * device. ValidSurface gives every SurfaceView a holder with a real Surface. SecondSamples makes
 * MediaExtractor read any file as one 100-byte key-frame sample per second. SurfaceEncoder turns
 * each picture posted to an encoder's input surface into a 4-byte frame holding its number. The
 * phone video written by cropPhoneVideo has every byte equal to its second, so a cut can be
 * checked by comparing byte ranges, and every wait goes through waitFor so the main looper's clock
 * moves forward.
 */
package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.sdk.StandInEnv.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.activity.ShareVideoFilterActivity;
import com.bririrex.app.ui.activity.VideoCropActivity;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.activity.SaveAndShareActivity;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

/**
 * The clip screens: a span of a camera recording cut into the album (and a cut under the code's
 * five seconds refused), the save-and-share screen handing a clip to Android's share sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CropScreensTest.ValidSurface.class, CropScreensTest.SecondSamples.class, CropScreensTest.SurfaceEncoder.class})
public class CropScreensTest {
    // The limit passed to StandInEnv.waitFor by waitFor, which every wait in this class goes
    // through.
    private static final long T = 20000;
    // Set by playFirstRecording; the tests use it to find the album folder through
    // StorageMgr.getTrunkPath(dev, 1).
    private Device dev;
    // The first entry of the camera's playback list; its startTime picks the CoverFlow row that
    // playFirstRecording taps.
    private PlaybackFileInfo first;

    /** A SurfaceView whose surface is valid, as on a phone (Robolectric's has none; the players need one). */
    @Implements(SurfaceView.class)
    public static class ValidSurface extends ShadowSurfaceView {
        /**
         * Made once per shadowed SurfaceView, with its Surface made once inside it, so repeated
         * getHolder and getSurface calls hand back the same objects.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A phone's H.264 encoder with a surface for its input: each picture posted to it comes out as a frame (its number). */
    @Implements(MediaCodec.class)
    public static class SurfaceEncoder extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        /**
         * Each surface made here keeps its own counter from 0, so its first post queues bytes 00
         * 00 00 00 and its second 00 00 00 01 (ByteBuffer writes big-endian by default).
         */
        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0)) {
                private int frames;

                @Override
                public void unlockCanvasAndPost(Canvas canvas) {
                    // The normal post runs first, then the frame number is queued as a 4-byte
                    // input with presentation time 0.
                    super.unlockCanvasAndPost(canvas);
                    queue(ByteBuffer.allocate(4).putInt(frames++).array(), 0);
                }
            };
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // An empty buffer flagged end of stream follows the last frame, so a reader of the
            // codec's output sees the stream close after the final picture.
            queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        private void queue(byte[] frame, int flags) {
            // A negative timeout makes dequeueInputBuffer wait with no time limit for a free input
            // buffer.
            int i = codec.dequeueInputBuffer(-1);
            codec.getInputBuffer(i).put(frame);
            // Offset 0 and size frame.length; the end-of-stream call gives size 0.
            codec.queueInputBuffer(i, 0, frame.length, 0, flags);
        }
    }

    /** A phone's video file as MediaExtractor reads it: one video track, a key frame of SAMPLE bytes each second. */
    @Implements(MediaExtractor.class)
    public static class SecondSamples {
        /**
         * Bytes per sample, one sample per second; sample i covers bytes i*SAMPLE up to
         * (i+1)*SAMPLE.
         */
        static final int SAMPLE = 100;
        /**
         * Empty until setDataSource reads the file, so readSampleData returns -1 before that.
         */
        private byte[] data = new byte[0];
        /**
         * Index of the current sample, which is also its second.
         */
        private int at;

        @Implementation
        protected void setDataSource(String path) throws java.io.IOException {
            data = Files.readAllBytes(new File(path).toPath());
        }

        @Implementation
        protected int getTrackCount() {
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int i) {
            return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        }

        @Implementation
        protected void selectTrack(int i) {
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return 0;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // The seek mode is ignored and the time is cut down to a whole second: 10,500,000 µs
            // gives sample 10.
            at = (int) (timeUs / 1000000);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Returns -1 once the current sample would run past the end: with 3000 bytes, sample
            // 29 ends at 3000 and is read, and sample 30 would end at 3100 and is not.
            if ((at + 1) * SAMPLE > data.length) {
                return -1;
            }
            // clear resets position to 0 and limit to capacity, so the caller's buffer needs room
            // for offset plus SAMPLE bytes.
            buffer.clear();
            buffer.position(offset);
            buffer.put(data, at * SAMPLE, SAMPLE);
            return SAMPLE;
        }

        @Implementation
        protected long getSampleTime() {
            // Microseconds to match seekTo, so sample i is stamped i seconds.
            return at * 1000000L;
        }

        @Implementation
        protected int getSampleFlags() {
            // Every sample is flagged as a key frame, so a cut may start at any second.
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected boolean advance() {
            // Moves on first, then reports whether the new sample starts inside the data: with
            // 3000 bytes, going from 29 to 30 gives 3000 < 3000, false.
            return ++at * SAMPLE < data.length;
        }
    }

    @Before
    public void setUp() {
        StandInEnv.startScreens();
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        // Two tests raise the camera's transfer rate; it is set back to 0 before
        // StandInEnv.tearDown so later tests start without it.
        StandInEnv.camera.setTransferRate(0);
        StandInEnv.tearDown();
    }

    /**
     * Opens the clip screen at the live time, as the live screen's cut does while live: on the newest
     * thumbnail, with the hint (a PopupView) to pick a past one; picks the camera's first recording and taps it,
     * which plays it back and closes the hint.
     */
    private VideoCropActivity playFirstRecording() throws Exception {
        AppLib lib = AppLib.getInstance();
        dev = StandInEnv.connectCamera(lib);
        // The playback list must be filled before its first entry can be read on the next line.
        assertTrue(waitFor(() -> dev.isConnected && !lib.liveMgr.getDevPlaybackList(dev).isEmpty()));
        first = lib.liveMgr.getDevPlaybackList(dev).get(0);
        Intent intent = StandInEnv.devIntent(VideoCropActivity.class, dev);
        // The thumbnail time is given in seconds (milliseconds divided by 1000), so the screen
        // opens at the current moment.
        intent.putExtra(VideoCropActivity.TIME_THUMB_INITIAL, System.currentTimeMillis() / 1000);
        VideoCropActivity a = StandInEnv.open(VideoCropActivity.class, intent);
        CoverFlow flow = a.findViewById(R.id.playback_flow);
        // A selected item means the thumbnails have loaded; the hint is read only after that.
        assertTrue(waitFor(() -> flow.getSelectedItem() != null));
        PopupWindow hint = Shadows.shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        assertEquals(a.getString(R.string.play_live_seekbar_crop_play_hint),
                ((TextView) hint.getContentView().findViewById(R.id.text_info)).getText().toString());
        // getIndexByTime receives first.startTime multiplied by 1000, and the flow jumps to the
        // row it returns.
        flow.setSelection(lib.liveMgr.getDevPlaybackMgr(dev).getIndexByTime(first.startTime * 1000));
        // The selection is applied before tapRow reads the selected position.
        ShadowLooper.idleMainLooper();
        tapRow(flow, flow.getSelectedItemPosition());
        assertFalse(hint.isShowing());
        assertTrue(waitFor(() -> a.findViewById(R.id.coverage_view).getVisibility() == View.VISIBLE)); // playing back
        return a;
    }

    @Test
    public void cutFromTheCameraLandsTheClipInTheAlbum() throws Exception {
        // 16 * 1024 = 16384 is passed to the camera's transfer rate for this test.
        StandInEnv.camera.setTransferRate(16 * 1024);
        VideoCropActivity a = playFirstRecording();
        // The save button's quality dialog: the smooth quality picked.
        tap(a.findViewById(R.id.video_down_btn));
        ShadowLooper.idleMainLooper(); // the dialog is laid out
        Dialog quality = ShadowDialog.getLatestDialog();
        tap(quality.findViewById(R.id.second_content));
        tap(quality.findViewById(R.id.down_btn));
        assertFalse(quality.isShowing());
        tap(a.findViewById(R.id.crop_video_down_btn_layout));
        TextView downed = a.findViewById(R.id.corp_downed_time_text);
        // The "mm:ss" text compares as a string, which with zero-padded fields follows the time:
        // "00:10" and "01:00" pass, "00:05" does not.
        assertTrue(waitFor(() -> downed.getText().toString().compareTo("00:06") >= 0));
        tap(a.findViewById(R.id.crop_video_finish_btn_layout));
        File album = new File(StorageMgr.getTrunkPath(dev, 1));
        // Exactly one clip is expected, so the test needs an album with no earlier L_ files.
        assertTrue(waitFor(() -> clips(album).length == 1));
        // Named by the recording's start and the seconds cut; its bytes are, from its start, those of the
        // recording's small copy, the quality picked.
        File clip = clips(album)[0];
        // Group 1 is 14 digits; the seconds part is 5 to 9 or any number of two or more digits
        // without a leading zero, so a clip under 5 s cannot match.
        Matcher name = Pattern.compile("L_(\\d{14})_([5-9]|[1-9][0-9]+)\\.flv").matcher(clip.getName());
        assertTrue(clip.getName(), name.matches());
        byte[] got = Files.readAllBytes(clip.toPath());
        // The 14 digits, with "_60_S.MP4" added, name the recording in the camera's folder that
        // the clip was copied from.
        byte[] rec = Files.readAllBytes(new File(StandInEnv.camera.getFolder(), name.group(1) + "_60_S.MP4").toPath());
        // More than 1000 bytes and no longer than the recording, then a byte-for-byte prefix of
        // it.
        assertTrue(got.length > 1000 && got.length <= rec.length);
        assertArrayEquals(Arrays.copyOf(rec, got.length), got);
        // The clip must also be registered in videoDao under its path, not just present on disk.
        assertTrue(waitFor(() -> AppLib.getInstance().localResMgr.videoDao.queryByFilePath(clip.getPath()) != null));
    }

    @Test
    public void aCutShorterThanFiveSecondsIsRefused() throws Exception {
        StandInEnv.camera.setTransferRate(16 * 1024);
        VideoCropActivity a = playFirstRecording();
        tap(a.findViewById(R.id.crop_video_down_btn_layout));
        ShadowLooper.idleMainLooper(); // the finish button is laid out
        // Between the two taps only idleMainLooper() runs, which does not move the looper clock
        // forward.
        tap(a.findViewById(R.id.crop_video_finish_btn_layout));
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.play_live_file_too_small), ShadowToast.getTextOfLatestToast());
        assertEquals(0, clips(new File(StorageMgr.getTrunkPath(dev, 1))).length);
        // The finish button is still visible, so the screen stays in cutting mode after the
        // refusal.
        assertTrue(a.findViewById(R.id.crop_video_finish_btn_layout).getVisibility() == View.VISIBLE); // still cutting
    }

    private static File[] clips(File album) {
        // listFiles returns null when the album folder is missing, so the result becomes an empty
        // array and the count is 0.
        File[] f = album.listFiles((d, n) -> n.startsWith("L_"));
        return f == null ? new File[0] : f;
    }

    /** Waits while the main looper's clock goes on (the screens' timers and delayed messages run). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return StandInEnv.waitFor(() -> {
            // Each check first advances the main looper 100 ms, running anything that falls due,
            // and then evaluates the condition on this thread.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, T);
    }

    @Test
    public void saveAndShareHandsTheClipToTheShareSheet() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f_clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
        // The extras the filter screen puts when it opens this screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveAndShareActivity.class);
        intent.putExtra(SaveAndShareActivity.EXTRA_VIDEO_FLAG, true);
        intent.putExtra(SaveAndShareActivity.EXTRA_SRC_VIDEO_PATH, clip.getPath());
        // The same file is given as both the source and the compressed path.
        intent.putExtra(SaveAndShareActivity.EXTRA_ZIP_VIDEO_PATH, clip.getPath());
        intent.putExtra(SaveAndShareActivity.EXTRA_VIDEO_DURATION, 10000L);
        intent.putExtra(SaveAndShareActivity.EXTRA_VIDEO_FILTERED, true);
        SaveAndShareActivity a = StandInEnv.open(SaveAndShareActivity.class, intent);
        tap(a.findViewById(R.id.btn_share_more));
        // The screen starts a chooser that wraps the ACTION_SEND intent checked below.
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The shared stream's Uri path must be the clip's own path.
        assertEquals(clip.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /** A 30 s phone video (byte i*SAMPLE..: second i) opened on the crop screen as the album's share does. */
    private ShareVideoCropActivity cropPhoneVideo(File video) throws Exception {
        return cropPhoneVideo(video, "extra_video_share");
    }

    private ShareVideoCropActivity cropPhoneVideo(File video, String flag) throws Exception {
        // 30 samples of 100 bytes make 3000 bytes; byte i holds i / 100, so bytes 1000 to 1099 all
        // hold 10.
        byte[] data = new byte[30 * SecondSamples.SAMPLE];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i / SecondSamples.SAMPLE);
        }
        // The phone folder under TRUNK_PATH_ROOT is created if missing before the file is written.
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareVideoCropActivity.class);
        intent.putExtra("all_res_list", new String[]{video.getPath()});
        // One path with a duration of 30000, matching the 30 samples.
        intent.putExtra("all_duration_list", new long[]{30000});
        // The flag name, set to true, picks the mode the crop screen opens in.
        intent.putExtra(flag, true);
        return StandInEnv.open(ShareVideoCropActivity.class, intent);
    }

    /** Cuts seconds 10 to 18 of the phone video, opened with the flag; returns the screen opened next. */
    private Intent cutTenToEighteen(File video, String flag, boolean keepQuality) throws Exception {
        ShareVideoCropActivity a = cropPhoneVideo(video, flag);
        ((android.widget.CheckBox) a.findViewById(R.id.share_video_crop_keep_quality)).setChecked(keepQuality);
        ((SeekBar) a.findViewById(R.id.crop_left_thumb)).setProgress(10);
        ((SeekBar) a.findViewById(R.id.crop_right_thumb)).setProgress(18);
        // Finishing starts the cut; the next screen is started asynchronously, so it is waited
        // for.
        tap(a.findViewById(R.id.crop_video_finish_btn_layout));
        Intent[] next = new Intent[1];
        // The one-element array carries the started intent out of the lambda.
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null));
        return next[0];
    }

    @Test
    public void aPhoneVideoCutForASpanOpensTheFilterScreenOnTheCut() throws Exception {
        File video = new File(StorageMgr.TRUNK_PATH_ROOT, "phone/V_30.mp4");
        Intent[] next = {cutTenToEighteen(video, "extra_video_share", false)};
        assertEquals(ShareVideoFilterActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(video.getPath(), next[0].getStringExtra(ShareVideoFilterActivity.SHARE_FILTER_VIDEOPATH));
        assertTrue(next[0].getBooleanExtra(ShareVideoFilterActivity.EXTRA_VIDEO_ISCROP, false));
        // 18 − 10 = 8 seconds, given as 8000.
        assertEquals(8000, next[0].getLongExtra(ShareVideoFilterActivity.EXTRA_VIDEO_DURATION, 0));
        String cut = next[0].getStringExtra(ShareVideoFilterActivity.SHARE_FILTER_CROP_VIDEOPATH);
        // The cut is written under the default crop folder derived from the source path.
        assertTrue(cut, cut.startsWith(VideoOperateService.getDefualtCropDir(video.getPath())));
        // The cut holds the samples of seconds 10 to 17, as the muxer wrote them.
        byte[] src = Files.readAllBytes(video.toPath());
        // Bytes 1000 up to 1800, which are samples 10 to 17; sample 18 is outside the cut.
        assertArrayEquals(Arrays.copyOfRange(src, 10 * SecondSamples.SAMPLE, 18 * SecondSamples.SAMPLE),
                Files.readAllBytes(new File(cut).toPath()));
    }

    @Test
    public void aSpanShorterThanFiveSecondsIsNotCut() throws Exception {
        File video = new File(StorageMgr.TRUNK_PATH_ROOT, "phone/V_30.mp4");
        ShareVideoCropActivity a = cropPhoneVideo(video);
        ((SeekBar) a.findViewById(R.id.crop_left_thumb)).setProgress(10);
        ((SeekBar) a.findViewById(R.id.crop_right_thumb)).setProgress(14);
        tap(a.findViewById(R.id.crop_video_finish_btn_layout));
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.share_video_time_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Shadows.shadowOf(a).getNextStartedActivity());
        // The crop folder may not exist at all, hence the null check.
        File[] cuts = new File(VideoOperateService.getDefualtCropDir(video.getPath())).listFiles();
        assertTrue(cuts == null || cuts.length == 0);
    }

    @Test
    public void theFilterScreenSavesTheCutIntoTheAlbum() throws Exception {
        File video = new File(StorageMgr.TRUNK_PATH_ROOT, "phone/V_30.mp4");
        File saved = saveAndShare(openFilterOnTheCut(video), video, "f_video_");
        // Holding the cut's samples as they were.
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(video.toPath()), 10 * SecondSamples.SAMPLE,
                18 * SecondSamples.SAMPLE), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void theFilterScreenSavesTheCutWithTheSportOverlay() throws Exception {
        File video = new File(StorageMgr.TRUNK_PATH_ROOT, "phone/V_30.mp4");
        // The video's sport file, as a download from the camera leaves it: its GPS track, a point a second.
        File track = StandInEnv.camera.getFolder().listFiles((d, n) -> n.startsWith("GPS_"))[0];
        // The sport file's path is built from the phone video's name without extension, between
        // NAME_NORMAL and NAME_SUFFIX, in the external track folder.
        File sport = new File(StorageMgr.getExtTrackSportDir() + SportUtils.NAME_NORMAL
                + SportUtils.getVideoNameNoExByPath(video.getPath()) + SportUtils.NAME_SUFFIX);
        sport.getParentFile().mkdirs();
        // The first 30 lines, one for each second of the 30 s video.
        Files.write(sport.toPath(), Files.readAllLines(track.toPath()).subList(0, 30));
        ShareVideoFilterActivity f = openFilterOnTheCut(video);
        // The cut's own sport data is found, and the overlay is on.
        View sr = f.findViewById(R.id.share_video_sportview_iv);
        assertTrue(waitFor(sr::isShown));
        File saved = saveAndShare(f, video, "f_sport_");
        // 8 s × 15 frames × 4 bytes per SurfaceEncoder frame = 480 bytes at least.
        assertTrue(saved.length() >= 8 * 15 * 4); // the cut's 8 s drawn again, 15 frames a second
    }

    /** The filter screen, opened as the local player's Filter opens the crop screen, on seconds 10 to 18 kept in quality. */
    private ShareVideoFilterActivity openFilterOnTheCut(File video) throws Exception {
        // The intent from cutTenToEighteen, with keep-quality ticked and the watermark flag,
        // builds the filter screen; it is set up and then given window focus.
        ShareVideoFilterActivity f = org.robolectric.Robolectric.buildActivity(ShareVideoFilterActivity.class,
                cutTenToEighteen(video, "extra_video_support_watermark", true)).setup().windowFocusChanged(true).get(); // taps count once it has focus
        ShadowLooper.idleMainLooper();
        return f;
    }

    /**
     * Saves on the filter screen: the copy, named with prefix, lands beside the phone video and in the
     * album; agreed to the share terms, the save-and-share screen (opened once the temp folder is
     * emptied) hands the saved video's bytes to the share sheet. Returns the saved file.
     */
    private File saveAndShare(ShareVideoFilterActivity f, File video, String prefix) throws Exception {
        // Saving runs asynchronously; the loop below waits for both the file and its database
        // entry.
        tap(f.findViewById(R.id.share_video_save_bt));
        File[] saved = new File[1];
        // The file is looked for beside the phone video by its prefix; the array carries it out of
        // the lambda.
        assertTrue(waitFor(() -> (saved[0] = firstFile(video.getParentFile(), prefix)) != null
                && AppLib.getInstance().localResMgr.videoDao.queryByFilePath(saved[0].getPath()) != null));
        // The compress dialog showed how far it had got, in percent.
        String shown = ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.waitting_text))
                .filter(t -> t != null).reduce((x, y) -> y).get().getText().toString();
        // The text must equal the compressing string formatted with some p% between 0 and 100, for
        // example the string with "50%" in it.
        assertTrue(shown, IntStream.rangeClosed(0, 100).anyMatch(p -> shown.contains(p + "%")
                && String.format(f.getString(R.string.share_video_compressing), p + "%").equals(shown)));
        View[] agree = new View[1];
        // Waits until the latest dialog has a visible confirm_btn, the agreement to the share
        // terms.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && (agree[0] = ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn)) != null && agree[0].isShown()));
        tap(agree[0]);
        // Tapping agree must have started SaveAndShareActivity; that intent then opens it.
        Intent open = Shadows.shadowOf(f).getNextStartedActivity();
        assertEquals(SaveAndShareActivity.class.getName(), open.getComponent().getClassName());
        SaveAndShareActivity a = StandInEnv.open(SaveAndShareActivity.class, open);
        tap(a.findViewById(R.id.btn_share_more));
        Intent send = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shared.exists());
        // The shared file must hold the same bytes as the saved one.
        assertArrayEquals(Files.readAllBytes(saved[0].toPath()), Files.readAllBytes(shared.toPath()));
        return saved[0];
    }

    private static File firstFile(File dir, String prefix) {
        // Returns null when the folder is missing or nothing matches; with several matches,
        // whichever listFiles gives first is returned.
        File[] f = dir.listFiles((d, n) -> n.startsWith(prefix));
        return f == null || f.length == 0 ? null : f[0];
    }

    @Test
    public void aReportSpanIsAtMostTwentySecondsAndOpensTheReportEditor() throws Exception {
        File video = new File(StorageMgr.TRUNK_PATH_ROOT, "phone/V_30.mp4");
        // Filmed upright: stored landscape with a rotation tag, shown (and its frames drawn) portrait.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShareVideoCropActivity a = cropPhoneVideo(video, "is_from_SharingExposureSelectActivity");
        SeekBar end = a.findViewById(R.id.crop_right_thumb);
        // The end thumb starts at 20, the longest span allowed for a report.
        assertEquals(20, end.getProgress());
        // 21 is refused with the too-long message formatted with 20.
        end.setProgress(21);
        tap(a.findViewById(R.id.crop_video_finish_btn_layout));
        ShadowLooper.idleMainLooper();
        assertEquals(java.text.MessageFormat.format(a.getString(R.string.report_video_time_too_long), 20),
                ShadowToast.getTextOfLatestToast());
        end.setProgress(20);
        tap(a.findViewById(R.id.crop_video_finish_btn_layout));
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(com.bririrex.app.ui.activity.ReportEditActivity.class.getName(), next[0].getComponent().getClassName());
        // 20 seconds given as 20000.
        assertEquals(20000, next[0].getLongExtra("extra_video_duration", 0));
        assertEquals("720x1280", next[0].getStringExtra("extra_video_resolution"));
        // 20 samples of 100 bytes = 2000 bytes in the source handed to the report editor.
        assertEquals(20 * SecondSamples.SAMPLE, new File(next[0].getStringExtra("extra_src_video_path")).length());
    }
}
