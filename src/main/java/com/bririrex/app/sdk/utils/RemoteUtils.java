/*
 * Turns stored image URLs into download URLs for a requested size, choosing the resize scheme by
 * which host marker the URL contains. S3 URLs map to one of the pre-sized variants described by
 * S3_IMAGE, URLs with ALIYUN_PATH_FLA get a size suffix after '@', and every other URL gets an
 * imageView2 query.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.bz.cloud.S3_IMAGE;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;

public class RemoteUtils {
    private static final String TAG = "RemoteUtils";

	public static final String S3_PATH_FLAG = ".amazonaws.com/";
	//此路径下的图片不做规格转换
	public static final String S3_UN_CHANGE_FLAG = "/"+ UploadInfo.getTypePath(6)+"/";
	public static final String ALIYUN_PATH_FLA = ".storage.host.example";

    private static String getALiYunImgName(String imgName, int weight, int heigh) {
		// Example: "a.jpg" with 200 and 100 gives "a.jpg@100h_200w_1e_0c_1l", with height before
		// width.
		String dst = imgName + "@" + heigh + "h_" + weight + "w_" + "1e_0c_1l";
        VLog.v(TAG, "getALiYunImgName : " + dst);
    	return dst;
	}

	/**
	 * 获取图片对应的下载地址
	 * 
	 * @param url
	 * @param weight
	 * @param heigh
	 * @return
	 */
	public static String getImgDownUrls(String url , int weight , int heigh) {

		if (StringUtils.isEmpty(url)){
			return null;
		}
		// The S3 check runs first, so a URL holding both markers is treated as S3. Example of the
		// last branch: "x.jpg" with 200 and 100 gives "x.jpg?imageView2/0/w/200/h/100".
		if (url.contains(S3_PATH_FLAG)){
			return getS3ImgName(url, weight, heigh);
		}else if (url.contains(ALIYUN_PATH_FLA)){
			return getALiYunImgName(url, weight, heigh);
		}else{
			//七牛
			return url + "?imageView2/0/w/" + weight + "/h/" +heigh;
		}

	}

	public static String getImgSub2DownUrls(String url , int weight , int heigh) {

		if (StringUtils.isEmpty(url)){
			return null;
		}
		// There is no ALIYUN_PATH_FLA branch here, and the sizes are halved by integer division,
		// e.g. 201 by 151 requests 100 by 75.
		if (url.contains(S3_PATH_FLAG)){
			return getS3ImgName(url, weight, heigh);
		}else{
			//七牛 阿里云
			return url + "?imageView2/0/w/" + weight / 2 + "/h/" + heigh / 2;
		}

	}

	/**
	 * 亚马逊S3上图片名字
	 * 
	 * @param fileUrl
	 * @param weight
	 * @param heigh
	 * @return
	 */
	private static String getS3ImgName(String fileUrl, int weight, int heigh) {
		if (fileUrl.contains(S3_UN_CHANGE_FLAG)){
			return fileUrl;
		}
		// The tier depends on width alone. A width above HIGH keeps the original URL; otherwise
		// the width is compared with the midpoints between adjacent tiers, so it goes to the
		// nearest tier.
		String nameFlag = null;
		S3_IMAGE s3_image = null;
		// 判断使用何种图片规格
		if (weight > S3_IMAGE.HIGH.with) {
			return fileUrl;
		} else if (weight > (S3_IMAGE.HIGH.with + S3_IMAGE.MIDDLE.with) / 2) {
			s3_image = S3_IMAGE.HIGH;
		} else if (weight > (S3_IMAGE.MIDDLE.with + S3_IMAGE.LOW.with) / 2) {
			s3_image = S3_IMAGE.MIDDLE;
		}else{
			s3_image = S3_IMAGE.LOW;
		}

		nameFlag = s3_image.imgName;

		// 分割访问url
		String fileName = FileUtils.getFileNameNoEx(fileUrl);
		String fileExten = "." + FileUtils.getFileExtension(fileUrl);
		// The tier's imgName is placed between the name without extension and the extension, so
		// "a.jpg" becomes "a" + imgName + ".jpg".
		fileName += nameFlag + fileExten;

		return fileName;

	}

}
