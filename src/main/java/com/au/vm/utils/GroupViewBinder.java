/*
 * Connects a VMList to an AbsListView, RecyclerView, ViewPager or ViewPager2. It picks an adapter
 * that fits the container type, attaches the list to that adapter, and sets the adapter on the
 * view through reflection. A single shared instance is created lazily by a holder class. Item
 * layouts are then registered per view type with setItemViewBinder, which finds the adapter again
 * through the view's getAdapter method.
 */
package com.au.vm.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.au.beldelix.reflect.ReflectUtils;
import com.au.beldelix.scheduling.Asserts;
import com.au.vm.VMList;
import com.au.vm.view.utils.BindableAdapter;
import com.au.vm.view.utils.ItemBinder;
import com.au.vm.view.utils.VMListAdapter;
import com.au.vm.view.utils.VMListPagerAdapter;
import com.au.vm.view.utils.VMListRecyclerAdapter;

/**
 * Bind VMList to ViewGroups
 */
public class GroupViewBinder {
    /**
     * The four types match the branches of createAdapter. Checking this first avoids the
     * unsupported-type assertion; BaseItemViewHolder does this before it binds nested lists.
     */
    public static boolean isSupportedView(View view) {
        return view instanceof AbsListView
                || view instanceof RecyclerView
                || view instanceof ViewPager
                || view instanceof ViewPager2;
    }

    public static GroupViewBinder instance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * JVM class initialization creates INSTANCE exactly once, the first time instance() touches
     * this holder class.
     */
    private static class InstanceHolder{
        private static GroupViewBinder INSTANCE = new GroupViewBinder();
    }

    private GroupViewBinder() {
    }

    protected BindableAdapter createAdapter(ViewGroup viewGroup) {
        BindableAdapter bindableAdapter = null;
        if(viewGroup instanceof  AbsListView) {
            bindableAdapter = new VMListAdapter();
        } else if(viewGroup instanceof RecyclerView
                || viewGroup instanceof  ViewPager2) {
            // RecyclerView and ViewPager2 share one adapter type, which receives the host view.
            bindableAdapter = new VMListRecyclerAdapter(viewGroup);
        } else if(viewGroup instanceof ViewPager) {
            bindableAdapter = new VMListPagerAdapter();
        } else {
            // Unsupported containers are reported through Asserts, and null is returned so that
            // bind gives up.
            Asserts.assertTrue(false,
                "Class " + viewGroup.getClass().getName() + " is not supported,It must be one of the AbsListView/RecyclerView/ViewPager/ViewPager2");
            return null;
        }

        return bindableAdapter;
    }

    /**
     * Bind VMList to a ViewGroup
     * @param vmList VMList
     * @param viewGroup ViewGroup
     * @return BindableAdapter
     */
    public BindableAdapter bind(final VMList vmList, final ViewGroup viewGroup) {
        BindableAdapter bindableAdapter = createAdapter(viewGroup);
        if(bindableAdapter == null) {
            return null;
        }

        // The list is attached before the adapter goes on the view, so the adapter already has its
        // data when the view first asks for it.
        bindableAdapter.attach(vmList);

        // Reflection is used because the supported views expose setAdapter without a shared
        // interface. The call is resolved by name on the concrete view class.
        ReflectUtils.invokeMethod(viewGroup, "setAdapter", bindableAdapter);

        return bindableAdapter;
    }

    private BindableAdapter getAdapter(ViewGroup viewGroup) {
        // Returns null when the view has no adapter or has one that is not a BindableAdapter, for
        // example one set outside this class.
        Object object = ReflectUtils.invokeMethod(viewGroup, "getAdapter");
        if(object instanceof BindableAdapter) {
            return (BindableAdapter)object;
        }

        return null;
    }

    /**
     * Setup item view binder for a viewGroup if it's binded VMList
     * @param viewGroup ViewGroup
     * @param type int Item type
     * @param layoutResId the view's layout
     * @param binder ItemBinder
     * @return true for success false for failed
     */
    public boolean setItemViewBinder(ViewGroup viewGroup, int type, int layoutResId, ItemBinder binder) {
        // Gives false when the view was never bound through bind, because no BindableAdapter can
        // be found.
        BindableAdapter adapter = getAdapter(viewGroup);
        if(adapter != null) {
            return adapter.setItemViewBinder(type, layoutResId, binder);
        } else {
            return false;
        }
    }
}
