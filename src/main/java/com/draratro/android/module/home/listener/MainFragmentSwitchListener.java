/*
 * Callback pair for telling a fragment it has been hidden or shown.
 */
package com.draratro.android.module.home.listener;

public interface MainFragmentSwitchListener {

    void onSwitchHide();

    void onSwitchShow();

}
