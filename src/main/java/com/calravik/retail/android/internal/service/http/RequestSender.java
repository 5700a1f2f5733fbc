/*
 * Sends an HttpRequest and reports its outcome to a ResponseHandler.
 */
package com.calravik.retail.android.internal.service.http;

public interface RequestSender {
    void send(HttpRequest request, ResponseHandler responseHandler);
}
