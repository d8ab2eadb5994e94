/*
 * Robolectric tests open the share panel from a vote's page and a story's page and tap a platform
 * in it. For WeChat they check the short link in the sent intent, the server's share count and the
 * SUCCESS ShareEvent; for a platform without its app they check the toast, an ERROR event and that
 * no short link was created. seed publishes the one vote the vote tests use, and onShare collects
 * events only while a test has registered the instance on EventBus.
 */
package com.draratro.android;

import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.module.vote.view.VoteDetailFragment;
import com.draratro.android.slidelist.DetailListActivity;
import com.google.gson.JsonObject;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.polo.event.ShareEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job M1: sharing a vote from its page through the share panel, with the short link from the
 * server, WeChat's answer, the share count and the ShareEvent; a story shared under its link; a
 * missing app is named.
 */
@RunWith(RobolectricTestRunner.class)
// the WeChat SDK's classes carry no stack map frames, which instrumenting adds
@org.robolectric.annotation.Config(qualifiers = "h4000dp", instrumentedPackages = "com.tencent.mm.opensdk")
public class ShareTest {
    private static BackendServer server;
    private static JsonObject vote;
    private final List<ShareEvent> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        // A vote with two text options and no tags; its data holds the id and the shareUrl the
        // WeChat test expects.
        vote = TestBackend.client("13800000301").call("POST", "/draratro/vote/v1/publish", "title", "Rain or shine",
                "optionList", "[{\"type\":2,\"content\":\"Rain\"},{\"type\":2,\"content\":\"Shine\"}]", "tagIds", "")
                .getAsJsonObject("data");
    }

    @After
    public void unregister() {
        // Not every test registers, and each test runs on a fresh instance, so a leftover
        // registration would keep feeding an old list.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onShare(ShareEvent event) {
        events.add(event);
    }

    /** The link a message to WeChat carries, resolved through the server's short links. */
    private static String sharedLink(Intent sent) {
        String link = sent.getStringExtra("_wxwebpageobject_webpageUrl");
        assertTrue(link, link.startsWith(server.url() + "s?c="));
        return server.shortLinks.get(link.substring(link.indexOf("c=") + 2));
    }

    /** Taps a platform of the share panel. */
    private static void tapPlatform(ShareActivity share, String name) throws Exception {
        RecyclerView platforms = share.findViewById(R.id.recycler_view);
        // Measuring and laying the list out at 2000 by 400 lets RecyclerView create its item views
        // so they can be searched.
        platforms.measure(0, 0);
        platforms.layout(0, 0, 2000, 400);
        for (int i = 0; i < platforms.getChildCount(); i++) {
            // Every item whose views show the name is clicked.
            if (Screens.find(platforms.getChildAt(i), name) != null) {
                platforms.getChildAt(i).performClick();
            }
        }
        Screens.idle();
    }

    /** Opens the share panel from the vote page's share button. */
    private static ShareActivity shareTheVote() throws Exception {
        long voteId = vote.get("id").getAsLong();
        DetailListActivity detail = Robolectric.buildActivity(DetailListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://vote?id=" + voteId))).setup().get();
        // Waits until the vote's title shows before looking for its fragment.
        Screens.waitForText(detail, "Rain or shine");
        Thread.sleep(300);
        VoteDetailFragment page = null;
        // The vote page is a child fragment of a top-level one; the last resumed
        // VoteDetailFragment is kept, and at least one must be found since page is dereferenced
        // below.
        for (androidx.fragment.app.Fragment host : detail.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments()) {
                page = f instanceof VoteDetailFragment && f.isResumed() ? (VoteDetailFragment) f : page;
            }
        }
        page.getFooterView().findViewById(R.id.tv_share).performClick();
        // The share button starts ShareActivity; its intent is taken from the vote screen's shadow
        // and built by hand.
        Intent open = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(ShareActivity.class, open).setup().get();
    }

    @Test
    public void shareAVoteToWeChat() throws Exception {
        WeChat.install();
        EventBus.getDefault().register(this);
        long voteId = vote.get("id").getAsLong();
        ShareActivity share = shareTheVote();
        assertTrue(Screens.texts(share).contains(share.getString(R.string.platform_wechat_moment)));
        tapPlatform(share, share.getString(R.string.platform_wechat));
        Intent sent = WeChat.sent();
        // The short link must lead to the vote's own shareUrl.
        assertEquals(vote.get("shareUrl").getAsString(), sharedLink(sent));
        WeChat.replies(sent);
        // Votes are counted under bizType 11, so the key is "11:" plus the vote id.
        waitFor(() -> server.shares.containsKey("11:" + voteId));
        assertEquals(Integer.valueOf(1), server.shares.get("11:" + voteId));
        assertTrue(events.stream().anyMatch(e -> e.result == ShareEvent.Result.SUCCESS && e.bizType == 11 && e.bizId == voteId));
        assertTrue(share.isFinishing());
    }

    @Test
    public void shareAStoryUnderItsLink() throws Exception {
        WeChat.install();
        JsonObject story = TestBackend.client("13800000302").call("POST", "/draratro/article/v1/publish", "title", "A walk in the rain",
                "content", "<p>Wet.</p>", "tagIds", "", "isAnonymous", "0").getAsJsonObject("data");
        ArticleActivity page = StoryTest.open(story.get("id").getAsLong());
        Thread.sleep(300);
        page.findViewById(R.id.tv_share).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        tapPlatform(share, share.getString(R.string.platform_wechat));
        // the panel shortens the story's own link for WeChat
        waitFor(() -> server.shortLinks.containsValue(story.get("shareUrl").getAsString()));
        assertTrue(story.get("shareUrl").getAsString(), server.shortLinks.containsValue(story.get("shareUrl").getAsString()));
    }

    @Test
    public void aMissingAppIsNamedAndNothingIsCounted() throws Exception {
        EventBus.getDefault().register(this);
        ShareActivity share = shareTheVote();
        // The count before the tap; it must stay the same, so no short link is made for the
        // missing app.
        int links = server.shortLinks.size();
        // QQ's tile is tapped; the expected toast says the app is not installed.
        tapPlatform(share, share.getString(R.string.platform_qq));
        assertEquals(share.getString(R.string.social_app_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(events.stream().anyMatch(e -> e.result == ShareEvent.Result.ERROR && e.bizType == 11));
        assertEquals(links, server.shortLinks.size());
    }
}
