/*
 * Ties the view delegate to a fragment's content view, so the container and every findView lookup
 * search only that view, not the whole activity.
 */
package com.melbelio.easylib.base.view.delegate;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.melbelio.easylib.ResourceIds;

/**
 * Fragment 视图代理类
 *
 * @hide
 */
public class FragmentViewDelegate extends ViewDelegate
{
    private Fragment fragment;
    private View rootView;

    public FragmentViewDelegate(Fragment fragment, View contentView)
    {
        super(contentView.findViewById(ResourceIds.WidgetIds.view_multi_state));
        this.fragment = fragment;
        this.rootView = contentView;
    }

    @Override
    public <T extends View> T findView(int id)
    {
        return rootView.findViewById(id);
    }

}
