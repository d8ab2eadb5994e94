package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in, profiles and follows: following and unfollowing fill the server's follows;
 * a profile carries its follow and fan counts from them and the caller's follow status (0 none,
 * 1 following, 2 each other); follower and following lists, a user's publications (the content
 * items they published, the anonymous ones for them alone) and the deletion of the caller's
 * stories, and nickname, bio and avatar changes of the caller; the caller's views of content
 * (readContent) and the footprint that lists the viewed items, the latest view first.
 */
public final class Profiles {
    private Profiles() {
    }

    static void install(BackendServer s) {
        s.route("POST", "/draratro/user/follow/v1/", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            long other = Long.parseLong(call.get("bizId"));
            if (call.getInt("bizType", 3) != 3 || !s.users.containsKey(other) || other == me) {
                throw new BackendServer.ApiError(400, "cannot follow " + other);
            }
            Set<Long> mine = s.follows.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet());
            if (call.getInt("followStatus", 1) == 1) {
                if (mine.add(other)) {
                    Notices.add(s, other, "interact", 12, call.user());
                }
            } else {
                mine.remove(other);
            }
            return status(s, me, other);
        });
        s.route("GET", "/qingxi/user/follow/v1/followList", call -> {
            long userId = Long.parseLong(call.get("userId"));
            List<JsonObject> list = new ArrayList<>();
            for (long id : s.follows.getOrDefault(userId, Set.of())) {
                list.add(profile(s, s.users.get(id), call.user()));
            }
            return s.page(list, call.getInt("page", 1), call.getInt("size", 10));
        });
        s.route("GET", "/qingxi/user/follow/v1/fansList", call -> {
            long userId = Long.parseLong(call.get("userId"));
            List<JsonObject> list = new ArrayList<>();
            for (long id : s.follows.keySet()) {
                if (s.follows.get(id).contains(userId)) {
                    list.add(profile(s, s.users.get(id), call.user()));
                }
            }
            return s.page(list, call.getInt("page", 1), call.getInt("size", 10));
        });
        s.route("GET", "/qingxi/user/v1/getPersonalPublish", call -> {
            long userId = Long.parseLong(call.get("userId"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject item : s.contents) {
                // the user's anonymous items are theirs only as they see them
                JsonObject shown = Feeds.shown(s, item, call.user());
                if (shown.getAsJsonObject("userInfo").get("userId").getAsLong() == userId) {
                    list.add(shown);
                }
            }
            return s.page(list, call.getInt("page", 1), call.getInt("size", 10));
        });
        s.route("POST", "/qingxi/user/v1/updateNickName", call -> {
            call.requireUser().addProperty("nickName", s.decrypt(call.get("nickName")));
            return null;
        });
        s.route("POST", "/qingxi/user/v1/updateAvatar", call -> {
            call.requireUser().addProperty("avatarUrl", call.get("avatarUrl"));
            return null;
        });
        s.route("POST", "/draratro/article/v1/delete", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            JsonObject article = s.articles.get(Long.parseLong(call.get("articleId")));
            if (article == null || article.getAsJsonObject("userInfo").get("userId").getAsLong() != me) {
                throw new BackendServer.ApiError(404, "no such story of the caller");
            }
            s.articles.remove(article.get("id").getAsLong());
            s.contents.removeIf(item -> item.get("contentType").getAsInt() == 7 && Feeds.id(item) == article.get("id").getAsLong());
            return null;
        });
        // userId → "contentType:id" of the content the user viewed, the latest first
        Map<Long, List<String>> viewed = new ConcurrentHashMap<>();
        s.route("POST", "/draratro/event/v2/view", call -> {
            JsonObject user = call.user();
            if (user != null) {
                String key = call.get("bizType") + ":" + call.get("bizId");
                List<String> mine = viewed.computeIfAbsent(user.get("userId").getAsLong(), k -> new java.util.concurrent.CopyOnWriteArrayList<>());
                mine.remove(key);
                mine.add(0, key);
            }
            return null;
        });
        s.route("GET", "/qingxi/user/v4/viewHis", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (String key : viewed.getOrDefault(Long.parseLong(call.get("userId")), List.of())) {
                for (JsonObject item : s.contents) {
                    if (key.equals(item.get("contentType").getAsInt() + ":" + Feeds.id(item))) {
                        list.add(Feeds.shown(s, item, call.user()));
                    }
                }
            }
            return s.page(list, call.getInt("page", 1), call.getInt("size", 10));
        });
        s.route("POST", "/qingxi/user/v1/updateUserDesc", call -> {
            call.requireUser().addProperty("desc", call.get("desc"));
            return null;
        });
    }

    /** A user as the caller (null: nobody logged in) sees them: with follow counts and status. */
    static JsonObject profile(BackendServer s, JsonObject user, JsonObject caller) {
        JsonObject out = s.publicUser(user);
        long id = user.get("userId").getAsLong();
        int fans = 0;
        for (Set<Long> followed : s.follows.values()) {
            fans += followed.contains(id) ? 1 : 0;
        }
        out.addProperty("followCount", s.follows.getOrDefault(id, Set.of()).size());
        out.addProperty("fansCount", fans);
        out.addProperty("followStatus", caller == null ? 0 : status(s, caller.get("userId").getAsLong(), id));
        return out;
    }

    private static int status(BackendServer s, long me, long other) {
        if (!s.follows.getOrDefault(me, Set.of()).contains(other)) {
            return 0;
        }
        return s.follows.getOrDefault(other, Set.of()).contains(me) ? 2 : 1;
    }
}
