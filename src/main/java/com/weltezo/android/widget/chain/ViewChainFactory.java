package com.weltezo.android.widget.chain;

import android.view.ViewGroup;

/**
 * Starts a {@link ViewChain} on a container: {@code ViewChainFactory.with(parent).add(v).size(s)...apply()}.
 */
public final class ViewChainFactory {
    private ViewChainFactory() {
    }

    public static ViewChain with(ViewGroup container) {
        return new ViewChain(container);
    }
}
