package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Backend stand-in, the older voice posts ("shuoshuo", /api/publish, /api/reply): a post is
 * published by its author (the older app's publish, which this code no longer holds), listed and
 * shown with the caller's like; a like tells the author, whose reply lists (likes on their posts,
 * replyType 2; likes on their comments, replyType 3) show it newest first. No call here makes
 * barrages or comments on voice posts, so their lists hold nothing.
 */
final class VoicePosts {
    private VoicePosts() {
    }

    static void install(BackendServer s) {
        Map<Long, JsonObject> posts = new ConcurrentHashMap<>();
        /* publishId → ids of the users who like it */
        Map<Long, List<Long>> likes = new ConcurrentHashMap<>();
        /* replies to users: {toUserId, replyType, user, createTime, readState, ...} */
        List<JsonObject> replies = new CopyOnWriteArrayList<>();
        s.route("POST", "/api/publish/v1/publish", call -> {
            JsonObject user = call.requireUser();
            JsonObject post = new JsonObject();
            post.addProperty("publishId", s.nextId());
            post.addProperty("title", call.get("title"));
            post.addProperty("text", call.params.getOrDefault("text", ""));
            post.addProperty("audioURL", call.params.getOrDefault("audioURL", ""));
            post.addProperty("duration", call.getInt("duration", 0));
            post.addProperty("createTime", System.currentTimeMillis());
            post.add("userInfo", s.publicUser(user));
            post.add("hashTagInfo", new JsonArray());
            long id = post.get("publishId").getAsLong();
            posts.put(id, post);
            likes.put(id, new CopyOnWriteArrayList<>());
            return shown(post, likes.get(id), call.user());
        });
        s.route("GET", "/api/publish/v1/list", call -> {
            JsonObject user = call.user();
            List<JsonObject> list = posts.values().stream()
                    .sorted((a, b) -> Long.compare(b.get("publishId").getAsLong(), a.get("publishId").getAsLong()))
                    .map(p -> shown(p, likes.get(p.get("publishId").getAsLong()), user)).collect(Collectors.toList());
            return s.page(list, call.getInt("page", 1), call.getInt("size", 20));
        });
        s.route("GET", "/api/publish/v1/detail", call -> {
            long id = Long.parseLong(call.get("publishId"));
            JsonObject post = posts.get(id);
            if (post == null) {
                throw new BackendServer.ApiError(404, "no such post");
            }
            return shown(post, likes.get(id), call.user());
        });
        s.route("GET", "/api/reply/v1/barrageList", call -> {
            if (!posts.containsKey(Long.parseLong(call.get("publishId")))) {
                throw new BackendServer.ApiError(404, "no such post");
            }
            return s.page(new java.util.ArrayList<JsonObject>(), call.getInt("page", 1), call.getInt("size", 20));
        });
        s.route("POST", "/api/publish/v1/like", call -> {
            JsonObject user = call.requireUser();
            long id = Long.parseLong(call.get("publishId"));
            JsonObject post = posts.get(id);
            if (post == null) {
                throw new BackendServer.ApiError(404, "no such post");
            }
            long userId = user.get("userId").getAsLong();
            List<Long> likers = likes.get(id);
            boolean like = call.getInt("likeStatus", 1) == 1;
            if (like && !likers.contains(userId)) {
                likers.add(userId);
                long authorId = post.getAsJsonObject("userInfo").get("userId").getAsLong();
                if (authorId != userId) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("toUserId", authorId);
                    reply.addProperty("replyType", 2);
                    reply.addProperty("createTime", System.currentTimeMillis());
                    reply.addProperty("readState", 0);
                    reply.add("user", s.publicUser(user));
                    reply.add("shuoshuoInfo", post);
                    replies.add(0, reply);
                }
            } else if (!like) {
                likers.remove(userId);
            }
            return null;
        });
        s.route("GET", "/api/reply/v1/publishLikeList", call -> replies(s, call, replies, 2));
        s.route("GET", "/api/reply/v1/commentLikeList", call -> replies(s, call, replies, 3));
    }

    private static JsonObject shown(JsonObject post, List<Long> likers, JsonObject user) {
        JsonObject out = post.deepCopy();
        out.addProperty("likeNum", likers.size());
        out.addProperty("isLiked", user != null && likers.contains(user.get("userId").getAsLong()) ? 1 : 0);
        return out;
    }

    private static JsonObject replies(BackendServer s, BackendServer.Call call, List<JsonObject> replies, int type) {
        long userId = call.requireUser().get("userId").getAsLong();
        List<JsonObject> mine = replies.stream().filter(r -> r.get("toUserId").getAsLong() == userId
                && r.get("replyType").getAsInt() == type).collect(Collectors.toList());
        return s.page(mine, call.getInt("page", 1), call.getInt("size", 20));
    }
}
