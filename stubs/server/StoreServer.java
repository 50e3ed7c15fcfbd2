/*
 * Stand-in for the store and cloud server the app speaks to (login, sessions, devices, library,
 * book files and the licence server, the cloud commit of notes/bookmarks/drawings/quiz results,
 * the school-account login page and the web-store token page). It is not part of the app: it
 * lets the app run against a real HTTP server on 127.0.0.1. Every reply is computed from the
 * request and the data folder (users.properties, store.properties, books/<id>/); sessions,
 * devices, cookies and cloud items live in memory, keyed by random ids. As the licence server it
 * never hands out an activation key, so no book's licence is ever verified.
 *
 * Plain Java 17, JDK only (com.sun.net.httpserver), one file, no package, so it runs both ways:
 *   java stubs/server/StoreServer.java <port> <data folder>
 *   StoreServer server = StoreServer.start(port, dataDir); ... server.stop();   (port 0: any free)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every request goes through handle, which picks a handler by path, sends the Reply it builds
 * (status, content type, body bytes, extra headers) and turns any exception that escapes into a
 * plain-text 500. The store handlers check access in a fixed chain: sessionUser maps the session
 * id to a user (409), deviceUser then requires a device token that registerDeviceToken added for
 * that user (417), and ownedBook requires the book to be in the user's list (404 or 406). These
 * failures travel as ApiError and come back as XML carrying an errorCode field. getResource
 * records a random ticket for sku/path, and /store/files serves a file only when the request's
 * ticket maps to that same sku/path. commit checks every requested item through prepareItem before
 * it runs any of the returned writes, all while holding the lock on cloud, and gives each written
 * item the next value of the shared revision counter.
 */
public class StoreServer {

    // Error codes the app maps to messages (StoragePaths.ErrorCode, strings error_code_N).
    static final int INVALID_PARAMS = 400, INVALID_LOGIN = 403, NOT_FOUND = 404, NOT_ALLOWED = 406,
            SESSION_NOT_VALID = 409, MAX_DEVICES = 412, DEVICE_NOT_REGISTERED = 417;

    private static final Pattern COMMIT_PATH = Pattern.compile("/cloud/public/distributors/[^/]+/auto/commit/?");
    private static final Pattern BOOK_XML_PATH = Pattern.compile("/store/public/get(Spine|Items|Blocks|Asset|Instruments)");
    private static final long JWT_LIFETIME_SECONDS = 600;

    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final boolean log;
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Properties store = new Properties();

    /** session id → user e-mail */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user e-mail → registered device tokens */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    /** user_cookie value → user e-mail */
    private final Map<String, String> cookies = new ConcurrentHashMap<>();
    /** download ticket → the file (sku/relative path) it opens */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** "e-mail|bookId" → the user's cloud items of that book */
    private final Map<String, List<CloudItem>> cloud = new HashMap<>();
    /** stored drawing images by file name */
    private final Map<String, byte[]> cloudFiles = new ConcurrentHashMap<>();
    private final AtomicInteger revisions = new AtomicInteger();

    static final class User {
        String email, password, name;
        int maxDevices;
        List<String> books = new ArrayList<>();
    }

    static final class CloudItem {
        String type, date, lastCommitter;
        int page, revision;
        /** type-specific values in reply order (label; id, x, y, text; quizsetId, result, isQuizsetDelivered) */
        Map<String, String> values = new LinkedHashMap<>();
        /** a drawing's image file name in cloudFiles */
        String imageFile;
    }

