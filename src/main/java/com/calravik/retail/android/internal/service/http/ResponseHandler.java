/*
 * Receives a request's outcome: onResponse on success, onResult with an optional response or error
 * otherwise.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Option;

public interface ResponseHandler {
    void onResponse(HttpResponse2 response);

    void onResult(Option<HttpResponse2> response, Option<Exception> error);
}
