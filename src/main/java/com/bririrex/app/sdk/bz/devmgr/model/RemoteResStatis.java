/*
 * Holds a snapshot of a device's SD card usage as public fields and derives from it the usable
 * free space, how many more clips fit, and per-date size rows of playback files for display. The
 * counts and the low-space warning all build on getRealAvalibeSize, which subtracts a 200 MB
 * reserve and clamps at zero. The row builders walk a playback list from its end backwards, group
 * neighbouring files whose formatted start dates match, and stop at seven rows.
 * getNewShowInfoList(List) and getShowInfoList reset allTimeLong so that getEventSize can split
 * getVideoSize by each row's share of total duration.
 */
package com.bririrex.app.sdk.bz.devmgr.model;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 记录设备资源信息，包括SD卡存储空间，事件数量，紧急视频个数与大小，可播放视频大小，SD卡状态
 */
public class RemoteResStatis{

	/**
	 * Caps getFreeGWarnNum, which returns at most this value minus gWarnNum.
	 */
	public static final int	MAX_GSENSOR_NUM						= 5;
	/**
	 * Row limit shared by every show-info builder.
	 */
	private static final int	MAX_SHOW_INFO_NUM					= 7;
	public static final int	MAX_REFRESH_TIME					= 2 * 60 * 1000;
	public static final int	SAMRT_SDCARD_BACKUP_BLOCK_THRESHOLD	= 2;					// 备用块阀值
	public static final int	SMART_SDCARD_LIFETIME_THRESHOLD		= 24;
	/**
	 * Evaluated in int arithmetic as 209,715,200, which fits before widening to long.
	 */
	private static final long	SD_REMAIN_SIZE						= 200 * 1024 * 1024;	// 200M预留空间
	/** sd卡状态信息 */
	public int					status;
	public long					storeAllSize						= 0;
	public long					ext_storeAllSize					= 0;
	public long					nbNum								= 0;
	public long					nbSize								= 0;
	public long					freeSize							= 0;
	public long					ext_freeSize						= 0;
	public long					otherSize							= 0;
	public long					gWarnNum							= 0;
	public long					gWarnSize							= 0;
	public long					playbackSize						= 0;
	public long					playbackRemainSize					= 0;
	public long					lastUpdateTime						= 0;
	public boolean				isSdcardOk							= true;
	public boolean				isSDcardFormating					= false;
	/** 是否刚刚进行过格式化 */
	private boolean				isJustFormat						= false;
	/**
	 * Denominator for getEventSize; only the two duration-based list builders recompute it, so it
	 * must be set before getEventSize runs.
	 */
	public long					allTimeLong							= 0;
	public boolean				isSmartCard;
	public int					smartVersion;
	public int					backUpBlockUsedNum;
	public int					backUpBlockSpareNum;
	public int					lifeTime;
	public int					total_num;
	public int					success_num;
	public int					consumeLifeTime;
	public int					spareLifeTime;
	public int					playbackFileNum;
	/** 图片数量 */
	public int					iamgeNum;
	/** 回传的视频文件的大小, 单位字节 */
	public long					singleVideoSize						= 150 * 1024 * 1024;
	/** 回传的图片文件的大小, 单位字节 */
	public long					singleImageSize						= 15 * 1024 * 1024 / 10;
	/**
	 * Switches getVideoSize and getImageSize between per-file estimates and subtracting the
	 * reported totals.
	 */
	public boolean				isUseNewStatis						= false;

	private int index;
	/**
	 * Source for getNewShowInfoList(Device, int); if it is empty, get(0) throws inside that
	 * method's try and an empty list comes back.
	 */
	public List<PlaybackFileInfo> playbackFiles = new ArrayList<PlaybackFileInfo>();
	
	/** 剩余空间可以拍摄紧急视频个数 */
	public long getFreeGWarnNum() {
		// Example: freeSize 300 MB leaves 104,857,600 usable bytes, giving 11; with gWarnNum 2 the
		// cap is 3, so 3 is returned, and a gWarnNum of 5 or more gives 0.
		long freeNum = getRealAvalibeSize() / 9113600L;
		long leftNum = MAX_GSENSOR_NUM - gWarnNum;
		freeNum = Math.min(freeNum, leftNum <= 0?0:leftNum);
		return freeNum;
	}
	
