/*
 * Handles transfer events for one tar archive of thumbnails fetched by ThumbDownloadTask, and
 * writes the outcome into that task's state. A file of at least 100 bytes is unpacked into the
 * current thumb folder. If the expected folder then exists, its name joins the task's
 * downloadedNames. A short or unpackable archive is logged, deleted and counted as an error
 * against the task's current file name.
 */
package com.bririrex.app.sdk.bz.livemgr.service;

import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;

class ThumbDownloadListener implements DownloadProgressListener {

	@Override
	public void onStart(long tartalFlow) {
	}

	@Override
	public void onStopped(String fileName) {
	}

	@Override
	public void onDownloadSize(long size) {
	}

	@Override
	public boolean isInterrupt() {
		// Lets the transport abort once stopDownloadThumbTask sets the flag.
		return task.playbackMgr.isStopDown;
	}

	@Override
	public void onDownError(TransportException e) {
		// Counts against task.fileName rather than the exception, which is null when called from
		// onFinish.
		if(task.errorCounts.containsKey(task.fileName)){
			task.errorCounts.put(task.fileName, task.errorCounts.get(task.fileName)+1);
		}else{
			task.errorCounts.put(task.fileName, 1);
		}
		TimeUtils.sleep(333);
	}

	@Override
	public void onFinish(String fileName) {
		boolean isVail = false;
		long fileSize = (new File(fileName)).length();
		if (fileSize >= 100) { // 大于100字节则进行解包
			// Files under 100 bytes are rejected without unpacking.
			isVail = CommonUtil.unTar(fileName, task.playbackMgr.PLAYBACK_THUMB_FOLDER, true);
		}
		if (isVail){
			// Every "_A" is removed, so a rear-cam archive maps to the same folder name as its
			// plain counterpart.
			String folderName = FileUtils.getUrlFileName(fileName).replace("_A", "");
			File textFile = new File(task.playbackMgr.PLAYBACK_THUMB_FOLDER + folderName);
			// Unpacking may succeed without producing this folder; that still counts as an error,
			// though the success log below runs either way.
			if(!textFile.exists() || !textFile.isDirectory()){
				onDownError(null);
			}else{
				task.downloadedNames.add(folderName);
			}
			VLog.v("PlaybackMgr", "thumb tar download  untar ok:" + fileName + "===" + task.downloadedNames.size());
		}else{
			task.playbackMgr.getContentErrorTar(fileName);
			FileUtils.deleteFile(fileName);
			onDownError(null);
			VLog.i("PlaybackMgr", fileName + " untar error, please check.");
		}
	}
	
	ThumbDownloadListener(ThumbDownloadTask task){
		this.task = task;
	}
	

	ThumbDownloadTask task;
	
}
