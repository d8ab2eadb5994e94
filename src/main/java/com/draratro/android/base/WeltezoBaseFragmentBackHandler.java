package com.draratro.android.base;

/**
 * WeltezoBaseFragment implements this and returns false unless a subclass overrides it.
 */
public interface WeltezoBaseFragmentBackHandler {
    boolean onBackPressed();
}
