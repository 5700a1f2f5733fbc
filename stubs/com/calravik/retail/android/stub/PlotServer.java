// Stand-in for the geofence SDK's server (com.calravik.retail.android): a loopback HTTP server.
package com.calravik.retail.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts PUT /storeEventsAndLoadNotifications and PUT /storeEvents with the public token as
 * Basic auth password, keeps the events received and answers {"enabled": true} (with the regions
 * as "payload" on the load call). Another token gets {"enabled": false, "message", "code"}.
 */
public final class PlotServer {
    private final HttpServer server;
    private final String authorization;
    private final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    private volatile JSONArray regions = new JSONArray();

    public PlotServer(String publicToken) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((":" + publicToken).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/storeEventsAndLoadNotifications", exchange -> handle(exchange, true));
        server.createContext("/storeEvents", exchange -> handle(exchange, false));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The regions the next load call answers with. */
    public void setRegions(JSONArray regions) {
        this.regions = regions;
    }

    /** Every event received so far, as sent: {"type", "tag", "elapsed", "properties"}. */
    public List<JSONObject> getEvents() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean load) throws IOException {
        int status = 200;
        String reply;
        if (!"PUT".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = refusal("Method not allowed", status);
        } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = refusal("Unknown token", status);
        } else {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONArray received = new JSONObject(body).getJSONArray("events");
                for (int i = 0; i < received.length(); i++) {
                    events.add(received.getJSONObject(i));
                }
                JSONObject accepted = new JSONObject().put("enabled", true);
                reply = (load ? accepted.put("payload", regions) : accepted).toString();
            } catch (JSONException e) {
                status = 400;
                reply = refusal("Malformed body", status);
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String refusal(String message, int code) {
        return "{\"enabled\":false,\"message\":\"" + message + "\",\"code\":" + code + "}";
    }
}
