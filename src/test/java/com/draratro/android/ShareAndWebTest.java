package com.draratro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.module.category.TagDetailActivity;
import com.draratro.android.module.vote.view.VoteDetailFragment;
import com.draratro.android.slidelist.DetailListActivity;
import com.draratro.android.res.ResManager;
import com.draratro.android.web.BrowserActivity;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.draratro.android.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.weltezo.android.module.other.view.AboutActivity;
import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.polo.event.ShareEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Feeds;
import backend.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs M1, M2 (sharing), N1, N2 (web pages), A3 (H5 template updates), P2 (a screen opened for the
 * id in its URI). The test plays the H5 page's side of the JS bridge and WeChat's side of a share.
 */
@RunWith(RobolectricTestRunner.class)
// the WeChat SDK's classes carry no stack map frames, which instrumenting adds
@org.robolectric.annotation.Config(qualifiers = "h4000dp", instrumentedPackages = "com.tencent.mm.opensdk")
public class ShareAndWebTest {
    private static BackendServer server;
    private static JsonObject vote;
    private final List<ShareEvent> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        vote = TestBackend.client("13800000301").call("POST", "/draratro/vote/v1/publish", "title", "Rain or shine",
                "optionList", "[{\"type\":2,\"content\":\"Rain\"},{\"type\":2,\"content\":\"Shine\"}]", "tagIds", "")
                .getAsJsonObject("data");
    }

    @After
    public void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onShare(ShareEvent event) {
        events.add(event);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Screens.idle();
        }
    }

    private static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** What WeChat does once the user has sent the message: it opens the app's WXEntryActivity with its reply. */
    private static void weChatReplies() throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        resp.transaction = "WECHATwebpage" + System.currentTimeMillis();
        Bundle reply = new Bundle();
        resp.toBundle(reply);
        String content = "weixin://sendresp";
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), WXEntryActivity.class.getName())
                .putExtras(reply)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", resp.getType())
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"));
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        Screens.idle();
    }

    /** Taps a platform of the share panel. */
    private static void tapPlatform(ShareActivity share, String name) throws Exception {
        RecyclerView platforms = share.findViewById(R.id.recycler_view);
        platforms.measure(0, 0);
        platforms.layout(0, 0, 2000, 400);
        for (int i = 0; i < platforms.getChildCount(); i++) {
            if (Screens.texts(platforms.getChildAt(i)).contains(name)) {
                platforms.getChildAt(i).performClick();
            }
        }
        Screens.idle();
    }

    /** Opens the share panel from the vote page's share button. */
    private static ShareActivity shareTheVote() throws Exception {
        long voteId = vote.get("id").getAsLong();
        DetailListActivity detail = Robolectric.buildActivity(DetailListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://vote?id=" + voteId))).setup().get();
        Screens.waitForText(detail, "Rain or shine");
        Thread.sleep(300);
        VoteDetailFragment page = null;
        for (androidx.fragment.app.Fragment host : detail.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments()) {
                page = f instanceof VoteDetailFragment && f.isResumed() ? (VoteDetailFragment) f : page;
            }
        }
        page.getFooterView().findViewById(R.id.tv_share).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(ShareActivity.class, open).setup().get();
    }

    @Test
    public void shareAVoteToWeChat() throws Exception {
        installWeChat();
        EventBus.getDefault().register(this);
        long voteId = vote.get("id").getAsLong();
        ShareActivity share = shareTheVote();
        assertTrue(Screens.texts(share).contains("Moments"));
        tapPlatform(share, "WeChat");
        waitFor(() -> server.shortLinks.containsValue(vote.get("shareUrl").getAsString()));
        weChatReplies();
        waitFor(() -> server.shares.containsKey("11:" + voteId));
        assertEquals(Integer.valueOf(1), server.shares.get("11:" + voteId));
        assertTrue(events.stream().anyMatch(e -> e.result == ShareEvent.Result.SUCCESS && e.bizType == 11 && e.bizId == voteId));
        assertTrue(share.isFinishing());
    }

    @Test
    public void aMissingAppIsNamedAndNothingIsCounted() throws Exception {
        EventBus.getDefault().register(this);
        ShareActivity share = shareTheVote();
        int links = server.shortLinks.size();
        tapPlatform(share, "QQ");
        assertEquals(share.getString(R.string.social_app_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(events.stream().anyMatch(e -> e.result == ShareEvent.Result.ERROR && e.bizType == 11));
        assertEquals(links, server.shortLinks.size());
    }

    /** Opens an H5 page through its deep link draratro://browser?url=. */
    private static BrowserActivity browse(String url) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://browser?url=" + Uri.encode(url)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(BrowserActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(BrowserActivity.class, link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
    }

    /** What the page's script does: window._dsbridge.call(name, {data, _cb}). */
    private static void js(Activity page, String name, String data) throws Exception {
        Object bridge = shadowOf(web(page)).getJavascriptInterface("_dsbridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, name, "{\"data\":" + data + ",\"_cb\":\"cb\"}");
        Screens.idle();
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.web_view);
    }

    /** The last script the app ran in the page (results handed back to its callbacks). */
    private static String script(Activity page) {
        return String.valueOf(shadowOf(web(page)).getLastEvaluatedJavascript());
    }

    private static View header(View v) {
        if (v instanceof WeltezoHeaderView) {
            return v;
        }
        View found = null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = header(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    @Test
    public void browserLoadsThePageAndServesItsJsApi() throws Exception {
        String url = server.url() + "files/event.html";
        BrowserActivity browser = browse(url);
        assertEquals(url, shadowOf(web(browser)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, header(browser.getWindow().getDecorView()).getVisibility());
        js(browser, "setBizInfo", "{\"type\":20,\"id\":5}");
        js(browser, "request", "{\"url\":\"" + server.url() + "qingxi/config/v1/initConfigList\",\"method\":\"get\",\"data\":{}}");
        waitFor(() -> script(browser).contains("httpPerfFreq"));
        assertTrue(script(browser), script(browser).contains("\\\"code\\\":200") && script(browser).contains("httpPerfFreq"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js(browser, "saveFile", "{\"filename\":\"ticket.txt\",\"content\":\"" + java.util.Base64.getEncoder().encodeToString("Seat 12".getBytes()) + "\"}");
        waitFor(() -> script(browser).contains("ticket.txt"));
        String saved = script(browser).replaceAll("(?s).*\"data\":\"([^\"]*ticket.txt)\".*", "$1");
        assertEquals("Seat 12", new String(Files.readAllBytes(Paths.get(saved))));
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
        installWeChat();
        String url = server.url() + "files/harbour.html";
        long topicId = Feeds.addTag(server, "Harbour lights", "", "Boats at night").get("id").getAsLong();
        BrowserActivity browser = browse(url);
        js(browser, "share", "{\"shareType\":\"link\",\"shareUrl\":\"" + url + "\",\"title\":\"Harbour lights\","
                + "\"bizType\":20,\"bizId\":" + topicId + ",\"sharePlatform\":\"WEIXIN\"}");
        waitFor(() -> server.shortLinks.containsValue(url));
        weChatReplies();
        waitFor(() -> server.shares.containsKey("20:" + topicId));
        assertEquals(Integer.valueOf(1), server.shares.get("20:" + topicId));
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

    @Test
    public void topicLinkOpensTheTopicPage() throws Exception {
        long topicId = Feeds.addTag(server, "Tide pools", "", "Crabs under stones").get("id").getAsLong();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://tag?id=" + topicId)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(TagDetailActivity.class.getName(), target.activityInfo.name);
        TagDetailActivity page = Robolectric.buildActivity(TagDetailActivity.class, link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
        assertTrue(Screens.waitForText(page, "Crabs under stones").contains("Crabs under stones"));
    }

    private static byte[] zip(String name, String content) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(name));
            zip.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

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
        String before = ResManager.getDetailPagePath();
        File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/qx_detail_page.zip");
        Web.publishTemplate(server, "qx_detail_page", 47, zip("article.html", "<p>template 47</p>"), md5("tampered".getBytes()));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(downloaded::exists);
        for (int i = 0; i < 10; i++) {
            Screens.idle();
        }
        assertEquals(before, ResManager.getDetailPagePath());

        byte[] good = zip("article.html", "<p>template 48</p>");
        Web.publishTemplate(server, "qx_detail_page", 48, good, md5(good));
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ResManager.getDetailPagePath().contains("qx_detail_page_48"));
        String path = ResManager.getDetailPagePath();
        assertTrue(path, path.startsWith("file://") && path.endsWith("qx_detail_page_48/article.html"));
        assertEquals("<p>template 48</p>", new String(Files.readAllBytes(Paths.get(path.substring(7)))));
        assertFalse(downloaded.exists());
    }
}
