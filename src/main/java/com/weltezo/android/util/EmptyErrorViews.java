/*
 * Looks up, by id under a given root, the child views of a shared empty, error and loading layout.
 * Each lookup returns null when the root has no view with that id. A view of another class fails
 * at the cast to the declared return type.
 */
package com.weltezo.android.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.android.R;

/**
 * 空页数错误页面
 */
public class EmptyErrorViews {


    public static TextView getEmptyInfoView(View view){
        return view.findViewById(R.id.tv_empty_info);
    }

    public static TextView getEmptyView(View view){
        return view.findViewById(R.id.tv_empty);
    }

    public static ImageView getEmptyIconView(View view){
        return view.findViewById(R.id.iv_empty);
    }

    public static TextView getErrorView(View view){
        return view.findViewById(R.id.tv_error);
    }

    public static TextView getErrorButton(View view){
        return view.findViewById(R.id.btn_error);
    }

    public static ImageView getErrorIconView(View view){
        return view.findViewById(R.id.iv_error);
    }

    public static ProgressBar getProgressBar(View view){
        return view.findViewById(R.id.progress_bar);
    }
}
