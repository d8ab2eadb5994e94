package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A plain HTTP client of the backend stand-in, for the start and the tests to put data on the
 * server through its own API (as another user's app would): it signs and encrypts as the app does.
 */
public final class BackendClient {
    private final String baseUrl;
    private final byte[] key;
    private String session = "";

    public BackendClient(String baseUrl, String secret, String appKey) {
        this.baseUrl = baseUrl;
        this.key = (secret + ":" + appKey).getBytes(StandardCharsets.UTF_8);
    }

    /** Registers a user with a verify code read from the server, and keeps its session. */
    public JsonObject register(BackendServer server, String phone) throws Exception {
        call("GET", "/qingxi/user/v1/getRegisterVerifyCode", "phoneNum", encrypt(phone));
        JsonObject user = call("POST", "/qingxi/user/v1/registerByPhoneNum", "phoneNum", encrypt(phone),
                "verifyCode", server.verifyCodes.get(phone), "gender", "1", "ageLabel", "2").getAsJsonObject("data");
        session = user.get("session").getAsString();
        return user;
    }

    /** Calls the server with name/value pairs; returns the envelope. */
    public JsonObject call(String method, String path, String... nameValues) throws Exception {
        Map<String, String> params = new TreeMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        params.put("sessionID", session.isEmpty() ? "" : encrypt(session));
        StringBuilder form = new StringBuilder();
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            signed.append(e.getKey()).append('=').append(e.getValue());
        }
        boolean get = "GET".equals(method);
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path.substring(1) + (get ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("qr-signature", sign(signed.toString()));
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            JsonObject envelope = new Gson().fromJson(bytes.toString("UTF-8"), JsonObject.class);
            if (envelope.get("code").getAsInt() != 200) {
                throw new IOException(path + ": " + envelope);
            }
            return envelope;
        }
    }

    /**
     * Sends one IM command as this user's app does over ACCS (RequestMessage JSON, the session as
     * token); returns the ResponseMessage.
     */
    public JsonObject accs(String cmd, JsonObject body) throws Exception {
        JsonObject header = new JsonObject();
        header.addProperty("cmd", cmd);
        header.addProperty("id", cmd + "_" + System.nanoTime());
        header.addProperty("token", session);
        JsonObject request = new JsonObject();
        request.add("header", header);
        request.add("body", body);
        return call("POST", "/accs/v1/send", "data", request.toString()).getAsJsonObject("data");
    }

    /** The IM pushes (newMsgEvent, sessionUpdateEvent, ...) that reached this user since the last look. */
    public com.google.gson.JsonArray accsPushes() throws Exception {
        return call("GET", "/accs/v1/pushes").getAsJsonArray("data");
    }

    private String sign(String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String encrypt(String text) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 16 + data.length);
        System.arraycopy(data, 0, out, 16, data.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
