package com.beltetix.cloudutils;

/**
 * 七牛上传凭证：上传token、上传地址与下载地址前缀，由业务服务器签发
 */
public class VTokenQiniu {
    /** 上传token */
    public String token;
    /** 上传地址，表单上传POST到这里 */
    public String upHost;
    /** 下载地址前缀，加上对象名即为访问地址 */
    public String downPrePath;
    /** 过期时间，毫秒；0表示不过期 */
    public long   expireTime;

    /**
     * token与上传地址都有且未过期
     */
    public boolean isOk() {
        return token != null && token.length() > 0 && upHost != null && upHost.length() > 0
                && (expireTime == 0 || expireTime > System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "VTokenQiniu{token='" + token + "', upHost='" + upHost + "', downPrePath='" + downPrePath
                + "', expireTime=" + expireTime + '}';
    }
}
