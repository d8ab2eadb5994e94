package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, stickers: the categories of the comment boxes' sticker panel, each with the
 * first page of its stickers, and a category's stickers by page. Stickers are the server's own
 * content ({@link #addCategory}, {@link #addSticker}: no app call makes them); their pictures are
 * served from the server's files.
 */
public final class Stickers {
    /** how many stickers a category carries in the category list (the app asks for the rest from page 2) */
    private static final int FIRST_PAGE = 20;

    private Stickers() {
    }

    static void install(BackendServer s) {
        Map<Long, JsonObject> categories = s.stickerCategories;
        s.route("GET", "/qingxi/meme/v1/cateInfo", call -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject category : BackendServer.newest(categories)) {
                JsonObject shown = new JsonObject();
                shown.add("categoryId", category.get("categoryId"));
                shown.add("categoryName", category.get("categoryName"));
                JsonObject first = s.page(stickers(category), 1, FIRST_PAGE);
                shown.add("memoList", first.getAsJsonArray("list"));
                shown.add("hasMore", first.getAsJsonObject("header").get("hasMore"));
                out.add(shown);
            }
            return out;
        });
        s.route("GET", "/draratro/meme/v1/list", call -> {
            JsonObject category = categories.get(Long.parseLong(call.get("categoryId")));
            if (category == null) {
                throw new BackendServer.ApiError(404, "no such sticker category");
            }
            return s.page(stickers(category), call.getInt("page", 1), call.getInt("size", FIRST_PAGE));
        });
    }

    /** Puts a sticker category on the server; the newest is listed first. */
    public static JsonObject addCategory(BackendServer s, String name) {
        JsonObject category = new JsonObject();
        long id = s.nextId();
        category.addProperty("id", id);
        category.addProperty("categoryId", id);
        category.addProperty("categoryName", name);
        category.add("stickers", new JsonArray());
        s.stickerCategories.put(id, category);
        return category;
    }

    /** Puts a sticker (its picture, a file named like "wave.png") at the end of a category. */
    public static JsonObject addSticker(BackendServer s, JsonObject category, String fileName, byte[] picture) {
        JsonObject sticker = new JsonObject();
        long id = s.nextId();
        String file = "meme/" + id + "-" + fileName;
        s.files.put(file, picture);
        sticker.addProperty("memeId", id);
        sticker.addProperty("imgUrl", s.url() + "files/" + file);
        synchronized (category) {
            category.getAsJsonArray("stickers").add(sticker);
        }
        return sticker;
    }

    private static List<JsonObject> stickers(JsonObject category) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (category) {
            category.getAsJsonArray("stickers").forEach(e -> out.add(e.getAsJsonObject()));
        }
        return out;
    }
}
