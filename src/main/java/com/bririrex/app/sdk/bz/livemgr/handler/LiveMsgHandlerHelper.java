/*
 * Turns live and playback JSON into Device state and request bodies. Response parsers read
 * JsonRspMsg.jsonRstData, write to the Device, its capacity or resStatis, and push results to
 * AppLib's liveMgr or devMgr. The two file-list parsers sort entries by start time and merge
 * back-to-back recordings with the same compression ratio into PlaybackFileInfo groups, while
 * handing the ungrouped DevFileInfo list to liveMgr. Request builders read SendMsg.paramObj, each
 * assuming its own type, and return a JSON string; mail handlers mostly notify listeners only for
 * the currently operated device.
 */
package com.bririrex.app.sdk.bz.livemgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.DevVerConst;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceCap;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.livemgr.service.ILiveStateListener;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveMsgHandlerHelper {
	private static final String TAG = "LiveMsgHandlerHelper";
	
	protected void updateResStatis(Device dev, JSONObject detail) {
		// optInt yields 0 for a missing key, so a partial status message resets the absent
		// counters to 0.
		dev.resStatis.status = detail.optInt("status");
		dev.resStatis.success_num = detail.optInt("success_num");
		dev.resStatis.total_num = detail.optInt("total_num");
		// devMgr listeners are told after all three counters are set, with no payload, and read
		// the values from dev.resStatis.
		AppLib.getInstance().devMgr.notifyMessage(2097154, null);
	}
	
	protected DeviceCap updateDeviceCap(RspMsg rspMsg) {
		DeviceCap cap = ((Device)rspMsg.device).capacity;
		// A non-JSON response returns the capacity untouched; in a JSON one any absent key
		// overwrites its field with the optInt/optString default.
		if (rspMsg instanceof JsonRspMsg) {
			JSONObject detail = ((JsonRspMsg)rspMsg).jsonRstData;
			cap.audioType = detail.optString("aud_pt");
			cap.bitRate = detail.optInt("bs_bitrat");
			cap.frameRate = detail.optInt("bs_frmrate");
			cap.resolutionRatio = detail.optString("bs_pixel");
			cap.audioSampleRate = detail.optInt("aud_samplerate");
		}
		return cap;
	}
	
	public List<PlaybackFileInfo> firstStorageFileListQuery(RspMsg rspMsg) {
		List<PlaybackFileInfo> resultList = null;
		// Null, not an empty list, means nothing to store, and the caller checks for it.
		if(!(rspMsg instanceof JsonRspMsg)){
			return null;
		}
		JSONObject detail = ((JsonRspMsg) rspMsg).jsonRstData;
		Device dev = (Device)rspMsg.device;
		resultList = new ArrayList<PlaybackFileInfo>();

		List<DevFileInfo> allFileInfos = new ArrayList<DevFileInfo>();
		JSONArray fileArray = detail.optJSONArray("file");
		if(null == fileArray || fileArray.length() <= 0){
			return null;
		}
		// The entries are sorted by starttime compared as text, not as numbers, and the grouping
		// loop below relies on ascending start order.
		List<JSONObject> fileDetailList = new ArrayList<JSONObject>();
		for (int i = 0; i < fileArray.length(); i++) {
			fileDetailList.add(fileArray.optJSONObject(i));
		}
		//排序
		Collections.sort(fileDetailList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject arg0, JSONObject arg1) {
				String time0 = arg0.optString("starttime");
				String time1 = arg1.optString("starttime");
				if(time0.compareTo(time1) >0) {
					return 1;
				}else if(time0.compareTo(time1) <0) {
					return -1;
				}
				return 0;
			}
		});

		long beginTime = 0;
		long endTime = 0;
		long fileEndtime = 0;
		long fileSize = 0;
		long curFilesize = 0;
		List<Long> childFileList = new ArrayList<Long>();
		float compressRatio = 1f;
		boolean isFirstFileRecord = true;
		for (JSONObject obj : fileDetailList) {
			String fileName = obj.optString("name");
			// A missing or non-numeric starttime or endtime makes parseLong/valueOf throw
			// NumberFormatException, which leaves this method.
			long fileStarttime = Long.parseLong(obj.optString("starttime"));
			fileEndtime = Long.valueOf(obj.optString("endtime"));
			float fileCompressRatio = PlaybackFileInfo.getCompressRaitoByName(fileName);
			int matchVal = obj.optInt("matchval");
			curFilesize = obj.optLong("size");
			DevFileInfo devFileInfo = new DevFileInfo();
			devFileInfo.startTime = fileStarttime;
			devFileInfo.endTime = fileEndtime;
			devFileInfo.name = fileName;
			devFileInfo.compressRaito = fileCompressRatio;
			devFileInfo.matchval = matchVal;
			devFileInfo.fileSize = curFilesize;
			allFileInfos.add(devFileInfo);
			// Example with files 100-160, then 160-220 with the same ratio, then 300-360: the
			// first opens group 100-160. The second starts exactly at 160, so 160 joins
			// childFileList, the end becomes 220 and the sizes add. The third starts at 300, so
			// group 100-220 (duration 120, children [160]) is emitted and 300-360 opens the next.
			if (isFirstFileRecord) {
				isFirstFileRecord = false;
				beginTime = fileStarttime;
				endTime = fileEndtime;
				compressRatio = fileCompressRatio;
				fileSize = curFilesize;
			} else if (fileStarttime < endTime) {
				// A file that starts before the current group's end neither merges nor opens a
				// group; only the running size is replaced by its own.
				fileSize = curFilesize;
			} else if( fileStarttime == endTime && fileCompressRatio == compressRatio) {
				//合为同一组,但是不作为一个单独的文件
				childFileList.add(fileStarttime);
				endTime = fileEndtime;
				fileSize += curFilesize;
			}else {
				//新建文件组
				PlaybackFileInfo newFileInfo = new PlaybackFileInfo(beginTime, endTime, endTime - beginTime, compressRatio, childFileList, fileSize);
				resultList.add(newFileInfo);
				// A fresh list is needed because the emitted PlaybackFileInfo holds the old one.
				childFileList = new ArrayList<Long>();
				compressRatio = fileCompressRatio;
				beginTime = fileStarttime;
				endTime = fileEndtime;
				fileSize = curFilesize;
			}
			
		}
		// The last group ends at the last file's endtime and its size is the sum of its files.
		PlaybackFileInfo f = new PlaybackFileInfo(beginTime, fileEndtime, fileEndtime - beginTime, compressRatio, childFileList, fileSize);
		resultList.add(f);

		//设置回放文件列表
		AppLib.getInstance().liveMgr.setFirstDevVideoFiles(dev, allFileInfos);

		// The caller gets the grouped list, while the per-file list with every file ungrouped was
		// stored in liveMgr just above.
		return resultList;
	}
	
	public String getResEventDelDetail(SendMsg sendMsg) {
		String result = "";
		JSONObject detail= new JSONObject();
		try {
			// paramObj must be a List of DevFileInfo; the body becomes {"file":[name, ...]} in
			// list order.
			@SuppressWarnings("unchecked")
			List<DevFileInfo> fileList = (List<DevFileInfo>) sendMsg.paramObj;
			JSONArray files = new JSONArray();
			detail.put("file", files);
			for(DevFileInfo df : fileList) {
				files.put(df.name);
			}
		} catch (JSONException e) {
			VLog.e(TAG, "", e);
		}
		result = detail.toString();
		return result;
	}
	
	public void liveModeQuery(RspMsg rspMsg) {
		if(!(rspMsg instanceof JsonRspMsg)) {
			return;
		}
		JSONObject detail = ((JsonRspMsg) rspMsg).jsonRstData;
		Device dev = (Device)rspMsg.device;
		// Only the exact playmode "playback" gives mode 2; any other value, including a missing
		// key, gives 1.
		if (detail.optString("playmode").equals("playback")) {
			dev.capacity.curLiveMode = 2;
		}else {
			dev.capacity.curLiveMode = 1;
		}
		dev.capacity.curStreamType = detail.optInt("stream_type");
		dev.capacity.curFrameRate = detail.optInt("frmrate");
	}
	
	public String liveVideoCapSetDetail(SendMsg sendMsg) {
		String result = "";
		// The body carries the wanted stream type and frame rate from curStreamType and
		// curFrameRate, not the reported bitRate or frameRate.
		DeviceCap cap = (DeviceCap) sendMsg.paramObj;
		JSONObject detail=  new JSONObject();
		try {
			detail.put("stream_type", cap.curStreamType);
			detail.put("frmrate", cap.curFrameRate);
		} catch (JSONException e) {
			VLog.e(TAG, "", e);
		}
		result = detail.toString();
		return result;
	}

	public void mailHandleCaptureDone(Device dev, JSONObject detail) {
		String imgName = detail.optString("imgname");
		// A capture event without an image name is dropped.
		if(StringUtils.isEmpty(imgName)){
			return;
		}
		// The picture is reached over plain HTTP at the device's IP with the name as its path, and
		// listeners get that URL in dataStr.
		String imgPath = "http://" + dev.ipAddrStr + "/" + imgName;
		RspMsg mailMsg = new RspMsg();
		mailMsg.dataStr = imgPath;
		mailMsg.device = dev;
		AppLib.getInstance().liveMgr.notifyMessage(264450, mailMsg);
	}

	public void mailHandlePbChange(Device dev, JSONObject detail) {
		// A resolution change goes out only for the currently operated device, with the playtime
		// string as payload.
		if(dev.getCurOprDev().equals(dev)){
			AppLib.getInstance().liveMgr.notifyPlaybackListChanged(3, detail.optString("playtime"));
		}
	}

	//回放列表文件删除、增加消息
	public void mailHandlePlaybackListUpdate(Device dev,JSONObject detail) {
		if(null == dev) {
			VLog.i(TAG, "mailHandlePlaybackListUpdate dev=NULL");
			return;
		}
		// An action that is neither delete nor add changes no group, but it still reaches
		// updateDevVideoFileList below as a non-delete.
		boolean isDelete = detail.optString("action").equals("delete");
		boolean isAdd = detail.optString("action").equals("add");
		long startTime = Long.parseLong(detail.optString("starttime"));
		long endTime = Long.valueOf(detail.optString("endtime"));
		String fileName = detail.optString("name");
		float compressRaito = PlaybackFileInfo.getCompressRaitoByName(fileName);
		int matchval = detail.optInt("matchval");
		Device mailDev = dev;
		// Rear-camera files of a hardware-associated device go to its first associated device;
		// with a null or empty association list they stay on this device.
		if(dev.isAssociateByHard() && VBaseFile.isRearCamFile(fileName)) {
			VLog.v(TAG, "this is rear cam file:" + fileName);
			List<Device> devList = dev.associationdevList;
			if (null != devList && !devList.isEmpty()) {
				//后置摄像头文件变更
				VLog.v(TAG, "reset target dev");
				mailDev = dev.associationdevList.get(0);
			}
		}
		// A MATCHVAL_ALL file marks the target as supporting the small stream, and the record is
		// persisted only when that flag flips.
		if(matchval == DevFileInfo.MATCHVAL_ALL){
			if(!mailDev.isSuportSmallStream()){
				mailDev.capacity.isSuportSmallStream = true;
				AppLib.getInstance().devMgr.devDao.update(mailDev);
			}
		}

		// The event describes one file, so the group has no children and its duration is end minus
		// start.
		PlaybackFileInfo pfi = new PlaybackFileInfo(startTime, endTime, endTime - startTime, compressRaito);
		// In both branches the grouped list is updated first; then the playback manager removes
		// the file, or starts thumbnail download once the list has it.
		if(isDelete) {
			pfi.isDelete = true;
			AppLib.getInstance().liveMgr.updatePlaybackList(mailDev, pfi);
			AppLib.getInstance().liveMgr.getDevPlaybackMgr(mailDev).deleteOnePlaybackFile(pfi, false);
		}else if(isAdd) {
			pfi.isDelete = false;
			AppLib.getInstance().liveMgr.updatePlaybackList(mailDev, pfi);
			AppLib.getInstance().liveMgr.getDevPlaybackMgr(mailDev).startDownloadThumbTask(mailDev);
		}

		DevFileInfo devFileInfo = new DevFileInfo();
		devFileInfo.startTime = startTime;
		devFileInfo.endTime = endTime;
		devFileInfo.name = detail.optString("name");
		devFileInfo.compressRaito = compressRaito;
		AppLib.getInstance().liveMgr.updateDevVideoFileList(mailDev, devFileInfo, isDelete);
	}

	//回播状态切换
	public void mailHandlePlaybackStatusUpdate(Device dev, JSONObject detail) {
		String status = detail.optString("switch");
		String playtime = detail.optString("playtime");
		// The PLAYBACK_STATUS built from switch, playtime and the device is applied only for the
		// currently operated device.
		if ((dev.getCurOprDev().equals(dev))) {
			AppLib.getInstance().liveMgr.updatePlaybackStatus((ILiveStateListener.PLAYBACK_STATUS.getPlaybackStatus(status, playtime, dev)));
		}
	}

	//回放文件切换
	public void mailHandlePlaybakFileSwitch(Device dev, JSONObject detail) {
		if(null == dev) {
			VLog.i(TAG, "mailHandlePlaybakFileSwitch dev=NULL");
			return;
		}
		String fileName =  detail.optString("name");
		long startTime = Long.parseLong(detail.optString("starttime"));
		long endTime = Long.valueOf(detail.optString("endtime"));
		float compressRaito = PlaybackFileInfo.getCompressRaitoByName(fileName);
		// pfi carries the file name so listeners can tell which file playback moved to.
		PlaybackFileInfo pfi = new PlaybackFileInfo(startTime, endTime, endTime - startTime, compressRaito);
		pfi.name = fileName;
		if(dev.getCurOprDev().equals(dev)){
			AppLib.getInstance().liveMgr.notifyPlaybackListChanged(1, pfi);
		}
	}
	
	public List<PlaybackFileInfo> playbackFilelistQuery(RspMsg rspMsg) {
		List<PlaybackFileInfo> resultList = null;
		if(!(rspMsg instanceof JsonRspMsg)) {
			return null;
		}
		JSONObject detail = ((JsonRspMsg) rspMsg).jsonRstData;
		Device dev = (Device)rspMsg.device;
		resultList = new ArrayList<PlaybackFileInfo>();

		List<DevFileInfo> allFileInfos = new ArrayList<DevFileInfo>();
		//filenum
		if(!detail.isNull("num")){
			// The count is taken only when num is present and not JSON null; otherwise the old
			// count stays.
			dev.resStatis.playbackFileNum = detail.optInt("num");
		}
		JSONArray fileArray = detail.optJSONArray("file");
		if(null == fileArray || fileArray.length() <= 0){
			return null;
		}
		List<JSONObject> fileDetailList = new ArrayList<JSONObject>();
		for (int i = 0; i < fileArray.length(); i++) {
			fileDetailList.add(fileArray.optJSONObject(i));
		}
		//排序
		Collections.sort(fileDetailList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject arg0, JSONObject arg1) {
				String time0 = arg0.optString("starttime");
				String time1 = arg1.optString("starttime");
				if(time0.compareTo(time1) >0) {
					return 1;
				}else if(time0.compareTo(time1) <0) {
					return -1;
				}
				return 0;
			}
		});

		List<Long> childFileList = new ArrayList<Long>();
		// When isUpdateFormatSDCard is false, resStatis.playbackFiles is rebuilt from scratch with
		// one entry per file; otherwise it is left alone.
		if(!DevVerConst.isUpdateFormatSDCard(dev)){
			dev.resStatis.playbackFiles.clear();
		}
		long beginTime = 0;
		long endTime = 0;
		long fileSize = 0;
		long curFilesize = 0;
		float compressRatio = 1f;
		boolean hasMatch = false;
		boolean isFirstFileRecord = true;
		for (JSONObject obj : fileDetailList) {
			String fileName = obj.optString("name");
			long fileStarttime = Long.parseLong(obj.optString("starttime"));
			long fileEndtime = Long.parseLong(obj.optString("endtime"));
			float fileCompressRatio = PlaybackFileInfo.getCompressRaitoByName(fileName);
			int matchVal = obj.optInt("matchval");
			curFilesize = obj.optLong("size");
			DevFileInfo devFileInfo = new DevFileInfo();
			devFileInfo.startTime = fileStarttime;
			devFileInfo.endTime = fileEndtime;
			devFileInfo.name = fileName;
			devFileInfo.compressRaito = fileCompressRatio;
			devFileInfo.matchval = matchVal;
			devFileInfo.fileSize = curFilesize;
			allFileInfos.add(devFileInfo);
			// One matching file anywhere in the list is enough to set small-stream support after
			// the loop.
			if (devFileInfo.matchval == DevFileInfo.MATCHVAL_ALL) {
				hasMatch = true;
			}
			if(!DevVerConst.isUpdateFormatSDCard(dev)){
				//更新至sdcard,则不需要该逻辑
				dev.resStatis.playbackFiles.add(new PlaybackFileInfo(fileStarttime, fileEndtime, fileEndtime - fileStarttime, fileCompressRatio, new ArrayList<Long>(), curFilesize));
			}
			if (isFirstFileRecord) {
				isFirstFileRecord = false;
				beginTime = fileStarttime;
				endTime = fileEndtime;
				compressRatio = fileCompressRatio;
				fileSize = curFilesize;
				// continue skips grouping, so the first file only opens the first group.
				continue;
			}
			//分组
			if( fileStarttime == endTime && fileCompressRatio == compressRatio) {
				//合为同一组,但是不作为一个单独的文件
				childFileList.add(fileStarttime);
				endTime = fileEndtime;
				fileSize += curFilesize;
			}else {
				//新建文件组
				PlaybackFileInfo newFileInfo = new PlaybackFileInfo(beginTime, endTime, endTime - beginTime, compressRatio, childFileList, fileSize);
				// Every file that does not start exactly at the group's end with the same ratio
				// lands here; this parser has no overlap branch.
				resultList.add(newFileInfo);
				childFileList = new ArrayList<Long>();
				beginTime = fileStarttime;
				endTime = fileEndtime;
				compressRatio = fileCompressRatio;
				fileSize = curFilesize;
			}
		}
		// The open group is emitted after the loop, and since fileArray is non-empty at least one
		// group is always returned.
		PlaybackFileInfo f = new PlaybackFileInfo(beginTime, endTime, endTime - beginTime, compressRatio, childFileList, fileSize);
		resultList.add(f);

		//设置回放文件列表
		AppLib.getInstance().liveMgr.setDevVideoFiles(dev, allFileInfos);

		// Persisting only on the false-to-true change avoids a write on every query.
		if(hasMatch && !dev.isSuportSmallStream()){
			dev.capacity.isSuportSmallStream = true;
			AppLib.getInstance().devMgr.devDao.update(dev);
		}

		//查询回放列表成功，启动缩略图下载
		if(dev.capacity.isSupportThumb){
			/**
			 * 先读取本地缩略图，然后再异步去同步dev。
			 */
			final List<PlaybackFileInfo> thumbList = resultList;
			// The task waits 100 ms, sets isAllDownloading and scans locally stored thumbnails for
			// the returned groups, while startDownloadThumbTask runs right after scheduling, on
			// the calling thread.
			VThreadPool.start(new VRunnable("down_playback_thumb") {
				@Override
				public void vrun() {
					TimeUtils.sleep(100);
					AppLib.getInstance().liveMgr.getDevPlaybackMgr(dev).isAllDownloading = true;
					AppLib.getInstance().liveMgr.getDevPlaybackMgr(dev).scanNativeThumbData(dev, thumbList);
				}
			});
			AppLib.getInstance().liveMgr.getDevPlaybackMgr(dev).startDownloadThumbTask(dev);
		}

		return resultList;
	}
	
	public String playbackLiveSwitch(SendMsg sendMsg) {
		String result = "";
		// paramObj must already be a JSONObject and is sent unchanged.
		result = ((JSONObject)sendMsg.paramObj).toString();
		return result;
	}
	
	public String setBitRate(SendMsg sendMsg) {
		String result = "";
		JSONObject detail=  new JSONObject();
		try {
			// paramObj becomes the BitRate value as given, e.g. an Integer 2048 gives
			// {"BitRate":2048}.
			detail.put("BitRate", sendMsg.paramObj);
		} catch (JSONException e) {
			VLog.e(TAG, "", e);
		}
		result = detail.toString();
		return result;
	}
	
	public Object videoLockQuery(RspMsg rspMsg) {
		ArrayList<VBaseFile> files = new ArrayList<VBaseFile>();
		// The response is cast to JsonRspMsg unchecked; a missing or empty file array yields an
		// empty list, not null.
		JSONArray jsonFiles = ((JsonRspMsg) rspMsg).jsonRstData.optJSONArray("file");
		
		if (jsonFiles != null && jsonFiles.length() != 0) {
			for (int i = 0; i < jsonFiles.length(); i++) {
				String name = jsonFiles.optJSONObject(i).optString("filename");
				VBaseFile file = new VVideo(name, (Device)rspMsg.device);
				// Each file in this reply is built as a VVideo of the responding device and
				// flagged isLocked.
				file.isLocked = true;
				files.add(file);
			}
		}
		return files;
	}
	
	public String videoLockSwitch(SendMsg sendMsg) {
		String result = "";
		VBaseFile file = (VVideo) sendMsg.paramObj;
		JSONObject detail = new JSONObject();
		try {
			// The request asks for the opposite of the file's current state, so a locked file
			// produces "unlock".
			detail.put("switch", file.isLocked ? "unlock" : "lock");
			detail.put("filename", file.name);
		} catch (JSONException e) {
			VLog.e(TAG, "", e);
		}
		
		result = detail.toString();
		return result;
	}
	
	public String videoRecordClip(SendMsg sendMsg) {
		String result = "";
		// paramObj's toString() is sent as the body.
		result = sendMsg.paramObj.toString();
		return result;
	}
	
	public String videoRecordOperate(SendMsg sendMsg) {
		String result = "";
		JSONObject detail= new JSONObject();
		try {
			// Only the String "0" turns recording off; any other value, including the Integer 0,
			// sends "on".
			detail.put("record_status", sendMsg.paramObj.equals("0") ? "off" : "on");
		} catch (JSONException e) {
			VLog.e(TAG, "", e);
		}
		result = detail.toString();
		return result;
	}
	
	public void videoRegionQuery(RspMsg rspMsg) {
		// Listeners get the raw result JSON, not the RspMsg, under the same code that
		// LiveMsgHandler uses for clip-region replies.
		JSONObject detail = ((JsonRspMsg)rspMsg).jsonRstData;
		AppLib.getInstance().liveMgr.notifyMessage(262151, detail);
	}

}
