/*
 * Stand-in for the FenreRex ad server, which can't be had on this machine: not the real server, a
 * plain HTTP server on 127.0.0.1 that the tests and the example start in their own process. It
 * answers the SDK's trigger POST with the engagements of stubs/engagements.json that fit the
 * request's adspace, at most response.max_activities of them, each with base_url set to its own
 * address. A body that isn't JSON gets status 400.
 */
package com.fenrerex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerStandIn {

    private static final String DATA_FILE = "stubs/engagements.json";

    private final HttpServer server;
    private final List<String> requestBodies = new CopyOnWriteArrayList<>();

    public AdServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1", this::answer);
        server.start();
    }

    /** The address to point the SDK's server setting at. */
    public String getUrl() {
        return getBaseUrl() + "v1";
    }

    /** The bodies of the requests received so far, oldest first. */
    public List<String> getRequestBodies() {
        return requestBodies;
    }

    public void stop() {
        server.stop(0);
    }

    private String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requestBodies.add(body);
        int status = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(body);
            JSONObject adspace = request.getJSONObject("adspace");
            int maxActivities = request.getJSONObject("response").getInt("max_activities");
            JSONArray engagements = new JSONArray(Files.readString(Paths.get(DATA_FILE)));
            JSONArray fitting = new JSONArray();
            for (int i = 0; i < engagements.length() && fitting.length() < maxActivities; i++) {
                JSONObject engagement = engagements.getJSONObject(i);
                if (engagement.getInt("window_width") <= adspace.getInt("width")
                        && engagement.getInt("window_height") <= adspace.getInt("height")) {
                    fitting.put(engagement.put("base_url", getBaseUrl()));
                }
            }
            answer = fitting.toString();
        } catch (JSONException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
