/*
 * Runs on a pool thread and fetches single JPEG thumbnails for one device, one video at a time,
 * until no candidate is left or a stop is requested. PlaybackMgr.getPlaybackFileByName picks each
 * next video, skipping those whose thumbnail file exists or that failed three times.
 * OneThumbDownloadListener updates errorCounts and downloadedNames as each transfer ends. Finished
 * names are handed to PlaybackMgr.addThumbFolderList in batches, so listeners are notified less
 * often than once per file.
 */
package com.bririrex.app.sdk.bz.livemgr.service;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.ITransport;
import com.bririrex.app.sdk.transport.exception.TransportUnInitiallizedException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

class OneThumbDownloadTask extends VRunnable {

	@Override
	public void vrun() {
		TimeUtils.sleep(100);
		ITransport transport;
		try {
			// Points the thumb folder at this device before any path is built from it.
			playbackMgr.updateThumbPath(device);
			transport = device.getTransportLayer(Device.FILE_TP);
		} catch (TransportUnInitiallizedException e1) {
			VLog.e("PlaybackMgr", e1);
			return;
		}
		
		DownloadProgressListener downloadTaskListener = new OneThumbDownloadListener(this);
		// The "fist" sentinel makes the search begin at the last entry of the device's video list.
		fileName = playbackMgr.getPlaybackFileByName("fist", device, errorCounts);
		while(this.fileName != null){
			if(playbackMgr.isStopDown){
				break;
			}
			if (!device.isConnected) {
				return;
			}
			
			
			// Requests the remote name with its extension replaced by _T.jpg, saved at the path
			// getNewFolderFilePath gives; passing true makes that call create the folder first.
			String downName = FileUtils.getFileNameNoEx(fileName) + "_T.jpg";
			String savePath = playbackMgr.getNewFolderFilePath(device, fileName, true);
			VLog.v("PlaybackMgr", " miniOne 1111 download downName:" + fileName + " savePath:" + savePath);
			transport.download(downName, new File(savePath), downloadTaskListener, device.isUnLimitBrandWidth());
			// The next candidate is looked up relative to the current file before the batch test,
			// so reaching the end of the list (null) triggers the final flush.
			String temp = playbackMgr.getPlaybackFileByName(fileName, device, errorCounts);
			
			if(downloadedNames.size() >= 3){
				playbackMgr.addThumbFolderList(downloadedNames);
				downloadedNames.clear();
			}else if(temp == null || playbackMgr.isStopDown || playbackMgr.thumbList.size() == 0 && downloadedNames.size() >=2) {
				playbackMgr.addThumbFolderList(downloadedNames);
				downloadedNames.clear();
			}
			this.fileName = temp;

		}
		// Reached after a stop or an exhausted list, and lets startDownloadThumbTask launch a new
		// task.
		playbackMgr.isThumbDowning = false;
		
		
	}

	final Device device;
	final PlaybackMgr playbackMgr;
	OneThumbDownloadTask(PlaybackMgr playbackMgr, String name, Device device) {
		super(name);
		this.playbackMgr = playbackMgr;
		this.device = device;
	}
	
	/**
	 * Filled by the listener and emptied after each handover to addThumbFolderList.
	 */
	ArrayList<String> downloadedNames = new ArrayList<>();
	/**
	 * Failure count per video name, shared with the listener and read by getPlaybackFileByName.
	 */
	HashMap<String, Integer> errorCounts = new HashMap<>();
	/**
	 * Name of the video being fetched; the listener keys its error counts on it.
	 */
	String fileName;

}
