package com.beltetix.cloudutils.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.beltetix.cloudutils.LoadInfo;
import com.beltetix.cloudutils.VCloudS3Mgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 一个S3上传对象：请求、进度信息与是否上传完成（由进度事件的完成码置位）
 */
public class VPupObjectRequest {
    public PutObjectRequest objectRequest;
    public LoadInfo         loadInfo = new LoadInfo();
    public boolean          uploaded;

    /**
     * 上传文件到VCloudS3Mgr.BUCKET的key
     */
    public static VPupObjectRequest getRequest(String key, File file) {
        VPupObjectRequest request = new VPupObjectRequest();
        request.objectRequest = new PutObjectRequest(VCloudS3Mgr.BUCKET, key, file);
        request.loadInfo.locaPath = file.getAbsolutePath();
        request.loadInfo.length = file.length();
        return request;
    }

    /**
     * 上传内存中的数据（如缩放后的图片）。流的available()须为全部长度，如ByteArrayInputStream
     */
    public static VPupObjectRequest getRequest(String key, InputStream is, String contentType) throws IOException {
        VPupObjectRequest request = new VPupObjectRequest();
        ObjectMetadata metadata = new ObjectMetadata();
        long length = is.available();
        metadata.setContentLength(length);
        metadata.setContentType(contentType);
        request.objectRequest = new PutObjectRequest(VCloudS3Mgr.BUCKET, key, is, metadata);
        request.loadInfo.length = length;
        return request;
    }

    @Override
    public String toString() {
        return "VPupObjectRequest{key='" + (objectRequest == null ? null : objectRequest.getKey()) + "', loadInfo="
                + loadInfo + ", uploaded=" + uploaded + '}';
    }
}
