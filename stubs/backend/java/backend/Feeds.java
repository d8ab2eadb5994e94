package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in, feeds: the recommended and newest feeds list the content items that were
 * published to the server (newest first, paged), the topic strip lists its topics.
 */
final class Feeds {
    private Feeds() {
    }

    static void install(BackendServer s) {
        BackendServer.Handler feed = call -> s.page(new ArrayList<>(s.contents), call.getInt("page", 1), call.getInt("size", 10));
        s.route("GET", "/draratro/homepage/v4", feed);
        s.route("GET", "/qingxi/homepage/v4/newContentList", feed);
        s.route("GET", "/qingxi/tag/v1/activityList", call -> {
            List<JsonObject> tags = new ArrayList<>(s.tags.values());
            return s.page(tags, call.getInt("page", 1), call.getInt("size", 10));
        });
    }
}