	/** 剩余空间可以拍摄普通视频个数 */
	public long getFreeNbNum(boolean contaionReserve) {
		// The reserve variant divides by the larger constant and so yields a smaller count; with
		// 104,857,600 usable bytes it gives 11, while the other branch gives 113.
		if (contaionReserve) {
			long freeNum = getRealAvalibeSize() / 9113600L;
			return freeNum;
		}else {
			long freeNum = getRealAvalibeSize() / 921600L;
			return freeNum;
		}
	}
	
	public long getHasUsedSize(){
		return this.storeAllSize - freeSize;
	}
	
	public RemoteResStatis(){
	}

	public long getRealAvalibeSize(){
			// A freeSize below the reserve, such as 150 MB, would go negative and is clamped to 0.
			long realAvabileSize = freeSize - SD_REMAIN_SIZE;
			return realAvabileSize <= 0?0:realAvabileSize;
	}
	
	public boolean isDataValid(){
		// A zero total marks the snapshot as not yet filled.
		return (storeAllSize  > 0);
	}
	
	public boolean isArriveWarn(){
		// True exactly when getFreeNbNum(true) would return 0, since usable space is never
		// negative.
		return getRealAvalibeSize() < 9113600L;
	}

	/** 回看视频所占容量 */
	public long getVideoSize() {
		List<PlaybackFileInfo> playBackFiles = getPlayBackFiles();
		// An empty list returns 0 in both modes and leaves playbackFileNum unchanged.
		if(playBackFiles.size() == 0){
			return 0;
		}
		// Side effect: the file count is refreshed only on this path.
		playbackFileNum = playBackFiles.size();
		long playbackFileLength = getPlayBackFilesSDSize(playBackFiles);
		if (isUseNewStatis) {
			if (singleVideoSize == 0) {
				return playbackFileNum * 150L * 1024L * 1024L;
			} else {
				// Only the first file's fileSize decides whether real sizes, summed as kilobytes,
				// or the per-file estimate are used.
				if(playBackFiles.get(0).fileSize != 0){//4ch+新固件
					return playbackFileLength;
				} else {//2ch+新固件
					return playbackFileNum * singleVideoSize;
				}
			}
		} else {
			// Old mode treats used space minus nbSize as video, since getImageSize reports nbSize
			// as the image share.
			return storeAllSize - freeSize - nbSize;
		}
	}
	/** 图像占用容量 */
	public long getImageSize(){
		if (isUseNewStatis) {
			if (singleImageSize == 0) {
				return iamgeNum * 15L * 1024 * 1024 / 10;
			} else {
				return iamgeNum * singleImageSize;
			}
		} else {
			return nbSize;
		}
	}
	
	public long getAllPlaybackTime(long mbitPerSenconds){
		// Bytes are turned into bits and divided by the rate; for example 100,000,000 bytes at
		// 8,000,000 gives 100, and a rate of 0 throws ArithmeticException.
		return this.playbackSize * 8 / mbitPerSenconds;
	}
	
	/** 按时长占总时长的比例估算视频大小 */
	private long getEventSize(long timeLong){
		// Example: timeLong 30, allTimeLong 120 and a video size of 400 MB give 100 MB;
		// getVideoSize re-reads the device lists on every call.
		double p = ((double)timeLong)/allTimeLong;
		return (long)(getVideoSize() * p);
	}

