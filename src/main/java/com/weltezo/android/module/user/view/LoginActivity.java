/*
 * Hosts the login and sign-up screens as a fragment stack in R.id.fragment_container. The first
 * screen is AliPhoneAuthFragment when EXTRA_ALI_PHONE_QUICK_LOGIN is true, otherwise
 * LoginFragment. Child screens push later screens through onPushFragment. The header back button
 * and the system back key both pop the stack and then refresh the back icon, which shows a close
 * mark on the two entry screens and an arrow on every other screen.
 */
package com.weltezo.android.module.user.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.stat.PageName;

@PageName("login_register")
public class LoginActivity extends WeltezoBaseActivity implements IFragmentStack {

    static {
        // Runs once, when the class is first loaded.
        ParallaxBackHelper.getInstance().register(LoginActivity.class);
    }

    public static final String EXTRA_ALI_PHONE_QUICK_LOGIN = "extra_ali_phone_quick_login";

    private FragmentStack mFragmentStackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean aliPhoneQuickLogin = getExtraSafe().getBoolean(EXTRA_ALI_PHONE_QUICK_LOGIN);

        // A new stack wrapper is created on every onCreate, including recreation, so it always
        // refers to the current activity instance.
        mFragmentStackManager = new FragmentStack(this, R.id.fragment_container);

        // 是否使用阿里的手机号码. A recreated activity gets its screens back from the fragment
        // manager instead.
        if (savedInstanceState == null) {
            if (aliPhoneQuickLogin) {
                mFragmentStackManager.push(AliPhoneAuthFragment.newInstance(getExtraSafe()));
            } else {
                mFragmentStackManager.push(LoginFragment.newInstance());
            }
        }

        // The close icon suits the entry screen. setIvBackImageResource switches it after later
        // pushes and pops.
        getHeaderView().getBackView().setImageResource(R.drawable.ic_close);

        getHeaderView().setBackClickListener((v) -> {
            // The icon is recomputed from whichever fragment is on top after the pop.
            mFragmentStackManager.pop();
            setIvBackImageResource(mFragmentStackManager.currentFragment());
        });

        getHeaderView().setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Child fragments start social authorisation with this activity, so results delivered here
        // are forwarded to SocialManager.
        SocialManager.getInstance(AppGlobals.getAppContext())
                .onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    public void onPushFragment(Fragment fragment) {
        mFragmentStackManager.push(fragment);
        // The icon is chosen from the fragment just pushed.
        setIvBackImageResource(fragment);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key only pops the fragment stack. Like the header
        // back button, it then updates the icon.
        mFragmentStackManager.popIfPresent();
        setIvBackImageResource(mFragmentStackManager.currentFragment());
    }

    private void setIvBackImageResource(Fragment fragment) {
        // A null fragment or any other type falls through to the back arrow.
        if (fragment instanceof LoginFragment || fragment instanceof AliPhoneAuthFragment) {
            getHeaderView().getBackView().setImageResource(R.drawable.ic_close);
        } else {
            getHeaderView().getBackView().setImageResource(R.drawable.svg_icon_back);
        }
    }
}
