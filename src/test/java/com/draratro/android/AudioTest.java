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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.audio.view.AudioDetailActivity;
import com.draratro.android.module.home.view.RecommendFragment;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.utils.GsonHolder;
import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.NlsTokenManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.NlsToken;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.PreferenceUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendClient;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs E1–E3 (audio page), A4 (speech token), C7 (audio from the feed), H3 (record an audio post). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp")
public class AudioTest {
    private static BackendServer server;
    private static long audioId;
    private static long commentId;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        server.files.put("voice.wav", Files.readAllBytes(Paths.get("src/main/res/raw/chat_notification.wav")));
        audioId = TestBackend.client("13800000121").call("POST", "/qingxi/audioArticle/v1/publish", "title", "Rain at night",
                "voiceUrl", server.url() + "files/voice.wav", "voiceSize", "1644", "voiceDuration", "4000", "tagIds", "",
                "coverUrl", "", "isAnonymous", "0").getAsJsonObject("data").get("id").getAsLong();
        commentId = TestBackend.client("13800000122").call("POST", "/draratro/comment/v1/publish", "bizType", "13",
                "bizId", "" + audioId, "content", "Lovely sound", "toCommentId", "0").getAsJsonObject("data").get("id").getAsLong();
    }

    @Before
    public void host() {
        // the host's player reads the voice file as the 4 s it was published as
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    private static long login(String phone) throws Exception {
        JsonObject user = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, phone);
        UserManager.getInstance().login(GsonHolder.GSON.fromJson(user, User.class));
        return user.get("userId").getAsLong();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            Screens.idle();
        }
    }

    /** Opens the audio page as a comment notice or a feed card does. */
    private static Activity open() throws Exception {
        Navigator.openAudioDetailForComment(RuntimeEnvironment.getApplication(), audioId, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(AudioDetailActivity.class, intent).setup().get();
        Screens.waitForText(detail, "Lovely sound");
        return detail;
    }

    @Test
    public void listenToAnAudioPost() throws Exception {
        Activity detail = open();
        String texts = Screens.texts(detail);
        assertTrue(texts, texts.contains("Rain at night") && texts.contains("/00:04") && texts.contains("Lovely sound"));
        View play = detail.findViewById(R.id.iv_play_or_pause);
        waitFor(play::isSelected);
        assertTrue(play.isSelected());
        assertEquals(server.url() + "files/voice.wav", GlobalPlayController.getInstance().getPlayModel().getCurrentPlayable().url());

        play.performClick();
        waitFor(() -> !play.isSelected());
        assertFalse(play.isSelected() || GlobalPlayController.getInstance().getPlayModel().isPlaying());
    }

    @Test
    public void likeAnAudioPost() throws Exception {
        long me = login("13800000123");
        CheckBox like = open().findViewById(R.id.cb_like_count);
        like.setPressed(true);
        like.performClick();
        waitFor(() -> server.likes.getOrDefault("13:" + audioId, Set.of()).contains(me));
        assertTrue(like.isChecked() && server.likes.get("13:" + audioId).contains(me));
    }

    @Test
    public void commentLikeCommentReportAndHide() throws Exception {
        long me = login("13800000124");
        Activity detail = open();
        detail.findViewById(R.id.tv_prepare_comment).performClick();
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_comment)).setText("Listened twice");
        dialog.findViewById(R.id.btn_publish).performClick();
        assertTrue(Screens.waitForText(detail, "Listened twice").contains("Listened twice"));
        assertTrue(server.comments.values().stream().anyMatch(c -> c.get("content").getAsString().equals("Listened twice")
                && c.get("bizType").getAsInt() == 13 && c.get("bizId").getAsLong() == audioId
                && c.getAsJsonObject("fromUserInfo").get("userId").getAsLong() == me));

        View seeded = null;
        RecyclerView list = detail.findViewById(R.id.rv_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            seeded = Screens.texts(list.getChildAt(i)).contains("Lovely sound") ? list.getChildAt(i) : seeded;
        }
        CheckBox likeComment = seeded.findViewById(R.id.cb_like);
        likeComment.setPressed(true);
        likeComment.performClick();
        waitFor(() -> server.likes.getOrDefault("8:" + commentId, Set.of()).contains(me));
        assertTrue(server.likes.get("8:" + commentId).contains(me));

        menu(detail, detail.getString(R.string.report));
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content)).performItemClick(0);
        waitFor(() -> server.reports.stream().anyMatch(r -> r.get("bizId").getAsLong() == audioId));
        assertTrue(server.reports.stream().anyMatch(r -> r.get("bizId").getAsLong() == audioId && r.get("bizType").getAsInt() == 13));

        menu(detail, detail.getString(R.string.ban));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertTrue(detail.isFinishing());
        assertTrue(server.bans.stream().anyMatch(b -> b.get("bizId").getAsLong() == audioId && b.get("bizType").getAsInt() == 13
                && b.get("who").getAsString().equals("user:" + me)));
    }

    /** Picks an item of the page's "…" menu. */
    private static void menu(Activity detail, String item) throws Exception {
        detail.findViewById(R.id.iv_more).performClick();
        Screens.idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 1000);
        View v = find(menu, item);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        Screens.idle();
    }

    private static View find(View v, String text) {
        View found = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void startFetchesTheSpeechToken() throws Exception {
        Screens.launch();
        waitFor(() -> NlsTokenManager.getInstance().loadToken() != null);
        NlsToken token = NlsTokenManager.getInstance().loadToken();
        assertTrue(token.tk.length() > 0 && token.expireTime > System.currentTimeMillis() / 1000 + 3600);
        assertFalse(NlsTokenManager.getInstance().isTokenExpired());
    }

    @Test
    public void speechTokenCountsAsExpiredHalfAnHourEarly() {
        long now = System.currentTimeMillis() / 1000;
        String key = "key_nls_token";
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), key, "{\"tk\":\"t\",\"appKey\":\"k\",\"expireTime\":" + (now + 25 * 60) + "}");
        assertTrue(NlsTokenManager.getInstance().isTokenExpired());
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), key, "{\"tk\":\"t\",\"appKey\":\"k\",\"expireTime\":" + (now + 35 * 60) + "}");
        assertFalse(NlsTokenManager.getInstance().isTokenExpired());
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), key, "{\"tk\":\"\",\"appKey\":\"k\",\"expireTime\":" + (now + 35 * 60) + "}");
        assertTrue(NlsTokenManager.getInstance().isTokenExpired());
    }

    @Test
    public void playFromTheFeedAndOpenFromTheMiniBar() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.next(Screens.launch())).setup().get();
        RecommendFragment recommend = null;
        for (Fragment home : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                recommend = f instanceof RecommendFragment ? (RecommendFragment) f : recommend;
            }
        }
        RecommendFragment feed = recommend;
        waitFor(() -> Screens.texts(feed.getView()).contains("Rain at night"));
        RecyclerView list = feed.getView().findViewById(R.id.recycler_view);
        View card = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            card = Screens.texts(list.getChildAt(i)).contains("Rain at night") ? list.getChildAt(i) : card;
        }
        card.findViewById(R.id.iv_play_pause).performClick();
        View bar = main.findViewById(R.id.fl_audio_top_entry);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Rain at night", ((TextView) main.findViewById(R.id.tv_audio_title)).getText().toString());
        assertTrue(GlobalPlayController.getInstance().getPlayModel().isPlaying());

        bar.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioDetailActivity.class.getName(), next.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(AudioDetailActivity.class, next).setup().get();
        assertTrue(Screens.waitForText(detail, "Lovely sound").contains("Rain at night"));
    }
}