	public List<ShowCameraInfo> getNewShowInfoList(Device device, int index) {
		this.index = index;
		List<ShowCameraInfo> showInfoList = new ArrayList<ShowCameraInfo>();
		try {
			ShowCameraInfo info = null;
			List<PlaybackFileInfo> tempDate = new ArrayList<PlaybackFileInfo>();
			VLog.v("RemoteResStatis", " playbackFiles.get(0):"+ playbackFiles.get(0));
			// The first file decides for the whole list whether real sizes are summed or an
			// estimate per file is used.
			boolean isCountFileSize = playbackFiles.get(0).fileSize > 0 ? true : false; // 4ch新固件判断
			List<PlaybackFileInfo> playbackFileInfos = new ArrayList<PlaybackFileInfo>();
			// For devices with external storage a first-storage file list query is sent
			// synchronously before playbackFiles is copied.
			if(device.isHasExtStorage()){
				RemoteOptor.synSendCtrlCmd(device, AbsApi.FIRSTSTORAGE_FILELIST_QUERY, null);
			}
			// Iteration runs over this copy rather than the shared field.
			playbackFileInfos.addAll(playbackFiles);
			//按照time_index倒序遍历 所有回看文件
			for(int i = playbackFileInfos.size()-1 ; i >= 0; i--){
				// The group buffer is reused, so it is cleared for each new date.
				tempDate.clear();
				info = new ShowCameraInfo();
				//添加 当前 遍历到 回看文件
				PlaybackFileInfo fileA = playbackFileInfos.get(i);
				tempDate.add(fileA);
				// startTime is scaled by 1000 before formatting, so it is read as seconds.
				String dateStrA = TimeUtils.formatDate(fileA.startTime*1000L, false);
				if(dateStrA.equalsIgnoreCase(TimeUtils.formatDate(System.currentTimeMillis(), false))){ // 今天
					info.isToday = true;
				}
				info.dateStr = dateStrA;
				//pfileA和pfileB是相邻的两个文件
				for(i--; i >= 0; i--){
					PlaybackFileInfo fileB = playbackFileInfos.get(i);	
					String pfileDateB = TimeUtils.formatDate(fileB.startTime*1000L, false);
					//若当前遍历的时间和上一个文件一样 则加入到tempDate,并且继续遍历下一个文件
					if(dateStrA.equalsIgnoreCase(pfileDateB)){ 
						tempDate.add(fileB);
						continue;
					}else{
						break;
					}
				}
				if(isCountFileSize){
					for(PlaybackFileInfo temp : tempDate){
						// fileSize is scaled by 1024 per file, as in getPlayBackFilesSDSize.
						info.size += temp.fileSize*1024L;
					}
					VLog.v("RemoteResStatis", "isCountFileSize = true, date="+info.dateStr+", size="+info.size);
				}else if(singleVideoSize==0){
					info.size = tempDate.size() * 150L * 1024 * 1024;
				}else{
					info.size = tempDate.size() * singleVideoSize;
				}
				showInfoList.add(info);
				//最多显示7个日期信息
				if (showInfoList.size() >= MAX_SHOW_INFO_NUM) {
					return showInfoList;
				}
			}	
		} catch (Exception e) {
			// Any exception is logged and the rows built so far are returned.
			VLog.e("RemoteResStatis.getShowInfoList", e);
		}
		return showInfoList;
	}

	public List<ShowCameraInfo> getNewShowInfoList(List<PlaybackFileInfo> playbackFileInfos)
	{
		List<ShowCameraInfo> showInfoList = new ArrayList<ShowCameraInfo>();
		try{
			ShowCameraInfo info = null;
			// The total is rebuilt from this list so getEventSize shares are relative to it.
			allTimeLong = 0;
			for(PlaybackFileInfo x : playbackFileInfos)
			{
				allTimeLong += x.duration;
			}
			//按照time_index倒序遍历 所有回看文件
			for(int i = playbackFileInfos.size()-1 ; i >= 0; i--){
            	info = new ShowCameraInfo();
            	//添加 当前 遍历到 回看文件
				PlaybackFileInfo fileA = playbackFileInfos.get(i);
				String dateStrA = TimeUtils.formatDate(fileA.startTime*1000L, false);
				if(dateStrA.equalsIgnoreCase(TimeUtils.formatDate(System.currentTimeMillis(), false))){ // 今天
					info.isToday = true;
				}
				info.dateStr = dateStrA;
				long durationMills = fileA.duration;

				//pfileA和pfileB是相邻的两个文件
				for(i--; i >= 0; i--){
					PlaybackFileInfo fileB = playbackFileInfos.get(i);	
					String pfileDateB = TimeUtils.formatDate(fileB.startTime*1000L, false);
					//若当前遍历的时间和上一个文件一样 则累加时长,并且继续遍历下一个文件
					if(dateStrA.equalsIgnoreCase(pfileDateB)){ 
						durationMills += fileB.duration;
						continue;
					}else{
						break;
					}
				}
				// The row size is this date's share of total duration applied to getVideoSize.
				info.size = getEventSize(durationMills);
				showInfoList.add(info);
			    //最多显示7个日期信息
				if (showInfoList.size() >= MAX_SHOW_INFO_NUM) {
					return showInfoList;
				}
			}
        	
		}catch(Exception e){
			VLog.e("RemoteResStatis.getShowInfoList", e);
		}
		return showInfoList;
	}
	
