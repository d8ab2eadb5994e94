/*
 * Builds a full-size, empty FrameLayout item for a RecyclerView. create is the only way to obtain
 * one, and getContainer hands that layout back.
 */
package com.weltezo.android.shuoshuo.adapter;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class QrFragmentViewHolder extends RecyclerView.ViewHolder {

    private QrFragmentViewHolder(FrameLayout container) {
        super(container);
    }

    static QrFragmentViewHolder create(ViewGroup parent) {
        FrameLayout container = new FrameLayout(parent.getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A generated id gives each container its own id. Saving is turned off, so this
        // container's own state is not stored or restored with the hierarchy.
        container.setId(ViewCompat.generateViewId());
        container.setSaveEnabled(false);
        return new QrFragmentViewHolder(container);
    }

    FrameLayout getContainer() {
        return (FrameLayout) itemView;
    }
}
