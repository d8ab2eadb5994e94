/*
 * Ties the view delegate to an activity, so the multi-state container and every findView lookup
 * search the activity's view hierarchy.
 */
package com.melbelio.easylib.base.view.delegate;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melbelio.easylib.ResourceIds;

/**
 * Activity 视图代理类
 *
 * @hide
 */
public class ActivityViewDelegate extends ViewDelegate
{
    private AppCompatActivity activity;


    public ActivityViewDelegate(AppCompatActivity activity)
    {
        // The activity's content view must already be set, or the container lookup returns null
        // and all state methods do nothing.
        super(activity.findViewById(ResourceIds.WidgetIds.view_multi_state));
        this.activity = activity;
    }

    @Override
    public <T extends View> T findView(int id)
    {
        return activity.findViewById(id);
    }

}
