// Stand-in for the tracker's collection server (it cannot be had here): a loopback HTTP server that
// keeps the app events and baskets the tracker posts and answers as its caller sets it.
package com.briratra.tracker.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TrackerServer {

    private final HttpServer server;
    private final List<JSONObject> submissions = new ArrayList<JSONObject>();
    private final List<JSONObject> appEvents = new ArrayList<JSONObject>();
    private final List<JSONObject> salesBaskets = new ArrayList<JSONObject>();
    private volatile boolean success = true;
    private volatile double pauseHours;

    public TrackerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to give the tracker's setTrackURL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dcv4/lme.aspx";
    }

    /** Whether the next answers say success. */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** A pause in hours sent with the next successful answers; 0 sends none. */
    public void setPause(double hours) {
        this.pauseHours = hours;
    }

    public synchronized List<JSONObject> getSubmissions() {
        return new ArrayList<JSONObject>(submissions);
    }

    public synchronized List<JSONObject> getAppEvents() {
        return new ArrayList<JSONObject>(appEvents);
    }

    public synchronized List<JSONObject> getSalesBaskets() {
        return new ArrayList<JSONObject>(salesBaskets);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        Object body = JSONValue.parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        boolean accepted = success && "POST".equals(exchange.getRequestMethod()) && body instanceof JSONObject;
        if (accepted) {
            JSONObject submission = (JSONObject) body;
            synchronized (this) {
                submissions.add(submission);
                addAll(appEvents, submission.get("appEvents"));
                addAll(salesBaskets, submission.get("salesBaskets"));
            }
            if (pauseHours > 0) {
                reply.put("pause", pauseHours);
            }
        }
        reply.put("success", accepted);
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void addAll(List<JSONObject> into, Object events) {
        if (events instanceof JSONArray) {
            for (Object event : (JSONArray) events) {
                into.add((JSONObject) event);
            }
        }
    }
}
