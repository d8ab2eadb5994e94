package com.draratro.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.draratro.android.app.MainApplication;
import com.draratro.android.utils.GsonHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.service.IPCMessageService;
import com.weltezo.android.message.view.ChatActivity;
import com.weltezo.android.polo.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.BackendClient;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs K1-K7: private messages between the app's user and another user, through the IM stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatTest.App.class, qualifiers = "h4000dp")
public class ChatTest {

    /**
     * The app as Android runs it: Android creates the message service (process ":ipc") when the
     * app binds it; Robolectric binds nothing by itself, so the service is created and handed to
     * the binding before the app starts.
     */
    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            IPCMessageService service = Robolectric.setupService(IPCMessageService.class);
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, IPCMessageService.class),
                    service.onBind(new Intent(this, IPCMessageService.class)));
            super.onCreate();
        }
    }

    private static BackendServer server;
    private static JsonObject me;
    private static BackendClient partner;
    private static long partnerId;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        me = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000151");
        partner = TestBackend.client("13800000152");
        partnerId = server.users.values().stream().filter(u -> "13800000152".equals(u.get("phoneNum").getAsString()))
                .findFirst().get().get("userId").getAsLong();
        send(partner, me.get("userId").getAsLong(), "Hello from partner");
    }

    private static JsonObject send(BackendClient from, long to, String text) throws Exception {
        JsonObject content = new JsonObject();
        content.addProperty("text", text);
        JsonObject body = new JsonObject();
        body.addProperty("chatType", 1);
        body.addProperty("receiver", to);
        body.addProperty("msgType", 1);
        body.addProperty("clientMsgId", "c" + System.nanoTime());
        body.add("msgContent", content);
        return from.accs("sendMsg", body);
    }

    private static void login(JsonObject user) {
        UserManager.getInstance().login(GsonHolder.GSON.fromJson(user, User.class));
    }

    private static void waitFor(Activity a, String text) throws Exception {
        for (int i = 0; i < 100 && !Screens.texts(a).contains(text); i++) {
            Screens.idle();
        }
        assertTrue(Screens.texts(a), Screens.texts(a).contains(text));
    }

    /** Waits for the chat notification and taps it: the chat it opens. */
    private static ChatActivity tapNotification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification found = null;
        for (int i = 0; i < 150 && found == null; i++) {
            Screens.idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    found = n;
                }
            }
        }
        StringBuilder all = new StringBuilder();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            all.append(n.extras).append('\n');
        }
        assertTrue("no notification " + text + ": " + all, found != null);
        Intent[] intents = shadowOf(found.contentIntent).getSavedIntents();
        Intent chat = intents[intents.length - 1];
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
    }

    private static boolean serverHolds(long from, long to, String text) {
        return server.im.messages().stream().anyMatch(m -> m.get("sender").getAsLong() == from
                && m.get("to").getAsLong() == to && m.get("msgContent").toString().contains(text));
    }

    @Test
    public void chatSendsAndReceivesTextMessages() throws Exception {
        login(me);
        ChatActivity chat = tapNotification("Hello from partner");
        waitFor(chat, "Hello from partner");
        EditText input = chat.findViewById(R.id.et_text_message);
        input.setText("Hi back");
        Screens.idle();
        Thread.sleep(600);
        chat.findViewById(R.id.btn_send).performClick();
        for (int i = 0; i < 100 && !serverHolds(me.get("userId").getAsLong(), partnerId, "Hi back"); i++) {
            Screens.idle();
        }
        assertTrue(serverHolds(me.get("userId").getAsLong(), partnerId, "Hi back"));
        JsonArray pushes = partner.accsPushes();
        assertTrue(pushes.toString(), pushes.toString().contains("newMsgEvent") && pushes.toString().contains("Hi back"));
        send(partner, me.get("userId").getAsLong(), "Second from partner");
        waitFor(chat, "Second from partner");
    }
}
