/*
 * Keeps one process-wide list of NetworkChangeObserver items, inherited from ItemList, and sends
 * connect and disconnect events to every registered observer. It also holds a network type string
 * that is read once when the singleton is built and can be replaced through setChannel.
 */
package com.weltezo.android.manager.network;

import com.weltezo.android.throttle.ItemList;
import com.melbelio.easylib.network.NetworkUtils;
import com.draratro.android.app.AppGlobals;

/**
 * 网络状态 管理者
 *
 */

public class NetworkStateManager extends ItemList<NetworkChangeObserver> {

    private static NetworkStateManager instance;

    /**
     * Read from NetworkUtils when the singleton is constructed; the notify methods never update
     * it, only setChannel does.
     */
    protected String channel = NetworkUtils.getNetworkType(AppGlobals.getAppContext());

    public void setChannel(String channel) {
        this.channel = channel;
    }

    private NetworkStateManager() {

    }

    public static NetworkStateManager getInstance() {
        if (instance == null) {
            synchronized (NetworkStateManager.class) {
                if (instance == null) {
                    instance = new NetworkStateManager();
                }
            }
        }
        return instance;
    }

    public void notifyConnected(String currentChannel) {
        // The items lock is held for the whole loop, so each observer callback runs while that
        // lock is held.
        synchronized (items) {
            for (NetworkChangeObserver networkChangeObserver : items) {
                networkChangeObserver.onNetWorkStateConnected(currentChannel);
            }
        }
    }

    public void notifyDisconnected() {
        synchronized (items) {
            for (NetworkChangeObserver networkChangeObserver : items) {
                networkChangeObserver.onNetWorkStateDisConnected();
            }
        }
    }

}
