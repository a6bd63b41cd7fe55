package com.beltetix.cloudutils.aliyun;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import org.json.JSONObject;

/**
 * OSS客户端的STS凭证提供者：经FederationTokenCallback向业务服务器取临时凭证
 * <p>
 * The reply holds the four STS fields either at the top level or inside "Credentials".
 */
public class STSGetter extends OSSFederationCredentialProvider {
    private static final String TAG = "STSGetter";
    private final FederationTokenCallback tokenCallback;

    public STSGetter(FederationTokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }

    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        Object rst = tokenCallback == null ? null : tokenCallback.callback();
        if (!(rst instanceof String)) {
            Log.w(TAG, "no sts token: " + rst);
            throw new ClientException("no sts token, server answered " + rst);
        }
        try {
            JSONObject json = new JSONObject((String) rst);
            JSONObject cred = json.optJSONObject("Credentials");
            if (cred == null) {
                cred = json;
            }
            return new OSSFederationToken(cred.getString("AccessKeyId"), cred.getString("AccessKeySecret"),
                    cred.getString("SecurityToken"), cred.getString("Expiration"));
        } catch (Exception e) {
            Log.e(TAG, "parse sts token " + rst, e);
            throw new ClientException("bad sts token: " + rst, e);
        }
    }
}
