/*
 * Holds one HTTP reply as HttpClient2 builds it: status code, body text and header map, where the
 * body is empty when the connection offered no stream to read.
 */
package com.calravik.retail.android.internal.service.http;

import java.util.List;
import java.util.Map;

public final class HttpResponse2 {
    private final int statusCode;

    private final String body;

    private final Map<String, List<String>> headers;

    public HttpResponse2(int statusCode, String body, Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getBody() {
        return body;
    }
}
