/*
 * Robolectric tests that drive the story editor end to end against one shared test backend. Each
 * test logs in, opens the editor through the main screen's "+" dialog and plays the editor page's
 * bridge calls (loadDraft, saveDraft, chooseImage, addTags) before tapping publish. It then polls
 * the backend's article map for the result. The server and two topics are seeded once for the
 * class, and the tap clock is reset before each test. The failure tests start and then stop the
 * object store so uploads cannot succeed, and they restart it in finally so later tests can
 * upload. The helpers read the app's answers by cutting JSON out of the last script the app ran in
 * a WebView, at fixed string offsets.
 */
package com.draratro.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.edit.draft.ArticleCacheFiles;
import com.draratro.android.edit.draft.ArticleDraftManager;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.view.ArticleEditActivity;
import com.draratro.android.edit.view.AudioArticleActivity;
import com.draratro.android.module.user.view.UserArticleListFragment;
import com.draratro.android.module.vote.view.VoteEditActivity;
import com.draratro.android.question.view.QuestionEditActivity;
import com.draratro.android.utils.GsonHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.LaunchTaskManager;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.notification.DialogFragmentActivity;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.PreferenceUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import backend.BackendClient;
import backend.BackendServer;
import backend.Feeds;
import backend.Publish;

import static com.draratro.android.Screens.find;
import static com.draratro.android.Screens.login;
import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs H1, H2, H4, H5, H6: writing and publishing a story. The test plays the editor page's side
 * of the JS bridge (no JavaScript runs here).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp", shadows = NumericAddressShadow.class)
