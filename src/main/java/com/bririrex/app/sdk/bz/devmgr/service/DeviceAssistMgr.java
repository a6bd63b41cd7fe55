/*
 * Runs device side tasks, most of them on background VRunnable threads. One copies a camera's
 * single log file into a cache directory through the device's file transport, and another fetches
 * the equip log entries that a device query lists. A third prunes cached star almanac files down
 * to the newest one, which is kept in a field. The constructor registers the instance with
 * phoneMgr as an observer, but msgArrival returns false for every message. The almanac upload
 * method has an empty body.
 */
package com.bririrex.app.sdk.bz.devmgr.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.listener.TransportTaskListener;
import com.bririrex.app.sdk.transport.model.TransportToken;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备辅助功能管理
 */
public class DeviceAssistMgr implements IMsgObserver {

	public static final String            TAG                                = DeviceAssistMgr.class.getName();
	private static final String CAMER_EQUIP_LOG = "equiplog";
	private static final String CAMERA_LOG_ADDR = "record.log";
    /**
     * Matches the prefix GpsStarAlmanac, an underscore, exactly 14 digits and then alp; the dot is
     * unescaped in the regex, so any one character is accepted there.
     */
    private static final String STAR_ALMANAC_NAME_PATTERN = "(GpsStarAlmanac)_([0-9]{14}).alp";
    private static final String START_ALMANAC_REMOTE_PATH = "https://alp.u-blox.com/current_3d.alp";
    private final boolean IS_SUPPORT_START_ALMANAC = false;
    
    /**
     * Set only by refreshNewestStarAlmanac and null until a matching file has been found; a later
     * run with no matches leaves the old value in place.
     */
    File                               newestStarAlmanacFile;
    boolean                            isCheckFinish = true;
    
    public DeviceAssistMgr() {
        // The message id is passed as it stands; the instance receives callbacks through
        // msgArrival.
        AppLib.getInstance().phoneMgr.register(131841, this);
    }

