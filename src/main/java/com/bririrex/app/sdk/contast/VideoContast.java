/*
 * Shared constants for video streaming and media files: RTSP address parts, buffer sizes, a
 * connection timeout, file-name suffixes and prefixes for thumbnails and temporary files, size
 * estimates and the data port. An RTSP address is built as PROTOL_PRE, then the host, then
 * PROTOL_SUFF. Most fields are final.
 */
package com.bririrex.app.sdk.contast;

public class VideoContast {

	/*rtsp地址协议头*/
	public static final String PROTOL_PRE = "rtsp://";
	/*rtsp地址协议后缀*/
	public static final String PROTOL_SUFF = ":8554/camera";
	/*解码器buf大小*/
	public static final int VIDEO_DATA_DECODER_BUF_SIZE = 1024*32; 
	/*解码器buf大小*/
	public static final int VIDEO_DIRECT_DATA_BUF_SIZE = 1024*32; 
	/*服务器连接超时*/
	public static final int TCP_TIME_OUT = 1000*60;
	/*小视频名称后缀*/
	public static final String SMALLL_VIDEO_SUFFIX = "_S";
	/*帧间隔*/
	public static final int    FRAME_FRE = 33;

	/*视频截图缩略图名称后缀*/
	public static final String IMG_THUMB_SUF = "_T.jpg"; 
	/**
	 * A separate thumbnail suffix from IMG_THUMB_SUF; the two differ in both text and extension
	 * case, so each must be used where its own naming is expected.
	 */
	public static final String IMG_THUMB_SUFF = "_thumb.JPG"; 
    public static final String IMG_THUMB_SUFF_BY_PHONE = "_thumb_phone.JPG";
	public static final String VIDEO_PROCESS_THUMB_SUFF = ".process.mp4";
	/*图片格式的临时文件名称后缀*/
	public static final String IMG_THUMB_PROCESS = ".process";
	/*文件协议*/
	public static final String PROL_TYPE_FILE = "file://";
	/*压缩协议后缀*/
    public static final String THUMB_ZIP_SUF = ".tar";
    /**
     * A name ending in this suffix does not end with THUMB_ZIP_SUF, so an endsWith check can tell
     * the two archive forms apart.
     */
    public static final String THUMB_TAR_GZ_SUF = ".tar.gz";
	/*设备协议*/
	public static final String PROL_TYPE_DEVICE = "device://";
	/*缓存视频地址协议*/
	public static final String PLAY_CACHE_PRE = "cache:/sdcard/download.mp4:rtsp://";
	
	/*来自IPCAM*/
	public static final int DEV_TYPE_IPCAM = 1;
	/*来自移动设备*/
	public static final int DEV_TYPE_NORMAL =0;
	
	/*M6即时拍照尺寸*/
	public static final long IMG_SIZE  = 1280*720;
	
	/*M6拍摄碰撞视频尺寸*/
	public static final long SVIDEO_SIZE = 640*320*6;
	
	/*M6事件视频录像尺寸*/
	public static final long BVIDEO_SIZE = 8192000L;
	
	/*M6告警视频尺寸*/
	public static final long GWARN_SIZE = 9113600L;
	
	/*单视频缩略图*/
	public static final int VIDEO_SINGLE_THUMBNAIL_PIC = 1;
	
	/*设备缩略图片后缀,前后车图片单独区分*/
	public static final String X2P_CHILD_CAMERA_SUFF = "_A";
	public static final String X2P_CHILD_CAMERA_PRE1 = "R_";
	public static final String X2P_CHILD_CAMERA_PRE2 = "U_";
	public static final String X2P_CHILD_CAMERA_PRE3 = "B_";
	public static final String X2P_CHILD_CAMERA_PRE4 = "Q_";
	public static final String X2P_CHILD_CAMERA_PRE5 = "Z_";

	/**
	 * The only non-final field, so any code can change the port at run time; 6200 is just the
	 * starting value.
	 */
	public static int avDataPort = 6200;
}
