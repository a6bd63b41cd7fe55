package com.bririrex.app.sdk.player;

/**
 * Thrown when a player library cannot play the given source, or is not set up to play.
 */
public class UnsupportPlayerException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportPlayerException(String message) {
        super(message);
    }

    public UnsupportPlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
