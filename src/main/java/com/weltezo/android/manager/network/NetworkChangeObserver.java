package com.weltezo.android.manager.network;

/**
 * Observer of network changes, notified by NetworkStateManager.
 */
public interface NetworkChangeObserver {

    void onNetWorkStateConnected(String currentChannel);

    void onNetWorkStateDisConnected();
}
