package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taobao.agoo.TaobaoRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, push (the Agoo push server, reached through the Agoo stand-in's Link): the
 * installs that registered {deviceToken, appKey, ttid, alias, vendors}, the alias being the user id
 * the app binds at login, and per user the pushes not yet handed out. A notice made for a user
 * becomes a push in the app's AgooPushMessage form (exts.type 2, "normal", with a link to what it is
 * about); it goes to every install whose alias is that user, and waits in the queue while there is
 * none, until an install takes that alias.
 */
public final class Push implements TaobaoRegister.Link {
    private static final Map<BackendServer, Push> SERVERS = new ConcurrentHashMap<>();

    private final BackendServer s;
    /** deviceToken → the install's registration */
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** userId → pushes waiting for an install of that user */
    private final Map<Long, List<JsonObject>> queued = new ConcurrentHashMap<>();

    private Push(BackendServer s) {
        this.s = s;
    }

    static void install(BackendServer s) {
        Push push = new Push(s);
        SERVERS.put(s, push);
        TaobaoRegister.setLink(push);
    }

    /** The installs registered with this server. */
    public static List<JsonObject> devices(BackendServer s) {
        return new ArrayList<>(SERVERS.get(s).devices.values());
    }

    /** The pushes waiting for an install of the user. */
    public static List<JsonObject> queued(BackendServer s, long userId) {
        return new ArrayList<>(SERVERS.get(s).queued.getOrDefault(userId, new ArrayList<>()));
    }

    /** Queues the push for a notice just made, and hands it to the user's installs. */
    static void notice(BackendServer s, JsonObject notice) {
        Push push = SERVERS.get(s);
        if (push == null) {
            return;
        }
        JsonObject exts = new JsonObject();
        exts.addProperty("id", notice.get("noticeId").getAsString());
        exts.addProperty("type", 2);
        exts.addProperty("link", link(notice));
        JsonObject message = new JsonObject();
        if (notice.has("userInfo")) {
            message.addProperty("title", notice.getAsJsonObject("userInfo").get("nickName").getAsString());
        }
        String text = notice.has("content") ? notice.get("content").getAsString()
                : notice.has("refContent") ? notice.get("refContent").getAsString() : "";
        message.addProperty("text", text);
        message.add("exts", exts);
        long userId = notice.get("userId").getAsLong();
        synchronized (push) {
            push.queued.computeIfAbsent(userId, k -> new ArrayList<>()).add(message);
            push.flush(userId);
        }
    }

    /** A story's page (at the comment, for a comment notice) for notices on a story, else the main screen. */
    private static String link(JsonObject notice) {
        if (notice.has("bizType") && notice.get("bizType").getAsInt() == 7 && notice.has("entityId")) {
            String link = "draratro://main/article?id=" + notice.get("entityId").getAsLong();
            return notice.get("kind").getAsString().equals("comment")
                    ? link + "&jumpCommentId=" + notice.get("noticeId").getAsLong() : link;
        }
        return "draratro://main";
    }

    private void flush(long userId) {
        List<JsonObject> waiting = queued.get(userId);
        boolean delivered = false;
        for (JsonObject device : devices.values()) {
            if (waiting != null && !device.get("alias").isJsonNull() && device.get("alias").getAsString().equals(String.valueOf(userId))) {
                for (JsonObject message : waiting) {
                    delivered |= TaobaoRegister.deliver(device.get("deviceToken").getAsString(), s.gson.toJson(message));
                }
            }
        }
        if (delivered) {
            waiting.clear();
        }
    }

    @Override
    public synchronized void register(String appKey, String deviceToken, String ttid) {
        JsonObject device = devices.computeIfAbsent(deviceToken, k -> new JsonObject());
        device.addProperty("deviceToken", deviceToken);
        device.addProperty("appKey", appKey);
        device.addProperty("ttid", ttid);
        if (!device.has("alias")) {
            device.add("alias", com.google.gson.JsonNull.INSTANCE);
            device.add("vendors", new JsonArray());
        }
    }

    @Override
    public synchronized void setAlias(String deviceToken, String alias) {
        device(deviceToken).addProperty("alias", alias);
        if (alias != null) {
            flush(Long.parseLong(alias));
        }
    }

    @Override
    public synchronized void registerVendor(String deviceToken, String vendor, String vendorAppId) {
        JsonObject channel = new JsonObject();
        channel.addProperty("vendor", vendor);
        channel.addProperty("appId", vendorAppId);
        JsonArray vendors = device(deviceToken).getAsJsonArray("vendors");
        for (int i = vendors.size() - 1; i >= 0; i--) {
            if (vendors.get(i).getAsJsonObject().get("vendor").getAsString().equals(vendor)) {
                vendors.remove(i);
            }
        }
        vendors.add(channel);
    }

    private JsonObject device(String deviceToken) {
        JsonObject device = devices.get(deviceToken);
        if (device == null) {
            throw new IllegalStateException("unknown device " + deviceToken);
        }
        return device;
    }
}
