/*
 * Reacts to the transfer events for one JPEG thumbnail fetched by OneThumbDownloadTask, and writes
 * the results back into that task's shared state. A finished file under 100 bytes is logged,
 * deleted and counted as an error. A file whose matching folder is missing is also counted as an
 * error. Otherwise its name joins the task's downloadedNames batch.
 */
package com.bririrex.app.sdk.bz.livemgr.service;

import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;

class OneThumbDownloadListener implements DownloadProgressListener{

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
		// Lets the transport abort as soon as stopDownloadThumbTask sets the flag.
		return task.playbackMgr.isStopDown;
	}

	@Override
	public void onDownError(TransportException e) {
		// Keyed on the task's current file name, not on the exception, which is null when called
		// from onFinish; once a name reaches 3 errors, getPlaybackFileByName stops offering it.
		if(task.errorCounts.containsKey(task.fileName)){
			task.errorCounts.put(task.fileName, task.errorCounts.get(task.fileName)+1);
		}else{
			task.errorCounts.put(task.fileName, 1);
		}
		// Pauses the downloading thread for 333 ms before the task moves on to pick the next file.
		TimeUtils.sleep(333);
	}

	@Override
	public void onFinish(String fileName) {
		
		boolean isVail = (new File(fileName)).length() >= 100 ? true : false;
		VLog.v("PlaybackMgr","is Valid = "+isVail+", file name = "+fileName);
		if(!isVail){
			task.playbackMgr.getContentErrorTar(fileName);
			FileUtils.deleteFile(fileName);
			onDownError(null);
			VLog.i("PlaybackMgr", fileName + "  error, please check.");
		}else{
			String urlFileName = FileUtils.getUrlFileName(fileName);
			// Success also needs a directory named after the file under the current thumb folder;
			// without it the download is counted as a failure.
			File textFile = new File(task.playbackMgr.PLAYBACK_THUMB_FOLDER + urlFileName);
			if(!textFile.exists() || !textFile.isDirectory()){
				onDownError(null);
			}else{
				task.downloadedNames.add(urlFileName);
				VLog.v("PlaybackMgr", "thumb  download name = " + urlFileName + task.downloadedNames.size()+" bssid = "+task.device.bssid+" filePath = "+fileName);
			}
		}
	}
	
	
	OneThumbDownloadListener(OneThumbDownloadTask task){
		this.task = task;
	}

	OneThumbDownloadTask task;
	
	

}
