/*
 * Drives the main screen under Robolectric against the shared test backend and checks three
 * startup jobs: the notification-permission prompt, the first-card guide that shows once, and the
 * analytics hits. A class-level seed publishes one story and sets a config value before any
 * activity starts, so every startMain call can wait for that story in the feed before the test
 * acts. Helpers sleep real time before clicks, because debounced views measure gaps on the wall
 * clock, and started() drains the activity's queue of started intents to find one class. Within a
 * test, later startMain calls see what earlier ones left behind, such as the prompt's cancel
 * choice and the guide having shown.
 */
package com.draratro.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.draratro.android.app.AppGlobals;
import com.ut.mini.UTAnalytics;
import com.weltezo.android.notification.DialogFragmentActivity;
import com.weltezo.android.notification.NotificationAuthDialogFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A7 (notification permission), A8 (newbie guides) and A9 (analytics) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
    @BeforeClass
    public static void seed() throws Exception {
        // Published once for the whole class; startMain waits for this title, so every test
        // depends on it reaching the feed.
        TestBackend.client("13800000021").call("POST", "/draratro/article/v1/publish",
                "title", "Story for jobs", "content", "<p>Hi</p>", "tagIds", "", "isAnonymous", "0");
        // Set on the backend's init config before any activity is built, so the app reads it at
        // startup; the analytics test relies on the http_end hits this produces.
        TestBackend.get().initConfig.addProperty("httpPerfFreq", 1);
    }

    private static MainActivity startMain() throws Exception {
        // Builds MainActivity from the intent the launch screen starts next, so the real launch
        // path runs rather than a direct open, and returns only once the seeded story is on
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.next(Screens.launch())).setup().get();
        assertTrue(Screens.waitForText(main, "Story for jobs").contains("Story for jobs"));
        return main;
    }

    /** Lets real time pass (clicks closer than 300 ms are dropped), then runs the main looper. */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        Screens.idle();
    }

    private static Intent started(Activity activity, Class<?> type) {
        // Pops intents off the shadow queue until one names the given class; intents before the
        // match are consumed. The result is null when nothing matches, including when the queue is
        // empty.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void notificationsOffAsksUntilToldNotToRemind() throws Exception {
        Context app = AppGlobals.getAppContext();
        // Turns notifications off at the system level before the main screen starts, which is what
        // makes it ask.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Intent ask = started(startMain(), DialogFragmentActivity.class);
        assertEquals(NotificationAuthDialogFragment.class.getName(), ask.getStringExtra("extra_fragment_class"));

        // Built from the intent the main screen started, so the fragment-class extra reaches the
        // host.
        ActivityController<DialogFragmentActivity> host = Robolectric.buildActivity(DialogFragmentActivity.class, ask).setup();
        Screens.idle();
        // The dialog fragment is looked up by its tag; requireView throws if it has no view yet,
        // which is why the looper runs first.
        View dialog = ((DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        assertTrue(Screens.texts(dialog), Screens.texts(dialog).contains("开启通知"));
        Screens.click(dialog, "去开启");
        // The enable button leads to the app's notification settings page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.get()).getNextStartedActivity().getAction());
        host.pause().resume(); // back from the settings with notifications still off
        // Waits out the 300 ms debounce after the earlier tap on the same dialog.
        idle(400);
        // Cancel after returning from settings must finish the host and stop further prompts, so
        // the next startMain in this test starts no DialogFragmentActivity although notifications
        // are still off.
        dialog.findViewById(R.id.tv_cancel).performClick();
        Screens.idle();
        assertTrue(host.get().isFinishing());
        assertNull(started(startMain(), DialogFragmentActivity.class));
    }

    @Test
    public void recommendFirstCardGuideShowsOnce() throws Exception {
        MainActivity first = startMain();
        // First launch in the test shows the guide overlay.
        assertNotNull(first.findViewById(R.id.fl_hollow));
        MainActivity second = startMain();
        // The second launch gets half a second for a guide to appear; none may.
        idle(500);
        assertNull(second.findViewById(R.id.fl_hollow));
    }

    @Test
    public void pageClickExposureAndSampledRequestsReachAnalytics() throws Exception {
        // Hits recorded before this test are skipped later through subList, so only this run's
        // events are checked.
        int before = UTAnalytics.getInstance().getDefaultTracker().getHits().size();
        MainActivity main = startMain();
        idle(800); // the card stays on screen long enough to count as seen
        ((View) main.findViewById(R.id.tv_title).getParent().getParent().getParent()).performClick();
        idle(400);
        // Switches away from the home list tab after the card click; the page hit for home_list is
        // then looked for among the collected events.
        main.findViewById(R.id.rb_qa).performClick();
        Screens.idle();
        List<String> events = new ArrayList<>();
        List<Map<String, String>> hits = UTAnalytics.getInstance().getDefaultTracker().getHits();
        for (Map<String, String> hit : hits.subList(before, hits.size())) {
            // Each hit becomes "type event title on page", with qe_title falling back to qe_path;
            // missing keys print as null, so a page hit reads "page null null on home_list" and a
            // request reads "custom http_end /... on all_page".
            events.add(hit.get("_type") + " " + hit.get("_event") + " " + hit.getOrDefault("qe_title", hit.get("qe_path"))
                    + " on " + hit.get("_page"));
        }
        assertTrue(events.toString(), events.contains("page null null on home_list"));
        assertTrue(events.toString(), events.contains("control post_click Story for jobs on home_list"));
        // Matched by prefix only, so the page value of the exposure hit is not pinned.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("custom post_show Story for jobs")));
        // httpPerfFreq is 1: every request of the run is sampled
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("custom http_end /") && e.endsWith(" on all_page")));
    }
}
