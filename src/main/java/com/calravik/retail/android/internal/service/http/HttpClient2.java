/*
 * Sends HttpRequests through HttpURLConnection on a background AsyncTask and reports each outcome
 * back on the main thread. send posts to the main looper, which creates and runs the task; the
 * task calls execute2, which configures the connection, writes headers, credentials and the
 * optional JSON body, then reads the status and body and disconnects. execute2 packs the outcome
 * into a Result, and deliver routes it to onResponse for a 2xx status or to onResult for
 * everything else.
 */
package com.calravik.retail.android.internal.service.http;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.service.http.HttpRequest.Credentials;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;
import com.calravik.retail.android.internal.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpClient2 implements RequestSender {
    private static final boolean trustAllHosts = false;

    private static final int readTimeout = 30; // seconds

    private static final int connectTimeout = 30; // seconds

    /**
     * With userAgent U this forms the user-agent value U (V) for version V; the version is also
     * sent alone in x-plot-version.
     */
    private final String version;

    private final String userAgent;

    public HttpClient2(String version, String userAgent) {
        this.version = version;
        this.userAgent = userAgent;
    }

    /**
     * Outcome of one request: success holds only with a 2xx response, and a failure carries either
     * a response for any other status or an error when no status was read, never both and never
     * neither.
     */
    protected static class Result {
        public final boolean success;

        public final Option<HttpResponse2> response;

        public final Option<Exception> error;

        private Result(boolean success, Option<HttpResponse2> response, Option<Exception> error) {
            this.success = success;
            this.response = response;
            this.error = error;
        }
    }

    /**
     * Runs the whole exchange synchronously on the calling thread and never throws: failures while
     * opening and every exception afterward are returned as an error Result.
     */
    private Result execute2(HttpRequest request) {
        HttpURLConnection conn;

        try {
            conn = (HttpURLConnection) request.getUri().toURL().openConnection();
        } catch (IOException e) {
            // Nothing to disconnect yet, so this returns before the try whose finally disconnects.
            return new Result(false, NoneOption.none(), new SomeOption<Exception>(e));
        }

        try {
            conn.setRequestMethod(request.getMethod().toString());
            // Each timeout is 30,000 ms; when one expires the exception is caught below and
            // becomes an error Result.
            conn.setReadTimeout(readTimeout * 1000);
            conn.setConnectTimeout(connectTimeout * 1000);
            conn.setRequestProperty("user-agent", userAgent + " (" + this.version + ")");
            conn.setRequestProperty("x-plot-version", this.version);
            // Caller headers are applied after the defaults, and setRequestProperty replaces an
            // earlier value for the same key; Authorization is set after these.
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (!request.getCredentials().isEmpty()) {
                Credentials credentials = request.getCredentials().get();
                // Basic auth joins username and password with a colon, encodes it as UTF-8 and
                // Base64 with NO_WRAP so no line break splits the header; an empty username and
                // password abc give :abc and Basic OmFiYw==.
                final String authHeaderRaw = credentials.getUsername() + ":"
                        + credentials.getPassword();

                final String hash = android.util.Base64.encodeToString(
                        authHeaderRaw.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + hash);
            }

            // Disable response compression on API level 8 and below
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                conn.setRequestProperty("Accept-Encoding", "Identity");
            }

            // Every request property must be set before getOutputStream, which connects, so
            // doOutput and Content-type come before the write. Without a body no output is opened
            // and the request goes out when the status is read.
            if (!request.getBody().isEmpty()) {
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-type", "application/json");
                final String contents = request.getBody().get();
                conn.getOutputStream().write(contents.getBytes("UTF-8"));
            }

            if (trustAllHosts && conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setHostnameVerifier(SslHelper.getHostnameVerifier());
                httpsConn.setSSLSocketFactory(SslHelper.createSocketFactory());
            }

            // Reading the status completes the exchange if nothing has connected yet; a network
            // failure or timeout throws here and becomes an error Result.
            final int status = conn.getResponseCode();
            Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            final InputStream stream;

            // Non-2xx replies are read from the error stream because getInputStream throws for 4xx
            // and 5xx statuses; getErrorStream can return null, for example with no body, which
            // leaves an empty payload.
            if (status >= 200 && status < 300) {
                stream = conn.getInputStream();
            } else {
                stream = conn.getErrorStream();
            }

            String payload;
            if (stream != null) {
                payload = Streams.readFully(stream);
            } else {
                payload = "";
            }

            HttpResponse2 response = new HttpResponse2(status, payload, responseHeaders);

            // An error status still yields a response with its body, marked unsuccessful and with
            // no error, so handlers can read the server's reason.
            if (status >= 200 && status < 300) {
                return new Result(true, new SomeOption<HttpResponse2>(response),
                        NoneOption.none());
            } else {
                return new Result(false, new SomeOption<HttpResponse2>(response),
                        NoneOption.none());
            }
        } catch (Exception e) {
            // Any failure after opening, including encoding or stream errors, is reported as an
            // error with no response.
            return new Result(false, NoneOption.none(),
                    new SomeOption<Exception>(e));
        } finally {
            // Runs on every path once a connection exists, including both returns inside the try.
            conn.disconnect();
        }
    }

    /**
     * Returns at once; the handler is invoked later on the main thread and never from inside this
     * call, even when send is called on the main thread.
     */
    @Override
    public final void send(final HttpRequest request, final ResponseHandler handler) {
        // Posting to the main looper makes the AsyncTask be created and executed on the main
        // thread, as AsyncTask requires, wherever send was called from.
        final Looper uiLooper = Looper.getMainLooper();
        final Handler uiHandler = new Handler(uiLooper);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final AsyncTask task = new AsyncTask() {
                    private Result doRequest() {
                        return execute2(request);
                    }

                    private void deliver(Result result) {
                        // A success Result always holds a response, so get() finds a value;
                        // failures pass both Options through for the handler to inspect.
                        if (result.success) {
                            handler.onResponse(result.response.get());
                        } else {
                            handler.onResult(result.response, result.error);
                        }
                    }

                    // Runs on a worker thread; onPostExecute then receives the Result on the main
                    // thread.
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return doRequest();
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        deliver((Result) result);
                    }
                };

                task.execute(new Void[0]);
            }
        });
    }
}
