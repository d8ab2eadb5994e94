/*
 * A name and a value of any type; popup lists display only the name.
 */
package com.draratro.android.popup;

public class PopupItem<T> {
    public String name;
    public T value;

    public PopupItem() {
    }

    public PopupItem(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }
}
