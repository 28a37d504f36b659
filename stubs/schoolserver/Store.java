/*
 * Replacement for the school's server (which can't be had): the in-memory state it keeps, loaded
 * from data.json, and the request, response and JSON helpers its endpoints share.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Answers a call with another status than 200; the body is {"success":false,"message":..}. */
    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One file sent in a multipart body. */
    static class Part {
        String fileName;
        String contentType;
        byte[] data;
    }

    /** A call: form fields (body first, then query), file parts and headers. */
    static class Req {
        String method;
        String path;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final Map<String, List<Part>> files = new LinkedHashMap<>();

        void add(String name, String value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        String s(String name) {
            List<String> values = fields.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String s(String name, String def) {
            String value = s(name);
            return value == null ? def : value;
        }

        /** A required int field; the first value that is a number wins (a query may hold "%d"). */
        int i(String name) {
            Integer value = optInt(name);
            if (value == null) {
                throw new HttpError(400, "Missing or bad field " + name);
            }
            return value;
        }

        Integer optInt(String name) {
            for (String value : fields.getOrDefault(name, List.of())) {
                try {
                    return Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    // try the next value
                }
            }
            return null;
        }

        /** Every value given as name, name[] or a comma list. */
        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (String key : new String[] {name, name + "[]"}) {
                for (String value : fields.getOrDefault(key, List.of())) {
                    for (String one : value.split(",")) {
                        if (!one.trim().isEmpty()) {
                            out.add(one.trim());
                        }
                    }
                }
            }
            return out;
        }

        List<Integer> ints(String name) {
            List<Integer> out = new ArrayList<>();
            for (String value : all(name)) {
                try {
                    out.add(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    throw new HttpError(400, "Bad field " + name);
                }
            }
            return out;
        }

        Part file(String name) {
            List<Part> parts = files.get(name);
            return parts == null || parts.isEmpty() ? null : parts.get(0);
        }
    }

    /** A raw answer (text, HTML or a file). */
    static class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp text(int status, String type, String body) {
            return new Resp(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        /** Returns a JsonElement (sent as JSON with 200) or a Resp. */
        Object handle(Req r);
    }

    final JsonObject db;
    final Map<String, byte[]> files = new HashMap<>();
    private LocalDateTime lastStamp = LocalDateTime.MIN;

    Store(JsonObject db) {
        this.db = db;
        JsonObject seeded = db.has("files") ? db.remove("files").getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, JsonElement> e : seeded.entrySet()) {
            files.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()));
        }
        // Passwords are kept only in the encoded form the app sends.
        for (JsonObject u : rows("users")) {
            if (u.has("password")) {
                u.addProperty("passwordHash", sha256(u.remove("password").getAsString()));
            }
        }
    }

    // ------------------------------------------------------------------ data file

    private static final Pattern DATE_TOKEN = Pattern.compile("\\$\\{(today|schoolYear)([+-]\\d+)?\\}");

    /**
     * Reads the data file text; "${today}", "${today-3}" become dates relative to today and
     * "${schoolYear}", "${schoolYear+1}" years relative to the start of the current school year
     * (September), so the seed stays current.
     */
    static JsonObject parseData(String text) {
        LocalDate today = LocalDate.now();
        int schoolYear = today.getMonthValue() >= 9 ? today.getYear() : today.getYear() - 1;
        Matcher m = DATE_TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int offset = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
            String value = m.group(1).equals("today") ? today.plusDays(offset).toString() : Integer.toString(schoolYear + offset);
            m.appendReplacement(sb, value);
        }
        m.appendTail(sb);
        return JsonParser.parseString(sb.toString()).getAsJsonObject();
    }

    // ------------------------------------------------------------------ state

    JsonArray arr(String name) {
        if (!db.has(name) || !db.get(name).isJsonArray()) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    List<JsonObject> rows(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    List<JsonObject> where(String name, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows(name)) {
            if (test.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    JsonObject row(String name, String key, int id) {
        for (JsonObject o : rows(name)) {
            if (gi(o, key) == id) {
                return o;
            }
        }
        return null;
    }

    JsonObject need(String name, String key, int id) {
        JsonObject o = row(name, key, id);
        if (o == null) {
            throw new HttpError(404, "No " + key + " " + id);
        }
        return o;
    }

    int nextId(String name, String key) {
        int max = 0;
        for (JsonObject o : rows(name)) {
            max = Math.max(max, gi(o, key));
        }
        return max + 1;
    }

    void remove(String name, Predicate<JsonObject> test) {
        JsonArray a = arr(name);
        for (int i = a.size() - 1; i >= 0; i--) {
            if (test.test(a.get(i).getAsJsonObject())) {
                a.remove(i);
            }
        }
    }

    JsonObject obj(String name) {
        return db.has(name) && db.get(name).isJsonObject() ? db.getAsJsonObject(name) : new JsonObject();
    }

    /** Now as "yyyy-MM-dd HH:mm:ss", always later than the one before, so changes sort after. */
    String stamp() {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        lastStamp = now.isAfter(lastStamp) ? now : lastStamp.plusSeconds(1);
        return lastStamp.format(DATE_TIME);
    }

    /** Keeps an uploaded file and gives the relative path it is served under. */
    String saveUpload(String dir, Part p) {
        String name = p.fileName == null || p.fileName.isEmpty() ? "file" : p.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!name.contains(".") && p.contentType != null && p.contentType.contains("/")) {
            name += "." + p.contentType.substring(p.contentType.indexOf('/') + 1).replaceAll("[^A-Za-z0-9]", "");
        }
        String path = "/uploads/" + dir + "/" + (files.size() + 1) + "-" + name;
        files.put(path, p.data);
        return path;
    }

    // ------------------------------------------------------------------ JSON helpers

    static int gi(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return 0;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean() ? 1 : 0;
        }
        try {
            return (int) Double.parseDouble(p.getAsString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static String gs(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean csvHas(String csv, int value) {
        return Arrays.asList(csv.replace(" ", "").split(",")).contains(Integer.toString(value));
    }

    static boolean idsHas(JsonObject o, String key, int id) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.getAsInt() == id) {
                    return true;
                }
            }
            return false;
        }
        return csvHas(gs(o, key), id);
    }

    /** A copy holding only the keys named; a missing one is null. */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) {
            out.add(k, o.has(k) ? o.get(k).deepCopy() : JsonNull.INSTANCE);
        }
        return out;
    }

    static JsonObject without(JsonObject o, String... keys) {
        JsonObject out = o.deepCopy();
        for (String k : keys) {
            out.remove(k);
        }
        return out;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = ok();
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject json(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = (String) keyValues[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v == null ? null : v.toString());
            }
        }
        return o;
    }

    static JsonElement parseJson(String text, String field) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Bad JSON in " + field);
        }
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes %XX and (in forms) '+'; a '%' not followed by two hex digits is kept as it is. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
                i += 2;
            } else {
                out.write(plusIsSpace && b[i] == '+' ? ' ' : b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte c) {
        return Character.digit(c, 16);
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
