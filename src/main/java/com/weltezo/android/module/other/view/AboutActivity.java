/*
 * Shows the about screen with the app version label and two rows that open the user agreement and
 * privacy policy pages in WebViewActivity. Taps on the app name are passed to a ClickGuard,
 * together with a callback that shows a toast; this activity does not decide when the toast
 * appears.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.weltezo.android.throttle.ClickGuard;
import com.weltezo.android.util.PackageInfoUtil;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;

public class AboutActivity extends WeltezoBaseActivity implements View.OnClickListener {

    /**
     * Kept as a field so that the same instance sees every tap on the app name for the life of the
     * activity.
     */
    private ClickGuard mEasterEgg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setBackClickListener(backView -> finish());
        getHeaderView().setTitle(R.string.title_about);

        setDarkBackground();
        getViewDelegate().setText(R.id.tv_version, getString(R.string.setting_version, PackageInfoUtil.getVersionName
                (this)));
        mEasterEgg = new ClickGuard();
        findViewById(R.id.tv_app_name).setOnClickListener(this);
        // 用户协议
        getViewDelegate().setOnClickListener(R.id.layout_user_agreement, this);
        // 隐私协议
        getViewDelegate().setOnClickListener(R.id.layout_privacy_policy, this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three views, and the view id selects the action. Each legal page
        // gets a title from resources and a fixed URL.
        switch (v.getId()) {
            case R.id.tv_app_name:
                mEasterEgg.handleClick(() -> ToastUtil.showShortText("开发者模式已打开"));
                break;
            case R.id.layout_user_agreement:
                WebViewActivity.openWebViewActivity(this,
                        getString(R.string.setting_user_agreement),
                        "https://www.legal-site.example/draratro/userSLA");
                break;
            case R.id.layout_privacy_policy:
                WebViewActivity.openWebViewActivity(
                        this,
                        getString(R.string.setting_privacy_policy),
                        "https://www.legal-site.example/draratro/privacy");
                break;
        }
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_about;
    }
}
