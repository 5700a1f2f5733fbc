package com.calravik.retail.android.internal.service.http.json;

/**
 * A server reply that is not the expected JSON.
 */
public class ResponseFormatException extends Exception {
    public ResponseFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
