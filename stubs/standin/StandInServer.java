/*
 * Stand-in for the app's server and the in-store box (not part of the app): a small HTTP/1.1 server on
 * this machine that keeps every request it gets, stores posted bodies and answers from its own data
 * files (stubs/standin/server, stubs/standin/box). Usage and data layout: README.md, "Stand-ins".
 *
 * It is a plain socket server rather than com.sun.net.httpserver: that one rewrites header names
 * ("X-SNW-PID" goes out as "X-snw-pid"), and the app looks the box's headers up by their exact name.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class StandInServer {
    /** How long start() waits for the port while another run (another test JVM) still holds it. */
    private static final long BIND_WAIT_MILLIS = 120_000;
    /** The routes whose answer depends on the app ids asked (offersFor). */
    private static final Set<String> OFFER_ROUTES = new HashSet<>(Arrays.asList(
            "/snw/stores/1/offers", "/snw/mob/offers", "/snw/mob/offers/getoffercode"));

    private final ServerSocket socket;
    private final File dataDir;
    private final File postedDir;
    private final List<Request> received = new ArrayList<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-worker");
        t.setDaemon(true);
        return t;
    });
    private final Thread acceptThread;
    private volatile boolean running = true;

    private StandInServer(ServerSocket socket, File dataDir) throws IOException {
        this.socket = socket;
        this.dataDir = dataDir.getCanonicalFile();
        this.postedDir = new File(System.getProperty("java.io.tmpdir"),
                "standin-" + socket.getLocalPort() + "-" + System.nanoTime() + "/posted"); // made on the first body
        acceptThread = new Thread(this::acceptLoop, "standin-" + socket.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Binds the host:port of baseUrl (e.g. the app's R.string.server_url / box_url setting) and serves dataDir. */
    public static StandInServer start(String baseUrl, File dataDir) throws IOException {
        URL url = new URL(baseUrl);
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        InetSocketAddress address = new InetSocketAddress(url.getHost(), port);
        long deadline = System.currentTimeMillis() + BIND_WAIT_MILLIS;
        while (true) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            try {
                ss.bind(address, 50);
                return new StandInServer(ss, dataDir);
            } catch (BindException e) {
                ss.close();
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw new IOException("interrupted while waiting for " + address, ie);
                }
            }
        }
    }

    /** Every request, in order (thread-safe copy). */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMillis for a request with this method and path; null if none came. */
    public Request await(String method, String path, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (Request r : received) {
                    if (r.method.equals(method) && r.path.equals(path)) {
                        return r;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** The folder (in a temp dir, not in the repo) where posted bodies are written. */
    public File postedDir() {
        return postedDir;
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        workers.shutdownNow();
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The repo's data dir of this name ("server" or "box"), relative to the repo root (the runs' working dir). */
    public static File dataDir(String name) {
        return new File("stubs/standin/" + name);
    }

    /** Copies a data dir to a new temp folder, for a test that writes its own answers there. */
    public static File copyOf(File dir) throws IOException {
        Path from = dir.toPath();
        Path to = Files.createTempDirectory("standin-data-");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toFile();
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = socket.accept();
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            } catch (RuntimeException e) {
                return; // workers shut down
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            // "METHOD target HTTP/1.1"; a target with unencoded spaces is taken whole
            int first = requestLine.indexOf(' ');
            int last = requestLine.lastIndexOf(' ');
            if (first < 0) {
                return;
            }
            String target = last > first ? requestLine.substring(first + 1, last) : requestLine.substring(first + 1);
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
                            .add(line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(first(headers, "Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = readBody(in, headers);
            if (target.startsWith("http://") || target.startsWith("https://")) {
                target = target.substring(target.indexOf('/', target.indexOf("//") + 2) < 0 ? target.length()
                        : target.indexOf('/', target.indexOf("//") + 2));
            }
            int q = target.indexOf('?');
            String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), "UTF-8");
            Request request = new Request(requestLine.substring(0, first).toUpperCase(), path.isEmpty() ? "/" : path,
                    q < 0 ? null : target.substring(q + 1), new String(body, StandardCharsets.UTF_8), headers);
            record(request, body);
            answer(request, out);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something unreadable: nothing to answer
        }
    }

    private void record(Request request, byte[] body) throws IOException {
        int n = sequence.incrementAndGet();
        if (body.length > 0) {
            postedDir.mkdirs();
            String name = String.format("%04d-%s%s.body", n, request.method, request.path.replace('/', '_'));
            try (OutputStream os = new FileOutputStream(new File(postedDir, name))) {
                os.write(body);
            }
        }
        synchronized (received) {
            received.add(request);
            received.notifyAll();
        }
    }

    private void answer(Request request, OutputStream out) throws IOException {
        File file = resolve(request.path);
        int status;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] content;
        if (file != null) {
            status = 200;
            headers.put("Content-Type", contentType(file.getName()));
            readHeaders(new File(file.getPath() + ".headers"), headers);
            String statusHeader = headers.remove("Status");
            if (statusHeader != null) {
                status = Integer.parseInt(statusHeader.trim().split(" ")[0]);
            }
            content = Files.readAllBytes(file.toPath());
            if (isText(file.getName())) {
                content = stripComment(content);
                if (OFFER_ROUTES.contains(request.path) && status == 200) {
                    String asked = offersFor(request, new String(content, StandardCharsets.UTF_8));
                    if (asked == null) {
                        status = 404;
                        asked = "{\"errorCode\": \"E0037.ConsumerOffer\", \"errorMessage\": \"no such offer\"}";
                    }
                    content = asked.getBytes(StandardCharsets.UTF_8);
                }
            } else {
                content = fromOffset(content, first(request.headers, "X-Range"));
            }
        } else if ("GET".equals(request.method) || "HEAD".equals(request.method)) {
            status = 404;
            headers.put("Content-Type", "text/plain; charset=utf-8");
            content = ("no data file for " + request.path + "\n").getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            headers.put("Content-Type", "application/json; charset=utf-8");
            content = "{}".getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(content.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(request.method)) {
            out.write(content);
        }
        out.flush();
    }

    /**
     * The offer routes answer from their data for what is asked: the box's ids query or the server's
     * posted apps get the offers of those app ids ([] for none); getoffercode gets the entry of the
     * posted appId and offerId, or null when there is none.
     */
    private static String offersFor(Request request, String data) {
        boolean codeAsked = request.path.endsWith("/getoffercode");
        Set<String> appIds = request.path.startsWith("/snw/stores/") ? ids(request.query, "ids") : ids(request.body, "appId");
        List<String> found = new ArrayList<>();
        Matcher entry = Pattern.compile("\\{[^{}]*\\}").matcher(data);
        while (entry.find()) {
            if (!Collections.disjoint(ids(entry.group(), "appId"), appIds)
                    && (!codeAsked || !Collections.disjoint(ids(entry.group(), "offerId"), ids(request.body, "offerId")))) {
                found.add(entry.group());
            }
        }
        return codeAsked ? (found.isEmpty() ? null : found.get(0)) : "[" + String.join(",\n", found) + "]";
    }

    /** The numbers given for key in a JSON body ("appId": 101) or a query (ids=101,102). */
    private static Set<String> ids(String text, String key) {
        Set<String> ids = new HashSet<>();
        Matcher m = Pattern.compile("\"?" + key + "\"?\\s*[:=]\\s*([\\d,]+)").matcher(text == null ? "" : text);
        while (m.find()) {
            ids.addAll(Arrays.asList(m.group(1).split(",")));
        }
        return ids;
    }

    /** path -> dataDir/path, else path + ".json", else path + ".html"; a folder -> its index.html. */
    private File resolve(String path) throws IOException {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        for (String candidate : new String[] {relative, relative + ".json", relative + ".html", relative + "/index.html"}) {
            File f = new File(dataDir, candidate).getCanonicalFile();
            if (f.isFile() && f.getPath().startsWith(dataDir.getPath() + File.separator)
                    && !f.getName().endsWith(".headers")) {
                return f;
            }
        }
        return null;
    }

    /** "Name: value" lines of a data file's .headers file; "Status: 404" sets the status. */
    private static void readHeaders(File file, Map<String, String> headers) throws IOException {
        if (!file.isFile()) {
            return;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (!line.startsWith("#") && colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    private static boolean isText(String name) {
        return name.endsWith(".json");
    }

    /** Leading lines that begin with '#' say what a .json data file is; they are not served. */
    private static byte[] stripComment(byte[] content) {
        String text = new String(content, StandardCharsets.UTF_8);
        while (text.startsWith("#")) {
            int nl = text.indexOf('\n');
            text = nl < 0 ? "" : text.substring(nl + 1);
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A download resumed with "X-Range: <bytes already held>" gets the rest of the file. */
    private static byte[] fromOffset(byte[] content, String range) {
        if (range == null || !range.trim().matches("\\d+")) {
            return content;
        }
        long offset = Math.min(Long.parseLong(range.trim()), content.length);
        byte[] rest = new byte[content.length - (int) offset];
        System.arraycopy(content, (int) offset, rest, 0, rest.length);
        return rest;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    private static String first(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readBody(InputStream in, Map<String, List<String>> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(first(headers, "Transfer-Encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                int size = sizeLine == null ? 0 : Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
                if (size == 0) {
                    while ((sizeLine = readLine(in)) != null && !sizeLine.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                copy(in, body, size);
                readLine(in);
            }
        } else {
            String length = first(headers, "Content-Length");
            if (length != null) {
                copy(in, body, Integer.parseInt(length.trim()));
            }
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, count));
            if (n < 0) {
                throw new IOException("body ended early");
            }
            out.write(buffer, 0, n);
            count -= n;
        }
    }

    /** One request as received: header names are looked up without regard to case. */
    public static final class Request {
        public final String method, path, query, body;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = Collections.unmodifiableMap(headers);
        }

        /** The first value of a request header, or null. */
        public String header(String name) {
            return first(headers, name);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    /**
     * Starts the server and the box on the URLs of src/main/res/values/settings.xml with the repo's data dirs,
     * for a manual run from the repo root: java -cp <classes> standin.StandInServer [repoDir]. Stops on Ctrl-C.
     */
    public static void main(String[] args) {
        try {
            File repo = new File(args.length > 0 ? args[0] : ".");
            String settings = new String(Files.readAllBytes(
                    new File(repo, "src/main/res/values/settings.xml").toPath()), StandardCharsets.UTF_8);
            final StandInServer server = start(setting(settings, "server_url"), new File(repo, "stubs/standin/server"));
            final StandInServer box = start(setting(settings, "box_url"), new File(repo, "stubs/standin/box"));
            System.out.println("server on " + setting(settings, "server_url") + ", box on " + setting(settings, "box_url")
                    + "; posted bodies in " + server.postedDir() + " and " + box.postedDir());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                server.stop();
                box.stop();
            }));
            Thread.currentThread().join();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static String setting(String settingsXml, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"[^>]*>([^<]*)<").matcher(settingsXml);
        if (!m.find()) {
            throw new IllegalStateException("no setting " + name);
        }
        return m.group(1).trim();
    }
}
