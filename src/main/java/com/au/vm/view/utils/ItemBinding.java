/*
 * A Binding for one item view that sends property and list bindings to its IItemViewHolder, so the
 * holder's per-item properties drive the child views. Each bind method returns this, so calls can
 * be chained inside an ItemBinder. When a nested list is bound to a ListView, RecyclerView,
 * ViewPager2 or ViewPager, that view's pending runnables are flushed through Binding's helpers.
 * Click and long-click handlers pass the view, the holder's current position and the item data to
 * the action. They share the inherited mLastClickTs, so a second press of either kind within 500
 * ms is dropped.
 */
package com.au.vm.view.utils;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.au.vm.Binding;
import com.au.vm.PropertyListener;
import com.au.vm.VMList;

public class ItemBinding extends Binding {
    private IItemViewHolder mViewHolder;

    ItemBinding(View itemView, IItemViewHolder viewHolder) {
        super(itemView);

        mViewHolder = viewHolder;
    }

    /**
     * Bind data for a view
     * @param viewId int view id
     * @param propName ...String
     * @return Binding
     */
    public ItemBinding bindViewProperties(int viewId, String... propName) {
        return bindViewProperties(findViewById(viewId), propName);
    }

    public ItemBinding bindViewProperties(View view, String... propNames) {
        // Without a holder every bind call does nothing but return this.
        if(mViewHolder != null) {
            mViewHolder.bindChildView(view, propNames);

            // Flushing happens only when one of the names refers to a nested list. Of the
            // AbsListView family, only a ListView matches here.
            if(view instanceof ListView) {
                if(mViewHolder.hasListPropertyIn(propNames)) {
                    flushPendingListViewRunnables((ListView)view);
                }
            } else if(view instanceof RecyclerView
                    || view instanceof ViewPager2) {
                if(mViewHolder.hasListPropertyIn(propNames)) {
                    flushPendingRecyclerViewRunnables((ViewGroup) view);
                }
            } else if(view instanceof ViewPager){
                if(mViewHolder.hasListPropertyIn(propNames)) {
                    flushPendingViewPagerRunnables((ViewPager)view);
                }
            }
        }

        return this;
    }

    /**
     * Bind a property
     * @param name String
     * @param listener PropertyListener
     * @param <T> T
     * @return Binding
     */
    public <T> ItemBinding bindProperty(@NonNull String name, @NonNull PropertyListener<T> listener) {
        if(mViewHolder != null) {
            mViewHolder.bindProperty(name, listener);
        }

        return this;
    }


    public ItemBinding bindList(int viewId, String propName) {
        return bindList(findViewById(viewId), propName);
    }

    /**
     * The name must refer to a VMList property on the item, and the view must be a supported
     * container, or no adapter is created.
     */
    public ItemBinding bindList(View view, String propName) {
        return bindViewProperties(view, propName);
    }

    /**
     * @param viewGroup ViewGroup
     * @param vmList VMList
     */
    @Deprecated
    @Override
    public Binding bindList(ViewGroup viewGroup, VMList vmList) {
        // Lists inside an item have to come from named item properties, so binding a list object
        // directly is refused.
        throw new IllegalArgumentException("Call bindViewProperties(view, String...) method instead");
    }

    public <T extends ObservableItem<T>>  ItemBinding bindClick(int viewId, Action_void_v_i_T<T> action) {
        return bindClick(findViewById(viewId), action);
    }

    /**
     * Binds a click action; clicks within 500 ms of the previous one are ignored.
     * @param action Action_void_v_i_T
     * @return Binding
     */
    public <T extends ObservableItem<T>>  ItemBinding bindClick(View view, Action_void_v_i_T<T> action) {
        if(action == null) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // elapsedRealtime is monotonic, so clock changes do not affect the 500 ms gap.
                    // For example, presses at 1000 and 1300 ms: the second is ignored because 300
                    // is not greater than 500, and the stamp stays 1000, so a press at 1600 ms is
                    // accepted.
                    long currentTs = SystemClock.elapsedRealtime();
                    if(currentTs - mLastClickTs > 500) {
                        mLastClickTs = currentTs;

                        // The position is read at click time rather than at bind time, so it
                        // reflects moves made since the bind.
                        final int position = mViewHolder.getItemPosition();
                        action.action(v, position, (T) mViewHolder.getData());
                    }
                }
            });
        }

        return this;
    }

    public <T extends ObservableItem<T>>  ItemBinding bindLongClick(int viewId, Action_boolean_v_i_T_l<T> action) {
        return bindLongClick(findViewById(viewId), action);
    }

    /**
     * Binds a long click action; clicks within 500 ms of the previous one are ignored.
     * @param action Action_boolean_v_i_T_l
     * @return Binding
     */
    public <T extends ObservableItem<T>>  ItemBinding bindLongClick(View view, Action_boolean_v_i_T_l<T> action) {
        if(action == null) {
            view.setOnLongClickListener(null);
        } else {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    long currentTs = SystemClock.elapsedRealtime();
                    if(currentTs - mLastClickTs > 500) {
                        mLastClickTs = currentTs;

                        final int position = mViewHolder.getItemPosition();
                        return action.action(v, position, (T) mViewHolder.getData());
                    } else {
                        // Returning false reports the long press as unhandled.
                        return false;
                    }
                }
            });
        }

        return this;
    }

    /**
     * Cascade two properties.
     *
     * @param src String
     * @param dest String
     * @return Binding
     */
    public ItemBinding cascade(@NonNull String src, @NonNull String dest) {
        // getProperty gives null for names that hold a VMList or are unknown.
        cascade(mViewHolder.getProperty(src), mViewHolder.getProperty(dest));

        return this;
    }

    public <Src, Dest> ItemBinding cascade(@NonNull String src,
                                           @NonNull String dest,
                                           @NonNull Converter<Src, Dest> converter) {
        cascade(mViewHolder.getProperty(src), mViewHolder.getProperty(dest), converter);

        return this;
    }

    /**
     * The action receives the clicked view, the holder's position and the bound item data.
     */
    public interface Action_void_v_i_T<T> {
        void action(View target, int position, T itemData);
    }

    public interface Action_boolean_v_i_T_l<T> {
        boolean action(View target, int position, T itemData);
    }
}
