package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Backend stand-in, sharing, feedback and H5 templates: short links for share URLs (kept and
 * resolvable), share counts per item, the feedback center's form (its MD5 sign checked as the app
 * makes it), and the dynamic config list naming the newest H5 template zip served under /files/.
 */
public final class Web {
    private Web() {
    }

    static void install(BackendServer s) {
        s.route("GET", "/ucic/shortlink/v1/generate", call -> {
            String origin = call.get("originURL");
            if (origin.isEmpty()) {
                throw new BackendServer.ApiError(400, "originURL is empty");
            }
            String code = Long.toString(s.nextId(), 36);
            s.shortLinks.put(code, origin);
            JsonObject link = new JsonObject();
            link.addProperty("link", s.url() + "s?c=" + code);
            return link;
        });
        s.route("GET", "/s", call -> {
            String origin = s.shortLinks.get(call.get("c"));
            if (origin == null) {
                throw new BackendServer.ApiError(404, "no such link");
            }
            JsonObject link = new JsonObject();
            link.addProperty("originURL", origin);
            return link;
        });
        s.route("POST", "/draratro/event/v2/share", call -> {
            s.shares.merge(call.get("bizType") + ":" + call.get("bizId"), 1, Integer::sum);
            return null;
        });
        s.route("POST", "/kf/feedback/api/submit_record", call -> {
            StringBuilder signed = new StringBuilder(call.get("instance") + call.get("secret") + call.get("nonce"));
            for (Map.Entry<String, String> e : new TreeMap<>(call.params).entrySet()) {
                if (!e.getKey().equals("sign") && !e.getKey().equals("nonce") && !e.getKey().equals("timestamp")
                        && !e.getKey().equals("instance")) {
                    signed.append(e.getKey()).append('=').append(e.getValue());
                }
            }
            if (!md5(signed.toString().getBytes(StandardCharsets.UTF_8)).equals(call.get("sign"))) {
                throw new BackendServer.ApiError(403, "bad sign");
            }
            if (call.get("content").trim().isEmpty()) {
                throw new BackendServer.ApiError(400, "content is empty");
            }
            s.feedback.add(new TreeMap<>(call.params));
            return null;
        });
        s.unsigned.add("POST /kf/feedback/api/submit_record");
        s.route("GET", "/qingxi/config/v1/dynamicConfigList", call -> {
            JsonObject list = new JsonObject();
            list.addProperty("snapshotId", s.configSnapshot);
            list.add("configList", s.configList);
            return list;
        });
    }

    /**
     * Publishes an H5 template (a zip) under a resource name and id: the zip is served under
     * /files/, the config list names it with the given md5, and a new snapshot tells the apps to
     * update.
     */
    public static void publishTemplate(BackendServer s, String name, int id, byte[] zip, String md5) {
        String file = name + "_" + id + ".zip";
        s.files.put(file, zip);
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("webResourceID", id);
        item.addProperty("md5", md5);
        item.addProperty("downloadUrl", s.url() + "files/" + file);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject config = new JsonObject();
        config.addProperty("key", "web_resource_update_info");
        config.addProperty("version", s.nextId());
        config.add("value", items);
        synchronized (s.configList) {
            while (s.configList.size() > 0) {
                s.configList.remove(0);
            }
            s.configList.add(config);
        }
        s.configSnapshot = String.valueOf(s.nextId());
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