    /** A reply that ends the request with an error code. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StoreServer(int port, File dataDir, boolean log) throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        this.log = log;
        random.nextBytes(jwtKey);
        loadUsers();
        File storeFile = new File(this.dataDir, "store.properties");
        if (storeFile.isFile()) {
            try (Reader r = Files.newBufferedReader(storeFile.toPath(), StandardCharsets.UTF_8)) {
                store.load(r);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) serving the given data folder. */
    public static StoreServer start(int port, File dataDir) throws IOException {
        StoreServer server = new StoreServer(port, dataDir, Boolean.getBoolean("storeserver.log"));
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8089, the value for the app's scuolabook.server property */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/StoreServer.java <port> <data folder>");
            System.exit(2);
        }
        File data = new File(args[1]);
        if (!new File(data, "users.properties").isFile()) {
            System.err.println("no users.properties in " + data.getAbsolutePath());
            System.exit(2);
        }
        StoreServer server = new StoreServer(Integer.parseInt(args[0]), data, true);
        server.http.start();
        System.out.println("store stand-in on " + server.baseUrl() + " serving " + data.getAbsolutePath());
    }

    private void loadUsers() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(new File(dataDir, "users.properties").toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String key : new java.util.TreeSet<>(p.stringPropertyNames())) {
            if (!key.contains("@") || key.endsWith(".name") || key.endsWith(".devices") || key.endsWith(".books")) {
                continue;
            }
            User u = new User();
            u.email = key.trim().toLowerCase(Locale.ROOT);
            u.password = p.getProperty(key);
            u.name = p.getProperty(key + ".name", key);
            u.maxDevices = Integer.parseInt(p.getProperty(key + ".devices", "1").trim());
            for (String b : p.getProperty(key + ".books", "").split(",")) {
                if (!b.trim().isEmpty()) {
                    u.books.add(b.trim());
                }
            }
            users.put(u.email, u);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            Reply reply;
            if (path.equals("/store/public/login")) {
                reply = login(ex);
            } else if (path.equals("/store/public/getSessionId")) {
                reply = getSessionId(q);
            } else if (path.equals("/store/public/getJWT")) {
                reply = getJwt(q);
            } else if (path.equals("/store/public/isSessionActive")) {
                reply = isSessionActive(q);
            } else if (path.equals("/store/public/registerDeviceToken")) {
                reply = registerDevice(q);
            } else if (path.equals("/store/public/getLightLibrary")) {
                reply = lightLibrary(q);
            } else if (path.equals("/store/public/getHistory")) {
                reply = history(ex, q);
            } else if (BOOK_XML_PATH.matcher(path).matches()) {
                Matcher m = BOOK_XML_PATH.matcher(path);
                m.matches();
                reply = bookXml(ex, m.group(1), q);
            } else if (path.startsWith("/store/public/getResource/")) {
                q.put("sku", path.substring("/store/public/getResource/".length()));
                reply = resourceInfo(ex, q);
            } else if (path.startsWith("/store/files/")) {
                reply = bookFile(path.substring("/store/files/".length()), q);
            } else if (path.startsWith("/store/covers/")) {
                reply = cover(path.substring("/store/covers/".length()));
            } else if (COMMIT_PATH.matcher(path).matches()) {
                reply = commit(ex);
            } else if (path.startsWith("/cloud/files/")) {
                reply = cloudFile(path.substring("/cloud/files/".length()));
            } else if (path.equals("/login_oauth") || path.equals("/login_oauth/")) {
                reply = loginPage(ex, q);
            } else if (path.startsWith("/customer/logged/opensbn/token/")) {
                reply = storePage(path.substring("/customer/logged/opensbn/token/".length()));
            } else {
                reply = Reply.text(404, "text/plain", "not found: " + path);
            }
            status = reply.status;
            if (reply.headers != null) {
                reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
            try {
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                ex.sendResponseHeaders(500, body.length);
                ex.getResponseBody().write(body);
            } catch (IOException ignored) {
            }
        } finally {
            if (log) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            }
            ex.close();
        }
    }

    static final class Reply {
        int status;
        String contentType;
        byte[] body;
        Map<String, String> headers;

        static Reply bytes(int status, String contentType, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        static Reply text(int status, String contentType, String body) {
            return bytes(status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply xml(String body) {
            return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
        }
    }

    // ------------------------------------------------------------------ store API

    /** POST form username, password → sessionId and completeName, or 400 / 403. */
    private Reply login(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String username = form.get("username");
        String password = form.get("password");
        if (isBlank(username) || isBlank(password)) {
            return resultError(INVALID_PARAMS, "username and password are required");
        }
        User user = users.get(username.trim().toLowerCase(Locale.ROOT));
        if (user == null || !user.password.equals(password)) {
            return resultError(INVALID_LOGIN, "wrong e-mail or password");
        }
        String session = newSession(user);
        return Reply.xml("<result>" + field("errorCode", "0") + field("sessionId", session)
                + field("completeName", user.name) + "</result>");
    }

    /** getSessionId?cookie= : the school-account cookie set by the login_oauth page → a session. */
    private Reply getSessionId(Map<String, String> q) {
        String cookie = q.get("cookie");
        if (isBlank(cookie)) {
            return resultError(INVALID_PARAMS, "cookie is required");
        }
        String email = cookies.get(cookie);
        if (email == null) {
            return resultError(INVALID_LOGIN, "unknown cookie");
        }
        User user = users.get(email);
        String session = newSession(user);
        return Reply.xml("<result>" + field("errorCode", "0") + field("sessionId", session)
                + field("username", user.email) + "</result>");
    }

    /** getJWT?json=true&sessionId= : a signed token for the web store, as JSON. */
    private Reply getJwt(Map<String, String> q) throws Exception {
        String email = sessions.get(nonNull(q.get("sessionId")));
        if (email == null) {
            return Reply.text(200, "application/json", "{\"errorCode\":\"" + SESSION_NOT_VALID + "\"}");
        }
        long now = System.currentTimeMillis() / 1000;
        String payload = "{\"sub\":\"" + jsonEscape(email) + "\",\"iat\":" + now + ",\"exp\":" + (now + JWT_LIFETIME_SECONDS)
                + ",\"jti\":\"" + randomId(8) + "\"}";
        String token = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64url(payload.getBytes(StandardCharsets.UTF_8));
        token = token + "." + b64url(hmac(token));
        return Reply.text(200, "application/json", "{\"token\":\"" + token + "\",\"errorCode\":\"0\"}");
    }

    /** isSessionActive?email=&deviceToken=&sessionid= : active true, or false for an unknown session. */
    private Reply isSessionActive(Map<String, String> q) {
        String email = sessions.get(nonNull(q.get("sessionid")));
        boolean active = email != null && (isBlank(q.get("email")) || email.equalsIgnoreCase(q.get("email").trim()));
        return Reply.xml("<session>" + field("active", String.valueOf(active)) + "</session>");
    }

    /** registerDeviceToken?userId&sessionId&deviceToken&... : registers the device, 412 past the limit. */
    private Reply registerDevice(Map<String, String> q) {
        try {
            User user = sessionUser(q.get("sessionId"), q.get("userId"));
            String token = q.get("deviceToken");
            if (isBlank(token)) {
                throw new ApiError(INVALID_PARAMS, "deviceToken is required");
            }
            Set<String> known = devices.computeIfAbsent(user.email, k -> new LinkedHashSet<>());
            synchronized (known) {
                if (!known.contains(token)) {
                    if (known.size() >= user.maxDevices) {
                        throw new ApiError(MAX_DEVICES, "device limit reached: " + known.size() + " of " + user.maxDevices);
                    }
                    known.add(token);
                }
            }
            return Reply.xml("<register>" + field("registered", "true") + "</register>");
        } catch (ApiError e) {
            return resultError(e.code, e.getMessage());
        }
    }

    /** getLightLibrary : the latest app release and the versions of the user's books. */
    private Reply lightLibrary(Map<String, String> q) throws IOException {
        User user;
        try {
            user = deviceUser(q.get("sessionId"), q.get("deviceToken"), q.get("userId"));
        } catch (ApiError e) {
            return resultError(e.code, e.getMessage());
        }
        StringBuilder sb = new StringBuilder("<library>");
        sb.append(el("androidAppRelease", store.getProperty("androidAppRelease", "1.0.0")));
        sb.append("<books>");
        for (String id : user.books) {
            Properties b = bookProperties(id);
            if (b == null) {
                continue;
            }
            sb.append("<book>").append(el("id", id)).append(el("version", b.getProperty("version", "1")));
            for (String v : new String[] {"bookVersion", "instrumentsVersion", "spineVersion", "itemsVersion",
                    "blocksVersion", "assetsVersion"}) {
                sb.append(el(v, b.getProperty(v, "1")));
            }
            sb.append("</book>");
        }
        sb.append("</books></library>");
        return Reply.xml(sb.toString());
    }

    /** getHistory : the user's books, their file URLs pointing back at this server. */
    private Reply history(HttpExchange ex, Map<String, String> q) throws IOException {
        User user;
        try {
            user = deviceUser(q.get("sessionId"), q.get("deviceToken"), null);
        } catch (ApiError e) {
            return resultError(e.code, e.getMessage());
        }
        String base = base(ex);
        StringBuilder sb = new StringBuilder("<result>").append(field("errorCode", "0"));
        for (String id : user.books) {
            Properties b = bookProperties(id);
            if (b == null) {
                continue;
            }
            File dir = bookDir(id);
            String bookFile = id + "." + b.getProperty("fileFormat", "pdf");
            byte[] pdf = readBookFile(id, bookFile);
            String plus = b.getProperty("plusFile", "").trim();
            String quiz = b.getProperty("quizFile", "").trim();
            byte[] plusBytes = plus.isEmpty() ? null : readBookFile(id, plus);
            byte[] quizBytes = quiz.isEmpty() ? null : readBookFile(id, quiz);
            long total = (pdf == null ? 0 : pdf.length) + (plusBytes == null ? 0 : plusBytes.length)
                    + (quizBytes == null ? 0 : quizBytes.length);
            sb.append("<book>");
            sb.append(field("bookId", id));
            sb.append(field("title", b.getProperty("title", id)));
            sb.append(field("author", b.getProperty("author", "")));
            sb.append(field("publisher", b.getProperty("publisher", "")));
            sb.append(field("numPages", String.valueOf(pdf == null ? 0 : countPdfPages(pdf))));
            sb.append(field("weight", String.format(Locale.ROOT, "%.2f", Math.max(0.01, total / 1048576.0))));
            for (String v : new String[] {"version", "bookVersion", "plusVersion", "spineVersion", "itemsVersion",
                    "blocksVersion", "instrumentsVersion", "assetsVersion", "quizVersion"}) {
                sb.append(field(v, b.getProperty(v, "1")));
            }
            sb.append(field("fileFormat", b.getProperty("fileFormat", "pdf")));
            sb.append(field("bookFormat", b.getProperty("bookFormat", "SB")));
            sb.append(field("DRMType", b.getProperty("DRMType", "SB")));
            sb.append(fileField("bookFileURL", resourceUrl(base, id, bookFile), pdf, null));
            sb.append(fileField("plusFileURL", plusBytes == null ? "" : resourceUrl(base, id, plus), plusBytes, null));
            String version = b.getProperty("imageVersion", "1");
            sb.append("<field name=\"image\" version=\"").append(attr(version)).append("\">")
                    .append(esc(base + "/store/covers/" + id + "/" + b.getProperty("image", "cover.png"))).append("</field>");
            sb.append("<field name=\"image700\" version=\"").append(attr(version)).append("\">")
                    .append(esc(base + "/store/covers/" + id + "/" + b.getProperty("image700", "cover700.png"))).append("</field>");
            sb.append(fileField("quizFileURL", quizBytes == null ? "" : resourceUrl(base, id, quiz), quizBytes,
                    String.valueOf(quizBytes == null ? 0 : countQuizzes(dir, quiz))));
            sb.append("</book>");
        }
        sb.append("</result>");
        return Reply.xml(sb.toString());
    }

    /** get{Spine|Items|Blocks|Asset|Instruments}?userId&sessionId&deviceToken&sku : the book's XML. */
    private Reply bookXml(HttpExchange ex, String kind, Map<String, String> q) throws Exception {
        String sku = q.get("sku");
        try {
            User user = deviceUser(q.get("sessionId"), q.get("deviceToken"), q.get("userId"));
            ownedBook(user, sku);
        } catch (ApiError e) {
            return resultError(e.code, e.getMessage());
        }
        switch (kind) {
            case "Spine":
                return Reply.text(200, "text/xml", readText(new File(bookDir(sku), "spine.xml")));
            case "Items":
                return Reply.text(200, "text/xml", readText(new File(bookDir(sku), "items.xml")));
            case "Blocks":
                return Reply.text(200, "text/xml", readText(new File(bookDir(sku), "blocks.xml")));
            case "Asset":
                return Reply.xml(assetsXml(base(ex), sku));
            default:
                return Reply.xml(instrumentsXml(base(ex), sku));
        }
    }

    /** assets.xml with each file's size, md5 and resource URL added. */
    private String assetsXml(String base, String sku) throws Exception {
        StringBuilder sb = new StringBuilder("<assets>");
        for (Element a : children(parseXml(readText(new File(bookDir(sku), "assets.xml"))).getDocumentElement(), "asset")) {
            String localPath = childText(a, "localPath");
            byte[] file = readBookFile(sku, localPath);
            if (file == null) {
                throw new IOException("asset file missing: books/" + sku + "/" + localPath);
            }
            sb.append("<asset>").append(el("localPath", localPath)).append(el("page", childText(a, "page")))
                    .append(el("version", childText(a, "version"))).append(el("size", String.valueOf(file.length)))
                    .append(el("remoteUrl", resourceUrl(base, sku, localPath)))
                    .append(el("mimetype", or(childText(a, "mimetype"), mimeType(localPath))))
                    .append(el("md5", md5(file))).append("</asset>");
        }
        return sb.append("</assets>").toString();
    }

    /** instruments.xml with each tool's zip md5, size and resource URL added. */
    private String instrumentsXml(String base, String sku) throws Exception {
        StringBuilder sb = new StringBuilder("<instruments>");
        for (Element i : children(parseXml(readText(new File(bookDir(sku), "instruments.xml"))).getDocumentElement(), "instrument")) {
            String exec = childText(i, "relativePathExecution");
            String zip = "tools/" + exec.substring(0, exec.indexOf('/')) + ".zip";
            byte[] file = readBookFile(sku, zip);
            if (file == null) {
                throw new IOException("tool folder missing: books/" + sku + "/" + zip);
            }
            sb.append("<instrument>").append(el("label", childText(i, "label"))).append(el("version", childText(i, "version")))
                    .append(el("md5", md5(file))).append(el("size", String.valueOf(file.length)))
                    .append(el("baseURL", resourceUrl(base, sku, zip))).append(el("relativePathExecution", exec))
                    .append("</instrument>");
        }
        return sb.append("</instruments>").toString();
    }

    /**
     * getResource/<sku>?relative_path&version&user_name=<sessionId>&device_token : the licence
     * server's resource info. It gives the download URL, mime type and md5, and never an
     * activation key: the licence is always refused.
     */
    private Reply resourceInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        String sku = q.get("sku");
        String path = q.get("relative_path");
        try {
            User user = deviceUser(q.get("user_name"), q.get("device_token"), null);
            ownedBook(user, sku);
            if (isBlank(path) || readBookFile(sku, path) == null) {
                throw new ApiError(NOT_FOUND, "no such file: " + path);
            }
        } catch (ApiError e) {
            // Both shapes at once: the <error> the file downloads read (readQuizInfo) and the
            // errorCode field the store client checks first on the asynchronous request (417 →
            // register the device and retry).
            return Reply.xml("<reply><error>" + el("code", e.getMessage()) + el("errorCode", String.valueOf(e.code)) + "</error>"
                    + "<result>" + field("errorCode", String.valueOf(e.code)) + "</result></reply>");
        }
        byte[] file = readBookFile(sku, path);
        String ticket = randomId(16);
        tickets.put(ticket, sku + "/" + path);
        String url = base(ex) + "/store/files/" + sku + "/" + path + "?ticket=" + ticket;
        return Reply.xml("<item>" + el("downloadURL", url) + "<activationKey></activationKey>"
                + el("mimeType", mimeType(path)) + el("md5", md5(file)) + "</item>");
    }

    /** /store/files/<sku>/<path>?ticket= : a file handed out by getResource. */
    private Reply bookFile(String skuAndPath, Map<String, String> q) throws IOException {
        String ticket = nonNull(q.get("ticket"));
        if (!skuAndPath.equals(tickets.get(ticket))) {
            return Reply.text(403, "text/plain", "download ticket not valid for " + skuAndPath);
        }
        int slash = skuAndPath.indexOf('/');
        byte[] file = readBookFile(skuAndPath.substring(0, slash), skuAndPath.substring(slash + 1));
        if (file == null) {
            return Reply.text(404, "text/plain", "not found: " + skuAndPath);
        }
        return Reply.bytes(200, mimeType(skuAndPath), file);
    }

    /** /store/covers/<sku>/<name> : the book's cover images (public). */
    private Reply cover(String skuAndName) throws IOException {
        int slash = skuAndName.indexOf('/');
        if (slash < 0) {
            return Reply.text(404, "text/plain", "not found");
        }
        String sku = skuAndName.substring(0, slash);
        String name = skuAndName.substring(slash + 1);
        Properties b = bookProperties(sku);
        if (b == null || !(name.equals(b.getProperty("image", "cover.png")) || name.equals(b.getProperty("image700", "cover700.png")))) {
            return Reply.text(404, "text/plain", "no cover " + skuAndName);
        }
        byte[] file = readBookFile(sku, name);
        return file == null ? Reply.text(404, "text/plain", "no cover " + skuAndName) : Reply.bytes(200, mimeType(name), file);
    }

    // ------------------------------------------------------------------ cloud

    /**
     * POST /cloud/public/distributors/<x>/auto/commit, body (the mirror of the reply):
     * <cloud><modus>delta|single</modus><user>e-mail</user>[<sessionId/>][<deviceToken/>]<bookId/>[<timestamp/>]
     * <items><item><type>note|bookmark|image|quiz-result</type><action>add|update|delete</action>
     * <page/><revision/><date/><lastCommitter/> + bookmark <label/>; image <dataImage>base64</dataImage>[<md5Image/>];
     * note <id/><x/><y/><text/>;
     * quiz-result <quizsetId/><result/><isQuizsetDelivered/></item></items></cloud>.
     * Reply: modus "all" with all the user's items of the book (for delta), or "single" with the
     * items just written; each item's revision is the server's number for it.
     */
    private Reply commit(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        try {
            Document doc;
            try {
                doc = parseXml(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new ApiError(INVALID_PARAMS, "request is not XML: " + e.getMessage());
            }
            Element root = doc.getDocumentElement();
            String session = childText(root, "sessionId");
            String email = childText(root, "user");
            if (!isBlank(session)) {
                String owner = sessions.get(session.trim());
                if (owner == null) {
                    throw new ApiError(SESSION_NOT_VALID, "session not valid");
                }
                if (isBlank(email)) {
                    email = owner;
                }
            }
            if (isBlank(email)) {
                throw new ApiError(INVALID_PARAMS, "the request names no user");
            }
            User user = users.get(email.trim().toLowerCase(Locale.ROOT));
            if (user == null) {
                throw new ApiError(INVALID_LOGIN, "unknown user " + email);
            }
            String bookId = childText(root, "bookId");
            if (isBlank(bookId)) {
                throw new ApiError(INVALID_PARAMS, "the request names no bookId");
            }
            bookId = bookId.trim();
            // The guide ships with the app: every user keeps notes on it.
            if (!user.books.contains(bookId) && !"guide".equals(bookId)) {
                throw new ApiError(NOT_ALLOWED, "book " + bookId + " is not in the library of " + user.email);
            }
            String modus = or(childText(root, "modus"), "delta").trim();
            List<CloudItem> written = new ArrayList<>();
            String key = user.email + "|" + bookId;
            synchronized (cloud) {
                List<CloudItem> items = cloud.computeIfAbsent(key, k -> new ArrayList<>());
                // All items are checked before any is written, so a bad request changes nothing.
                List<Element> requested = new ArrayList<>();
                for (Element list : children(root, "items")) {
                    requested.addAll(children(list, "item"));
                }
                List<Runnable> writes = new ArrayList<>();
                int n = 0;
                for (Element e : requested) {
                    n++;
                    writes.add(prepareItem(e, n, user, items, written));
                }
                writes.forEach(Runnable::run);
                String base = base(ex);
                StringBuilder sb = new StringBuilder("<cloud>");
                boolean single = modus.equals("single");
                sb.append(el("modus", single ? "single" : "all"));
                sb.append(el("timestamp", now()));
                sb.append(el("bookId", bookId));
                sb.append("<items>");
                for (CloudItem item : single ? written : items) {
                    sb.append(itemXml(base, item));
                }
                sb.append("</items></cloud>");
                return Reply.xml(sb.toString());
            }
        } catch (ApiError e) {
            // Both shapes at once: the errorCode the store client checks and the errorMessage
            // the cloud parser and the old-database conversion check.
            return Reply.xml("<cloud><result>" + field("errorCode", String.valueOf(e.code)) + "</result>"
                    + el("errorMessage", e.getMessage()) + "</cloud>");
        }
    }

    /** Checks one requested item and returns the write it stands for. */
    private Runnable prepareItem(Element e, int n, User user, List<CloudItem> items, List<CloudItem> written) throws ApiError {
        String where = "item " + n + ": ";
        String type = childText(e, "type");
        if (!Arrays.asList("note", "bookmark", "image", "quiz-result").contains(type)) {
            throw new ApiError(INVALID_PARAMS, where + "type must be note, bookmark, image or quiz-result, not " + type);
        }
        String action = or(childText(e, "action"), "update").toLowerCase(Locale.ROOT);
        if (!Arrays.asList("add", "update", "delete").contains(action)) {
            throw new ApiError(INVALID_PARAMS, where + "action must be add, update or delete, not " + action);
        }
        int page = intValue(childText(e, "page"), where + "page");
        String rev = childText(e, "revision");
        int revision = isBlank(rev) ? 0 : intValue(rev, where + "revision");
        String date = childText(e, "date");
        if (isBlank(date) || !isDate(date)) {
            date = now();
        }
        String committer = or(childText(e, "lastCommitter"), user.email);
        CloudItem found = null;
        for (CloudItem c : items) {
            if (c.type.equals(type) && revision > 0 && c.revision == revision) {
                found = c;
            }
        }
        if (found == null) {
            for (CloudItem c : items) {
                // A drawing is one per page; a quiz result one per quiz set.
                if (c.type.equals(type) && ((type.equals("image") && c.page == page)
                        || (type.equals("quiz-result") && c.values.get("quizsetId").equals(childText(e, "quizsetId"))))) {
                    found = c;
                }
            }
        }
        final CloudItem existing = found;
        if (action.equals("delete")) {
            return () -> {
                if (existing != null && items.remove(existing) && existing.imageFile != null) {
                    cloudFiles.remove(existing.imageFile);
                }
            };
        }
        Map<String, String> values = new LinkedHashMap<>();
        String imageData = null;
        switch (type) {
            case "bookmark":
                values.put("label", or(childText(e, "label"), ""));
                break;
            case "image":
                imageData = childText(e, "dataImage");
                if (isBlank(imageData) && existing == null) {
                    throw new ApiError(INVALID_PARAMS, where + "a new drawing needs dataImage (base64)");
                }
                break;
            case "note":
                String id = childText(e, "id");
                if (!isBlank(id)) {
                    intOrLong(id, where + "id");
                }
                values.put("id", id);
                floatValue(childText(e, "x"), where + "x");
                floatValue(childText(e, "y"), where + "y");
                values.put("x", childText(e, "x").trim());
                values.put("y", childText(e, "y").trim());
                values.put("text", or(childText(e, "text"), ""));
                break;
            default:
                String set = childText(e, "quizsetId");
                if (isBlank(set)) {
                    throw new ApiError(INVALID_PARAMS, where + "quizsetId is required");
                }
                values.put("quizsetId", set);
                values.put("result", or(childText(e, "result"), ""));
                values.put("isQuizsetDelivered", String.valueOf(Boolean.parseBoolean(childText(e, "isQuizsetDelivered"))));
        }
        final byte[] image = isBlank(imageData) ? null : decodeBase64(imageData, where + "dataImage");
        String md5Image = childText(e, "md5Image");
        if (image != null && !isBlank(md5Image) && !md5Image.trim().equalsIgnoreCase(md5(image))) {
            throw new ApiError(INVALID_PARAMS, where + "md5Image does not match dataImage");
        }
        final String finalDate = date;
        return () -> {
            CloudItem item = existing != null ? existing : new CloudItem();
            item.type = type;
            item.page = page;
            item.date = finalDate;
            item.lastCommitter = committer;
            item.revision = revisions.incrementAndGet();
            if (type.equals("note") && isBlank(values.get("id"))) {
                values.put("id", String.valueOf(item.revision));
            }
            item.values = values;
            if (image != null) {
                if (item.imageFile != null) {
                    cloudFiles.remove(item.imageFile);
                }
                item.imageFile = storeCloudFile(image);
            }
            if (existing == null) {
                items.add(item);
            }
            written.add(item);
        };
    }

    private String itemXml(String base, CloudItem item) {
        StringBuilder sb = new StringBuilder("<item>");
        sb.append(el("type", item.type)).append(el("page", String.valueOf(item.page)))
                .append(el("revision", String.valueOf(item.revision))).append(el("date", item.date))
                .append(el("lastCommitter", item.lastCommitter));
        item.values.forEach((k, v) -> sb.append(el(k, v)));
        if (item.imageFile != null) {
            sb.append(el("urlImage", base + "/cloud/files/" + item.imageFile));
            sb.append(el("md5Image", md5(cloudFiles.get(item.imageFile))));
        }
        return sb.append("</item>").toString();
    }

    private String storeCloudFile(byte[] data) {
        String name = randomId(12) + (isPng(data) ? ".png" : ".bin");
        cloudFiles.put(name, data);
        return name;
    }

    private Reply cloudFile(String name) {
        byte[] data = cloudFiles.get(name);
        return data == null ? Reply.text(404, "text/plain", "not found: " + name) : Reply.bytes(200, mimeType(name), data);
    }

    // ------------------------------------------------------------------ web pages

    /**
     * The school-account login page. GET shows the form; the form (POST, or GET with username and
     * password) signs the user in and sets the cookie user_cookie, which getSessionId exchanges
     * for a session.
     */
    private Reply loginPage(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> form = new HashMap<>(q);
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            form.putAll(readForm(ex));
        }
        String username = form.get("username");
        String password = form.get("password");
        if (username == null && password == null) {
            return Reply.text(200, "text/html", loginForm(""));
        }
        User user = isBlank(username) ? null : users.get(username.trim().toLowerCase(Locale.ROOT));
        if (user == null || password == null || !user.password.equals(password)) {
            return Reply.text(401, "text/html", loginForm("<p class=\"error\">Email o password non corrette.</p>"));
        }
        String cookie = randomId(16);
        cookies.put(cookie, user.email);
        Reply r = Reply.text(200, "text/html", page("Accesso eseguito",
                "<h1>Accesso eseguito</h1><p>Benvenuto, " + esc(user.name) + ".</p>"));
        r.headers = Map.of("Set-Cookie", "user_cookie=" + cookie + "; Path=/; HttpOnly");
        return r;
    }

    private String loginForm(String message) {
        return page("Accedi con l'account della scuola",
                "<h1>Accedi con l'account della scuola</h1>" + message
                        + "<form method=\"post\" action=\"/login_oauth/\">"
                        + "<p><label>Email <input type=\"email\" name=\"username\"></label></p>"
                        + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                        + "<p><button type=\"submit\">Accedi</button></p></form>");
    }

    /** The web-store page the app opens with the token from getJWT. */
    private Reply storePage(String token) throws Exception {
        String email = verifyJwt(token);
        if (email == null) {
            return Reply.text(401, "text/html", page("Negozio", "<h1>Negozio</h1><p>Il collegamento non è valido o è scaduto.</p>"));
        }
        User user = users.get(email);
        StringBuilder sb = new StringBuilder("<h1>Negozio</h1><p>Bentornato, " + esc(user.name) + ".</p><h2>I tuoi libri</h2><ul>");
        for (String id : user.books) {
            Properties b = bookProperties(id);
            sb.append("<li>").append(esc(b == null ? id : b.getProperty("title", id))).append("</li>");
        }
        return Reply.text(200, "text/html", page("Negozio", sb.append("</ul>").toString()));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"it\"><head><meta charset=\"UTF-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    // ------------------------------------------------------------------ sessions and checks

    private String newSession(User user) {
        String id = randomId(16);
        sessions.put(id, user.email);
        return id;
    }

    /** The session's user; 409 when the session is unknown or belongs to another user. */
    private User sessionUser(String sessionId, String userId) throws ApiError {
        String email = sessions.get(nonNull(sessionId).trim());
        if (email == null || (!isBlank(userId) && !email.equalsIgnoreCase(userId.trim()))) {
            throw new ApiError(SESSION_NOT_VALID, "session not valid");
        }
        return users.get(email);
    }

    /** As sessionUser, and the device must be registered for the user (417). */
    private User deviceUser(String sessionId, String deviceToken, String userId) throws ApiError {
        User user = sessionUser(sessionId, userId);
        Set<String> known = devices.get(user.email);
        if (isBlank(deviceToken) || known == null || !known.contains(deviceToken)) {
            throw new ApiError(DEVICE_NOT_REGISTERED, "device not registered");
        }
        return user;
    }

    private void ownedBook(User user, String sku) throws ApiError {
        if (isBlank(sku) || bookProperties(sku) == null) {
            throw new ApiError(NOT_FOUND, "no book " + sku);
        }
        if (!user.books.contains(sku)) {
            throw new ApiError(NOT_ALLOWED, "book " + sku + " is not in the library of " + user.email);
        }
    }

    // ------------------------------------------------------------------ book data

    private File bookDir(String id) {
        return new File(new File(dataDir, "books"), id);
    }

    private Properties bookProperties(String id) {
        if (isBlank(id) || id.contains("/") || id.contains("\\") || id.startsWith(".")) {
            return null;
        }
        File f = new File(bookDir(id), "book.properties");
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            return null;
        }
        return p;
    }

    /**
     * A file of the book: the file itself, or for "<name>.zip" with no such file, a zip of the
     * folder <name>/ (entries sorted, fixed times, so its md5 stays the same). Null when absent
     * or outside the book's folder.
     */
    private byte[] readBookFile(String sku, String relative) throws IOException {
        if (bookProperties(sku) == null || isBlank(relative)) {
            return null;
        }
        File dir = bookDir(sku).getCanonicalFile();
        File f = new File(dir, relative).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getPath() + File.separator)) {
            return null;
        }
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        if (relative.endsWith(".zip")) {
            File folder = new File(f.getPath().substring(0, f.getPath().length() - 4));
            if (folder.isDirectory()) {
                return zipFolder(folder);
            }
        }
        return null;
    }

    private static byte[] zipFolder(File folder) throws IOException {
        TreeMap<String, File> files = new TreeMap<>();
        collect(folder, "", files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, File> e : files.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(946684800000L); // 2000-01-01
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(e.getValue().toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void collect(File dir, String prefix, Map<String, File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", out);
            } else {
                out.put(prefix + f.getName(), f);
            }
        }
    }

    private static int countPdfPages(byte[] pdf) {
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** The quizzes of a book: the items of the quiz index in its quiz zip (folder quiz/, file quiz/index.xml). */
    private static int countQuizzes(File bookDir, String quizZip) {
        File index = new File(bookDir, quizZip.substring(0, quizZip.length() - 4) + "/quiz/index.xml");
        try {
            return index.isFile() ? children(parseXml(readText(index)).getDocumentElement(), "item").size() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String resourceUrl(String base, String sku, String relative) {
        // No "&" in it: the app reads some of these URLs as an element's first text node.
        return base + "/store/public/getResource/" + enc(sku) + "?relative_path=" + relative;
    }

    private static String fileField(String name, String url, byte[] file, String numQuiz) {
        return "<field name=\"" + name + "\" size=\"" + (file == null ? 0 : file.length) + "\" md5=\""
                + (file == null ? "" : md5(file)) + "\"" + (numQuiz == null ? "" : " numQuiz=\"" + numQuiz + "\"") + ">"
                + esc(url) + "</field>";
    }

    private static String mimeType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".xml")) return "text/xml";
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ helpers

    /** scheme + host the client used, from the Host header */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (isBlank(host) ? "127.0.0.1:" + port() : host.trim());
    }

    private static Reply resultError(int code, String message) {
        return Reply.xml("<result>" + field("errorCode", String.valueOf(code)) + field("message", message) + "</result>");
    }

    private static String field(String name, String value) {
        return "<field name=\"" + attr(name) + "\">" + esc(value) + "</field>";
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String attr(String s) {
        return esc(s).replace("\"", "&quot;");
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The token's user when its signature is ours and it has not expired, else null. */
    private String verifyJwt(String token) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(b64url(hmac(parts[0] + "." + parts[1])).getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        Matcher sub = Pattern.compile("\"sub\":\"([^\"]*)\"").matcher(payload);
        Matcher exp = Pattern.compile("\"exp\":(\\d+)").matcher(payload);
        if (!sub.find() || !exp.find() || Long.parseLong(exp.group(1)) < System.currentTimeMillis() / 1000) {
            return null;
        }
        return users.containsKey(sub.group(1)) ? sub.group(1) : null;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(dec(k, StandardCharsets.UTF_8), dec(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String type = nonNull(ex.getRequestHeaders().getFirst("Content-Type"));
        Charset charset = StandardCharsets.UTF_8;
        Matcher m = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(type);
        if (m.find()) {
            charset = Charset.forName(m.group(1).replace("\"", ""));
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            form.put(dec(eq < 0 ? pair : pair.substring(0, eq), charset), dec(eq < 0 ? "" : pair.substring(eq + 1), charset));
        }
        return form;
    }

    private static String dec(String s, Charset charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static String readText(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /** Text of the first direct child element with this name, or null. */
    private static String childText(Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0).getTextContent();
    }

    private static int intValue(String s, String what) throws ApiError {
        try {
            return Integer.parseInt(nonNull(s).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(INVALID_PARAMS, what + " must be a whole number, not " + s);
        }
    }

    private static long intOrLong(String s, String what) throws ApiError {
        try {
            return Long.parseLong(nonNull(s).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(INVALID_PARAMS, what + " must be a whole number, not " + s);
        }
    }

    private static float floatValue(String s, String what) throws ApiError {
        try {
            return Float.parseFloat(nonNull(s).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(INVALID_PARAMS, what + " must be a number, not " + s);
        }
    }

    private static byte[] decodeBase64(String s, String what) throws ApiError {
        try {
            return Base64.getMimeDecoder().decode(s.trim());
        } catch (IllegalArgumentException e) {
            throw new ApiError(INVALID_PARAMS, what + " is not base64");
        }
    }

    private static boolean isPng(byte[] b) {
        return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static boolean isDate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            f.setLenient(false);
            f.parse(s.trim());
            return true;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String or(String s, String fallback) {
        return isBlank(s) ? fallback : s;
    }
}