	/**
	 * 获取最近 6天+剩余空间 的显示节点
	 */
	public List<ShowCameraInfo> getShowInfoList(List<PlaybackFileInfo> playbackFileInfos){
		List<ShowCameraInfo> showInfoList = new ArrayList<ShowCameraInfo>();
		try{
			ShowCameraInfo info = null;
			allTimeLong = 0;
			for(PlaybackFileInfo x : playbackFileInfos)
			{
				allTimeLong += x.duration;
			}
			// With 10 files, indices 9 to 4 get their own rows and indices 0 to 3 are merged into
			// one row flagged isReamin.
			if (playbackFileInfos.size() > MAX_SHOW_INFO_NUM) {
				for(int i=playbackFileInfos.size()-1;i > playbackFileInfos.size() - MAX_SHOW_INFO_NUM;i--){
					PlaybackFileInfo x = playbackFileInfos.get(i);
					info = new ShowCameraInfo();
					//计算事件视频大小
					info.size = getEventSize(x.duration);
					showInfoList.add(info);
				}
				info = new ShowCameraInfo();
				//计算其余事件视频的总时长
				long duration = 0;
				for(int i=0;i < playbackFileInfos.size() - MAX_SHOW_INFO_NUM + 1;i++){
					duration += playbackFileInfos.get(i).duration;
				}
				info.size = getEventSize(duration);
				info.isReamin = true;
				showInfoList.add(info);
			}else{//计算所有事件视频大小
				for(int i=playbackFileInfos.size()-1;i>= 0;i--){
					PlaybackFileInfo x = playbackFileInfos.get(i);
					info = new ShowCameraInfo();
					info.size = getEventSize(x.duration);
					showInfoList.add(info);		
				}
			}
			
			// A free-space row, left with isReamin false, is added last only when usable space is
			// positive, so up to eight rows can result.
			long realAvalibeSize = getRealAvalibeSize();
			if(realAvalibeSize > 0){
				info = new ShowCameraInfo();
				info.size = realAvalibeSize;
				showInfoList.add(info);
			}
		}catch(Exception e){
			VLog.e("RemoteResStatis.getShowInfoList", e);
		}
		return showInfoList;
	}
	
	public List<ShowCameraInfo> getX2PNewShowInfoList(List<PlaybackFileInfo> playbackFileInfos)
	{
		List<ShowCameraInfo> showInfoList = new ArrayList<ShowCameraInfo>();
		try{
			ShowCameraInfo info = null;
			List<PlaybackFileInfo> tempDate = new ArrayList<PlaybackFileInfo>();
			//按照time_index倒序遍历 所有回看文件
			for(int i = playbackFileInfos.size()-1 ; i >= 0; i--){
            	tempDate.clear();
            	info = new ShowCameraInfo();
            	//添加 当前 遍历到 回看文件
				PlaybackFileInfo fileA = playbackFileInfos.get(i);
				tempDate.add(fileA);
				String dateStrA = TimeUtils.formatDate(fileA.startTime*1000L, false);
				if(dateStrA.equalsIgnoreCase(TimeUtils.formatDate(System.currentTimeMillis(), false))){ // 今天
					info.isToday = true;
				}
				info.dateStr = dateStrA;
				//pfileA和pfileB是相邻的两个文件
				for(i--; i >= 0; i--){
					PlaybackFileInfo fileB = playbackFileInfos.get(i);	
					String pfileDateB = TimeUtils.formatDate(fileB.startTime*1000L, false);
					//若当前遍历的时间和上一个文件一样 则加入到tempDate,并且继续遍历下一个文件
					if(dateStrA.equalsIgnoreCase(pfileDateB)){ 
						tempDate.add(fileB);
						continue;
					}else{
						break;
					}
				}
				// Always 150 MB per file, whatever singleVideoSize holds.
				info.size = tempDate.size() * 150L * 1024 * 1024;
				showInfoList.add(info);
			    //最多显示7个日期信息
				if (showInfoList.size() >= MAX_SHOW_INFO_NUM) {
					return showInfoList;
				}
			}
		}catch(Exception e){
			VLog.e("RemoteResStatis.getShowInfoList", e);
		}
		return showInfoList;
	}
	
