/*
 * Stand-in for the recognition server, which cannot be had here: a small HTTP server on this
 * machine for the two paths that CameraCaptureActivity calls. Requests without the five sign()
 * headers get errcode 1. /drivinglicense/auth is the licence server and always refuses (errcode 1).
 * /drivinglicense/ocr/front is a paid service: it answers unpaid (errcode 3) until a test's own call
 * to setPaid gives it the licence fields; then it checks that image_file holds a decodable JPEG
 * (errcode 4 if not) and answers errcode 0 with those fields.
 */
package com.welsaro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class RecognitionServer {

    private static final String[][] HEADERS = {{"bundle_id", ".+"}, {"device_id", ".+"}, {"timestamp", "\\d+"},
            {"nonce", "[0-9a-f]+"}, {"signature", "[0-9a-f]+"}};

    private final HttpServer server;
    private volatile Map<String, String> licence; // null while unpaid

    private RecognitionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/drivinglicense/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: any free port). */
    public static RecognitionServer start(int port) throws IOException {
        return new RecognitionServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Marks the service paid, answering with these licence fields; for a test's own call only. */
    public void setPaid(Map<String, String> licence) {
        this.licence = licence;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> fields = licence;
            if (!signed(exchange) || exchange.getRequestURI().getPath().endsWith("/auth")) {
                answer.put("errcode", 1);
            } else if (fields == null) {
                answer.put("errcode", 3);
            } else if (!hasImage(exchange.getRequestHeaders().getFirst("Content-Type"), body)) {
                answer.put("errcode", 4);
            } else {
                answer.put("errcode", 0).put("entity", new JSONObject(fields));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean signed(HttpExchange exchange) {
        for (String[] header : HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(header[0]);
            if (value == null || !value.matches(header[1])) {
                return false;
            }
        }
        return true;
    }

    /** Whether the multipart field image_file holds a JPEG image that decodes. */
    private static boolean hasImage(String contentType, byte[] body) throws IOException {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return false;
        }
        String boundary = "--" + contentType.substring(at + 9).split(";")[0];
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"image_file\"")) {
                byte[] image = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                boolean jpeg = image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
                return jpeg && ImageIO.read(new ByteArrayInputStream(image)) != null;
            }
        }
        return false;
    }
}
