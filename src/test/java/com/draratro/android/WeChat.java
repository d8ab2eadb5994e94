package com.draratro.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.draratro.android.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays WeChat's side of a share or a sign-in: installed with the signature its SDK checks for,
 * it takes the message the app hands over and answers through the app's WXEntryActivity. The app
 * keeps its first context in its WeChat singletons, so a test class goes through WeChat in one test.
 */
final class WeChat {
    private WeChat() {
    }

    /** WeChat, installed with the signature its SDK checks for. */
    static void install() throws Exception {
        java.lang.reflect.Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** The message the app handed to WeChat. */
    static Intent sent() throws Exception {
        for (int i = 0; i < 60; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && "com.tencent.mm".equals(next.getComponent().getPackageName())) {
                return next;
            }
            if (next == null) {
                Screens.idle();
            }
        }
        throw new AssertionError("nothing was sent to WeChat");
    }

    /** What WeChat does once the user has sent the message: it opens the app's WXEntryActivity with its reply. */
    static void replies(Intent sent) throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        answer(sent, resp);
    }

    /**
     * What WeChat does when the app asks it to sign in and its user agrees: it has its sign-in
     * service (the backend stand-in) authorize the account for a code and hands that to the app.
     */
    static void signsIn(Intent sent, String account) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.get().url() + "oauth/v1/authorize").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("platform=wechat&account=" + account).getBytes(StandardCharsets.UTF_8));
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        try (InputStream in = c.getInputStream()) {
            resp.code = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("code");
        }
        resp.errCode = 0;
        resp.state = sent.getStringExtra("_wxapi_sendauth_req_state");
        answer(sent, resp);
    }

    private static void answer(Intent sent, BaseResp resp) throws Exception {
        resp.transaction = sent.getStringExtra("_wxapi_basereq_transaction");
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
}
