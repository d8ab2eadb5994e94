/*
 * Dialog that records a voice message, lets the user listen back, and hands the result to an
 * OnVoiceMsgDialogListener. Delete and send taps go to the view model as bound events, and record
 * taps go through handleRecordBtnClick. The view model answers with named vme_ events that drive
 * VoiceMsgInputView. A send event calls the listener, marks the send and dismisses; any other
 * dismissal clears the recorded file and reports a cancel. Missing record permissions are
 * requested through EasyPermissions, and a full grant replays the record button click.
 */
package com.draratro.android.voicemsg;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.edit.EditPermissions;
import com.draratro.android.edit.exception.StorageSpaceException;
import com.draratro.android.log.AppLogger;
import com.draratro.recorder.model.RecordInfo;
import com.draratro.recorder.exception.RecorderStartException;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Description 语音信件录制弹窗
 */
public class VoiceMsgInputFragment extends WeltezoBaseDialogFragment<VoiceMsgInputViewModel>
        implements EasyPermissions.PermissionCallbacks {

    /**
     * Argument key; when true, onCreateView starts recording at once, as if the record button had
     * been tapped.
     */
    private static final String ARG_AUTO_START_RECORD = "auto_start_record";
    // 运行进入以及退出动画
    private static final String ARG_RUN_SHOW_HIDE_ANIMATION = "run_show_hide_animation";
    /**
     * Request code that ties permission results back to this dialog's record request.
     */
    private static final int RC_RECORD_PERMISSIONS = 2001;

    private VoiceMsgInputView mVoiceMsgInputView;

    /**
     * Set by sendVoiceMsg before dismiss so that onDismiss keeps the recording and skips onCancel.
     */
    private boolean isSendBtnClick;

    /**
     * Creates the dialog with no arguments set, so neither auto-start nor the show/hide animation
     * is requested.
     */
    public static VoiceMsgInputFragment newInstance() {
        return new VoiceMsgInputFragment();
    }

    public static VoiceMsgInputFragment newInstance(boolean autoStart, boolean runShowHideAnimation) {
        VoiceMsgInputFragment fragment = new VoiceMsgInputFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_AUTO_START_RECORD, autoStart);
        args.putBoolean(ARG_RUN_SHOW_HIDE_ANIMATION, runShowHideAnimation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * May stay null; every call to it is guarded by a null check.
     */
    private OnVoiceMsgDialogListener mVoiceMsgDialogListener;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_voice_msg_input;
    }

    /**
     * Set this before the dialog is dismissed, or neither the send nor the cancel callback will be
     * received.
     */
    public void setOnVoiceMsgDialogListener(OnVoiceMsgDialogListener voiceMsgListener) {
        this.mVoiceMsgDialogListener = voiceMsgListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        mVoiceMsgInputView = contentView.findViewById(R.id.voice_msg_input_view);
        // Delete and send taps become named view model events, and debouncing drops rapid repeated
        // taps.
        vm().bindViewEvent("vm_delete_click", mVoiceMsgInputView.getDeleteBtn(),
            ViewEventWrappers.debouncedClick);
        vm().bindViewEvent("vm_send_click", mVoiceMsgInputView.getSendBtn(),
            ViewEventWrappers.debouncedClick);
        // 录制按钮
        ViewUtils.setDebouncedClickListener(mVoiceMsgInputView.getRecordBtn(),
            view -> handleRecordBtnClick());
        // Recording started: the dialog no longer closes on an outside tap, and the background is
        // dimmed to 0.2.
        vm().bindVmEventHandler("vme_record_start",
            (VmEventHandler) o -> {
                setCanceledOnTouchOutside(false);
                setDimAmount(0.2f);
                mVoiceMsgInputView.startRecord();
            });
        // Recording ended: a RecordInfo means a normal stop, and a Throwable means the recorder
        // failed.
        vm().bindVmEventHandler("vme_record_stop", (VmEventHandler) o -> {
            if (o instanceof RecordInfo) {
                RecordInfo recordInfo = (RecordInfo) o;
                // completed marks the limit as reached, so the label and the progress are pinned
                // to 60000 ms whatever limit the view holds.
                if (recordInfo.completed) {
                    ToastUtil.showShortText("已达最大时长");
                    mVoiceMsgInputView.getDurationTv().setText(TimeFormatUtil.formatTimeEnglish(60000L));
                    mVoiceMsgInputView.updateDuration(60000L, false);
                } else {
                    // A stop before the limit passes recordInfo.startTime to the progress button.
                    mVoiceMsgInputView.updateDuration(recordInfo.startTime, false);
                }
                mVoiceMsgInputView.stopRecord();
            } else if (o instanceof Throwable) {
                // 录音发生异常
                if (o instanceof RecorderStartException) {
                    ToastUtil.showLongText("启动录音失败\n请确认是否有其他应用正在使用录音");
                } else if (o instanceof StorageSpaceException) {
                    ToastUtil.showShortText(((StorageSpaceException) o).getMessage());
                } else {
                    ToastUtil.showShortText("录音发生异常，请重试");
                }
                // After a failure, the review controls stay if some audio was already captured;
                // otherwise the panel returns to its initial layout.
                if (vm().hasAudio()) {
                    mVoiceMsgInputView.stopRecord();
                } else {
                    mVoiceMsgInputView.resetViews();
                }
            }
            // Runs after both a normal stop and a failure.
            keepScreenOn(false);
        });

        // The view model supplies the VoiceMsgInfo to send, and the cast assumes that type.
        vm().bindVmEventHandler("vme_send_start", event -> {
            sendVoiceMsg((VoiceMsgInfo) event);
        });
        vm().bindVmEventHandler("vme_record_reach_max_duration",
            (VmEventHandler) o -> {
                mVoiceMsgInputView.stopRecord();
            });
        // The view model can also ask for permissions; results come back through
        // onPermissionsGranted or onPermissionsDenied under the same request code.
        vm().bindVmEventHandler("vme_request_permissions", (VmEventHandler) o ->
            EasyPermissions.requestPermissions(this, getContext().getString(R.string.perm_request_permissions_tips),
                RC_RECORD_PERMISSIONS, EditPermissions.PERMISSIONS));
        // Once the recording is deleted, an outside tap can dismiss the dialog again.
        vm().bindVmEventHandler("vme_delete_success", (VmEventHandler) o -> {
            setCanceledOnTouchOutside(true);
            mVoiceMsgInputView.resetViews();
        });

        vm().bindVmEventHandler("vme_audition_start", (VmEventHandler) o -> {
            mVoiceMsgInputView.startPlay();
        });

        vm().bindVmEventHandler("vme_audition_stop", (VmEventHandler) o -> {
            mVoiceMsgInputView.stopPlay();
        });
        vm().bindVmEventHandler("vme_play_on_kicked", (VmEventHandler) o -> {
            mVoiceMsgInputView.stopPlay();
        });
        // Volume arrives as a Double and is divided by 40 before the view squares it, so a volume
        // of 20 gives 0.5 and a ripple level of 0.25.
        vm().bindVmEventHandler("vme_volume_change", new VmEventHandler() {
            @Override
            public void onEvent(Object o) {
                onVolumeChange((Double) o);
            }

            public void onVolumeChange(Double volumeLevel) {
                // 根据音量大小控制波纹大小
                mVoiceMsgInputView.setVolumeLevel(volumeLevel / 40.0);
            }
        });

        // An outside tap dismisses the dialog until a recording starts.
        setCanceledOnTouchOutside(true);
        Bundle args = getArgumentsSafe();
        if (args.getBoolean(ARG_RUN_SHOW_HIDE_ANIMATION, false)) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
            }
        }
        // Auto-start runs after every handler above is bound, so the events that starting a
        // recording raises are received.
        if (args.getBoolean(ARG_AUTO_START_RECORD, false)) {
            handleRecordBtnClick();
        }
        return contentView;
    }

    /**
     * Outside play status the button toggles recording, after checking permissions and the length
     * limit. In play status it toggles listening instead.
     */
    private void handleRecordBtnClick() {
        if (!mVoiceMsgInputView.getRecordBtn().isInPlayStatus()) {
            // 非播放状态，开始录音或结束录音
            if (EasyPermissions.hasPermissions(getContext(), EditPermissions.PERMISSIONS)) {
                if (!vm().isRecording()) {
                    // A recording that already reached the limit is not restarted; the user only
                    // gets a message.
                    if (vm().isReachMaxDuration()) {
                        ToastUtil.showShortText("已达最大时长");
                    } else {
                        // 开始录音
                        vm().startRecording();
                    }
                } else {
                    // 结束录音
                    vm().stopRecording();
                }
            } else {
                // 无权限，则请求权限
                EasyPermissions.requestPermissions(this, getContext().getString(R.string.perm_request_permissions_tips),
                    RC_RECORD_PERMISSIONS, EditPermissions.PERMISSIONS);
            }
        } else {
            // 播放状态
            if (vm().isPlaying()) {
                // 结束试听
                vm().stopPlaying();
            } else {
                // 开始试听
                vm().startPlaying();
            }
        }
    }

    private void setCanceledOnTouchOutside(boolean cancel) {
        getDialog().setCanceledOnTouchOutside(cancel);
    }

    private void setDimAmount(float dimAmount) {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
    }

    /**
     * The record click is replayed only when every requested permission was granted in this round,
     * so a partial grant does nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == RC_RECORD_PERMISSIONS) {
            if (perms.size() == EditPermissions.PERMISSIONS.length) {
                if (mVoiceMsgInputView != null && mVoiceMsgInputView.getRecordBtn() != null) {
                    mVoiceMsgInputView.getRecordBtn().performClick();
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        AppLogger.log("onPermissionsDenied");
        // A permission that is permanently denied gets a hint message; any other denial is only
        // logged.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            ToastUtil.showShortRes(R.string.perm_request_permissions_denied_tips);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions matches the request code and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            // 底部显示
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 非录制状态，不显示遮罩
            if (!vm().isRecording()) {
                window.setDimAmount(0.f);
            }
        }
    }

    /**
     * The flag must be set before dismiss, because onDismiss reads it to decide between keeping
     * and discarding the file.
     */
    private void sendVoiceMsg(VoiceMsgInfo voiceMsgInfo) {
        isSendBtnClick = true;
        if (mVoiceMsgDialogListener != null) {
            mVoiceMsgDialogListener.onSendBtnClick(voiceMsgInfo);
        }
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal not caused by send discards the recording through the view model and then
        // reports the cancel to the listener.
        if (!isSendBtnClick) {
            vm().clearFileAndRes();
        }
        if (mVoiceMsgDialogListener != null && !isSendBtnClick) {
            mVoiceMsgDialogListener.onCancel();
        }
    }
}
