package com.weltezo.android.notification;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.au.beldelix.reflect.ReflectUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.base.WeltezoBaseDialogFragment;

/**
 * Hosts one WeltezoBaseDialogFragment named by EXTRA_FRAGMENT_CLASS and finishes when it is
 * dismissed.
 */
public class DialogFragmentActivity extends WeltezoBaseActivity {

    public static final String EXTRA_FRAGMENT_CLASS = "extra_fragment_class";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra, an unknown class or a type that is not a WeltezoBaseDialogFragment all
        // throw here, and the error is only printed.
        try {
            String fragmentClassName = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
            Class<?> fragmentClass = Class.forName(fragmentClassName);

            final WeltezoBaseDialogFragment fragment =
                    (WeltezoBaseDialogFragment) ReflectUtils.newInstance(fragmentClass);
            // The fragment receives every extra of the launching intent as its arguments.
            fragment.setArguments(getIntent().getExtras());
            fragment.show(getSupportFragmentManager(), "dialog");
            fragment.setOnDismissListener(dialog -> finish());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_empty;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected boolean isOrientationPortrait() {
        return false;
    }
}
