/*
 * Binds a list of data objects to a RecyclerView as a value binding. Builder collects, per view
 * type, a layout, a view binder, a data binder and a type teller, then builds an internal adapter,
 * wraps it when header or footer views exist, and returns a RecyclerViewBinding. The binding's
 * getter returns the adapter's list, and its setter passes each new value to the adapter's
 * setData. setData takes either a whole List, which replaces the items and refreshes everything,
 * or an IncrementalUpdate, which changes one item or a range and sends matching notifications
 * offset by the header count. Each holder caches ValueBindings for its child views, and the
 * adapter maps each bound data object to its holder so per-item updates can reach visible views
 * directly.
 */
package cn.uc.android.lib.valuebinding.binding;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.uc.android.library.log.Logger2;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.DeleteSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IncrementalUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.MoveSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;
import cn.uc.android.lib.valuebinding.ui.RecyclerViewAdapterWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A ValueBinding whose target is the RecyclerView and whose value is the item list; the
 * constructor is private, so instances come only from Builder.build().
 */
public class RecyclerViewBinding extends ValueBinding<RecyclerView, Object> {

    /**
     * Bundles what an item click or long-click needs: the event name passed back to the handler,
     * the handler, and the debounce flag.
     */
    private static class EventHandlerWrapper<T> {
        String eventName;
        ListItemViewEventHandler<T> handler;
        /**
         * Read only by the item click listener: when true, a click within 500 ms of the last
         * accepted click on the same holder is dropped.
         */
        boolean debounce;

        public EventHandlerWrapper(String eventName, ListItemViewEventHandler<T> handler, boolean debounce) {
            this.eventName = eventName;
            this.handler = handler;
            this.debounce = debounce;
        }
    }

    /**
     * Set only when build() finds a load-more listener; it is registered on the RecyclerView as a
     * scroll listener.
     */
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * build() calls this only when header or footer views caused the adapter to be wrapped.
     */
    public void setAdapterWrapper(RecyclerViewAdapterWrapper adapterWrapper) {
        this.adapterWrapper = adapterWrapper;
    }

    private RecyclerViewAdapterWrapper adapterWrapper;

    /**
     * The getter and setter route reads and writes of the value to the internal adapter rather
     * than to a stored field.
     */
    private RecyclerViewBinding(@NonNull RecyclerView recyclerView, @NonNull Collection data, ValueBinding.ValueProvider dataGetter, ValueBinding.ValueConsumer dataSetter) {
        super(recyclerView, data, dataGetter, dataSetter);
    }

    /**
     * Collects configuration through chained setters; setRecyclerView must be called before
     * build(), which throws otherwise.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static class Builder {

        private RecyclerView recyclerView;
        /**
         * Initial value handed to the binding; it defaults to an empty list, so a binding built
         * without data starts with no items.
         */
        private Collection data = Collections.emptyList();
        private RecyclerView.LayoutManager layoutManager;

        /**
         * Kept in the order added and handed to the adapter wrapper in that order; a view passed
         * as null is skipped.
         */
        private List<View> headerViews = new ArrayList<>();
        private List<View> footerViews = new ArrayList<>();

        /**
         * Registration order of view types; getItemViewType tests type tellers in this order, so
         * the first registered teller that accepts an item wins.
         */
        private List<Integer> viewTypeList = new ArrayList<>();
        /**
         * These four arrays share the view type as key, so one key yields the layout, view binder,
         * teller and data binder of one binding.
         */
        private SparseArray<Integer> layoutResArray = new SparseArray<>();
        private SparseArray<ItemViewBinder> viewBinderArray = new SparseArray<>();
        private SparseArray<ItemDataTypeTeller> dataTypeTellerArray = new SparseArray<>();
        private SparseArray<ItemDataBinder> dataBinderArray = new SparseArray<>();

        /**
         * Each one receives an AdapterHandle for the new adapter during build().
         */
        private List<SingleValueUpdaterBinder> updaterBinders = new ArrayList<>();

        private OnLoadMoreListener loadMoreListener;

        private EventHandlerWrapper<?> clickHandler;
        private EventHandlerWrapper<?> longClickHandler;

        private RecyclerView.ItemDecoration itemDecoration;

