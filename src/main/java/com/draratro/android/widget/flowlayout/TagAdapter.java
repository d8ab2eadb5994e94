package com.draratro.android.widget.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the tag views of a {@link TagFlowLayout}: one view per item, made by
 * {@link #getView}. {@link #setData} replaces the items and rebuilds the layout's views.
 */
public abstract class TagAdapter<T> {
    private final List<T> data = new ArrayList<>();
    private Runnable onDataChanged;

    public abstract View getView(FlowLayout parent, int position, T t);

    public void setData(List<T> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        if (onDataChanged != null) {
            onDataChanged.run();
        }
    }

    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    void setOnDataChanged(Runnable onDataChanged) {
        this.onDataChanged = onDataChanged;
    }
}
