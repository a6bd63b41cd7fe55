/*
 * Uploads local files to three object stores, Aliyun OSS, Qiniu and S3, and reports progress and
 * results by writing into the caller's UploadInfo and then calling its ISvrUploadListener. preInit
 * must run before any upload method, because it creates the three cloud managers that those
 * methods dereference. Each upload method builds an OnLoadListener that copies the remote path and
 * byte counts into the UploadInfo. It then optionally compresses an image and hands the file and
 * an object key to one manager. On the main thread the Aliyun and Qiniu paths split the work
 * across a VTask, returning the chosen file path from doBackground and starting the upload in
 * doPost. Aliyun credentials come from ALiYunSTSCall, which asks the app server for a token.
 */
package com.bririrex.app.sdk.bz.cloud;

import android.content.Context;
import android.graphics.Bitmap;

import com.beltetix.cloudutils.LoadInfo;
import com.beltetix.cloudutils.OnLoadListener;
import com.beltetix.cloudutils.VCloudALiYunMgr;
import com.beltetix.cloudutils.VCloudQiniuMgr;
import com.beltetix.cloudutils.VCloudS3Mgr;
import com.beltetix.cloudutils.aliyun.FederationTokenCallback;
import com.beltetix.cloudutils.s3.VPupObjectRequest;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerApiPre;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.listener.ISvrUploadListener;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.sharedata.VSDK;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 云服务
 */

public class CloudService extends AbsService{
    public static final String APPID_TEST = "10012823";
    public static boolean isTest = false;

    //qiniu云
    private VCloudQiniuMgr qiniuMgr;

    //阿里云
    private VCloudALiYunMgr aLiYunMgr;

    //S3
    private VCloudS3Mgr s3Mgr;

    /**
     * The context is handed to AbsService; preInit later reads it back as the inherited context
     * field to build the managers.
     */
    public CloudService(Context context) {
        super(context);
    }

    /**
     * Left empty, as is initData; all setup for this service happens in preInit.
     */
    @Override
    public void init() {

    }

    @Override
    public void initData() {

    }

    /**
     * TokenMgr is initialised before the managers are built. The upload methods use qiniuMgr,
     * s3Mgr and aLiYunMgr without null checks, so calling them before this method throws
     * NullPointerException.
     */
    @Override
    public void preInit() {
        TokenMgr.init();
        qiniuMgr = new VCloudQiniuMgr(context);
        s3Mgr = new VCloudS3Mgr(context, VSDK.S3_COGNITO_POOL_ID, VSDK.S3_REGION, false);
        initALiYunMgr(context);
    }

