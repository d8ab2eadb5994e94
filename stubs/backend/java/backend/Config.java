package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in, start-up calls: the init config (the server's own settings), the speech token,
 * the update info (the version published to the server, to an app older than it), and ads by position
 * (those put there with {@link #addAd}, their images served from the server's files).
 */
public final class Config {
    private Config() {
    }

    static void install(BackendServer s) {
        s.route("GET", "/qingxi/config/v1/initConfigList", call -> s.initConfig);
        s.route("GET", "/api/nls/v1/getNLSToken", call -> {
            JsonObject token = new JsonObject();
            token.addProperty("tk", java.util.UUID.randomUUID().toString());
            token.addProperty("appKey", "nls");
            token.addProperty("expireTime", System.currentTimeMillis() / 1000 + 24 * 3600);
            return token;
        });
        // an update is offered to an app (vc) older than it
        s.route("GET", "/api/update/v1/info", call -> s.updateInfo.has("version")
                && call.getInt("vc", 0) < s.updateInfo.get("version").getAsInt() ? s.updateInfo : new JsonObject());
        s.route("GET", "/qingxi/ad/v1/getByPosition", call -> {
            List<JsonObject> out = new ArrayList<>();
            JsonArray ads = s.ads;
            for (int i = 0; i < ads.size(); i++) {
                JsonObject ad = ads.get(i).getAsJsonObject();
                if (call.get("column").equals(ad.get("location").getAsString())) {
                    out.add(ad);
                }
            }
            return out;
        });
    }

    /** Puts an ad on the server for a position (splash, home_new, qa_popup). */
    public static JsonObject addAd(BackendServer s, String column, String bgImgUrl, String jumpUrl, long startTime, long endTime) {
        JsonObject ad = new JsonObject();
        ad.addProperty("id", s.nextId());
        ad.addProperty("location", column);
        ad.addProperty("bgImgUrl", bgImgUrl);
        ad.addProperty("jumpUrl", jumpUrl);
        ad.addProperty("startTime", startTime);
        ad.addProperty("endTime", endTime);
        s.ads.add(ad);
        return ad;
    }
}
