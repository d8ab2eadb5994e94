/*
 * Drives private messaging in Robolectric against the test backend's IM service. App binds the
 * message service by hand, and seed registers users and queues offline messages before any test
 * runs. Most tests log the app's user in, let another client send a message, and open the chat by
 * tapping the notification that arrives. Other clients send through accs("sendMsg") and read what
 * the app sent from accsPushes, while the server's im store shows blacklists, sessions, unread
 * counts and sync requests. The logout before each test leaves the service with no user, since it
 * keeps one user's work at a time.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.android.app.MainApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.service.IPCMessageService;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.message.view.ChatActivity;
import com.weltezo.android.message.viewmodel.ChatViewModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendClient;
import backend.BackendServer;

import static com.draratro.android.Screens.login;
import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs K1-K7: private messages between the app's user and another user, through the IM stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatTest.App.class, qualifiers = "h4000dp", shadows = NumericAddressShadow.class)
public class ChatTest {

    /**
     * The app as Android runs it: Android creates the message service (process ":ipc") when the
     * app binds it; Robolectric binds nothing by itself, so the service is created and handed to
     * the binding before the app starts.
     */
    public static class App extends MainApplication {
        /**
         * Static, so later App instances reuse the one service instead of setting up another on
         * each onCreate.
         */
        private static IPCMessageService service;

        @Override
        public void onCreate() {
            if (service == null) {
                service = Robolectric.setupService(IPCMessageService.class);
            }
            // Registers the service's binder for its component before super.onCreate, so it is in
            // place whenever the app binds IPCMessageService.
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, IPCMessageService.class),
                    service.onBind(new Intent(this, IPCMessageService.class)));
            super.onCreate();
        }
    }

    private static BackendServer server;
    /**
     * The app's own account, passed to login; meId is its id.
     */
    private static JsonObject me;
    private static long meId;
    /**
     * A second client registered as the synced user; its later bind takes the account over, as
     * another device logging in would.
     */
    private static BackendClient synced;
    private static JsonObject syncedUser;
    private static JsonObject resumed;
    /**
     * Receives 25 offline lines for the history test.
     */
    private static JsonObject historyUser;
    private static BackendClient partner;
    private static long partnerId;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        // Registered through its own client, keeping the returned user JSON that login takes.
        me = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000151");
        partner = TestBackend.client("13800000152");
        partnerId = idOf("13800000152");
        meId = me.get("userId").getAsLong();
        BackendClient offline = TestBackend.client("13800000157");
        synced = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        syncedUser = synced.register(server, "13800000158");
        // Sent before this user ever logs in, so it can reach the app only through the sync at
        // login.
        send(offline, syncedUser.get("userId").getAsLong(), "Offline hello");
        historyUser = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000162");
        for (int i = 1; i <= 25; i++) {
            send(offline, historyUser.get("userId").getAsLong(), String.format("Line %02d", i));
        }
        resumed = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000159");
        // Gives this user one waiting message for the first full sync in the sequence-id test.
        send(offline, resumed.get("userId").getAsLong(), "Before you came");
    }

    /**
     * Looks up a user id by phone number in the server's users map; get() throws if that phone was
     * never registered.
     */
    private static long idOf(String phone) {
        return server.users.values().stream().filter(u -> phone.equals(u.get("phoneNum").getAsString()))
                .findFirst().get().get("userId").getAsLong();
    }

    /** Logs the app's user in; another user writes to them and the app's notification opens the chat. */
    private static org.robolectric.android.controller.ActivityController<ChatActivity> chatWith(BackendClient other, String text) throws Exception {
        login(me);
        // The sleep and idle give the login time to reach the message service before the other
        // user sends.
        Thread.sleep(1500);
        Screens.idle();
        send(other, meId, text);
        org.robolectric.android.controller.ActivityController<ChatActivity> chat = tapNotification(text);
        waitFor(chat.get(), text);
        return chat;
    }

    private static ChatViewModel vm(ChatActivity chat) {
        // The activity's ChatViewModel, so a test can call deleteFriend directly instead of going
        // through the UI.
        return cn.uc.android.lib.valuebinding.mvvm.ViewModelProviderUtil.getViewModelProvider(chat).get(ChatViewModel.class);
    }

    /** Taps the chat's "..." menu item with the text. */
    private static void menu(ChatActivity chat, String item) throws Exception {
        Thread.sleep(300);
        chat.findViewById(R.id.iv_end).performClick();
        Screens.idle();
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        root.measure(0, 0);
        // The popup content is laid out by hand in a 1000 by 4000 box, so its items have sizes
        // before Screens.click searches them for the text.
        root.layout(0, 0, 1000, 4000);
        Screens.click(root, item);
    }

    private static void type(ChatActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.et_text_message)).setText(text);
        // Idling after setText runs the work the text change posted before the send button is
        // used.
        Screens.idle();
        Thread.sleep(600);
        chat.findViewById(R.id.btn_send).performClick();
    }

    /** Each test starts as the app does after a logout (the message service keeps one user's work at a time). */
    @org.junit.Before
    public void logout() throws Exception {
        Screens.idle(); // the app's client connects to the message service
        UserManager.getInstance().logout();
        Thread.sleep(500); // the message service takes the logout on its own threads
        Screens.idle();
        waitFor(() -> !Messenger.getInstance().isUserLoggedIn());
    }

    private static JsonObject send(BackendClient from, long to, String text) throws Exception {
        JsonObject content = new JsonObject();
        content.addProperty("text", text);
        JsonObject body = new JsonObject();
        body.addProperty("chatType", 1);
        body.addProperty("receiver", to);
        body.addProperty("msgType", 1);
        // A text message in the server's sendMsg form, msgType 1 with a text field. The
        // clientMsgId comes from System.nanoTime, so each send gets its own id.
        body.addProperty("clientMsgId", "c" + System.nanoTime());
        body.add("msgContent", content);
        return from.accs("sendMsg", body);
    }

    private static Notification notification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 150 rounds, each checking before idling. It returns null instead of failing, so
        // callers make their own assertion.
        for (int i = 0; i < 150; i++) {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // String.valueOf makes a missing EXTRA_TEXT the string "null" instead of throwing.
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return n;
                }
            }
            Screens.idle();
        }
        return null;
    }

    /** Waits for the chat notification and taps it: the chat it opens. */
    private static org.robolectric.android.controller.ActivityController<ChatActivity> tapNotification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification found = null;
        // Unlike notification(), this idles before each check and keeps the last match of a round.
        for (int i = 0; i < 150 && found == null; i++) {
            Screens.idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    found = n;
                }
            }
        }
        // On failure, the assertion message lists every posted notification's extras.
        StringBuilder all = new StringBuilder();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            all.append(n.extras).append('\n');
        }
        assertTrue("no notification " + text + ": " + all, found != null);
        Intent[] intents = shadowOf(found.contentIntent).getSavedIntents();
        // The pending intent may carry a stack of intents; the last one is the activity that ends
        // up on top, and it must be ChatActivity.
        Intent chat = intents[intents.length - 1];
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class, chat).setup();
    }

    private static boolean serverHolds(long from, long to, String text) {
        // Matches on the serialized JSON of msgContent, so the text check is a substring test.
        return server.im.messages().stream().anyMatch(m -> m.get("sender").getAsLong() == from
                && m.get("to").getAsLong() == to && m.get("msgContent").toString().contains(text));
    }

    @Test
    public void chatSendsAndReceivesTextMessages() throws Exception {
        ChatActivity chat = chatWith(partner, "Hello from partner").get();
        type(chat, "Hi back");
        waitFor(() -> serverHolds(meId, partnerId, "Hi back"));
        assertTrue(serverHolds(meId, partnerId, "Hi back"));
        // The partner's client must have received the reply as a pushed newMsgEvent carrying its
        // text.
        JsonArray pushes = partner.accsPushes();
        assertTrue(pushes.toString(), pushes.toString().contains("newMsgEvent") && pushes.toString().contains("Hi back"));
        // A second incoming message must show in the chat that is already open.
        send(partner, meId, "Second from partner");
        waitFor(chat, "Second from partner");
    }

    @Test
    public void blockUnblockAndReportThePartner() throws Exception {
        BackendClient other = TestBackend.client("13800000153");
        long otherId = idOf("13800000153");
        ChatActivity chat = chatWith(other, "Buy my stuff").get();
        // Adding and then removing the partner go through the same menu, and each change is read
        // back from the server's blacklist for meId.
        menu(chat, chat.getString(R.string.add_to_blacklist));
        waitFor(() -> server.im.blacklists.getOrDefault(meId, java.util.Set.of()).contains(otherId));
        assertTrue(server.im.blacklists.get(meId).contains(otherId));
        menu(chat, chat.getString(R.string.removed_from_blacklist));
        waitFor(() -> !server.im.blacklists.get(meId).contains(otherId));
        assertFalse(server.im.blacklists.get(meId).contains(otherId));

        menu(chat, chat.getString(R.string.report));
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content)).performItemClick(0);
        waitFor(() -> server.reports.stream().anyMatch(r -> r.get("bizId").getAsLong() == otherId));
        JsonObject report = server.reports.stream().filter(r -> r.get("bizId").getAsLong() == otherId).findFirst().get();
        // The report is filed with bizType 4 and the reported user's id as bizId.
        assertEquals(4, report.get("bizType").getAsInt());
    }

    @Test
    public void deleteFriendRemovesTheContactAndClosesTheChat() throws Exception {
        BackendClient other = TestBackend.client("13800000154");
        long otherId = idOf("13800000154");
        ChatActivity chat = chatWith(other, "Are we friends").get();
        // Exactly one session with this user must exist before deleteFriend is called on the view
        // model.
        assertEquals(java.util.List.of(otherId), server.im.sessions(meId).stream().filter(p -> p == otherId).collect(java.util.stream.Collectors.toList()));
        vm(chat).deleteFriend();
        waitFor(chat::isFinishing);
        assertTrue(server.im.removedContacts.get(meId).contains(otherId));
        assertFalse(server.im.sessions(meId).contains(otherId));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void leavingTheChatReportsTheMessagesRead() throws Exception {
        BackendClient other = TestBackend.client("13800000155");
        long otherId = idOf("13800000155");
        org.robolectric.android.controller.ActivityController<ChatActivity> chat = chatWith(other, "Read me");
        // One unread message while the chat is open. finish followed by pause, stop and destroy
        // must report it read, bringing the count to 0.
        assertEquals(1, server.im.unread(meId, otherId));
        chat.get().finish();
        chat.pause().stop().destroy();
        waitFor(() -> server.im.unread(meId, otherId) == 0);
        assertEquals(0, server.im.unread(meId, otherId));
    }

    @Test
    public void aMessageToWhoBlockedMeShowsTheServersReason() throws Exception {
        BackendClient other = TestBackend.client("13800000156");
        long otherId = idOf("13800000156");
        // The other user blacklists the app's user first, so the reply fails with the server's
        // reason shown in the chat and is never stored.
        other.call("POST", "/api/userBlacklist/v1/addUserBlacklist", "contactId", String.valueOf(meId));
        ChatActivity chat = chatWith(other, "You cannot answer").get();
        type(chat, "Why not");
        waitFor(chat, "you are on the receiver's blacklist");
        assertFalse(serverHolds(meId, otherId, "Why not"));
    }

    @Test
    public void loginSyncsWhatCameOfflineNotifiesAndAnotherDeviceLogsOut() throws Exception {
        long offlineId = idOf("13800000157");
        login(syncedUser);
        Notification n = notification("Offline hello");
        assertTrue(n != null);
        // The notification's title is "user" followed by the sender's id.
        assertEquals("user" + offlineId, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Exactly one sync request, starting from 0, for a user who had never synced.
        assertEquals(java.util.List.of(0L), server.im.syncRequests.get(syncedUser.get("userId").getAsLong()));

        // Binding the second client as the same user takes the account over, and the app then ends
        // up logged out.
        synced.accs("bind", new JsonObject());
        waitFor(() -> !UserManager.getInstance().isLoggedIn());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    /** Another device logs in while a screen is open: the kick-out dialog's OK opens home in a new task, without the old screens. */
    @Test
    public void kickedOutByAnotherDeviceGoesHomeWithoutTheOldScreens() throws Exception {
        BackendClient device = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        JsonObject user = device.register(server, "13800000169");
        login(user);
        // Waits until the login's sync reaches the server, then opens a settings screen, so an old
        // screen is in the task when the kick-out comes.
        waitFor(() -> server.im.syncRequests.containsKey(user.get("userId").getAsLong()));
        Robolectric.buildActivity(com.weltezo.android.module.other.view.SettingActivity.class).setup();
        device.accs("bind", new JsonObject());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog kickOut = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(kickOut), Screens.texts(kickOut).contains(kickOut.getContext().getString(R.string.login_kick_out)));
        kickOut.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the home intent is what drops the old screens; the flags go
        // into the failure message in hex.
        assertTrue(Integer.toHexString(home.getFlags()), (home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** A sync brings the newest 20 messages; pulling the list down loads the older ones from the server. */
    @Test
    public void pullingDownLoadsOlderHistory() throws Exception {
        login(historyUser);
        // Matches the notification text the app builds for the 25 waiting lines.
        ChatActivity chat = tapNotification("[25条]Line 25").get();
        waitFor(chat, "Line 25");
        assertFalse(Screens.texts(chat).contains("Line 05"));
        ((com.scwang.smartrefresh.layout.SmartRefreshLayout) chat.findViewById(R.id.layout_swipe_refresh)).autoRefresh();
        waitFor(chat, "Line 05");
    }

    @Test
    public void signUpJoinsTheWorkgroup() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(300);
        // With no user logged in, the profile tab starts LoginActivity, and its intent is built
        // into a real activity.
        main.findViewById(R.id.rb_profile).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        com.weltezo.android.module.user.view.LoginActivity login =
                Robolectric.buildActivity(com.weltezo.android.module.user.view.LoginActivity.class, next).setup().get();
        ((TextView) login.findViewById(R.id.et_phone)).setText("13800000161");
        login.findViewById(R.id.tv_send_code).performClick();
        waitFor(() -> server.verifyCodes.containsKey("13800000161"));
        ((TextView) login.findViewById(R.id.et_code)).setText(server.verifyCodes.get("13800000161"));
        waitFor(() -> login.findViewById(R.id.start_up) != null);
        login.findViewById(R.id.female).performClick();
        ((androidx.recyclerview.widget.RecyclerView) login.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        login.findViewById(R.id.start_up).performClick();
        waitFor(() -> UserManager.getInstance().isLoggedIn());
        long userId = idOf("13800000161");
        long workgroup = com.weltezo.android.message.pojo.MessageConstant.CHAT_WORKGROUP_ID;
        // The new user must join the chat workgroup; the empty default lets the poll run until the
        // join arrives.
        waitFor(() -> server.im.workgroups.getOrDefault(workgroup, java.util.Set.of()).contains(userId));
        assertTrue(server.im.workgroups.get(workgroup).contains(userId));
    }

    /** A full sync hands out the newest msgId; the next login asks only for what came after it. */
    @Test
    public void theNextSyncStartsFromTheSeqIdTheLastOneGave() throws Exception {
        long userId = resumed.get("userId").getAsLong();
        login(resumed);
        assertTrue(notification("Before you came") != null);
        // The newest message id on the server after the first full sync; the next sync must start
        // from it.
        long seqId = server.im.newestMsgId();
        // Calls the per-test logout directly, so the session has ended before the message is sent.
        logout();
        send(TestBackend.client("13800000160"), userId, "While you were away");
        Thread.sleep(16000); // a pull on login waits until the last sync is 15 s old
        login(resumed);
        assertTrue(notification("While you were away") != null);
        List<Long> requests = server.im.syncRequests.get(userId);
        // The first request started at 0, and the latest at the id the earlier sync handed out.
        assertEquals(0L, (long) requests.get(0));
        assertEquals(seqId, (long) requests.get(requests.size() - 1));
    }

    /** The message of that type from the app's user among the other user's pushes, once it came. */
    private static JsonObject pushedTo(BackendClient other, int msgType) throws Exception {
        // Polls up to 300 rounds over all of the other client's pushes. Only newMsgEvent pushes
        // are scanned, and other commands yield an empty array.
        for (int i = 0; i < 300; i++) {
            for (com.google.gson.JsonElement push : other.accsPushes()) {
                JsonObject p = push.getAsJsonObject();
                for (com.google.gson.JsonElement m : "newMsgEvent".equals(p.getAsJsonObject("header").get("cmd").getAsString())
                        ? p.getAsJsonObject("body").getAsJsonArray("msgList") : new JsonArray()) {
                    if (m.getAsJsonObject().get("msgType").getAsInt() == msgType && m.getAsJsonObject().get("sender").getAsLong() == meId) {
                        return m.getAsJsonObject().getAsJsonObject("msgContent");
                    }
                }
            }
            Screens.idle();
        }
        throw new AssertionError("no message of type " + msgType + " in " + other.accsPushes());
    }

    private static byte[] served(String url) throws Exception {
        // Fetches the bytes the server actually stores at a URL the app sent.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A picture from the picker is compressed, uploaded to the file store and sent as its url. */
    @Test
    public void chatSendsAPickedImage() throws Exception {
        BackendClient other = TestBackend.client("13800000165");
        ChatActivity chat = chatWith(other, "Show me the train").get();
        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        java.io.File png = new java.io.File(chat.getCacheDir(), "train.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        // A 40×30 PNG in one color; the uploaded picture must keep those dimensions.
        bitmap.eraseColor(0xff336699);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Thread.sleep(600);
        chat.findViewById(R.id.iv_choose_image).performClick();
        Screens.idle();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answers the picker with RESULT_OK and a file Uri for the PNG, as a gallery app would.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        // The picture arrives as a type 5 message whose content carries the url and size.
        JsonObject image = pushedTo(other, 5);
        byte[] bytes = served(image.get("url").getAsString());
        java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        assertEquals(40, picture.getWidth());
        assertEquals(30, picture.getHeight());
        // The size field must equal the length of the served file.
        assertEquals(image.get("size").getAsLong(), bytes.length);
    }

    /** A recording from the voice panel is converted to MP3, uploaded and sent as its url. */
    @Test
    public void chatSendsARecordedVoiceMessage() throws Exception {
        BackendClient other = TestBackend.client("13800000166");
        ChatActivity chat = chatWith(other, "Say something").get();
        shadowOf(chat.getApplication()).grantPermissions(com.draratro.android.edit.EditPermissions.PERMISSIONS);
        // 100000 blocks with 50000 free and available, which is 50000 × 4096 ≈ 205 MB of free
        // space.
        org.robolectric.shadows.ShadowStatFs.registerStats(chat.getFilesDir(), 100000, 50000, 50000); // the device's free space
        Thread.sleep(600);
        chat.findViewById(R.id.iv_record).performClick();
        Screens.idle();
        Thread.sleep(600);
        chat.findViewById(R.id.btn_start_record).performClick(); // the panel opens recording
        Screens.idle();
        com.draratro.android.voicemsg.VoiceMsgInputView input = ((androidx.fragment.app.DialogFragment) chat.getSupportFragmentManager()
                .findFragmentByTag("VoiceMsgInputFragment")).getView().findViewById(R.id.voice_msg_input_view);
        // Robolectric's microphone hands its samples at once: the recording stops at its 60 s limit
        for (int i = 0; i < 300 && !input.getRecordBtn().isInPlayStatus(); i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        Thread.sleep(600);
        input.getSendBtn().performClick();
        // The voice arrives as a type 4 message: an .mp3 URL whose bytes open with the ID3 header,
        // and a duration of at least 60000 ms.
        JsonObject voice = pushedTo(other, 4);
        byte[] bytes = served(voice.get("url").getAsString());
        assertTrue(voice.get("url").getAsString().endsWith(".mp3"));
        assertEquals("ID3", new String(bytes, 0, 3, java.nio.charset.StandardCharsets.US_ASCII));
        assertTrue(voice.get("duration").getAsLong() >= 60000);
    }
}
