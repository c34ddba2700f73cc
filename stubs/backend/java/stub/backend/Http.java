/*
 * Stand-in for the app's backend server (the real one cannot be reached here): request parsing.
 * Reads the path under /v1/, the query, form-encoded bodies and multipart bodies (text parts and
 * files) into one Req, the way the app's Retrofit/OkHttp calls send them.
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {

    private Http() {
    }

    /** One uploaded file of a multipart body. */
    static final class Part {
        final String field, filename, contentType;
        final byte[] bytes;

        Part(String field, String filename, String contentType, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A parsed request: method, path segments after /v1/, path values, parameters and files. */
    static final class Req {
        final String method, auth;
        final List<String> segs;
        final Map<String, String> path = new HashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        Req(String method, List<String> segs, String auth) {
            this.method = method;
            this.segs = segs;
            this.auth = auth;
        }

        /** A parameter (query, form or multipart text), trimmed; "" when absent. */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        String path(String name) {
            String v = path.get(name);
            return v == null ? "" : v;
        }

        /** The bearer token, or "" ("Bearer ", "Bearer null" and no header all mean none). */
        String token() {
            if (auth == null) return "";
            String t = auth.startsWith("Bearer ") ? auth.substring(7).trim() : auth.trim();
            return t.equals("null") ? "" : t;
        }
    }

    /** Parses the exchange; null when the path is not under /v1/. */
    static Req parse(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        byte[] body = readAll(ex.getRequestBody());
        if (raw == null || !raw.startsWith("/v1/")) return null;
        List<String> segs = new ArrayList<>();
        for (String s : raw.substring(4).split("/", -1)) segs.add(decode(s.replace("+", "%2B")));
        Req r = new Req(ex.getRequestMethod().toUpperCase(), segs, ex.getRequestHeaders().getFirst("Authorization"));
        form(ex.getRequestURI().getRawQuery(), r.params);
        String type = "";
        List<String> types = ex.getRequestHeaders().get("Content-Type");
        if (types != null) for (String t : types) if (type.isEmpty() || t.toLowerCase().startsWith("multipart/")) type = t;
        if (type.toLowerCase().startsWith("multipart/form-data")) multipart(body, type, r);
        else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.params);
        return r;
    }

    /** Adds the pairs of an application/x-www-form-urlencoded string (query or body). */
    static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"([^\"]*)\"");

    /**
     * Splits a multipart/form-data body. Text parts (which OkHttp sends with their own
     * Content-Type) become parameters; parts with a filename become files.
     */
    static void multipart(byte[] body, String contentType, Req r) {
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return;
        String delim = "--" + b.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            start = s.indexOf("\r\n", start);
            int end = start < 0 ? -1 : s.indexOf("\r\n" + delim, start + 2);
            if (end < 0) break;
            String part = s.substring(start + 2, end);
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? part : part.substring(0, split);
            byte[] content = split < 0 ? new byte[0] : part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            String name = null, filename = null, type = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim(), value = utf8(line.substring(colon + 1).trim());
                if (key.equalsIgnoreCase("Content-Type")) type = value;
                if (!key.equalsIgnoreCase("Content-Disposition")) continue;
                Matcher m = NAME.matcher(value);
                if (m.find()) name = m.group(1);
                m = FILENAME.matcher(value);
                if (m.find()) filename = m.group(1);
            }
            if (name != null && filename != null) r.files.add(new Part(name, filename, type, content));
            else if (name != null) r.params.put(name, new String(content, StandardCharsets.UTF_8));
            pos = end + 2;
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static List<String> list(String commaSeparated) {
        List<String> out = new ArrayList<>();
        for (String s : Arrays.asList(commaSeparated.split(","))) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }
}
