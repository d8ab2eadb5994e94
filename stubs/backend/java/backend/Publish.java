/*
 * Serves a tag list filtered by bizType and paged, hands out short-lived upload credentials, and
 * runs a separate local HTTP object store. That store accepts a PUT only when the access key id,
 * security token, expiry and header signature all match a credential issued here, and any
 * Content-MD5 matches the body. Credentials pass from getSTSToken to serveOss through the tokens
 * map, and stored bytes go into the server's shared files map, which GET reads back.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backend stand-in, publishing: the topic list a post picks from, the STS token for uploads, and
 * an OSS-compatible object store (its own small server, as OSS is its own service) where the app's
 * OSS SDK puts the pictures of a story with signed PUTs (OSS header signature, HMAC-SHA1 under the
 * token's secret, checked here with the token's expiry and the body's Content-MD5); what it stores
 * it serves back by GET under the same key, and under /files/key on the backend itself.
 */
public final class Publish {
    private static final Map<BackendServer, Publish> INSTANCES = new ConcurrentHashMap<>();
    static final String IMG_BUCKET = "draratro-img";
    static final String AUDIO_BUCKET = "draratro-audio";
    private static final long TOKEN_LIFETIME_MS = 3600_000L;

    private final BackendServer s;
    /** accessKeyId → {aks, st, expires} of the tokens handed out */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private HttpServer oss;
    private int ossPort;

    private Publish(BackendServer s) {
        this.s = s;
    }

    static void install(BackendServer s) {
        Publish p = new Publish(s);
        INSTANCES.put(s, p);
        s.route("GET", "/draratro/tag/v1/list", call -> {
            int bizType = call.getInt("bizType", 0);
            List<JsonObject> tags = new ArrayList<>();
            for (JsonObject tag : BackendServer.newest(s.tags)) {
                if (bizType == 0 || !tag.has("bizTypes") || tag.getAsJsonArray("bizTypes").contains(new JsonPrimitive(bizType))) {
                    tags.add(tag);
                }
            }
            return s.page(tags, call.getInt("page", 1), call.getInt("size", 10));
        });
        s.route("GET", "/qingxi/oss/v1/getSTSToken", call -> {
            call.requireUser();
            String url = p.ossPort == 0 ? p.startOss() : "http://127.0.0.1:" + p.ossPort;
            JsonObject secret = new JsonObject();
            secret.addProperty("aks", UUID.randomUUID().toString().replace("-", ""));
            secret.addProperty("st", UUID.randomUUID().toString() + UUID.randomUUID());
            secret.addProperty("expires", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            String aki = "STS." + s.randomDigits(16);
            p.tokens.put(aki, secret);
            JsonObject token = new JsonObject();
            token.addProperty("aki", aki);
            token.addProperty("aks", secret.get("aks").getAsString());
            token.addProperty("st", secret.get("st").getAsString());
            token.addProperty("expiration", Instant.ofEpochMilli(secret.get("expires").getAsLong()).toString());
            // a host name, not an IP: the SDK then puts objects at /key on the endpoint
            token.addProperty("ep", url.replace("127.0.0.1", "localhost"));
            token.addProperty("imgBn", IMG_BUCKET);
            token.addProperty("audioBn", AUDIO_BUCKET);
            token.addProperty("imgCdnUrl", url);
            token.addProperty("audioCdnUrl", url);
            return token;
        });
    }

    /** The publishing part of the server. */
    public static Publish of(BackendServer s) {
        return INSTANCES.get(s);
    }

    /** Starts the object store (on the port it had before, if it ran) and returns its base URL. */
    public synchronized String startOss() {
        if (oss == null) {
            try {
                oss = HttpServer.create(new InetSocketAddress("127.0.0.1", ossPort), 0);
            } catch (IOException e) {
                throw new BackendServer.ApiError(500, "object store cannot start: " + e.getMessage());
            }
            oss.createContext("/", this::serveOss);
            oss.start();
            ossPort = oss.getAddress().getPort();
        }
        return "http://127.0.0.1:" + ossPort;
    }

    /** Takes the object store off the network (uploads then fail to connect) until startOss. */
    public synchronized void stopOss() {
        if (oss != null) {
            oss.stop(0);
            oss = null;
        }
    }

    private void serveOss(HttpExchange exchange) throws IOException {
        // Objects are keyed by path alone, so both buckets share one namespace, whereas OSS keeps
        // each bucket's objects apart.
        String key = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            body = bos.toByteArray();
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = s.files.get(key);
            if (file == null) {
                error(exchange, 404, "NoSuchKey", "no such object " + key);
            } else {
                send(exchange, 200, file);
            }
            return;
        }
        if (!"PUT".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "MethodNotAllowed", exchange.getRequestMethod());
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String aki = auth != null && auth.startsWith("OSS ") && auth.contains(":") ? auth.substring(4, auth.lastIndexOf(':')) : "";
        JsonObject token = tokens.get(aki);
        if (token == null) {
            error(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
            return;
        }
        if (token.get("expires").getAsLong() < System.currentTimeMillis()) {
            error(exchange, 403, "SecurityTokenExpired", "The security token you provided has expired.");
            return;
        }
        if (!token.get("st").getAsString().equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
            error(exchange, 403, "InvalidSecurityToken", "The security token you provided is invalid.");
            return;
        }
        // The bucket is not taken from the request, so a signature over either bucket name passes,
        // whereas OSS signs only the bucket the request addresses.
        if (!signed(exchange, key, token.get("aks").getAsString(), auth.substring(auth.lastIndexOf(':') + 1))) {
            error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            return;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
            if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
                error(exchange, 400, "InvalidDigest", "The Content-MD5 you specified is not valid.");
                return;
            }
            s.files.put(key, body);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02X", b));
            }
            exchange.getResponseHeaders().set("ETag", "\"" + hex + "\"");
            send(exchange, 200, new byte[0]);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** OSS header signature: VERB, Content-MD5, Content-Type, Date, x-oss-* headers, /bucket/key. */
    private static boolean signed(HttpExchange exchange, String key, String secret, String signature) {
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase().startsWith("x-oss-")) {
                ossHeaders.put(h.getKey().toLowerCase(), h.getValue().get(0).trim());
            }
        }
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n');
        // The Date header is only signed, never checked against the clock, whereas OSS rejects a
        // request whose time is too far off.
        for (String name : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = exchange.getRequestHeaders().getFirst(name);
            canonical.append(v == null ? "" : v.trim()).append('\n');
        }
        for (Map.Entry<String, String> h : ossHeaders.entrySet()) {
            canonical.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        for (String bucket : new String[]{IMG_BUCKET, AUDIO_BUCKET}) {
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                byte[] sig = mac.doFinal((canonical + "/" + bucket + "/" + key).getBytes(StandardCharsets.UTF_8));
                if (Base64.getEncoder().encodeToString(sig).equals(signature)) {
                    return true;
                }
            } catch (java.security.GeneralSecurityException e) {
                return false;
            }
        }
        return false;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>localhost</HostId></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
