/*
 * Lets a logged-in user see and change their nickname, description and avatar. The text fields are
 * edited on other screens opened through Navigator. The avatar flow runs as follows: a tap
 * requests storage and camera permissions, then opens a Matisse picker. The picked path is
 * uploaded by an OssFileUploadTask while a loading dialog shows. On upload success, the CDN path
 * is sent to the updateAvatar API, and an UpdateUserInfoEvent is posted. The upload is cancelled
 * when the dialog is dismissed or the activity is destroyed.
 */
package com.weltezo.android.module.other.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;

import com.weltezo.android.component.EventBusComponent;
import com.weltezo.android.glide.GlideImageEngine;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.module.user.viewmodel.UserViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.OnFileOSSUploadListener;
import com.draratro.android.publish.task.OssFileUploadTask;
import com.melbelio.easylib.network.LifecycleBinder;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

public class EditUserInfoActivity extends WeltezoBaseActivity<UserViewModel> implements View.OnClickListener, OnFileOSSUploadListener, EasyPermissions.PermissionCallbacks {

    /**
     * The picker result code and the permission request code must differ so the two callbacks can
     * tell their results apart.
     */
    private static final int REQUEST_CODE_CHOOSE = 1003;

    private static final int CHOOSE_IMG_PERMISSIONS = 1004;

    /**
     * Holds the latest upload. It is replaced on each pick and read by the dialog's dismiss
     * listener and by onDestroy to cancel it.
     */
    private OssFileUploadTask mUploadImageTask;

    /**
     * Created on first use and reused for later uploads.
     */
    private AlertDialog mLoadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setBackClickListener(backView -> finish());
        getHeaderView().setTitle(R.string.title_activity_edit_user);

        findViewById(R.id.layout_nickname).setOnClickListener(this);
        findViewById(R.id.layout_avatar).setOnClickListener(this);
        findViewById(R.id.layout_desc).setOnClickListener(this);

        User user = UserManager.getInstance().getUser();
        // finish() does not end onCreate, so the return is needed to skip the bindings when no
        // logged-in user exists.
        if (user == null || !UserManager.getInstance().isLoggedIn()) {
            finish();
            return;
        }
        vm().bind("key_user_id", user.userId);

        vm().bind("KEY_NICK_NAME", user.getNickName(), ViewBindings.bindView(findViewById(R.id.tv_nickname)));
        vm().bind("key_desc", user.getDesc(), ViewBindings.bindView(findViewById(R.id.tv_desc)));
        vm().bind("key_avatar", user, new UserAvatarBinding((IdentityImageView) findViewById(R.id.iv_avatar)));
        getLifecycle().addObserver(new EventBusComponent());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_avatar:
                chooseImages();
                break;
            case R.id.layout_nickname:
                Navigator.openEditSingleText(this);
                break;
            case R.id.layout_desc:
                Navigator.openEditMultiText(this);
                break;
        }
    }

    private void chooseImages() {
        EasyPermissions.requestPermissions(this, getString(R.string.perm_request_choose_image_permissions_tips), CHOOSE_IMG_PERMISSIONS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The picker opens only if storage is granted. If only camera is granted, nothing happens.
        // If only storage is granted, the picker opens without the capture option.
        if (CHOOSE_IMG_PERMISSIONS != requestCode) return;
        if (perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            SelectionCreator creator = Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .showSingleMediaType(true)
                    .countable(true)
                    .maxSelectable(1);
            if (perms.contains(Manifest.permission.CAMERA)) {
                creator.capture(true)
                        .captureStrategy(new CaptureStrategy(false, getPackageName() + ".provider"));
            }
            // Grid cells are a quarter of the screen width; for example, a 1080 px screen gives
            // 270.
            creator.gridExpectedSize(ScreenUtils.getScreenWidth() / 4)
                    .restrictOrientation(-1)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideImageEngine())
                    .theme(R.style.PicSelectorStyle)
                    .forResult(REQUEST_CODE_CHOOSE);
        }
    }

    /**
     * A denial is ignored, so the user gets no message.
     */
    @Override
    public void onPermissionsDenied
            (int requestCode, @NonNull List<String> perms) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first path is used, which matches maxSelectable(1). A cancelled picker returns
        // a result code other than RESULT_OK and changes nothing.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            updateOss(Matisse.obtainPathResult(data).get(0));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the upload from reporting back to a destroyed activity.
        if (mUploadImageTask != null) {
            mUploadImageTask.cancel();
        }
    }

    /**
     * Replaces any earlier task without cancelling it. The dialog is shown after start(), with
     * this activity as the listener for progress, success, failure and cancel.
     */
    private void updateOss(String filePath) {
        mUploadImageTask = new OssFileUploadTask(filePath).setListener(this);
        mUploadImageTask.start();
        showLoadingDialog();
    }

    @SuppressLint("CheckResult")
    private void updateAvatar(String avatarUrl) {
        // The request is tied to ON_DESTROY and runs on io, with results delivered on the main
        // thread. The loading dialog stays up until completion or error, not merely until the
        // success value arrives.
        ApiClient.getInstance().getApiService().updateAvatar(avatarUrl)
                .compose(LifecycleBinder.bindLifecycleUntil(this, Lifecycle.Event.ON_DESTROY))
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response>) response -> {
                    AppLogger.debug("updateAvatar success");
                    // Lets other screens subscribed to this event refresh their user data.
                    EventBus.getDefault().post(new UpdateUserInfoEvent());
                }, (Consumer<Throwable>) throwable -> {
                    AppLogger.error(Log.getStackTraceString(throwable));
                    ToastUtil.showShortText("更新头像失败");
                    hideLoadingDialog();
                }, () -> {
                    AppLogger.debug("onComplete");
                    hideLoadingDialog();
                });
    }

    /**
     * The dismiss listener runs on any dismissal of this dialog, so closing it cancels the current
     * upload task.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogUtils.showLoading(this);
            mLoadingDialog.setOnDismissListener(dialog -> {
                if (mUploadImageTask != null) {
                    mUploadImageTask.cancel();
                }
            });
        }
        // The check prevents the shared dialog from being shown twice when uploads happen back to
        // back.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        DialogUtils.dismissLoading(mLoadingDialog);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogout(LogoutEvent userLogout) {
        AppLogger.debug("onUserLogout");
        finish();
    }

    @Override
    public void onProgress(String tag, OSSUploadInfo ossUploadInfo, long currentSize, long totalSize) {
        // Progress is only logged; the dialog shows no percentage.
        AppLogger.debug("onProgress ossUploadInfo = " + ossUploadInfo + ",currentSize = " + currentSize + ",totalSize " + totalSize);
    }

    @Override
    public void onSuccess(String s, OSSUploadInfo ossUploadInfo) {
        AppLogger.debug("onSuccess ossUploadInfo = " + ossUploadInfo);
        // The dialog stays open here because updateAvatar hides it only when the API call
        // finishes.
        updateAvatar(ossUploadInfo.cdnFilePath);
    }

    @Override
    public void onFailure(String tag, OSSUploadInfo ossUploadInfo, OSSException exception) {
        AppLogger.error("onFailure ossUploadInfo = " + ossUploadInfo + ",exception = " + exception);
        hideLoadingDialog();
        ToastUtil.showShortText("上传图片失败");
    }

    @Override
    public void onCancel(String tag) {
        // Also reached when dismissing the dialog cancels the task; hiding an already dismissed
        // dialog here is handled by DialogUtils.
        hideLoadingDialog();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_edit_user_info;
    }
}
