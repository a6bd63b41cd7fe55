package com.bririrex.app.sdk.framework;

/**
 * Receives the messages of the managers it is registered with (AbsService.register). Called on
 * the thread that sent the message; returning true consumes the message, so observers of lower
 * priority do not get it.
 */
public interface IMsgObserver {
    boolean msgArrival(int msgId, Object obj);
}