	/**
	 * Merges the lists of every device linked to the current connection and sorts them by natural
	 * order; it is empty when nothing is connected.
	 */
	private List<PlaybackFileInfo> getPlayBackFiles() {
		List<PlaybackFileInfo> playbacks = new ArrayList<PlaybackFileInfo>();
		Device conDev = AppLib.getInstance().devMgr.getCurConnectDev();
		if(conDev != null){
			for(Device dev : conDev.getConnectDeviceList()){
				playbacks.addAll(AppLib.getInstance().liveMgr.getDevPlaybackList(dev));
			}
			Collections.sort(playbacks);
		}
		return playbacks;
	}
	
	private long getPlayBackFilesSDSize(List<PlaybackFileInfo> playbackFiles) {
		long fileLengthB = 0;
		for (PlaybackFileInfo x : playbackFiles) {
			fileLengthB += x.fileSize*1024L;
		}
		return fileLengthB;
	}
	
	/**
	 * One display row, either a date's usage, a merged remainder, or free space.
	 */
	public static class ShowCameraInfo{
		//SD卡容量信息
		public long	size		= 0;
		//当前日期
		public String dateStr = "";
		//是否为 SD卡剩余空间（记录所剩多少空间够拍摄视频）
		public boolean isReamin = false;
		public boolean isToday = false;
		@Override
		public String toString() {
			// isToday is left out of the text.
			return "ShowCameraInfo [size=" + size + ", dateStr=" + dateStr + ", isReamin=" + isReamin + "]";
		}

	}
	
	/**
	 * Resets the smart card figures except total_num, success_num and spareLifeTime, which keep
	 * their values.
	 */
	public void clearSmartInfo(){
		isSmartCard = false;
		smartVersion = 0;
		backUpBlockUsedNum = 0;
		backUpBlockSpareNum = 0;
		lifeTime = 0;
		consumeLifeTime = 0;
	}

	@Override
	public String toString() {
		// Leaves out status, the ext_ sizes, total_num, success_num and the file list.
		return "RemoteResStatis{" +
				"storeAllSize=" + storeAllSize +
				", nbNum=" + nbNum +
				", nbSize=" + nbSize +
				", freeSize=" + freeSize +
				", otherSize=" + otherSize +
				", gWarnNum=" + gWarnNum +
				", gWarnSize=" + gWarnSize +
				", playbackSize=" + playbackSize +
				", playbackRemainSize=" + playbackRemainSize +
				", lastUpdateTime=" + lastUpdateTime +
				", isSdcardOk=" + isSdcardOk +
				", isSDcardFormating=" + isSDcardFormating +
				", isJustFormat=" + isJustFormat +
				", allTimeLong=" + allTimeLong +
				", isSmartCard=" + isSmartCard +
				", smartVersion=" + smartVersion +
				", backUpBlockUsedNum=" + backUpBlockUsedNum +
				", backUpBlockSpareNum=" + backUpBlockSpareNum +
				", lifeTime=" + lifeTime +
				", consumeLifeTime=" + consumeLifeTime +
				", spareLifeTime=" + spareLifeTime +
				", playbackFileNum=" + playbackFileNum +
				", iamgeNum=" + iamgeNum +
				", singleVideoSize=" + singleVideoSize +
				", singleImageSize=" + singleImageSize +
				", isUseNewStatis=" + isUseNewStatis +
				'}';
	}
}
