/*
 * Sets up a test screen for audio recording. On creation it builds a timestamped .wav output path
 * and shows it in an editable field. The record button first checks that both the audio and
 * storage permissions are held. If they are not, it asks for them and stops; a full grant then
 * clicks the button again, so the flow comes back through the same listener. The two error
 * handlers put the button labels back to their starting state.
 */
package com.weltezo.android.module.test;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class AudioRecorderTestActivity extends WeltezoBaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final int REQUEST_RECORD_PERMISSIONS_CODE = 0x3E9; // 1001
    /**
     * Both entries must be held: checkRecordPermission tests the whole array, and the grant
     * callback looks for both names before it resumes.
     */
    private static final String[] RECORD_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Button btnRecord;
    private Button btnPlay;
    private Button btnDelete;
    private Button btnStopRecord;

    private TextView tvRecordDuration;
    private TextView tvRecordSize;

    private EditText etOutputFile;
    private double mCurrentVolume;
    private String outputFile;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_audio_recorder_test;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnRecord = findViewById(R.id.btn_record);
        btnPlay = findViewById(R.id.btn_play);
        tvRecordDuration = findViewById(R.id.record_duration);
        tvRecordSize = findViewById(R.id.record_size);
        etOutputFile = findViewById(R.id.et_output_file);
        btnDelete = findViewById(R.id.btn_delete);
        btnStopRecord = findViewById(R.id.btn_stop_record);

        // The app-specific external "audio" directory is tried only when storage is mounted.
        // getExternalFilesDir can still return null, so a null result from either path falls
        // through to the internal files directory below.
        File storagePath = null;
        if (FileUtils.isExternalStorageMounted()) {
            storagePath = AppGlobals.getAppContext().getExternalFilesDir("audio");
        }
        if (storagePath == null) {
            storagePath = new File(AppGlobals.getAppContext().getFilesDir(), "audio");
        }
        // The name is the current epoch milliseconds plus ".wav", so a clock value of 1234 gives
        // "1234.wav" inside storagePath.
        File audioFile = new File(storagePath, System.currentTimeMillis() + ".wav");
        etOutputFile.setText(audioFile.getPath());

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permissions the click only starts the request and returns.
                // onPermissionsGranted later calls performClick, which runs this listener again
                // with the permissions now held.
                if (!checkRecordPermission()) {
                    EasyPermissions.requestPermissions(
                            AudioRecorderTestActivity.this,
                            "需要请求录音和存储权限",
                            REQUEST_RECORD_PERMISSIONS_CODE,
                            RECORD_PERMISSIONS);
                    return;
                }
                handleRecorderBtn();
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btnStopRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void handleRecorderBtn() {

    }

    /**
     * True only when every entry in RECORD_PERMISSIONS is granted; one missing permission makes it
     * false.
     */
    private boolean checkRecordPermission() {
        return EasyPermissions.hasPermissions(AudioRecorderTestActivity.this, RECORD_PERMISSIONS);
    }

    /**
     * Resets the record label and also hides the stop button, while onProcessError below leaves
     * the stop button as it is. Both show the throwable's message as a toast.
     */
    protected void onRecordError(Throwable throwable) {
        ToastUtil.showShortText(throwable.getMessage());
        btnRecord.setText("开始录制");
        btnStopRecord.setVisibility(View.GONE);
    }

    protected void onProcessError(Throwable throwable) {
        ToastUtil.showShortText(throwable.getMessage());
        btnRecord.setText("开始录制");
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Resumes only for this request code and only when both permissions appear in the granted
        // list. A partial grant, such as audio without storage, leaves the button unclicked.
        if (requestCode == REQUEST_RECORD_PERMISSIONS_CODE
                && perms.contains(Manifest.permission.RECORD_AUDIO)
                && perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            // 录音和SD卡权限已经申请成功了
            btnRecord.performClick();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Runs for any request code and any denied subset, and only shows a toast; the record flow
        // is not retried.
        ToastUtil.showShortText("权限被拒绝，请在设置里打开相关权限");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