        public Builder setRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        /**
         * Visibility is applied right away, so a header added as hidden takes no space until the
         * caller shows it.
         */
        public Builder addHeaderView(View view, boolean visible) {
            if (view != null) {
                headerViews.add(view);
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            return this;
        }

        /**
         * As addHeaderView, for a view shown after the last item.
         */
        public Builder footerView(View view, boolean visible) {
            if (view != null) {
                footerViews.add(view);
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            return this;
        }

        public Builder setLayoutManager(RecyclerView.LayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        public Builder setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
            this.itemDecoration = itemDecoration;
            return this;
        }

        /**
         * Registers one item kind. The view type is the teller's hashCode when a teller is given,
         * else the layout id; for example, two bindings with the same layout and no teller produce
         * the same key and the second call throws. Null view or data binders are stored and then
         * skipped at create and bind time.
         */
        public <T> Builder addItemBinding(
                @LayoutRes int layoutResId, @Nullable ItemViewBinder viewBinder, @Nullable ItemDataBinder<T> dataBinder,
                @Nullable ItemDataTypeTeller dataTypeTeller, @Nullable SingleValueUpdaterBinder updaterBinder) {
            int viewType = dataTypeTeller != null ? dataTypeTeller.hashCode() : layoutResId;
            if (viewTypeList.contains(viewType)) {
                throw new IllegalArgumentException("Cannot bind with same view type");
            }
            viewTypeList.add(viewType);
            layoutResArray.put(viewType, layoutResId);
            viewBinderArray.put(viewType, viewBinder);
            dataBinderArray.put(viewType, dataBinder);
            // Updater binders are kept in a separate list because they are keyed by nothing; each
            // is called once in build().
            if (updaterBinder != null) {
                updaterBinders.add(updaterBinder);
            }

            // Only non-null tellers are stored, so the teller array can be smaller than the other
            // arrays; build() relies on this to detect a binding without a teller.
            if (dataTypeTeller != null) {
                dataTypeTellerArray.put(viewType, dataTypeTeller);
            }
            return this;
        }

        public <T> Builder addItemBinding(
                @LayoutRes int layoutResId, @Nullable ItemViewBinder viewBinder, @Nullable ItemDataBinder<T> dataBinder,
                @Nullable ItemDataTypeTeller dataTypeTeller) {
            return addItemBinding(layoutResId, viewBinder, dataBinder, dataTypeTeller, null);
        }

        public <T> Builder addItemBinding(
                @LayoutRes int layoutResId, ItemViewBinder viewBinder, ItemDataBinder<T> dataBinder) {
            return addItemBinding(layoutResId, viewBinder, dataBinder, null, null);
        }

        /**
         * Takes all five parts from one ItemBinder object and registers them through the full
         * addItemBinding overload.
         */
        @SuppressWarnings("unchecked")
        public <T> Builder addItemBinder(@NonNull ItemBinder<T> binder) {
            return addItemBinding(binder.getLayoutResId(),
                    binder.getViewBinder(),
                    binder.getDataBinder(),
                    binder.getDataTypeTeller(),
                    binder.getSingleValueUpdaterBinder());
        }

        /**
         * Click handling defaults to debounced.
         */
        public Builder setOnItemClickListener(String eventName, ListItemViewEventHandler handler) {
            return setOnItemClickListener(eventName, handler, true);
        }

        public Builder setOnItemClickListener(String eventName, ListItemViewEventHandler handler, boolean debounce) {
            this.clickHandler = new EventHandlerWrapper<>(eventName, handler, debounce);
            return this;
        }

        /**
         * Long clicks have no debounce parameter; the listener installed for them fires on every
         * long press.
         */
        public Builder setOnItemLongClickListener(String eventName, ListItemViewEventHandler handler) {
            this.longClickHandler = new EventHandlerWrapper<>(eventName, handler, true);
            return this;
        }

        /**
         * Applies the collected configuration to the RecyclerView, creates and attaches the
         * adapter, and returns the binding; fails with IllegalStateException if no RecyclerView
         * was set or if several bindings lack matching tellers.
         */
        public RecyclerViewBinding build() {
            if (recyclerView == null) {
                throw new IllegalStateException("RecyclerView cannot be null.");
            }

            // With change animations off, notifyItemChanged rebinds an item in its existing
            // holder, which keeps the data-to-holder map pointing at the holder on screen.
            if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }

            // Every addItemBinding call puts into both binder arrays but into the teller array
            // only when a teller is given, so with more than one binding this check requires a
            // teller for each one.
            if (dataBinderArray.size() > 1) {
                if (viewBinderArray.size() != dataBinderArray.size() || viewBinderArray.size() != dataTypeTellerArray.size()) {
                    throw new IllegalStateException("Must provide same number of ItemViewBinders/ItemDataBinders/ItemDataTypeTellers "
                            + "if there're more than one viewType");
                }
            }

            // Precedence: an explicit layout manager, then one already on the RecyclerView, then a
            // new LinearLayoutManager.
            if (layoutManager != null) {
                recyclerView.setLayoutManager(layoutManager);
            } else if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            }

            // The layout manager is read after it has been resolved above, because MoveSingle
            // saves and restores its state.
            final RecyclerViewListAdapter adapter = new RecyclerViewListAdapter();
            adapter.mLayoutManager = recyclerView.getLayoutManager();
            adapter.mItemViewTypeList = viewTypeList;
            adapter.mItemLayoutArray = layoutResArray;
            adapter.mItemViewBinderArray = viewBinderArray;
            adapter.mItemDataTypeTellerArray = dataTypeTellerArray;
            adapter.mItemDataBinderArray = dataBinderArray;
            adapter.mOnItemClickViewEventHandlerWrapper = clickHandler;
            adapter.mOnItemLongClickViewEventHandlerWrapper = longClickHandler;

            // Called before the adapter is attached to the RecyclerView, so an updater binder
            // receives its handle before any item is bound.
            for (SingleValueUpdaterBinder binder : updaterBinders) {
                binder.onBindSingleValueUpdater(new AdapterHandle(adapter));
            }

            final RecyclerView.Adapter finalAdapter;
            // When a wrapper is used, it is the adapter set on the RecyclerView and the one
            // notified by setData, so every notification position is shifted by its header count.
            if (headerViews.isEmpty() && footerViews.isEmpty()) {
                finalAdapter = adapter;
            } else {
                finalAdapter = RecyclerViewAdapterWrapper.wrap(adapter)
                        .addHeaderViews(headerViews)
                        .addFooterViews(footerViews);
            }
            recyclerView.setAdapter(finalAdapter);

            // The getter returns the adapter's live list, not a copy; the setter ignores the old
            // value and hands only the new one to the adapter.
            final RecyclerViewBinding rvBinding = new RecyclerViewBinding(recyclerView, data,
                    value -> getAdapterData(adapter, value),
                    (value, newValue) -> setAdapterData(adapter, finalAdapter, value, newValue));

            if (finalAdapter instanceof RecyclerViewAdapterWrapper) {
                rvBinding.setAdapterWrapper((RecyclerViewAdapterWrapper) finalAdapter);
            }

            // Assigned once rvBinding exists; the adapter passes this getter to each holder it
            // creates, so getUserData returns the binding's tag as it stands when called.
            adapter.mUserDataGetter = rvBinding::getTag;

            // The scroll listener is given the resolved layout manager and forwards each load
            // request with the page number it reports.
            if (loadMoreListener != null) {
                rvBinding.scrollListener = new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        loadMoreListener.onLoadMore(currentPage);
                    }
                };
                recyclerView.addOnScrollListener(rvBinding.scrollListener);
            }

            if (itemDecoration != null) {
                recyclerView.addItemDecoration(itemDecoration);
            }
            return rvBinding;
        }

        /**
         * The current value argument is ignored; the adapter's list is the source of truth.
         */
        private static Object getAdapterData(RecyclerViewListAdapter adapter, Object value) {
            return adapter.getData();
        }

        private static void setAdapterData(RecyclerViewListAdapter adapter, RecyclerView.Adapter finalAdapter, Object value, Object newValue) {
            adapter.setData(finalAdapter, newValue);
        }
    }

    /**
     * Called once per build() for each registered updater binder, with a handle to the new
     * adapter.
     */
    public interface SingleValueUpdaterBinder {
        void onBindSingleValueUpdater(AdapterHandle adapterHandle);
    }

    /**
     * Decides whether a data item belongs to one binding. Its hashCode serves as the view type, so
     * each distinct teller instance defines its own type.
     */
    public interface ItemDataTypeTeller {
        boolean isDataForCurrentItem(Object data);
    }

    /**
     * Supplies all parts of one item kind at once for addItemBinder; the teller and updater binder
     * may be null.
     */
    public interface ItemBinder<T> {
        @LayoutRes int getLayoutResId();
        @NonNull ItemViewBinder getViewBinder();
        @NonNull ItemDataBinder<T> getDataBinder();

        @Nullable ItemDataTypeTeller getDataTypeTeller();
        @Nullable SingleValueUpdaterBinder getSingleValueUpdaterBinder();
    }

    /**
     * Called once per created holder, before any data is bound, to set up the holder's child
     * bindings and view events.
     */
    public interface ItemViewBinder {
        void onBindView(RecyclerView recyclerView, ItemViewBinding viewBinding);
    }

    /**
     * Called on every bind; position indexes the data list, and the same holder may receive many
     * different items over time as it is recycled.
     */
    public interface ItemDataBinder<T> {
        void onBindData(RecyclerView recyclerView, ItemDataBinding binding, T data, int position);
    }

    /**
     * Applied to a value just before it is set on a view binding registered with this converter.
     */
    public interface ValueConverter<From, To> {
        To convert(From value);
    }

    /**
     * Lets holders read the binding's tag without holding the binding itself.
     */
    private interface UserDataGetter {
        <UserData> UserData getUserData();
    }

    /**
     * Access to an item's views and bindings. Bindings are looked up by view id or by name, which
     * are two separate caches.
     */
    public interface ItemBinding {
        <UserData> UserData getUserData();

        ValueBinding forBinding(String name, @IdRes int resId);
        ValueBinding forBinding(@IdRes int resId);
        ValueBinding forBinding(String name);

        <V extends View> V getView(@IdRes int resId);
        View getItemView();
    }

    /**
     * Given to data binders; the setData variants resolve a child binding and push a value,
     * optionally hiding the view when the value is null.
     */
    public interface ItemDataBinding extends ItemBinding {
        int getItemPosition();

        <DataType> void setData(@IdRes int resId, DataType data);
        <DataType> void setData(@IdRes int resId, DataType data, boolean hideIfNull);
        <DataType> void setData(String name, DataType data);
        <DataType> void setData(String name, DataType data, boolean hideIfNull);
    }

    /**
     * Given to view binders at holder creation to register child bindings, converters and view
     * events ahead of data binding.
     */
    public interface ItemViewBinding extends ItemBinding {
        void bind(@IdRes int resId);

        void bind(String name, @IdRes int resId);
        <From, To> void bind(@IdRes int resId, ValueConverter<From, To> converter);
        <From, To> void bind(String name, @IdRes int resId, ValueConverter<From, To> converter);

        <Binding extends ValueBinding> void bind(String name, Binding binding);
        <Binding extends ValueBinding> void bind(@IdRes int resId, Binding binding);

        void bindViewEvent(@IdRes int resId, String eventName, ViewEventWrapper viewEventWrapper, ListItemViewEventHandler eventHandler);
    }

    /**
     * One holder per item view, acting as both the view-binding and data-binding interface; it
     * caches ValueBindings by id and by name for the life of the holder.
     */
    private static class ViewBindingHolder extends RecyclerView.ViewHolder implements ItemDataBinding, ItemViewBinding {
        private SparseArray<ValueBinding> mViewBindings = new SparseArray<>();
        private Map<String, ValueBinding> mNamedViewBindings = new ArrayMap<>();
        /**
         * Keyed by view id even for named bindings; named paths find their converter through the
         * target view's id.
         */
        private Map<Integer, ValueConverter> mValueConverters = new ArrayMap<>();

        private final RecyclerView mRecyclerView;
        private final int mViewType;
        /**
         * Shared from the adapter; resolves user data at call time rather than at creation.
         */
        private UserDataGetter mUserDataGetter;

        private ViewBindingHolder(@NonNull RecyclerView recyclerView, @NonNull View itemView, int viewType, UserDataGetter userDataGetter) {
            super(itemView);

            mRecyclerView = recyclerView;
            mViewType = viewType;
            mUserDataGetter = userDataGetter;
        }

        /**
         * Converts the adapter position into a data index by subtracting the wrapper's header
         * count; for example, with 2 headers an adapter position of 5 gives index 3. A detached
         * holder or a header row gives a negative result.
         */
        @Override
        public int getItemPosition() {
            int itemPosition = getAdapterPosition();
            final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            return adapter instanceof RecyclerViewAdapterWrapper ? itemPosition - ((RecyclerViewAdapterWrapper) adapter).getHeaderCount() : itemPosition;
        }

        public RecyclerView getRecyclerView() {
            return mRecyclerView;
        }

        /**
         * Unchecked cast: the caller's expected type is not verified.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <UserData> UserData getUserData() {
            return (UserData) mUserDataGetter.getUserData();
        }

        /**
         * The forBinding variants create a default binding for the view on first use and return
         * the cached one afterwards.
         */
        @Override
        public ValueBinding forBinding(@IdRes int resId) {
            return bindDefault(null, resId);
        }

        /**
         * With only a name, the view id passed on is -1, so a binding must already exist under
         * that name for a useful result.
         */
        @Override
        public ValueBinding forBinding(String name) {
            return bindDefault(name, -1);
        }

        @Override
        public ValueBinding forBinding(String name, @IdRes int resId) {
            return bindDefault(name, resId);
        }

        /**
         * Replaces any binding previously stored under the same name; null arguments throw
         * NullPointerException.
         */
        @Override
        public <Binding extends ValueBinding> void bind(String name, Binding binding) {
            if (name == null || binding == null) {
                throw new NullPointerException("name or binding cannot be null");
            }
            mNamedViewBindings.put(name, binding);
        }

        /**
         * Stores the given binding under the id, replacing any cached one; later setData(resId,
         * ...) calls then use it.
         */
        @Override
        public <Binding extends ValueBinding> void bind(@IdRes int resId, Binding binding) {
            mViewBindings.put(resId, binding);
        }

        @Override
        public void bind(String name, @IdRes int resId) {
            bind(name, resId, null);
        }

        @Override
        public void bind(@IdRes int resId) {
            bindDefault(null, resId);
        }

        /**
         * Registers the binding under the name but stores the converter under the view id; setData
         * by name later finds the converter through the target view's id.
         */
        @Override
        public <From, To> void bind(String name, @IdRes int resId, ValueConverter<From, To> converter) {
            if (name == null) {
                throw new NullPointerException("name cannot be null");
            }
            bindDefault(name, resId);
            if (converter != null) {
                mValueConverters.put(resId, converter);
            }
        }

        @Override
        public <From, To> void bind(@IdRes int resId, ValueConverter<From, To> converter) {
            bindDefault(null, resId);
            if (converter != null) {
                mValueConverters.put(resId, converter);
            }
        }

        /**
         * The handler receives the position and boundData as they are when the event fires, not
         * when it was bound, so a recycled holder reports its current item.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void bindViewEvent(@IdRes int resId, String eventName, ViewEventWrapper viewEventWrapper, ListItemViewEventHandler eventHandler) {
            viewEventWrapper.bindEvent(eventName, itemView.findViewById(resId), (name, value, extra) -> {
                int position = getItemPosition();
                eventHandler.onListItemViewEvent(name, position, boundData, value, extra);
            });
        }

        /**
         * Creates the binding on first use, then converts the value if a converter was registered
         * for this id.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <DataType> void setData(@IdRes int resId, DataType data) {
            ValueConverter converter = mValueConverters.get(resId);
            bindDefault(null, resId).setValue(converter != null ? converter.convert(data) : data);
        }

        /**
         * Visibility is set to VISIBLE on the non-null path because holders are recycled: a view
         * hidden for one item would otherwise stay hidden for the next.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <DataType> void setData(@IdRes int resId, DataType data, boolean hideIfNull) {
            if (data == null && hideIfNull) {
                View target = bindDefault(null, resId).getTarget();
                target.setVisibility(View.GONE);
            } else {
                final ValueBinding binding = bindDefault(null, resId);
                final View target = (View) binding.getTarget();
                target.setVisibility(View.VISIBLE);
                ValueConverter converter = mValueConverters.get(resId);
                binding.setValue(converter != null ? converter.convert(data) : data);
            }
        }

        @Override
        public <DataType> void setData(String name, DataType data) {
            setData(name, data, false);
        }

        /**
         * Unlike the id variants, this requires a binding already registered under the name and
         * throws IllegalStateException otherwise; visibility is only changed when the target is a
         * View.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <DataType> void setData(String name, DataType data, boolean hideIfNull) {
            if (name == null) {
                throw new NullPointerException("name cannot be null");
            }
            ValueBinding binding = mNamedViewBindings.get(name);
            if (binding == null) {
                throw new IllegalStateException("No view bound with the name [" + name + "]");
            }
            if (data == null && hideIfNull) {
                if (binding.getTarget() instanceof View) {
                    ((View) binding.getTarget()).setVisibility(View.GONE);
                }
            } else {
                ValueConverter converter = null;
                if (binding.getTarget() instanceof View) {
                    final View view = (View) binding.getTarget();
                    view.setVisibility(View.VISIBLE);
                    converter = mValueConverters.get(view.getId());
                }
                binding.setValue(converter != null ? converter.convert(data) : data);
            }
        }

        /**
         * Lookup order: a registered binding's target, then a view cached in the item view's tags
         * under resId, then findViewById. A binding whose target is not a View throws; a missing
         * view returns null and is not cached.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <V extends View> V getView(int resId) {
            ValueBinding binding = mViewBindings.get(resId);
            if (binding != null) {
                if (binding.getTarget() instanceof View) {
                    return (V) binding.getTarget();
                }
                throw new IllegalStateException("ValueBinding is not bound to a View for resource id: " + resId);
            } else {
                // The tag slot keyed by resId doubles as a lookup cache for views that have no
                // binding.
                Object previousFind = itemView.getTag(resId);
                if (previousFind != null && previousFind instanceof View) {
                    return (V) previousFind;
                }

                // find the view and cache it for next view-fetching use
                View view = itemView.findViewById(resId);
                if (view != null) {
                    itemView.setTag(resId, view);
                }
                return (V) view;
            }
        }

        @Override
        public View getItemView() {
            return itemView;
        }

        /**
         * The data last bound to this holder; it is the holder's key in the adapter's
         * data-to-holder map and is read by view event callbacks.
         */
        public Object boundData;

        /**
         * A non-null name selects the named cache and the id is used only to find the view on
         * first creation; otherwise the id cache is used. Either way the binding is created once
         * from findViewById and then reused.
         */
        @SuppressWarnings("unchecked")
        private ValueBinding<View, Object> bindDefault(String name, @IdRes int resId) {
            ValueBinding binding;
            if (name != null) {
                binding = mNamedViewBindings.get(name);
                if (binding == null) {
                    View view = itemView.findViewById(resId);
                    binding = ViewBindings.bindView(view);
                    mNamedViewBindings.put(name, binding);
                }
            } else {
                binding = mViewBindings.get(resId);
                if (binding == null) {
                    View view = itemView.findViewById(resId);
                    binding = ViewBindings.bindView(view);
                    mViewBindings.put(resId, binding);
                }
            }
            return binding;
        }
    }

    /**
     * Owns the item list and drives binding: it picks a view type per item, creates and binds
     * holders, and applies whole-list and incremental updates with notifications sent to the
     * adapter the RecyclerView actually holds.
     */
    @SuppressWarnings("unchecked")
    private static class RecyclerViewListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Never replaced, only mutated; setData copies elements in, so later changes to a caller's
         * list do not appear here.
         */
        private final List mDataList = new ArrayList<>();

        private SparseArray<ItemViewBinder> mItemViewBinderArray;
        private SparseArray<ItemDataBinder> mItemDataBinderArray;
        private SparseArray<ItemDataTypeTeller> mItemDataTypeTellerArray;
        private List<Integer> mItemViewTypeList = new ArrayList<>();
        private SparseArray<Integer> mItemLayoutArray = new SparseArray<>();
        /**
         * Maps a data object to the holder currently showing it. ArrayMap keys by equals and
         * hashCode, so equal items share one entry and the last bound holder wins.
         */
        private Map<Object, ViewBindingHolder> mViewHolderMap = new ArrayMap<>();

        /**
         * Used by MoveSingle to save and restore the scroll state around move notifications.
         */
        private RecyclerView.LayoutManager mLayoutManager;
        private UserDataGetter mUserDataGetter;

        private EventHandlerWrapper mOnItemClickViewEventHandlerWrapper;
        private EventHandlerWrapper mOnItemLongClickViewEventHandlerWrapper;

        private List getData() {
            return mDataList;
        }

        /**
         * A List replaces all items and a null clears them; either way the whole data set is
         * reported changed. An IncrementalUpdate changes only what it names; any other type throws
         * IllegalArgumentException.
         */
        private void setData(RecyclerView.Adapter targetAdapter, Object data) {
            List dataList = mDataList;
            if (data == null || data instanceof List) {
                // Passing back the list returned by getData skips the clear-and-copy, which would
                // otherwise empty the list before copying from itself, and only triggers a
                // refresh.
                if (data != dataList) {
                    dataList.clear();
                    if (data != null) {
                        dataList.addAll((List) data);
                        for (Object item : dataList) {
                            setOnUpdateListenerForUpdatableItem(item);
                        }
                    }
                }
                targetAdapter.notifyDataSetChanged();
            } else if (data instanceof IncrementalUpdate) {
                final IncrementalUpdate incUpdate = (IncrementalUpdate) data;
                if (incUpdate instanceof UpdateSingle) {
                    handleItemUpdate(targetAdapter, (UpdateSingle) incUpdate);
                } else if (incUpdate instanceof DeleteSingle) {
                    final DeleteSingle deleteSingle = (DeleteSingle) incUpdate;
                    handleItemDelete(targetAdapter, deleteSingle);
                } else if (incUpdate instanceof PrependSingle) {
                    final PrependSingle prependSingle = (PrependSingle) incUpdate;
                    // A prepended item lands at adapter position equal to the header count, right
                    // after the headers.
                    dataList.add(0, prependSingle.data);
                    setOnUpdateListenerForUpdatableItem(prependSingle.data);
                    targetAdapter.notifyItemInserted(getHeaderCount(targetAdapter));
                } else if (incUpdate instanceof PrependList) {
                    final PrependList prependList = (PrependList) incUpdate;
                    dataList.addAll(0, prependList.dataList);
                    for (Object item : prependList.dataList) {
                        setOnUpdateListenerForUpdatableItem(item);
                    }
                    targetAdapter.notifyItemRangeInserted(getHeaderCount(targetAdapter), prependList.dataList.size());
                } else if (incUpdate instanceof AppendSingle) {
                    final AppendSingle appendSingle = (AppendSingle) incUpdate;
                    dataList.add(appendSingle.data);
                    setOnUpdateListenerForUpdatableItem(appendSingle.data);
                    // The position is computed after the add; for example, 2 headers and 3 items
                    // become 4 items, so the new item is at 2 + 4 - 1 = 5.
                    targetAdapter.notifyItemInserted(getHeaderCount(targetAdapter) + dataList.size() - 1);
                } else if (incUpdate instanceof AppendList) {
                    final AppendList appendList = (AppendList) incUpdate;

                    // The start is taken before addAll so it points at the first appended item;
                    // with 2 headers and 3 items it is 5.
                    int insertStartIndex = getHeaderCount(targetAdapter) + dataList.size();
                    dataList.addAll(appendList.dataList);
                    for (Object item : appendList.dataList) {
                        setOnUpdateListenerForUpdatableItem(item);
                    }
                    targetAdapter.notifyItemRangeInserted(insertStartIndex, appendList.dataList.size());
                } else if (incUpdate instanceof InsertSingle) {
                    final InsertSingle insertSingle = (InsertSingle) incUpdate;
                    // An index equal to the list size is accepted and appends.
                    if (insertSingle.index < 0 || insertSingle.index > dataList.size()) {
                        throw new IllegalArgumentException("Invalid index " + insertSingle.index + " for InsertSingle binding data, internal data list size=" + dataList.size());
                    }
                    dataList.add(insertSingle.index, insertSingle.data);
                    setOnUpdateListenerForUpdatableItem(insertSingle.data);
                    targetAdapter.notifyItemInserted(getHeaderCount(targetAdapter) + insertSingle.index);
                } else if (incUpdate instanceof InsertList) {
                    final InsertList insertList = (InsertList) incUpdate;
                    if (insertList.index < 0 || insertList.index > dataList.size()) {
                        throw new IllegalArgumentException("Invalid index " + insertList.index + " for InsertList binding data, internal data list size=" + dataList.size());
                    }
                    dataList.addAll(insertList.index, insertList.dataList);
                    for (Object item : insertList.dataList) {
                        setOnUpdateListenerForUpdatableItem(item);
                    }
                    targetAdapter.notifyItemRangeInserted(getHeaderCount(targetAdapter) + insertList.index, insertList.dataList.size());
                } else if (incUpdate instanceof MoveSingle) {
                    final MoveSingle move = (MoveSingle) incUpdate;
                    final int from = move.fromIndex;
                    final int to = move.toIndex;
                    // An out-of-range index or from equal to to only logs a warning; the list is
                    // left unchanged and no notification is sent.
                    if (from < 0 || from >= dataList.size() || to < 0 || to >= dataList.size() || from == to) {
                        Logger2.warn("invalid index for MoveSingle: from=%d, to=%d", from, to);
                    } else {
                        // Removing first shifts later items; for example, moving from 1 to 3 in
                        // [a, b, c, d] gives [a, c, d] and then [a, c, d, b].
                        dataList.add(to, dataList.remove(from));
                        // Saving and restoring the layout manager state around the notifications
                        // returns the layout to its prior scroll state; the two change
                        // notifications rebind both ends so position-dependent content is
                        // refreshed.
                        Parcelable rvState = mLayoutManager.onSaveInstanceState();
                        int headerCount = getHeaderCount(targetAdapter);
                        int internalFrom = from + headerCount;
                        int internalTo = to + headerCount;
                        targetAdapter.notifyItemMoved(internalFrom, internalTo);
                        targetAdapter.notifyItemChanged(internalFrom);
                        targetAdapter.notifyItemChanged(internalTo);
                        mLayoutManager.onRestoreInstanceState(rvState);
                    }
                }
            } else {
                throw new IllegalArgumentException("unsupported data type: " + data);
            }
        }

        /**
         * Two modes: with a name, computes a value from the current item and pushes it into one
         * named binding of the visible holder without rebinding; without a name, replaces the item
         * and rebinds its holder.
         */
        private void handleItemUpdate(RecyclerView.Adapter targetAdapter, UpdateSingle updateSingle) {
            final List dataList = mDataList;
            Object newData = updateSingle.data;
            // Null data with an index re-reads the current item at that index, turning the update
            // into a refresh; null data without an index is rejected.
            if (newData == null) {
                if (updateSingle.index != -1) {
                    newData = mDataList.get(updateSingle.index);
                } else {
                    throw new IllegalArgumentException("data or index cannot be null for UpdateSingle");
                }
            }
            if (newData == null) {
                Logger2.warn("data is null");
                return;
            }
            // Without an index the item is located with indexOf, which uses equals, so an equal
            // object can stand in for the stored one.
            int index;
            if (updateSingle.index != -1) {
                index = updateSingle.index;
            } else {
                index = dataList.indexOf(newData);
            }
            if (index == -1) {
                throw new IllegalArgumentException("index of data not found. "
                        + "without specifying UpdateSingle.index, data must be a reference of an item of the data list");
            }
            // The holder is looked up by the item currently stored when an index is given, since
            // newData may be a different object not yet in the map.
            Object oldData = updateSingle.index != -1 ? mDataList.get(updateSingle.index) : newData;
            ViewBindingHolder holder = mViewHolderMap.get(oldData);
            final Object oldDataInList = dataList.get(index);
            // The updater receives the item stored in the list, and its result is computed even
            // when no holder is showing that item.
            if (updateSingle.name != null) {
                Object newValue = updateSingle.updater.onUpdate(oldDataInList);
                if (holder == null) {
                    // no bound item yet, just return
                    return;
                }
                ValueBinding binding = holder.mNamedViewBindings.get(updateSingle.name);
                if (binding == null) {
                    throw new IllegalArgumentException("Cannot update single view without binding view with name: " + updateSingle.name);
                }
                // The value is pushed only while the holder still has an adapter position.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    if (binding.getTarget() instanceof View) {
                        View view = (View) binding.getTarget();
                        ValueConverter converter = holder.mValueConverters.get(view.getId());
                        if (converter != null) {
                            newValue = converter.convert(newValue);
                        }
                    }
                    binding.setValue(newValue);
                }
            } else {
                // When a new object replaces the old one, the holder's map entry is moved to the
                // new key so later per-item updates still find it; the change is notified only
                // when a holder is mapped to the item.
                dataList.set(index, newData);
                if (holder != null) {
                    if (oldData != newData) {
                        // already updated to dataList, update referring in the holder
                        holder.boundData = newData;
                        mViewHolderMap.remove(oldData);
                        mViewHolderMap.put(newData, holder);
                    }
                    targetAdapter.notifyItemChanged(getHeaderCount(targetAdapter) + index);
                }
            }
        }

        /**
         * Resolves the item and index the same way as handleItemUpdate, drops its holder mapping,
         * removes it from the list and reports the removal shifted by the header count.
         */
        private void handleItemDelete(RecyclerView.Adapter targetAdapter, DeleteSingle deleteSingle) {
            Object data = deleteSingle.data;
            if (data == null) {
                if (deleteSingle.index != -1) {
                    data = mDataList.get(deleteSingle.index);
                } else {
                    throw new IllegalArgumentException("data or index cannot be null for DeleteSingle");
                }
            }
            if (data == null) {
                Logger2.warn("data is null");
                return;
            }

            int index;
            if (deleteSingle.index != -1) {
                index = deleteSingle.index;
            } else {
                index = mDataList.indexOf(data);
            }

            if (index == -1) {
                throw new IllegalArgumentException("index of data not found. "
                        + "without specifying DeleteSingle.index, data must be a reference of an item of the data list");
            }

            // With an index, the mapping key is the item stored there, which may differ from
            // deleteSingle.data.
            Object oldData = deleteSingle.index != -1 ? mDataList.get(deleteSingle.index) : data;
            ViewBindingHolder holder = mViewHolderMap.get(oldData);
            if (holder != null) {
                mViewHolderMap.remove(oldData);
            }
            mDataList.remove(index);
            targetAdapter.notifyItemRemoved(getHeaderCount(targetAdapter) + index);
        }

        /**
         * Zero unless the target is the header/footer wrapper.
         */
        private int getHeaderCount(RecyclerView.Adapter targetAdapter) {
            return targetAdapter instanceof RecyclerViewAdapterWrapper ? ((RecyclerViewAdapterWrapper) targetAdapter).getHeaderCount() : 0;
        }

        /**
         * Gives an updatable item a listener that refreshes it in place; non-updatable items are
         * left untouched.
         */
        private final void setOnUpdateListenerForUpdatableItem(Object item) {
            if (!(item instanceof UpdatableItem)) {
                return;
            }

            UpdatableItem updatableItem = (UpdatableItem) item;
            updatableItem.setListener((name, updater) -> {
                // Without a name or updater, the whole item is refreshed at its current index; an
                // item no longer in the list is ignored.
                if (name == null || updater == null) {
                    final int index = mDataList.indexOf(updatableItem);
                    if (index != -1) {
                        handleItemUpdate(this, UpdateSingle.createValueAt(index, updatableItem));
                    }
                } else {
                    // Otherwise the value is computed from the item and pushed into the named
                    // binding of the holder showing it; a missing holder ends the call and an
                    // unknown name only logs a warning.
                    Object newValue = updater.onUpdate(updatableItem);
                    ViewBindingHolder holder = mViewHolderMap.get(updatableItem);
                    if (holder == null) {
                        // no bound item yet, just return
                        return;
                    }
                    ValueBinding binding = holder.mNamedViewBindings.get(name);
                    if (binding != null) {
                        if (binding.getTarget() instanceof View) {
                            View view = (View) binding.getTarget();
                            ValueConverter converter = holder.mValueConverters.get(view.getId());
                            if (converter != null) {
                                newValue = converter.convert(newValue);
                            }
                        }
                        binding.setValue(newValue);
                    } else {
                        Logger2.warn("name [%s] not found for binding", name);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        /**
         * With one binding, an item matches if that binding has no teller or its teller accepts
         * it. With several, tellers are asked in registration order and the first match wins. For
         * example, with tellers A then B that both accept an item, A's type is used. Items no
         * teller accepts get the dummy type.
         */
        @Override
        public int getItemViewType(int position) {
            // A single binding may omit its teller; several bindings each need one, which build()
            // already enforces.
            if (mItemViewBinderArray.size() == 1) {
                ItemDataTypeTeller dataTypeTeller = null;
                if (mItemDataTypeTellerArray.size() > 0) {
                    dataTypeTeller = mItemDataTypeTellerArray.get(mItemDataTypeTellerArray.keyAt(0));
                }
                if (dataTypeTeller == null || dataTypeTeller.isDataForCurrentItem(mDataList.get(position))) {
                    return mItemViewBinderArray.keyAt(0);
                }
            } else {
                // A null teller here throws IllegalStateException instead of being skipped.
                for (Integer viewType : mItemViewTypeList) {
                    ItemDataTypeTeller dataTypeTeller = mItemDataTypeTellerArray.get(viewType);
                    if (dataTypeTeller == null) {
                        throw new IllegalStateException("ItemDataTypeTeller is required for multi-viewType RecyclerView, but not found for item data at position: " + position);
                    }
                    if (dataTypeTeller.isDataForCurrentItem(mDataList.get(position))) {
                        return viewType;
                    }
                }
            }

            // Unmatched items are not an error: they are shown by an empty placeholder.
            Log.w("RecyclerViewBinding", "Unsupported data type found at position: " + position + ", will be digested by a dummy view.");
            return DummyViewHolder.VIEW_TYPE;
        }

        /**
         * Creates a holder for a view type: an empty Space for the dummy type, otherwise the
         * registered layout inflated into a ViewBindingHolder with its view binder applied once
         * and click listeners attached.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            // An empty Space keeps unmatched items in the count without showing content.
            if (viewType == DummyViewHolder.VIEW_TYPE) {
                return new DummyViewHolder(new Space(parent.getContext()));
            }

            final View itemView = LayoutInflater.from(parent.getContext()).inflate(mItemLayoutArray.get(viewType), parent, false);
            final ViewBindingHolder holder = new ViewBindingHolder((RecyclerView) parent, itemView, viewType, mUserDataGetter);

            // The view binder runs once per holder, so bindings it registers persist across every
            // item the holder later shows.
            ItemViewBinder viewBinder = mItemViewBinderArray.get(viewType);
            if (viewBinder != null) {
                viewBinder.onBindView(((RecyclerView) parent), holder);
            }

            // The position is resolved at click time, since a holder moves between items while the
            // listener stays attached.
            if (mOnItemClickViewEventHandlerWrapper != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    private long lastClickTime;

                    @Override
                    public void onClick(View v) {
                        // lastClickTime is per listener, so debouncing is per holder; for example,
                        // clicks at 1000 and 1400 ms drop the second (400 ≤ 500), and one at 1600
                        // ms is accepted (600 > 500).
                        long clickTime = System.currentTimeMillis();
                        if (mOnItemClickViewEventHandlerWrapper.debounce) {
                            if (clickTime - lastClickTime <= 500) {
                                return;
                            }
                            lastClickTime = clickTime;
                        }

                        int adapterPosition = holder.getItemPosition();
                        // Positions outside the data list, such as a header row or a detached
                        // holder, are ignored.
                        if (adapterPosition < 0 || adapterPosition > mDataList.size() - 1) {
                            return;
                        }
                        mOnItemClickViewEventHandlerWrapper.handler.onListItemViewEvent(mOnItemClickViewEventHandlerWrapper.eventName, adapterPosition,
                                mDataList.get(adapterPosition), null, v);
                    }
                });
            }

            if (mOnItemLongClickViewEventHandlerWrapper != null) {
                // Returns false for an ignored position so the long press is not consumed.
                itemView.setOnLongClickListener(v -> {
                    final int adapterPosition = holder.getItemPosition();
                    if (adapterPosition < 0 || adapterPosition > mDataList.size() - 1) {
                        return false;
                    }
                    mOnItemLongClickViewEventHandlerWrapper.handler.onListItemViewEvent(mOnItemLongClickViewEventHandlerWrapper.eventName, adapterPosition,
                            mDataList.get(adapterPosition), null, v);
                    return true;
                });
            }
            return holder;
        }

        /**
         * Skips dummy holders; otherwise moves the holder's map entry to the new item and runs the
         * data binder for the holder's view type.
         */
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof DummyViewHolder) {
                return;
            }

            Object data = mDataList.get(position);
            ViewBindingHolder holder = (ViewBindingHolder) viewHolder;    // cast to the one created by us
            // The old entry is removed only if it still points at this holder, since an equal item
            // may since have been bound to another holder.
            if (holder.boundData != null) {
                ViewBindingHolder oldHolder = mViewHolderMap.get(holder.boundData);
                if (oldHolder == holder) {
                    mViewHolderMap.remove(holder.boundData);
                }
            }
            holder.boundData = data;
            mViewHolderMap.put(data, holder);

            // A null data binder leaves the holder's views as the view binder set them.
            ItemDataBinder binder = mItemDataBinderArray.get(holder.mViewType);
            if (binder != null) {
                binder.onBindData(holder.getRecyclerView(), holder, data, position);
            }
        }
    }

    /**
     * Receives the page number reported by the endless scroll listener.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int currentPage);
    }

    /**
     * Placeholder holder for items no teller accepts; its view type is a fixed sentinel that
     * onCreateViewHolder and onBindViewHolder test for.
     */
    private static class DummyViewHolder extends RecyclerView.ViewHolder {
        static final int VIEW_TYPE = -9999999;
        DummyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Opaque handle to the internal adapter given to updater binders; its constructor is private,
     * so only this class can create one.
     */
    public static final class AdapterHandle {
        private RecyclerViewListAdapter adapter;

        private AdapterHandle(RecyclerViewListAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