    /**
     * Keeps only the newest matching almanac file in the temp cache. It filters regular files by
     * name, sorts them newest first, stores the first in newestStarAlmanacFile and deletes the
     * rest. It returns early and leaves the field unchanged if the directory is missing, empty or
     * has no match.
     */
    final void refreshNewestStarAlmanac() {
        File dir = new File(StorageMgr.CACHE_PATH_TEMP);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        Pattern pattern = Pattern.compile(STAR_ALMANAC_NAME_PATTERN);
        List<File> list = new ArrayList<File>();
        for (File file : files) {
            Matcher m = pattern.matcher(file.getName());
            if (file.isFile() && m.matches()) {
                list.add(file);
            }
        }

        if (list.isEmpty()) {
            return;
        }

        // Sorts by descending lastModified. For example, files stamped 100, 300 and 200 become
        // 300, 200, 100. Equal stamps compare as 0, so the stable sort keeps their listing order.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.lastModified() > rhs.lastModified()) {
                    return -1;
                } else if (lhs.lastModified() < rhs.lastModified()) {
                    return 1;
                }
                return 0;
            }
        });

        newestStarAlmanacFile = list.get(0);

        // Starts at index 1 so the newest file survives; a failed delete is ignored.
        for (int i = 1; i < list.size(); i++) {
            list.get(i).delete();
        }
    }

    /**
     * 上传设备星历数据.
     */
    public void uploadDeviceStarAlmanac(Device device, String vssid) {
    }

    @Override
    public boolean msgArrival(int msgId, Object data) {
        return false;
    }

    /**
     * 下载摄像头log文件
     */
    public void downloadCameraLogs(final Device dev) {
        // Returns early on null because the background task reads dev.bssid.
        if (dev == null) {
            return;
        }
        // The synchronous download runs off the caller's thread, and its boolean result is
        // dropped.
        VRunnable vRunnable = new VRunnable("download_camrea_logs") {
            @Override
            public void vrun() {
            	syncDownloadCameraLogs(dev);
            }
        };
        vRunnable.start();
    }
    
    /**
     * 下载摄像头log文件.
     * @return false表示下载失败.
     */
    public boolean syncDownloadCameraLogs(final Device dev) {
    	boolean success = false;
    	String cacheDir = StorageMgr.CACHE_PATH_TEMP_CAMERAS_LOG;
    	String fileBase = FileUtils.forceTrimFileName(dev.bssid);
    	String tmpName = cacheDir + fileBase + ".tmp";
        File tmpFile;
        String finalName = cacheDir + fileBase + ".log";
        File finalFile;
        File cacheFile = new File(cacheDir);
		long start = System.currentTimeMillis();
		VLog.i(TAG, "syncDownloadCameraLogs start");
		// Removes .log and .tmp files whose names lack this device's trimmed bssid, so the cache
		// holds logs for this camera only; files with other extensions are left alone.
		if (cacheFile.exists()) {
			File[] files = cacheFile.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					if (file.getName().endsWith(".log")
							|| file.getName().endsWith(".tmp")) {
						if (!file.getName()
								.contains(FileUtils.forceTrimFileName(dev.bssid))) {
							file.delete();
						}
					}
				}
			}
          
        }

        tmpFile = new File(tmpName);
        finalFile = new File(finalName);
        // Stale .tmp files are cleared so that a .tmp found after the download can only come from
        // this attempt.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        try {
        	// The device's download manager is stopped while the log is fetched. The finally block
        	// restarts it even when the transport throws.
        	AppLib.getInstance().localResMgr.downMgr.stop(dev);
            dev.getTransportLayer(Device.FILE_TP).download(CAMERA_LOG_ADDR, tmpFile, null, dev.isUnLimitBrandWidth());
        } catch (Exception e) {
            VLog.e(TAG, e);
        } finally {
            AppLib.getInstance().localResMgr.downMgr.start(dev);
        }
		VLog.i(TAG, "syncDownloadCameraLogs download end "
				+ (System.currentTimeMillis() - start));

        try {
            if (tmpFile.exists()) {
                if (finalFile.exists()) {
                    finalFile.delete();
                }
                // The old .log is deleted first, and success reflects only whether the rename
                // succeeded.
                success = tmpFile.renameTo(finalFile);
            } else {
                if (!finalFile.exists()) {
                    finalFile.createNewFile();
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return success;
	}

    /**
     * 下载设备的equip日志.
     */
    public void downLoadEquipLogs(final Device dev){
        if (dev == null) {
            return;
        }
		new VRunnable("download_equip_logs") {
			@Override
			public void vrun() {

				List<VBaseFile> files = AppLib.getInstance().deviceAssistNao
						.queryCameraDevFileSet(dev, CAMER_EQUIP_LOG);
				if (files == null || files.isEmpty()) {
					return;
				}
				final CountDownLatch latch = new CountDownLatch(files.size());
				for (VBaseFile file : files) {
					// Non-video entries are skipped and count the latch down at once.
					if (!file.isVideoFile()) {
						latch.countDown();
						continue;
					}
					String path = file.localUrl;
					// Directory entries are not downloaded, but they still count down so the latch
					// can reach zero.
					if (file.isFileDir()) {
						latch.countDown();
						continue;
					}
					File localFile = new File(path);
					// An existing local copy means the entry is already fetched, so it is skipped.
					if (localFile.exists()) {
						latch.countDown();
						continue;
					}
					if (!localFile.getParentFile().exists()) {
						localFile.getParentFile().mkdirs();
					}
					if (!localFile.exists()) {
						try {
							localFile.createNewFile();
						} catch (IOException e) {
							VLog.e(TAG, e);
						}
					}
					// Queues the download asynchronously. From here the latch is counted down only
					// by onFailure and onSuccess; onAbort and onRefused leave the count unchanged.
					dev.getTransportLayer(Device.FILE_TP).addDownloadTask(
							file, localFile, new TransportTaskListener() {
								@Override
								public void onAbort() {
									VLog.v(TAG, "onAbort");
								}

								@Override
								public void onFailure(TransportToken token) {
									latch.countDown();
									VLog.v(TAG,
											"failure:" + token.fileInfo.name);

								}

								@Override
								public void onProgress(TransportToken token,
										int progress) {
									VLog.v(TAG, "onProgress");

								}

								@Override
								public void onRefused(TransportToken token) {
								}

								@Override
								public void onStart(TransportToken token) {

									VLog.v(TAG, "onStart " + "fileName："
											+ token.fileInfo.name);

								}

								@Override
								public void onSuccess(TransportToken token) {
									latch.countDown();

									VLog.v(TAG,
											"success:" + token.fileInfo.name);

								}
							});

				}
				try {
					// Waits until every entry has been skipped, has failed or has succeeded; an
					// interrupt is logged and the thread ends.
					latch.await();
				} catch (InterruptedException e) {
					VLog.e(TAG, e);
				}
			}
		}.start();
	}
}