public class PublishTest {
    /**
     * Shared by every test in the class and never reset, so users and articles from earlier tests
     * remain; each test therefore uses its own login number and its own story title.
     */
    private static BackendServer server;
    /**
     * The plain topic the tag picker test expects to find, compared by both its server id and its
     * name.
     */
    private static JsonObject topic;
    private static JsonObject activityTopic;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        // Feeds.addTag returns the tag's JSON including the id the server gave it; the tests read
        // that id back later.
        topic = Feeds.addTag(server, "Late trains", "", "Stories of late trains");
        activityTopic = Feeds.addTag(server, "Summer contest", "", "Write about your summer");
        // The activity entry reuses the activity topic's id, so a story tagged with that topic
        // matches it; promptText is the exact text the success alert test looks for in the dialog.
        JsonObject activity = new JsonObject();
        activity.add("id", activityTopic.get("id"));
        activity.addProperty("name", "Summer contest");
        activity.addProperty("promptText", "Your story joins the summer contest");
        JsonArray activities = new JsonArray();
        activities.add(activity);
        // Added under initConfig, so the config the server hands out carries the activity list for
        // every test in the class.
        server.initConfig.add("activityHashTagList", activities);
    }

    /**
     * Each test is a fresh app start, but the JVM keeps the app's statics while Robolectric's clock
     * starts again: the last accepted tap, kept in a static on the app's clock, is set back as a new
     * process would have it.
     */
    @Before
    public void freshTapClock() throws Exception {
        // The field is static, so null is passed as the target, and setLong is used because the
        // field holds a long timestamp.
        java.lang.reflect.Field last = com.au.vm.Binding.class.getDeclaredField("mLastClickTs");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    /** Taps "+" and an entry of its dialog; returns the screen that entry starts. */
    private static Intent entry(MainActivity main, int id) throws Exception {
        // The real-time sleeps keep this tap apart from the previous tap and from the dialog
        // entry's tap below.
        Thread.sleep(300);
        main.findViewById(R.id.btn_add).performClick();
        // Idling lets the dialog actually show, so getLatestDialog returns this dialog and not an
        // older one.
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Thread.sleep(300);
        dialog.findViewById(id).performClick();
        Screens.idle();
        // Returns null if the tapped entry started no activity; the callers build an activity from
        // the intent or compare its class name.
        return shadowOf(main).getNextStartedActivity();
    }

    private static ArticleEditActivity editor(MainActivity main) throws Exception {
        // The editor is built from the exact intent the "write story" entry started, so it
        // receives whatever extras the app put on it.
        return Robolectric.buildActivity(ArticleEditActivity.class, entry(main, R.id.write_story)).setup().get();
    }

    /** What the template's script does: window._dsbridge.call(name, {data, _cb}). */
    private static void page(Activity a, String name, String data) throws Exception {
        Screens.js((WebView) a.findViewById(R.id.wv_edit), name, data);
    }

    /** The last answer the app gave the page. */
    private static String answer(Activity a) {
        // The returned string is a whole script; callers cut JSON out of it between "cb(" and
        // ",true)".
        return Screens.script((WebView) a.findViewById(R.id.wv_edit));
    }

    /** The page asks for a picture; the picker returns one; returns the page's local path of it. */
    private static String choosePicture(ArticleEditActivity edit) throws Exception {
        // Both permissions are granted first so chooseImage goes straight to the picker; the
        // declined-permission test leaves them ungranted and gets a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A 40×30 PNG of a single colour is written to the cache dir; the upload test later
        // compares its bytes with what the server serves.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "train.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page(edit, "chooseImage", "{\"width\":0,\"height\":0}");
        // The picker intent is captured so receiveResult can hand it back a file Uri, as if the
        // user had picked the PNG.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> answer(edit).contains("localPath"));
        String s = answer(edit);
        // 13 is the length of "localPath":" (quote, nine letters, quote, colon, quote), so at
        // points at the first character of the path, and the path runs to the next quote.
        int at = s.indexOf("\"localPath\":\"") + 13;
        return s.substring(at, s.indexOf('"', at));
    }

    /** The page loads its draft and saves what the user typed into it. */
    private static void write(ArticleEditActivity edit, String title, String content, JsonObject tag) throws Exception {
        // The loadDraft answer carries the draftId that the saveDraft message below must name.
        page(edit, "loadDraft", "{}");
        String s = answer(edit);
        // The answer looks like ...cb({"data":{"draftId":7,...}},true); the text between "cb(" and
        // the last ",true)" is parsed, which would give 7 here.
        long draftId = GsonHolder.GSON.fromJson(s.substring(s.indexOf("cb(") + 3, s.lastIndexOf(",true)")), JsonObject.class)
                .getAsJsonObject("data").get("draftId").getAsLong();
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("content", content);
        JsonArray tags = new JsonArray();
        // A null tag leaves the tags array empty, which means a story with no topic.
        if (tag != null) {
            tags.add(tag);
        }
        data.add("tags", tags);
        JsonObject msg = new JsonObject();
        msg.addProperty("draftId", draftId);
        // data is sent as a JSON string inside msg, not as a nested object.
        msg.addProperty("data", data.toString());
        page(edit, "saveDraft", msg.toString());
    }

    /** Taps "publish" (it ignores a tap within 300 ms of the last). */
    private static void publish(ArticleEditActivity edit) throws Exception {
        Screens.idle();
        // After pending work has run, the main looper clock moves on 600 ms, twice the 300 ms
        // window, so this tap is not dropped as too close to the last accepted one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        edit.findViewById(R.id.tv_publish).performClick();
    }

    private static JsonObject story(String title) throws Exception {
        // Polls until an article with exactly this title reaches the shared server, then returns
        // the first match; titles are unique per test for that reason.
        waitFor(() -> server.articles.values().stream().anyMatch(a -> a.get("title").getAsString().equals(title)));
        return server.articles.values().stream().filter(a -> a.get("title").getAsString().equals(title)).findFirst().orElse(null);
    }

    @Test
    public void plusOpensEachEditor() throws Exception {
        // A new number for each test, because the server keeps its users across tests.
        login("13800000100");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each entry call opens the dialog again, and the sleeps inside it keep the four taps
        // apart.
        assertEquals(ArticleEditActivity.class.getName(), entry(main, R.id.write_story).getComponent().getClassName());
        assertEquals(AudioArticleActivity.class.getName(), entry(main, R.id.tell_article).getComponent().getClassName());
        assertEquals(QuestionEditActivity.class.getName(), entry(main, R.id.ask_question).getComponent().getClassName());
        assertEquals(VoteEditActivity.class.getName(), entry(main, R.id.vote).getComponent().getClassName());
    }

    @Test
    public void writeAStoryWithAPictureAndPublishIt() throws Exception {
        long me = login("13800000101");
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        String local = choosePicture(edit);
        // The img src is the local path the picker returned; the test expects publishing to
        // replace it with a served URL.
        write(edit, "The 8:15 was late", "<p>It always is.</p><img src=\"" + local + "\">", null);
        publish(edit);
        JsonObject story = story("The 8:15 was late");
        String content = story.get("content").getAsString();
        // Takes the first src value: it starts five characters after src=" and ends at the next
        // quote; this is the uploaded picture's address.
        String url = content.substring(content.indexOf("src=\"") + 5, content.indexOf('"', content.indexOf("src=\"") + 5));
        byte[] served;
        // The picture is fetched over a real connection from the test backend.
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        assertEquals(me, story.getAsJsonObject("userInfo").get("userId").getAsLong());
        // Equal bytes show the picture was uploaded and served byte for byte as it was picked.
        assertArrayEquals(Files.readAllBytes(new File(Uri.parse(local).getPath()).toPath()), served);
        // The editor finishes itself once the publish has gone out.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aStoryWithTheSamePictureTwiceIsPublished() throws Exception {
        login("13800000108");
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        String local = choosePicture(edit);
        write(edit, "Twice the view", "<p>A.</p><img src=\"" + local + "\"><p>B.</p><img src=\"" + local + "\">", null);
        publish(edit);
        JsonObject story = story("Twice the view");
        assertTrue("the story reached the server", story != null);
        String content = story.get("content").getAsString();
        // No local path may remain in the published content.
        assertFalse(content, content.contains(local));
        // split with limit -1 keeps empty trailing pieces, so the number of "/img/" occurrences is
        // the piece count minus one; for example "a/img/b/img/" gives 3 pieces, so 2 occurrences,
        // one for each copy of the picture.
        assertEquals(content, 2, content.split("/img/", -1).length - 1);
    }

    @Test
    public void aDeclinedStoragePermissionAnswersThePicturesRequest() throws Exception {
        login("13800000109");
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        page(edit, "chooseImage", "{\"width\":0,\"height\":0}");
        // The permissions were never granted, so chooseImage requested them; the test reads back
        // that request.
        ShadowActivity.PermissionsRequest request = shadowOf(edit).getLastRequestedPermission();
        // The user is shown declining every permission: an array of the same length filled with
        // PERMISSION_DENIED goes back with the same request code.
        int[] declined = new int[request.requestedPermissions.length];
        Arrays.fill(declined, PackageManager.PERMISSION_DENIED);
        edit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, declined);
        // The page gets an answer carrying code 1 rather than being left without one.
        waitFor(() -> answer(edit).contains("\"code\":1"));
        assertTrue(answer(edit), answer(edit).contains("\"code\":1"));
    }

    @Test
    public void anotherUsersProfileShowsNoRowOfMyPublish() throws Exception {
        // The other user is registered through a separate backend client, so the app's own login
        // is left untouched.
        long other = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000110").get("userId").getAsLong();
        login("13800000111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigator.openUserById(main, other);
        // Navigator started the profile from the main screen; the profile is built from that
        // intent.
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the profile shows the text made from the other user's id, so it has loaded
        // before the publish.
        Screens.waitForText(profile, "user" + other);
        ArticleEditActivity edit = editor(main);
        write(edit, "Platform nine", "<p>Still waiting.</p>", null);
        publish(edit);
        story("Platform nine");
        Screens.idle();
        // After the publish has reached the server and the looper has idled, the other user's open
        // profile still lacks the new title.
        assertFalse(Screens.texts(profile), Screens.texts(profile).contains("Platform nine"));
    }

    @Test
    public void aFailedUploadIsRetriedFromMyProfile() throws Exception {
        login("13800000102");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(300);
        // Opening the profile tab first creates the "tab_mine" fragment that retryOf searches.
        main.findViewById(R.id.rb_profile).performClick();
        Screens.idle();
        ArticleEditActivity edit = editor(main);
        String local = choosePicture(edit);
        write(edit, "Missed the connection", "<p>Ran for it.</p><img src=\"" + local + "\">", null);
        Publish.of(server).startOss(); // it starts on the first token asked for: stopped, it stays off
        Publish.of(server).stopOss();
        try {
            publish(edit);
            // the SDK tries six times within about 6 s before it gives up (longer on a busy machine)
            for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end && retryOf(main, "Missed the connection") == null; ) {
                Screens.idle();
            }
            // While the store was off, the story did not reach the server.
            assertTrue(server.articles.values().stream().noneMatch(a -> a.get("title").getAsString().equals("Missed the connection")));
        } finally {
            // The store is restarted even if the wait or the assertion throws, so later tests can
            // upload.
            Publish.of(server).startOss();
        }
        View retry = retryOf(main, "Missed the connection");
        // The sleep keeps the retry tap apart from the earlier taps.
        Thread.sleep(300);
        retry.performClick();
        // With the store back, tapping retry publishes the story, and its content now holds an
        // uploaded picture address.
        JsonObject story = story("Missed the connection");
        assertTrue(story.get("content").getAsString().contains("/img/"));
    }

    @Test
    public void aFailedPublishIsRetriedFromTheStoryPage() throws Exception {
        login("13800000106");
        JsonObject nightBuses = Feeds.addTag(server, "Night buses", "", "After midnight");
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        write(edit, "The N29 home", "<p>Top deck, front seat.</p>", nightBuses);
        server.tags.remove(nightBuses.get("id").getAsLong()); // the topic is closed before the story goes out
        publish(edit);
        // After the publish tap the editor starts the story page; the test builds it from that
        // intent.
        ArticleActivity story = Robolectric.buildActivity(ArticleActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        // The page registers for the setArticle event, and the app answers by running a script
        // that carries the article.
        storyPage(story, "onRegisterEvent", "{\"event\":\"setArticle\"}");
        // Waits until the article in that script carries publishState 3, the state this test
        // retries from.
        waitFor(() -> storyScript(story).contains("\"publishState\":3"));
        assertTrue(storyScript(story), storyScript(story).contains("\"publishState\":3"));
        server.tags.put(nightBuses.get("id").getAsLong(), nightBuses); // and opened again
        String s = storyScript(story);
        // The article JSON is the argument of h.apply(null,[...]); 14 is the length of
        // "h.apply(null,[", and the JSON ends before the last "]);}".
        long id = GsonHolder.GSON.fromJson(s.substring(s.indexOf("h.apply(null,[") + 14, s.lastIndexOf("]);}")), JsonObject.class).get("id").getAsLong();
        storyPage(story, "retryPublishArticle", "{\"articleId\":" + id + "}");
        // The retried story reaches the server with the reopened topic as its first tag.
        assertEquals("Night buses", story("The N29 home").getAsJsonArray("tagList").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void anUnfinishedPublishIsResumedAtTheNextStart() throws Exception {
        ArticlePublishManager.getInstance().clear(); // as a new process has it: no listeners of earlier tests' screens
        // me is compared with the resumed story's author at the end.
        long me = login("13800000107");
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        String local = choosePicture(edit);
        write(edit, "Stuck at Crewe", "<p>Signal failure.</p><img src=\"" + local + "\">", null);
        // The finally block restarts the store whatever happens, so later tests can upload.
        Publish.of(server).startOss(); // the store has its address, then goes off the network
        Publish.of(server).stopOss();
        try {
            publish(edit);
            // what the app keeps for the next start: the user's publish ids, each with its upload info
            for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end && !saved(me).contains("\"state\":4"); ) {
                Screens.idle();
            }
            assertTrue(saved(me), saved(me).contains("\"state\":4"));
        } finally {
            Publish.of(server).startOss();
        }
        // The story is still absent from the server before the restart is simulated.
        assertTrue(server.articles.values().stream().noneMatch(a -> a.get("title").getAsString().equals("Stuck at Crewe")));
        ArticlePublishManager.getInstance().clear(); // the publisher's memory is gone, its files stay
        // ArticleDraftManager's static instance is cleared by reflection, so any draft state still
        // held in memory is dropped.
        java.lang.reflect.Field drafts = ArticleDraftManager.class.getDeclaredField("instance");
        drafts.setAccessible(true);
        drafts.set(null, null); // and so are the drafts read in
        // The resumed publish can only come from what is on disk, since both in-memory managers
        // were cleared.
        LaunchTaskManager.getInstance().start(); // as the application starts it
        JsonObject story = story("Stuck at Crewe");
        assertEquals(me, story.getAsJsonObject("userInfo").get("userId").getAsLong());
        assertTrue(story.get("content").getAsString().contains("/img/"));
    }

    @Test
    public void aLogoutCancelsTheRunningUpload() throws Exception {
        long me = login("13800000112");
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        String local = choosePicture(edit);
        write(edit, "Last train out", "<p>Doors closing.</p><img src=\"" + local + "\">", null);
        Publish.of(server).startOss();
        Publish.of(server).stopOss();
        try {
            publish(edit);
            // Waits until an upload info file shows state 2, so the logout below falls on an
            // upload that is still running.
            for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end && !saved(me).contains("\"state\":2"); ) {
                Screens.idle();
            }
            com.weltezo.android.manager.UserManager.getInstance().logout();
            // the failed tries end the upload within about 6 s; a cancel ends it at once
            for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end && !saved(me).contains("\"state\":8"); ) {
                Screens.idle();
            }
            // The upload info reaches state 8 within the 10 s window after the logout.
            assertTrue(saved(me), saved(me).contains("\"state\":8"));
        } finally {
            Publish.of(server).startOss();
        }
    }

    /** The upload info files of the user's publish id list, as the app saved them. */
    private static String saved(long user) throws Exception {
        StringBuilder out = new StringBuilder();
        // The key is per user, publish_id_list_<userId>; the "[]" default gives an empty result
        // for a user with no publishes.
        String ids = PreferenceUtils.getStringOrDefault(RuntimeEnvironment.getApplication(), "publish_id_list_" + user, "[]");
        for (JsonElement id : GsonHolder.GSON.fromJson(ids, JsonArray.class)) {
            File file = ArticleCacheFiles.getInstance().getArticleUploadInfoFile(id.getAsLong());
            // Each id adds one line, and a missing info file adds an empty line.
            out.append(file.exists() ? new String(Files.readAllBytes(file.toPath())) : "").append('\n');
        }
        return out.toString();
    }

    /** The story page's side of its bridge, and the last script the app ran in it. */
    private static void storyPage(ArticleActivity story, String name, String data) throws Exception {
        Screens.js(Screens.storyWeb(story), name, data);
    }

    private static String storyScript(ArticleActivity story) {
        return Screens.script(Screens.storyWeb(story));
    }

    @Test
    public void pickATopicForTheStory() throws Exception {
        login("13800000103");
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        page(edit, "addTags", "{\"hasTags\":[]}");
        // The tag picker is a DialogFragment found by its tag; its Dialog holds the chips.
        Dialog dialog = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("ArticleTagDialogFragment")).getDialog();
        waitFor(() -> find(dialog.getWindow().getDecorView(), "Late trains") != null);
        View chip = find(dialog.getWindow().getDecorView(), "Late trains");
        // Climbs from the view holding the text to the nearest clickable ancestor, which takes the
        // tap.
        while (!chip.isClickable()) {
            chip = (View) chip.getParent();
        }
        chip.performClick();
        // The 600 ms advance keeps the close tap from being dropped as too soon after the chip
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        dialog.findViewById(R.id.iv_close).performClick();
        // the answer comes when the dialog is gone; later layout passes tell the page of the keyboard
        for (int i = 0; i < 500 && !answer(edit).contains("Late trains"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // As in write, the JSON between "cb(" and the last ",true)" is parsed; its data.tags[0] is
        // the picked topic.
        JsonObject result = GsonHolder.GSON.fromJson(answer(edit).substring(answer(edit).indexOf("cb(") + 3, answer(edit).lastIndexOf(",true)")), JsonObject.class);
        JsonObject picked = result.getAsJsonObject("data").getAsJsonArray("tags").get(0).getAsJsonObject();
        assertEquals(topic.get("id").getAsLong(), picked.get("id").getAsLong());
        assertEquals("Late trains", picked.get("name").getAsString());
    }

    @Test
    public void aStoryInAnActivityTopicShowsTheSuccessAlert() throws Exception {
        login("13800000104");
        // The main screen is built from the intent the launch screen starts, so the app goes
        // through its start path first.
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class, Screens.next(Screens.launch())).setup().get());
        JsonObject tag = new JsonObject();
        tag.add("id", activityTopic.get("id"));
        tag.addProperty("name", "Summer contest");
        write(edit, "A summer by the sea", "<p>Salt and sun.</p>", tag);
        publish(edit);
        Intent alert = null;
        // Up to 100 idle rounds; any started activity that is not DialogFragmentActivity is
        // skipped and the first alert intent is kept.
        for (int i = 0; i < 100 && alert == null; i++) {
            Screens.idle();
            Intent next = shadowOf(edit).getNextStartedActivity();
            alert = next != null && next.getComponent() != null && DialogFragmentActivity.class.getName().equals(next.getComponent().getClassName()) ? next : alert;
        }
        // Building the alert activity shows its dialog, whose text must be the promptText seeded
        // for the activity topic.
        Robolectric.buildActivity(DialogFragmentActivity.class, alert).setup();
        Screens.idle();
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog()).contains("Your story joins the summer contest"));
        assertEquals(activityTopic.get("id").getAsLong(),
                story("A summer by the sea").getAsJsonArray("tagList").get(0).getAsJsonObject().get("id").getAsLong());
    }

    @Test
    public void theEditorHoldsBackWhatItCannotPublish() throws Exception {
        login("13800000105");
        ArticleEditActivity edit = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        write(edit, "", "<p>No title yet</p>", null);
        // An empty title leaves the publish button disabled, so no tap is attempted.
        assertFalse(edit.findViewById(R.id.tv_publish).isEnabled());
        write(edit, "A title far too long for the editor to accept as it is", "<p>Body</p>", null);
        // A title that is too long is refused with the exact toast text below.
        publish(edit);
        assertEquals("故事标题字数超过限制，请删减", ShadowToast.getTextOfLatestToast());
        // 501 repetitions of "word " give a body the editor refuses with the body-length toast.
        write(edit, "Long", "<p>" + "word ".repeat(501) + "</p>", null);
        publish(edit);
        assertEquals("故事字数超过限制，请删减", ShadowToast.getTextOfLatestToast());
        // The sleep gives a wrongly sent publish time to arrive before the server is checked for
        // either title.
        Thread.sleep(300);
        assertTrue(server.articles.values().stream().noneMatch(a -> a.get("title").getAsString().startsWith("A title far") || a.get("title").getAsString().equals("Long")));
        assertFalse(edit.isFinishing());
        // what was typed stays as a draft: the next editor opens with it
        ArticleEditActivity again = editor(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A fresh editor's loadDraft returns the last saved draft, titled "Long".
        page(again, "loadDraft", "{}");
        assertTrue(answer(again), answer(again).contains("\"title\":\"Long\""));
    }

    /** The retry button of my profile's row of that story, when it shows. */
    private static View retryOf(MainActivity main, String title) {
        View found = null;
        // Searches only the profile tab's UserArticleListFragment children; other child fragments
        // yield no rows.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("tab_mine").getChildFragmentManager().getFragments()) {
            RecyclerView rows = f instanceof UserArticleListFragment ? f.getView().findViewById(R.id.recycler_view) : null;
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                View retry = rows.getChildAt(i).findViewById(R.id.tv_retry);
                // A row counts only if its retry button is visible and its text contains the
                // title; if several match, the last one wins.
                found = retry != null && retry.getVisibility() == View.VISIBLE && Screens.texts(rows.getChildAt(i)).contains(title) ? retry : found;
            }
        }
        return found;
    }

}
