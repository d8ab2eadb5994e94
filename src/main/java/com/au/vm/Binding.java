/*
 * Wires Android views to view-model properties, commands and user callbacks through a chainable
 * helper that finds views through a ViewFinder and returns itself from each bind method. Click,
 * long-click and list-item handlers share one static timestamp, so an accepted tap throttles every
 * such handler of every Binding instance for 500 ms. Text, key, editor, focus and check bindings
 * wrap the caller's lambda in the matching Android listener. List setups go through
 * GroupViewBinder; item-click and item-view setups made before a list is ready are queued per view
 * and run once bindList succeeds, so they may be bound before or after the list. Property, command
 * and cascade bindings register a FromUI.WatchProperty that forwards the value read in onBind and
 * each value passed to onChanged.
 */
package com.au.vm;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.scheduling.Asserts;
import com.au.vm.android.UICmd;
import com.au.vm.utils.FromUI;
import com.au.vm.utils.GroupViewBinder;
import com.au.vm.view.BaseViewProperty;
import com.au.vm.view.utils.ItemBinder;
import com.au.vm.view.utils.ObservableItem;
import com.au.vm.view.utils.VMListRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Binding {
    /**
     * Decides where lookups happen, so the same binding code serves a view subtree, an activity or
     * a caller-supplied finder; the generic return lets callers assign without a cast, and the
     * real type check happens at their assignment.
     */
    public interface ViewFinder {
        <T extends View> T findViewById(int id);
    }

    /**
     * Searches only the given root and its descendants; the root stays referenced for as long as
     * this finder lives.
     */
    public static class ViewFinderInView implements ViewFinder {
        private View mRootView;

        public ViewFinderInView(View rootView) {
            mRootView = rootView;
        }

        @Override
        public <T extends View> T findViewById(int id) {
            return mRootView.findViewById(id);
        }
    }

    /**
     * Delegates to Activity.findViewById, which searches the activity window's whole view
     * hierarchy, so no root view has to be supplied.
     */
    public static class ViewFinderInActivity implements ViewFinder {
        private Activity mActivity;

        public ViewFinderInActivity(Activity activity) {
            mActivity = activity;
        }

        @Override
        public <T extends View> T findViewById(int id) {
            return mActivity.findViewById(id);
        }
    }

    public interface Action_void_v {
        void action(View v);
    }

    /**
     * Its boolean is handed back to Android as the listener's consumed result wherever this type
     * is forwarded, for example from a long-click or key listener.
     */
    public interface Action_boolean_v {
        boolean action(View v);
    }

    public interface Action_boolean_v_MotionEvent {
        boolean onTouch(View v, MotionEvent event);
    }

    /**
     * The three ints arrive in the order Android's TextWatcher delivers them, whatever the names
     * here: start, count, after from beforeTextChanged, and start, before, count from
     * onTextChanged.
     */
    public interface Action_void_CharSequence_i_i_i {
        void action(CharSequence s, int start, int count, int after);
    }

    public interface Action_void_Editable {
        void action(Editable s);
    }

    public interface Action_void_v_boolean {
        void action(View v, boolean flag);
    }

    /**
     * Receives the group and the id of the checked button; RadioGroup reports -1 when the check is
     * cleared.
     */
    public interface Action_void_v_int {
        void action(RadioGroup v, int id);
    }

    /**
     * Receives the tapped child view, its adapter position and the adapter item at that position,
     * cast unchecked to T.
     */
    public interface Action_void_ViewGroup_v_i_T<T> {
        void action(View v, int position, T item);
    }

    public interface Action_boolean_ViewGroup_v_i_T<T> {
        boolean action(View v, int position, T item);
    }

    /**
     * Empty bodies for the other two TextWatcher callbacks let an anonymous subclass supply
     * beforeTextChanged alone; its ints still arrive in TextWatcher's order start, count, after
     * even though they are named start, before, count here.
     */
    private static abstract class BeforeTextChanged implements TextWatcher {
        public abstract void beforeTextChanged(CharSequence s, int start, int before, int count);

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Same pattern as above, supplying onTextChanged alone.
     */
    private static abstract class OnTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        public abstract void onTextChanged(CharSequence s, int start, int before, int count);

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Same pattern, supplying afterTextChanged alone; the Editable is live, so editing it inside
     * the callback triggers every attached watcher again.
     */
    private static abstract class AfterTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public abstract void afterTextChanged(Editable s);
    }

    /**
     * Writes into dest itself instead of returning a value, so a converter may also leave dest
     * untouched; cascade ignores the boolean result.
     */
    public interface Converter<Src, Dest> {
        boolean convertTo(Src src, Property<Dest> dest);
    }

    /**
     * Minimum gap in milliseconds of SystemClock.elapsedRealtime between two accepted taps.
     */
    protected static final long MIN_CLICK_INTERVAL = 500;
    /**
     * Static and shared by all throttled handlers of every Binding; it starts at 0 while
     * elapsedRealtime counts from boot, so the first tap passes, and only accepted taps update it,
     * so the window runs from the last tap that fired.
     */
    protected static long mLastClickTs = 0;

    private ViewFinder mViewFinder;
    /**
     * Queued setups for RecyclerView and ViewPager2, keyed by view and created lazily; an entry is
     * removed only when flushed, so queued views stay referenced until then.
     */
    private Map<ViewGroup, List<Runnable>> mPendingRecyclerViewRunnables;
    /**
     * Queued setups for AbsListView subclasses, same rules as the recycler map.
     */
    private Map<AbsListView, List<Runnable>> mPendingListViewRunnables;
    /**
     * Queued setups for ViewPager, same rules as the recycler map.
     */
    private Map<ViewPager, List<Runnable>> mPendingViewPagerRunnables;

    public Binding(@NonNull View rootView) {
        mViewFinder = new ViewFinderInView(rootView);
    }

    /**
     * Reads fragment.getView() once here, so construct only after the fragment has created its
     * view; before that getView() is null and every later lookup fails with a
     * NullPointerException.
     */
    public Binding(@NonNull Fragment fragment) {
        mViewFinder = new ViewFinderInView(fragment.getView());
    }

    public Binding(@NonNull Activity activity) {
        mViewFinder = new ViewFinderInActivity(activity);
    }

    public Binding(@NonNull ViewFinder viewFinder) {
        mViewFinder = viewFinder;
    }

    /**
     * Looks the view up by id and forwards; an id missing from the hierarchy yields null, which is
     * then passed to each property's bind.
     */
    public Binding bindViewProperties(int sourceViewId, @NonNull BaseViewProperty... viewProperties) {
        View view = findViewById(sourceViewId);
        return bindViewProperties(view, viewProperties);
    }

    public Binding bindViewProperties(@NonNull View
                                              sourceView, @NonNull BaseViewProperty... viewProperties) {
        // Properties bind in argument order, all to the same source view.
        for (BaseViewProperty viewProperty : viewProperties) {
            viewProperty.bind(sourceView);
        }
        return this;
    }

    public <T> Binding bindProperty(@NonNull Property<T> property, PropertyListener<T>... listeners) {
        // With no listeners the property gets no watcher at all.
        if (listeners == null || listeners.length == 0) {
            return this;
        }

        property.bind(new FromUI.WatchProperty<T>() {
            @Override
            public void onBind(Property<T> property) {
                // Reads the value with get() because onBind, unlike onChanged, receives none.
                T t = property.get();
                notifyListeners(t);
            }

            @Override
            public void onChanged(Property<T> property, T t) {
                notifyListeners(t);
            }


            private void notifyListeners(T t) {
                // Listeners run in argument order with the same value; one that throws stops those
                // after it.
                for (PropertyListener<T> listener : listeners) {
                    listener.onChanged(t);
                }
            }
        });
        return this;
    }

    /**
     * Filters a command property down to one command name, compared case-insensitively, so code
     * "refresh" matches a UICmd whose what is "REFRESH"; the executor receives only params, not
     * the command.
     */
    public <T> Binding bindUICmd(@NonNull Property<UICmd> cmdProperty, @NonNull String code, @NonNull UICmdExecutor<T> executor) {
        cmdProperty.bind(new FromUI.WatchProperty<UICmd>() {
                             @Override
                             public void onBind(Property<UICmd> property) {
                                 // A null command is skipped; property.get() is called again for
                                 // each check, three times in all.
                                 if (property.get() != null) {
                                     if (code.equalsIgnoreCase(property.get().what)) {
                                         executor.exec(property.get().params);
                                     }
                                 }
                             }

                             @Override
                             public void onChanged(Property<UICmd> property, UICmd cmd) {
                                 // Same filter for changes; a null cmd or a different name does
                                 // nothing.
                                 if (cmd != null && code.equalsIgnoreCase(cmd.what)) {
                                     executor.exec(cmd.params);
                                 }
                             }
                         }
        );
        return this;
    }

    /**
     * Returns null when no view has the id; the cast to T is unchecked here and throws
     * ClassCastException at the caller's assignment if the view is of another type.
     */
    public <T extends View> T findViewById(int sourceViewId) {
        return mViewFinder.findViewById(sourceViewId);
    }

    public Binding bindClick(int sourceViewId, final Action_void_v action) {
        View view = findViewById(sourceViewId);
        return bindClick(view, action);
    }

    /**
     * A null action removes any click listener; otherwise the listener throttles through the
     * shared timestamp.
     */
    public Binding bindClick(@NonNull View view, final Action_void_v action) {
        if (action == null) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(v -> {
                // Example: taps at 10000, 10400 and 10501 ms; the first fires and stores 10000,
                // the second gives 400, not above 500, and is dropped without updating, the third
                // gives 501 and fires.
                long ts = SystemClock.elapsedRealtime();
                if (ts - mLastClickTs > MIN_CLICK_INTERVAL) {
                    mLastClickTs = ts;
                    action.action(v);
                }
            });
        }
        return this;
    }

    public Binding bindLongClick(int sourceViewId, final Action_boolean_v action) {
        View view = findViewById(sourceViewId);
        return bindLongClick(view, action);
    }

    public Binding bindLongClick(@NonNull View view, final Action_boolean_v action) {
        if (action == null) {
            view.setOnLongClickListener(null);
        } else {
            // Long clicks share the click timestamp, so a long click within 500 ms of any accepted
            // tap is suppressed, and an accepted long click suppresses taps after it.
            view.setOnLongClickListener(v -> {
                long ts = SystemClock.elapsedRealtime();
                if (ts - mLastClickTs > MIN_CLICK_INTERVAL) {
                    mLastClickTs = ts;
                    return action.action(v);
                }
                // A throttled long click reports itself as not consumed.
                return false;
            });
        }
        return this;
    }

    public Binding bindTouch(int sourceViewId, final Action_boolean_v_MotionEvent action) {
        View view = findViewById(sourceViewId);
        return bindTouch(view, action);
    }

    public Binding bindTouch(@NonNull View view, final Action_boolean_v_MotionEvent action) {
        if (action == null) {
            view.setOnTouchListener(null);
        } else {
            // Touch events are not throttled; every event of a gesture reaches the action, and its
            // return value decides whether the view consumes the event.
            view.setOnTouchListener((v, event) -> action.onTouch(v, event));
        }
        return this;
    }

    public Binding bindBeforeTextChanged(int sourceViewId, final Action_void_CharSequence_i_i_i action) {
        TextView view = findViewById(sourceViewId);
        return bindBeforeTextChanged(view, action);
    }

    public Binding bindBeforeTextChanged(@NonNull TextView textView, final Action_void_CharSequence_i_i_i action) {
        // A null action returns without touching the view, unlike the click bindings, which clear
        // their listener.
        if (action == null) {
            return this;
        }
        TextWatcher watcher = new BeforeTextChanged() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                action.action(s, start, before, count);
            }

        };
        // Watchers are only added, never replaced, so binding the same view twice leaves both
        // watchers running.
        textView.addTextChangedListener(watcher);
        return this;
    }

    public Binding bindTextChanged(int sourceViewId, final Action_void_CharSequence_i_i_i action) {
        TextView view = findViewById(sourceViewId);
        return bindTextChanged(view, action);
    }

    public Binding bindTextChanged(@NonNull TextView textView, final Action_void_CharSequence_i_i_i action) {
        // Same rules as bindBeforeTextChanged: null is ignored and each call stacks another
        // watcher.
        if (action == null) {
            return this;
        }
        TextWatcher watcher = new OnTextChanged() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                action.action(s, start, before, count);
            }

        };
        textView.addTextChangedListener(watcher);
        return this;
    }

    public Binding bindAfterTextChanged(int sourceViewId, final Action_void_Editable action) {
        TextView view = findViewById(sourceViewId);
        return bindAfterTextChanged(view, action);
    }

    public Binding bindAfterTextChanged(@NonNull TextView textView, final Action_void_Editable action) {
        // Same rules: null is ignored and each call stacks another watcher.
        if (action == null) {
            return this;
        }
        TextWatcher watcher = new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                action.action(s);
            }

        };
        textView.addTextChangedListener(watcher);
        return this;
    }

    /**
     * Shared by the down and up key bindings; sourceAction picks KeyEvent.ACTION_DOWN or
     * ACTION_UP, so one key press fires the action once, not on both edges.
     */
    private Binding bindKeys(@NonNull View view, final Action_boolean_v action, final int sourceAction, final int... keyCode) {
        if (action == null) {
            view.setOnKeyListener(null);
        } else {
            // Key events go to the focused view, so the view is made focusable in touch mode to
            // receive them; a null action clears the listener but leaves focusability unchanged.
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener((v, kc, event) -> {
                // Example: with bindBackDownKey, a back press sends DOWN with kc KEYCODE_BACK and
                // action ACTION_DOWN, which runs the action; the following UP fails the action
                // check and returns false.
                if (CollectionUtil.contains(keyCode, kc) && event.getAction() == sourceAction) {
                    return action.action(v);
                }
                // Keys not matched return false, so Android's default key handling still runs.
                return false;
            });
        }
        return this;
    }

    public Binding bindDownKeys(int sourceViewId, final Action_boolean_v action, final int... keyCode) {
        View view = findViewById(sourceViewId);
        return bindDownKeys(view, action, keyCode);
    }

    public Binding bindDownKeys(@NonNull View view, final Action_boolean_v action, final int... keyCode) {
        return bindKeys(view, action, KeyEvent.ACTION_DOWN, keyCode);
    }

    public Binding bindBackDownKey(int sourceViewId, final Action_boolean_v action) {
        View view = findViewById(sourceViewId);
        return bindBackDownKey(view, action);
    }

    public Binding bindBackDownKey(@NonNull View view, final Action_boolean_v action) {
        return bindDownKeys(view, action, KeyEvent.KEYCODE_BACK);
    }

    public Binding bindUpKeys(int sourceViewId, final Action_boolean_v action, final int... keyCode) {
        View view = findViewById(sourceViewId);
        return bindUpKeys(view, action, keyCode);
    }

    public Binding bindUpKeys(@NonNull View view, final Action_boolean_v action, final int... keyCode) {
        return bindKeys(view, action, KeyEvent.ACTION_UP, keyCode);
    }

    public Binding bindBackUpKey(int sourceViewId, final Action_boolean_v action) {
        View view = findViewById(sourceViewId);
        return bindBackUpKey(view, action);
    }

    public Binding bindBackUpKey(@NonNull View view, final Action_boolean_v action) {
        return bindUpKeys(view, action, KeyEvent.KEYCODE_BACK);
    }

    /**
     * editorOption is both set as the view's IME option and compared with the incoming actionId;
     * setImeOptions and setOnEditorActionListener replace earlier values, so a second editor
     * binding on the same view overrides the first.
     */
    private Binding bindEditorAction(@NonNull TextView view, final Action_boolean_v action, final int editorOption) {
        if (action == null) {
            view.setOnEditorActionListener(null);
        } else {
            view.setImeOptions(editorOption);
            // Traced for the public wrappers: DONE 6&6=6, NEXT 5&6=4, GO 2&6=2, SEARCH 3&6=2, SEND
            // 4&6=4, so each of them makes the view single-line.
            if ((editorOption & 6) != 0) {
                view.setSingleLine(true);
            }
            view.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                // The action runs only for the bound id; other ids from the keyboard still reach
                // the switch with handled false.
                if (actionId == editorOption) {
                    handled = action.action(v);
                }
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        // Focus moves forward on NEXT whether or not an action ran, even when
                        // another id was bound; with no focusable view ahead, nothing moves.
                        View nv = v.focusSearch(View.FOCUS_FORWARD);
                        if (nv != null) {
                            nv.requestFocus();
                        }
                        break;

                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEND:
                        // The keyboard is hidden only when the action returned true, so returning
                        // false keeps it open.
                        if (handled) {
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;
                }
                // Returning false leaves the editor action to Android's default handling.
                return handled;
            });
        }
        return this;
    }

    /**
     * Each editor wrapper only fixes editorOption; lookup and null rules are those of
     * bindEditorAction.
     */
    public Binding bindEditorDoneAction(int sourceViewId, final Action_boolean_v action) {
        TextView view = findViewById(sourceViewId);
        return bindEditorDoneAction(view, action);
    }

    public Binding bindEditorDoneAction(@NonNull TextView view, final Action_boolean_v action) {
        return bindEditorAction(view, action, EditorInfo.IME_ACTION_DONE);
    }

    public Binding bindEditorNextAction(int sourceViewId, final Action_boolean_v action) {
        TextView view = findViewById(sourceViewId);
        return bindEditorNextAction(view, action);
    }

    public Binding bindEditorNextAction(@NonNull TextView view, final Action_boolean_v action) {
        return bindEditorAction(view, action, EditorInfo.IME_ACTION_NEXT);
    }

    public Binding bindEditorGoAction(int sourceViewId, final Action_boolean_v action) {
        TextView view = findViewById(sourceViewId);
        return bindEditorGoAction(view, action);
    }

    public Binding bindEditorGoAction(@NonNull TextView view, final Action_boolean_v action) {
        return bindEditorAction(view, action, EditorInfo.IME_ACTION_GO);
    }

    public Binding bindEditorSearchAction(int sourceViewId, final Action_boolean_v action) {
        TextView view = findViewById(sourceViewId);
        return bindEditorSearchAction(view, action);
    }

    public Binding bindEditorSearchAction(@NonNull TextView view, final Action_boolean_v action) {
        return bindEditorAction(view, action, EditorInfo.IME_ACTION_SEARCH);
    }

    public Binding bindEditorSendAction(int sourceViewId, final Action_boolean_v action) {
        TextView view = findViewById(sourceViewId);
        return bindEditorSendAction(view, action);
    }

    public Binding bindEditorSendAction(@NonNull TextView view, final Action_boolean_v action) {
        return bindEditorAction(view, action, EditorInfo.IME_ACTION_SEND);
    }

    public Binding bindFocusChanged(int sourceViewId, final Action_void_v_boolean action) {
        View view = findViewById(sourceViewId);
        return bindFocusChanged(view, action);
    }

    /**
     * A null action clears the listener; setting a listener replaces any earlier one, so only the
     * last binding on a view stays active.
     */
    public Binding bindFocusChanged(@NonNull View view, final Action_void_v_boolean action) {
        if (action == null) {
            view.setOnFocusChangeListener(null);
        } else {
            view.setOnFocusChangeListener((v, hasFocus) -> action.action(v, hasFocus));
        }
        return this;
    }

    public Binding bindCheckChanged(int sourceViewId, final Action_void_v_boolean action) {
        CompoundButton button = findViewById(sourceViewId);
        return bindCheckChanged(button, action);
    }

    /**
     * Same replacement and null rules as focus binding.
     */
    public Binding bindCheckChanged(@NonNull CompoundButton button, final Action_void_v_boolean action) {
        if (action == null) {
            button.setOnCheckedChangeListener(null);
        } else {
            button.setOnCheckedChangeListener((v, isChecked) -> action.action(v, isChecked));
        }

        return this;
    }

    public Binding bindRadioGroupCheckChanged(int sourceViewId, final Action_void_v_int action) {
        RadioGroup group = findViewById(sourceViewId);
        return bindRadioGroupCheckChanged(group, action);
    }

    /**
     * Same replacement and null rules for radio groups.
     */
    public Binding bindRadioGroupCheckChanged(@NonNull RadioGroup view, final Action_void_v_int action) {
        if (action == null) {
            view.setOnCheckedChangeListener(null);
        } else {
            view.setOnCheckedChangeListener((group, checkedId) -> action.action(group, checkedId));
        }
        return this;
    }

    public <T extends ObservableItem<T>> Binding bindListItemClick(int sourceViewId, final Action_void_ViewGroup_v_i_T<T> action) {
        ViewGroup listView = findViewById(sourceViewId);
        return bindListItemClick(listView, action);
    }

    /**
     * Only ListView and RecyclerView are handled; any other ViewGroup, including ViewPager2,
     * returns unchanged with no listener set.
     */
    public <T extends ObservableItem<T>> Binding bindListItemClick(@NonNull ViewGroup view, final Action_void_ViewGroup_v_i_T<T> action) {
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            if (action == null) {
                listView.setOnItemClickListener(null);
            } else {
                listView.setOnItemClickListener((parent, v, position, id) -> {
                    long ts = SystemClock.elapsedRealtime();
                    if (ts - mLastClickTs > MIN_CLICK_INTERVAL) {
                        mLastClickTs = ts;
                        // The item comes from the ListView's adapter and the cast to T is
                        // unchecked, so a mismatch surfaces only where the action uses the item.
                        action.action(v, position, (T) parent.getAdapter().getItem(position));
                    }
                });
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            Runnable r = () -> {
                // The adapter must be a VMListRecyclerAdapter; any other adapter type throws
                // ClassCastException when this runs.
                VMListRecyclerAdapter adapter = (VMListRecyclerAdapter) rv.getAdapter();
                if (action == null) {
                    adapter.setOnItemClickListener(null);
                } else {
                    adapter.setOnItemClickListener((parent, v, position, id) -> {
                        long ts = SystemClock.elapsedRealtime();
                        if (ts - mLastClickTs > MIN_CLICK_INTERVAL) {
                            mLastClickTs = ts;
                            action.action(v, position, (T) adapter.getItem(position));
                        }
                    });
                }
            };
            // With no adapter yet, the setup is queued under rv and runs when bindList gets a
            // non-null result for this view; a null action is queued too and clears the listener
            // at that point.
            if (rv.getAdapter() == null) {
                List<Runnable> runnableList = ensureRecyclerViewPendingRunnableList(rv);
                runnableList.add(r);
            } else {
                r.run();
            }
        }
        return this;
    }

    public <T extends ObservableItem<T>> Binding bindListItemLongClick(int sourceViewId, final Action_boolean_ViewGroup_v_i_T<T> action) {
        ViewGroup listView = findViewById(sourceViewId);
        return bindListItemLongClick(listView, action);
    }

    /**
     * Mirrors bindListItemClick for long clicks, with the same view types, queueing and shared
     * throttle.
     */
    public <T extends ObservableItem<T>> Binding bindListItemLongClick(@NonNull ViewGroup view, final Action_boolean_ViewGroup_v_i_T<T> action) {
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            if (action == null) {
                listView.setOnItemLongClickListener(null);
            } else {
                listView.setOnItemLongClickListener((parent, v, position, id) -> {
                    long ts = SystemClock.elapsedRealtime();
                    if (ts - mLastClickTs > MIN_CLICK_INTERVAL) {
                        mLastClickTs = ts;
                        return action.action(v, position, (T) parent.getAdapter().getItem(position));
                    }
                    return false;
                });
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            Runnable r = () -> {
                VMListRecyclerAdapter adapter = (VMListRecyclerAdapter) rv.getAdapter();
                if (action == null) {
                    adapter.setOnItemLongClickListener(null);
                } else {
                    adapter.setOnItemLongClickListener((parent, v, position, id) -> {
                        long ts = SystemClock.elapsedRealtime();
                        if (ts - mLastClickTs > MIN_CLICK_INTERVAL) {
                            mLastClickTs = ts;
                            return action.action(v, position, (T) adapter.getItem(position));
                        }
                        // A throttled long click is reported as not consumed.
                        return false;
                    });
                }
            };
            if (rv.getAdapter() == null) {
                List<Runnable> runnableList = ensureRecyclerViewPendingRunnableList(rv);
                runnableList.add(r);
            } else {
                r.run();
            }
        }
        return this;
    }

    /**
     * Runs the queued setups for one view in queue order, then drops the entry so they cannot run
     * twice; if one throws, the rest are skipped and the entry stays queued.
     */
    protected <T extends ViewGroup> void flushPendingRunnables(Map<T, List<Runnable>> map, T view) {
        if (map == null) {
            return;
        }

        List<Runnable> runnableList = map.get(view);
        if (runnableList != null && !runnableList.isEmpty()) {
            for (Runnable runnable : runnableList) {
                runnable.run();
            }
            map.remove(view);
        }
    }

    /**
     * Typed as ViewGroup because this queue also holds ViewPager2 setups, which are not
     * RecyclerViews.
     */
    protected void flushPendingRecyclerViewRunnables(@NonNull ViewGroup recyclerView) {
        flushPendingRunnables(mPendingRecyclerViewRunnables, recyclerView);
    }

    protected void flushPendingViewPagerRunnables(@NonNull ViewPager viewPager) {
        flushPendingRunnables(mPendingViewPagerRunnables, viewPager);
    }

    protected void flushPendingListViewRunnables(@NonNull AbsListView listView) {
        flushPendingRunnables(mPendingListViewRunnables, listView);
    }

    /**
     * Creates the map on first use, so a Binding that never queues allocates none.
     */
    private List<Runnable> ensureListViewPendingRunnableList(@NonNull AbsListView listView) {
        if (mPendingListViewRunnables == null) {
            mPendingListViewRunnables = new HashMap<>();
        }
        return ensurePendingRunnableList(mPendingListViewRunnables, listView);
    }

    private List<Runnable> ensureRecyclerViewPendingRunnableList(@NonNull ViewGroup recyclerView) {
        if (mPendingRecyclerViewRunnables == null) {
            mPendingRecyclerViewRunnables = new HashMap<>();
        }
        return ensurePendingRunnableList(mPendingRecyclerViewRunnables, recyclerView);
    }

    private List<Runnable> ensureViewPagerPendingRunnableList(@NonNull ViewPager viewPager) {
        if (mPendingViewPagerRunnables == null) {
            mPendingViewPagerRunnables = new HashMap<>();
        }
        return ensurePendingRunnableList(mPendingViewPagerRunnables, viewPager);
    }

    /**
     * Get-or-create: returns the existing list for this view or stores a new empty one.
     */
    private <T extends ViewGroup> List<Runnable> ensurePendingRunnableList(@NonNull Map<T, List<Runnable>> map, @NonNull T viewGroup) {
        List<Runnable> runnableList = map.get(viewGroup);
        if (runnableList == null) {
            runnableList = new ArrayList<>();
            map.put(viewGroup, runnableList);
        }
        return runnableList;
    }

    public Binding bindList(int sourceViewId, @NonNull VMList list) {
        ViewGroup groupView = findViewById(sourceViewId);
        return bindList(groupView, list);
    }

    public Binding bindList(@NonNull ViewGroup groupView, @NonNull VMList list) {
        // Checked at runtime because @NonNull is only an annotation and does not stop null
        // arguments.
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null.");
        }
        // A non-null result from GroupViewBinder.bind counts as success; only then are this view's
        // queued setups run, and with a null result they stay queued.
        Object result = GroupViewBinder.instance().bind(list, groupView);
        if (result != null) {
            // The type tests follow the same order as bindItemView, so each setup is flushed from
            // the same map it was queued in.
            if (groupView instanceof AbsListView) {
                flushPendingListViewRunnables((AbsListView) groupView);
            } else if (groupView instanceof RecyclerView || groupView instanceof ViewPager2) {
                flushPendingRecyclerViewRunnables(groupView);
            } else if (groupView instanceof ViewPager) {
                flushPendingViewPagerRunnables((ViewPager) groupView);
            }
        }
        return this;
    }

    public Binding bindItemSingleTypeView(int sourceViewId, int viewType, ItemBinder itemBinder) {
        ViewGroup groupView = findViewById(sourceViewId);
        return bindItemSingleTypeView(groupView, viewType, itemBinder);
    }

    public Binding bindItemSingleTypeView(ViewGroup groupView, int viewType, ItemBinder itemBinder) {
        // Binds the item view under section id 0.
        return bindItemView(groupView, 0, viewType, itemBinder);
    }

    public Binding bindItemView(int sourceViewId, int sectionId, int viewType, ItemBinder itemBinder) {
        ViewGroup groupView = findViewById(sourceViewId);
        return bindItemView(groupView, sectionId, viewType, itemBinder);
    }

    public Binding bindItemView(ViewGroup groupView, final int sectionId, final int viewType, final ItemBinder itemBinder) {
        // When setItemViewBinder returns false, the same call is queued and retried when bindList
        // flushes this view; the retry's result is not checked, and a groupView of none of the
        // listed types gets no retry.
        boolean ok = GroupViewBinder.instance().setItemViewBinder(groupView, sectionId, viewType, itemBinder);
        if (!ok) {
            Runnable r = () -> {
                GroupViewBinder.instance().setItemViewBinder(groupView, sectionId, viewType, itemBinder);
            };
            if (groupView instanceof AbsListView) {
                List<Runnable> runnableList = ensureListViewPendingRunnableList((AbsListView) groupView);
                runnableList.add(r);
            } else if (groupView instanceof RecyclerView || groupView instanceof ViewPager2) {
                List<Runnable> runnableList = ensureRecyclerViewPendingRunnableList(groupView);
                runnableList.add(r);
            } else if (groupView instanceof ViewPager) {
                List<Runnable> runnableList = ensureViewPagerPendingRunnableList((ViewPager) groupView);
                runnableList.add(r);
            }
        }
        return this;
    }

    // Cascade 是源值改变时，改变另一个值（目标值）
    public <T> Binding cascade(@NonNull Property<T> src, @NonNull Property<T> dst) {
        // Identity converter: copies each source value into dst and reports true.
        return cascade(src, dst, (t, targetProperty) -> {
            targetProperty.set(t);
            return true;
        });
    }

    /**
     * The converter's result is ignored; with any null argument nothing is bound, false is passed
     * to Asserts.check, and this is still returned.
     */
    public <Src, Dest> Binding cascade(@NonNull Property<Src> src, @NonNull Property<Dest> dst, @NonNull Converter<Src, Dest> converter) {
        if (src != null && dst != null && converter != null) {
            src.bind(new FromUI.WatchProperty<Src>() {
                         @Override
                         public void onBind(Property<Src> property) {
                             // onBind receives no value, so it is read here; the converter thus
                             // sees both the value read at onBind and each value passed to
                             // onChanged.
                             Src src = property.get();
                             apply(src);
                         }

                         @Override
                         public void onChanged(Property<Src> property, Src src) {
                             apply(src);
                         }


                         private void apply(Src src) {
                             converter.convertTo(src, dst);
                         }
                     }
            );
        } else {
            Asserts.check(false);
        }
        return this;
    }
}
