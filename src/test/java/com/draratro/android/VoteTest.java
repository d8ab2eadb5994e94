/*
 * Robolectric tests of the vote screens: publishing, the vote tab, voting from a card, the
 * deep-linked detail page with its comments, commenting and reporting. The class seed uses other
 * users' clients to publish the "Tea or coffee" vote, add a top-level comment and a reply to it,
 * and keeps the vote id and the comment in static fields. Each test logs in with its own phone
 * number, drives views, polls Screens.idle until the screen or the server changes, then checks
 * screen texts and the server's contents, comments or reports. The tall h4000dp screen lets lists
 * lay out many rows at once; one test overrides it with a short screen so cards get recycled.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.module.vote.view.VoteDetailFragment;
import com.draratro.android.module.vote.view.VoteEditActivity;
import com.draratro.android.module.vote.view.VoteListFragment;
import com.draratro.android.slidelist.DetailListActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendClient;
import backend.BackendServer;

import static com.draratro.android.Screens.find;
import static com.draratro.android.Screens.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs G1–G6: votes. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp")
public class VoteTest {
    private static BackendServer server;
    /**
     * Id of the seeded "Tea or coffee" vote, returned by the publish call.
     */
    private static long voteId;
    /**
     * Data of the seeded top-level comment; its id makes the second comment a reply, and its
     * author's nickname is what the reply row must show.
     */
    private static JsonObject comment;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        // call takes the method and path, then alternating parameter names and values; the two
        // options use type 2.
        voteId = TestBackend.client("13800000091").call("POST", "/draratro/vote/v1/publish", "title", "Tea or coffee",
                "optionList", "[{\"type\":2,\"content\":\"Tea\"},{\"type\":2,\"content\":\"Coffee\"}]", "tagIds", "")
                .getAsJsonObject("data").get("id").getAsLong();
        // bizType 11 is the same value the tests expect as contentType of a published vote and as
        // bizType of a vote report.
        comment = TestBackend.client("13800000095").call("POST", "/draratro/vote/v1/comment", "bizType", "11", "bizId", "" + voteId,
                "content", "Tea, always", "toCommentId", "0").getAsJsonObject("data");
        // Passing the first comment's id here instead of "0" posts this as a reply to it.
        TestBackend.client("13800000098").call("POST", "/draratro/vote/v1/comment", "bizType", "11", "bizId", "" + voteId,
                "content", "Cold tea too", "toCommentId", comment.get("id").getAsString());
    }

    @Test
    public void publishAVote() throws Exception {
        long me = login("13800000092");
        VoteEditActivity edit = Robolectric.buildActivity(VoteEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_vote_title)).setText("Cats or dogs");
        RecyclerView options = edit.findViewById(R.id.rv_vote_list);
        // Without measure and layout the RecyclerView creates no option rows, and getChildAt below
        // would return null.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 4000);
        ((EditText) options.getChildAt(0).findViewById(R.id.et_vote_option)).setText("Cats");
        ((EditText) options.getChildAt(1).findViewById(R.id.et_vote_option)).setText("Dogs");
        Thread.sleep(300);
        edit.findViewById(R.id.tv_publish).performClick();
        // The editor finishing is the sign that publishing succeeded; up to 60 idles are allowed.
        for (int i = 0; i < 60 && !edit.isFinishing(); i++) {
            Screens.idle();
        }
        // The test expects the new vote at index 0, ahead of the seeded one.
        JsonObject item = server.contents.get(0);
        assertEquals(11, item.get("contentType").getAsInt());
        assertEquals(me, item.getAsJsonObject("userInfo").get("userId").getAsLong());
        assertTrue(item.get("voteInfo").toString().contains("\"title\":\"Cats or dogs\"") && item.get("voteInfo").toString().contains("Dogs"));
        assertTrue(edit.isFinishing());
    }

    private static MainActivity voteTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // rb_vote switches MainActivity to the vote tab; waiting for the seeded title means the
        // list has loaded.
        main.findViewById(R.id.rb_vote).performClick();
        Screens.waitForText(main, "Tea or coffee");
        return main;
    }

    @Test
    public void voteTabListsTheVotes() throws Exception {
        String texts = Screens.waitForText(voteTab(), "Tea or coffee");
        assertTrue(texts, texts.contains("Tea or coffee") && texts.contains("Coffee"));
    }

    @Test
    public void castAVoteFromACard() throws Exception {
        login("13800000093");
        MainActivity main = voteTab();
        Thread.sleep(300);
        RecyclerView list = null;
        // The last fragment that is a VoteListFragment supplies the list.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            list = f instanceof VoteListFragment ? f.getView().findViewById(R.id.recycler_view) : list;
        }
        View card = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the card whose texts contain the seeded title is kept.
            card = Screens.texts(list.getChildAt(i)).contains("Tea or coffee") ? list.getChildAt(i) : card;
        }
        // The left button votes for the first option, as the optionList check below confirms.
        card.findViewById(R.id.left).performClick();
        for (int i = 0; i < 60 && !Screens.texts(card).contains("1 人投票"); i++) {
            Screens.idle();
        }
        // A separate user's client reads the server's counts: one vote in total, and it went to
        // option 0.
        JsonObject vote = TestBackend.client("13800000094").call("GET", "/draratro/vote/v1/detail", "voteId", "" + voteId).getAsJsonObject("data");
        assertEquals(1, vote.get("voteCount").getAsInt());
        assertEquals(1, vote.getAsJsonArray("optionList").get(0).getAsJsonObject().get("voteCount").getAsInt());
        assertTrue(Screens.texts(card), Screens.texts(card).contains("1 人投票"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h640dp")
    public void aCardRecycledOntoAnotherVoteTakesAVote() throws Exception {
        BackendClient author = TestBackend.client("13800000099");
        java.util.Map<String, Long> ids = new java.util.HashMap<>();
        // Six polls by one author; ids maps each title to its vote id for the lookups below.
        for (int i = 1; i <= 6; i++) {
            ids.put("Poll " + i, author.call("POST", "/draratro/vote/v1/publish", "title", "Poll " + i,
                    "optionList", "[{\"type\":2,\"content\":\"Yes\"},{\"type\":2,\"content\":\"No\"}]", "tagIds", "")
                    .getAsJsonObject("data").get("id").getAsLong());
        }
        login("13800000090");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_vote).performClick();
        Screens.waitForText(main, "Poll 6");
        RecyclerView list = voteList(main);
        // The first card is expected to be Poll 6, the newest poll.
        View card = list.getChildAt(0);
        Thread.sleep(300);
        card.findViewById(R.id.left).performClick();
        for (int i = 0; i < 60 && !Screens.texts(card).contains("1 人投票"); i++) {
            Screens.idle();
        }
        // scrolled out and back in, the card shows another vote
        for (int i = 0; i < 60 && (card.getParent() != list || Screens.texts(card).contains("Poll 6")); i++) {
            list.scrollBy(0, 200);
            Screens.idle();
        }
        assertTrue(Screens.texts(card), card.getParent() == list && !Screens.texts(card).contains("Poll 6"));
        // The title now on the card gives the id of the vote it shows.
        long other = ids.get(((TextView) card.findViewById(R.id.title)).getText().toString());
        Thread.sleep(300);
        card.findViewById(R.id.left).performClick();
        for (int i = 0; i < 60 && votes(author, other) == 0; i++) {
            Screens.idle();
        }
        // Each poll has exactly one vote, so the recycled card voted for its new vote and not
        // again for Poll 6.
        assertEquals(1, votes(author, ids.get("Poll 6")));
        assertEquals(1, votes(author, other));
    }

    /**
     * Reads voteCount from the detail call, made with the author's client.
     */
    private static int votes(BackendClient client, long vote) throws Exception {
        return client.call("GET", "/draratro/vote/v1/detail", "voteId", "" + vote).getAsJsonObject("data").get("voteCount").getAsInt();
    }

    private static RecyclerView voteList(MainActivity main) {
        RecyclerView list = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            list = f instanceof VoteListFragment ? f.getView().findViewById(R.id.recycler_view) : list;
        }
        return list;
    }

    @Test
    public void deepLinkOpensTheVoteWithItsComments() throws Exception {
        // The text of the seeded comment only appears once the comment list has loaded with the
        // vote.
        String texts = Screens.waitForText(open(), "Tea, always");
        assertTrue(texts, texts.contains("Tea or coffee") && texts.contains("Coffee") && texts.contains("Tea, always"));
    }

    @Test
    public void aReplyShowsWhomItAnswers() throws Exception {
        Activity detail = open();
        Screens.waitForText(detail, "Cold tea too");
        View reply = find(detail.getWindow().getDecorView(), "Cold tea too");
        // Walks up from the reply's text until an ancestor holds the to_nickname_gender view,
        // which is taken as the reply's row.
        while (reply.findViewById(R.id.to_nickname_gender) == null) {
            reply = (View) reply.getParent();
        }
        // The nickname of the first comment's author, as the server returned it.
        String answered = comment.getAsJsonObject("fromUserInfo").get("nickName").getAsString();
        assertTrue(Screens.texts(reply), Screens.texts(reply.findViewById(R.id.to_nickname_gender)).contains(answered));
    }

    @Test
    public void commentOnAVote() throws Exception {
        long me = login("13800000096");
        Activity detail = open();
        Screens.waitForText(detail, "Tea, always");
        Thread.sleep(300);
        // The footer's prepare-answer view opens the comment dialog, picked up below as the latest
        // dialog.
        page(detail).getFooterView().findViewById(R.id.tv_prepare_answer).performClick();
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_comment)).setText("Coffee for me");
        dialog.findViewById(R.id.btn_publish).performClick();
        assertTrue(Screens.waitForText(detail, "Coffee for me").contains("Coffee for me"));
        // The server must have stored the comment with its text, this vote's id and the logged-in
        // user as author.
        assertTrue(server.comments.values().stream().anyMatch(c -> c.get("content").getAsString().equals("Coffee for me")
                && c.get("bizId").getAsLong() == voteId && c.getAsJsonObject("fromUserInfo").get("userId").getAsLong() == me));
    }

    /** Opens the vote's deep link draratro://vote?id=. */
    private static Activity open() {
        // The VIEW intent goes straight to DetailListActivity, without resolving it through the
        // package manager.
        return Robolectric.buildActivity(DetailListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://vote?id=" + voteId))).setup().get();
    }

    private static VoteDetailFragment page(Activity detail) {
        // The vote page sits inside a host fragment, so each host's child fragments are searched.
        for (androidx.fragment.app.Fragment host : ((DetailListActivity) detail).getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments()) {
                if (f instanceof VoteDetailFragment) {
                    return (VoteDetailFragment) f;
                }
            }
        }
        throw new AssertionError("no vote page");
    }

    @Test
    public void reportAVote() throws Exception {
        login("13800000097");
        Activity detail = open();
        Screens.waitForText(detail, "Tea or coffee");
        // The more icon opens a popup menu, fetched from the application's shadow.
        page(detail).getHeaderView().findViewById(R.id.iv_more).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is laid out here so find can walk its text views.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 1000);
        View item = find(menu, detail.getString(R.string.report));
        // The report label itself may not take clicks, so this climbs to the first clickable
        // ancestor.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Screens.idle();
        // Picks the first reason in the dialog's list.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content)).performItemClick(0);
        // The report is sent in the background; the loop waits up to 60 idles for the server to
        // record it.
        for (int i = 0; i < 60 && server.reports.isEmpty(); i++) {
            Screens.idle();
        }
        assertEquals(11, server.reports.get(0).get("bizType").getAsInt());
        assertEquals(voteId, server.reports.get(0).get("bizId").getAsLong());
    }

}
