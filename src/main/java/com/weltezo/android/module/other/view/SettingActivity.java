/*
 * Serves as the settings hub, with rows that open edit profile, about and feedback. A debug row
 * that opens TestActivity exists only outside release builds. Logout goes through a confirm dialog
 * and then the logout API, and only a successful reply clears the local session. Tapping the QQ
 * label copies the group number. An update row appears only when UpdateManager reports an
 * available update.
 */
package com.weltezo.android.module.other.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.test.TestActivity;
import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.util.PackageInfoUtil;
import com.weltezo.android.util.CommonUtils;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.update.UpdateManager;
import com.melbelio.easylib.network.LifecycleBinder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class SettingActivity extends WeltezoBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setTitle(R.string.tile_activity_setting);
        getHeaderView().setBackClickListener(backView -> finish());
        int bgColor = ContextCompat.getColor(AppGlobals.getAppContext(),
                R.color.colorGray);
        findViewById(R.id.tv_login_out).setBackground(DrawableUtils.createSolidDrawable(bgColor,
                (float) ScreenUtils.dpToPx(20.0F)));

        // In release builds the debug row is hidden and gets no click listener, so TestActivity
        // cannot be reached from here.
        if (!AppGlobals.isRelease()) {
            findViewById(R.id.layout_debug).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_debug).setOnClickListener(this);
        } else {
            findViewById(R.id.layout_debug).setVisibility(View.GONE);
        }
        getViewDelegate().setText(R.id.tv_version, getString(R.string.setting_version, PackageInfoUtil.getVersionName(this)));
        getViewDelegate().setText(R.id.tv_contact_qq, getString(R.string.setting_contact_qq, getQQGroup()));
        findViewById(R.id.layout_edit_user_info).setOnClickListener(this);
        findViewById(R.id.layout_about).setOnClickListener(this);
        findViewById(R.id.layout_help).setOnClickListener(this);
        findViewById(R.id.tv_login_out).setOnClickListener(this);
        findViewById(R.id.tv_contact_qq).setOnClickListener(this);

        // The update row is made visible and clickable only when getAvailableUpdate returns
        // non-null. The info is flagged with isShowAlertDialog = 1 before a click hands it to
        // showUpdateDialog.
        UpdateInfo info = UpdateManager.getInstance().getAvailableUpdate();
        if (null != info) {
            info.isShowAlertDialog = 1;
            View checkUpdateLayout = findViewById(R.id.layout_check_update);
            checkUpdateLayout.setVisibility(View.VISIBLE);
            TextView updateName = findViewById(R.id.tv_new_version);
            // If versionName is empty, the numeric version is shown instead; for example,
            // versionName "" with version 120 displays "120".
            updateName.setText(TextUtils.isEmpty(info.versionName) ? String.valueOf(info.version) : info.versionName);
            checkUpdateLayout.setOnClickListener(updateView -> UpdateManager.getInstance()
                    .showUpdateDialog(SettingActivity.this, info));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_edit_user_info:
                Navigator.openEditUserInfo(this);
                break;
            case R.id.layout_about:
                Navigator.openAbout(this);
                break;
            case R.id.layout_help:
                Navigator.openFeedback(this);
                break;
            case R.id.layout_debug:
                TestActivity.openTestActivity(this);
                break;
            case R.id.tv_login_out:
                showLogoutDialog();
                break;
            case R.id.tv_contact_qq:
                // Copies the plain group string from resources, not the formatted label text.
                CommonUtils.copyToClipboard(this, getString(R.string.setting_qq_group));
                ToastUtil.showShortText("QQ群号已复制至粘贴板");
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void logout() {
        AlertDialog dialog = DialogUtils.showLoading(this);
        ApiClient.getInstance().getApiService().logout()
                .compose(ResponseTransformers.checkSuccess())
                .compose(LifecycleBinder.bindLifecycleUntil(this, Lifecycle.Event.ON_DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        DialogUtils.dismissLoading(dialog);
                        UserManager.getInstance().logout();
                        Navigator.openMainWithTab(SettingActivity.this, "tab_home");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        DialogUtils.dismissLoading(dialog);
                        ToastUtil.showShortText("退出登录失败，请稍后重试");
                    }
                });
    }

    /**
     * The confirm listener is the only path that calls logout(); cancelling the dialog leaves the
     * session unchanged.
     */
    private void showLogoutDialog() {
        DialogUtils.createBuilder(this)
                .setTitle(R.string.logout_dialog_title)
                .setPositiveText(R.string.common_confirm)
                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .create()
                .show();
    }

    private String getQQGroup() {
        return getString(R.string.setting_qq_group);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_setting;
    }
}
