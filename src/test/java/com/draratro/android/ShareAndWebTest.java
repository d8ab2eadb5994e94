/*
 * Robolectric tests drive the app's H5 browser, its web views and several deep links against the
 * backend from TestBackend. A test opens a screen by resolving a URI through the package manager
 * or by a click, makes the page's bridge calls with js, and reads the app's answers through
 * script, the last script the app ran in the WebView. Share checks take the intent given to the
 * WeChat helper, map its short link back through server.shortLinks and read the server's share
 * count keyed "bizType:bizId". The template test builds its own zip and checksum with the two
 * private helpers at the end.
 */
package com.draratro.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.android.module.category.TagDetailActivity;
import com.draratro.android.res.ResManager;
import com.draratro.android.web.BrowserActivity;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.google.gson.JsonObject;
import com.draratro.android.utils.GsonHolder;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.polo.User;
import com.weltezo.android.module.other.view.AboutActivity;
import com.weltezo.android.module.other.view.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.Feeds;
import backend.Web;

import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs M2 (a share asked by a page), N1, N2 (web pages), A3 (H5 template updates), P2 (screens
 * opened for the id in their URI). The test plays the H5 page's side of the JS bridge (no
 * JavaScript runs here) and WeChat's side of a share.
 */
@RunWith(RobolectricTestRunner.class)
// the WeChat SDK's classes carry no stack map frames, which instrumenting adds
@org.robolectric.annotation.Config(qualifiers = "h4000dp", instrumentedPackages = "com.tencent.mm.opensdk")
public class ShareAndWebTest {
    private static BackendServer server;

    @BeforeClass
    public static void seed() {
        server = TestBackend.get();
    }

    /** The link a message to WeChat carries, resolved through the server's short links. */
    private static String sharedLink(Intent sent) {
        String link = sent.getStringExtra("_wxwebpageobject_webpageUrl");
        // Only short links are accepted: the server's URL, then "s?c=" and a code; the link
        // actually sent becomes the failure message.
        assertTrue(link, link.startsWith(server.url() + "s?c="));
        // For a link ending in "s?c=ab12", indexOf finds "c=" and adding 2 skips it, leaving
        // "ab12" as the key; the map gives the long URL, or null for a code the server never
        // issued, which then fails the caller's assertEquals.
        return server.shortLinks.get(link.substring(link.indexOf("c=") + 2));
    }

    /** Opens an H5 page through its deep link draratro://browser?url=. */
    private static BrowserActivity browse(String url) {
        // Uri.encode keeps the target's own "?", "&" and "=" inside the url parameter; BROWSABLE
        // matches what a link tapped outside the app carries.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://browser?url=" + Uri.encode(url)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's intent filter, which
        // building the activity by class alone would skip.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(BrowserActivity.class.getName(), target.activityInfo.name);
        // setClassName makes the same intent explicit for the resolved component; setup takes the
        // activity through create, start and resume.
        return Robolectric.buildActivity(BrowserActivity.class, link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
    }

    /** What the page's script does: window._dsbridge.call(name, {data, _cb}). */
    private static void js(Activity page, String name, String data) throws Exception {
        Screens.js(web(page), name, data);
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.web_view);
    }

    /** The last script the app ran in the page (results handed back to its callbacks). */
    private static String script(Activity page) {
        return Screens.script(web(page));
    }

