package com.bririrex.app.sdk.bz.livemgr.service;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.ITransport;
import com.bririrex.app.sdk.transport.exception.TransportUnInitiallizedException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the camera's thumbnail packages ("yyyyMMddHHmmss.tar", one per recording file, named
 * by the file's start time) nearest the current play time first. Each package is unpacked into its
 * own folder by {@link ThumbDownloadListener}, and the folder names are handed to
 * addThumbFolderList in batches.
 */
class ThumbDownloadTask extends VRunnable {
	private static final String TAG = "PlaybackMgr";

	final Device device;
	final PlaybackMgr playbackMgr;
	ArrayList<String> downloadedNames = new ArrayList<>();
	/** Failures per package name; the listener fills it. */
	HashMap<String, Integer> errorCounts = new HashMap<>();
	String fileName;

	ThumbDownloadTask(PlaybackMgr playbackMgr, String name, Device device) {
		super(name);
		this.playbackMgr = playbackMgr;
		this.device = device;
	}

	@Override
	public void vrun() {
		TimeUtils.sleep(100);
		ITransport transport;
		try {
			playbackMgr.updateThumbPath(device);
			transport = device.getTransportLayer(Device.FILE_TP);
		} catch (TransportUnInitiallizedException e) {
			VLog.e(TAG, e);
			playbackMgr.isThumbDowning = false;
			return;
		}
		DownloadProgressListener listener = new ThumbDownloadListener(this);
		// Names not to ask for again: failed 3 times, or finished without the listener hearing of it.
		Set<String> skipNames = new HashSet<>();
		while (!playbackMgr.isStopDown && device.isConnected) {
			fileName = playbackMgr.getNoDownThumbPackeNameByPlayTime(device, playbackMgr.getCurrentPlayTime(), skipNames);
			if (fileName == null) {
				break;
			}
			int doneBefore = downloadedNames.size();
			Integer errorsBefore = errorCounts.get(fileName);
			VLog.v(TAG, "thumb tar download:" + fileName);
			transport.download(fileName, new File(playbackMgr.PLAYBACK_THUMB_FOLDER + fileName), listener,
					device.isUnLimitBrandWidth());
			Integer errors = errorCounts.get(fileName);
			boolean heard = downloadedNames.size() > doneBefore || (errors != null && !errors.equals(errorsBefore));
			if (!heard || (errors != null && errors >= 3)) {
				skipNames.add(fileName);
			}
			// Flushes every 3 folders; while nothing is shown yet, the first 1 is shown at once.
			if (downloadedNames.size() >= 3 || (!downloadedNames.isEmpty() && playbackMgr.thumbList.isEmpty())) {
				playbackMgr.addThumbFolderList(downloadedNames);
				downloadedNames.clear();
			}
		}
		if (!downloadedNames.isEmpty()) {
			playbackMgr.addThumbFolderList(downloadedNames);
			downloadedNames.clear();
		}
		playbackMgr.isThumbDowning = false;
	}
}
