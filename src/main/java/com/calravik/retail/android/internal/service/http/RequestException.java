package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Option;

public class RequestException extends RuntimeException {
    public RequestException() {
        super();
    }

    public RequestException(Option<String> allowed, Option<String> excluded) {
        this(buildMessage(allowed, excluded));
    }

    private RequestException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Builds "allowed<excluded>". With both empty this gives "No message<Unknown>". EventUploader
     * can pass body and status, giving for example "oops<500>".
     */
    private static String buildMessage(Option<String> allowed, Option<String> excluded) {
        String message = "No message";
        if (!allowed.isEmpty()) {
            message = allowed.get();
        }

        message = message + "<";

        if (!excluded.isEmpty()) {
            message = message + excluded.get();
        } else {
            message = message + "Unknown";
        }

        message = message + ">";
        return message;
    }
}
