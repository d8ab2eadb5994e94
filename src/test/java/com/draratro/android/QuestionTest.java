/*
 * Tests the question-and-answer screens end to end against the shared test backend under
 * Robolectric, on a screen the h4000dp qualifier makes 4000dp tall. The seed publishes two
 * questions through two registered users and keeps their ids in static fields that every test
 * reads. Tests log a user in and open a page through MainActivity navigation, a deep link or a
 * direct build. They drive views by id or by shown text and pump the main looper until the text or
 * server state appears. They then assert on the screen or on what the server recorded: contents,
 * likes, ads, reports and question details.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.android.qa.QAListFragment;
import com.draratro.android.question.view.QuestionEditActivity;
import com.draratro.android.slidelist.DetailListActivity;
import com.draratro.android.utils.GsonHolder;
import com.draratro.android.widget.LinearBarrage;
import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.Navigator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import backend.BackendClient;
import backend.BackendServer;
import backend.Config;

import static com.draratro.android.Screens.login;
import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs F1–F7: the Q&A list, question pages, asking, answering and liking answers. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp")
public class QuestionTest {
    /**
     * Shared with every test; its recorded collections are what the assertions read, so state left
     * by one test is seen by the next.
     */
    private static BackendServer server;
    /**
     * The question with the single answer answerId, which carries one comment; most tests open
     * this page.
     */
    private static long questionId;
    private static long answerId;
    /**
     * A question whose first answer is already lit by the asker, so lighting another answer on it
     * raises a confirm dialog.
     */
    private static long litQuestionId;

    /**
     * The register response for the asker, kept so tests can log the app in as the author of both
     * questions.
     */
    private static JsonObject askerUser;

    /**
     * Runs once before all tests; the order matters because each answer needs its question's id
     * and the light and the comment need an answer's id.
     */
    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        // The asker is registered through its own client so its user JSON is kept for later
        // logins; the answerer only needs to make calls.
        BackendClient asker = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        askerUser = asker.register(server, "13800000191");
        BackendClient answerer = TestBackend.client("13800000192");
        // Publish answers with data.id, read here as the new question's id.
        litQuestionId = asker.call("POST", "/draratro/question/v1/publish", "title", "Do owls hoot by day?", "sexLimited", "0", "tagIds", "")
                .getAsJsonObject("data").get("id").getAsLong();
        // Kept as a string because it is only sent back as the bizId parameter of the light call.
        String lit = answerer.call("POST", "/draratro/question/answer/v1/publish", "questionId", "" + litQuestionId,
                "content", "Some do").getAsJsonObject("data").get("id").getAsString();
        answerer.call("POST", "/draratro/question/answer/v1/publish", "questionId", "" + litQuestionId, "content", "Mostly at night");
        // lightStatus 1 lights "Some do" before any test runs, so the lit question already has a
        // lit answer.
        asker.call("POST", "/draratro/question/answer/v1/light", "bizId", lit, "lightStatus", "1");
        questionId = asker.call("POST", "/draratro/question/v1/publish", "title", "Where do owls sleep?", "sexLimited", "0", "tagIds", "")
                .getAsJsonObject("data").get("id").getAsLong();
        answerId = answerer.call("POST", "/draratro/question/answer/v1/publish", "questionId", "" + questionId,
                "content", "In hollow trees").getAsJsonObject("data").get("id").getAsLong();
        // bizType "10" targets the answer; likes are keyed with the same 10 in likeAnAnswer.
        // commentOnAnAnswer waits for this comment's text in the thread.
        answerer.call("POST", "/draratro/comment/v1/publish", "bizType", "10", "bizId", "" + answerId, "content", "Barn owls use barns", "toCommentId", "0");
    }

    /** Starts the activity the given one asked for. */
    private static Activity started(Activity from) throws Exception {
        // Polls up to 30 idle rounds because the page may start the activity only after
        // asynchronous work. If none is started, next stays null and the next line throws.
        Intent next = null;
        for (int i = 0; i < 30 && next == null; i++) {
            Screens.idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        // Builds the requested class from the intent's component name and takes it through setup
        // with that same intent, so its extras reach the new page.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** The first visible view that matches (the page's own copies of shared views are hidden). */
    private static View find(View v, Predicate<View> match) {
        // A view that is not VISIBLE never matches, and its subtree is skipped, so a hidden copy
        // with the same id or text is never returned; the search is depth-first and the first
        // match wins.
        View found = v.getVisibility() == View.VISIBLE && match.test(v) ? v : null;
        // Stops at the first child subtree that yields a match.
        for (int i = 0; found == null && v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), match);
        }
        return found;
    }

    /**
     * Searches from the decor view so views outside the content layout count too; returns null
     * when no visible view has the id.
     */
    private static View find(Activity a, int id) {
        return find(a.getWindow().getDecorView(), v -> v.getId() == id);
    }

    /**
     * Matches the whole text exactly, not a substring.
     */
    private static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    private static Activity question(long id) throws Exception {
        return question(id, "In hollow trees");
    }

    /** Opens the question's page and lets it run until it shows the answer. */
    private static Activity question(long id, String answer) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigator.openQuestion(main, id, true);
        Activity page = started(main);
        // Waiting for an answer rather than the title means the answer list has loaded. waitFor
        // gives up silently after 150 rounds, so a page that never loads fails at the caller's
        // next step.
        waitFor(() -> Screens.texts(page).contains(answer));
        return page;
    }

    @Test
    public void askAQuestion() throws Exception {
        // Registers a fresh phone number so each test acts as its own user; the returned id
        // identifies the published content.
        long me = login("13800000193");
        QuestionEditActivity edit = Robolectric.buildActivity(QuestionEditActivity.class).setup().get();
        ((TextView) edit.findViewById(R.id.question_title)).setText("Why is the sea salty?");
        // Thread.sleep lets wall-clock time pass, which idling the looper does not.
        Thread.sleep(300);
        edit.findViewById(R.id.tv_publish).performClick();
        // Publishing opens the new question's page, which started waits for.
        Activity page = started(edit);
        waitFor(() -> Screens.texts(page).contains("Why is the sea salty?"));
        assertTrue(Screens.texts(page).contains("Why is the sea salty?"));
        // contentType 9 together with the author's id singles out this question among all the
        // contents on the shared server.
        assertTrue(server.contents.stream().anyMatch(c -> c.get("contentType").getAsInt() == 9
                && c.getAsJsonObject("userInfo").get("userId").getAsLong() == me));
    }

    @Test
    public void qaTabListsQuestions() throws Exception {
        // Screens.next plays the splash screen through its permission dialog, declining the
        // request, and MainActivity is built from the intent the splash screen starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.next(Screens.launch())).setup().get();
        main.findViewById(R.id.rb_qa).performClick();
        Screens.idle();
        // The fragment is found by type; get() throws if the Q&A tab never added it.
        QAListFragment qa = (QAListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof QAListFragment).findFirst().get();
        waitFor(() -> Screens.texts(qa.getView()).contains("Where do owls sleep?"));
        assertTrue(qa.isVisible() && Screens.texts(qa.getView()).contains("Where do owls sleep?"));
        // the card's ticker runs its answers
        LinearBarrage ticker = qa.getView().findViewById(R.id.v_marquee_answers);
        // The ticker's own texts are the failure message.
        assertTrue(Screens.texts(ticker), Screens.texts(ticker).contains("In hollow trees"));
    }

    @Test
    public void backLeavesTheQaTabWhenTheAdCoverFailsToLoad() throws Exception {
        // The ad is active from a minute ago to an hour ahead, so it applies now.
        long now = System.currentTimeMillis();
        // The cover points at a file the server lacks, so its image load fails; the ad links to
        // questionId.
        JsonObject ad = Config.addAd(server, "qa_popup", server.url() + "files/no-such-cover.png",
                "draratro://question?id=" + questionId, now - 60_000, now + 3_600_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_qa).performClick();
        waitFor(main, "Where do owls sleep?");
        // A fixed count rather than waitFor, because no screen state marks the failed load.
        for (int i = 0; i < 20; i++) {
            Screens.idle(); // the cover's load and its one retry fail
        }
        main.onBackPressed();
        main.onBackPressed();
        // Removed before the assertion, so the ad is gone from the shared server whether or not
        // the test passes.
        server.ads.remove(ad);
        assertTrue("back was consumed", main.isFinishing());
    }

    @Test
    public void deepLinkShowsTheQuestionAndItsAnswers() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://question?id=" + questionId));
        // The deep link goes straight to DetailListActivity, without MainActivity.
        Activity page = Robolectric.buildActivity(DetailListActivity.class, link).setup().get();
        waitFor(() -> Screens.texts(page).contains("In hollow trees"));
        assertTrue(Screens.texts(page).contains("Where do owls sleep?") && Screens.texts(page).contains("In hollow trees"));
    }

    @Test
    public void answerAQuestion() throws Exception {
        login("13800000194");
        Activity page = question(questionId);
        Thread.sleep(300);
        find(page, R.id.tv_prepare_answer).performClick();
        Screens.idle();
        // The latest dialog is the answer input that the click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_comment)).setText("On branches too");
        dialog.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> Screens.texts(page).contains("On branches too"));
        assertTrue(Screens.texts(page).contains("On branches too"));
    }

    @Test
    public void likeAnAnswer() throws Exception {
        long me = login("13800000195");
        Activity page = question(questionId);
        // find returns the text view; climbing until the parent is the RecyclerView gives the
        // answer's row, so cb_like is looked up in that row only. A view with no RecyclerView
        // ancestor ends in a NullPointerException.
        View row = find(page.getWindow().getDecorView(), "In hollow trees");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        CheckBox like = row.findViewById(R.id.cb_like);
        // Marks the box pressed before the click, as a real touch would.
        like.setPressed(true);
        like.performClick();
        // Likes are keyed "bizType:bizId", for example "10:" + answerId. getOrDefault with an
        // empty set lets the wait run before the key exists.
        waitFor(() -> server.likes.getOrDefault("10:" + answerId, java.util.Set.of()).contains(me));
        assertTrue(server.likes.get("10:" + answerId).contains(me));
    }

    @Test
    public void commentOnAnAnswer() throws Exception {
        login("13800000196");
        Activity page = question(questionId);
        Thread.sleep(300);
        // Tapping the answer's text opens its comment thread as a dialog.
        click(page.getWindow().getDecorView(), "In hollow trees");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog thread = ShadowDialog.getLatestDialog();
        waitFor(() -> Screens.texts(thread).contains("Barn owls use barns"));
        Thread.sleep(300);
        // btn_answer opens a second dialog for the reply; thread still holds the first dialog.
        thread.findViewById(R.id.btn_answer).performClick();
        Screens.idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.et_comment)).setText("And in church towers");
        input.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> Screens.texts(thread).contains("And in church towers"));
        assertTrue(Screens.texts(thread).contains("And in church towers"));
    }

    @Test
    public void askerLightsAnAnswer() throws Exception {
        // Logs in as the asker, who wrote questionId.
        UserManager.getInstance().login(GsonHolder.GSON.fromJson(askerUser, User.class));
        Dialog thread = tapLight(question(questionId), "In hollow trees");
        waitFor(() -> "已点亮".contentEquals(((TextView) thread.findViewById(R.id.tv_light)).getText()));
        assertEquals("已点亮", ((TextView) thread.findViewById(R.id.tv_light)).getText().toString());
        // A separately registered client reads the question detail, so the check is on the
        // server's stored lightAnswerId, not on the app's view.
        JsonObject shown = TestBackend.client("13800000198").call("GET", "/draratro/question/v1/detail", "questionId", "" + questionId);
        assertEquals(answerId, shown.getAsJsonObject("data").get("lightAnswerId").getAsLong());
    }

    @Test
    public void cancellingTheLightReplacementKeepsLightUsable() throws Exception {
        login(askerUser);
        // "Some do" is already lit on this question, so lighting "Mostly at night" raises a
        // confirm dialog.
        Dialog thread = tapLight(question(litQuestionId, "Mostly at night"), "Mostly at night");
        Screens.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm must be a new dialog that is showing, not the thread itself.
        assertTrue(confirm != thread && confirm.isShowing());
        // Backing out of the confirm must leave both light views enabled.
        confirm.onBackPressed();
        Screens.idle();
        assertTrue("light left disabled", thread.findViewById(R.id.tv_light).isEnabled() && thread.findViewById(R.id.iv_light).isEnabled());
    }

    /** Opens the answer's thread on the question page and taps 点亮 there; returns the thread. */
    private static Dialog tapLight(Activity page, String answer) throws Exception {
        Thread.sleep(300);
        click(page.getWindow().getDecorView(), answer);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog thread = ShadowDialog.getLatestDialog();
        // isShown requires the view and all of its ancestors to be visible, not just present.
        waitFor(() -> thread.findViewById(R.id.tv_light) != null && thread.findViewById(R.id.tv_light).isShown());
        Thread.sleep(300);
        thread.findViewById(R.id.tv_light).performClick();
        return thread;
    }

    @Test
    public void shareAndReportTheQuestion() throws Exception {
        login("13800000197");
        Activity page = question(questionId);
        Thread.sleep(300);
        find(page, R.id.tv_share).performClick();
        // The share intent is read at once without polling; reading it also takes it off the
        // started-activity queue.
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(server.shareUrl("question", questionId), ((ShareInfo) share.getParcelableExtra(ShareActivity.KEY_SHARE_INFO)).shareUrl);
        find(page, R.id.iv_more).performClick();
        // The more button shows a popup window, not a dialog; the report entry is matched by the
        // app's own string resource.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), page.getString(R.string.report));
        // Picks the first reason in the report dialog's list.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content)).performItemClick(0);
        waitFor(() -> !server.reports.isEmpty());
        // bizType 9 marks a question report; bizId must be the question's id.
        assertEquals(9, server.reports.get(0).get("bizType").getAsInt());
        assertEquals(questionId, server.reports.get(0).get("bizId").getAsLong());
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    private static void click(View root, String text) throws Exception {
        // A fixed 1000 by 4000 layout gives the views sizes before the tap, since a dialog's views
        // may not have been laid out yet.
        root.measure(0, 0);
        root.layout(0, 0, 1000, 4000);
        // Screens.tap climbs to the nearest clickable parent, clicks and idles; text that no
        // visible view shows leaves null and throws.
        Screens.tap(find(root, text));
    }
}