    /**
     * Picks one endpoint pair and three bucket/CDN triples, in image, video, data order. Defaults
     * are the HW set. Abroad with the Youmera app mode switches to the YOUMERA set. Abroad in any
     * other mode keeps the HW set. At home it uses the plain set and reuses the image endpoint for
     * video.
     */
    private void initALiYunMgr(Context context) {
        String endpoint1 = VSDK.ALIYUN_CLOUD_ENDPOINT;
        String endpoint2 = VSDK.ALIYUN_CLOUD_ENDPOINT_VIDEO;
        // 图片云
        String bucket1 = VSDK.BUCKET_IMG_HW;
        // 视频云
        String bucket2 = VSDK.BUCKET_VIDEO_HW;
        // data云
        String bucket3 = VSDK.BUCKET_DATA_HW;
        // 图片cdn
        String cdnHost1 = VSDK.ALI_OSS_IMG_CDNURL_HW;
        // 视频cdn
        String cdnHost2 = VSDK.ALI_OSS_VIDEO_CDNURL_HW;
        // data cdn
        String cdnHost3 = VSDK.ALI_OSS_DATA_CDNURL_HW;

        if (ServerApiPre.isOnAbroad()) {
            // 国外
            if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Youmera) {
                // 优美拉APP
                endpoint1 = VSDK.ALIYUN_CLOUD_ENDPOINT;
                endpoint2 = VSDK.ALIYUN_CLOUD_ENDPOINT_VIDEO;
                // 图片云
                bucket1 = VSDK.BUCKET_IMG_YOUMERA;
                // 视频云
                bucket2 = VSDK.BUCKET_VIDEO_YOUMERA;
                // data云
                bucket3 = VSDK.BUCKET_DATA_YOUMERA;
                // 图片cdn
                cdnHost1 = VSDK.ALI_OSS_IMG_CDNURL_YOUMERA;
                // 视频cdn
                cdnHost2 = VSDK.ALI_OSS_VIDEO_CDNURL_YOUMERA;
                // data cdn
                cdnHost3 = VSDK.ALI_OSS_DATA_CDNURL_YOUMERA;
            }
        } else {
            // ALIYUN_CLOUD_ENDPOINT_VIDEO is ignored on this branch, because endpoint2 is
            // overwritten with endpoint1 below.
            endpoint1 = VSDK.ALIYUN_CLOUD_ENDPOINT;
            // 图片云
            bucket1 = VSDK.BUCKET_IMG;
            // 视频云
            bucket2 = VSDK.BUCKET_VIDEO;
            // data云
            bucket3 = VSDK.BUCKET_DATA;
            // 图片cdn
            cdnHost1 = VSDK.ALI_OSS_IMG_CDNURL;
            // 视频cdn
            cdnHost2 = VSDK.ALI_OSS_VIDEO_CDNURL;
            // data cdn
            cdnHost3 = VSDK.ALI_OSS_DATA_CDNURL;
            // 视频与图片使用同一个endpoint
            endpoint2 = endpoint1;
        }
        // The ALiYunSTSCall instance is the manager's FederationTokenCallback, so credentials are
        // requested from the app server rather than built from keys held here.
        aLiYunMgr = new VCloudALiYunMgr(context, endpoint1, endpoint2, new ALiYunSTSCall());
        // Bucket and CDN arguments must keep the image, video, data order, because upload2ALiYun
        // selects among BUCKET_IMG, BUCKET_VIDEO and BUCKET_DATA.
        aLiYunMgr.updateBucketName(bucket1, bucket2, bucket3);
        aLiYunMgr.updateCdnUrl(cdnHost1, cdnHost2, cdnHost3);
    }

    /**
     * Builds an object key as random7 + "_" + appVer with dots turned into underscores +
     * "_resType_" + resType + "_" + name. Name is srcVideoName when non-empty, otherwise the file
     * name of localPath. For appVer "2.3.1" and resType 1 the key starts with a random seven
     * characters, then "_2_3_1_resType_1_". When b is true the key is nested under
     * "<folder>/<typePath>/". The random part changes on every call, so callers needing one key
     * for several objects must call this once.
     */
    public static String getKey(UploadInfo uInfo,boolean b){
        String ver = AppLib.getInstance().appVer.replace(".", "_");
        String key;
        String rand = StringUtils.getRandomString(7)+"_"+ver+"_resType_"+uInfo.resType+"_";
        if(StringUtils.isEmpty(uInfo.srcVideoName)){
            key = FileUtils.getFileName(uInfo.localPath);
        }else {
            key = uInfo.srcVideoName;
        }
        key = rand + key;
        if(!b){
            return key;
        }
        StringBuilder path = new StringBuilder();
        User user = AppLib.getInstance().userMgr.getUser();
        if(user == null){
            // With no logged-in user the current millisecond time becomes the top folder, so each
            // anonymous call lands in a different folder.
            path.append(System.currentTimeMillis());
            path.append("/");
        }else{
            path.append(user.getFlag());
            path.append("/");
        }
        path.append(UploadInfo.getTypePath(uInfo.resType));
        path.append("/");
        path.append(key);
        return path.toString();
    }

    /**
     * ORIGINAL sends the file on disk under TokenMgr.getS3(uInfo, key). Every other size scales
     * the image to imgType.with by imgType.high, JPEG-encodes it at quality 75 into memory, and
     * names it getUrlFileName(key) + imgName + "." + the extension of key. The content type is
     * taken from that derived name's extension.
     */
    private VPupObjectRequest doCreateRequest(String path, UploadInfo uInfo,String key,S3_IMAGE imgType) throws IOException {
        VPupObjectRequest request;
        if(imgType == S3_IMAGE.ORIGINAL) {
            File file = new File(path);
            String s3Key = TokenMgr.getS3(uInfo,key);
            request = VPupObjectRequest.getRequest(s3Key, file);
        }else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole scaled JPEG is held in a byte array, so memory use grows with the target
            // size for each non-original request.
            ImgUtils.getImageScale(path,imgType.with,imgType.high).compress(Bitmap.CompressFormat.JPEG, 75, baos);
            ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
            String rand = FileUtils.getUrlFileName(key);
            String sImgName = imgType.imgName;
            String suffix = "."+FileUtils.getFileExtension(key);
            String s3Key = rand+sImgName+suffix;
            request =  VPupObjectRequest.getRequest(TokenMgr.getS3(uInfo,s3Key),is, SystemUtils.getContentType(s3Key));
        }
        return request;
    }

    /**
     * Returns "typePath/yyyy/MM/dd/keyName" using the UTC date, so the day folder does not depend
     * on the device's time zone. A new SimpleDateFormat is made per call because that class is not
     * thread-safe.
     */
    public static String doCreateCommRelativePath(String typePath, String keyName) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return typePath + "/" + dateFormat.format(new Date()) + "/" + keyName;
    }

    /**
     * 上传文件到阿里镜像云
     */
    public void upload2ALiYun(final UploadInfo uploadInfo, ISvrUploadListener listener) {
        // onStart and onSuccess both store loadInfo.remotePath, and onLoad mirrors length and
        // loadSize into total and current. Every listener call is skipped when listener is null.
        // onCancel does nothing, so a cancelled upload reaches the listener only through whatever
        // onError or onSuccess calls the manager makes.
        OnLoadListener loadListener = new OnLoadListener() {
            @Override
            public void onStart(LoadInfo loadInfo) {
                uploadInfo.remotePath = loadInfo.remotePath;
                VLog.v(TAG, "upload2ALiYun onStart upload: " + loadInfo);
                if(listener != null) {
                    listener.onStart(uploadInfo);
                }
            }

            @Override
            public boolean onLoad(LoadInfo loadInfo, long now, long length) {
                uploadInfo.total = loadInfo.length;
                uploadInfo.current = loadInfo.loadSize;
                if(listener != null) {
                    listener.onUploadSize(uploadInfo);
                }
                return false;
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                VLog.e(TAG, "upload2ALiYun errorCode " + errorCode, exception);
                if(listener != null) {
                    listener.onUpError(uploadInfo, exception);
                }
            }

            @Override
            public void onSuccess(LoadInfo loadInfo) {
                uploadInfo.remotePath = loadInfo.remotePath;
                uploadInfo.imageAve = loadInfo.imageAve;
                VLog.v(TAG, "upload2ALiYun onSuccess upload: " + loadInfo);
                if(listener != null) {
                    listener.onFinish(uploadInfo);
                }
            }

            @Override
            public void onCancel(LoadInfo loadInfo) {

            }
        };

        // resType 1, 4 and 6 go to the image bucket and 2 to the video bucket. Every other value,
        // including unlisted ones, goes to the data bucket; for example, resType 9 falls through
        // to default and uses BUCKET_DATA.
        String bucket_name;
        switch (uploadInfo.resType) {
            case 1:
            case 4:
            case 6:
                bucket_name = VCloudALiYunMgr.BUCKET_IMG;
                break;
            case 2:
                bucket_name = VCloudALiYunMgr.BUCKET_VIDEO;
                break;
            case 8:
            case 3:
            case 5:
            case 7:
            default:
                bucket_name = VCloudALiYunMgr.BUCKET_DATA;
                break;
        }
        // Compression and the file existence check are moved into the VTask only when called on
        // the main thread. Otherwise they run inline on the caller's thread before the upload
        // starts.
        if (SystemUtils.isInMainThread()) {
            new VTask<Object, String>() {
                @Override
                protected String doBackground(Object param) {
                    // 上传之前先进行压缩
                    String path = uploadInfo.isAllowCompress && uploadInfo.isImageFile() ?
                            ImgUtils.compressImageToMaxEdge(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght) : null;

                    // compressImageToMaxEdge is only attempted for images with isAllowCompress
                    // set, using a 1920 longest edge and compressMaxLenght. A null result, or no
                    // attempt, falls back to the original localPath.
                    path = path == null ? uploadInfo.localPath : path;
                    VLog.v(TAG, path + " exists : " + new File(path).exists());
                    return path;
                }

                @Override
                protected void doPost(String path) {
                    // The remote name is the date-based relative path with getKey(…, false), so
                    // Aliyun objects carry no user folder, unlike Qiniu keys.
                    aLiYunMgr.upload(bucket_name,
                            doCreateCommRelativePath(UploadInfo.getTypePath(uploadInfo.resType), getKey(uploadInfo, false)),
                            new File(path), loadListener);
                }
            };
        } else {
            // 上传之前先进行压缩
            String path = uploadInfo.isAllowCompress && uploadInfo.isImageFile() ?
                    ImgUtils.compressImageToMaxEdge(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght) : null;
            // Same fallback as the background branch: the original file is uploaded when
            // compression is skipped or returns null.
            path = path == null ? uploadInfo.localPath : path;
            VLog.v(TAG, path + " exists : " + new File(path).exists());
            aLiYunMgr.upload(bucket_name,
                    doCreateCommRelativePath(UploadInfo.getTypePath(uploadInfo.resType), getKey(uploadInfo, false)),
                    new File(path), loadListener);
        }
    }

    /**
     * Uploads a file under a caller-chosen name, using a fresh UploadInfo instead of one supplied
     * by the caller. With prex true, resType is 8 and the name is the type path concatenated
     * directly with fromName, with no separator added. Otherwise resType is 5 and fromName is used
     * unchanged. Both types map to the data bucket below.
     */
    public void upload2ALiYun(final File file,String fromName,ISvrUploadListener listener,boolean prex) {
        final UploadInfo uploadInfo = new UploadInfo();

        if (prex){
            uploadInfo.resType = 8;
            uploadInfo.des = UploadInfo.getTypePath(8);
            fromName = uploadInfo.des+fromName;
        }else {
            uploadInfo.resType = 5;
            uploadInfo.des = UploadInfo.getTypePath(5);
        }
        // fromName may have been reassigned above, so a final copy is needed for the anonymous
        // VTask class to capture it.
        final String remoteName = fromName;
        uploadInfo.localPath = file.getAbsolutePath();
        uploadInfo.createTime = System.currentTimeMillis();
        uploadInfo.duration = 0;
        // Compression is switched off, so the path chosen below is always file.getAbsolutePath().
        uploadInfo.isAllowCompress = false;
        OnLoadListener loadListener = new OnLoadListener() {
            @Override
            public void onStart(LoadInfo loadInfo) {
                uploadInfo.remotePath = loadInfo.remotePath;
                VLog.v(TAG, "upload2ALiYun onStart upload: " + loadInfo);
                if(listener != null) {
                    listener.onStart(uploadInfo);
                }
            }

            @Override
            public boolean onLoad(LoadInfo loadInfo, long now, long length) {
                uploadInfo.total = loadInfo.length;
                uploadInfo.current = loadInfo.loadSize;
                if(listener != null) {
                    listener.onUploadSize(uploadInfo);
                }
                return false;
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                VLog.e(TAG, "upload2ALiYun errorCode " + errorCode, exception);
                if(listener != null) {
                    listener.onUpError(uploadInfo, exception);
                }
            }

            @Override
            public void onSuccess(LoadInfo loadInfo) {
                uploadInfo.remotePath = loadInfo.remotePath;
                uploadInfo.imageAve = loadInfo.imageAve;
                VLog.v(TAG, "upload2ALiYun onSuccess upload: " + loadInfo);
                if(listener != null) {
                    listener.onFinish(uploadInfo);
                }
            }

            @Override
            public void onCancel(LoadInfo loadInfo) {

            }
        };

        // resType here is only ever 8 or 5, so this switch always selects BUCKET_DATA.
        String bucket_name;
        switch (uploadInfo.resType) {
            case 1:
            case 4:
            case 6:
                bucket_name = VCloudALiYunMgr.BUCKET_IMG;
                break;
            case 2:
                bucket_name = VCloudALiYunMgr.BUCKET_VIDEO;
                break;
            case 8:
            case 3:
            case 5:
            case 7:
            default:
                bucket_name = VCloudALiYunMgr.BUCKET_DATA;
                break;
        }
        if (SystemUtils.isInMainThread()) {
            new VTask<Object, String>() {
                @Override
                protected String doBackground(Object param) {
                    // 上传之前先进行压缩
                    String path = uploadInfo.isAllowCompress && uploadInfo.isImageFile() ?
                            ImgUtils.compressImageToMaxEdge(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght) : null;

                    path = path == null ? uploadInfo.localPath : path;
                    VLog.v(TAG, path + " exists : " + new File(path).exists());
                    return path;
                }

                @Override
                protected void doPost(String path) {
                    // remoteName is used verbatim, with no date folder and no random key part, so
                    // two uploads with the same fromName target the same object name.
                    aLiYunMgr.upload(bucket_name,remoteName,
                            new File(path), loadListener);
                }
            };
        } else {
            // 上传之前先进行压缩
            String path = uploadInfo.isAllowCompress && uploadInfo.isImageFile() ?
                    ImgUtils.compressImageToMaxEdge(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght) : null;

            path = path == null ? uploadInfo.localPath : path;
            VLog.v(TAG, path + " exists : " + new File(path).exists());
            aLiYunMgr.upload(bucket_name,remoteName,
                    new File(path), loadListener);
        }
    }


    /**
     * 上传文件到七牛云
     */
    public void upload2Qiniu(final UploadInfo uploadInfo,ISvrUploadListener listener) {
        // Listener behaviour matches upload2ALiYun; only the log tag differs.
        OnLoadListener loadListener = new OnLoadListener() {

            @Override
            public void onStart(LoadInfo loadInfo) {
                uploadInfo.remotePath = loadInfo.remotePath;
                VLog.v(TAG, "upload2Qiniu onStart upload: " + loadInfo);
                if(listener != null) {
                    listener.onStart(uploadInfo);
                }
            }

            @Override
            public boolean onLoad(LoadInfo loadInfo, long now, long length) {
                uploadInfo.total = loadInfo.length;
                uploadInfo.current = loadInfo.loadSize;
                if(listener != null) {
                    listener.onUploadSize(uploadInfo);
                }
                return false;
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                VLog.e(TAG, "upload2Qiniu errorCode " + errorCode, exception);
                if(listener != null) {
                    listener.onUpError(uploadInfo,exception);
                }
            }

            @Override
            public void onSuccess(LoadInfo loadInfo) {
                uploadInfo.remotePath = loadInfo.remotePath;
                uploadInfo.imageAve = loadInfo.imageAve;
                VLog.v(TAG, "upload2Qiniu onSuccess upload: " + loadInfo);
                if(listener != null) {
                    listener.onFinish(uploadInfo);
                }
            }

            @Override
            public void onCancel(LoadInfo loadInfo) {

            }
        };
        if (SystemUtils.isInMainThread()) {
            new VTask<Object, String>() {
                @Override
                protected String doBackground(Object param) {
                    // 上传之前先进行压缩
                    String path = uploadInfo.isAllowCompress && uploadInfo.isImageFile() ?
                            ImgUtils.compressImageToMaxEdge(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght) : null;
                    path = path == null ? uploadInfo.localPath : path;
                    VLog.v(TAG, path + " exists : " + new File(path).exists());
                    return path;
                }

                @Override
                protected void doPost(String path) {
                    // The Qiniu token is requested from TokenMgr inside doPost. The key is the
                    // user-folder form from getKey(…, true), and uploadInfo.des is passed
                    // alongside it.
                    qiniuMgr.upload(TokenMgr.getQiniu(uploadInfo,false),new File(path),uploadInfo.des,getKey(uploadInfo,true),loadListener);
                }
            };
        } else {
            // 上传之前先进行压缩
            String path = uploadInfo.isAllowCompress && uploadInfo.isImageFile() ?
                    ImgUtils.compressImageToMaxEdge(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght) : null;
            path = path == null ? uploadInfo.localPath : path;
            VLog.v(TAG, path + " exists : " + new File(path).exists());
            // Inline branch: token lookup, key generation and upload all run on the calling
            // thread.
            qiniuMgr.upload(TokenMgr.getQiniu(uploadInfo,false), new File(path), uploadInfo.des,getKey(uploadInfo,true), loadListener);
        }
    }

    //图片上传生成多尺寸
    public void upload2S3(final UploadInfo uploadInfo,ISvrUploadListener listener) throws IOException {
        OnLoadListener loadListener = new OnLoadListener() {

            @Override
            public void onStart(LoadInfo loadInfo) {
                uploadInfo.remotePath = loadInfo.remotePath;
                VLog.v(TAG, "upload2S3 onStart upload: " + loadInfo);
                if(listener != null) {
                    listener.onStart(uploadInfo);
                }
            }

            @Override
            public boolean onLoad(LoadInfo loadInfo, long now, long length) {
                uploadInfo.total = loadInfo.length;
                uploadInfo.current = loadInfo.loadSize;
                if(listener != null) {
                    listener.onUploadSize(uploadInfo);
                }
                return false;
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                VLog.e(TAG, "upload2S3 errorCode " + errorCode, exception);
                if(listener != null) {
                    listener.onUpError(uploadInfo,exception);
                }
            }

            @Override
            public void onSuccess(LoadInfo loadInfo) {
                uploadInfo.remotePath = loadInfo.remotePath;
                uploadInfo.imageAve = loadInfo.imageAve;
                VLog.v(TAG, "upload2S3 onSuccess upload: " + loadInfo);
                if(listener != null) {
                    listener.onFinish(uploadInfo);
                }
            }

            @Override
            public void onCancel(LoadInfo loadInfo) {

            }
        };
        // 上传之前先进行压缩
        String path = uploadInfo.isAllowCompress && uploadInfo.isImageFile() ?
                ImgUtils.compressImageToMaxEdge(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght) : null;
        path = path == null ? uploadInfo.localPath : path;
        // The key is computed once so that the original and every scaled copy share the same
        // random prefix and differ only by their size suffix.
        String key =  getKey(uploadInfo,false);
        // Images become four requests, in the order ORIGINAL, HIGH, MIDDLE, LOW, sent together
        // through uploadMulti with the single listener. Any other file goes up once, unscaled,
        // under the same key.
        if(uploadInfo.isImageFile()) {
            ArrayList<VPupObjectRequest> list = new ArrayList<VPupObjectRequest>();
            list.add(doCreateRequest(path,uploadInfo,key,S3_IMAGE.ORIGINAL));
            list.add(doCreateRequest(path,uploadInfo,key,S3_IMAGE.HIGH));
            list.add(doCreateRequest(path,uploadInfo,key,S3_IMAGE.MIDDLE));
            list.add(doCreateRequest(path,uploadInfo,key,S3_IMAGE.LOW));
            s3Mgr.uploadMulti(list,loadListener);
        }else {
            s3Mgr.uploadSingle(TokenMgr.getS3(uploadInfo,key), new File(path), loadListener);
        }

    }

    /**
     * Fetches Aliyun upload credentials by POSTing {"cloudType":3,"resType":-1} as JSON, with the
     * current session cookie, to STO_UPTOKEN_ALIYUN formatted with an empty argument. A 200
     * response returns the raw body string. Any other status returns whatever
     * ServerUtils.handleErrRsp makes of the body. Any exception, including a JSON or network
     * failure, is logged and yields null.
     */
    private class ALiYunSTSCall implements FederationTokenCallback {
        @Override
        public Object callback() {
            try {
                String url = ServerApiV1.STO_UPTOKEN_ALIYUN;
                HttpRequest r = HttpRequest.post(String.format(url, ""));
                r.contentType("application/json");
                r.header("Cookie", AppLib.getInstance().userMgr.cookie);
                JSONObject param = new JSONObject();
                param.put("cloudType", 3);
                param.put("resType", -1);
                r.send(param.toString());
                int rc = r.code();
                String body = r.body();
                // The raw response body is written to the verbose log, including on success.
                VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|body:%s", url, param.toString(), rc, body));
                if (rc != 200) {
                    return ServerUtils.handleErrRsp(body);
                }
                return body;
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
                return null;
            }
        }
    }
}
