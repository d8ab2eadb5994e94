/*
 * Covers the notice centre: its list, a reply sent from a notice, the interaction, system and like
 * sub-lists, and the unread badge on the main screen's bell. The class seed gives the app's user
 * one story that another account comments on, likes and follows, plus a system notice; a second
 * user, badged, gets one follow and one notice for the badge test. Tests log in, build a screen,
 * wait for seeded text, then click through a helper that returns the next intent from the
 * application's started-activity queue, and open builds whatever activity that intent names.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.notification.view.LikeListActivity;
import com.draratro.android.notification.view.NotificationListActivity;
import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendClient;
import backend.BackendServer;
import backend.Notices;

import static com.draratro.android.Screens.login;
import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J1–J5: the notice centre, its interaction, system and like lists, and the bell's unread badge. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp")
public class NoticeTest {
    private static JsonObject me;
    private static JsonObject badged;
    private static long storyId;

    @BeforeClass
    public static void seed() throws Exception {
        BackendServer server = TestBackend.get();
        BackendClient mine = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        me = mine.register(server, "13800000141");
        // Story id; the comment notice and the like list must lead back to it through
        // EXTRA_ARTICLE_ID.
        storyId = mine.call("POST", "/draratro/article/v1/publish", "title", "My story", "content", "<p>Mine.</p>",
                "tagIds", "", "isAnonymous", "0").getAsJsonObject("data").get("id").getAsLong();
        BackendClient other = TestBackend.client("13800000143");
        // Comments straight on the story, with the story id as bizId and toCommentId 0; "Nice
        // story" is the text notices() waits for.
        other.call("POST", "/draratro/comment/v1/publish", "bizType", "7", "bizId", "" + storyId, "content", "Nice story", "toCommentId", "0");
        other.call("POST", "/draratro/article/v1/like", "articleId", "" + storyId, "likeStatus", "1");
        // Follows the app's user, which gives the follow entry the interaction list must show.
        other.call("POST", "/draratro/user/follow/v1/", "bizId", me.get("userId").getAsString(), "bizType", "3", "followStatus", "1");
        Notices.add(server, me.get("userId").getAsLong(), "normal", 0, null, "content", "Welcome to the notices");
        // The badged user gets exactly one follow and one notice below; the badge test expects the
        // count "2" from these two.
        badged = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000144");
        other.call("POST", "/draratro/user/follow/v1/", "bizId", badged.get("userId").getAsString(), "bizType", "3", "followStatus", "1");
        Notices.add(server, badged.get("userId").getAsLong(), "normal", 0, null, "content", "Hello");
    }

    /** Clicks the view showing the text, or its nearest clickable parent, and returns what it started. */
    private static Intent click(Activity a, String text) throws Exception {
        // Real time passes first so the tap is not dropped as too close to an earlier one.
        Thread.sleep(300);
        Screens.click(a.getWindow().getDecorView(), text);
        Intent next = null;
        // Up to 30 idle passes reading the application's queue; null comes back when nothing
        // started.
        for (int i = 0; i < 30 && next == null; i++) {
            Screens.idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    private static Activity notices() throws Exception {
        login(me);
        // Waits for the seeded comment so the list is loaded before the caller clicks.
        Activity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        waitFor(list, "Nice story");
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent next) throws Exception {
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    @Test
    public void bellShowsTheUnreadCount() throws Exception {
        login(badged);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = main.findViewById(R.id.tv_notification_badge);
        // Polls up to 60 passes for the badge to show; the visibility assert below then fails
        // plainly if it never did.
        for (int i = 0; i < 60 && badge.getVisibility() != View.VISIBLE; i++) {
            Screens.idle();
        }
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void bellOpensCommentNoticesAndANoticeOpensItsStory() throws Exception {
        login(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(300);
        // The bell entry must start the notice list, checked by class name below.
        main.findViewById(R.id.fl_main_notification_entry).performClick();
        Intent next = null;
        for (int i = 0; i < 30 && next == null; i++) {
            Screens.idle();
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(NotificationListActivity.class.getName(), next.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(NotificationListActivity.class, next).setup().get();
        waitFor(list, "Nice story");
        // Clicking the comment notice must start a screen carrying the story's id.
        assertEquals(storyId, click(list, "Nice story").getLongExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
    }

    @Test
    public void aReplyFromTheNoticesGoesUnderTheStory() throws Exception {
        Activity list = notices();
        Thread.sleep(300);
        // The reply button of the first notice found opens a comment dialog, taken as the latest
        // dialog.
        list.findViewById(R.id.btn_reply).performClick();
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_comment)).setText("Thank you");
        dialog.findViewById(R.id.btn_publish).performClick();
        BackendServer server = TestBackend.get();
        // Waits on the server until a notice holds the reply text; its entityId and the stored
        // comment under its noticeId must both point at the story.
        waitFor(() -> server.notices.stream().anyMatch(n -> n.has("content") && "Thank you".equals(n.get("content").getAsString())));
        JsonObject notice = server.notices.stream().filter(n -> n.has("content") && "Thank you".equals(n.get("content").getAsString())).findFirst().get();
        assertEquals(storyId, notice.get("entityId").getAsLong());
        assertEquals(storyId, server.comments.get(notice.get("noticeId").getAsLong()).get("bizId").getAsLong());
    }

    @Test
    public void interactionNoticesShowLikesAndFollows() throws Exception {
        // Opens the sub-list behind the "互动通知" entry of the notice list; it must show both the
        // like and the follow.
        Activity interact = open(click(notices(), "互动通知"));
        waitFor(interact, "喜欢你的故事");
        waitFor(interact, "关注了你");
    }

    @Test
    public void likesReceivedListTheLikeAndOpenTheStory() throws Exception {
        login(me);
        // Likes received open directly, without going through the notice list.
        Activity likes = Robolectric.buildActivity(LikeListActivity.class).setup().get();
        waitFor(likes, "喜欢你的故事");
        // Clicking the like entry must open the liked story by its id.
        assertEquals(storyId, click(likes, "喜欢你的故事").getLongExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
    }

    @Test
    public void systemNoticesShowTheirText() throws Exception {
        // The "系统通知" entry must list the seeded system notice.
        Activity normal = open(click(notices(), "系统通知"));
        waitFor(normal, "Welcome to the notices");
    }
}
