/*
 * Keeps a view model's values by string key, either in a live ValueBinding to a view or, when none
 * is bound, in a cache map that also carries values across clearBindings to the next bind of the
 * same key. View events come in through onViewEvent and onListItemViewEvent and fan out to per-key
 * handler lists, while fireEvent sends view-model events to VmEventHandler lists on the main
 * thread. setBindingValue moves calls from other threads onto the main looper, and list values in
 * the cache can be edited in place with IncrementalUpdate objects. onCleared marks the model
 * detached, after which new handler registrations and tasks from postSafe and postDelaySafe are
 * skipped.
 */
package cn.uc.android.lib.valuebinding.mvvm;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;
import androidx.lifecycle.ViewModel;

import cn.uc.android.lib.valuebinding.binding.BindingConfig;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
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
import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.util.BackgroundThreadWarning;
import cn.uc.android.lib.valuebinding.util.MvvmExceptionHandler;
import cn.uc.android.library.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class BaseViewModel extends ViewModel implements BatchViewEventHandler, ListItemViewEventHandler {

    /**
     * Live bindings per key; a key found here wins over mBindingValueMap in both getBindingValue
     * and setBindingValue.
     */
    private Map<String, ValueBinding> mBindingMap = new ArrayMap<>();
    private Map<String, List<VmEventHandler>> mVmEventHandlerMap = new ArrayMap<>();
    private Map<String, List<ViewEventHandler>> mViewEventHandlerMap = new ArrayMap<>();
    private Map<String,List<ListItemViewEventHandler>> mListItemViewEventHandlerMap = new ArrayMap<>();
    /**
     * Values of keys with no live binding, plus values saved by clearBindings so a later bind of
     * the same key starts from them.
     */
    private Map<String, Object> mBindingValueMap = new ArrayMap<>();
    /**
     * Main-looper handler used to move value writes, event dispatch and posted tasks onto the UI
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * When false, clearBindings saves nothing, so rebinding a key starts from the caller's initial
     * value or the view's own value.
     */
    private boolean mShouldCacheBindingValues = true;
    /**
     * Set by onCleared and reset by setAttach; it blocks handler registration and the tasks run
     * through postSafe and postDelaySafe.
     */
    private boolean mDetached;

    /**
     * Runs the listener's bind calls; an InvalidInitialValueException from doBind ends the group
     * early and is carried in the returned TryBinding, other exceptions propagate, and a normal
     * return gives a TryBinding holding null.
     */
    public TryBinding tryBinding(GroupBindingListener groupBindingListener) {
        if (groupBindingListener == null) {
            throw new IllegalArgumentException("groupBindingListener cannot be null");
        }

        try {
            groupBindingListener.onStartBinding(this);
        } catch (InvalidInitialValueException e) {
            return new TryBinding(e);
        }
        return new TryBinding(null);
    }

    /**
     * A cached value for the key replaces initialValue, so a null initialValue is accepted only
     * when the cache holds a value for the key.
     */
    public <T, R extends BaseViewModel> R bind(String key, T initialValue,
            ValueBinding<?, T> binding) {
        doBind(key, initialValue, binding, false);
        return (R) this;
    }

    /**
     * Any object that isn't a ValueBinding is wrapped with new ValueBinding(binding); a null
     * initial value is allowed here, so without a cached value the view keeps what it already
     * shows.
     */
    public <R extends BaseViewModel> R bind(String key, Object binding) {
        if (binding instanceof ValueBinding) {
            doBind(key, null, (ValueBinding) binding, true);
        } else {
            doBind(key, null, new ValueBinding(binding), true);
        }
        return (R) this;
    }

    /**
     * Shared path of both bind overloads: pick the starting value, write it to the view, read it
     * back, validate it, and only then store the binding and call onKeyBound.
     */
    private <T> void doBind(String key, T initialValue, ValueBinding<?, T> binding,
            boolean allowNullInitial) {
        if (key == null || binding == null) {
            throw new IllegalArgumentException("key or binding object cannot be null");
        }

        // A value saved by clearBindings or written while the key was unbound takes precedence
        // over the caller's initialValue.
        Object cached = mBindingValueMap.get(key);
        if (cached != null) {
            initialValue = (T) cached;
        }

        if (initialValue == null && !allowNullInitial) {
            throw new IllegalArgumentException("initialValue cannot be null if provided");
        }

        // Writing first and reading back through getValue means validation and onKeyBound see what
        // the view holds after the write, not the raw argument.
        if (initialValue != null) {
            setValueForBinding(initialValue, binding);
        }

        T initialValueOfView = binding.getValue();
        // Throwing before mBindingMap.put keeps a rejected binding out of the map, so later
        // setBindingValue calls for the key fall through to the cache.
        boolean valid = isBoundValueValidForKey(key, initialValueOfView);
        if (!valid) {
            InvalidInitialValueException exception =
                    new InvalidInitialValueException("initial value [" + initialValue + "] for " +
                            "key [" + key + "] is invalid");
            throw exception;
        }

        mBindingMap.put(key, binding);
        onKeyBound(key, initialValueOfView);
    }

    protected void onKeyBound(String key, Object initialValue) {
    }

    /**
     * Removes the cached value too, so a later bind of the key uses only the caller's initial
     * value or the view's own.
     */
    public void unbind(String key) {
        mBindingMap.remove(key);
        mBindingValueMap.remove(key);
    }

    /**
     * Reverses the detached state set by onCleared, letting handler registration and postSafe
     * tasks run again.
     */
    @SuppressWarnings("WeakerAccess")
    public void setAttach() {
        mDetached = false;
    }

    /**
     * The wrapper installs a listener on the view that calls this model's onViewEvent with the
     * event key, so handlers added with bindViewEventHandler under that key receive it.
     */
    public <T, R extends BaseViewModel> R bindViewEvent(String event, T view,
            ViewEventWrapper wrapper) {
        if (event == null) {
            throw new IllegalArgumentException("event cannot be empty");
        }
        wrapper.bindEvent(event, view, this);
        return (R) this;
    }

    /**
     * Starts a chain of handlers sharing before and after tasks. For chainVmEventHandler("a",
     * h1).and("b", h2).beforeAny(r1).afterAny(r2), an "a" or "b" event runs r1, then its own
     * handler, then r2.
     */
    @SuppressWarnings("unchecked")
    public <T> MultiVmEventHandlerBinder<T> chainVmEventHandler(String key, VmEventHandler<T>
            eventHandler) {
        MultiVmEventHandlerBinderImpl<T> binder = new MultiVmEventHandlerBinderImpl<>(this, null);

        return binder.and(key, eventHandler);
    }

    /**
     * Handlers are appended, so the same handler added twice runs twice per event. The
     * onVmEventHandlerBound hook is posted, so it runs on a later main-loop turn and is skipped if
     * the model is detached by then.
     */
    public final <R extends BaseViewModel>
    R bindVmEventHandler(String event, VmEventHandler eventHandler) {
        if (mDetached) {
            return (R) this;
        }
        List<VmEventHandler> eventHandlers = mVmEventHandlerMap.get(event);
        if (eventHandlers == null) {
            eventHandlers = new ArrayList<>();
            mVmEventHandlerMap.put(event, eventHandlers);
        }
        eventHandlers.add(eventHandler);
        postSafe(() -> {
            onVmEventHandlerBound(event, eventHandler);
        });
        return (R) this;
    }

    protected void onVmEventHandlerBound(String key, VmEventHandler eventHandler) {
    }

    /**
     * Reads the current value (from the view when bound, else from the cache), passes it through
     * the converter and writes the result back; a null converter writes null.
     */
    protected final <T> void setBindingValue(String key, BindingValueConverter<T> converter) {
        if (converter != null) {
            setBindingValue(key, converter.convert(getBindingValue(key)));
        } else {
            setBindingValue(key, (Object) null);
        }
    }


    /**
     * A bound key gets data through its ValueBinding unchanged, IncrementalUpdate objects
     * included; an unbound key either stores data in the cache or, for an IncrementalUpdate, edits
     * the cached list in place.
     */
    protected final void setBindingValue(String key, Object data) {

        // Off the main thread the call is reposted and returns at once, so getBindingValue on the
        // caller's thread does not see the new value until the main looper runs it; the warning
        // hook runs first.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> {
                BackgroundThreadWarning bgWarning = BindingConfig.getBackgroundWarning();
                if (bgWarning != null) {
                    bgWarning.warn(getClass().getSimpleName(), key);
                }
                setBindingValue(key, data);
            });
            return;
        }

        ValueBinding binding = getValueBinding(key);
        if (binding != null) {
            setValueForBinding(data, binding);
        } else {
            // An unbound key has no view to interpret the update, so it is applied to the cached
            // value, which must already exist and be a List.
            if (data instanceof IncrementalUpdate) {
                Object internalData = mBindingValueMap.get(key);
                if (internalData != null) {
                    if (internalData instanceof List) {
                        handleIncrementalUpdate((List) internalData, (IncrementalUpdate) data);
                    } else {
                        throw new IllegalStateException("Incremental update is not allowed for " +
                                "unbound ValueBinding and non-List data: " + key + ", " +
                                internalData.getClass());
                    }
                } else {
                    throw new IllegalStateException("Incremental update is not allowed for " +
                            "unbound ValueBinding and null data: " + key);
                }

            } else {
                // Replaces the cached value; null is stored as a value, so getBindingValue then
                // returns null for the key.
                mBindingValueMap.put(key, data);
            }
        }
    }

    /**
     * With an exception handler configured, any Throwable from setValue is passed to it and not
     * rethrown; without one, the exception reaches the caller of bind or setBindingValue.
     */
    private void setValueForBinding(Object data, ValueBinding binding) {
        MvvmExceptionHandler exceptionHandler = BindingConfig.getExceptionHandler();
        if (exceptionHandler != null) {
            try {
                binding.setValue(data);
            } catch (Throwable e) {
                exceptionHandler.catchException(e);
            }
        } else {
            binding.setValue(data);
        }
    }

    /**
     * A live binding returns the view's current value, so the result follows user edits; otherwise
     * the cached value is returned, and the cast to T is unchecked.
     */
    protected final <T> T getBindingValue(String key) {
        ValueBinding binding = getValueBinding(key);
        if (binding != null) {
            return (T) binding.getValue();
        }
        return (T) mBindingValueMap.get(key);
    }

    /**
     * Logs a warning whenever a key has no live binding, including cache-only keys read or written
     * through getBindingValue and setBindingValue.
     */
    private ValueBinding getValueBinding(String key) {
        ValueBinding binding = mBindingMap.get(key);
        if (binding == null) {
            Logger2.warn("ValueBinding not found for key [%s]", key);
        }
        return binding;
    }

    protected final void clearViewEventHandlers(String key) {
        mViewEventHandlerMap.remove(key);
    }

    /**
     * List.remove(Object) removes only the first matching entry, so a handler registered twice
     * still runs once afterwards.
     */
    protected final void clearViewEventHandler(String key, ViewEventHandler eventHandler) {
        List<ViewEventHandler> eventHandlers = mViewEventHandlerMap.get(key);
        if (eventHandlers != null) {
            eventHandlers.remove(eventHandler);
        }
    }

    /**
     * Ignored after onCleared; handlers are appended and each registration runs on every matching
     * onViewEvent.
     */
    protected final void bindViewEventHandler(String event,
            ViewEventHandler eventHandler) {
        if (mDetached) {
            return;
        }
        List<ViewEventHandler> eventHandlers = mViewEventHandlerMap.get(event);
        if (eventHandlers == null) {
            eventHandlers = new ArrayList<>();
            mViewEventHandlerMap.put(event, eventHandlers);
        }
        eventHandlers.add(eventHandler);
    }

    /**
     * Same rules as bindViewEventHandler, for events dispatched through onListItemViewEvent.
     */
    protected final void bindListItemViewEventHandler(String event,
                                               ListItemViewEventHandler eventHandler) {
        if (mDetached) {
            return;
        }
        List<ListItemViewEventHandler> eventHandlers = mListItemViewEventHandlerMap.get(event);
        if (eventHandlers == null) {
            eventHandlers = new ArrayList<>();
            mListItemViewEventHandlerMap.put(event, eventHandlers);
        }
        eventHandlers.add(eventHandler);
    }


    /**
     * Edits the cached list in place; update types not listed below are ignored. Index and item
     * lookups go through the List methods, so an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    private void handleIncrementalUpdate(List binding, IncrementalUpdate data) {
        if (data instanceof UpdateSingle) {
            UpdateSingle singleData = (UpdateSingle) data;
            Object updatedObj = singleData.data;
            // With no data the item is read from index; with neither, the update can't be
            // resolved. Data given with index -1 is located below with indexOf, which uses equals.
            if (updatedObj == null) {
                if (singleData.index != -1) {
                    updatedObj = binding.get(singleData.index);
                } else {
                    throw new IllegalArgumentException("data or index cannot be null for " +
                            "UpdateSingle");
                }
            }

            // Reached when the slot at the given index holds null; nothing is changed.
            if (updatedObj == null) {
                Logger2.warn("data is null");
                return;
            }

            int idx = singleData.index;
            if (singleData.index == -1) {
                idx = binding.indexOf(updatedObj);
            }

            if (idx == -1) {
                throw new IllegalArgumentException("index of data not found. without specifying " +
                        "UpdateSingle.index, data must be a reference of an item of the data list");
            }

            // For [a, b, c] and createWithoutIndex(b): indexOf gives 1 and b is written back into
            // slot 1. A non-null name instead calls the updater on the stored item and leaves the
            // slot as it is.
            Object curStoredObj = binding.get(idx);
            if (singleData.name != null) {
                singleData.updater.onUpdate(curStoredObj);
            } else {
                binding.set(idx, updatedObj);
            }
        } else if (data instanceof DeleteSingle) {
            DeleteSingle singleData = (DeleteSingle) data;
            Object updatedObj = singleData.data;
            // Same resolution as UpdateSingle: deleteAt(2) on [a, b, c] removes c, and
            // deleteItem(b) finds index 1 through indexOf and removes the first equal element.
            if (updatedObj == null) {
                if (singleData.index != -1) {
                    updatedObj = binding.get(singleData.index);
                } else {
                    throw new IllegalArgumentException("data or index cannot be null for " +
                            "DeleteSingle");
                }
            }

            if (updatedObj == null) {
                Logger2.warn("data is null");
                return;
            }

            int idx = singleData.index;
            if (singleData.index == -1) {
                idx = binding.indexOf(updatedObj);
            }

            if (idx == -1) {
                throw new IllegalArgumentException("index of data not found. without specifying " +
                        "DeleteSingle.index, data must be a reference of an item of the data list");
            }

            binding.remove(idx);

        } else if (data instanceof PrependSingle) {
            PrependSingle prepend = (PrependSingle) data;
            binding.add(0, prepend.data);
        } else if (data instanceof PrependList) {
            PrependList prependList = (PrependList) data;
            binding.addAll(0, prependList.dataList);
        } else if (data instanceof AppendSingle) {
            AppendSingle append = (AppendSingle) data;
            binding.add(append.data);
        } else if (data instanceof AppendList) {
            AppendList appendList = (AppendList) data;
            binding.addAll(appendList.dataList);
        } else if (data instanceof InsertSingle) {
            InsertSingle insert = (InsertSingle) data;
            // size itself is allowed, which appends; for a list of 3, indexes 0 to 3 pass.
            if (insert.index < 0 || insert.index > binding.size()) {
                throw new IllegalArgumentException("Invalid index " + insert.index + " for " +
                        "InsertSingle binding data, internal data list size=" + binding.size());
            }
            binding.add(insert.index, insert.data);
        } else if (data instanceof InsertList) {
            InsertList insertList = (InsertList) data;
            if (insertList.index < 0 || insertList.index > binding.size()) {
                throw new IllegalArgumentException("Invalid index " + insertList.index + " for " +
                        "InsertList binding data, internal data list size=" + binding.size());
            }
            List items = insertList.dataList;
            binding.addAll(insertList.index, items);
        } else if (data instanceof MoveSingle) {
            MoveSingle move = (MoveSingle) data;
            int from = move.fromIndex;
            int to = move.toIndex;
            // An invalid or equal pair only logs a warning. For [a, b, c, d] with from 0 and to 2,
            // removing a gives [b, c, d] and inserting at 2 gives [b, c, a, d], so toIndex counts
            // positions in the final list.
            if (from < 0 || from >= binding.size() ||
                    to < 0 || to >= binding.size() || from == to) {
                Logger2.warn("invalid index for MoveSingle: from=%d, to=%d", from, to);
            } else {
                Object item = binding.remove(from);
                binding.add(to, item);
            }
        }
    }


    protected void fireEvent(String event) {
        fireEvent(event, null);
    }

    /**
     * Does nothing when no handler list exists. Off the main thread, the posted task walks the
     * list found now, so clearVmEventHandlers called after posting does not stop it; neither path
     * checks mDetached.
     */
    protected void fireEvent(String event, Object data) {
        List<VmEventHandler> eventHandlers = mVmEventHandlerMap.get(event);
        if (eventHandlers != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mMainHandler.post(() -> {
                    for (VmEventHandler eventHandler : eventHandlers) {
                        eventHandler.onEvent(data);
                    }
                });
            } else {
                for (VmEventHandler eventHandler : eventHandlers) {
                    eventHandler.onEvent(data);
                }
            }
        }
    }

    public final void clearVmEventHandlers(String event) {
        mVmEventHandlerMap.remove(event);
    }

    public final void clearVmEventHandler(String event, VmEventHandler eventHandler) {
        List<VmEventHandler> eventHandlers = mVmEventHandlerMap.get(event);
        if (eventHandlers != null) {
            eventHandlers.remove(eventHandler);
        }
    }

    /**
     * mDetached is checked when the task runs, not when it is posted, so a task posted before
     * onCleared is skipped.
     */
    protected void postSafe(Runnable runnable) {
        mMainHandler.post(() -> {
            if (!mDetached) {
                runnable.run();
            }
        });
    }

    /**
     * Same run-time detach check as postSafe, after delayMilli milliseconds.
     */
    protected void postDelaySafe(Runnable runnable, long delayMilli) {
        mMainHandler.postDelayed(() -> {
            if (!mDetached) {
                runnable.run();
            }
        }, delayMilli);
    }

    /**
     * Called by the listeners that ViewEventWrappers install; handlers run at once on the calling
     * thread, in registration order.
     */
    @Override
    public void onViewEvent(String event, Object oldValue, Object newValue) {
        List<ViewEventHandler> eventHandlers = mViewEventHandlerMap.get(event);
        if (eventHandlers != null) {
            for (ViewEventHandler eventHandler : eventHandlers) {
                eventHandler.onViewEvent(oldValue, newValue);
            }
        }
    }

    /**
     * Handlers are looked up by key and each receives the same arguments unchanged.
     */
    @Override
    public void onListItemViewEvent(String key, int position, Object item, Object oldValue, Object newValue) {
        List<ListItemViewEventHandler> eventHandlers = mListItemViewEventHandlerMap.get(key);
        if (eventHandlers != null) {
            for (ListItemViewEventHandler eventHandler : eventHandlers) {
                eventHandler.onListItemViewEvent(key, position, item, oldValue, newValue);
            }
        }
    }

    /**
     * Runs first in clearBindings, while bindings are still live and before their values are
     * saved.
     */
    protected void onClearBindings() {
    }


    /**
     * Empties the value cache and marks the model detached; bindings and handler maps are left in
     * place.
     */
    @Override
    public void onCleared() {
        Logger2.info("View model cleared!");
        mBindingValueMap.clear();
        mDetached = true;
    }

    /**
     * Saves each live binding's current view value into the cache, removing the entry when the
     * view holds null, then drops all bindings and handler lists. A key "name" showing "x" is
     * saved as "x", and the next bind("name", view) writes "x" into the new view.
     */
    public void clearBindings() {
        onClearBindings();
        if (mShouldCacheBindingValues) {
            Set<Map.Entry<String, ValueBinding>> entries = mBindingMap.entrySet();
            for (Map.Entry<String, ValueBinding> entry : entries) {
                Object val = entry.getValue().getValue();
                if (val != null) {
                    mBindingValueMap.put(entry.getKey(), val);
                } else {
                    mBindingValueMap.remove(entry.getKey());
                }
            }
        }

        Logger2.info("clearing bindings...");
        mBindingMap.clear();
        mVmEventHandlerMap.clear();
        mViewEventHandlerMap.clear();
        mListItemViewEventHandlerMap.clear();
    }

    protected boolean isDetached() {
        return mDetached;
    }

    /**
     * Hook run by doBind on the value read back from the view; returning false makes doBind throw
     * InvalidInitialValueException. The default accepts everything.
     */
    protected boolean isBoundValueValidForKey(String key, Object initialValue) {
        return true;
    }

    public void setShouldCacheBindingValues(boolean shouldCacheBindingValues) {
        mShouldCacheBindingValues = shouldCacheBindingValues;
    }

    /**
     * Maps the key's current value to the one that setBindingValue(key, converter) writes.
     */
    public interface BindingValueConverter<T> {
        T convert(T oldValue);
    }


    /**
     * Receives this model to run a group of bind calls inside tryBinding.
     */
    public interface GroupBindingListener {
        void onStartBinding(BaseViewModel baseViewModel);
    }

    /**
     * Thrown by doBind when isBoundValueValidForKey rejects a starting value, and caught by
     * tryBinding.
     */
    public static class InvalidInitialValueException extends RuntimeException {
        InvalidInitialValueException(String reason) {
            super(reason);
        }
    }

    /**
     * and adds another key and handler to the chain; beforeAny sets one task to run before every
     * handler added so far.
     */
    public interface MultiVmEventHandlerBinder<T> {
        MultiVmEventHandlerBinder<T> and(String key, VmEventHandler<T> eventHandler);

        AfterAnyMultiVmEventBinder<T> beforeAny(Runnable beforeTask);
    }

    public interface AfterAnyMultiVmEventBinder<T> {
        void afterAny(Runnable afterTask);
    }

    /**
     * Holds the last link of a chain so afterAny can set the after task on every handler back to
     * the root.
     */
    private static class MultiVmEventAfterBinder<T>
            implements AfterAnyMultiVmEventBinder<T> {

        private MultiVmEventHandlerBinderImpl<T> binder;

        private MultiVmEventAfterBinder(MultiVmEventHandlerBinderImpl<T> binder) {
            this.binder = binder;
        }

        @Override
        public void afterAny(Runnable afterTask) {
            binder.setAfterAll(afterTask);
        }
    }

    /**
     * Each call to and fills this link's handler and returns a new, empty child pointing back to
     * it, so beforeAny and setAfterAll walk the parent pointers to reach every handler in the
     * chain.
     */
    private static class MultiVmEventHandlerBinderImpl<T> implements MultiVmEventHandlerBinder<T> {

        private MultiVmEventHandlerBinderImpl<T> parent;
        private ChainedVmEventHandler<T> handler;
        private BaseViewModel viewModel;

        private MultiVmEventHandlerBinderImpl(BaseViewModel viewModel,
                MultiVmEventHandlerBinderImpl<T> parent) {
            this.viewModel = viewModel;
            this.parent = parent;
        }

        /**
         * The handler is registered through bindVmEventHandler, so it is dropped silently if the
         * model is detached.
         */
        @Override
        public MultiVmEventHandlerBinder<T> and(String key, VmEventHandler<T> eventHandler) {
            this.handler = new ChainedVmEventHandler<>(eventHandler);
            viewModel.bindVmEventHandler(key, this.handler);
            return new MultiVmEventHandlerBinderImpl<>(viewModel, this);
        }

        /**
         * Calling beforeAny again replaces the task on every handler in the chain rather than
         * adding a second one.
         */
        @Override
        public AfterAnyMultiVmEventBinder<T> beforeAny(Runnable task) {
            if (handler != null) {
                handler.setBefore(task);
            }

            if (parent != null) {
                parent.beforeAny(task);
            }

            return new MultiVmEventAfterBinder<>(this);
        }

        private void setAfterAll(Runnable afterTask) {
            if (handler != null) {
                handler.setAfter(afterTask);
            }
            if (parent != null) {
                parent.setAfterAll(afterTask);
            }
        }
    }

    /**
     * Wraps one handler so the shared before and after tasks run around it; if the delegate
     * throws, the after task is skipped.
     */
    private static class ChainedVmEventHandler<T> implements VmEventHandler<T> {
        private Runnable beforeTask;
        private Runnable afterTask;
        private VmEventHandler<T> delegate;

        private ChainedVmEventHandler(VmEventHandler<T> delegate) {
            this.delegate = delegate;
        }

        private void setBefore(Runnable beforeTask) {
            this.beforeTask = beforeTask;
        }

        private void setAfter(Runnable afterTask) {
            this.afterTask = afterTask;
        }

        @Override
        public void onEvent(T data) {
            if (beforeTask != null) {
                beforeTask.run();
            }
            delegate.onEvent(data);

            if (afterTask != null) {
                afterTask.run();
            }
        }
    }


}
