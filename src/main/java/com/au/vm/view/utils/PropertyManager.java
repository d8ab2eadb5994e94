package com.au.vm.view.utils;

import com.au.beldelix.reflect.ReflectUtils;
import com.au.vm.IBindingSupport;
import com.au.vm.VMList;
import com.au.vm.annotation.VMItem;
import com.au.vm.view.BaseViewProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the properties of items from their VMItem fields. The fields are scanned once per item
 * type, from the first item of that type.
 */
public class PropertyManager {
    private final Map<Integer, Collection<Field>> mItemFields = new HashMap<>();

    /**
     * The VMItem fields of the item type, or null before its first item was built.
     */
    public Collection<Field> getItemFields(int viewType) {
        return mItemFields.get(viewType);
    }

    /**
     * One property per VMItem field, keyed by VMItem name and holding the field's value. A VMList
     * field is its own property; a null one gets an empty list.
     */
    public Map<String, IBindingSupport> buildPropertiesFrom(int viewType, ObservableItem item) {
        Collection<Field> fields = mItemFields.get(viewType);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Field field : ReflectUtils.getFieldsBetween(item.getClass(), ObservableItem.class)) {
                if (field.getAnnotation(VMItem.class) != null) {
                    fields.add(field);
                }
            }
            mItemFields.put(viewType, fields);
        }

        Map<String, IBindingSupport> properties = new HashMap<>();
        for (Field field : fields) {
            VMItem vmItem = field.getAnnotation(VMItem.class);
            Object value = ReflectUtils.getFieldValue(item, field);
            if (VMList.class.isAssignableFrom(field.getType())) {
                properties.put(vmItem.name(), value != null ? (VMList) value : VMList.createArray());
            } else {
                BaseViewProperty property = ReflectUtils.newInstance(vmItem.propClass());
                if (property != null) {
                    property.set(value);
                    properties.put(vmItem.name(), property);
                }
            }
        }
        return properties;
    }
}
