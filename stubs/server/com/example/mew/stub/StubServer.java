// Stand-in for the app's backend API, for tests and the local start; not the real server.
// An in-memory HTTP server on the JDK's HttpServer that answers every endpoint of ApiInterface.kt
// under /mew/admin/ (see Backend for the endpoints) and serves tiny generated images under
// /mew/admin/img/. Reference data comes from stubs/server/data.json (or -Dmew.api.data=FILE).
package com.example.mew.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Contract: base URL http://127.0.0.1:PORT/mew/admin/ (PORT from -Dmew.api.port, default 8089),
 * every endpoint is a POST of form-url-encoded, multipart or JSON data. Authorization is
 * "Bearer TOKEN" with a token from api/auth/login (or, for reference data, an access code from
 * api/access/code/generate); a missing or unknown token gets HTTP 401
 * {"status":"error","message":"Unauthenticated."}. Application errors are HTTP 200 with
 * {"status":"fail","message":...,"error_code":...,"title":...}, because the app reads the body only
 * on 2xx.
 */
public final class StubServer {
    static final String PREFIX = "/mew/admin/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;

    private StubServer(int port, Path dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
        backend = new Backend(dataFile, base);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext(PREFIX, this::handle);
        http.start();
    }

    /** Binds 127.0.0.1 on -Dmew.api.port (default 8089) and returns the running server. */
    public static StubServer start() {
        try {
            Path data = Paths.get(System.getProperty("mew.api.data", "stubs/server/data.json"));
            return new StubServer(Integer.getInteger("mew.api.port", 8089), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Test hook: the last 2FA code "emailed" to a customer, by id, email or username; null if none. */
    public String lastEmailCode(String customerIdOrEmail) {
        return backend.lastEmailCode(customerIdOrEmail);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            if (path.startsWith("img/")) {
                Backend.Image img = backend.image(path.substring(4));
                send(ex, 200, img.type, img.bytes);
                return;
            }
            Backend.Reply reply;
            String json;
            if (!"POST".equals(ex.getRequestMethod())) {
                reply = new Backend.Reply(405, Backend.fail("ED405", "Method not allowed."));
                json = GSON.toJson(reply.body);
            } else {
                Backend.Call call = new Backend.Call();
                call.authorization = ex.getRequestHeaders().getFirst("Authorization");
                parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body, call);
                synchronized (backend) { // replies may hold live state lists: serialize before unlocking
                    reply = backend.dispatch(path, call);
                    json = GSON.toJson(reply.body);
                }
            }
            send(ex, reply.code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) { // e.g. a malformed body
            byte[] msg = GSON.toJson(Backend.fail("ED400", "Bad request: " + e.getMessage())).getBytes(StandardCharsets.UTF_8);
            send(ex, 400, "application/json; charset=utf-8", msg);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---- request bodies: form-url-encoded, multipart/form-data, JSON ----

    static void parseBody(String contentType, byte[] body, Backend.Call call) {
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/")) {
            parseMultipart(body, boundary(contentType), call);
        } else if (ct.contains("json")) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                    JsonElement v = e.getValue();
                    call.fields.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                call.fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) return p.substring(9).replace("\"", "");
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    /** Text parts go to fields, file parts (with a filename) to files; bytes are kept 1:1 via ISO-8859-1. */
    private static void parseMultipart(byte[] body, String boundary, Backend.Call call) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue; // preamble or the closing "--"
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = headerParam(head, "name");
            if (name == null) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headerParam(head, "filename") != null) {
                call.files.put(name, bytes);
            } else {
                call.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerParam(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + key + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
