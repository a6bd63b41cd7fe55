/*
 * Helpers for the sport track files that go with recorded videos. Several methods find the first
 * 14-digit yyyyMMddHHmmss token in an underscore-separated video name and rebuild a name or a
 * millisecond time from it; deleteSportFile uses that name to find the matching .gpx file. Other
 * helpers check a local video's codec, read the last line of a text file, and download and unzip
 * or rename sport files on VRunnable threads that return to the caller at once. Parsing and format
 * both use the device's default time zone, so names and times match only within the same zone.
 */
package com.bririrex.app.sdk.bz.ddsport.service;

import android.net.Uri;

import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.utils.HttpDownloader;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.video.mc.MediaHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SportUtils {
    private static final String TAG = "SportUtils";
    /**
     * deleteSportFile builds a track path as sport dir + prefix + video name + NAME_SUFFIX.
     */
    public static final String NAME_NORMAL = "normal_";
    public static final String NAME_SR = "sr_";
    public static final String NAME_SRGPS = "srgps_";
    public static final String NAME_SUFFIX = ".gpx";
    public static final String FORMAT_ONLY_DAY = "H:mm:ss";
    /**
     * MMM is written in English because format fixes Locale.ENGLISH.
     */
    public static final String FORMAT_FULL_DATE = "MMM dd.yyyy H:mm:ss";

    public static String getVideoNameByName(String path) {
        // Checked on the whole input before it is split, so "_A" anywhere in it, even in a folder
        // name, adds the suffix.
        boolean acc = path.contains("_A");
        String[] values = path.split("_");
        //过滤掉T、P标志，与时间搓取年月日时分秒
        long createTime = 0;
        int i = 0;
        int index = -1;
        // The first 14-character numeric field wins; later ones are ignored.
        for (i = 0; i < values.length; i++) {
            if (values[i].length() == 14 && StringUtils.isNumeric(values[i])) {
                path = values[i];
                index = i;
                break;
            }
        }
        // With no token createTime stays 0, and the result is time 0 formatted in the local zone.
        // A token that fails to parse gives the current time instead.
        if (index != -1) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = sdf.parse(path);
                createTime = date.getTime();
            } catch (Exception ex) {
                createTime = System.currentTimeMillis();
            }
        }

        // Reformatting normalises the name: "VID_<T>_A.mp4" splits into VID, <T> and A.mp4 and
        // becomes "<T>_A". All other fields are dropped.
        String fileName = format(createTime, "yyyyMMddHHmmss");
        if (acc) {
            fileName += "_A";
        }
        return fileName;
    }

    /**
     * Expects the time token as the first field. With exactly three fields the middle one counts
     * as seconds and is added: "<T>_30_A" gives T plus 30000 ms. Any failure, including a null
     * name or a non-numeric middle field, returns the current time.
     */
    public static long getVideoCreateTimeByName(String fileName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        long createTime = 0;
        try {
            String[] strs = fileName.split("_");
            // DateFormat.parse stops at the end of the pattern, so text straight after the 14
            // digits does not make it fail.
            Date date = sdf.parse(strs[0]);
            createTime = date.getTime();
            if(strs.length == 3) {
                long alt = Long.valueOf(strs[1]);
                createTime += alt * 1000;
            }
        } catch (Exception ex) {
            createTime = System.currentTimeMillis();
        }
        VLog.v(TAG, "getVideoCreateTimeByName:" + createTime);
        return createTime;
    }

    /** 获取视频原始路径的文件名
     *
     * @param orgName
     * 	视频文件的原始路径
     *
     * @return 文件名中14位数字的时间部分，及其后的字段 */
    public static String getVideoNameNoExByPath(String orgName) {
        String returnName = FileUtils.getUrlFileName(orgName);

        String[] values = returnName.split("_");
        int i = 0;
        int index = -1;
        for (i = 0; i < values.length; i++) {
            if (values[i].length() == 14 && StringUtils.isNumeric(values[i])) {
                returnName = values[i];
                index = i;
                break;
            }
        }
        // Fields after the token are kept only when one or two follow: "VID_<T>_12_A" gives
        // "<T>_12_A", while three trailing fields give just "<T>". Without a token the whole file
        // name from getUrlFileName is returned.
        if (index != -1) {
            //附加时间之后的字段
            if (values.length == index + 3) {
                returnName += "_" + values[index + 1] + "_" + values[index + 2];
            }
            if (values.length == index + 2) {
                returnName += "_" + values[index + 1];
            }
        }
        VLog.v(TAG, "getVideoNameByPath:" + returnName);
        return returnName;
    }

    /** 通过timems获取对应视频时间
     * @param orgName
     * 	视频文件的原始名称
     *
     * @param timems
     * 	相对于文件名时间的偏移，毫秒
     *
     * @return 文件名时间加上timems后的yyyyMMddHHmmss格式，
     *  若有附加数字字段，则追加"_"和该数字
     *  	*/
    public static String getVideoNameByTime(String orgName, long timems) {
        String[] values = orgName.split("_");
        int i = 0;
        int index = -1;
        for (i = 0; i < values.length; i++) {
            if (values[i].length() == 14 && StringUtils.isNumeric(values[i])) {
                orgName = values[i];
                index = i;
                break;
            }
        }
        long createTime = 0;
        long alt = 0;
        if (index != -1) {
            // A numeric field right after the token becomes alt only when it is the last field or
            // exactly one field follows it.
            if (values.length == index + 2 && StringUtils.isNumeric(values[index + 1])) {
                alt = Long.valueOf(values[index + 1]);
            }
            if (values.length == index + 3 && StringUtils.isNumeric(values[index + 1])) {
                alt = Long.valueOf(values[index + 1]);
            }
            // alt loses the whole seconds of timems only when it is larger than them: alt 30 with
            // timems 12000 becomes 18, while alt 12 or less stays as it is.
            if(alt != 0) {
                long timeInt = timems/1000;
                if(alt > timeInt) {
                    alt -= timeInt;
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = sdf.parse(orgName);
                createTime = date.getTime();
            } catch (Exception ex) {
                // A parse failure leaves createTime at 0, so the result is time 0 plus timems.
                ex.printStackTrace();
            }
            // For example, "<T>_30_A" with timems 12000 gives T plus 12 s, formatted, followed by
            // "_18"; the trailing A is not kept. With no token, the result is time 0 formatted
            // with no suffix.
            createTime = createTime + timems;
        }
        String fileName = format(createTime, "yyyyMMddHHmmss");
        if(alt != 0) {
            fileName += "_" + alt;
        }

        VLog.v(TAG, "getVideoNameByTime:" + fileName);
        return fileName;
    }

    /**
     * time is milliseconds since the epoch and is shown in the default time zone; Locale.ENGLISH
     * keeps month names the same on every device.
     */
    public static String format(long time, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return sdf.format(time);
    }

    public static void deleteSportFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }

        //优先删除普通运动文件
        String name = getVideoNameNoExByPath(path);
        // The directory is joined with no separator, so getExtTrackSportDir must return it with a
        // trailing one.
        String sportPath = StorageMgr.getExtTrackSportDir() + NAME_NORMAL + name + NAME_SUFFIX;
        VLog.v(TAG, "deleteSportFile:" + path + " " + sportPath);
        File file = new File(sportPath);
        if (file.exists()) {
            file.delete();
            // Returning here means the sr_ file is tried only when no normal_ file exists.
            return;
        }

        sportPath = StorageMgr.getExtTrackSportDir() + NAME_SR + name + NAME_SUFFIX;
        VLog.v(TAG, "deleteSportFile:" + path + " " + sportPath);
        file = new File(sportPath);
        if (file.exists()) {
            file.delete();
        }
    }

    public static boolean isH265VideoFileByMedia(String path) {
        // URLs are not probed. Since https also starts with "http", every remote path counts as
        // not H.265.
        if (StringUtils.isEmpty(path) || path.startsWith("http")) {
            return false;
        }
        Uri uri;
        if (path.startsWith("file://")) {
            uri = Uri.parse(path);
        } else {
            uri = Uri.parse("file://" + path);
        }
        String result = MediaHelper.GetFrameMine(uri);
        if (result != null) {
            // Looks for the lowercase substring "hevc" in what GetFrameMine returns; a null result
            // counts as not H.265.
            return result.contains("hevc");
        }
        return false;
    }


    public static String getFileLastLine(String FileName){
        String lastLine = "";
        try {
            RandomAccessFile rf = new RandomAccessFile(FileName, "r");
            long FileLength = rf.length();
            if (FileLength == 0) {
                rf.close();
                return "";
            } else {
                // The scan starts one byte before the end, so a final newline is skipped. For
                // "a\nb\n" (length 4) it checks byte 2 ('b'), then byte 1 ('\n'), and reads "b"
                // from byte 2.
                long pos = FileLength - 1;
                boolean found = false;
                while (pos > 0) {
                    pos--;
                    rf.seek(pos);
                    if (rf.readByte() == '\n') {
                        // RandomAccessFile.readLine turns each byte into one char, so multi-byte
                        // UTF-8 text is not decoded.
                        lastLine = rf.readLine(); //最后一条
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // With no newline before the last byte, the whole file from the start is
                    // returned; this also covers a one-byte file, where the loop never runs.
                    rf.seek(0);
                    lastLine = rf.readLine();
                }
            }
            rf.close();
            return lastLine;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastLine;

    }

    /**
     * Returns at once; the download runs on a VRunnable thread. callback is called on that thread,
     * from onFinish after the unzip attempt, or with false when the download fails.
     */
    public static void downFile(String url, final File downedFile, final VCallBack callback) {
        new VRunnable("down_sport_file") {
            @Override
            public void vrun() {
                DownloadProgressListener listener = new DownloadProgressListener() {
                    @Override
                    public void onStart(long size) {

                    }
                    @Override
                    public void onDownloadSize(long size) {

                    }
                    @Override
                    public void onFinish(String path) {
                        final File file = new File(path);
                        // Results under 100 bytes are deleted and are not unzipped.
                        if (file.length() < 100) {
                            file.delete();
                            VLog.e(TAG, path + " file length exception.");
                            return;
                        }
                        VLog.v(TAG, "onFinish downedFile:" + path);
                        // Unpacks into StorageMgr.CACHE_PATH_SPORT. If that fails, the archive is
                        // deleted before false is reported.
                        boolean ret = CommonUtil.unZip(path, StorageMgr.CACHE_PATH_SPORT, true);
                        if (!ret) {
                            FileUtils.deleteFile(path);
                            VLog.e(TAG, path + " unTar fail. delete it.");
                            callback.callBack(false);
                        } else {
                            callback.callBack(true);
                        }
                    }
                    @Override
                    public void onStopped(String path) {
                    }
                    @Override
                    public boolean isInterrupt() {
                        // Always answers false, so this listener never asks the download to stop.
                        return false;
                    }
                    @Override
                    public void onDownError(TransportException e) {
                        // downloadFile throws after this, and the catch below reports it.
                        VLog.e(TAG, " file download error" + e);
                    }
                };
                HttpDownloader downloader = new HttpDownloader();
                try {
                    downloader.downloadFile(url, downedFile, listener, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.callBack(false);
                }
            }
        }.start();
    }

    public static void renameSportFile(final String from, final String to) {
        // The rename runs after this method has returned, so the caller is not told whether it
        // happened; a missing source is only logged.
        new VRunnable("sport_file_rename") {
            @Override
            public void vrun() {
                final File outFolderFile = new File(from);
                if (!outFolderFile.exists()) {
                    VLog.v(TAG, "outFolderFile.exists() = " + outFolderFile.exists());
                    return;
                }
                outFolderFile.renameTo(new File(to));
            }
        }.start();
    }

}
