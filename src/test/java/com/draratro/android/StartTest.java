/*
 * Robolectric tests follow the start from the launcher through SplashActivity to MainActivity.
 * seed publishes a story for the feed, serves the app's own splash logo as ad.png, adds two splash
 * ads and puts a saying into the remote config. One test checks the saying reaches AppGlobals and
 * preferences; the others check the feed, that the cached ad shows with a skip button, and that
 * back on the ad leaves without opening the main screen.
 */
package com.draratro.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draratro.android.manager.SplashManager;
import com.draratro.android.app.AppGlobals;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltezo.android.util.PreferenceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;
import backend.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A1, A2 and the start: launcher → splash (logo or ad) → main screen with the recommend feed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static JsonObject ad;

    /** The app fetches the first feed page and the splash ads as it starts: they are put there first. */
    @BeforeClass
    public static void seed() throws Exception {
        TestBackend.client("13800000011").call("POST", "/draratro/article/v1/publish",
                "title", "Story on the main screen", "content", "<p>Hello</p>", "tagIds", "", "isAnonymous", "0");
        BackendServer server = TestBackend.get();
        server.files.put("ad.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_splash_logo.png")));
        long now = System.currentTimeMillis();
        // Live from a minute ago until an hour from now: with now at 1 000 000 ms the window is
        // 940 000 to 4 600 000 ms.
        ad = Config.addAd(server, "splash", server.url() + "files/ad.png", "", now - 60_000, now + 3_600_000);
        // Starts when the first ends, so it is not yet live and must not be the ad picked.
        Config.addAd(server, "splash", server.url() + "files/ad.png", "", now + 3_600_000, now + 7_200_000);
        JsonArray sayings = new JsonArray();
        sayings.add("A saying from the server");
        server.initConfig.add("famousSayingList", sayings);
    }

    @Test
    public void startFetchesTheRemoteConfigAndKeepsIt() throws Exception {
        Screens.next(Screens.launch());
        // Up to 50 idle rounds until the fetched saying shows in the global config.
        for (int i = 0; i < 50 && !AppGlobals.getInitConfig().famousSayingList.contains("A saying from the server"); i++) {
            Screens.idle();
        }
        assertTrue(AppGlobals.getInitConfig().famousSayingList.contains("A saying from the server"));
        // The fetched config is also stored as text under key_init_config_data.
        assertTrue(PreferenceUtils.getString2(AppGlobals.getAppContext(), "key_init_config_data").contains("A saying from the server"));
    }

    @Test
    public void launcherOpensMainShowingPublishedStory() throws Exception {
        Intent next = Screens.next(Screens.launch());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(Screens.waitForText(main, "Story on the main screen").contains("Story on the main screen"));
    }

    /** The first launch fetches the ads and their images for the next one. */
    private static void cacheTheAd() throws Exception {
        Robolectric.buildActivity(MainActivity.class, Screens.next(Screens.launch())).setup();
        // Up to 100 idle rounds for the splash ad to be fetched and cached.
        for (int i = 0; i < 100 && SplashManager.getInstance().getSplashAd() == null; i++) {
            Screens.idle();
        }
        assertNotNull(SplashManager.getInstance().getSplashAd());
        // The cached ad must be the live one, not the later one.
        assertEquals(ad.get("id").getAsLong(), SplashManager.getInstance().getSplashAd().id);
    }

    @Test
    public void splashShowsCachedAdInsideItsWindowAndSkipOpensMain() throws Exception {
        cacheTheAd();
        // This second launch finds the ad cached by the first.
        SplashActivity splash = Screens.launch();
        Screens.idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.iv_splash).getVisibility());
        TextView skip = splash.findViewById(R.id.tv_skip);
        // The skip button's label begins with "跳过".
        assertTrue(skip.getText().toString().startsWith("跳过"));
        skip.performClick();
        // Skipping opens the main screen without waiting for the countdown.
        assertEquals(MainActivity.class.getName(), Screens.next(splash).getComponent().getClassName());
    }

    @Test
    public void backOnTheAdLeavesTheAppWithoutOpeningMain() throws Exception {
        cacheTheAd();
        // A launcher intent, as the home screen sends.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup();
        Screens.idle();
        splash.get().onBackPressed();
        splash.pause().stop().destroy(); // as Android does after back
        Thread.sleep(4000); // longer than the ad's 3 s countdown
        Screens.idle();
        // Nothing is started, even after the countdown has had time to run out.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
