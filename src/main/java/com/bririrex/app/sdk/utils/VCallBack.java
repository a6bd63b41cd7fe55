package com.bririrex.app.sdk.utils;

/**
 * The generic callback under its utils name; it is {@link com.bririrex.app.sdk.common.VCallBack}
 * (same method), so either can be handed where the common one is expected.
 */
public interface VCallBack extends com.bririrex.app.sdk.common.VCallBack {
}
