/*
 * Hosts a stack of TestFragments in R.id.fragment_container. Each tap of the new-fragment button
 * pushes a fragment labelled with a running counter (1, 2, 3, …), and the header's back button
 * pops the top one. System back is sent to popIfPresent instead of the activity's default
 * handling.
 */
package com.weltezo.android.module.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.weltezo.android.module.user.view.FragmentStack;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;

public class FragmentManagerActivity extends WeltezoBaseActivity {

    private FragmentStack mFragmentStackManager;
    /**
     * Starts at 1 and is increased only after the push, so the first fragment shows "1" and the
     * next shows "2".
     */
    private int num = 1;

    public static void openFragmentManagerActivity(Context context) {
        Intent intent = new Intent(context, FragmentManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentStackManager = new FragmentStack(this, R.id.fragment_container);
        getViewDelegate().setOnClickListener(R.id.btn_new_fragment, v -> {
            TestFragment testFragment = TestFragment.newInstance(String.valueOf(num));
            mFragmentStackManager.push(testFragment);
            num++;
        });
        getHeaderView().setBackClickListener(v -> {
            mFragmentStackManager.pop();
        });
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_fragment_manager;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so system back acts only through the fragment stack.
        mFragmentStackManager.popIfPresent();
    }
}
