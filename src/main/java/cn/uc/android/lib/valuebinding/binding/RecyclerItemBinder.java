/*
 * Lets one object act as the item binder, data binder, view binder and single-value-updater binder
 * for a RecyclerView binding. The getters return this same instance. The final on* callbacks pass
 * their arguments unchanged to protected bind* hooks, so subclasses add behavior only by
 * implementing bindItemView and bindItemData and optionally overriding bindSingleValueUpdater.
 */
package cn.uc.android.lib.valuebinding.binding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.AdapterHandle;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.ItemDataBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.ItemDataBinding;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.ItemViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.ItemViewBinding;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.SingleValueUpdaterBinder;

public abstract class RecyclerItemBinder<ItemData> implements RecyclerViewBinding.ItemBinder<ItemData>,
                ItemDataBinder<ItemData>,
                ItemViewBinder,
                SingleValueUpdaterBinder {
    @Override
    final public void onBindView(RecyclerView recyclerView, ItemViewBinding vb) {
        bindItemView(recyclerView, vb);
    }

    @Override
    final public void onBindData(RecyclerView recyclerView, ItemDataBinding db, ItemData data, int position) {
        bindItemData(recyclerView, db, data, position);
    }

    @Override
    final public void onBindSingleValueUpdater(AdapterHandle handle) {
        bindSingleValueUpdater(handle);
    }

    protected abstract void bindItemView(RecyclerView recyclerView, ItemViewBinding vb);
    protected abstract void bindItemData(RecyclerView recyclerView, ItemDataBinding db, ItemData data, int position);
    /**
     * Optional hook that does nothing by default, so subclasses without single-value updates need
     * not override it.
     */
    protected void bindSingleValueUpdater(AdapterHandle handle) {
    }

    @NonNull
    @Override
    final public ItemDataBinder<ItemData> getDataBinder() {
        return this;
    }

    @NonNull
    @Override
    final public ItemViewBinder getViewBinder() {
        return this;
    }

    /**
     * Unlike the other getters this one is not final, so a subclass may override it and return
     * null, as the annotation allows.
     */
    @Nullable
    @Override
    public SingleValueUpdaterBinder getSingleValueUpdaterBinder() {
        return this;
    }
}
