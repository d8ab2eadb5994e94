package com.draratro.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.draratro.android.edit.view.ArticleEditActivity;
import com.draratro.android.utils.GsonHolder;
import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.BackendClient;
import backend.BackendServer;
import backend.Feeds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs H1, H2, H4, H5, H6: writing and publishing a story. The test plays the editor page's side of the JS bridge (no JavaScript runs here). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h4000dp", shadows = NumericAddressShadow.class)
public class PublishTest {
    private static BackendServer server;

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        Feeds.addTag(server, "Late trains", "", "Stories of late trains");
    }

    private static long login(String phone) throws Exception {
        JsonObject user = new BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, phone);
        UserManager.getInstance().login(GsonHolder.GSON.fromJson(user, User.class));
        return user.get("userId").getAsLong();
    }

    /** The editor the "+" entry opens. */
    private static ArticleEditActivity editor() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_add).performClick();
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Thread.sleep(300);
        dialog.findViewById(R.id.write_story).performClick();
        Screens.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ArticleEditActivity.class, next).setup().get();
    }

    /** What the template's script does: window._dsbridge.call(name, {data, _cb}). */
    private static void page(Activity a, String name, String data) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("_dsbridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, name, "{\"data\":" + data + ",\"_cb\":\"cb\"}");
        Screens.idle();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.wv_edit);
    }

    private static String script(Activity a) {
        return String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Screens.idle();
        }
    }

    private static File picture() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "train.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void writeAStoryWithAPictureAndPublishIt() throws Exception {
        long me = login("13800000101");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ArticleEditActivity edit = editor();
        page(edit, "loadDraft", "{}");
        String draft = script(edit);
        long draftId = GsonHolder.GSON.fromJson(draft.substring(draft.indexOf("cb(") + 3, draft.lastIndexOf(",true)")), JsonObject.class)
                .getAsJsonObject("data").get("draftId").getAsLong();
        page(edit, "chooseImage", "{\"width\":0,\"height\":0}");
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        File png = picture();
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> script(edit).contains("localPath"));
        String s = script(edit);
        String local = s.substring(s.indexOf("\"localPath\":\"") + 13, s.indexOf("\"", s.indexOf("\"localPath\":\"") + 13));
        JsonObject data = new JsonObject();
        data.addProperty("title", "The 8:15 was late");
        data.addProperty("content", "<p>It always is.</p><img src=\"" + local + "\">");
        JsonObject msg = new JsonObject();
        msg.addProperty("draftId", draftId);
        msg.addProperty("data", data.toString());
        page(edit, "saveDraft", msg.toString());
        edit.findViewById(R.id.tv_publish).performClick();
        waitFor(() -> server.articles.values().stream().anyMatch(a -> a.get("title").getAsString().equals("The 8:15 was late")));
        JsonObject story = server.articles.values().stream().filter(a -> a.get("title").getAsString().equals("The 8:15 was late")).findFirst().get();
        String content = story.get("content").getAsString();
        String url = content.substring(content.indexOf("src=\"") + 5, content.indexOf("\"", content.indexOf("src=\"") + 5));
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        assertEquals(me, story.getAsJsonObject("userInfo").get("userId").getAsLong());
        assertArrayEquals(Files.readAllBytes(new File(local.replace("file://", "")).toPath()), served);
        assertTrue(edit.isFinishing());
    }
}
