// Stand-in for the UT analytics SDK (not served): the tracker. Sent hits and page hits (one per
// page appearance, built when the page disappears) are kept in memory, the newest MAX_HITS of
// them; with UT logging on they are also logged.
package com.ut.mini;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UTTracker {

    private static final String TAG = "UTTracker";
    private static final int MAX_HITS = 1000;

    private static class PageState {
        String name;
        boolean skip;
        long appearTime;
        final Map<String, String> properties = new HashMap<>();
    }

    private final List<Map<String, String>> hits = new ArrayList<>();
    private final Map<Object, PageState> pages = new WeakHashMap<>();
    private String appVersion;
    private String channel;
    private boolean logEnabled;

    void setAppInfo(String appVersion, String channel, boolean logEnabled) {
        this.appVersion = appVersion;
        this.channel = channel;
        this.logEnabled = logEnabled;
    }

    public synchronized void send(Map<String, String> hit) {
        if (hit == null) {
            return;
        }
        Map<String, String> record = new HashMap<>(hit);
        if (appVersion != null) record.put("_appVersion", appVersion);
        if (channel != null) record.put("_channel", channel);
        hits.add(record);
        if (hits.size() > MAX_HITS) {
            hits.remove(0);
        }
        if (logEnabled) {
            Log.d(TAG, "hit " + record);
        }
    }

    /** The hits recorded so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        // getHits exists only in this stub; the real tracker uploads its hits and gives no way to
        // read them back.
        return new ArrayList<>(hits);
    }

    public synchronized void skipPage(Object page) {
        state(page).skip = true;
    }

    public synchronized void updatePageName(Object page, String pageName) {
        state(page).name = pageName;
    }

    public synchronized void updatePageProperties(Object page, Map<String, String> properties) {
        if (properties != null) {
            state(page).properties.putAll(properties);
        }
    }

    public synchronized void pageAppearDonotSkip(Object page, String pageName) {
        PageState state = state(page);
        state.skip = false;
        state.name = pageName;
        state.appearTime = System.currentTimeMillis();
    }

    public synchronized void pageDisAppear(Object page) {
        PageState state = state(page);
        if (!state.skip && state.appearTime > 0 && state.name != null) {
            Map<String, String> hit = new HashMap<>(state.properties);
            hit.put(UTHitBuilders.UTHitBuilder.FIELD_TYPE, "page");
            hit.put(UTHitBuilders.UTHitBuilder.FIELD_PAGE, state.name);
            hit.put("_duration", String.valueOf(System.currentTimeMillis() - state.appearTime));
            send(hit);
        }
        state.appearTime = 0;
    }

    private PageState state(Object page) {
        PageState state = pages.get(page);
        if (state == null) {
            state = new PageState();
            pages.put(page, state);
        }
        return state;
    }
}
