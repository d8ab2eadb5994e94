/*
 * Connects one item of a bound list to its item view. On bind it registers itself as the item's
 * change notifier and builds or refreshes a map of per-item properties from the adapter's property
 * manager. On the first bind after creation or recycling it runs the view type's ItemBinder to
 * connect child views to those properties. Item changes arrive through notifyPropertyChanged or
 * notifyItemChanged and are pushed into the properties; two-way properties write view edits back
 * into the item's annotated field by reflection. When a nested list is replaced, the new list
 * takes over the old list's observers. Subclasses supply item listeners and the item position.
 */
package com.au.vm.view.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.au.beldelix.reflect.ReflectUtils;
import com.au.beldelix.scheduling.Asserts;
import com.au.vm.IBindingSupport;
import com.au.vm.Property;
import com.au.vm.PropertyListener;
import com.au.vm.VMList;
import com.au.vm.annotation.VMItem;
import com.au.vm.utils.FromUI;
import com.au.vm.utils.GroupViewBinder;
import com.au.vm.view.BaseViewProperty;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class BaseItemViewHolder<T> extends RecyclerView.ViewHolder implements IItemViewHolder, ItemChangeNotifier<T> {
    private ObservableItem mItemData;
    /**
     * Keyed by the VMItem name. Built from the first item bound, then reused: later items only
     * have their values copied into the same property objects, so bindings to views stay in place.
     */
    private Map<String, IBindingSupport> mItemDataProperties;
    /**
     * Every pass that copies values sets them through this updater, and done() is called once at
     * the end of the pass.
     */
    private final Property.SequentialUpdater mPropertyUpdater = new Property.SequentialUpdater();
    protected BindableAdapter mAdapter;
    /**
     * Adapters for nested VMLists bound in bindChildView, keyed by property name.
     */
    private final Map<String, BindableAdapter> mBindableAdapters = new HashMap<>();
    /**
     * Selects both the field list from the property manager and the ItemBinder used for this
     * holder.
     */
    private int mViewType;

    /**
     * True until the ItemBinder has run; onRecycled sets it again so the next bind connects the
     * views afresh.
     */
    private boolean mNeedBind = true;

    BaseItemViewHolder(int viewType, View itemView, BindableAdapter adapter) {
        super(itemView);

        mViewType = viewType;

        mAdapter = adapter;

        bindItemViewListeners();
    }

    /**
     * Binds the item data to this holder
     * @param itemData
     */
    void bind(ObservableItem itemData) {
        // Binding the same item again registers the notifier again, because onRecycled may have
        // cleared it, and copies the current field values.
        if(mItemData == itemData) {
            if(mItemData != null) {
                mItemData.setItemChangeNotifier(this);

                updateItemValuesToProperties();
            }
            return;
        }

        // The previous item stops notifying this holder before a new item takes its place.
        if(mItemData != null) {
            mItemData.setItemChangeNotifier(null);
        }

        mItemData = itemData;
        // From here on itemData must be non-null.
        mItemData.setItemChangeNotifier(this);

        if(mItemDataProperties == null) {
            mItemDataProperties = mAdapter.getPropertyManager().buildPropertiesFrom(mViewType, mItemData);
        } else {
            // has created iterate all and set value,so we only need once scan when item created.
            updateItemValuesToProperties();
        }


        // The binder runs only once per creation or recycle. Existing bindings are dropped first
        // so that views are not bound twice to the same properties.
        if(mNeedBind) {
            mNeedBind = false;

            unbindAllItemProperties();

            // bind properties to view
            ItemBinder binder = mAdapter.getItemBinder(mViewType);
            binder.doBinding(new ItemBinding(itemView, this));
        }
    }

    /**
     * Bind views to property
     * @param view View - current view
     * @param propNames String[]
     */
    @Override
    public void bindChildView(@NonNull View view, String... propNames) {
        // Every name must already be in the property map; unknown names only raise an assertion. A
        // nested list is bound only when the view is a supported container. Its adapter is stored
        // under the property name so updateVMListProperty can later hand it a replacement list.
        IBindingSupport property;
        String name;
        for(int i = 0;i < propNames.length;i ++) {
            name = propNames[i];
            property = mItemDataProperties.get(name);
            if(property != null) {
                if (property instanceof BaseViewProperty) {
                    BaseViewProperty viewProp = (BaseViewProperty)property;
                    viewProp.bind(view);
                    // A two-way property also gets a watcher that copies view edits back into the
                    // item's field.
                    if (viewProp.isTwoWay()) {
                        viewProp.bind(new TwoWayPropertyWatcher(name));
                    }
                } else if (property instanceof VMList) {
                    if (GroupViewBinder.isSupportedView(view)) {
                        mBindableAdapters.put(name, GroupViewBinder.instance().bind((VMList) property, (ViewGroup) view));
                    }
                }
            } else {
                Asserts.assertTrue(false, "property in mItemDataProperties should not be null.");
            }
        }
    }

    /**
     * Bind a property
     * @param name String
     * @param listener PropertyListener
     * @param <T> T
     */
    @Override
    public <T> void bindProperty(@NonNull String name, @NonNull final PropertyListener<T> listener) {
        // The listener gets the current value when bound and each new value afterwards. A name
        // that maps to a VMList instead of a Property is ignored without an assertion.
        IBindingSupport property = mItemDataProperties.get(name);
        if(property != null) {
            if(property instanceof Property) {
                ((Property<T>)property).bind(new FromUI.WatchProperty<T>() {
                    @Override
                    public void onBind(Property<T> property) {
                        listener.onChanged(property.get());
                    }

                    @Override
                    public void onChanged(Property<T> property, T t) {
                        listener.onChanged(t);
                    }
                });
            }
        } else {
            Asserts.assertTrue(false, "property in mItemDataProperties should not be null.");
        }
    }

    /**
     * When adapter reused,the item data field has updated. So iterate it's all fields,save item
     * values into mItemProperties
     *
     * It's like notifyPropertiesChanged(something changed,update each property)
     */
    void updateItemValuesToProperties() {
        // Each field's value is read from the current item by reflection. View properties get the
        // value through the sequential updater, and list properties go through
        // updateVMListProperty. The fields come from the property manager for this view type, and
        // each is expected to carry a VMItem annotation.
        Collection<Field> fields = mAdapter.getPropertyManager().getItemFields(mViewType);
        if(fields == null) {
            Asserts.assertTrue(false, "scan properties should be done before.");
            return;
        }

        Field field;
        VMItem vmItem;
        IBindingSupport property;
        for(Iterator<Field> iterator = fields.iterator(); iterator.hasNext(); ) {
            field = iterator.next();
            vmItem = field.getAnnotation(VMItem.class);

            property = mItemDataProperties.get(vmItem.name());
            if(property instanceof BaseViewProperty) {
                mPropertyUpdater.set((BaseViewProperty)property, ReflectUtils.getFieldValue(mItemData, field));
            } else if(property instanceof VMList) {
                // VMList property
                VMList vmList = (VMList)ReflectUtils.getFieldValue(mItemData, field);

                updateVMListProperty(vmItem.name(), (VMList) property, vmList);
            } else if(property != null){
                // Should not happen.
                Asserts.assertTrue(false, "Unsupported property type : " + property.getClass());
            }
        }

        mPropertyUpdater.done();
    }

    /**
     * A null new list clears the old list in place and leaves it as the property, so bound views
     * empty out. A different list replaces the map entry, is handed to the stored nested adapter,
     * and takes over the old list's watchers. For example, with old list A bound to a RecyclerView
     * and new list B, B goes into the map and the adapter, and A is left with no watchers. The
     * same list needs nothing, because it is already bound.
     */
    public void updateVMListProperty(String propName, VMList oldList, VMList newList) {
        if(newList == null) {
            oldList.clear();
            return;
        }

        // update property value
        if(oldList != newList) {
            mItemDataProperties.put(propName, newList);

            BindableAdapter listAdapter = mBindableAdapters.get(propName);
            if(listAdapter != null) {
                listAdapter.onDataSetReplace(newList);
            }

            // Borrow the observers of the old list
            newList.shareObserversFrom(oldList);
        }
    }

    /**
     * Get a property by name
     * @param propName String
     * @param <T> T
     * @return Property
     */
    @Override
    public <T> Property<T> getProperty(String propName) {
        // Returns null both for unknown names and for names that hold a VMList.
        IBindingSupport property = mItemDataProperties.get(propName);
        if(property instanceof  Property) {
            return (Property<T>)property;
        }

        return null;
    }

    @Override
    public Object getData() {
        return mItemData;
    }

    /**
     * Called when item's property changed
     *
     * @param data T
     *
     * @param propertyName The field name of the changed property
     *
     * @param newValue Object
     */
    @Override
    public void notifyPropertyChanged(ObservableItem<T> data, String propertyName, Object newValue) {
        // The name must be a key of the property map; a missing key asserts and changes nothing.
        IBindingSupport prop = mItemDataProperties.get(propertyName);
        if(prop == null) {
            Asserts.assertTrue(false, "Missing property : " + propertyName + " in " + mItemData.getClass().getSimpleName());
            return;
        }

        if(prop instanceof BaseViewProperty) {
            ((BaseViewProperty)prop).set(newValue);
        } else if(prop instanceof VMList) {
            updateVMListProperty(propertyName, (VMList) prop, (VMList) newValue);
        }
    }

    /**
     * Called when all of the item's properties have changed.
     *
     * @param data ObservableItem<T>
     */
    @Override
    public void notifyItemChanged(ObservableItem<T> data) {
        // Only the item currently bound may ask for a full refresh; a notification from any other
        // item raises a state assertion.
        if(data != mItemData) {
            Asserts.assertState(false);
            return;
        }

        updateItemValuesToProperties();
    }

    /**
     * Called when the viewHolder recycled.
     */
    public void onRecycled() {
        // The flag makes the next bind run the ItemBinder again. Clearing the notifier stops the
        // item from pushing changes into a holder that is no longer showing it.
        mNeedBind = true;

        // Unset item change notifying
        mItemData.setItemChangeNotifier(null);
    }

    /**
     * Unbinds all properties of the current item.
     */
    private void unbindAllItemProperties() {
        // Before the first bind there is no property map, so there is nothing to unbind.
        if(mItemDataProperties == null) {
            return;
        }

        for(Map.Entry<String, IBindingSupport> entry : mItemDataProperties.entrySet()) {
            if(entry.getValue() != null) {
                entry.getValue().unbindAll();
            }
        }
    }

    /**
     * Drops the list adapter and unbinds all properties of the current item.
     */
    public void unbindAll() {
        // Only the references to nested adapters are dropped here; the property bindings are
        // released by the call below.
        mBindableAdapters.clear();

        unbindAllItemProperties();
    }

    @Override
    public boolean hasListPropertyIn(String... propNames) {
        for(String name : propNames) {
            if(mItemDataProperties.get(name) instanceof VMList) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called from the base constructor, so it runs before any field initializers of the subclass.
     */
    protected abstract void bindItemViewListeners();

    /**
     * Keeps the property name so that view edits can be written back to the matching annotated
     * field.
     */
    private class TwoWayPropertyWatcher extends FromUI.WatchProperty<Object> {
        private String mPropName;

        public TwoWayPropertyWatcher(String propName) {
            mPropName = propName;
        }

        @Override
        public void onChanged(Property property, Object newValue) {
            apply(newValue);
        }

        @Override
        public void onBind(Property property) {

        }

        private void apply(Object newValue) {
            Collection<Field> fields = mAdapter.getPropertyManager().getItemFields(mViewType);
            if(fields == null) {
                Asserts.assertTrue(false, "scan properties should be done before.");
                return;
            }

            Field field;
            VMItem vmItem;
            for(Iterator<Field> iterator = fields.iterator(); iterator.hasNext(); ) {
                field = iterator.next();
                vmItem = field.getAnnotation(VMItem.class);
                // Names match without regard to case, and only the first matching field is
                // written.
                if (vmItem != null && vmItem.name() != null && !vmItem.name().isEmpty() && vmItem.name().equalsIgnoreCase(mPropName)) {
                    ReflectUtils.setFieldValue(mItemData, field, newValue);

                    // stop iterate
                    break;
                }
            }
        }
    }

    interface ItemViewCreator {
        View create(Context context, ViewGroup parent);
    }

    static class ItemViewCreatorByOutside implements ItemViewCreator {
        private int mItemViewLayoutId;

        public ItemViewCreatorByOutside(int layoutId) {
            mItemViewLayoutId = layoutId;
        }

        @Override
        public View create(Context context, ViewGroup parent) {
            // Passing the parent with attachToRoot false applies the parent's layout parameters
            // without adding the view; the recycling container adds it itself.
            return LayoutInflater.from(context).inflate(mItemViewLayoutId, parent, false);
        }
    }
}
