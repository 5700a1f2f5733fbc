/*
 * Unchecked exception for failed requests whose message joins a reason and a code; EventUploader
 * throws it inside its handlers and catches it there to pass to the failure callbacks.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Option;

public class RequestException extends RuntimeException {
    /**
     * Leaves the message null.
     */
    public RequestException() {
        super();
    }

    /**
     * Public entry for Option inputs; the private String constructor receives the built text.
     */
    public RequestException(Option<String> reason, Option<String> code) {
        this(buildMessage(reason, code));
    }

    private RequestException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Builds "reason<code>". With both empty this gives "No message<Unknown>". EventUploader
     * can pass body and status, giving for example "oops<500>".
     */
    private static String buildMessage(Option<String> reason, Option<String> code) {
        String message = "No message";
        if (!reason.isEmpty()) {
            message = reason.get();
        }

        message = message + "<";

        if (!code.isEmpty()) {
            message = message + code.get();
        } else {
            message = message + "Unknown";
        }

        message = message + ">";
        return message;
    }
}
