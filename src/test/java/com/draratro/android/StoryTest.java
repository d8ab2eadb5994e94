/*
 * Robolectric tests of the story page, ArticleActivity, and what it does with the H5 template's
 * bridge calls, which the test makes itself through page. open goes from a new MainActivity
 * through Navigator; startPage then waits for the article intent, builds the page, registers for
 * setArticle and answers renderFinish with the id it was handed. seed has writer publish one story
 * with an early comment and one plain story. Server maps such as likes use keys "bizType:bizId",
 * with 7 for a story, 8 for a comment and 21 for a quote in these tests.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.module.category.TagDetailActivity;
import com.draratro.android.utils.GsonHolder;
import com.draratro.android.web.BrowserActivity;
import com.google.gson.JsonObject;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.module.user.view.PreviewActivity;
import com.weltezo.android.util.Navigator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import backend.BackendClient;
import backend.BackendServer;
import backend.Feeds;
import backend.Stickers;

import static com.draratro.android.Screens.login;
import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D1–D8: the story page. The test plays the H5 page's side of the JS bridge (no JavaScript runs here). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp")
public class StoryTest {
    private static BackendServer server;
    /**
     * Every seeded story and the first comment come from this account.
     */
    private static BackendClient writer;
    private static long storyId;
    /**
     * The story that carries the seeded comment.
     */
    private static long commentedId;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        writer = TestBackend.client("13800000081");
        commentedId = publish("A story with a comment");
        // bizType 7 puts the comment on the story; toCommentId is 0 here, where the thread test
        // passes another comment's id for a reply.
        writer.call("POST", "/draratro/comment/v1/publish", "bizType", "7", "bizId", "" + commentedId, "content", "An early comment", "toCommentId", "0");
        storyId = publish("A story to read");
    }

    private static long publish(String title) throws Exception {
        // Each body reads "Body of <title>. Second line."
        return writer.call("POST", "/draratro/article/v1/publish", "title", title, "content", "<p>Body of " + title + ". Second line.</p>",
                "tagIds", "", "isAnonymous", "0").getAsJsonObject("data").get("id").getAsLong();
    }

    /** Starts the story page the activity asked for; the page registers and renders what it is handed. */
    private static ArticleActivity start(Activity from) throws Exception {
        return startPage(from).get();
    }

    private static ActivityController<ArticleActivity> startPage(Activity from) throws Exception {
        Intent next = null;
        // Up to 30 idle rounds; intents without the article id extra are passed over, so another
        // start before it is not built as the story.
        for (int i = 0; i < 30 && (next == null || !next.hasExtra(ArticleActivity.EXTRA_ARTICLE_ID)); i++) {
            Screens.idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class, next).setup();
        ArticleActivity story = controller.get();
        // The test registers for setArticle as the template would; the page then runs a script
        // holding the article.
        page(story, "onRegisterEvent", "{\"event\":\"setArticle\"}");
        waitFor(() -> script(story).contains("setArticle"));
        // The arguments sit between "h.apply(null,[" and "]);}"; 14 is the length of the opening
        // marker, so the substring is the article JSON alone.
        String args = script(story).substring(script(story).indexOf("h.apply(null,[") + 14, script(story).lastIndexOf("]);}"));
        // Arguments without an id, as for a deleted story, give 0.
        long id = GsonHolder.GSON.fromJson(args, JsonObject.class).has("id") ? GsonHolder.GSON.fromJson(args, JsonObject.class).get("id").getAsLong() : 0;
        // isSuccess is true only for an id above 0: id 5 sends true, a missing story's 0 sends
        // false.
        page(story, "renderFinish", "{\"articleId\":" + id + ",\"isSuccess\":" + (id > 0) + "}");
        return controller;
    }

    /**
     * Package-visible so ShareTest can open a story the same way.
     */
    static ArticleActivity open(long id) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigator.openArticleById(main, id, "test");
        return start(main);
    }

    /** What the template's script does: window._dsbridge.call(name, {data, _cb}). */
    private static void page(Activity story, String name, String data) throws Exception {
        Screens.js(Screens.storyWeb(story), name, data);
    }

    private static String script(Activity story) {
        return Screens.script(Screens.storyWeb(story));
    }

    /** Opens the story's comment box. */
    private static Dialog commentBox(ArticleActivity story) throws Exception {
        // The comment bar is clicked and the dialog it opens is the latest one.
        Thread.sleep(300);
        story.findViewById(R.id.tv_prepare_comment).performClick();
        Screens.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    private static void click(View root, String text) throws Exception {
        // A measure and layout of 1000 by 4000 gives the views a size, so the text can be found
        // and clicked.
        root.measure(0, 0);
        root.layout(0, 0, 1000, 4000);
        Screens.click(root, text);
    }

    @Test
    public void feedCardOpensTheStoryAndAMissingOneShowsDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.next(Screens.launch())).setup().get();
        Screens.waitForText(main, "A story to read");
        click(main.findViewById(R.id.recycler_view), "A story to read");
        ArticleActivity story = start(main);
        String template = shadowOf(Screens.storyWeb(story)).getLastLoadedUrl().replace("file:///android_asset/", "");
        String page = new String(story.getAssets().open(template).readAllBytes(), "UTF-8");
        // The template must make each of these bridge calls, either through call("name" or through
        // saying("name".
        for (String call : new String[]{"renderFinish", "onSayingClick", "onSayingLongClick", "previewImage", "onTagClick"}) {
            assertTrue(call, page.contains("call(\"" + call + "\"") || page.contains("saying(\"" + call + "\""));
        }
        // The script the page ran holds the title and the body.
        assertTrue(script(story).contains("A story to read") && script(story).contains("Body of A story to read"));
        assertTrue(((TextView) story.findViewById(R.id.tv_comment_count)).getText().toString().startsWith("评论"));
        assertEquals(View.VISIBLE, story.findViewById(R.id.iv_more).getVisibility());

        // No story has id 999999; the page must show the deleted text.
        ArticleActivity gone = open(999_999);
        waitFor(() -> Screens.texts(gone).contains("故事已被删除"));
        assertTrue(Screens.texts(gone).contains("故事已被删除"));
    }

    @Test
    public void likeTheStory() throws Exception {
        long me = login("13800000082");
        CheckBox like = open(storyId).findViewById(R.id.cb_like_count);
        like.setPressed(true);
        like.performClick();
        // The label is "喜欢" followed by the count, so one like reads "喜欢1".
        waitFor(() -> like.getText().toString().equals("喜欢1"));
        assertEquals("喜欢1", like.getText().toString());
        // Likes of a story are kept under "7:" plus its id.
        assertTrue(like.isChecked() && server.likes.get("7:" + storyId).contains(me));
    }

    @Test
    public void commentAndSeeItInTheList() throws Exception {
        long me = login("13800000083");
        ArticleActivity story = open(storyId);
        Dialog dialog = commentBox(story);
        ((TextView) dialog.findViewById(R.id.et_comment)).setText("My first comment");
        dialog.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> Screens.texts(story).contains("My first comment"));
        // The comment count label follows the same pattern, "评论1" after the first comment.
        assertTrue(Screens.texts(story).contains("My first comment") && Screens.texts(story).contains("评论1"));
        // The server's copy must hold the text and the logged-in user's id in fromUserInfo.
        assertTrue(server.comments.values().stream().anyMatch(c -> c.get("content").getAsString().equals("My first comment")
                && c.getAsJsonObject("fromUserInfo").get("userId").getAsLong() == me));
    }

    @Test
    public void commentWithASticker() throws Exception {
        // A sticker category "Faces" with one sticker made from the app's own drawable.
        JsonObject faces = Stickers.addCategory(server, "Faces");
        JsonObject care = Stickers.addSticker(server, faces, "care.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_care.png")));
        login("13800000088");
        long id = publish("A story for a sticker");
        Dialog dialog = commentBox(open(id));
        dialog.findViewById(R.id.iv_gif).performClick();
        View panel = dialog.getWindow().getDecorView();
        waitFor(() -> {
            panel.measure(0, 0);
            panel.layout(0, 0, 1000, 4000);
            // Each round lays the panel out again, then waits for the "Faces" tab and exactly one
            // sticker in the list.
            return Screens.texts(panel).contains("Faces") && ((ViewGroup) panel.findViewById(R.id.emotion_list)).getChildCount() == 1;
        });
        ((ViewGroup) panel.findViewById(R.id.emotion_list)).getChildAt(0).performClick();
        // Publishing with the sticker picked and no text typed.
        dialog.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> server.comments.values().stream().anyMatch(c -> c.get("bizId").getAsLong() == id));
        // The saved comment points at the sticker's image through imgUrl.
        assertTrue(server.comments.values().stream().anyMatch(c -> c.get("bizId").getAsLong() == id
                && c.get("imgUrl").getAsString().equals(care.get("imgUrl").getAsString())));
    }

    @Test
    public void likeAComment() throws Exception {
        long me = login("13800000084");
        ArticleActivity story = open(commentedId);
        // Waits until the seeded comment is listed before its like box is looked up.
        waitFor(() -> Screens.texts(story).contains("An early comment"));
        CheckBox like = story.findViewById(R.id.cb_like);
        like.setPressed(true);
        like.performClick();
        TextView count = story.findViewById(R.id.tv_like_count);
        // The comment's like count shows as a bare number.
        waitFor(() -> count.getText().toString().equals("1"));
        assertEquals("1", count.getText().toString());
        // The comment's id is looked up by its text on the server.
        long commentId = server.comments.values().stream().filter(c -> c.get("content").getAsString().equals("An early comment"))
                .findFirst().get().get("id").getAsLong();
        // Comment likes use the key "8:" plus the comment id.
        assertTrue(like.isChecked() && server.likes.get("8:" + commentId).contains(me));
    }

    @Test
    public void likeAQuote() throws Exception {
        long me = login("13800000087");
        ArticleActivity story = open(storyId);
        // The second entry of the story's sentenceList serves as the quote.
        JsonObject quote = server.articles.get(storyId).getAsJsonArray("sentenceList").get(1).getAsJsonObject();
        // The template's onSayingClick hands the sentence JSON to the page, which opens its action
        // dialog.
        page(story, "onSayingClick", "{\"sentence\":" + quote + "}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Thread.sleep(300);
        dialog.findViewById(R.id.like_container).performClick();
        // Quote likes use "21:" plus the sentence id; getOrDefault keeps the check false instead
        // of throwing until the like lands.
        waitFor(() -> server.likes.getOrDefault("21:" + quote.get("id"), Set.of()).contains(me));
        Screens.idle();
        assertTrue(server.likes.get("21:" + quote.get("id")).contains(me));
        // The sheet shows the like count in its text, "1人pick这句话" for one like.
        assertEquals("1人pick这句话", ((TextView) dialog.findViewById(R.id.tv_like_count_text)).getText().toString());
    }

    @Test
    public void aRotationWithAQuoteOpenClosesItsSheet() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigator.openArticleById(main, storyId, "test");
        // Opened by hand to keep the controller that recreate needs.
        ActivityController<ArticleActivity> story = startPage(main);
        JsonObject quote = server.articles.get(storyId).getAsJsonArray("sentenceList").get(1).getAsJsonObject();
        page(story.get(), "onSayingClick", "{\"sentence\":" + quote + "}");
        Screens.idle();
        // recreate rebuilds the activity as a rotation would; the "saying_action" sheet must not
        // come back with it.
        story.recreate();
        Screens.idle();
        assertNull(story.get().getSupportFragmentManager().findFragmentByTag("saying_action"));
    }

    @Test
    public void shareAQuoteAsACard() throws Exception {
        ArticleActivity story = open(storyId);
        String template = new String(story.getAssets().open("qx_detail_page/article.html").readAllBytes(), "UTF-8");
        // The template in the assets builds card URLs with cardUrl and shares through the bridge.
        assertTrue(template.contains("createShareCardUrl: cardUrl(s)") && template.contains("call(\"share\""));
        JsonObject quote = server.articles.get(storyId).getAsJsonArray("sentenceList").get(1).getAsJsonObject();
        // URLEncoder turns spaces into "+", so the title reads "A+story+to+read"; the query rides
        // on the template URL.
        String query = "?quote=" + URLEncoder.encode(quote.get("content").getAsString(), "UTF-8") + "&title=A+story+to+read&id=" + storyId;
        page(story, "onSayingClick", "{\"sentence\":" + quote + ",\"createShareCardUrl\":\"" + query + "\"}");
        Thread.sleep(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_container).performClick();
        Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), card.getComponent().getClassName());
        // The card opens the template asset itself with the query appended.
        assertTrue(card.getStringExtra("extra_url"), card.getStringExtra("extra_url").startsWith("file:///android_asset/qx_detail_page/article.html" + query));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, card).setup().get();
        // The card page's share call must open the share panel.
        Screens.js(browser.findViewById(R.id.web_view), "share", "{\"shareType\":\"link\",\"shareUrl\":\"" + server.articles.get(storyId).get("shareUrl").getAsString()
                + "\",\"title\":" + quote.get("content") + ",\"description\":\"A story to read\",\"bizType\":7,\"bizId\":" + storyId + "}");
        assertEquals(ShareActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void replyToAReplyStaysInTheThread() throws Exception {
        long id = publish("A story with a thread");
        // A top-level comment by writer, then a reply to it by another user; the logged-in user
        // then answers the reply by tapping it.
        JsonObject first = writer.call("POST", "/draratro/comment/v1/publish", "bizType", "7", "bizId", "" + id, "content", "Where was this?",
                "toCommentId", "0").getAsJsonObject("data");
        TestBackend.client("13800000078").call("POST", "/draratro/comment/v1/publish", "bizType", "7", "bizId", "" + id, "content", "On the coast",
                "toCommentId", first.get("id").getAsString());
        login("13800000079");
        ArticleActivity story = open(id);
        waitFor(() -> Screens.texts(story).contains("On the coast"));
        // Tapping the reply opens a comment box aimed at it.
        Screens.click(story.getWindow().getDecorView(), "On the coast");
        Dialog box = ShadowDialog.getLatestDialog();
        ((TextView) box.findViewById(R.id.et_comment)).setText("Which coast?");
        box.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> server.comments.values().stream().anyMatch(c -> c.get("content").getAsString().equals("Which coast?")));
        ArticleActivity again = open(id);
        waitFor(() -> Screens.texts(again).contains("Which coast?"));
        // Reopened, the story lists the new reply along with the one it answered.
        assertTrue(Screens.texts(again), Screens.texts(again).contains("Which coast?") && Screens.texts(again).contains("On the coast"));
    }

    @Test
    public void followTheAuthorFromThePage() throws Exception {
        long me = login("13800000085");
        ArticleActivity story = open(storyId);
        long author = server.articles.get(storyId).getAsJsonObject("userInfo").get("userId").getAsLong();
        // The template asks to follow the author with follow true.
        page(story, "follow", "{\"userId\":" + author + ",\"follow\":true}");
        // The script naming window["cb"] marks the page's callback as run.
        waitFor(() -> script(story).contains("window[\"cb\"]"));
        assertTrue(server.follows.get(me).contains(author));
        // The callback's data reports followStatus 1.
        assertTrue(script(story), script(story).contains("\"data\":{\"followStatus\":1}"));
    }

    @Test
    public void followingTheAuthorOnOneStoryShowsOnTheirOtherStories() throws Exception {
        BackendClient author = TestBackend.client("13800000077");
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = author.call("POST", "/draratro/article/v1/publish", "title", "Story " + i + " by one author", "content", "<p>Text.</p>",
                    "tagIds", "", "isAnonymous", "0").getAsJsonObject("data").get("id").getAsLong();
        }
        login("13800000076");
        // story 1 was read before and its page is gone: only the cache still holds it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigator.openArticleById(main, ids[1], "test");
        // Story 1's controller is kept so its page can be destroyed after story 0 opens.
        ActivityController<ArticleActivity> gone = startPage(main);
        ArticleActivity story = open(ids[0]);
        gone.pause().stop().destroy();
        long authorId = server.articles.get(ids[0]).getAsJsonObject("userInfo").get("userId").getAsLong();
        page(story, "follow", "{\"userId\":" + authorId + ",\"follow\":true}");
        waitFor(() -> script(story).contains("window[\"cb\"]"));
        ArticleActivity again = open(ids[1]);
        // Story 1, opened anew after the follow on story 0, must show its author as followed.
        assertTrue(script(again), script(again).contains("Story 1 by one author") && script(again).contains("\"followStatus\":1"));
    }

    @Test
    public void topicChipOpensTheTopic() throws Exception {
        long tagId = Feeds.addTag(server, "Night buses", "", "").get("id").getAsLong();
        long id = writer.call("POST", "/draratro/article/v1/publish", "title", "A story with a topic", "content", "<p>On the N29.</p>",
                "tagIds", "" + tagId, "isAnonymous", "0").getAsJsonObject("data").get("id").getAsLong();
        // The first tagList entry is passed as it stands as the tag click's data.
        page(open(id), "onTagClick", server.articles.get(id).getAsJsonArray("tagList").get(0).toString());
        Intent topic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), topic.getComponent().getClassName());
        // The topic screen gets the tag as a HashTagInfo in extra_tag_info.
        assertEquals("Night buses", topic.<HashTagInfo>getParcelableExtra("extra_tag_info").name);
    }

    @Test
    public void pageImageOpensFullScreenPreview() throws Exception {
        // Two image URLs and index 1 ask for the second image, so the counter reads "2/2".
        page(open(storyId), "previewImage", "{\"imageUrls\":[\"" + server.url() + "files/a.png\",\"" + server.url() + "files/b.png\"],\"index\":1}");
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        assertEquals("2/2", ((TextView) shown.findViewById(R.id.tv_pic_count)).getText().toString());
    }

    @Test
    public void reportACommentAndHideTheStory() throws Exception {
        login("13800000086");
        ArticleActivity story = open(commentedId);
        waitFor(() -> Screens.texts(story).contains("An early comment"));
        View row = story.findViewById(R.id.tv_content);
        // Climbs from the comment text to the nearest ancestor that takes long clicks.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        Screens.idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报");
        // The first report reason is chosen.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content)).performItemClick(0);
        waitFor(() -> !server.reports.isEmpty());
        // The report is for a comment, bizType 8.
        assertEquals(8, server.reports.get(0).get("bizType").getAsInt());

        Thread.sleep(300);
        story.findViewById(R.id.iv_more).performClick();
        // The more button shows a popup; its ban item is clicked and the confirm dialog's positive
        // button accepted.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), story.getString(R.string.ban));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.bans.isEmpty());
        // The ban names the story, and the page then finishes.
        assertEquals(commentedId, server.bans.get(0).get("bizId").getAsLong());
        assertTrue(story.isFinishing());
    }
}
