package com.drateno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SDK's backends, which can't be reached here, on a free loopback port:
 * - the online-parameter backend: GET /params/{appKey} gives the parameters set for that app key
 *   as a flat JSON object, 404 for an unknown key;
 * - the GameAnalytics REST API v2: POST /v2/{gameKey}/init and /v2/{gameKey}/events, signed with
 *   the Base64 of the HMAC-SHA256 of the body keyed by the game's secret (the Platform_GAGameKey
 *   and Platform_GASecretKey among the parameters served), else 401; init answers
 *   {"enabled":true}, events takes a JSON array (else 400), keeps it and answers {};
 * - the SDK's analytics backend: POST /launch takes a JSON array (else 400), keeps it, answers {}.
 */
public class BackendServer {

    public final AtomicInteger gaInits = new AtomicInteger();
    public final List<JSONObject> gaEvents = new CopyOnWriteArrayList<>();
    public final List<JSONObject> launchEvents = new CopyOnWriteArrayList<>();

    private final Map<String, JSONObject> params = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setParams(String appKey, JSONObject values) {
        params.put(appKey, values);
    }

    /**
     * Reads a JSON object of app keys, each with its parameters.
     */
    public void loadParams(File file) throws IOException, JSONException {
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
            String appKey = keys.next();
            setParams(appKey, apps.getJSONObject(appKey));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] parts = path.split("/");
        if (path.startsWith("/params/")) {
            JSONObject values = params.get(path.substring("/params/".length()));
            answer(exchange, values == null ? 404 : 200, values == null ? "{}" : values.toString());
        } else if (path.equals("/launch")) {
            keep(exchange, body, launchEvents);
        } else if (parts.length == 4 && parts[1].equals("v2")) {
            String secret = secretOf(parts[2]);
            if (secret == null || !sign(secret, body).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (parts[3].equals("init")) {
                gaInits.incrementAndGet();
                answer(exchange, 200, "{\"enabled\":true}");
            } else {
                keep(exchange, body, gaEvents);
            }
        } else {
            answer(exchange, 404, "{}");
        }
    }

    private String secretOf(String gameKey) {
        for (JSONObject values : params.values()) {
            if (gameKey.equals(values.optString("Platform_GAGameKey"))) {
                return values.optString("Platform_GASecretKey");
            }
        }
        return null;
    }

    private static String sign(String secret, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void keep(HttpExchange exchange, byte[] body, List<JSONObject> into) throws IOException {
        try {
            JSONArray events = new JSONArray(new String(body, StandardCharsets.UTF_8));
            for (int i = 0; i < events.length(); i++) {
                into.add(events.getJSONObject(i));
            }
            answer(exchange, 200, "{}");
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"a JSON array of events is expected\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
