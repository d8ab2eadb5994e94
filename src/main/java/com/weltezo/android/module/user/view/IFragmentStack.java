/*
 * Lets a fragment ask its host activity to push the next screen.
 */
package com.weltezo.android.module.user.view;

import androidx.fragment.app.Fragment;

/**
 * @description 操作fragment的栈
 */
public interface IFragmentStack {

    void onPushFragment(Fragment fragment);
}
