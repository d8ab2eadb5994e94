/*
 * Questions and answers are held in static maps, so every server in the process shares them, while
 * likes and comments come from the given server's own maps. Each view the routes return is built
 * on a deep copy, so the per-caller counts and isLiked flags added to it never touch the stored
 * objects; only the light route changes a stored question.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Backend stand-in, Q&A: asking a question puts a question card (contentType 9) at the top of the
 * feeds and of the Q&A list; it is served by id with counts and hot answers from its answers;
 * answers are listed newest first and liked per user ("10:answerId"); the asker may light one answer.
 * The comments on an answer are the comments whose bizId is the answer's (the app posts them as bizType 10).
 */
final class Questions {
    /** questions by id, in the app's QuestionInfo form */
    static final java.util.Map<Long, JsonObject> QUESTIONS = new ConcurrentHashMap<>();
    /** answers by id, in the app's AnswerInfo form plus the questionId they answer */
    static final java.util.Map<Long, JsonObject> ANSWERS = new ConcurrentHashMap<>();

    private Questions() {
    }

    static void install(BackendServer s) {
        s.payloads.put(9, (id, user) -> shown(s, id, user));
        s.route("POST", "/draratro/question/v1/publish", call -> {
            JsonObject user = call.requireUser();
            JsonObject question = new JsonObject();
            question.addProperty("id", s.nextId());
            question.addProperty("createTime", System.currentTimeMillis());
            question.addProperty("title", call.get("title"));
            question.addProperty("sexLimited", call.getInt("sexLimited", 0));
            question.add("userInfo", s.publicUser(user));
            question.add("tagList", s.tagList(call.params.get("tagIds")));
            question.addProperty("shareUrl", s.shareUrl("question", question.get("id").getAsLong()));
            QUESTIONS.put(question.get("id").getAsLong(), question);
            JsonObject item = new JsonObject();
            item.addProperty("contentType", 9);
            item.add("userInfo", question.get("userInfo"));
            item.add("tagList", question.get("tagList"));
            item.add("questionInfo", question);
            s.contents.add(0, item);
            return question;
        });
        s.route("GET", "/qingxi/question/v1/recList", call -> {
            List<JsonObject> items = s.contents.stream().filter(c -> c.get("contentType").getAsInt() == 9)
                    .map(c -> Feeds.shown(s, c, call.user())).collect(Collectors.toList());
            return s.page(items, call.getInt("page", 1), call.getInt("size", 20));
        });
        s.route("GET", "/draratro/question/v1/detail", call -> shown(s, Long.parseLong(call.get("questionId")), call.user()));
        s.route("GET", "/draratro/question/answer/v1/list", call -> {
            long id = Long.parseLong(call.get("questionId"));
            JsonObject user = call.user();
            return s.page(answers(s, id, user), call.getInt("page", 1), call.getInt("size", 20));
        });
        s.route("POST", "/draratro/question/answer/v1/publish", call -> {
            JsonObject user = call.requireUser();
            long id = Long.parseLong(call.get("questionId"));
            if (!QUESTIONS.containsKey(id)) {
                throw new BackendServer.ApiError(404, "no such question");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", s.nextId());
            answer.addProperty("questionId", id);
            answer.addProperty("content", call.get("content"));
            answer.addProperty("createTime", System.currentTimeMillis());
            answer.add("userInfo", s.publicUser(user));
            ANSWERS.put(answer.get("id").getAsLong(), answer);
            return answer(s, answer, user);
        });
        s.route("POST", "/draratro/question/answer/v1/like", call -> {
            long id = Long.parseLong(call.get("bizId"));
            if (!ANSWERS.containsKey(id)) {
                throw new BackendServer.ApiError(404, "no such answer");
            }
            long me = call.requireUser().get("userId").getAsLong();
            if (call.getInt("likeStatus", 1) > 0) {
                likers(s, id).add(me);
            } else {
                likers(s, id).remove(me);
            }
            return null;
        });
        s.route("POST", "/draratro/question/answer/v1/light", call -> {
            JsonObject answer = ANSWERS.get(Long.parseLong(call.get("bizId")));
            if (answer == null) {
                throw new BackendServer.ApiError(404, "no such answer");
            }
            JsonObject question = QUESTIONS.get(answer.get("questionId").getAsLong());
            if (question.getAsJsonObject("userInfo").get("userId").getAsLong() != call.requireUser().get("userId").getAsLong()) {
                throw new BackendServer.ApiError(403, "not the asker");
            }
            question.addProperty("lightAnswerId", call.getInt("lightStatus", 1) > 0 ? answer.get("id").getAsLong() : 0);
            return null;
        });
        s.route("GET", "/qingxi/question/answer/v1/commentList", call -> {
            JsonObject answer = ANSWERS.get(Long.parseLong(call.get("answerId")));
            if (answer == null) {
                throw new BackendServer.ApiError(404, "no such answer");
            }
            JsonObject user = call.user();
            List<JsonObject> comments = comments(s, answer.get("id").getAsLong()).stream().map(c -> {
                JsonObject out = c.deepCopy();
                Set<Long> likers = s.likes.getOrDefault("8:" + c.get("id").getAsLong(), Set.of());
                out.addProperty("likeNum", likers.size());
                out.addProperty("isLiked", user != null && likers.contains(user.get("userId").getAsLong()) ? 1 : 0);
                return out;
            }).collect(Collectors.toList());
            JsonObject data = new JsonObject();
            data.add("answerDetail", answer(s, answer, user));
            data.add("commentListInfo", s.page(comments, call.getInt("page", 1), call.getInt("size", 20)));
            return data;
        });
    }

    private static List<JsonObject> comments(BackendServer s, long answerId) {
        return BackendServer.newest(s.comments).stream()
                .filter(c -> c.get("bizId").getAsLong() == answerId)
                .collect(Collectors.toList());
    }

    private static Set<Long> likers(BackendServer s, long answerId) {
        return s.likes.computeIfAbsent("10:" + answerId, k -> ConcurrentHashMap.newKeySet());
    }

    private static List<JsonObject> answers(BackendServer s, long questionId, JsonObject user) {
        return BackendServer.newest(ANSWERS).stream().filter(a -> a.get("questionId").getAsLong() == questionId)
                .map(a -> answer(s, a, user)).collect(Collectors.toList());
    }

    private static JsonObject answer(BackendServer s, JsonObject answer, JsonObject user) {
        JsonObject out = answer.deepCopy();
        Set<Long> likers = likers(s, answer.get("id").getAsLong());
        out.addProperty("likeNum", likers.size());
        out.addProperty("isLiked", user != null && likers.contains(user.get("userId").getAsLong()) ? 1 : 0);
        out.addProperty("commentNum", comments(s, answer.get("id").getAsLong()).size());
        JsonObject question = QUESTIONS.get(answer.get("questionId").getAsLong());
        out.addProperty("isLight", question.has("lightAnswerId") && question.get("lightAnswerId").getAsLong() == answer.get("id").getAsLong() ? 1 : 0);
        return out;
    }

    /**
     * A question as the caller sees it: counts and avatars from its answers, and its answers, the
     * most liked first, as its hot answers.
     */
    private static JsonObject shown(BackendServer s, long id, JsonObject user) {
        JsonObject question = QUESTIONS.get(id);
        if (question == null) {
            throw new BackendServer.ApiError(404, "no such question");
        }
        JsonObject out = question.deepCopy();
        List<JsonObject> answers = answers(s, id, user);
        JsonArray avatars = new JsonArray();
        answers.forEach(a -> avatars.add(a.getAsJsonObject("userInfo").get("avatarUrl")));
        out.addProperty("answerCount", answers.size());
        out.addProperty("answerUserCount", answers.stream().map(a -> a.getAsJsonObject("userInfo").get("userId")).distinct().count());
        out.add("answerUserAvatarList", avatars);
        out.addProperty("answerMaleCount", answers.stream().filter(a -> a.getAsJsonObject("userInfo").get("gender").getAsInt() == 1).count());
        out.addProperty("answerFemaleCount", answers.stream().filter(a -> a.getAsJsonObject("userInfo").get("gender").getAsInt() == 2).count());
        JsonArray hot = new JsonArray();
        answers.stream().sorted(java.util.Comparator.comparingInt(a -> -a.get("likeNum").getAsInt())).forEach(hot::add);
        out.add("hotAnswerList", hot);
        return out;
    }
}
