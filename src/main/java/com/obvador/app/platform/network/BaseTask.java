/*
 * Base for a single HTTP request run on an AsyncTask. doInBackground executes the call and parses
 * the JSON body into T, recording a timeout or failure in flags. onPostExecute then reports one
 * outcome to the service on the main thread. Subclasses supply the event and a TypeReference for
 * T, and may change the HTTP method through setMethod. setUrl must be called before the task
 * starts, since the request and every broadcast use mUrl.
 */
package com.obvador.app.platform.network;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.model.AppConfig;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

/**
 * Runs one request on a background thread, a GET unless a subclass sets another method, parses
 * the JSON body into T and reports through the service. A cancelled task reports nothing.
 */
public abstract class BaseTask<T extends Serializable> extends AsyncTask<Void, Void, T> {

    /**
     * One mapper is shared by all tasks. Unknown JSON properties are ignored rather than failing
     * the parse, so extra fields in a response do not become error broadcasts.
     */
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        OBJECT_MAPPER.disable( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES );
    }

    protected NetworkService mService;
    protected String mUrl;
    /**
     * Set in fetchRemoteData on the worker thread and null until then, so a cancel that arrives
     * earlier only sets the flag.
     */
    private Call mHttpCall;
    private boolean mRequestError;
    private boolean mHttpCallCanceled;
    private boolean mHttpCallTimeout;

    public BaseTask(NetworkService service) {
        mService = service;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * The AsyncTask itself is not stopped: onPostExecute still runs but sees the flag and reports
     * nothing. The service's cancel methods also drop the task from their set.
     */
    public void cancelTask() {
        mHttpCallCanceled = true;
        try {
            if (mHttpCall != null) {
                mHttpCall.cancel();
                Log.i("BaseTask", "Task cancelled");
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("BaseTask", "" + e.getMessage());
            }
        }
    }

    protected abstract NetworkEvent getEvent();

    protected abstract TypeReference<T> getTypeReference();

    @Override
    protected T doInBackground(Void... voids) {
        T result = null;
        try {
            String json = fetchRemoteData();
            result = parseRemoteData(json);
        } catch (SocketTimeoutException s) {
            mHttpCallTimeout = true;
            Log.e("CallAPI - Timeout", "Timeout");
        } catch (Exception e) {
            // When the okhttpclient cancels the call it will throw this exception
            if (mHttpCallCanceled) {
                Log.e("CallAPI - Canceled", "Canceled");
                // mRequestError stays false here; onPostExecute checks the cancel flag first in
                // any case.
                return null;
            }
            mRequestError = true;
            if (e != null) {
                Log.e("CallAPI - Error", "" + e.getMessage());
                e.printStackTrace();
            } else {
                Log.e("CallAPI - Error", "null");
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(T result) {
        // Precedence is cancel, then timeout, then error, then result. For example, a cancelled
        // task whose call ended in a timeout still sends nothing.
        if (!mHttpCallCanceled) {
            if (mHttpCallTimeout) {
                mService.broadcastTimeout(this);
            } else if (mRequestError) {
                mService.broadcastError(this);
            } else {
                mService.broadcastResult(this, result);
            }
        }
    }

    protected String fetchRemoteData() throws IOException {
        // A new client is built for each request, so the timeouts set below apply only to this
        // call.
        OkHttpClient okHttpClient = new OkHttpClient();
        // setMethod receives the builder with both headers and the URL already set, and may add a
        // method and body before build.
        Request okHttpRequest = setMethod(new Request.Builder()
                .addHeader("PoqUserID", PoqApplication.getGuid())
                .addHeader("Platform", "Android")
                .url(mUrl))
                .build();

        // The same AppConfig duration, in seconds, limits connecting and each read. Exceeding
        // either throws SocketTimeoutException into doInBackground.
        okHttpClient.setConnectTimeout(AppConfig.API_TIMEOUT_DURATION, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(AppConfig.API_TIMEOUT_DURATION, TimeUnit.SECONDS);

        mHttpCall = okHttpClient.newCall(okHttpRequest);
        Response response = mHttpCall.execute();

        // The body is read as text whatever the status code. A body that is not valid JSON for T
        // makes parseRemoteData throw, and that is reported as an error.
        return response.body().string();
    }

    /**
     * GET unless a subclass sets another method.
     */
    protected Request.Builder setMethod(Request.Builder builder) throws IOException {
        return builder;
    }

    protected T parseRemoteData(String json) throws IOException {
        return objectReader().readValue(json);
    }

    private ObjectReader objectReader() {
        return OBJECT_MAPPER.reader(getTypeReference());
    }

}
