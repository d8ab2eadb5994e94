/*
 * Drives the app's audio features in Robolectric against the shared test backend. seed publishes
 * one audio post, a comment on it, a topic and a cover list, and most tests then build real
 * activities from the intents the app itself starts. Playback runs through ShadowMediaPlayer with
 * a fixed 4 s duration set before every test. Recording uses a synthetic ShadowAudioRecord source
 * and ShadowStatFs free-space figures, and trimming reads the written WAV back through
 * ShadowMediaExtractor. The static server, audioId, commentId and topic are written once in seed
 * and read by every test. Taps on views that drop quick repeats go through tap, which sleeps
 * first.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.audio.view.AudioDetailActivity;
import com.draratro.android.edit.draft.ArticleDraftManager;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.view.AudioArticleActivity;
import com.draratro.android.module.category.TagDetailActivity;
import com.draratro.android.module.home.view.RecommendFragment;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.utils.WavCutter;
import com.google.gson.JsonObject;
import com.weltezo.android.manager.NlsTokenManager;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.NlsToken;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.PreferenceUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import backend.BackendServer;
import backend.Feeds;

import static com.draratro.android.Screens.login;
import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs E1–E3 (audio page), A4 (speech token), C7 (audio from the feed), H3 (record an audio post). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp", shadows = NumericAddressShadow.class)
public class AudioTest {
    /**
     * Shared by all tests and set once in seed; the assertions read its likes, comments, reports,
     * bans and contents back.
     */
    private static BackendServer server;
    /**
     * Id of the audio post that another user publishes in seed; the detail page, the like key and
     * the reports and bans are all matched on it.
     */
    private static long audioId;
    /**
     * Id of the seeded "Lovely sound" comment, used to find that comment's like in the server's
     * likes map.
     */
    private static long commentId;
    private static JsonObject topic;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        // Serves the app's bundled WAV as files/voice.wav, so the seeded post's voiceUrl points at
        // real audio on the server.
        server.files.put("voice.wav", Files.readAllBytes(Paths.get("src/main/res/raw/chat_notification.wav")));
        // Published with a voiceDuration of 4000 ms; the page is later expected to show /00:04 as
        // the total time, and host() makes the player report the same length.
        audioId = TestBackend.client("13800000121").call("POST", "/qingxi/audioArticle/v1/publish", "title", "Rain at night",
                "voiceUrl", server.url() + "files/voice.wav", "voiceSize", "1644", "voiceDuration", "4000", "tagIds", "",
                "coverUrl", "", "isAnonymous", "0").getAsJsonObject("data").get("id").getAsLong();
        server.files.put("cover.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_splash_logo.png")));
        com.google.gson.JsonArray covers = new com.google.gson.JsonArray();
        covers.add(server.url() + "files/cover.png");
        // The served PNG is the only entry of audioArticleBgList; the publish test expects a draft
        // with no chosen cover to take this URL.
        server.initConfig.add("audioArticleBgList", covers);
        topic = Feeds.addTag(server, "Night sounds", "", "Sounds after dark");
        // The topic gets 13 in its bizTypes, the same number the audio post is commented and liked
        // under, and its isAnonymous is set to 1.
        topic.getAsJsonArray("bizTypes").add(13);
        topic.addProperty("isAnonymous", 1);
        commentId = TestBackend.client("13800000122").call("POST", "/draratro/comment/v1/publish", "bizType", "13",
                "bizId", "" + audioId, "content", "Lovely sound", "toCommentId", "0").getAsJsonObject("data").get("id").getAsLong();
    }

    /**
     * Set per test rather than in seed, because Robolectric resets shadow state between tests;
     * MediaInfo(4000, 0) is a 4000 ms duration with no preparation delay.
     */
    @Before
    public void host() {
        // the host's player reads the voice file as the 4 s it was published as
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** Opens the audio page as a comment notice or a feed card does. */
    private static Activity open() throws Exception {
        // Navigator only starts the activity. The started intent is taken from the application's
        // shadow and built into a real AudioDetailActivity, so the page gets exactly the extras
        // the app put there.
        Navigator.openAudioDetailForComment(RuntimeEnvironment.getApplication(), audioId, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(AudioDetailActivity.class, intent).setup().get();
        // The seeded comment's text on screen means both the post and its comment list have
        // loaded.
        Screens.waitForText(detail, "Lovely sound");
        return detail;
    }

    @Test
    public void listenToAnAudioPost() throws Exception {
        Activity detail = open();
        String texts = Screens.texts(detail);
        assertTrue(texts, texts.contains("Rain at night") && texts.contains("/00:04") && texts.contains("Lovely sound"));
        View play = detail.findViewById(R.id.iv_play_or_pause);
        // the page starts the audio itself unless the player already holds it, paused
        waitFor(play::isSelected);
        // If the global player already held this audio paused from an earlier test, the page does
        // not start it, so one click starts playback.
        if (!play.isSelected()) {
            play.performClick();
            waitFor(play::isSelected);
        }
        assertTrue(play.isSelected());
        // Checks that the global player's current item is the served voice file, not only that the
        // button toggled.
        assertEquals(server.url() + "files/voice.wav", GlobalPlayController.getInstance().getPlayModel().getCurrentPlayable().url());

        // A second click pauses; both the button and the global play model must then report not
        // playing.
        play.performClick();
        waitFor(() -> !play.isSelected());
        assertFalse(play.isSelected() || GlobalPlayController.getInstance().getPlayModel().isPlaying());
    }

    @Test
    public void likeAnAudioPost() throws Exception {
        // login returns the user id, which is what the server's like sets hold.
        long me = login("13800000123");
        CheckBox like = open().findViewById(R.id.cb_like_count);
        // Marked pressed before the click, as a real touch would leave it.
        like.setPressed(true);
        like.performClick();
        // Likes are keyed by a type number, a colon and the id. The empty default keeps the poll
        // from throwing before the first like arrives.
        waitFor(() -> server.likes.getOrDefault("13:" + audioId, Set.of()).contains(me));
        assertTrue(like.isChecked() && server.likes.get("13:" + audioId).contains(me));
    }

    @Test
    public void commentLikeCommentReportAndHide() throws Exception {
        long me = login("13800000124");
        Activity detail = open();
        detail.findViewById(R.id.tv_prepare_comment).performClick();
        Screens.idle();
        // The comment box is a dialog; idling first lets it show before getLatestDialog picks it
        // up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_comment)).setText("Listened twice");
        dialog.findViewById(R.id.btn_publish).performClick();
        assertTrue(Screens.waitForText(detail, "Listened twice").contains("Listened twice"));
        // The stored comment must match the text, the target post and the author, so a comment
        // filed elsewhere or by another user fails.
        assertTrue(server.comments.values().stream().anyMatch(c -> c.get("content").getAsString().equals("Listened twice")
                && c.get("bizType").getAsInt() == 13 && c.get("bizId").getAsLong() == audioId
                && c.getAsJsonObject("fromUserInfo").get("userId").getAsLong() == me));

        View seeded = null;
        RecyclerView list = detail.findViewById(R.id.rv_list);
        // Keeps the last list child whose texts contain the seeded comment. If none is bound,
        // seeded stays null and the next line throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            seeded = Screens.texts(list.getChildAt(i)).contains("Lovely sound") ? list.getChildAt(i) : seeded;
        }
        CheckBox likeComment = seeded.findViewById(R.id.cb_like);
        likeComment.setPressed(true);
        likeComment.performClick();
        // The comment's like is stored under its own key, the 8 prefix with the comment id,
        // separate from the post's key.
        waitFor(() -> server.likes.getOrDefault("8:" + commentId, Set.of()).contains(me));
        assertTrue(server.likes.get("8:" + commentId).contains(me));

        menu(detail, detail.getString(R.string.report));
        // Picks the first reason in the report dialog's list.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content)).performItemClick(0);
        waitFor(() -> server.reports.stream().anyMatch(r -> r.get("bizId").getAsLong() == audioId));
        assertTrue(server.reports.stream().anyMatch(r -> r.get("bizId").getAsLong() == audioId && r.get("bizType").getAsInt() == 13));

        // Banning needs the confirm dialog's positive button. The page then finishes itself, and
        // the server records the ban with who set to user:<id>.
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
        // The popup content is measured and laid out in a 1000 by 1000 box by hand, so its items
        // have sizes before Screens.click searches them for the text.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 1000);
        Screens.click(menu, item);
    }

    @Test
    public void startFetchesTheSpeechToken() throws Exception {
        // Only the launcher start happens here and no user logs in, yet the token must still
        // arrive.
        Screens.launch();
        waitFor(() -> NlsTokenManager.getInstance().loadToken() != null);
        NlsToken token = NlsTokenManager.getInstance().loadToken();
        // expireTime is in seconds: the token must be non-empty and must expire more than 3600 s
        // from now.
        assertTrue(token.tk.length() > 0 && token.expireTime > System.currentTimeMillis() / 1000 + 3600);
        assertFalse(NlsTokenManager.getInstance().isTokenExpired());
    }

    @Test
    public void speechTokenCountsAsExpiredHalfAnHourEarly() {
        long now = System.currentTimeMillis() / 1000;
        String key = "key_nls_token";
        // Writes the token JSON straight into preferences under the manager's key, so
        // isTokenExpired judges exactly these values.
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), key, "{\"tk\":\"t\",\"appKey\":\"k\",\"expireTime\":" + (now + 25 * 60) + "}");
        // 25 minutes left counts as expired and 35 minutes does not, which brackets the half-hour
        // margin. An empty tk counts as expired however far away expireTime is.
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
        // The feed fragment sits one level down, in a top-level fragment's child manager. The last
        // RecommendFragment found wins, and recommend stays null if none is attached.
        for (Fragment home : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                recommend = f instanceof RecommendFragment ? (RecommendFragment) f : recommend;
            }
        }
        // Copied to an effectively final local so the lambdas below can read it.
        RecommendFragment feed = recommend;
        waitFor(() -> Screens.texts(feed.getView()).contains("Rain at night"));
        RecyclerView list = feed.getView().findViewById(R.id.recycler_view);
        View card = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            card = Screens.texts(list.getChildAt(i)).contains("Rain at night") ? list.getChildAt(i) : card;
        }
        // Playing from the card must show the mini bar on MainActivity with the post's title and
        // leave the global player playing.
        card.findViewById(R.id.iv_play_pause).performClick();
        View bar = main.findViewById(R.id.fl_audio_top_entry);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Rain at night", ((TextView) main.findViewById(R.id.tv_audio_title)).getText().toString());
        assertTrue(GlobalPlayController.getInstance().getPlayModel().isPlaying());

        bar.performClick();
        // The bar starts AudioDetailActivity. Its intent is taken from main's shadow and built, so
        // the page shows the post that is playing.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioDetailActivity.class.getName(), next.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(AudioDetailActivity.class, next).setup().get();
        assertTrue(Screens.waitForText(detail, "Lovely sound").contains("Rain at night"));

        // the bar's close button stops the audio and hides the bar
        tap(bar.findViewById(R.id.iv_close));
        waitFor(() -> bar.getVisibility() != View.VISIBLE);
        assertFalse(bar.getVisibility() == View.VISIBLE || GlobalPlayController.getInstance().getPlayModel().isPlaying());
    }

    /** A microphone: 16-bit samples of a 440 Hz tone, delivered at the pace it records them. */
    private static void microphone() {
        microphone(1);
    }

    /** A microphone whose clock runs the given times faster than the wall clock. */
    private static void microphone(int speed) {
        // sample is a running counter that survives across reads, so the tone continues without a
        // jump from one buffer to the next.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Only whole 16-bit samples are filled, because i + 1 < size stops before a lone
                // trailing byte.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // A 440 Hz tone at a 16000 Hz sample rate with amplitude 8000. For example,
                    // sample 10 gives 8000·sin(2π·440·10/16000) = 8000·sin(1.728) ≈ 7901.
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
                    // Little-endian, low byte first, as 16-bit PCM in a WAV expects.
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    // At 16 kHz mono 16-bit, one millisecond is 32 bytes. A 3200-byte read sleeps
                    // 100 ms at speed 1 and 1 ms at speed 100, and integer division means reads
                    // under 32·speed bytes do not sleep at all.
                    Thread.sleep(size / 32 / speed);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** The host's media extractor, reading the WAV file the app wrote as its PCM track. */
    private static void extractor(String wav) throws Exception {
        byte[] all = Files.readAllBytes(Paths.get(wav));
        // Skips the 44-byte WAV header, so the track holds only PCM, declared as 16000 Hz mono raw
        // audio to match what the microphone produced.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav), MediaFormat.createAudioFormat("audio/raw", 16000, 1),
                java.util.Arrays.copyOfRange(all, 44, all.length));
    }

    /** Opens the recorder from a topic page (anonymous allowed), with the permissions and disk space given. */
    private static AudioArticleActivity recorder(long freeBytes) throws Exception {
        return recorderPage(freeBytes).get();
    }

    private static ActivityController<AudioArticleActivity> recorderPage(long freeBytes) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (File dir = RuntimeEnvironment.getApplication().getFilesDir(); dir != null; dir = dir.getParentFile()) {
            // Registers the same figures for the files directory and each of its ancestors, so
            // whichever of these paths the app measures reports them. With 4096-byte blocks, 1 GiB
            // gives 262144 free blocks and 4,000,000 bytes gives 976 (3,997,696 bytes), with one
            // extra block in the total.
            ShadowStatFs.registerStats(dir, (int) (freeBytes / 4096) + 1, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
        }
        // The recorder is reached from the topic page's button, so it starts with the seeded topic
        // attached.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TagDetailActivity.class)
                .putExtra("extra_tag_info", new HashTagInfo(topic.get("id").getAsLong(), "Night sounds"));
        TagDetailActivity page = Robolectric.buildActivity(TagDetailActivity.class, open).setup().get();
        Screens.waitForText(page, "Sounds after dark");
        tap(page.findViewById(R.id.tell_article));
        // Returns the controller rather than the activity, so the rotation test can recreate it.
        return Robolectric.buildActivity(AudioArticleActivity.class, shadowOf(page).getNextStartedActivity()).setup();
    }

    /** Taps a view whose click listener drops taps within 300 ms of the last one. */
    private static void tap(View v) throws Exception {
        // 350 ms clears the 300 ms window since any earlier tap; idling afterwards runs whatever
        // the click posted.
        Thread.sleep(350);
        v.performClick();
        Screens.idle();
    }

    /** Taps record and lets the countdown run; recording then goes on until the next tap. */
    private static void startRecording(AudioArticleActivity rec) throws Exception {
        View countdown = rec.findViewById(R.id.countdown_view);
        tap(rec.findViewById(R.id.btn_record));
        // The countdown must first appear and then go away. Waiting only for the hidden state
        // could pass before it ever showed.
        waitFor(() -> countdown.getVisibility() == View.VISIBLE);
        waitFor(() -> countdown.getVisibility() != View.VISIBLE);
    }

    /** Records for about the given time, then taps record again to pause; returns the draft. */
    private static AudioArticleDraftInfo record(AudioArticleActivity rec, long millis) throws Exception {
        startRecording(rec);
        Thread.sleep(millis);
        tap(rec.findViewById(R.id.btn_record));
        // The duration is read before the pause settles. Waiting for it to change, and for confirm
        // to show, makes sure the draft holds this take's length and not the last one.
        long before = ArticleDraftManager.getInstance().getLastEditAudioDraft().data.audioDuration;
        waitFor(() -> rec.findViewById(R.id.confirm).getVisibility() == View.VISIBLE
                && ArticleDraftManager.getInstance().getLastEditAudioDraft().data.audioDuration != before);
        return ArticleDraftManager.getInstance().getLastEditAudioDraft();
    }

    @Test
    public void recordTrimResumeAndHandOffAnAudioPost() throws Exception {
        login("13800000125");
        microphone();
        AudioArticleActivity rec = recorder(1L << 30);
        AudioArticleDraftInfo draft = record(rec, 1500);
        long recorded = draft.data.audioDuration;
        // 1500 ms of wall time can yield less audio because of the start-up delay, so only 1200 ms
        // is required.
        assertTrue(recorded + " ms", recorded >= 1200);
        // 32 bytes per ms after the 44-byte header, so a 1300 ms take must be exactly 41,644
        // bytes.
        assertEquals(44 + recorded * 32, new File(draft.data.audioPath).length());

        // trimming: the editor opens with the last second selected; cutting it leaves the rest
        extractor(draft.data.audioPath);
        tap(rec.findViewById(R.id.cut));
        Dialog edit = ShadowDialog.getLatestDialog();
        View cut = edit.findViewById(R.id.iv_cut);
        waitFor(cut::isEnabled);
        tap(cut);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String original = draft.data.audioPath;
        Screens.idle();
        waitFor(cut::isEnabled);
        tap(edit.findViewById(R.id.iv_close));
        // Trimming writes a new file: the draft's path changes and the old file is deleted.
        waitFor(() -> !draft.data.audioPath.equals(original));
        assertFalse(new File(original).exists());
        // the selection snaps to the waveform's frames of 1024 samples (64 ms)
        assertEquals(recorded - 1000, draft.data.audioDuration, 130);
        assertEquals(44 + draft.data.audioDuration * 32, new File(draft.data.audioPath).length(), 64);

        // resuming appends to the trimmed recording
        long trimmed = draft.data.audioDuration;
        record(rec, 1000);
        // Another 1000 ms take must add at least 700 ms, leaving room for the countdown and tap
        // delays.
        assertTrue(draft.data.audioDuration + " ms", draft.data.audioDuration >= trimmed + 700);
        assertEquals(44 + draft.data.audioDuration * 32, new File(draft.data.audioPath).length(), 64);

        // title, topic and anonymity, a cover from the init config, then the publish queue takes it
        tap(rec.findViewById(R.id.confirm));
        Dialog publish = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(publish).contains("Night sounds"));
        ((EditText) publish.findViewById(R.id.title)).setText("Crickets");
        ((CheckBox) publish.findViewById(R.id.cb_anonymous)).setChecked(true);
        tap(publish.findViewById(R.id.publish));
        // Checked right after the tap, before any upload: the queue must already list this draftId
        // with bizType 13.
        assertTrue(ArticlePublishManager.getInstance().getUnfinishedPublishInfos().stream()
                .anyMatch(info -> info.draftId.equals(draft.draftId) && info.bizType == 13));
        assertEquals("Crickets", draft.data.title);
        assertEquals(1, draft.data.isAnonymous);
        assertEquals(topic.get("id").getAsLong(), draft.data.tags.get(0).id);
        // No cover was chosen, so the draft takes the single URL that the init config lists.
        assertEquals(server.url() + "files/cover.png", draft.data.coverUrl);

        // the queue converts the recording to mp3, uploads it and publishes the post, then opens it
        waitFor(() -> server.contents.stream().anyMatch(item -> item.get("contentType").getAsInt() == 13
                && item.getAsJsonObject("audioArticleInfo").get("title").getAsString().equals("Crickets")));
        JsonObject posted = server.contents.stream().filter(item -> item.get("contentType").getAsInt() == 13
                && item.getAsJsonObject("audioArticleInfo").get("title").getAsString().equals("Crickets")).findFirst().get();
        JsonObject info = posted.getAsJsonObject("audioArticleInfo");
        assertEquals(1, info.get("isAnonymous").getAsInt());
        assertEquals(topic.get("id").getAsLong(), posted.getAsJsonArray("tagList").get(0).getAsJsonObject().get("id").getAsLong());
        String voiceUrl = info.getAsJsonObject("audioInfo").get("voiceUrl").getAsString();
        // The uploaded voice must be an MP3: its URL ends in .mp3, and the served bytes begin with
        // the ID3 tag header.
        assertTrue(voiceUrl, voiceUrl.endsWith(".mp3"));
        try (java.io.InputStream in = new java.net.URL(voiceUrl).openStream()) {
            assertEquals("ID3", new String(in.readNBytes(3), java.nio.charset.StandardCharsets.US_ASCII));
        }
        // Uses peek so the intent is still there for the assertion that follows.
        waitFor(() -> shadowOf(rec).peekNextStartedActivity() != null);
        assertEquals(AudioDetailActivity.class.getName(), shadowOf(rec).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePublishSheetOutlivesARotation() throws Exception {
        login("13800000126");
        microphone();
        ActivityController<AudioArticleActivity> rec = recorderPage(1L << 30);
        record(rec.get(), 500);
        tap(rec.get().findViewById(R.id.confirm));
        // recreate destroys and rebuilds the activity as a configuration change does; the latest
        // dialog must still be the publish sheet showing the topic.
        rec.recreate();
        Screens.idle();
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog()).contains("Night sounds"));
    }

    @Test
    public void recordingStopsAtThreeMinutes() throws Exception {
        // At speed 100 the 180 s limit arrives in about 1.8 s of wall time.
        microphone(100);
        AudioArticleActivity rec = recorder(1L << 30);
        startRecording(rec);
        waitFor(() -> "已达最大时长".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已达最大时长", ShadowToast.getTextOfLatestToast());
        AudioArticleDraftInfo draft = ArticleDraftManager.getInstance().getLastEditAudioDraft();
        // the buffer read when the limit is reached is still written
        assertTrue(draft.data.audioDuration + " ms", draft.data.audioDuration >= 180000 && draft.data.audioDuration < 181000);
        // Even at the limit, the file length matches the draft's duration byte for byte.
        assertEquals(44 + draft.data.audioDuration * 32, new File(draft.data.audioPath).length());
        tap(rec.findViewById(R.id.btn_record));
        assertEquals("已达最大录音时长", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingNeedsFreeStorage() throws Exception {
        microphone();
        // About 3.8 MiB free (976 blocks of 4096 bytes). Recording must then leave either no draft
        // or one with no audio path.
        AudioArticleActivity rec = recorder(4_000_000);
        startRecording(rec);
        waitFor(() -> "存储空间不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
        AudioArticleDraftInfo draft = ArticleDraftManager.getInstance().getLastEditAudioDraft();
        assertTrue(draft == null || android.text.TextUtils.isEmpty(draft.data.audioPath));
    }

    @Test
    public void wavCutterRemovesTheSpanAndKeepsTheRest() throws Exception {
        // 3 s of 16 kHz 16-bit mono whose samples count up, so every byte tells where it came from
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File src = new File(dir, "count.wav");
        // 3 s × 32000 bytes/s = 96000 bytes, which is 48000 samples.
        byte[] pcm = new byte[3 * 32000];
        for (int i = 0; i < pcm.length; i += 2) {
            // Sample n = i/2 is stored little-endian, with low byte n mod 256 and high byte i/512
            // = n/256; sample 300, for example, is the bytes 44 and 1.
            pcm[i] = (byte) (i / 2);
            pcm[i + 1] = (byte) (i / 512);
        }
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(src, "rw")) {
            WavCutter.writeWavHeader(out, 16000, 1, 16, pcm.length);
            out.write(pcm);
        }
        String[] result = new String[2];
        // Removes 1000–2000 ms, which is PCM bytes 32000 to 64000, leaving 64000 bytes.
        WavCutter.cutWavAsync(src.getPath(), 16000, 1, 16, new File(dir, "middle.wav").getPath(), 1000, 2000).subscribe(f -> result[0] = f);
        // An end of -1 removes from 2500 ms to the end, keeping the first 80000 bytes.
        WavCutter.cutWavAsync(src.getPath(), 16000, 1, 16, new File(dir, "tail.wav").getPath(), 2500, -1).subscribe(f -> result[1] = f);
        waitFor(() -> result[0] != null && result[1] != null);

        byte[] middle = Files.readAllBytes(Paths.get(result[0]));
        assertEquals(44 + 64000, middle.length);
        // Offset 40 of a canonical 44-byte WAV header is the data chunk's size, stored
        // little-endian.
        assertEquals(64000, java.nio.ByteBuffer.wrap(middle, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        // The source's first and third seconds must follow each other unchanged.
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOfRange(pcm, 0, 32000), java.util.Arrays.copyOfRange(middle, 44, 44 + 32000)));
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOfRange(pcm, 64000, 96000), java.util.Arrays.copyOfRange(middle, 44 + 32000, middle.length)));
        byte[] tail = Files.readAllBytes(Paths.get(result[1]));
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOfRange(pcm, 0, 80000), java.util.Arrays.copyOfRange(tail, 44, tail.length)));
    }
}
