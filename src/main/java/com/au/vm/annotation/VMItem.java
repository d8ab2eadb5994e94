package com.au.vm.annotation;

import com.au.vm.view.BaseViewProperty;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an ObservableItem as a property an item view can bind to by name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VMItem {
    /**
     * Name the item view binds the property by.
     */
    String name();

    /**
     * Property class made for the field; it needs a constructor without arguments. Not used for
     * VMList fields, which are bound as they are.
     */
    Class<? extends BaseViewProperty> propClass();
}
