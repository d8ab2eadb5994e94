package com.weltezo.android.widget.chain;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder that lays views into a container. {@link #add} starts a view; the size, margin and
 * gravity calls that follow apply to the view added last. {@link #apply} adds every view to the
 * container with its layout params, in the order they were added (or updates the params of a view
 * already in it).
 */
public class ViewChain {
    private final ViewGroup container;
    private final List<View> views = new ArrayList<>();
    private final List<FrameLayout.LayoutParams> params = new ArrayList<>();
    private FrameLayout.LayoutParams current;

    ViewChain(ViewGroup container) {
        this.container = container;
    }

    public ViewChain add(View view) {
        current = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        views.add(view);
        params.add(current);
        return this;
    }

    public ViewChain addView(View view) {
        return add(view);
    }

    /** Ends the settings of the current view; later settings need a new add. */
    public ViewChain end() {
        current = null;
        return this;
    }

    public ViewChain size(int size) {
        current.width = size;
        current.height = size;
        return this;
    }

    public ViewChain matchParentWidth() {
        current.width = ViewGroup.LayoutParams.MATCH_PARENT;
        return this;
    }

    public ViewChain matchParentHeight() {
        current.height = ViewGroup.LayoutParams.MATCH_PARENT;
        return this;
    }

    public ViewChain marginLeft(int margin) {
        current.leftMargin = margin;
        return this;
    }

    public ViewChain marginTop(int margin) {
        current.topMargin = margin;
        return this;
    }

    public ViewChain marginRight(int margin) {
        current.rightMargin = margin;
        return this;
    }

    public ViewChain marginBottom(int margin) {
        current.bottomMargin = margin;
        return this;
    }

    public ViewChain gravityCenter() {
        current.gravity = Gravity.CENTER;
        return this;
    }

    public ViewChain gravityTopRight() {
        current.gravity = Gravity.TOP | Gravity.RIGHT;
        return this;
    }

    /** Sets the vertical part of the gravity, keeping the horizontal part. */
    public ViewChain gravityBottom() {
        current.gravity = horizontal() | Gravity.BOTTOM;
        return this;
    }

    /** Sets the horizontal part of the gravity, keeping the vertical part. */
    public ViewChain gravityCenterHorizontal() {
        current.gravity = vertical() | Gravity.CENTER_HORIZONTAL;
        return this;
    }

    private int horizontal() {
        return current.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
                ? 0 : current.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private int vertical() {
        return current.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
                ? 0 : current.gravity & Gravity.VERTICAL_GRAVITY_MASK;
    }

    public void apply() {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getParent() == container) {
                view.setLayoutParams(params.get(i));
            } else {
                container.addView(view, params.get(i));
            }
        }
    }
}
