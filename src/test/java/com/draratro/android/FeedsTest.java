/*
 * Robolectric tests drive the app's home feeds, story cards and topic screens against one static
 * test backend that seed() fills once for the whole class. Each test starts MainActivity through
 * main() or opens a topic activity directly. It then finds the feed fragment with fragment() and
 * polls with waitFor() or card() until the expected title is laid out. Finally it clicks views and
 * checks the started intent or what the server recorded (bans, reports). The tall screen qualifier
 * lets many cards lay out at once, because card() and the ad check scan only laid-out list
 * children.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.follow.feed.FollowFeedFragment;
import com.draratro.android.module.category.TagDetailActivity;
import com.draratro.android.module.category.TagListActivity;
import com.draratro.android.module.home.view.NewestFragment;
import com.draratro.android.module.home.view.RecommendFragment;
import com.draratro.android.widget.CustomSwitch;
import com.google.gson.JsonObject;
import com.weltezo.android.polo.HashTagInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendClient;
import backend.BackendServer;
import backend.Config;
import backend.Feeds;

import static com.draratro.android.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C1–C9: the home feeds with their inline ads, opening, hiding and reporting cards, topics and their hot/new lists. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp")
public class FeedsTest {
    /**
     * Shared by every test and never reset, so data one test adds (a ban, a report, a fresh story)
     * is still there for later tests.
     */
    private static BackendServer server;
    private static JsonObject topic;
    private static JsonObject story;
    /**
     * The running inline ad; its jump URL and id make up the URI that opening it must start.
     */
    private static JsonObject inlineAd;
    /**
     * Data of the story published with isAnonymous set to 1; its author's nickname must not appear
     * on its card.
     */
    private static JsonObject anonymous;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        // Serves the splash logo bytes as pic.png so every image URL below points at a real file
        // on the test server.
        server.files.put("pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_splash_logo.png")));
        topic = Feeds.addTag(server, "Night walks", server.url() + "files/pic.png", "Walks after dark");
        BackendClient writer = TestBackend.client("13800000061");
        story = publish(writer, "Plain story", "");
        // Id of the first topic story; two readers like it and the writer comments on it, which
        // yields the card text "2 喜欢 · 1评论".
        long liked = publish(writer, "Story in a topic", topic.get("id").getAsString()).get("id").getAsLong();
        publish(writer, "Story to hide", "");
        publish(writer, "Story to report", "");
        long now = System.currentTimeMillis();
        // Home banner ad running from a minute ago to an hour ahead, so the newest tab shows its
        // banner.
        Config.addAd(server, "home_new", server.url() + "files/pic.png", "", now - 60_000, now + 3_600_000);
        // Running inline ad whose jump URL already has "?id=", so the opener appends "&adId=".
        inlineAd = Config.addAd(server, Feeds.AD_COLUMN, server.url() + "files/pic.png", "draratro://tag?id=" + topic.get("id").getAsString(),
                now - 60_000, now + 3_600_000);
        // Inline ad whose window ended an hour ago (two hours ago to one hour ago), so only one ad
        // card may show in the feed.
        Config.addAd(server, Feeds.AD_COLUMN, server.url() + "files/pic.png", "", now - 7_200_000, now - 3_600_000);
        // the topic's first story is liked by two readers, a later one by none
        publish(writer, "Later story in a topic", topic.get("id").getAsString());
        // Two distinct readers, each liking once, give the like count of 2.
        for (String reader : new String[]{"13800000063", "13800000064"}) {
            TestBackend.client(reader).call("POST", "/draratro/article/v1/like", "articleId", String.valueOf(liked), "likeStatus", "1");
        }
        // The single comment counted on the liked story's card.
        writer.call("POST", "/draratro/comment/v1/publish", "bizType", "7", "bizId", String.valueOf(liked), "content", "Lovely", "toCommentId", "0");
        // A second author posting in the topic makes the topic page report two authors.
        publish(TestBackend.client("13800000065"), "Second author's walk", topic.get("id").getAsString());
        // Posted by a user used nowhere else, with no topic, so only its anonymity is under test.
        anonymous = TestBackend.client("13800000066").call("POST", "/draratro/article/v1/publish", "title", "Anonymous story",
                "content", "<p>Nobody knows.</p>", "tagIds", "", "isAnonymous", "1").getAsJsonObject("data");
    }

    /**
     * Publishes a non-anonymous story whose content is the title wrapped in a paragraph; an empty
     * tagIds puts it in no topic. Returns the response's data object.
     */
    private static JsonObject publish(BackendClient c, String title, String tagIds) throws Exception {
        return c.call("POST", "/draratro/article/v1/publish", "title", title, "content", "<p>" + title + "</p>",
                "tagIds", tagIds, "isAnonymous", "0").getAsJsonObject("data");
    }

    /**
     * Builds MainActivity from the intent that Screens.next gives for Screens.launch(), running it
     * through setup so its fragments exist.
     */
    private static MainActivity main() throws Exception {
        return Robolectric.buildActivity(MainActivity.class, Screens.next(Screens.launch())).setup().get();
    }

    /**
     * Looks only one level deep: the child fragments of each top-level fragment. It returns the
     * first instance of the type and fails the test when none is found.
     */
    private static <F extends Fragment> F fragment(Activity main, Class<F> type) {
        for (Fragment home : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Polls up to 60 rounds, idling the app and re-reading all texts in the fragment's view. It
     * returns the last texts even when the text never appears, so callers assert on the result; an
     * empty text returns "" at once.
     */
    private static String waitFor(Fragment f, String text) throws Exception {
        String texts = "";
        for (int i = 0; i < 60 && !texts.contains(text); i++) {
            Screens.idle();
            texts = Screens.texts(f.getView());
        }
        return texts;
    }

    /** The card of the list that shows the text. */
    private static View card(Fragment f, String text) throws Exception {
        // Waits for the text first, then scans only the laid-out children of recycler_view, so the
        // card must be on screen; otherwise the test fails.
        waitFor(f, text);
        RecyclerView list = f.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + text);
    }

    @Test
    public void recommendShowsStoriesAndTopicStripAndRefreshes() throws Exception {
        RecommendFragment recommend = fragment(main(), RecommendFragment.class);
        String texts = waitFor(recommend, "Plain story");
        assertTrue(texts, texts.contains("Story in a topic") && texts.contains("#Night walks"));

        // a refresh brings what the feed has not shown yet, and nothing when nothing is new
        RecyclerView list = recommend.getView().findViewById(R.id.recycler_view);
        // Item count before the new story, so the refresh must add exactly one.
        int shown = list.getAdapter().getItemCount();
        publish(TestBackend.client("13800000062"), "Fresh story", "");
        // A tab click on the shown tab refreshes the feed.
        recommend.onTabClick();
        assertTrue(waitFor(recommend, "Fresh story").contains("Fresh story"));
        assertEquals(shown + 1, list.getAdapter().getItemCount());
        // A second refresh has nothing new: it shows the no-more-content toast and leaves the
        // count unchanged.
        recommend.onTabClick();
        Screens.waitFor(() -> "没有更多内容啦~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("没有更多内容啦~", ShadowToast.getTextOfLatestToast());
        assertEquals(shown + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void cardShowsTheLikesAndCommentsOfItsStory() throws Exception {
        String texts = Screens.texts(card(fragment(main(), RecommendFragment.class), "Story in a topic"));
        assertTrue(texts, texts.contains("2 喜欢 · 1评论"));
    }

    @Test
    public void anonymousStoryCardShowsNoAuthor() throws Exception {
        // Reads the nickname from the server's stored article, since the card itself must not show
        // it.
        JsonObject author = server.articles.get(anonymous.get("id").getAsLong()).getAsJsonObject("userInfo");
        String texts = Screens.texts(card(fragment(main(), RecommendFragment.class), "Anonymous story"));
        assertFalse(texts, texts.contains(author.get("nickName").getAsString()));
    }

    @Test
    public void recommendShowsTheRunningInlineAdAndOpensIt() throws Exception {
        MainActivity main = main();
        RecommendFragment recommend = fragment(main, RecommendFragment.class);
        waitFor(recommend, "Plain story");
        RecyclerView list = recommend.getView().findViewById(R.id.recycler_view);
        java.util.List<View> ads = new java.util.ArrayList<>();
        // Counts as an ad every laid-out card that has an iv_banner; the expired ad must not be
        // among them.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.iv_banner) != null) {
                ads.add(list.getChildAt(i));
            }
        }
        assertEquals(1, ads.size());
        ads.get(0).performClick();
        Intent next = null;
        // Polls up to 30 rounds for the activity the ad click starts.
        for (int i = 0; i < 30 && next == null; i++) {
            Screens.idle();
            next = shadowOf(main).getNextStartedActivity();
        }
        // Expected data is the jump URL followed by "&adId=" and the ad id.
        assertEquals(inlineAd.get("jumpUrl").getAsString() + "&adId=" + inlineAd.get("id").getAsString(), String.valueOf(next.getData()));
    }

    @Test
    public void newestShowsStoriesAndItsBanner() throws Exception {
        MainActivity main = main();
        // Switches the home tab by clicking the view showing "最新".
        click(main.getWindow().getDecorView(), "最新");
        NewestFragment newest = fragment(main, NewestFragment.class);
        assertTrue(waitFor(newest, "Plain story").contains("Plain story"));
        // The banner shows because of the running home_new ad.
        assertEquals(View.VISIBLE, newest.getView().findViewById(R.id.view_banner).getVisibility());
    }

    @Test
    public void followingFeedLoggedOutLeadsToLogin() throws Exception {
        MainActivity main = main();
        click(main.getWindow().getDecorView(), "关注");
        FollowFeedFragment follow = fragment(main, FollowFeedFragment.class);
        assertTrue(waitFor(follow, "去登录").contains("登录后关注人的动态会出现在这里哦"));
        click(follow.getView(), "去登录");
        // Takes the first activity started after the click; its class name must contain "Login".
        Intent login = shadowOf(main).getNextStartedActivity();
        assertNotNull(login);
        assertTrue(login.getComponent().getClassName(), login.getComponent().getClassName().contains("Login"));
    }

    @Test
    public void cardOpensItsStory() throws Exception {
        MainActivity main = main();
        card(fragment(main, RecommendFragment.class), "Plain story").performClick();
        Intent next = null;
        // Keeps polling past any started intent that lacks extra_article_id, up to 30 rounds.
        for (int i = 0; i < 30 && (next == null || !next.hasExtra("extra_article_id")); i++) {
            Screens.idle();
            next = shadowOf(main).getNextStartedActivity();
        }
        // A missing extra reads as 0 and fails against the real id.
        assertEquals(story.get("id").getAsLong(), next.getLongExtra("extra_article_id", 0));
    }

    @Test
    public void hideRemovesTheCardForGood() throws Exception {
        RecommendFragment recommend = fragment(main(), RecommendFragment.class);
        // The card's menu icon opens a dialog with the hide and report options.
        card(recommend, "Story to hide").findViewById(R.id.iv_menu).performClick();
        Screens.idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "屏蔽");
        // Polls up to 20 rounds until the card is gone from the view.
        for (int i = 0; i < 20 && Screens.texts(recommend.getView()).contains("Story to hide"); i++) {
            Screens.idle();
        }
        assertFalse(Screens.texts(recommend.getView()).contains("Story to hide"));
        // Exactly one ban, which holds only while no other test hides a story on the shared
        // server.
        assertEquals(1, server.bans.size());
        recommend.onTabClick();
        // After a refresh the story must still be absent; waitFor gives up after its 60 rounds and
        // returns texts without it.
        assertFalse(waitFor(recommend, "Story to hide").contains("Story to hide"));
    }

    @Test
    public void reportSendsTheChosenReason() throws Exception {
        RecommendFragment recommend = fragment(main(), RecommendFragment.class);
        card(recommend, "Story to report").findViewById(R.id.iv_menu).performClick();
        Screens.idle();
        // Choosing "举报" opens a second dialog whose lv_content lists the reasons.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报");
        Dialog report = ShadowDialog.getLatestDialog();
        ListView reasons = report.findViewById(R.id.lv_content);
        // Reads the first reason before clicking it, so the check does not depend on the reason
        // wording.
        String reason = (String) reasons.getItemAtPosition(0);
        shadowOf(reasons).performItemClick(0);
        // Waits up to 20 rounds for the server to record a report.
        for (int i = 0; i < 20 && server.reports.isEmpty(); i++) {
            Screens.idle();
        }
        assertEquals(reason, server.reports.get(0).get("reportReason").getAsString());
    }

    @Test
    public void topicListShowsTheTopics() throws Exception {
        TagListActivity list = Robolectric.buildActivity(TagListActivity.class).setup().get();
        assertTrue(Screens.waitForText(list, "#Night walks").contains("#Night walks"));
    }

    @Test
    public void topicPageShowsItsStories() throws Exception {
        // The topic page takes its topic from a HashTagInfo of id and name under extra_tag_info.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TagDetailActivity.class)
                .putExtra("extra_tag_info", new HashTagInfo(topic.get("id").getAsLong(), "Night walks"));
        TagDetailActivity page = Robolectric.buildActivity(TagDetailActivity.class, open).setup().get();
        String texts = Screens.waitForText(page, "Story in a topic");
        // The description and a topic story show, while a story outside the topic does not.
        assertTrue(texts, texts.contains("Walks after dark") && texts.contains("Story in a topic") && !texts.contains("Plain story"));
        // its stories have two authors
        assertTrue(texts, texts.contains("2 人发布了动态"));
        // the hot list (the first) puts the story with the most likes first, the newest list the latest
        assertTrue(texts, texts.indexOf("Story in a topic") < texts.indexOf("Later story in a topic"));
        // the switch to the newest list takes only when the page is not loading
        CustomSwitch hotOrNew = page.findViewById(R.id.s_hot_latest);
        // Remembers the switch state so the click must flip it.
        boolean hot = hotOrNew.isChecked();
        hotOrNew.performClick();
        assertTrue(hot != hotOrNew.isChecked() && Screens.waitForText(page, "Story in a topic").contains("Story in a topic"));
        // Reuses the texts read before the switch, where the liked story comes first, then polls
        // up to 50 rounds until the later story moves ahead.
        for (int i = 0; i < 50 && !(texts.indexOf("Later story in a topic") < texts.indexOf("Story in a topic")); i++) {
            Screens.idle();
            texts = Screens.texts(page);
        }
        assertTrue(texts, texts.indexOf("Later story in a topic") < texts.indexOf("Story in a topic"));
    }

    @Test
    public void anActivityTopicsTopSwitchTakes() throws Exception {
        // A topic with no image, marked as an activity topic, whose page holds the switch with id
        // s_hot_latest_at_top.
        JsonObject run = Feeds.addTag(server, "Night run", "", "Run after dark");
        run.addProperty("isActivity", 1);
        publish(TestBackend.client("13800000067"), "Ten laps", run.get("id").getAsString());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TagDetailActivity.class)
                .putExtra("extra_tag_info", new HashTagInfo(run.get("id").getAsLong(), "Night run"));
        TagDetailActivity page = Robolectric.buildActivity(TagDetailActivity.class, open).setup().get();
        String texts = Screens.waitForText(page, "Ten laps");
        CustomSwitch top = page.findViewById(R.id.s_hot_latest_at_top);
        // The state before the click; after one click and an idle it must differ.
        boolean hot = top.isChecked();
        top.performClick();
        Screens.idle();
        assertTrue(texts, texts.contains("Ten laps") && hot != top.isChecked());
    }
}
