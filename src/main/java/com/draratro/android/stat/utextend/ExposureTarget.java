/*
 * Holds the visibility-tracking record for one view: when it was first seen, how long it has been
 * visible, its visibility state and ratio, and extra params. Equality and hashing use only tag. So
 * two targets that wrap different views but share a tag count as the same entry in a set or map.
 */
package com.draratro.android.stat.utextend;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.analytics.utils.Logger;
import com.ut.mini.exposure.ExposureConfigMgr;

import java.util.Map;

public class ExposureTarget {

    public View view;
    public String tag;
    public String pageName;
    public Map<String, Object> params;
    public long startTime = 0;
    public long lastVisibleTime = 0;
    public long totalVisibleTime = 0;
    public int state = 0;          // 0:初始值，1:可见，2:不可见
    public double visibleRatio = 0.0;

    public ExposureTarget(View view) {
        this.view = view;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (!(o instanceof ExposureTarget)) {
            return false;
        }

        ExposureTarget compareTarget = (ExposureTarget) o;
        return TextUtils.equals(tag, compareTarget.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        // The content description is added only when it is non-empty. Otherwise that segment is
        // blank but its separator is still written.
        return view.getClass().getSimpleName() + ":"
                + tag + ":"
                + (TextUtils.isEmpty(view.getContentDescription()) ? "" : view.getContentDescription()) + ":"
                + stateToString(state);
    }

    /**
     * Measures from startTime to now, so startTime must already hold the moment tracking began.
     * Both bounds are exclusive: if timeThreshold were 500, a duration of exactly 500 ms would
     * return false.
     */
    protected boolean isDurationInRange() {
        long duration = System.currentTimeMillis() - startTime;
        Logger.c(null,"元素", tag,"duration", duration);
        return duration > ExposureConfigMgr.timeThreshold && duration < ExposureConfigMgr.maxTimeThreshold;
    }

    private String stateToString(int state) {
        String stateMsg = "";
        // Any code other than 1 or 2, including unexpected values, prints as the initial state.
        if (state == 1) {
            stateMsg = "可见";
        } else if (state == 2) {
            stateMsg = "不可见";
        } else {
            stateMsg = "初始值";
        }

        return stateMsg;
    }
}
