package com.bririrex.app.sdk.utils.callback;

/**
 * An action without argument or result.
 */
public interface VoidAction {
    void invoke();
}
