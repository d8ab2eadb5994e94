package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Backend stand-in, stories: publishing a story puts it at the top of the feeds; its detail is
 * served by id.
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
            item.addProperty("likeCount", 0);
            item.addProperty("commentCount", 0);
            item.addProperty("shareCount", 0);
            item.add("articleInfo", info);
            s.contents.add(0, item);
            return article;
        });
        s.route("GET", "/draratro/article/v1/detail", call -> {
            JsonObject article = s.articles.get(Long.parseLong(call.get("id")));
            if (article == null) {
                throw new BackendServer.ApiError(404, "no such story");
            }
            return article;
        });
    }
}
