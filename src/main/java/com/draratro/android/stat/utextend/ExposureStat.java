package com.draratro.android.stat.utextend;

import android.view.ViewGroup;

/**
 * 页面显示/隐藏时通知曝光统计：显示时重新检查容器内被跟踪 View 的可见性，隐藏时结束它们的曝光。
 */
public class ExposureStat {

    public static void onContainerShow(ViewGroup container) {
        ExposureTracker.getInstance().checkContainer(container);
    }

    public static void onContainerHide(ViewGroup container) {
        ExposureTracker.getInstance().hideContainer(container);
    }
}
