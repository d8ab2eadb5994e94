/*
 * Hosts one UserFragment inside R.id.layout_container, passing this activity's extras through as
 * the fragment's arguments, and turns off the base class's default header view.
 */
package com.weltezo.android.module.user.view;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;

@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class UserActivity extends WeltezoBaseActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment added earlier, so adding
        // another here would stack a second copy in the container.
        if (savedInstanceState != null) {
            return;
        }
        UserFragment fragment = UserFragment.newInstance(getExtraSafe());
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_container, fragment, "tag_user_fragment")
                .commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_user;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }
}
