/*
 * Thin wrapper over ResfragNao for fragment messages, likes and favourites on the server. Each
 * method forwards straight to fragDao, so preInit must run before any call.
 */
package com.bririrex.app.sdk.bz.paiyouq.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.paiyouq.dao.ResfragNao;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragMsg;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.transport.exception.CommNetworkException;

import java.util.List;

/**
 * 路况内容服务：服务器上的分享片段及片段消息。由AccountService(userMgr.storageMgr)持有，
 * 786433表示有无新片段消息(obj为Boolean)。
 */
public class StorageService extends AbsService {
    private static final String TAG = "StorageService";

    /** 片段的服务器数据操作 */
    public ResfragNao fragDao;

    public StorageService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
        fragDao = new ResfragNao();
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
    }

    /**
     * 当前登录用户的未读片段消息数
     */
    public int countCurUserFragMsg() throws CommNetworkException {
        // Network failures reach the caller as CommNetworkException; nothing is caught here.
        return fragDao.countFragMsg();
    }

    /**
     * 用户的片段消息，比lastId更早的第page页(lastId为-1时从最新开始)
     */
    public List<ResfragMsg> queryFragMsgByUser(long lastId, int page, int size, long uid) throws CommNetworkException {
        // Arguments are passed through unchanged, so paging rules are those of
        // ResfragNao.queryFragMsg.
        return fragDao.queryFragMsg(lastId, page, size, uid);
    }

    /**
     * 点赞或取消点赞一个片段；服务器接受时为true
     */
    public boolean favFrag(long fragId, boolean isFav, String comment) {
        // Unlike the query methods, this declares no checked exception, so the boolean is the
        // caller's only signal.
        return fragDao.favFrag(fragId, isFav, comment);
    }

    /**
     * 收藏或取消收藏一个片段；服务器接受时为true
     */
    public boolean enshrineFrag(long fragId, boolean isEnshrine) {
        // Passes through to the DAO in the same way as favFrag, with no checked exception.
        return fragDao.enshrineFrag(fragId, isEnshrine);
    }
}
