package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Backend stand-in, feeds and topics: the recommended and newest feeds list the content items that
 * were published to the server (newest first, paged) less those the caller hid; the recommended
 * feed's later pages and refreshes bring only what the device was not given since its list began;
 * the following feed those of the users the caller follows; a topic's hot and new lists its items by
 * likes (those the server holds) and by time; the recommended feed's first page carries the running
 * ads of its position ({@link #AD_COLUMN}) as ad items. Items are served as the caller sees them
 * ({@link #shown}). Topics are the server's own setting ({@link #addTag}); reports and hidings are kept.
 */
public final class Feeds {
    private static final String[] PAYLOADS = {"articleInfo", "questionInfo", "answerInfo", "voteInfo",
            "audioArticleInfo", "courseInfo", "advertisingInfo"};
    /** the ad position of the recommend feed's inline ads */
    public static final String AD_COLUMN = "home_recommend";

    private Feeds() {
    }

    static void install(BackendServer s) {
        BackendServer.Handler feed = call -> s.page(shown(s, items(s, call, item -> true), call.user()), call.getInt("page", 1), call.getInt("size", 10));
        // device → the items ("contentType:id") the recommend feed gave it since its list began
        Map<String, Set<String>> given = new ConcurrentHashMap<>();
        s.route("GET", "/draratro/homepage/v4", call -> {
            // a list begins at refreshTimes 0; its later pages and refreshes bring what the device was not given yet
            boolean begins = call.getInt("refreshTimes", 0) == 0;
            String device = call.params.getOrDefault("utdid", "");
            if (begins) {
                given.put(device, ConcurrentHashMap.newKeySet());
            }
            Set<String> mine = given.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
            JsonObject page = s.page(shown(s, items(s, call, item -> !mine.contains(key(item))), call.user()), 1, call.getInt("size", 10));
            page.getAsJsonArray("list").forEach(item -> mine.add(key(item.getAsJsonObject())));
            if (begins) {
                // the running ads of the recommend feed's position go in after the third item
                JsonArray list = page.getAsJsonArray("list");
                JsonArray ads = new JsonArray();
                long now = System.currentTimeMillis();
                for (JsonElement ad : s.ads) {
                    JsonObject info = ad.getAsJsonObject();
                    if (AD_COLUMN.equals(info.get("location").getAsString()) && info.get("startTime").getAsLong() <= now
                            && now <= info.get("endTime").getAsLong()) {
                        JsonObject item = new JsonObject();
                        item.addProperty("contentType", 15);
                        item.add("advertisingInfo", info);
                        ads.add(item);
                    }
                }
                JsonArray out = new JsonArray();
                for (int i = 0; i < list.size(); i++) {
                    out.addAll(i == 3 ? ads : new JsonArray());
                    out.add(list.get(i));
                }
                out.addAll(list.size() <= 3 ? ads : new JsonArray());
                page.add("list", out);
            }
            return page;
        });
        s.route("GET", "/qingxi/homepage/v4/newContentList", feed);
        s.route("GET", "/qingxi/homepage/v1/followFeedList", call -> {
            JsonObject user = call.user();
            Set<Long> followed = user == null ? Set.of() : s.follows.getOrDefault(user.get("userId").getAsLong(), Set.of());
            long before = Long.parseLong(call.params.getOrDefault("lastContentTime", "0"));
            List<JsonObject> list = shown(s, items(s, call, item -> before == 0 || createTime(item) < before), user);
            // by the author as the caller sees it: an anonymous item is not its author's to others
            list.removeIf(item -> !followed.contains(item.getAsJsonObject("userInfo").get("userId").getAsLong()));
            return s.page(list, 1, call.getInt("size", 10));
        });
        s.route("GET", "/qingxi/tag/v1/activityList", call -> {
            List<JsonObject> tags = BackendServer.newest(s.tags);
            return s.page(tags, call.getInt("page", 1), call.getInt("size", 10));
        });
        s.route("GET", "/qingxi/tag/v1/getTagDetail", call -> {
            JsonObject tag = s.tags.get(Long.parseLong(call.get("tagId")));
            if (tag == null) {
                throw new BackendServer.ApiError(404, "no such topic");
            }
            List<JsonObject> items = items(s, call, tagged(tag));
            JsonObject detail = tag.deepCopy();
            detail.add("tagId", tag.get("id"));
            detail.addProperty("contentCount", items.size());
            // its distinct authors, each with the avatar the caller sees
            Map<JsonElement, JsonElement> authors = new LinkedHashMap<>();
            for (JsonObject item : items) {
                authors.putIfAbsent(item.getAsJsonObject("userInfo").get("userId"),
                        shown(s, item, call.user()).getAsJsonObject("userInfo").get("avatarUrl"));
            }
            JsonArray avatars = new JsonArray();
            authors.values().forEach(avatars::add);
            detail.addProperty("authorCount", authors.size());
            detail.add("authorAvatarUrls", avatars);
            return detail;
        });
        s.route("GET", "/qingxi/tag/v4/newContentList", call -> byTag(s, call, false));
        s.route("GET", "/qingxi/tag/v4/hotContentList", call -> byTag(s, call, true));
        s.route("POST", "/draratro/ban/v1/add", call -> {
            s.bans.add(record(call));
            return null;
        });
        s.route("POST", "/draratro/report/v1", call -> {
            JsonObject report = record(call);
            report.addProperty("reportReason", call.get("reportReason"));
            s.reports.add(report);
            return null;
        });
    }

    /** Puts a topic on the server (its own setting: no app call creates topics). */
    public static JsonObject addTag(BackendServer s, String name, String coverUrl, String description) {
        JsonObject tag = new JsonObject();
        tag.addProperty("id", s.nextId());
        tag.addProperty("name", name);
        tag.addProperty("coverUrl", coverUrl);
        tag.addProperty("description", description);
        tag.addProperty("jumpUrl", "");
        tag.addProperty("shareUrl", s.shareUrl("tag", tag.get("id").getAsLong()));
        JsonArray bizTypes = new JsonArray();
        bizTypes.add(7);
        tag.add("bizTypes", bizTypes);
        s.tags.put(tag.get("id").getAsLong(), tag);
        return tag;
    }

    /** The id of a content item: that of its type's payload. */
    public static long id(JsonObject item) {
        for (String key : PAYLOADS) {
            if (item.has(key)) {
                return item.getAsJsonObject(key).get("id").getAsLong();
            }
        }
        return 0;
    }

    /** The item's "contentType:id", the key of its likes and shares. */
    private static String key(JsonObject item) {
        return item.get("contentType").getAsInt() + ":" + id(item);
    }

    /**
     * A content item as the caller sees it: its likes, comments and shares counted from what the
     * server holds, its payload as its detail shows it, and the author of an anonymous item hidden.
     */
    static JsonObject shown(BackendServer s, JsonObject item, JsonObject user) {
        JsonObject out = item.deepCopy();
        int type = item.get("contentType").getAsInt();
        long id = id(item);
        count(s, out, type, id);
        for (String key : PAYLOADS) {
            if (out.has(key) && s.payloads.containsKey(type)) {
                out.add(key, s.payloads.get(type).apply(id, user));
            }
            if (out.has(key) && out.getAsJsonObject(key).has("isAnonymous")) {
                out.add("userInfo", s.author(out.getAsJsonObject("userInfo"), out.getAsJsonObject(key).get("isAnonymous").getAsInt() == 1, user));
            }
        }
        return out;
    }

    /** The items as the caller sees them. */
    static List<JsonObject> shown(BackendServer s, List<JsonObject> items, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        items.forEach(item -> out.add(shown(s, item, user)));
        return out;
    }

    /** Puts the likes, comments and shares the server holds of bizType:id on out. */
    static void count(BackendServer s, JsonObject out, int bizType, long id) {
        out.addProperty("likeCount", s.likes.getOrDefault(bizType + ":" + id, Set.of()).size());
        out.addProperty("commentCount", s.comments.values().stream()
                .filter(c -> c.get("bizType").getAsInt() == bizType && c.get("bizId").getAsLong() == id).count());
        out.addProperty("shareCount", s.shares.getOrDefault(bizType + ":" + id, 0));
    }

    private static long createTime(JsonObject item) {
        for (String key : PAYLOADS) {
            if (item.has(key) && item.getAsJsonObject(key).has("createTime")) {
                return item.getAsJsonObject(key).get("createTime").getAsLong();
            }
        }
        return 0;
    }

    /** Who asks: the logged-in user, else the device. */
    private static String who(BackendServer.Call call) {
        JsonObject user = call.user();
        return user != null ? "user:" + user.get("userId").getAsString()
                : "device:" + call.params.getOrDefault("utdid", call.headers.getOrDefault("utdid", ""));
    }

    private static JsonObject record(BackendServer.Call call) {
        JsonObject out = new JsonObject();
        out.addProperty("who", who(call));
        out.addProperty("bizId", Long.parseLong(call.get("bizId")));
        out.addProperty("bizType", Integer.parseInt(call.get("bizType")));
        return out;
    }

    /** The published items the filter takes, newest first, less those the caller hid. */
    private static List<JsonObject> items(BackendServer s, BackendServer.Call call, Predicate<JsonObject> filter) {
        String who = who(call);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : s.contents) {
            boolean hidden = false;
            for (JsonObject ban : s.bans) {
                hidden |= ban.get("who").getAsString().equals(who) && ban.get("bizId").getAsLong() == id(item)
                        && ban.get("bizType").getAsInt() == item.get("contentType").getAsInt();
            }
            if (!hidden && filter.test(item)) {
                out.add(item);
            }
        }
        return out;
    }

    private static Predicate<JsonObject> tagged(JsonObject tag) {
        return item -> item.has("tagList") && item.getAsJsonArray("tagList").contains(tag);
    }

    private static JsonObject byTag(BackendServer s, BackendServer.Call call, boolean hot) {
        JsonObject tag = s.tags.get(Long.parseLong(call.get("tagId")));
        List<JsonObject> list = tag == null ? new ArrayList<>() : items(s, call, tagged(tag));
        if (hot) {
            list.sort(Comparator.comparingInt((JsonObject item) -> -s.likes.getOrDefault(key(item), Set.of()).size()));
        }
        return s.page(shown(s, list, call.user()), call.getInt("page", 1), call.getInt("size", 10));
    }
}
