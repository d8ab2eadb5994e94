/*
 * Checks older screens against the shared test backend: the debug panel and its sub-screens, the
 * list of likes on the app user's voice posts, a voice post opened by a deep link, and the barrage
 * layout. The class seed registers two accounts, has the other account like the app user's post,
 * has it publish a second post, and keeps the users and post ids in static fields the tests read.
 * Tests log in as the app's user where needed, build each next screen from the intent the previous
 * one started, and run the looper while the backend answers. The barrage test needs no backend and
 * works on a bare layout.
 */
package com.draratro.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.hashtag.ShuoshuoDetailActivity;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.module.other.view.SettingActivity;
import com.weltezo.android.module.test.AudioRecorderTestActivity;
import com.weltezo.android.module.test.FragmentManagerActivity;
import com.weltezo.android.module.test.TestActivity;
import com.weltezo.android.polo.Barrage;
import com.weltezo.android.response.list.PublishLikeAndCommentLikeListActivity;
import com.weltezo.android.response.pojo.CommonReply;
import com.weltezo.android.widget.BarrageLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendClient;
import backend.BackendServer;

import static com.draratro.android.Screens.login;
import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs Q1 (the debug panel, behind its release gate), R2 (a voice post by its publishId) and R3 (likes on my voice posts). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp")
public class LegacyTest {
    private static JsonObject me;
    private static JsonObject other;
    private static BackendClient otherApp;
    /**
     * Post of the app's user that the other account likes; unliked is the other account's own
     * post, which the app's user likes in the detail test.
     */
    private static long liked;
    private static long unliked;

    @BeforeClass
    public static void seed() throws Exception {
        BackendServer server = TestBackend.get();
        // A client built with the app's secret and app key; register returns the user JSON that
        // login() takes.
        BackendClient mine = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        me = mine.register(server, "13800000171");
        liked = mine.call("POST", "/api/publish/v1/publish", "title", "Evening song")
                .getAsJsonObject("data").get("publishId").getAsLong();
        otherApp = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        other = otherApp.register(server, "13800000172");
        // likeStatus 1 records the like; the likes-list test expects it under "Evening song" with
        // the other user's nickname.
        otherApp.call("POST", "/api/publish/v1/like", "publishId", "" + liked, "likeStatus", "1");
        unliked = otherApp.call("POST", "/api/publish/v1/publish", "title", "Morning rain")
                .getAsJsonObject("data").get("publishId").getAsLong();
    }

    /** Lets half a second pass, as between a user's taps (clicks are debounced on the wall clock). */
    private static void click(View v) throws Exception {
        // Half a second of real time clears the debounce; the six idle passes then let chained
        // main-looper work settle before the tap.
        Thread.sleep(500);
        for (int i = 0; i < 6; i++) {
            Screens.idle();
        }
        v.performClick();
        Screens.idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent next) throws Exception {
        // Builds whichever activity class the intent names; T only has to match at the caller,
        // where a mismatch fails with a ClassCastException.
        return (T) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    @Test
    public void debugPanelOpensWithItsEntriesWhileSettingsKeepItsEntryHidden() throws Exception {
        login(me);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The settings screen keeps the debug entry GONE, yet the panel opens directly below, so
        // the gate hides only the entry.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_debug).getVisibility());

        TestActivity panel = open(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
        String entries = Screens.texts(panel);
        // The whole panel text is the failure message, so a missing entry shows what was listed.
        assertTrue(entries, entries.contains("fans_list") && entries.contains("btn_fragment_manager") && entries.contains("audio_record"));

        click(panel.findViewById(R.id.btn_fragment_manager));
        // The panel's button starts the fragment-manager screen; it is built from that very
        // intent.
        FragmentManagerActivity stack = open(shadowOf(panel).getNextStartedActivity());
        click(stack.findViewById(R.id.btn_new_fragment));
        // A new fragment must report itself as fragment 1.
        waitFor(stack, "This is fragment 1");

        click(panel.findViewById(R.id.audio_record));
        AudioRecorderTestActivity recorder = open(shadowOf(panel).getNextStartedActivity());
        // The recorder screen must show a path ending in .wav.
        waitFor(recorder, ".wav");
    }

    @Test
    public void likesOnMyVoicePostsListWhoLikedWhichAndOpenThePost() throws Exception {
        login(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishLikeAndCommentLikeListActivity.class)
                .putExtra(PublishLikeAndCommentLikeListActivity.EXTRA_REPLY_TYPE, CommonReply.Type.PUBLISH_LIKE);
        Activity list = Robolectric.buildActivity(PublishLikeAndCommentLikeListActivity.class, intent).setup().get();
        // The list must name the seeded liked post and, next, the liker's nickname.
        waitFor(list, "关心了你的说说「Evening song」");
        assertTrue(Screens.texts(list).contains(other.get("nickName").getAsString()));

        // The first row of the list must open the post's detail screen.
        click(((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0));
        assertEquals(ShuoshuoDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void voicePostOpensByItsPublishIdAndTakesALike() throws Exception {
        login(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShuoshuoDetailActivity.class)
                .setData(Uri.parse("draratro://publish?publishId=" + unliked));
        ShuoshuoDetailActivity detail = Robolectric.buildActivity(ShuoshuoDetailActivity.class, intent).setup().get();
        waitFor(detail, "Morning rain");
        // The author line prefixes the nickname with a full-width ＠ and a space.
        assertTrue(Screens.texts(detail).contains("＠ " + other.get("nickName").getAsString()));

        click(detail.findViewById(R.id.iv_like));
        JsonObject likes = null;
        // As the other account, polls its like list up to 60 times until an entry appears; the
        // first entry must then be the app's user.
        for (int i = 0; i < 60 && (likes == null || likes.getAsJsonArray("list").size() == 0); i++) {
            Screens.idle();
            likes = otherApp.call("GET", "/api/reply/v1/publishLikeList", "page", "1", "size", "20").getAsJsonObject("data");
        }
        assertEquals(me.get("userId").getAsLong(), likes.getAsJsonArray("list").get(0).getAsJsonObject()
                .getAsJsonObject("user").get("userId").getAsLong());
    }

    /**
     * The barrage layout of a voice post (no call of the stand-in makes barrages): the last barrage
     * shows stacked in the middle, and the next one takes its place.
     */
    @Test
    public void aBarrageAfterAStackedMiddleOneTakesItsPlace() throws Exception {
        BarrageLayout layout = new BarrageLayout(RuntimeEnvironment.getApplication());
        // Gives the parentless layout a 1080 by 800 area so barrages can be placed.
        layout.layout(0, 0, 1080, 800);
        layout.addBarrage(barrage("The last one"), true);
        // Added with false after one added with true, it must replace the first, so only "My
        // reply" stays in the layout's text.
        layout.addBarrage(barrage("My reply"), false);
        String texts = Screens.texts(layout);
        assertTrue(texts, texts.contains("My reply") && !texts.contains("The last one"));
    }

    /**
     * Text barrage with contentType 1 and a 3000 ms showDuration; other fields keep their
     * defaults.
     */
    private static Barrage barrage(String text) {
        Barrage barrage = new Barrage();
        barrage.contentType = 1;
        barrage.text = text;
        barrage.showDuration = 3000L;
        return barrage;
    }
}
