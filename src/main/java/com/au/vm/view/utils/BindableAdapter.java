package com.au.vm.view.utils;

import com.au.vm.VMList;

/**
 * Adapter that shows a VMList in a list view, one item binder per item type.
 */
public interface BindableAdapter {
    /**
     * Starts showing the list and following its changes.
     */
    void attach(VMList list);

    /**
     * Shows another list in place of the current one.
     */
    void onDataSetReplace(VMList list);

    /**
     * @param type        item type, see ObservableItem.getItemType
     * @param layoutResId layout of the items of that type
     * @return true once set
     */
    boolean setItemViewBinder(int type, int layoutResId, ItemBinder binder);

    ItemBinder getItemBinder(int type);

    PropertyManager getPropertyManager();
}
