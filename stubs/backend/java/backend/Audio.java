package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, audio: publishing an audio post (its voice file already uploaded, a URL) puts it
 * at the top of the feeds as content type 13; its detail is served by id with its counts, the
 * caller's like and the caller's follow of its author (an anonymous post's author hidden from
 * others); the author may delete it. Courses (type 14) are the server's own content
 * ({@link #addCourse}): served and liked like audio posts. Comments on both go through the stories'
 * comment routes with bizType 13/14.
 */
public final class Audio {
    /** audio posts and courses by "bizType:id", in the app's AudioDetail form */
    private static final Map<BackendServer, Map<String, JsonObject>> DETAILS = new ConcurrentHashMap<>();

    private Audio() {
    }

    static void install(BackendServer s) {
        Map<String, JsonObject> details = DETAILS.computeIfAbsent(s, k -> new ConcurrentHashMap<>());
        s.route("POST", "/qingxi/audioArticle/v1/publish", call -> {
            JsonObject user = call.requireUser();
            String voiceUrl = call.get("voiceUrl");
            if (voiceUrl.isEmpty()) {
                throw new BackendServer.ApiError(400, "no voice");
            }
            JsonObject detail = detail(s, 13, s.nextId(), call.get("title"), voiceUrl,
                    Long.parseLong(call.get("voiceDuration")), call.params.getOrDefault("coverUrl", ""), s.publicUser(user));
            detail.addProperty("isAnonymous", call.getInt("isAnonymous", 0));
            detail.addProperty("voiceSize", Long.parseLong(call.params.getOrDefault("voiceSize", "0")));
            detail.add("tagList", s.tagList(call.params.get("tagIds")));
            details.put("13:" + detail.get("id").getAsLong(), detail);
            s.contents.add(0, item(detail, "audioArticleInfo"));
            return detail;
        });
        s.route("GET", "/qingxi/audioArticle/v1/detail", call -> shown(s, details, 13, Long.parseLong(call.get("id")), call));
        s.route("GET", "/draratro/course/v1/detail", call -> shown(s, details, 14, Long.parseLong(call.get("courseId")), call));
        s.route("POST", "/qingxi/audioArticle/v1/like", call -> like(s, details, 13, Long.parseLong(call.get("articleId")), call));
        s.route("POST", "/draratro/course/v1/like", call -> like(s, details, 14, Long.parseLong(call.get("courseId")), call));
        s.route("POST", "/qingxi/audioArticle/v1/delete", call -> {
            long id = Long.parseLong(call.get("articleId"));
            JsonObject detail = details.get("13:" + id);
            if (detail == null) {
                throw new BackendServer.ApiError(404, "no such audio");
            }
            if (detail.getAsJsonObject("userInfo").get("userId").getAsLong() != call.requireUser().get("userId").getAsLong()) {
                throw new BackendServer.ApiError(403, "not yours");
            }
            detail.addProperty("isDeleted", 1);
            s.contents.removeIf(item -> item.get("contentType").getAsInt() == 13 && Feeds.id(item) == id);
            return null;
        });
    }

    /** Puts a course on the server (its own content: no app call creates courses). */
    public static JsonObject addCourse(BackendServer s, String title, String voiceUrl, long duration, String coverUrl, JsonObject author) {
        JsonObject detail = detail(s, 14, s.nextId(), title, voiceUrl, duration, coverUrl, s.publicUser(author));
        detail.add("tagList", new JsonArray());
        DETAILS.computeIfAbsent(s, k -> new ConcurrentHashMap<>()).put("14:" + detail.get("id").getAsLong(), detail);
        s.contents.add(0, item(detail, "courseInfo"));
        return detail;
    }

    private static JsonObject detail(BackendServer s, int bizType, long id, String title, String voiceUrl, long duration,
                                     String coverUrl, JsonObject author) {
        JsonObject detail = new JsonObject();
        detail.addProperty("id", id);
        detail.addProperty("bizType", bizType);
        detail.addProperty("createTime", System.currentTimeMillis());
        detail.addProperty("title", title);
        detail.addProperty("coverUrl", coverUrl);
        JsonObject audioInfo = new JsonObject();
        audioInfo.addProperty("voiceUrl", voiceUrl);
        audioInfo.addProperty("duration", duration);
        detail.add("audioInfo", audioInfo);
        detail.add("keywords", new JsonArray());
        detail.addProperty("isDeleted", 0);
        detail.add("userInfo", author);
        detail.addProperty("shareUrl", s.shareUrl(bizType == 14 ? "course" : "audioArticle", id));
        return detail;
    }

    /** The feed's content item of a detail: its author and tags, the payload under key. */
    private static JsonObject item(JsonObject detail, String key) {
        JsonObject info = new JsonObject();
        for (String name : new String[]{"id", "createTime", "title", "coverUrl", "audioInfo", "keywords", "isAnonymous", "isDeleted"}) {
            if (detail.has(name)) {
                info.add(name, detail.get(name));
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("contentType", detail.get("bizType").getAsInt());
        item.add("userInfo", detail.get("userInfo"));
        item.add("tagList", detail.get("tagList"));
        item.add(key, info);
        return item;
    }

    private static JsonObject find(Map<String, JsonObject> details, int bizType, long id) {
        JsonObject detail = details.get(bizType + ":" + id);
        if (detail == null) {
            throw new BackendServer.ApiError(404, "no such audio");
        }
        return detail;
    }

    private static JsonObject shown(BackendServer s, Map<String, JsonObject> details, int bizType, long id, BackendServer.Call call) {
        JsonObject out = find(details, bizType, id).deepCopy();
        JsonObject user = call.user();
        Set<Long> likers = s.likes.getOrDefault(bizType + ":" + id, Set.of());
        Feeds.count(s, out, bizType, id);
        out.addProperty("isLiked", user != null && likers.contains(user.get("userId").getAsLong()) ? 1 : 0);
        out.add("userInfo", s.author(out.getAsJsonObject("userInfo"), out.has("isAnonymous") && out.get("isAnonymous").getAsInt() == 1, user));
        long authorId = out.getAsJsonObject("userInfo").get("userId").getAsLong();
        out.getAsJsonObject("userInfo").addProperty("followStatus", user != null
                && s.follows.getOrDefault(user.get("userId").getAsLong(), Set.of()).contains(authorId) ? 1 : 0);
        return out;
    }

    private static Object like(BackendServer s, Map<String, JsonObject> details, int bizType, long id, BackendServer.Call call) {
        find(details, bizType, id);
        long me = call.requireUser().get("userId").getAsLong();
        Set<Long> likers = s.likes.computeIfAbsent(bizType + ":" + id, k -> ConcurrentHashMap.newKeySet());
        if (call.getInt("likeStatus", 1) > 0) {
            likers.add(me);
        } else {
            likers.remove(me);
        }
        return null;
    }
}
