/*
 * Stand-in for the Melrerel engagement server (the SDK's device API), for tests and local runs:
 * plain http on loopback, state in memory. It serves PUT /api/v3/device as the SDK's request
 * factory builds it (X_KEY header, {"actions": {...}, "key": deviceKey}), keeps alias, custom
 * attributes and push state per device, and answers with the device in the
 * {"metadata": {...}, "payload": {...}} envelope the SDK's parsers read. A wrong X_KEY gets an
 * error answer (metadata error, statusCode 401), with the HTTP status unknownKeyStatus.
 */
package de.vallador.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MelrerelEngagementServer {

    private static final String DEVICE_PATH = "/api/v3/device";

    private final String sdkKey;
    private final Map<String, DeviceState> devices = new HashMap<>();
    private HttpServer server;
    /** HTTP status of the answer to a wrong X_KEY: 200 by default, the error being in the metadata. */
    public volatile int unknownKeyStatus = 200;

    /** Accepts requests whose X_KEY header is sdkKey. */
    public MelrerelEngagementServer(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    /** Starts on a free loopback port; returns the base URL (see {@link #getUrl()}). */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return getUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Base URL for the SDK options, e.g. http://127.0.0.1:41234 (the SDK appends /api/v3/device). */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static final class DeviceState {
        final String udidHashed;
        final String dmcUserId;
        String alias;
        boolean pushEnabled;
        String pushToken = "";
        final Map<String, JsonElement> attributes = new LinkedHashMap<>();

        DeviceState(String key, int number) {
            udidHashed = sha256(key);
            dmcUserId = String.valueOf(100000 + number);
            alias = key;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"PUT".equals(exchange.getRequestMethod()) || !DEVICE_PATH.equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 404, error(404, "Not found"));
                return;
            }
            if (!sdkKey.equals(exchange.getRequestHeaders().getFirst("X_KEY"))) {
                answer(exchange, unknownKeyStatus, error(401, "Unknown SDK key"));
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                answer(exchange, 200, error(400, "Body is no JSON object"));
                return;
            }
            JsonElement key = request.get("key");
            JsonElement actions = request.get("actions");
            if (key == null || !key.isJsonPrimitive() || actions == null || !actions.isJsonObject()) {
                answer(exchange, 200, error(400, "key and actions are required"));
                return;
            }
            JsonObject payload;
            synchronized (devices) {
                DeviceState device = devices.computeIfAbsent(key.getAsString(),
                        k -> new DeviceState(k, devices.size() + 1));
                for (Map.Entry<String, JsonElement> action : actions.getAsJsonObject().entrySet()) {
                    apply(device, action.getKey(), action.getValue());
                }
                payload = payloadOf(device);
            }
            JsonObject metadata = new JsonObject();
            metadata.addProperty("error", false);
            metadata.addProperty("statusCode", 200);
            JsonObject envelope = new JsonObject();
            envelope.add("metadata", metadata);
            envelope.add("payload", payload);
            answer(exchange, 200, envelope);
        }
    }

    /** Actions that change the device; others (Registration, GetAlias, GetCustomAttributes, ...) only read it. */
    private static void apply(DeviceState device, String action, JsonElement data) {
        if (!data.isJsonObject()) {
            return;
        }
        JsonObject values = data.getAsJsonObject();
        if (action.startsWith("SetCustom")) {
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                if (entry.getValue().isJsonNull()) {
                    device.attributes.remove(entry.getKey());
                } else {
                    device.attributes.put(entry.getKey(), entry.getValue());
                }
            }
        } else if (action.equals("SetAlias") && values.has("alias")) {
            device.alias = values.get("alias").isJsonNull() ? null : values.get("alias").getAsString();
            if (values.has("pushToken") && !values.get("pushToken").isJsonNull()) {
                device.pushToken = values.get("pushToken").getAsString();
            }
        } else if (action.equals("PushOptInOut") && values.has("pushEnabled")) {
            device.pushEnabled = values.get("pushEnabled").getAsBoolean();
        }
    }

    private static JsonObject payloadOf(DeviceState device) {
        JsonObject payload = new JsonObject();
        payload.addProperty("udidHashed", device.udidHashed);
        payload.addProperty("dmcUserId", device.dmcUserId);
        payload.add("alias", device.alias == null ? JsonNull.INSTANCE : new JsonPrimitive(device.alias));
        payload.addProperty("pushEnabled", device.pushEnabled);
        payload.addProperty("pushToken", device.pushToken);
        JsonObject attributes = new JsonObject();
        device.attributes.forEach(attributes::add);
        payload.add("attributes", attributes);
        return payload;
    }

    private static JsonObject error(int statusCode, String message) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("error", true);
        metadata.addProperty("statusCode", statusCode);
        metadata.addProperty("errorMessage", message);
        JsonObject envelope = new JsonObject();
        envelope.add("metadata", metadata);
        return envelope;
    }

    /** JSON without Content-Encoding: the SDK's client reads that header as a charset name. */
    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
