package com.bririrex.app.sdk.bz.livemgr;

/**
 * Told by {@link com.bririrex.app.sdk.bz.livemgr.service.LiveVideoService#notifyResRatioChanged}
 * when the resolution of the live picture changes.
 */
public interface IResolutionRatioListenner {
    void resolutionRatioChanged(int ratio);
}
