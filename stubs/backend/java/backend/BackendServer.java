package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Stand-in for the app's HTTP backend (the real one cannot be had): a small server on 127.0.0.1
 * that keeps its data in memory and answers in the app's envelope {requestId, code, message, data}
 * (success is code 200; paged lists are {list, header{hasMore, total}}). Nothing is canned: what it
 * returns was put there by an earlier call, or is its own server-side setting (the init config).
 * Each area adds its endpoints with {@link #route}.
 */
public final class BackendServer {
    private static final Logger LOG = Logger.getLogger("backend");
    private static final String[] COMMON_PARAMS = {"platformID", "vc", "vn", "utdid", "osver", "channel",
            "brand", "model", "appCode", "bizTypes", "sessionID"};

    /** A request as the handlers see it: query and form fields merged, plus the caller's user. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        final BackendServer server;

        Call(BackendServer server, String method, String path, Map<String, String> params, Map<String, String> headers) {
            this.server = server;
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        public String get(String name) {
            String v = params.get(name);
            if (v == null) {
                throw new ApiError(400, "missing " + name);
            }
            return v;
        }

        public int getInt(String name, int def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        /** The logged-in user of this request, from its sessionID (header or param), or null. */
        public JsonObject user() {
            String session = headers.get("sessionid");
            if (session == null) {
                session = params.get("sessionID");
            }
            if (session == null || session.isEmpty()) {
                return null;
            }
            Long userId = server.sessions.get(server.decrypt(session));
            return userId == null ? null : server.users.get(userId);
        }

        public JsonObject requireUser() {
            JsonObject user = user();
            if (user == null) {
                throw new ApiError(401, "not logged in");
            }
            return user;
        }
    }

    /** A business error: sent as the envelope's code and message. */
    public static final class ApiError extends RuntimeException {
        public final int code;
        /** what the envelope carries with the error (null: none) */
        public Object data;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public interface Handler {
        Object handle(Call call);
    }

    /** Decrypts what the app encrypted (sessionID, phone numbers); identity until the app's cipher is set. */
    public interface Decryptor {
        String decrypt(String value);
    }

    public final Gson gson = new Gson();
    public final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    /** session → userId */
    public final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** phone number → last verify code sent to it */
    public final Map<String, String> verifyCodes = new ConcurrentHashMap<>();
    /** server-side settings returned by the init-config call */
    public final JsonObject initConfig = new JsonObject();
    /** the newest version published to the server (empty: none), offered to the apps older than it */
    public JsonObject updateInfo = new JsonObject();
    public final JsonArray ads = new JsonArray();
    /** published content items in the app's ContentItem form, newest first */
    public final List<JsonObject> contents = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** files served as they are under /files/name (pictures that ads and posts point at) */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** published stories by id */
    public final Map<Long, JsonObject> articles = new ConcurrentHashMap<>();
    /** notices to users: {userId, type, read, ...} */
    public final List<JsonObject> notices = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** topics by id */
    public final Map<Long, JsonObject> tags = new ConcurrentHashMap<>();
    /** sticker categories by id, {categoryId, categoryName, stickers: [{memeId, imgUrl}]} (the server's own, see Stickers) */
    final Map<Long, JsonObject> stickerCategories = new ConcurrentHashMap<>();
    /** userId → ids of the users they follow */
    public final Map<Long, java.util.Set<Long>> follows = new ConcurrentHashMap<>();
    /** content hidden by its viewer: {who, bizId, bizType} */
    public final List<JsonObject> bans = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** content reports: {who, bizId, bizType, reportReason} */
    public final List<JsonObject> reports = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** comments by id, in the app's Comment form plus the bizId they are on */
    public final Map<Long, JsonObject> comments = new ConcurrentHashMap<>();
    /** "bizType:bizId" (7 story, 8 comment) → ids of the users who like it */
    public final Map<String, java.util.Set<Long>> likes = new ConcurrentHashMap<>();
    /** short code → the link it stands for */
    public final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    /** "bizType:bizId" → times shared */
    public final Map<String, Integer> shares = new ConcurrentHashMap<>();
    /** feedback forms received, as posted */
    public final List<Map<String, String>> feedback = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** snapshot of the H5 templates (dynamicConfigList); a request naming another one is told to update */
    public volatile String configSnapshot;
    /** the dynamic configs (the H5 template list) of that snapshot */
    public final JsonArray configList = new JsonArray();
    /** routes called without the app's qr-signature (forms other clients post) */
    final java.util.Set<String> unsigned = ConcurrentHashMap.newKeySet();
    /** private messages (set by Im.install) */
    public Im im;
    /** contentType → its payload as a caller sees it (id, caller → payload), for the types whose payload holds counts */
    final Map<Integer, java.util.function.BiFunction<Long, JsonObject, JsonObject>> payloads = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    /** routes of other services than the app's backend (sign-in services): they answer without the envelope */
    private final java.util.Set<String> services = ConcurrentHashMap.newKeySet();
    private Decryptor decryptor = value -> value;
    /** HMAC-SHA256 key of the app's qr-signature header; null: signatures are not checked */
    private byte[] signKey;
    private HttpServer server;

    public BackendServer() {
        initConfig.addProperty("httpPerfFreq", 3);
        initConfig.addProperty("articleTagPageSize", 100);
        Accounts.install(this);
        Config.install(this);
        Feeds.install(this);
        Stories.install(this);
        Notices.install(this);
        Profiles.install(this);
        Votes.install(this);
        Questions.install(this);
        VoicePosts.install(this);
        Push.install(this);
        Web.install(this);
        Social.install(this);
        Im.install(this);
        Publish.install(this);
        Audio.install(this);
        Stickers.install(this);
    }

    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + normalize(path), handler);
    }

    /** A route of another service (a sign-in service): its requests carry no app signature. */
    public void serviceRoute(String method, String path, Handler handler) {
        route(method, path, handler);
        unsigned.add(method + " " + normalize(path));
        services.add(method + " " + normalize(path));
    }

    public void setDecryptor(Decryptor decryptor) {
        this.decryptor = decryptor;
    }

    /**
     * Shares the request-signing and encryption scheme of the app's SecurityGuard (stand-in):
     * qr-signature is the hex HMAC-SHA256 under secret + ":" + appKey of the sorted request params
     * joined as k=v; encrypted values are Base64(IV + AES/CBC) under SHA-256(secret + ":" + appKey).
     */
    public void guard(String secret, String appKey) {
        signKey = (secret + ":" + appKey).getBytes(StandardCharsets.UTF_8);
        decryptor = value -> {
            try {
                byte[] all = Base64.getDecoder().decode(value);
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(signKey);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
                        new IvParameterSpec(all, 0, 16));
                return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new ApiError(401, "cannot decrypt");
            }
        };
    }

    private boolean signatureOk(Map<String, String> signed, String signature) throws GeneralSecurityException {
        if (signKey == null) {
            return true;
        }
        StringBuilder p = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(signed).entrySet()) {
            p.append(e.getKey()).append('=').append(e.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(p.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equalsIgnoreCase(signature);
    }

    public String decrypt(String value) {
        return value == null ? null : decryptor.decrypt(value);
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    public String newSession(long userId) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, userId);
        return session;
    }

    /** A user as others see it: without the phone number. */
    public JsonObject publicUser(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("phoneNum");
        return out;
    }

    /**
     * The author of a post as the caller sees them: the author of an anonymous post is shown to
     * others with its fields kept, but without name, avatar and id.
     */
    public JsonObject author(JsonObject author, boolean anonymous, JsonObject caller) {
        if (!anonymous || caller != null && caller.get("userId").equals(author.get("userId"))) {
            return author;
        }
        JsonObject out = author.deepCopy();
        out.addProperty("userId", 0);
        out.addProperty("displayId", "");
        out.addProperty("nickName", "");
        out.addProperty("avatarUrl", "");
        return out;
    }

    /** The link an item is shared under (kind: the item's page, as "vote"). */
    public String shareUrl(String kind, long id) {
        return url() + kind + "?id=" + id;
    }

    /** The topics of comma-separated ids ("3,7"), as the app's tagList. */
    public JsonArray tagList(String tagIds) {
        JsonArray list = new JsonArray();
        if (tagIds != null && !tagIds.isEmpty()) {
            for (String id : tagIds.split(",")) {
                JsonObject tag = tags.get(Long.parseLong(id.trim()));
                if (tag == null) {
                    throw new ApiError(404, "no such topic " + id);
                }
                list.add(tag);
            }
        }
        return list;
    }

    /** A page of items (pages from 1) in the app's ListData form. */
    public JsonObject page(List<? extends JsonElement> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++) {
            list.add(all.get(i));
        }
        JsonObject header = new JsonObject();
        header.addProperty("hasMore", to < all.size());
        header.addProperty("total", all.size());
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.add("header", header);
        return data;
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = normalize(exchange.getRequestURI().getPath());
        byte[] file = path.startsWith("/files/") ? files.get(path.substring(7)) : null;
        if (file != null) {
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(file);
            }
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
        }
        Map<String, String> signed = new HashMap<>(params);
        if (body.length > 0 && type != null && type.startsWith("application/json")) {
            // a JSON body is not signed; its common params come as headers
            for (String name : COMMON_PARAMS) {
                if (headers.containsKey(name.toLowerCase())) {
                    signed.put(name, headers.get(name.toLowerCase()));
                }
            }
            JsonObject json = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("requestId", headers.getOrDefault("qr-request-id", UUID.randomUUID().toString()));
        Handler handler = routes.get(method + " " + path);
        int status = 200;
        if (handler == null) {
            status = 404;
            envelope.addProperty("code", 404);
            envelope.addProperty("message", "no such endpoint " + method + " " + path);
        } else {
            try {
                if (!unsigned.contains(method + " " + path) && !signatureOk(signed, headers.get("qr-signature"))) {
                    throw new ApiError(403, "bad signature");
                }
                Call call = new Call(this, method, path, params, headers);
                // a session the server no longer knows (logged out, dropped) is answered 401
                String session = headers.containsKey("sessionid") ? headers.get("sessionid") : params.get("sessionID");
                if (session != null && !session.isEmpty() && call.user() == null) {
                    throw new ApiError(401, "session expired");
                }
                Object data = handler.handle(call);
                envelope.addProperty("code", 200);
                envelope.addProperty("message", "ok");
                envelope.add("data", gson.toJsonTree(data));
            } catch (ApiError e) {
                envelope.addProperty("code", e.code);
                envelope.addProperty("message", e.getMessage());
                if (e.data != null) {
                    envelope.add("data", gson.toJsonTree(e.data));
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        LOG.info(method + " " + path + " " + params + " -> " + envelope.get("code"));
        // another service answers with its data alone, as that service does
        boolean service = services.contains(method + " " + path) && envelope.has("data");
        byte[] out = gson.toJson(service ? envelope.get("data") : envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (configSnapshot != null && headers.containsKey("ucic-config-v") && !configSnapshot.equals(headers.get("ucic-config-v"))) {
            exchange.getResponseHeaders().set("ucic-config-update", "1");
        }
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String normalize(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.merge(k, v, (a, b) -> a + "," + b);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static List<JsonObject> newest(Map<Long, JsonObject> items) {
        List<JsonObject> list = new ArrayList<>(items.values());
        list.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        return list;
    }
}
