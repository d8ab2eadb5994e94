/*
 * Stores one package-set OnUpdateListener taking an item id and a single-value updater; each
 * setListener call replaces the previous listener.
 */
package cn.uc.android.lib.valuebinding.binding;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

public class UpdatableItem<T> {
    private OnUpdateListener listener;

    void setListener(OnUpdateListener listener) {
        this.listener = listener;
    }

    interface OnUpdateListener {
        void onUpdate(String itemId, UpdateSingle.SingleValueUpdater singleValueUpdater);
    }
}
