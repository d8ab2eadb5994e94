package backend;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * Backend stand-in, notices: the unread count of the caller's notices of the asked types (none for
 * a caller who is not logged in).
 */
final class Notices {
    private Notices() {
    }

    static void install(BackendServer s) {
        s.route("GET", "/qingxi/homepage/v1/baseInfoByBizTypes", call -> {
            JsonObject user = call.user();
            List<String> types = Arrays.asList(call.get("interactNoticeTypes").split(","));
            int count = 0;
            for (JsonObject notice : s.notices) {
                if (user != null && notice.get("userId").getAsLong() == user.get("userId").getAsLong()
                        && !notice.get("read").getAsBoolean() && types.contains(notice.get("type").getAsString())) {
                    count++;
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("count", count);
            return out;
        });
    }
}
