/*
 * Replacement for the school's server that the app talks to (REST API under /api/ and /rest/,
 * OAuth token endpoint, the school's web pages and uploaded files), which can't be had here.
 * A small working server on 127.0.0.1: its state lives in memory, loaded at start from
 * data.json beside this file, and every call reads or changes it (see SchoolApi).
 *
 *   java -cp <app classpath> schoolserver.SchoolServer [port] [dataFile]    (port 0 = a free port)
 *
 * The HTTP/1.1 transport is a small one of its own: the JDK's com.sun.net.httpserver refuses the
 * request lines the app sends (unencoded '[' '{' in the /rest filter queries) with 400.
 */
package schoolserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonElement;

public class SchoolServer {

    private final SchoolApi api;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "schoolserver");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    /** Prints one line per call when set (the command line sets it). */
    public volatile boolean verbose;

    private SchoolServer(SchoolApi api, int port) throws IOException {
        this.api = api;
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    /** Starts a server with the data file beside this class on 127.0.0.1:port (0 = a free port). */
    public static SchoolServer start(int port) throws IOException {
        return start(port, null);
    }

    /** As start(port), with another data file when dataFile is not null. */
    public static SchoolServer start(int port, File dataFile) throws IOException {
        return new SchoolServer(new SchoolApi(Store.parseData(readData(dataFile))), port);
    }

    /** The data file given, else data.json as a class resource, else stubs/schoolserver/data.json. */
    static String readData(File dataFile) throws IOException {
        if (dataFile == null) {
            try (InputStream in = SchoolServer.class.getResourceAsStream("data.json")) {
                if (in != null) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            dataFile = new File("stubs/schoolserver/data.json");
        }
        return Files.readString(dataFile.toPath());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** http://127.0.0.1:port, no trailing slash: both the API base and the OAuth base. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The school's account name the app's key is derived from. */
    public String getAccountName() {
        return api.account;
    }

    /** Publishes the chat messages created from now on to this MQTT broker (e.g. tcp://127.0.0.1:1883). */
    public void setBroker(String uri) {
        synchronized (api) {
            api.broker = uri;
        }
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SchoolServer server = start(port, args.length > 1 ? new File(args[1]) : null);
        server.verbose = true;
        System.out.println(server.getBaseUrl());
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ transport

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                open.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] requestLine = line.split(" ");
                if (requestLine.length != 3) {
                    write(out, new Store.Resp(400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8)), true);
                    return;
                }
                Store.Req r = new Store.Req();
                r.method = requestLine[0].toUpperCase();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        r.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                    }
                }
                if ("100-continue".equalsIgnoreCase(r.headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, r);
                Store.Resp resp = handle(r, requestLine[1], body);
                // An HTTP/1.0 request always ends the connection here, even when it sends
                // "Connection: keep-alive", which HTTP/1.0 clients use to ask for the connection
                // to stay open.
                boolean close = "close".equalsIgnoreCase(r.headers.get("Connection")) || requestLine[2].equals("HTTP/1.0");
                write(out, resp, close);
                if (close) {
                    return;
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            open.remove(s);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (line.size() > 65536) {
                throw new IOException("Line too long");
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Store.Req r) throws IOException {
        // Only a Transfer-Encoding of exactly "chunked" is read as chunked. A list such as "gzip,
        // chunked" falls through to Content-Length, and chunk trailers are read and dropped.
        if ("chunked".equalsIgnoreCase(r.headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (!readLine(in).isEmpty()) {
                        // trailers are not used
                    }
                    return body.toByteArray();
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
        }
        String length = r.headers.get("Content-Length");
        int n = length == null ? 0 : Integer.parseInt(length.trim());
        byte[] body = in.readNBytes(n);
        if (body.length < n) {
            throw new IOException("Body ended early");
        }
        return body;
    }

    private static void write(OutputStream out, Store.Resp resp, boolean close) throws IOException {
        String head = "HTTP/1.1 " + resp.status + " " + reason(resp.status) + "\r\n"
                + "Content-Type: " + resp.type + "\r\n"
                + "Content-Length: " + resp.body.length + "\r\n"
                + (close ? "Connection: close\r\n" : "") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(resp.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            // Statuses not listed get "OK" or "Error" here instead of their standard reason
            // phrase. HTTP/1.1 clients are not meant to rely on the phrase.
            default: return status < 400 ? "OK" : "Error";
        }
    }

    // ------------------------------------------------------------------ one call

    private Store.Resp handle(Store.Req r, String target, byte[] body) {
        int q = target.indexOf('?');
        r.path = Store.decode(q < 0 ? target : target.substring(0, q), false);
        String type = r.headers.getOrDefault("Content-Type", "");
        try {
            // Body fields come first, so "userID" from the form wins over a query's "userID=%d".
            if (type.startsWith("multipart/")) {
                parseMultipart(r, body, type);
            } else if (body.length > 0 && !type.contains("json")) {
                parseForm(r, new String(body, StandardCharsets.UTF_8));
            }
            if (q >= 0) {
                parseForm(r, target.substring(q + 1));
            }
            Object result;
            synchronized (api) {
                result = api.dispatch(r);
            }
            Store.Resp resp = result instanceof Store.Resp ? (Store.Resp) result
                    : Store.Resp.text(200, "application/json", result.toString());
            log(r, resp.status);
            return resp;
        } catch (Store.HttpError e) {
            log(r, e.status);
            return Store.Resp.text(e.status, "application/json", Store.fail(e.getMessage()).toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            log(r, 500);
            return Store.Resp.text(500, "application/json", Store.fail(String.valueOf(e)).toString());
        }
    }

    private void log(Store.Req r, int status) {
        if (verbose) {
            System.out.println(r.method + " " + r.path + " -> " + status);
        }
    }

    private static void parseForm(Store.Req r, String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            r.add(Store.decode(eq < 0 ? pair : pair.substring(0, eq), true), eq < 0 ? "" : Store.decode(pair.substring(eq + 1), true));
        }
    }

    /** multipart/form-data and multipart/mixed (both carry Content-Disposition names). */
    private static void parseMultipart(Store.Req r, byte[] body, String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            throw new Store.HttpError(400, "No boundary");
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
            marks.add(i);
        }
        for (int m = 0; m + 1 < marks.size(); m++) {
            int start = marks.get(m) + delimiter.length + 2;
            int end = marks.get(m + 1) - 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > end) {
                continue;
            }
            String name = null;
            Store.Part part = null;
            String contentType = null;
            for (String h : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(h, "name");
                    String fileName = param(h, "filename");
                    if (fileName != null) {
                        part = new Store.Part();
                        part.fileName = fileName;
                    }
                } else if (lower.startsWith("content-type:")) {
                    contentType = h.substring(13).trim();
                }
            }
            if (name == null) {
                continue;
            }
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            if (part != null) {
                part.contentType = contentType;
                part.data = data;
                r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(part);
            } else {
                r.add(name, new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1).trim();
                return Store.decode(v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v, false);
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A copy of one part of the state (e.g. "messageStatus"), for checks made in-process. */
    public JsonElement state(String name) {
        synchronized (api) {
            return api.db.has(name) ? api.db.get(name).deepCopy() : null;
        }
    }

    /** Replaces one part of the state (e.g. "appVersion"), for checks against other server data. */
    public void setState(String name, JsonElement value) {
        synchronized (api) {
            api.db.add(name, value.deepCopy());
        }
    }
}
