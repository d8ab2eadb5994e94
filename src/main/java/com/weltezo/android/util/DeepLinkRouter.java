/*
 * Routes app URIs to screens by their path. /article prepares the article web view, then starts
 * ArticleActivity 150 ms later on the main handler, optionally with MainActivity beneath it. /home
 * starts MainActivity with an optional target tab. A "main" host opens the main screen through
 * Navigator. Any other URI is started as an intent carrying just the URI, preceded by MainActivity
 * when none is alive. Activity starts go through helpers that turn a null argument or any thrown
 * error into false. A context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK.
 */
package com.weltezo.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.MainActivity;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.manager.ActivityManager;

public class DeepLinkRouter {

    /**
     * Uri.parse does no validation, so a malformed string still reaches the path switch.
     */
    public static boolean openUri(Context context, String uri, boolean createMainIfEmpty) {
        return openUri(context, Uri.parse(uri), createMainIfEmpty);
    }

    /**
     * 打开 URI
     */
    public static boolean openUri(
            final Context context, Uri uri, boolean createMainIfEmpty
    ) {

        AppLogger.debug("starting uri: %s", uri);

        if (uri == null) {
            return false;
        }

        // A URI without a path, such as a bare scheme and host, is matched as the empty string and
        // goes to the default branch.
        String path = uri.getPath();
        if (path == null) {
            path = "";
        }

        switch (path) {

            case "/article": {

                // Missing or non-numeric ids become 0 through getLongParam.
                final long articleId = getLongParam(uri, "id", 0L);
                final long jumpCommentId = getLongParam(uri, "jumpCommentId", 0L);

                // Called right away, 150 ms before ArticleActivity is started.
                ArticleWebViewManager.getInstance()
                        .displayArticle(articleId);

                final Intent articleIntent = new Intent(context, ArticleActivity.class);
                articleIntent.putExtra("extra_article_id", articleId);
                articleIntent.putExtra("extra_jump_comment_id", jumpCommentId);

                final boolean hasActivity = context instanceof Activity;
                if (!hasActivity) {
                    articleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // MainActivity and ArticleActivity are started together, so the article opens on
                // top of the main screen with the main screen beneath it in the back stack.
                if (createMainIfEmpty) {
                    articleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final Intent mainIntent = new Intent(context, MainActivity.class);
                    if (!hasActivity) {
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        articleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    final Intent[] intents = {mainIntent, articleIntent};
                    // The outcome of the delayed start is not reported back; this branch still
                    // returns true.
                    AppGlobals.getMainHandler().postDelayed(() -> launchActivities(context, intents), 150);
                } else {
                    AppGlobals.getMainHandler().postDelayed(() -> launchActivity(context, articleIntent), 150);
                }
                break;
            }
            case "/home": {
                // 跳转到首页
                final Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final boolean hasActivity = context instanceof Activity;
                if (!hasActivity) {
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                final String targetTab = getStringParam(uri, "target_tab", null);
                if (!TextUtils.isEmpty(targetTab)) {
                    mainIntent.putExtra("target_tab", targetTab);
                }
                // Its result is ignored; /home always returns true.
                startActivitySafely(context, mainIntent);
                break;
            }
            default: {
                // The host is compared case-insensitively, so "MAIN" and "main" both go to
                // Navigator.openMain.
                if ("main".equalsIgnoreCase(uri.getHost())) {
                    Navigator.openMain(context);
                } else {
                    final Intent deepLinkIntent = new Intent();
                    deepLinkIntent.setData(uri);
                    final boolean hasActivity = context instanceof Activity;
                    if (!hasActivity) {
                        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // MainActivity 不存在则应该先创建 MainActivity
                    final Activity firstMainActivity = CollectionUtil.find(ActivityManager.getInstance()
                            .getActivities(), DeepLinkRouter::isMainActivity);
                    if (firstMainActivity == null) {
                        final Intent mainIntent = new Intent(context, MainActivity.class);
                        if (!hasActivity) {
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        // Returns the start result here instead of falling through to true.
                        return startActivitiesSafely(context, new Intent[]{mainIntent, deepLinkIntent});
                    } else {
                        return startActivitySafely(context, deepLinkIntent);
                    }
                }
                break;
            }
        }

        return true;
    }

    private static void launchActivities(Context context, Intent[] intents) {
        startActivitiesSafely(context, intents);
    }

    private static void launchActivity(Context context, Intent intent) {
        startActivitySafely(context, intent);
    }

    private static boolean isMainActivity(Activity activity) {
        return activity != null && activity instanceof MainActivity;
    }

    private static boolean startActivitySafely(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    private static boolean startActivitiesSafely(Context context, Intent[] intents) {
        if (context == null || intents == null) {
            return false;
        }
        try {
            context.startActivities(intents);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public static long getLongParam(Uri uri, String key, long defaultValue) {
        try {
            // A missing key gives null, and Long.valueOf(null) throws NumberFormatException.
            // Absent and malformed values therefore both fall to defaultValue, and so does a null
            // uri.
            return Long.valueOf(uri.getQueryParameter(key));
        } catch (Throwable ex) {
            // ignore
        }
        return defaultValue;
    }

    public static int getIntParam(Uri uri, String key, int defaultValue) {
        try {
            return Integer.valueOf(uri.getQueryParameter(key));
        } catch (Throwable ex) {
            // ignore
        }
        return defaultValue;
    }

    public static String getStringParam(Uri uri, String key, String defaultValue) {
        try {
            // An absent key returns null, not defaultValue. defaultValue is reached only when
            // getQueryParameter throws, as it does for a non-hierarchical URI.
            return uri.getQueryParameter(key);
        } catch (Throwable ex) {
            // ignore
        }
        return defaultValue;
    }
}
