/*
 * Stand-in for the servers that can't be had here (the MA BaaS API, the app server behind
 * ApiConnectManager, the card/point API, the calendar events list, and the images and the
 * common-resource zip they link). One local HTTP server on 127.0.0.1 (the JDK's HttpServer);
 * each area's handler is registered under its path prefix and computes its answers from the
 * data files under stubs/resources/stubserver and the request. The app's settings point at it.
 */
package com.mv.tokai.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class StubServer {

    /** The port the app's settings name (module_setting.json, R.string.aeon_kyushu_api_url). */
    public static final int PORT = 18080;

    private static StubServer sInstance;

    private final HttpServer mServer;

    private StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/baas/", new BaasHandler());
        mServer.createContext("/calendar/", new CalendarHandler());
        mServer.createContext("/files/", new FilesHandler());
        mServer.createContext("/card", new CardApiHandler());
        mServer.createContext("/app/", new AppServerHandler());
        mServer.start();
    }

    /** Where the running server is kept for the whole JVM (each Robolectric sandbox loads this class anew). */
    private static final String RUNNING = "com.mv.tokai.stubserver.running";

    private StubServer(HttpServer running) {
        mServer = running;
    }

    /**
     * Starts the server once per JVM; later calls return the running one. While another process
     * (another test run) holds the port, it waits up to ten minutes for it.
     */
    public static synchronized StubServer start() {
        for (int tries = 0; sInstance == null; tries++) {
            try {
                synchronized (System.getProperties()) {
                    Object running = System.getProperties().get(RUNNING);
                    sInstance = running != null ? new StubServer((HttpServer) running) : new StubServer();
                    System.getProperties().put(RUNNING, sInstance.mServer);
                }
            } catch (java.net.BindException e) {
                if (tries == 1200) {
                    throw new IllegalStateException("stand-in server could not start on port " + PORT, e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw new IllegalStateException(interrupted);
                }
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start on port " + PORT, e);
            }
        }
        return sInstance;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    // ---- helpers for handlers ----

    /** Reads a data file under stubs/resources/stubserver. */
    public static String readData(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("no data file " + name);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Reads a JSON data file under stubs/resources/stubserver. */
    public static JsonElement readJson(String name) {
        return new JsonParser().parse(readData(name));
    }

    /** The moment the relative dates of the data files are counted from: when the server starts. */
    private static final long START = System.currentTimeMillis();

    /**
     * A date of the data files as JST yyyyMMddHHmmss: either written so, or relative to the
     * server's start ("+30d", "-3d", "-2h"), so that the data is current and the same on every request.
     */
    public static String jstDate(String value) {
        if (value == null || value.isEmpty() || Character.isDigit(value.charAt(0))) {
            return value;
        }
        long amount = Long.parseLong(value.substring(1, value.length() - 1)) * (value.charAt(0) == '-' ? -1 : 1);
        long unit = value.endsWith("d") ? 86400000L : value.endsWith("h") ? 3600000L : 60000L;
        return formatJst(new Date(START + amount * unit));
    }

    public static String formatJst(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        return format.format(date);
    }

    /** Query string and (form-encoded) body parameters of a request. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseInto(params, exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseInto(params, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void parseInto(Map<String, String> params, String raw) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
