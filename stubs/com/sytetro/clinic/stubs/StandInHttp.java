// STAND-IN: not the clinic's real backend. A small in-memory substitute for its REST API, written
// so the patient app and its tests can run here. This file holds the HTTP plumbing: request
// wrapper, JSON helpers, errors, multipart parsing and server-sent-event streams.
package com.sytetro.clinic.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInHttp {
    private StandInHttp() {}

    /** Writes every field, nulls included: the app's Gson does not apply Kotlin defaults. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A failure answered as {"error":{"message":...}} with the given HTTP status. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    static ApiError error(int status, String message) { return new ApiError(status, message); }

    /** An answer other than a plain 200 JSON object: status, content type, raw body, extra headers. */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Resp json(int status, Object value) {
            return new Resp(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An ordered JSON object from key/value pairs; values may be null. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- typed fields of a JSON object (absent or null -> null; wrong type -> 400) ----------

    private static JsonElement field(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw error(400, "Field '" + key + "' has the wrong type");
        return e;
    }

    static String str(JsonObject o, String key) {
        return field(o, key) == null ? null : field(o, key).getAsString();
    }

    static Double dbl(JsonObject o, String key) {
        JsonElement e = field(o, key);
        try {
            return e == null ? null : e.getAsDouble();
        } catch (NumberFormatException ex) {
            throw error(400, "Field '" + key + "' must be a number");
        }
    }

    static Long lng(JsonObject o, String key) {
        Double d = dbl(o, key);
        if (d != null && (d != Math.rint(d) || Math.abs(d) > 1e15)) throw error(400, "Field '" + key + "' must be a whole number");
        return d == null ? null : d.longValue();
    }

    /** One request: method, path segments below /api/v1/, query, headers and body. */
    static final class Req {
        final String method;
        final List<String> path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        ClinicBackendStandIn.User user; // the caller, once a bearer token was checked
        private JsonObject json;

        Req(String method, List<String> path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }

        String seg(int i) { return path.get(i); }
        String header(String name) { return headers.getFirst(name); }

        /** A query parameter, trimmed; blank counts as absent. */
        String q(String name) {
            String v = query.get(name);
            return v == null || v.isBlank() ? null : v.trim();
        }

        /** The body as a JSON object ({} when empty); anything else is a 400. */
        JsonObject json() {
            if (json != null) return json;
            String text = new String(body, StandardCharsets.UTF_8);
            if (text.isBlank()) return json = new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) throw error(400, "The request body must be a JSON object");
                return json = e.getAsJsonObject();
            } catch (JsonParseException e) {
                throw error(400, "Malformed JSON in the request body");
            }
        }

        String str(String key) { return StandInHttp.str(json(), key); }
        Long lng(String key) { return StandInHttp.lng(json(), key); }
        Double dbl(String key) { return StandInHttp.dbl(json(), key); }

        Integer integer(String key) {
            Long v = lng(key);
            return v == null ? null : (int) Math.max(-1_000_000, Math.min(1_000_000, v));
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw error(400, "Bad URL encoding");
        }
    }

    /** Reads at most max bytes; null when the body is longer. */
    static byte[] readBody(InputStream in, int max) throws IOException {
        byte[] body = in.readNBytes(max + 1);
        return body.length > max ? null : body;
    }

    /** One file part of a multipart/form-data body. */
    static final class Part { String filename, contentType; byte[] data; }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)[;\\s]filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S[^\r\n]*)");

    /** The part called partName of a multipart/form-data body (boundary from contentType), or null. */
    static Part multipartPart(String contentType, byte[] body, String partName) {
        String ct = contentType == null ? "" : contentType;
        Matcher bm = BOUNDARY.matcher(ct);
        if (!ct.toLowerCase().startsWith("multipart/form-data") || !bm.find()) throw error(400, "Expected a multipart/form-data body");
        String boundary = "--" + (bm.group(1) != null ? bm.group(1) : bm.group(2));
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: offsets are byte offsets
        int pos = text.indexOf(boundary);
        if (pos < 0) throw error(400, "Malformed multipart body");
        while (!text.startsWith("--", pos + boundary.length())) { // "--" after a boundary ends the body
            int start = pos + boundary.length() + 2, next = text.indexOf("\r\n" + boundary, start), hdr = text.indexOf("\r\n\r\n", start);
            if (next < 0 || hdr < 0 || hdr > next) throw error(400, "Malformed multipart body");
            String head = new String(body, start, hdr - start, StandardCharsets.UTF_8);
            Matcher nm = NAME.matcher(head), fm = FILENAME.matcher(head), tm = TYPE.matcher(head);
            if (nm.find() && nm.group(1).equals(partName)) {
                Part p = new Part();
                p.filename = fm.find() ? fm.group(1) : null;
                p.contentType = tm.find() ? tm.group(1).trim() : null;
                p.data = Arrays.copyOfRange(body, hdr + 4, next);
                return p;
            }
            pos = next + 2;
        }
        return null;
    }

    /** One open text/event-stream: events are queued, and written by the thread holding the exchange. */
    static final class SseStream {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        private volatile boolean closed;

        void send(String event, Object data) { queue.offer("event: " + event + "\ndata: " + GSON.toJson(data) + "\n\n"); }
        void close() { closed = true; queue.offer(""); }

        /** Writes ": ok" at once and every 15 s, and the queued events, until closed or the client leaves. */
        void pump(OutputStream out) throws IOException, InterruptedException {
            byte[] ping = ": ok\n\n".getBytes(StandardCharsets.UTF_8);
            out.write(ping);
            out.flush();
            while (!closed) {
                String event = queue.poll(15, TimeUnit.SECONDS);
                if (closed) break;
                out.write(event == null ? ping : event.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }
}
