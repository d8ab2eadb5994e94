/*
 * Single callback for a tab click, which a fragment can react to.
 */
package com.draratro.android.module.home.listener;

public interface MainTabClickListener {

    void onTabClick();

}
