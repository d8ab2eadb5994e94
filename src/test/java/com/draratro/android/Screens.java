package com.draratro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draratro.android.utils.GsonHolder;
import com.google.gson.JsonObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as Android and its user do, for the start and the tests. */
final class Screens {
    private Screens() {
    }

    /** Creates the launcher activity from its MAIN/LAUNCHER intent. */
    static SplashActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /**
     * Lets the activity run until it starts the next one. The first launch asks for
     * READ_PHONE_STATE: the dialog's button is pressed and the system's request is answered as a
     * user who declines.
     */
    static Intent next(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println(activity.getClass().getSimpleName() + " dialog: " + (message == null ? "" : message.getText()));
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null) {
                    int[] results = new int[request.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the screen shows the text (or about 5 s have passed). */
    static String waitForText(Activity activity, String text) throws InterruptedException {
        String texts = "";
        for (int i = 0; i < 50 && !texts.contains(text); i++) {
            idle();
            texts = texts(activity);
        }
        return texts;
    }

    static void idle() throws InterruptedException {
        Thread.sleep(30);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The texts of the visible views, one a line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The texts of a view and the visible views in it, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The texts a dialog shows, one a line. */
    static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Lets the app run until done holds, or for 15 s of its time. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    /** Lets the app run until the activity shows the text, which it must. */
    static void waitFor(Activity a, String text) throws InterruptedException {
        waitFor(() -> texts(a).contains(text));
        assertTrue(texts(a), texts(a).contains(text));
    }

    /** Logs the app in as the user the server answered a login with. */
    static void login(JsonObject user) {
        UserManager.getInstance().login(GsonHolder.GSON.fromJson(user, User.class));
    }

    /** Registers a user under the phone number and logs the app in as that user; returns the id. */
    static long login(String phone) throws Exception {
        JsonObject user = new BackendClient(TestBackend.get().url(), SecurityGuardManager.SECRET, AppKeys.appKey)
                .register(TestBackend.get(), phone);
        login(user);
        return user.get("userId").getAsLong();
    }

    /** The first view in the tree that shows the text. */
    static View find(View v, String text) {
        View found = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    static void click(View root, String text) throws InterruptedException {
        tap(find(root, text));
    }

    /** Clicks the view, or its nearest clickable parent. */
    static void tap(View v) throws InterruptedException {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** What a page's script does: window._dsbridge.call(name, {data, _cb}). */
    static void js(WebView web, String name, String data) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, name, "{\"data\":" + data + ",\"_cb\":\"cb\"}");
        idle();
    }

    /** The last script the app ran in the web view (results handed back to the page's callbacks). */
    static String script(WebView web) {
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The pooled web view a story page runs in. */
    static WebView storyWeb(Activity story) {
        try {
            java.lang.reflect.Field f = com.draratro.android.article.view.ArticleActivity.class.getDeclaredField("mArticleWebView");
            f.setAccessible(true);
            return (WebView) f.get(story);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