    /**
     * Depth-first search from v for the first WeltezoHeaderView; null when the subtree has none.
     */
    private static View header(View v) {
        if (v instanceof WeltezoHeaderView) {
            return v;
        }
        View found = null;
        // The loop stops at the first child whose subtree held a header; a view that is no
        // ViewGroup has no children, so the search ends there.
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = header(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    @Test
    public void browserLoadsThePageAndServesItsJsApi() throws Exception {
        String url = server.url() + "files/event.html";
        BrowserActivity browser = browse(url);
        // The shadow records the last loadUrl, so equality shows the URL survived the deep link's
        // encoding and decoding intact.
        assertEquals(url, shadowOf(web(browser)).getLastLoadedUrl());
        // The normal style shows the header; the dialog style at the end of this test hides it.
        assertEquals(View.VISIBLE, header(browser.getWindow().getDecorView()).getVisibility());
        js(browser, "setBizInfo", "{\"type\":20,\"id\":5}");
        js(browser, "request", "{\"url\":\"" + server.url() + "qingxi/config/v1/initConfigList\",\"method\":\"get\",\"data\":{}}");
        waitFor(() -> script(browser).contains("httpPerfFreq"));
        // The response body sits as an escaped string inside the callback script, so its quotes
        // appear backslash-escaped in the check; the whole script is the failure message.
        assertTrue(script(browser), script(browser).contains("\\\"code\\\":200") && script(browser).contains("httpPerfFreq"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The content travels Base64-encoded; the file on disk must decode back to exactly the
        // bytes of "Seat 12".
        js(browser, "saveFile", "{\"filename\":\"ticket.txt\",\"content\":\"" + java.util.Base64.getEncoder().encodeToString("Seat 12".getBytes()) + "\"}");
        waitFor(() -> script(browser).contains("ticket.txt"));
        // (?s) lets .* cross line breaks; the group takes the "data" string ending in ticket.txt,
        // the saved file's path. With no match replaceAll returns the whole script and the read
        // below fails.
        String saved = script(browser).replaceAll("(?s).*\"data\":\"([^\"]*ticket.txt)\".*", "$1");
        assertEquals("Seat 12", new String(Files.readAllBytes(Paths.get(saved))));
        JsonObject me = new backend.BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000305");
        UserManager.getInstance().login(GsonHolder.GSON.fromJson(me, User.class));
        js(browser, "login", "{}");
        waitFor(() -> script(browser).contains("\"userId\":" + me.get("userId")));
        // The page's login answer must hold the userId but never the session token.
        assertTrue(script(browser), script(browser).contains("\"userId\":" + me.get("userId")) && !script(browser).contains(me.get("session").getAsString()));
        js(browser, "closeWebview", "{}");
        assertTrue(browser.isFinishing());

        BrowserActivity dialog = browse(BrowserActivity.getWithDialogStyleParamUrl(url));
        assertEquals(View.GONE, header(dialog.getWindow().getDecorView()).getVisibility());
    }

    @Test
    public void jsCallsWithoutTheirArgumentsGetTheCodesFailure() throws Exception {
        BrowserActivity browser = browse(server.url() + "files/event.html");
        js(browser, "request", "{\"url\":\"" + server.url() + "qingxi/config/v1/initConfigList\"}");
        assertTrue(script(browser), script(browser).contains("url or method is null"));
        js(browser, "share", "{\"shareType\":\"link\",\"shareUrl\":\"" + server.url() + "\"}");
        assertTrue(script(browser), script(browser).contains("shareUrl or title is null"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js(browser, "saveFile", "{\"filename\":\"empty.txt\"}");
        assertTrue(script(browser), script(browser).contains("fileName or content is null"));
    }

    @Test
    public void pageAsksForAShareToWeChat() throws Exception {
        // WeChat.install runs before the share is asked; the QQ case in ShareTest goes without it.
        WeChat.install();
        String url = server.url() + "files/harbour.html";
        // The new tag's id becomes the share's bizId with bizType 20, so the server counts it
        // under "20:" plus that id, e.g. "20:7" for tag 7.
        long topicId = Feeds.addTag(server, "Harbour lights", "", "Boats at night").get("id").getAsLong();
        BrowserActivity browser = browse(url);
        js(browser, "share", "{\"shareType\":\"link\",\"shareUrl\":\"" + url + "\",\"title\":\"Harbour lights\","
                + "\"bizType\":20,\"bizId\":" + topicId + ",\"sharePlatform\":\"WEIXIN\"}");
        Intent sent = WeChat.sent();
        assertEquals(url, sharedLink(sent));
        WeChat.replies(sent);
        // The count lands only after WeChat's reply, so the key is awaited; exactly one share must
        // be counted.
        waitFor(() -> server.shares.containsKey("20:" + topicId));
        assertEquals(Integer.valueOf(1), server.shares.get("20:" + topicId));
        // The page's share callback reports success as data true, and the browser then finishes.
        assertTrue(script(browser), script(browser).contains("\"data\":true"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aboutOpensThePrivacyPolicy() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.layout_privacy_policy).performClick();
        Intent open = shadowOf(about).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertTrue(Screens.texts(page).contains(page.getString(R.string.setting_privacy_policy)));
        assertEquals(open.getStringExtra(WebViewActivity.KEY_URL), shadowOf(web(page)).getLastLoadedUrl());
    }

    /** No network: the WebView reports the page started, failed and finished; the error view stays. */
    @Test
    public void aPrivacyPolicyThatFailsToLoadShowsTheErrorView() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.layout_privacy_policy).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        String url = shadowOf(web(page)).getLastLoadedUrl();
        // The WebViewClient is called by hand in the order a failed load reports: started, a host
        // lookup error, then finished. The finish after the error must not bring the web view back
        // over the error view.
        WebViewClient client = shadowOf(web(page)).getWebViewClient();
        client.onPageStarted(web(page), url, null);
        client.onReceivedError(web(page), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", url);
        client.onPageFinished(web(page), url);
        assertTrue(Screens.texts(page), Screens.texts(page).contains("加载失败"));
        // isShown is false when the view or any ancestor is not visible.
        assertFalse(web(page).isShown());
    }

    @Test
    public void topicLinkOpensTheTopicPage() throws Exception {
        long topicId = Feeds.addTag(server, "Tide pools", "", "Crabs under stones").get("id").getAsLong();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://tag?id=" + topicId)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(TagDetailActivity.class.getName(), target.activityInfo.name);
        TagDetailActivity page = Robolectric.buildActivity(TagDetailActivity.class, link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
        assertTrue(Screens.waitForText(page, "Crabs under stones").contains("Crabs under stones"));
    }

    @Test
    public void aTopicLinkWithoutAnIdOpensTheTopicPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://tag")).setClass(RuntimeEnvironment.getApplication(), TagDetailActivity.class);
        TagDetailActivity page = Robolectric.buildActivity(TagDetailActivity.class, link).setup().get();
        Screens.idle();
        // Without an id the page still hosts its fragment and stays open instead of finishing.
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container) != null && !page.isFinishing());
    }

    @Test
    public void profileUriOpensTheUserAndFollows() throws Exception {
        JsonObject other = new backend.BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000302");
        long otherId = other.get("userId").getAsLong();
        JsonObject me = new backend.BackendClient(server.url(), SecurityGuardManager.SECRET, AppKeys.appKey).register(server, "13800000304");
        UserManager.getInstance().login(GsonHolder.GSON.fromJson(me, User.class));
        // With doFollow=1 the profile screen must also make me follow otherId, which the server's
        // follows map records.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://user?id=" + otherId + "&doFollow=1"))
                .setClass(RuntimeEnvironment.getApplication(), UserActivity.class);
        UserActivity page = Robolectric.buildActivity(UserActivity.class, open).setup().get();
        String nick = other.get("nickName").getAsString();
        assertTrue(Screens.waitForText(page, nick).contains(nick));
        // follows maps a follower's userId to the ids followed; getOrDefault with an empty set
        // keeps the check from failing on a null set before the follow arrives.
        waitFor(() -> server.follows.getOrDefault(me.get("userId").getAsLong(), java.util.Set.of()).contains(otherId));
        assertTrue(server.follows.get(me.get("userId").getAsLong()).contains(otherId));
    }

    /**
     * Builds an in-memory zip of one entry; closing the stream in the try writes the archive's
     * trailing directory, so toByteArray must come after it.
     */
    private static byte[] zip(String name, String content) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(name));
            zip.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Lowercase hex MD5, two digits per byte, 32 characters; %02x adds 256 to a negative byte, so
     * -1 becomes "ff" and 10 becomes "0a".
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A3 and its rule: a zip whose md5 does not match is not used; the next round, after the back-off, takes the good one. */
    @Test
    public void aNewerStoryTemplateIsCheckedUnzippedAndUsed() throws Exception {
        // The path in use before any update, to show the rejected zip leaves it unchanged.
        String before = ResManager.getDetailPagePath();
        File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/qx_detail_page.zip");
        // Version 47 is published with the md5 of other bytes, so its zip never matches its
        // declared checksum.
        Web.publishTemplate(server, "qx_detail_page", 47, zip("article.html", "<p>template 47</p>"), md5("tampered".getBytes()));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(downloaded::exists);
        // Ten idle rounds give any unzip or switch after the download time to happen before the
        // path is compared.
        for (int i = 0; i < 10; i++) {
            Screens.idle();
        }
        assertEquals(before, ResManager.getDetailPagePath());

        byte[] good = zip("article.html", "<p>template 48</p>");
        Web.publishTemplate(server, "qx_detail_page", 48, good, md5(good));
        // Moving the main looper's clock six minutes on lets the back-off after the rejected
        // version run out before the next round.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ResManager.getDetailPagePath().contains("qx_detail_page_48"));
        String path = ResManager.getDetailPagePath();
        assertTrue(path, path.startsWith("file://") && path.endsWith("qx_detail_page_48/article.html"));
        assertEquals("<p>template 48</p>", new String(Files.readAllBytes(Paths.get(path.substring(7)))));
        assertFalse(downloaded.exists());
    }
}
