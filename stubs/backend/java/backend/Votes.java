package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Backend stand-in, votes: publishing a vote puts it at the top of the feeds (contentType 11); the
 * vote list and the detail show it with the counts per option and per gender and the caller's
 * voted option; each user votes once; comments on a vote are served as the story comments, each
 * with its author's voted option.
 */
final class Votes {
    private Votes() {
    }

    static void install(BackendServer s) {
        Map<Long, JsonObject> votes = new ConcurrentHashMap<>();
        /* voteId → userId → optionId */
        Map<Long, Map<Long, Long>> ballots = new ConcurrentHashMap<>();
        s.payloads.put(11, (id, user) -> shown(s, votes.get(id), ballots.get(id), user));
        s.route("POST", "/draratro/vote/v1/publish", call -> {
            JsonObject user = call.requireUser();
            JsonArray given = s.gson.fromJson(call.get("optionList"), JsonArray.class);
            if (given.size() < 2) {
                throw new BackendServer.ApiError(400, "a vote needs two options");
            }
            JsonObject vote = new JsonObject();
            vote.addProperty("id", s.nextId());
            vote.addProperty("createTime", System.currentTimeMillis());
            vote.addProperty("title", call.get("title"));
            vote.add("userInfo", s.publicUser(user));
            vote.add("tagList", s.tagList(call.params.get("tagIds")));
            vote.addProperty("shareUrl", s.shareUrl("vote", vote.get("id").getAsLong()));
            JsonArray options = new JsonArray();
            for (JsonElement e : given) {
                JsonObject option = new JsonObject();
                option.addProperty("optionId", s.nextId());
                option.add("content", e.getAsJsonObject().get("content"));
                options.add(option);
            }
            vote.add("optionList", options);
            long id = vote.get("id").getAsLong();
            votes.put(id, vote);
            ballots.put(id, new ConcurrentHashMap<>());
            JsonObject item = new JsonObject();
            item.addProperty("contentType", 11);
            item.add("userInfo", vote.get("userInfo"));
            item.add("tagList", vote.get("tagList"));
            item.add("voteInfo", vote);
            s.contents.add(0, item);
            return shown(s, vote, ballots.get(id), user);
        });
        s.route("GET", "/qingxi/vote/v1/recList", call -> {
            List<JsonObject> items = s.contents.stream().filter(c -> c.get("contentType").getAsInt() == 11)
                    .map(c -> Feeds.shown(s, c, call.user())).collect(Collectors.toList());
            return s.page(items, call.getInt("page", 1), call.getInt("size", 20));
        });
        s.route("GET", "/draratro/vote/v1/detail", call -> {
            long id = Long.parseLong(call.get("voteId"));
            if (!votes.containsKey(id)) {
                throw new BackendServer.ApiError(404, "no such vote");
            }
            return shown(s, votes.get(id), ballots.get(id), call.user());
        });
        s.route("POST", "/draratro/vote/v1/voting", call -> {
            JsonObject user = call.requireUser();
            long id = Long.parseLong(call.get("voteId"));
            long optionId = Long.parseLong(call.get("optionId"));
            JsonObject vote = votes.get(id);
            if (vote == null) {
                throw new BackendServer.ApiError(404, "no such vote");
            }
            boolean known = false;
            for (JsonElement e : vote.getAsJsonArray("optionList")) {
                known |= e.getAsJsonObject().get("optionId").getAsLong() == optionId;
            }
            if (!known) {
                throw new BackendServer.ApiError(404, "no such option");
            }
            ballots.get(id).putIfAbsent(user.get("userId").getAsLong(), optionId);
            return shown(s, vote, ballots.get(id), user);
        });
        s.route("GET", "/qingxi/vote/v1/commentList", call -> {
            long bizId = Long.parseLong(call.get("bizId"));
            Map<Long, Long> voted = ballots.getOrDefault(bizId, Map.of());
            List<JsonObject> list = BackendServer.newest(s.comments).stream()
                    .filter(c -> c.get("bizId").getAsLong() == bizId && c.get("bizType").getAsInt() == 11
                            && c.get("toCommentId").getAsLong() == 0)
                    .map(c -> comment(s, c, voted, call.user())).collect(Collectors.toList());
            return s.page(list, call.getInt("page", 1), call.getInt("size", 20));
        });
        s.route("POST", "/draratro/vote/v1/comment", call -> {
            JsonObject comment = Stories.comment(s, call, 11);
            long bizId = comment.get("bizId").getAsLong();
            if (!votes.containsKey(bizId)) {
                throw new BackendServer.ApiError(404, "no such vote");
            }
            s.comments.put(comment.get("id").getAsLong(), comment);
            return comment(s, comment, ballots.get(bizId), call.user());
        });
    }

    /** A vote comment as the story comments are shown, each with its author's voted option. */
    private static JsonObject comment(BackendServer s, JsonObject comment, Map<Long, Long> voted, JsonObject user) {
        JsonObject out = Stories.shown(s, comment, user);
        List<JsonElement> all = new ArrayList<>();
        all.add(out);
        out.getAsJsonArray("subCommentList").forEach(all::add);
        for (JsonElement e : all) {
            long author = e.getAsJsonObject().getAsJsonObject("fromUserInfo").get("userId").getAsLong();
            e.getAsJsonObject().addProperty("votedOptionId", voted.getOrDefault(author, 0L));
        }
        return out;
    }

    /** A vote as the caller sees it: counts per option and gender, voters' avatars by gender, the caller's option. */
    private static JsonObject shown(BackendServer s, JsonObject vote, Map<Long, Long> ballots, JsonObject user) {
        JsonObject out = vote.deepCopy();
        JsonArray male = new JsonArray();
        JsonArray female = new JsonArray();
        for (JsonElement e : out.getAsJsonArray("optionList")) {
            JsonObject option = e.getAsJsonObject();
            int m = 0;
            int f = 0;
            int all = 0;
            for (Map.Entry<Long, Long> b : ballots.entrySet()) {
                if (b.getValue() == option.get("optionId").getAsLong()) {
                    JsonObject voter = s.users.get(b.getKey());
                    int gender = voter.get("gender").getAsInt();
                    all++;
                    if (gender == 1) {
                        m++;
                        male.add(voter.get("avatarUrl"));
                    } else if (gender == 2) {
                        f++;
                        female.add(voter.get("avatarUrl"));
                    }
                }
            }
            option.addProperty("voteCount", all);
            option.addProperty("maleCount", m);
            option.addProperty("femaleCount", f);
        }
        long id = vote.get("id").getAsLong();
        out.addProperty("voteCount", ballots.size());
        out.addProperty("maleCount", male.size());
        out.addProperty("femaleCount", female.size());
        out.add("maleUserAvatarList", male);
        out.add("femaleUserAvatarList", female);
        out.addProperty("votedOptionId", user == null ? 0 : ballots.getOrDefault(user.get("userId").getAsLong(), 0L));
        out.addProperty("commentCount", s.comments.values().stream()
                .filter(c -> c.get("bizType").getAsInt() == 11 && c.get("bizId").getAsLong() == id).count());
        out.addProperty("likeCount", 0);
        out.addProperty("isLiked", 0);
        out.addProperty("auditStatus", 0);
        return out;
    }
}
