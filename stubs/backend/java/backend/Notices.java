package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Backend stand-in, notices: comments and replies to a user ("comment" notices), likes and follows
 * ("interact") and system notices ("normal"), each {userId, kind, type, read} plus the app's
 * notice fields. The unread count and the lists of the caller (the likes are the interact notices of types 7 and 8); a list marks the notices it
 * serves read (they go out as they were). Each notice added is also queued as a push for its user
 * ({@link Push}).
 */
public final class Notices {
    private Notices() {
    }

    /** Adds a notice to a user, from another user (null for a system notice), with the app's fields as name/value pairs. */
    public static void add(BackendServer s, long toUserId, String kind, int type, JsonObject from, Object... nameValues) {
        if (from != null && from.get("userId").getAsLong() == toUserId) {
            return;
        }
        JsonObject notice = new JsonObject();
        notice.addProperty("userId", toUserId);
        notice.addProperty("kind", kind);
        notice.addProperty("type", type);
        notice.addProperty("read", false);
        notice.addProperty("noticeId", s.nextId());
        notice.addProperty("createTime", System.currentTimeMillis());
        notice.addProperty("isEntityDeleted", 0);
        notice.addProperty("canEntityBeReplied", 1);
        if (from != null) {
            notice.add("userInfo", s.publicUser(from));
        }
        for (int i = 0; i < nameValues.length; i += 2) {
            notice.add((String) nameValues[i], s.gson.toJsonTree(nameValues[i + 1]));
        }
        s.notices.add(0, notice);
        Push.notice(s, notice);
    }

    static void install(BackendServer s) {
        s.route("GET", "/qingxi/homepage/v1/baseInfoByBizTypes", call -> {
            List<String> types = Arrays.asList(call.get("interactNoticeTypes").split(","));
            JsonObject out = new JsonObject();
            out.addProperty("count", unread(s, call, "comment", null) + unread(s, call, "interact", types)
                    + unread(s, call, "normal", null));
            return out;
        });
        s.route("GET", "/qingxi/notice/v1/homeNoticeList", call -> {
            List<String> types = Arrays.asList(call.get("interactNoticeTypes").split(","));
            JsonObject out = new JsonObject();
            out.addProperty("unReadLikeCount", unread(s, call, "interact", types));
            out.addProperty("unReadNoticeCount", unread(s, call, "normal", null));
            out.addProperty("unReadExpandedNoticeCount", unread(s, call, "comment", null));
            out.add("noticeList", list(s, call, "comment", null));
            return out;
        });
        s.route("GET", "/qingxi/notice/v1/interactNoticeList", call ->
                list(s, call, "interact", Arrays.asList(call.get("interactNoticeTypes").split(","))));
        s.route("GET", "/qingxi/notice/v1/normalNotice", call -> list(s, call, "normal", null));
        // the likes of the caller's stories (7) and comments (8), in the like list's form: the story, and what was liked
        s.route("GET", "/qingxi/notice/v1/likeNoticeList", call -> {
            JsonObject page = list(s, call, "interact", Arrays.asList("7", "8"));
            page.getAsJsonArray("list").forEach(item -> {
                item.getAsJsonObject().add("articleId", item.getAsJsonObject().get("entityId"));
                item.getAsJsonObject().add("refBizType", item.getAsJsonObject().get("type"));
            });
            return page;
        });
    }

    private static List<JsonObject> of(BackendServer s, BackendServer.Call call, String kind, List<String> types) {
        long me = call.requireUser().get("userId").getAsLong();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject notice : s.notices) {
            if (notice.get("userId").getAsLong() == me && notice.get("kind").getAsString().equals(kind)
                    && (types == null || types.contains(notice.get("type").getAsString()))) {
                out.add(notice);
            }
        }
        return out;
    }

    private static int unread(BackendServer s, BackendServer.Call call, String kind, List<String> types) {
        if (call.user() == null) {
            return 0;
        }
        int count = 0;
        for (JsonObject notice : of(s, call, kind, types)) {
            count += notice.get("read").getAsBoolean() ? 0 : 1;
        }
        return count;
    }

    /** A page of the caller's notices in the app's form; those served are read from now on. */
    private static JsonObject list(BackendServer s, BackendServer.Call call, String kind, List<String> types) {
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject notice : of(s, call, kind, types)) {
            JsonObject item = notice.deepCopy();
            item.addProperty("isRead", notice.get("read").getAsBoolean() ? 1 : 0);
            shown.add(item);
        }
        JsonObject page = s.page(shown, call.getInt("page", 1), call.getInt("size", 10));
        page.getAsJsonArray("list").forEach(item -> {
            for (JsonObject notice : s.notices) {
                if (notice.get("noticeId").equals(item.getAsJsonObject().get("noticeId"))) {
                    notice.addProperty("read", true);
                }
            }
        });
        return page;
    }
}
