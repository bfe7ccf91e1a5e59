/*
 * Because it subclasses IOException, callers catching IOException also get it; code() returns the
 * value fixed at construction.
 */
package com.ralsadex.wink.request;

import java.io.IOException;

/**
 * An IOException carrying one of the engine's result codes (for example -5 cancelled or an
 * HttpErrorMapper code).
 */
public class NetworkIOException extends IOException {
    private final int code;

    public NetworkIOException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int code() {
        return code;
    }
}
