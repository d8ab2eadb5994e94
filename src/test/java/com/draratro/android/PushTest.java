/*
 * Robolectric tests of push delivery and of routing when a notification is tapped. seed sets the
 * device brand and registers three users through backend clients: the app's user, a stranger, and
 * "other", who comments and likes to cause pushes. login binds the app to a user and polls the
 * server's device list until the install's alias equals that user id. notification polls the
 * notification manager for an exact text, and vendorClick feeds a body to
 * ThirdPartyPushWakeupActivity and returns the activity it starts. The server's users, queued
 * pushes and device list persist across tests, and only the first device is read.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.utils.GsonHolder;
import com.google.gson.JsonObject;
import com.taobao.agoo.TaobaoRegister;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.ut.mini.UTAnalytics;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.notify.ThirdPartyPushWakeupActivity;
import com.weltezo.android.message.service.MainProcessService;
import com.weltezo.android.message.view.ChatActivity;
import com.weltezo.android.polo.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import backend.BackendClient;
import backend.BackendServer;
import backend.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs L1–L4: push registration, a push while the app runs, a vendor-channel push opened, LinkActivity routing. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Shared and seeded once; pushes queued by one test can still wait on the server in the next.
     */
    private static BackendServer server;
    private static JsonObject me;
    private static JsonObject stranger;
    private static long storyId;
    private static long strangerStoryId;
    private static BackendClient other;
    private static JsonObject otherUser;

    @BeforeClass
    public static void seed() throws Exception {
        // the phone the app starts on: the Xiaomi vendor channel
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        server = TestBackend.get();
        // Each BackendClient is a separate session, so the three users act independently of the
        // app.
        BackendClient mine = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        me = mine.register(server, "13800000161");
        // The app user's story, which the comments in later tests target.
        storyId = publish(mine, "My pushed story");
        BackendClient theirs = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        stranger = theirs.register(server, "13800000162");
        strangerStoryId = publish(theirs, "A stranger's story");
        // "other" causes the pushes: its comments go to my story and its like goes to the
        // stranger's story.
        other = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        otherUser = other.register(server, "13800000163");
    }

    private static long publish(BackendClient client, String title) throws Exception {
        // Publishes straight through the API with no tags and isAnonymous 0, and returns data.id
        // of the new story.
        return client.call("POST", "/draratro/article/v1/publish", "title", title, "content", "<p>Text.</p>",
                "tagIds", "", "isAnonymous", "0").getAsJsonObject("data").get("id").getAsLong();
    }

    private static JsonObject device() {
        // Only the first registered device is read, or null before the app has registered one.
        List<JsonObject> devices = Push.devices(server);
        return devices.isEmpty() ? null : devices.get(0);
    }

    /** Logs in as the user, as the login screen does, until the server has the install under the user's alias. */
    private static void login(JsonObject user) throws Exception {
        UserManager.getInstance().login(GsonHolder.GSON.fromJson(user, User.class));
        // Up to 100 idle rounds; it returns after that even when the alias never matched, leaving
        // the check to the caller's assertions.
        for (int i = 0; i < 100 && (device() == null || !user.get("userId").getAsString().equals(alias())); i++) {
            Screens.idle();
        }
    }

    private static String alias() {
        // A JSON null alias means no user is bound to the install, as after a logout, and gives
        // null.
        return device().get("alias").isJsonNull() ? null : device().get("alias").getAsString();
    }

    private static void comment(String text) throws Exception {
        // Comments on my story as "other", with bizType 7 and the story id as bizId, which queues
        // a push to me.
        other.call("POST", "/draratro/comment/v1/publish", "bizType", "7", "bizId", "" + storyId, "content", text, "toCommentId", "0");
    }

    /** The posted notification whose text is the given one, after waiting for it. */
    private static Notification notification(String text) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 50 idle rounds, matching EXTRA_TEXT exactly; it returns null if no notification
        // with that text appears.
        for (int i = 0; i < 50; i++) {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return n;
                }
            }
            Screens.idle();
        }
        return null;
    }

    private static Intent started(Activity activity) throws Exception {
        Intent next = null;
        // Up to 20 idle rounds for the activity to start; null if none did.
        for (int i = 0; i < 20 && next == null; i++) {
            Screens.idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static Intent vendorClick(String body) throws Exception {
        Intent click = new Intent(RuntimeEnvironment.getApplication(), ThirdPartyPushWakeupActivity.class).putExtra("body", body);
        ThirdPartyPushWakeupActivity wakeup = Robolectric.buildActivity(ThirdPartyPushWakeupActivity.class, click).setup().get();
        Intent next = started(wakeup);
        // The wakeup screen must finish itself once it has routed the click.
        assertTrue(wakeup.isFinishing());
        return next;
    }

    @Test
    public void startAndLoginRegisterTheInstallForPush() throws Exception {
        // Waits until the install is registered and has at least one vendor entry.
        for (int i = 0; i < 50 && (device() == null || device().getAsJsonArray("vendors").size() == 0); i++) {
            Screens.idle();
        }
        assertEquals(AppKeys.appKey, device().get("appKey").getAsString());
        // The vendor channel name is the lowercase brand set in seed.
        assertEquals("xiaomi", device().getAsJsonArray("vendors").get(0).getAsJsonObject().get("vendor").getAsString());
        login(me);
        assertEquals(me.get("userId").getAsString(), alias());
    }

    @Test
    public void aPushWhileTheAppRunsPostsANotificationAndRefreshesNotices() throws Exception {
        login(me);
        comment("Pushed while running");
        Notification shown = notification("Pushed while running");
        assertNotNull(shown);
        assertEquals(otherUser.get("nickName").getAsString(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The notification's content intent opens LinkActivity, which does the routing.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LinkActivity.class.getName(), tap.getComponent().getClassName());
        boolean refreshed = false;
        // Drains every started service; one start of MainProcessService with the
        // comment-notification action is enough.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            refreshed |= MainProcessService.class.getName().equals(service.getComponent().getClassName())
                    && "weltezo.action.RECEIVE_COMMENT_NOTIFICATION".equals(service.getAction());
        }
        assertTrue(refreshed);
    }

    @Test
    public void tappingThePushedNotificationOpensTheStoryAtTheComment() throws Exception {
        login(me);
        comment("Tap me");
        Intent tap = shadowOf(notification("Tap me").contentIntent).getSavedIntent();
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class, tap).setup().get();
        Intent next = started(link);
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(storyId, next.getLongExtra("extra_article_id", 0));
        // A positive jump id means the story opens scrolled to the comment.
        assertTrue(next.getLongExtra("extra_jump_comment_id", 0) > 0);
        boolean clickSent = false;
        // One msg_click hit carrying the tapped message's id is enough.
        for (Map<String, String> hit : UTAnalytics.getInstance().getDefaultTracker().getHits()) {
            clickSent |= "msg_click".equals(hit.get("_event")) && tap.getStringExtra(LinkActivity.EXTRA_MSG_ID).equals(hit.get("qe_msg_id"));
        }
        assertTrue(clickSent);
    }

    @Test
    public void aVendorChannelPushOpensItsStory() throws Exception {
        // The stranger's device is not the app's, so the push only waits in the server's queue;
        // the newest one is used as the vendor body.
        other.call("POST", "/draratro/article/v1/like", "articleId", "" + strangerStoryId, "likeStatus", "1");
        List<JsonObject> waiting = Push.queued(server, stranger.get("userId").getAsLong());
        Intent next = vendorClick(waiting.get(waiting.size() - 1).toString());
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(strangerStoryId, next.getLongExtra("extra_article_id", 0));
    }

    @Test
    public void aPushGoesOnlyToTheInstallOfItsUser() throws Exception {
        login(me);
        other.call("POST", "/draratro/comment/v1/publish", "bizType", "7", "bizId", "" + strangerStoryId, "content", "Not for me", "toCommentId", "0");
        // A push for the stranger never shows on my install, though the server still queued it for
        // the stranger.
        assertNull(notification("Not for me"));
        assertTrue(Push.queued(server, stranger.get("userId").getAsLong()).stream().anyMatch(p -> p.get("text").getAsString().equals("Not for me")));
        // logged out, my pushes wait on the server until I log in again
        UserManager.getInstance().logout();
        // Waits until the server shows the install with no alias.
        for (int i = 0; i < 50 && alias() != null; i++) {
            Screens.idle();
        }
        comment("While logged out");
        assertNull(notification("While logged out"));
        login(me);
        assertNotNull(notification("While logged out"));
    }

    @Test
    public void vendorClicksOfChatOrMalformedPushes() throws Exception {
        // a chat push opens the chat with its last message's receiver, over the main screen
        String chat = "{\"exts\":{\"type\":1,\"body\":\"{\\\"body\\\":{\\\"msgList\\\":[{\\\"chatType\\\":1,\\\"receiver\\\":"
                + stranger.get("userId").getAsString() + "}]}}\"}}";
        Intent next = vendorClick(chat);
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        ChatSessionMinimal session = next.getParcelableExtra(ChatActivity.EXTRA_CHAT_SESSION);
        assertEquals(stranger.get("userId").getAsLong(), session.receiver);
        // a body that is no push message opens the main screen; received while running, it shows nothing
        assertEquals(MainActivity.class.getName(), vendorClick("{not json").getComponent().getClassName());
        login(me);
        // deliver accepts the message, yet with no exts it posts no notification.
        assertTrue(TaobaoRegister.deliver(device().get("deviceToken").getAsString(), "{\"title\":\"Broken\",\"text\":\"no exts\"}"));
        assertNull(notification("no exts"));
    }
}
