/*
 * Reports page views of one Activity, or of a Fragment's host Activity, to the UT tracker. The
 * page name comes from the constructor, or from the PageName annotation when the given name is
 * empty. With no name at all, enterPage tells the tracker to skip the page, and refreshPageName
 * and switchPage do nothing. Properties always start from Stat.commonProperties with the caller's
 * map added on top.
 */
package com.draratro.android.stat;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.ut.mini.UTAnalytics;

import java.util.Map;

public class PageTracker {

    private Activity activity;
    private String pageName;

    public PageTracker(final Activity activity, final String pageName) {
        this.activity = activity;
        this.pageName = (TextUtils.isEmpty(pageName) ? Stat.pageNameOf(activity) : pageName);
    }

    public PageTracker(final Fragment fragment, final String pageName) {
        // The host Activity is read once, here, so the fragment must be attached when the tracker
        // is built.
        this.activity = fragment.getActivity();
        this.pageName = (TextUtils.isEmpty(pageName) ? Stat.pageNameOf(fragment) : pageName);
    }

    public String getPageName() {
        return this.pageName;
    }

    public void enterPage(final Map<String, String> props) {
        if (TextUtils.isEmpty(this.pageName)) {
            UTAnalytics.getInstance().getDefaultTracker().skipPage(this.activity);
        } else {
            // Properties are updated before the page name is set.
            this.updateProperties(props);
            UTAnalytics.getInstance().getDefaultTracker().updatePageName(this.activity, this.pageName);
        }
    }

    public void refreshPageName() {
        if (!TextUtils.isEmpty(this.pageName)) {
            UTAnalytics.getInstance().getDefaultTracker().updatePageName(this.activity, this.pageName);
        }
    }

    public void switchPage(final Map<String, String> props) {
        if (!TextUtils.isEmpty(this.pageName)) {
            // Ends the current page, refreshes its properties and starts it again as a new
            // appearance that is not skipped. props must be non-null, because putAll rejects null.
            UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(this.activity);
            final Map<String, String> properties = Stat.commonProperties();
            if (properties != null) {
                properties.putAll(props);
            }
            UTAnalytics.getInstance().getDefaultTracker().updatePageProperties(this.activity, properties);
            UTAnalytics.getInstance().getDefaultTracker().pageAppearDonotSkip(this.activity, this.pageName);
        }
    }

    public void updateProperties(final Map<String, String> params) {
        final Map<String, String> properties = Stat.commonProperties();
        if (properties != null) {
            // The caller's entries are added after the shared ones, so a caller key replaces a
            // shared key of the same name.
            properties.putAll(params);
        }
        UTAnalytics.getInstance().getDefaultTracker().updatePageProperties(this.activity, properties);
    }

}
