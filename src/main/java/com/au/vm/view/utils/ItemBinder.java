package com.au.vm.view.utils;

/**
 * Binds the views of one item layout, once per view holder.
 */
public interface ItemBinder {
    void doBinding(ItemBinding binding);
}
