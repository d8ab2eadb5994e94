package com.au.vm.view.utils;

/**
 * Item of a VMList. Its VMItem fields become the properties its item view binds to; while it is
 * shown, the notify methods update that view.
 */
public class ObservableItem<T> {
    private transient ItemChangeNotifier<T> mItemChangeNotifier;

    /**
     * Set by the view holder showing the item, and cleared when the holder lets it go.
     */
    public void setItemChangeNotifier(ItemChangeNotifier<T> notifier) {
        mItemChangeNotifier = notifier;
    }

    /**
     * Call after changing the field whose VMItem name is propertyName.
     */
    protected void notifyPropertyChanged(String propertyName, Object newValue) {
        ItemChangeNotifier<T> notifier = mItemChangeNotifier;
        if (notifier != null) {
            notifier.notifyPropertyChanged(this, propertyName, newValue);
        }
    }

    /**
     * Call after changing several VMItem fields.
     */
    protected void notifyItemChanged() {
        ItemChangeNotifier<T> notifier = mItemChangeNotifier;
        if (notifier != null) {
            notifier.notifyItemChanged(this);
        }
    }

    /**
     * The item type (section id) whose item binder shows this item. Single-type lists use 0.
     */
    public int getItemType() {
        return 0;
    }
}
