package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Backend stand-in, stories: publishing a story puts it at the top of the feeds; its detail is
 * served by id, with its counts, the caller's like and the caller's follow of its author (an
 * anonymous story's author hidden from others); its text is split into sentences (quotes) at
 * publish. Stories, quotes and comments are liked per user; comments are listed newest first,
 * every reply of a thread (a reply to a reply too) inside its top comment; a reply goes under the
 * post of the comment it answers.
 */
final class Stories {
    private Stories() {
    }

    static void install(BackendServer s) {
        s.route("POST", "/draratro/article/v1/publish", call -> {
            JsonObject user = call.requireUser();
            String content = call.get("content");
            JsonObject article = new JsonObject();
            article.addProperty("id", s.nextId());
            article.addProperty("createTime", System.currentTimeMillis());
            article.addProperty("title", call.get("title"));
            article.addProperty("content", content);
            article.addProperty("abstractContent", content.replaceAll("<[^>]*>", "").trim());
            article.addProperty("isAnonymous", call.getInt("isAnonymous", 0));
            article.add("userInfo", s.publicUser(user));
            article.add("tagList", s.tagList(call.params.get("tagIds")));
            JsonArray sentences = new JsonArray();
            for (String text : article.get("abstractContent").getAsString().split("(?<=[。！？.!?])\\s*")) {
                JsonObject sentence = new JsonObject();
                sentence.addProperty("id", s.nextId());
                sentence.addProperty("content", text);
                sentences.add(sentence);
            }
            article.add("sentenceList", sentences);
            article.addProperty("shareUrl", s.shareUrl("article", article.get("id").getAsLong()));
            for (String counter : new String[]{"likeCount", "isLiked", "commentCount", "shareCount", "auditStatus"}) {
                article.addProperty(counter, 0);
            }
            s.articles.put(article.get("id").getAsLong(), article);

            JsonObject info = new JsonObject();
            for (String key : new String[]{"id", "createTime", "title", "abstractContent", "isAnonymous"}) {
                info.add(key, article.get(key));
            }
            info.add("coverURLList", new JsonArray());
            JsonObject item = new JsonObject();
            item.addProperty("contentType", 7);
            item.add("userInfo", article.get("userInfo"));
            item.add("tagList", article.get("tagList"));
            item.add("articleInfo", info);
            s.contents.add(0, item);
            return article;
        });
        s.route("GET", "/draratro/article/v1/detail", call -> {
            long id = Long.parseLong(call.get("id"));
            JsonObject article = s.articles.get(id);
            if (article == null) {
                throw new BackendServer.ApiError(404, "no such story");
            }
            JsonObject out = article.deepCopy();
            JsonObject user = call.user();
            Feeds.count(s, out, 7, id);
            out.addProperty("isLiked", liked(s, "7:" + id, user));
            out.add("userInfo", s.author(out.getAsJsonObject("userInfo"), out.get("isAnonymous").getAsInt() == 1, user));
            for (com.google.gson.JsonElement e : out.getAsJsonArray("sentenceList")) {
                JsonObject sentence = e.getAsJsonObject();
                String key = "21:" + sentence.get("id").getAsLong();
                JsonArray avatars = new JsonArray();
                likers(s, key).forEach(u -> avatars.add(s.users.get(u).get("avatarUrl")));
                sentence.addProperty("likeNum", avatars.size());
                sentence.addProperty("isSaying", avatars.size() > 0 ? 1 : 0);
                sentence.addProperty("isLiked", liked(s, key, user));
                sentence.add("likeUserAvatarList", avatars);
            }
            long authorId = out.getAsJsonObject("userInfo").get("userId").getAsLong();
            out.getAsJsonObject("userInfo").addProperty("followStatus", user != null
                    && s.follows.getOrDefault(user.get("userId").getAsLong(), Set.of()).contains(authorId) ? 1 : 0);
            return out;
        });
        s.route("POST", "/draratro/article/v1/like", call -> {
            long id = Long.parseLong(call.get("articleId"));
            if (!s.articles.containsKey(id)) {
                throw new BackendServer.ApiError(404, "no such story");
            }
            like(s, "7:" + id, call);
            if (call.getInt("likeStatus", 1) > 0) {
                JsonObject story = s.articles.get(id);
                Notices.add(s, story.getAsJsonObject("userInfo").get("userId").getAsLong(), "interact", 7, call.user(),
                        "bizType", 7, "entityId", id, "refContent", story.get("title").getAsString());
            }
            return null;
        });
        s.route("POST", "/draratro/article/v1/sentence/like", call -> {
            like(s, call.get("bizType") + ":" + Long.parseLong(call.get("bizId")), call);
            return null;
        });
        s.route("GET", "/draratro/comment/v1/list", call -> {
            long bizId = Long.parseLong(call.get("bizId"));
            int bizType = call.getInt("bizType", 7);
            JsonObject user = call.user();
            List<JsonObject> top = BackendServer.newest(s.comments).stream()
                    .filter(c -> c.get("bizId").getAsLong() == bizId && c.get("bizType").getAsInt() == bizType
                            && c.get("toCommentId").getAsLong() == 0)
                    .map(c -> shown(s, c, user)).collect(Collectors.toList());
            return s.page(top, call.getInt("page", 1), call.getInt("size", 20));
        });
        s.route("POST", "/draratro/comment/v1/publish", call -> {
            JsonObject user = call.requireUser();
            JsonObject comment = comment(s, call, call.getInt("bizType", 7));
            s.comments.put(comment.get("id").getAsLong(), comment);
            long bizId = comment.get("bizId").getAsLong();
            long to = comment.get("toCommentId").getAsLong();
            JsonObject target = s.comments.get(to);
            JsonObject story = s.articles.get(bizId);
            if (target != null) {
                Notices.add(s, target.getAsJsonObject("fromUserInfo").get("userId").getAsLong(), "comment", 8, user, "noticeId", comment.get("id"),
                        "bizType", comment.get("bizType"), "entityId", bizId, "refBizId", to, "refContent", target.get("content"), "content", comment.get("content"));
            } else if (comment.get("bizType").getAsInt() == 7 && story != null) {
                Notices.add(s, story.getAsJsonObject("userInfo").get("userId").getAsLong(), "comment", 7, user, "noticeId", comment.get("id"),
                        "bizType", 7, "entityId", bizId, "refContent", story.get("title"), "content", comment.get("content"));
            }
            return shown(s, comment, user);
        });
        s.route("POST", "/draratro/comment/v1/like", call -> {
            long id = Long.parseLong(call.get("commentId"));
            if (!s.comments.containsKey(id)) {
                throw new BackendServer.ApiError(404, "no such comment");
            }
            like(s, "8:" + id, call);
            JsonObject liked = s.comments.get(id);
            if (call.getInt("likeStatus", 1) > 0) {
                Notices.add(s, liked.getAsJsonObject("fromUserInfo").get("userId").getAsLong(), "interact", 8, call.user(),
                        "bizType", liked.get("bizType"), "entityId", liked.get("bizId"), "refBizId", id, "refContent", liked.get("content"));
            }
            return null;
        });
    }

    private static Set<Long> likers(BackendServer s, String key) {
        return s.likes.computeIfAbsent(key, k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
    }

    private static int liked(BackendServer s, String key, JsonObject user) {
        return user != null && likers(s, key).contains(user.get("userId").getAsLong()) ? 1 : 0;
    }

    private static void like(BackendServer s, String key, BackendServer.Call call) {
        long me = call.requireUser().get("userId").getAsLong();
        if (call.getInt("likeStatus", 1) > 0) {
            likers(s, key).add(me);
        } else {
            likers(s, key).remove(me);
        }
    }

    /**
     * A new comment of the caller from the call (not yet stored): a reply (toCommentId) goes under
     * the post of the comment it answers, to that comment's author.
     */
    static JsonObject comment(BackendServer s, BackendServer.Call call, int bizType) {
        long to = Long.parseLong(call.params.getOrDefault("toCommentId", "0"));
        JsonObject target = s.comments.get(to);
        if (to != 0 && target == null) {
            throw new BackendServer.ApiError(404, "no such comment");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", s.nextId());
        comment.addProperty("bizType", target != null ? target.get("bizType").getAsInt() : bizType);
        comment.addProperty("bizId", target != null ? target.get("bizId").getAsLong() : Long.parseLong(call.get("bizId")));
        comment.addProperty("content", call.params.getOrDefault("content", ""));
        comment.addProperty("imgUrl", call.params.getOrDefault("imgUrl", ""));
        comment.addProperty("toCommentId", to);
        comment.addProperty("createTime", System.currentTimeMillis());
        comment.add("fromUserInfo", s.publicUser(call.requireUser()));
        if (target != null) {
            comment.add("toUserInfo", target.get("fromUserInfo"));
        }
        return comment;
    }

    /** The top comment of the thread that a comment is in. */
    private static long top(BackendServer s, JsonObject comment) {
        while (comment.get("toCommentId").getAsLong() != 0) {
            comment = s.comments.get(comment.get("toCommentId").getAsLong());
        }
        return comment.get("id").getAsLong();
    }

    /** A comment as the caller sees it: counts, the caller's like and its thread's replies (top comments). */
    static JsonObject shown(BackendServer s, JsonObject comment, JsonObject user) {
        JsonObject out = comment.deepCopy();
        long id = comment.get("id").getAsLong();
        out.addProperty("likeNum", likers(s, "8:" + id).size());
        out.addProperty("isLiked", liked(s, "8:" + id, user));
        JsonArray replies = new JsonArray();
        if (comment.get("toCommentId").getAsLong() == 0) {
            for (JsonObject c : BackendServer.newest(s.comments)) {
                if (c.get("toCommentId").getAsLong() != 0 && top(s, c) == id) {
                    replies.add(shown(s, c, user));
                }
            }
        }
        out.add("subCommentList", replies);
        out.addProperty("subCommentNum", replies.size());
        return out;
    }
}
