/*
 * Stand-in for the file server the other answers link: /files/html.zip is the common-resource zip,
 * zipped from src/main/html at each request, its version.txt carrying the version the app server
 * advertises (app_server.json);
 * any /files/.../<name>.png is a picture drawn for that name (a solid colour from the name, stripes
 * for names starting with "barcode"); /files/shop/<id>.html and /files/benefit/<id>.html are pages
 * made from that shop's or benefit's entry in baas.json; the web pages of web.json show their title
 * and text with the parameters and cookies the request brought (as the in-app browser sends them).
 */
package com.mv.tokai.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class FilesHandler implements HttpHandler {

    /** The common-resource pages, relative to the project directory the server runs in. */
    static final File HTML_DIR = new File("src/main/html");

    private static final JsonObject WEB = StubServer.readJson("web.json").getAsJsonObject();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if (name.equals("html.zip") && HTML_DIR.isDirectory()) {
            StubServer.send(exchange, 200, "application/zip", zip(HTML_DIR));
        } else if (name.endsWith(".png")) {
            StubServer.send(exchange, 200, "image/png", png(name.substring(name.lastIndexOf('/') + 1, name.length() - 4)));
        } else if (name.matches("(shop|benefit)/[A-Za-z0-9]+\\.html") && page(name) != null) {
            StubServer.send(exchange, 200, "text/html; charset=UTF-8", page(name));
        } else if (WEB.has(name)) {
            JsonObject page = WEB.getAsJsonObject(name);
            StringBuilder got = new StringBuilder();
            for (java.util.Map.Entry<String, String> e : StubServer.params(exchange).entrySet()) {
                got.append("<li>").append(BaasHandler.Xml.escape(e.getKey() + "=" + e.getValue())).append("</li>");
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                got.append("<li>Cookie: ").append(BaasHandler.Xml.escape(cookie)).append("</li>");
            }
            StubServer.send(exchange, 200, "text/html; charset=UTF-8", html(page.get("title").getAsString(),
                    page.get("text").getAsString() + "</p><ul id=\"received\">" + got + "</ul><p>"));
        } else {
            StubServer.send(exchange, 404, "text/plain", "no such file: " + name);
        }
    }

    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            addTo(zip, dir, "");
        }
        return out.toByteArray();
    }

    private static void addTo(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addTo(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(prefix.isEmpty() && f.getName().equals("version.txt")
                        ? AppServerHandler.data().getAsJsonObject("common_resource").get("version").getAsString().getBytes("UTF-8")
                        : Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String page(String name) {
        String kind = name.substring(0, name.indexOf('/'));
        String id = name.substring(name.indexOf('/') + 1, name.length() - 5);
        for (JsonElement e : StubServer.readJson("baas.json").getAsJsonObject().getAsJsonArray(kind + "s")) {
            JsonObject o = e.getAsJsonObject();
            if (id.equals(o.get(kind + "_id").getAsString())) {
                String title = kind.equals("shop") ? o.get("company_name").getAsString() + " " + o.get("shop_name").getAsString()
                        : o.get("benefit_title").getAsString();
                String text = kind.equals("shop") ? o.get("address").getAsString() + " / " + o.get("tel").getAsString()
                        : o.has("benefit_text") ? o.get("benefit_text").getAsString() : "";
                return html(BaasHandler.Xml.escape(title), BaasHandler.Xml.escape(text));
            }
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + body + "</p></body></html>";
    }

    /** A 160x100 RGB PNG: one colour taken from the name, or black bars from its bits for a barcode. */
    static byte[] png(String name) throws IOException {
        int width = 160;
        int height = 100;
        int hash = name.hashCode();
        boolean barcode = name.startsWith("barcode");
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                boolean bar = barcode && x >= 8 && x < width - 8 && ((hash >>> ((x - 8) / 4 % 31)) & 1) == 1;
                int v = barcode ? (bar ? 0 : 255) : -1;
                raw.write(v >= 0 ? v : r);
                raw.write(v >= 0 ? v : g);
                raw.write(v >= 0 ? v : b);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
