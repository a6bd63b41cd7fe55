package com.bririrex.app.sdk.common;

/**
 * Generic callback: the caller hands a result object and may get an object back.
 * {@code com.bririrex.app.sdk.utils.VCallBack} is the same callback under the utils package.
 */
public interface VCallBack {
    Object callBack(Object result);
}
