/*
 * Shows "This is fragment " followed by the string given to newInstance. The value travels in the
 * arguments Bundle under EXTRA_KEY, so it survives fragment recreation, and it is read once the
 * host activity is created.
 */
package com.weltezo.android.module.test;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseFragment;

public class TestFragment extends WeltezoBaseFragment {

    public static final String EXTRA_KEY = "extra_key";

    public static TestFragment newInstance(String extraKey) {
        Bundle args = new Bundle();

        TestFragment fragment = new TestFragment();
        args.putString(EXTRA_KEY, extraKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_test;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getString returns null when the key is absent, and concatenation then shows "This
        // is fragment null".
        String extraValue = getArgumentsSafe().getString(EXTRA_KEY);
        getViewDelegate().setText(R.id.tv_test, "This is fragment " + extraValue);
    }
}
