package com.beltetix.cloudutils.aliyun;

/**
 * 取阿里云STS临时凭证的回调，由业务层向服务器请求
 */
public interface FederationTokenCallback {

    /**
     * @return 成功时为服务器应答的JSON字符串（AccessKeyId、AccessKeySecret、SecurityToken、
     * Expiration），失败时为错误码或null
     */
    Object callback();
}
