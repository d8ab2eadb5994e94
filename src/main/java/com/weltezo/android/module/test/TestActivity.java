/*
 * Developer screen that wires buttons to app features: an upload, follower and following lists, a
 * voice-message dialog, the login flow, a device-info dialog, opening a user by id, sharing, the
 * fragment-stack and audio-recorder screens, a vote page built from fixed data, and a deep link.
 * In onCreate it also decodes an mp3 from external storage off the main thread. It then shows the
 * waveform, selects the last three seconds and starts playback. Waveform callbacks keep the
 * playback cursor and a time label in step with the player. The upload listener, the decode
 * subscription and the player are set up in onCreate and released in onDestroy.
 */
package com.weltezo.android.module.test;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadDispatcher;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.manager.oss.OSSUploadListener;
import com.weltezo.android.manager.oss.OSSUploadManager;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.CommonUtils;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.voicemsg.VoiceMsgInputFragment;
import com.draratro.android.widget.wave.WaveformViewEx;
import com.draratro.android.widget.wave.soundfile.SoundFile;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TestActivity extends WeltezoBaseActivity<TestViewModel> {
    /**
     * Stays null until decoding and prepare succeed. It is set back to null when setup fails or
     * the activity is destroyed, so each use checks for null.
     */
    private MediaPlayer mPlayer;
    private Disposable mLoadAudioDisposable;
    private WaveformViewEx mWaveFormView;
    private TextView mTvAudioSelect;
    /**
     * Set true whenever playback starts. updateDisplay and onDestroy touch the player only while
     * it is true.
     */
    private boolean mIsPlaying;

    static {
        // The static initializer runs once when the class loads, so the registration with
        // ParallaxBackHelper happens before any instance is created.
        ParallaxBackHelper.getInstance().registerActivity(TestActivity.class);
    }

    public static void openTestActivity(Context context) {
        Intent intent = new Intent(context, TestActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_test;
    }

    /**
     * The instance is kept in a field so that the same reference given to addUploadListener can be
     * passed to removeUploadListener in onDestroy.
     */
    private SimpleOssUpdateListener mSimpleOSSUpdateListener;

    /**
     * Only logs upload progress, success and failure; failures include the full stack trace of the
     * OSSException.
     */
    private class SimpleOssUpdateListener implements OSSUploadListener {
        @Override
        public void onProgress(OSSUploadInfo request, long currentSize, long totalSize) {
            AppLogger.info("onProgress currentSize = %d,totalSize = %d", currentSize, totalSize);
        }

        @Override
        public void onSuccess(OSSUploadInfo request) {
            AppLogger.info("onSuccess = %s", request);
        }

        @Override
        public void onFailure(OSSUploadInfo request, OSSException e) {
            AppLogger.error("onFailure = %s", request);
            AppLogger.error("onFailure exception = %s", Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSimpleOSSUpdateListener = new SimpleOssUpdateListener();
        // Registered once per activity instance and paired with the removal in onDestroy.
        OSSUploadDispatcher.getInstance().addUploadListener(mSimpleOSSUpdateListener);
        findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uploadPath = "/sdcard/xiami/audios/踏青 采茶_左宏元.mp3";
                OSSUploadManager.getInstance().uploadFile(uploadPath);
            }
        });
        findViewById(R.id.fans_list).setOnClickListener(v -> {
            // The long user id is narrowed to int here and in the following-list handler, so only
            // its low 32 bits are passed.
            Navigator.openUserFollowers(TestActivity.this, (int) UserManager.getInstance().getUserId());
        });

        findViewById(R.id.follow_list).setOnClickListener(v -> {
            Navigator.openUserFollowing(TestActivity.this, (int) UserManager.getInstance().getUserId());
        });

        findViewById(R.id.voice_msg_dialog).setOnClickListener(v -> {
            VoiceMsgInputFragment.newInstance().showFragment(getSupportFragmentManager());
        });

        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.btn_token).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OSSUploadManager.getInstance().requestUploadToken();
            }
        });
        findViewById(R.id.btn_user_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number entered in the dialog is parsed to a long before this callback opens
                // that user's profile.
                showInputUserIdDialog(new InputUserListener() {
                    @Override
                    public void onInputUserId(long uid) {
                        Navigator.openUserById(TestActivity.this, uid);
                    }
                });
            }
        });

        getViewDelegate().setOnClickListener(R.id.tv_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterInfo registerInfo = new RegisterInfo(
                        "13800000000",
                        "PASSWORD");
                Navigator.startLoginFlow(TestActivity.this);
            }
        });
        getViewDelegate().setOnClickListener(R.id.tv_device_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the device utdid and the current user id in a dialog that can copy them.
                showInfoDialog();
            }
        });
        getViewDelegate().setOnClickListener(R.id.btn_go_user_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog as btn_user_info; the parsed id goes through the local openUserById
                // helper below.
                showInputUserIdDialog(new InputUserListener() {
                    @Override
                    public void onInputUserId(long uid) {
                        openUserById(uid);
                    }
                });
            }

            private void openUserById(long uid) {
                Navigator.openUserById(TestActivity.this, uid);
            }
        });
        getViewDelegate().setOnClickListener(R.id.btn_qq_login, v -> ToastUtil.showShortText("QQ login"));
        getViewDelegate().setOnClickListener(R.id.btn_qq_share, v -> {
            ShareInfo shareInfo = new ShareInfo(
                    7,
                    "www.google.com");
            // Passes a fixed ShareInfo, a fixed Platform constant and null as the last argument to
            // the SocialManager singleton.
            SocialManager.getInstance(AppGlobals.getAppContext())
                    .share(TestActivity.this,
                            Platform.WECHAT_MOMENT,
                            shareInfo,
                            null);
        });
        getViewDelegate().setOnClickListener(R.id.btn_fragment_manager, v -> {
            FragmentManagerActivity.openFragmentManagerActivity(TestActivity.this);
        });
        getViewDelegate().setOnClickListener(R.id.continue_publish, v -> {
            ArticlePublishManager.getInstance().resumeLeftoverPublish();
        });
        getViewDelegate().setOnClickListener(R.id.audio_record, v -> {
            startActivity(new Intent(TestActivity.this, AudioRecorderTestActivity.class));
        });
        getViewDelegate().setOnClickListener(R.id.enter_vote_detail, v -> {
            // Builds a vote by hand: id 1, an author, two options with ids 1 and 2, and counts of
            // 62 female and 24 male. It is then opened with the flag set to true.
            VoteInfo voteInfo = new VoteInfo();
            voteInfo.id = 1;
            User userInfo = new User();
            userInfo.gender = 2;
            userInfo.userId = 1001;
            userInfo.nickName = "瑟吉欧";
            voteInfo.userInfo = userInfo;
            voteInfo.title = "谈恋爱过程中，遇到更喜欢的人你会分手吗？";
            List<VoteInfo.OptionInfo> optionInfoList = new ArrayList<>();
            VoteInfo.OptionInfo optionInfo = new VoteInfo.OptionInfo();
            optionInfo.content = "会，追随内心";
            optionInfo.optionId = 1;
            optionInfoList.add(optionInfo);

            optionInfo = new VoteInfo.OptionInfo();
            optionInfo.content = "不会，坚守道德";
            optionInfo.optionId = 2;
            optionInfoList.add(optionInfo);
            voteInfo.optionList = optionInfoList;
            voteInfo.femaleCount = 62;
            voteInfo.maleCount = 24;
            Navigator.openVoteInfo(TestActivity.this, voteInfo, true);
        });

        mWaveFormView = findViewById(R.id.wf_audio);
        mWaveFormView.setDrawBorder(false);
        mWaveFormView.setDrawTimeCode(false);
        mTvAudioSelect = findViewById(R.id.tv_audio_select_start);
        // Drawing moves the playback cursor through updateDisplay. A selection change moves the
        // label, shows the start time, seeks to it and resumes a paused player. Scrolling only
        // moves the label.
        mWaveFormView.setListener(new WaveformViewEx.WaveformListener() {
            @Override
            public void waveformDraw() {
                updateDisplay();
            }

            @Override
            public void waveformSelectionUpdate(int start, int end) {
                updateSelectionLabel();
                mTvAudioSelect.setText(TimeFormatUtil.formatDuration(start));
                if (mPlayer != null) {
                    // start is used directly as milliseconds for both the label and the seek.
                    mPlayer.seekTo(start);
                    if (!mPlayer.isPlaying()) {
                        mIsPlaying = true;
                        mPlayer.start();
                    }
                }

            }

            @Override
            public void waveformOffsetUpdate(int offset) {
                updateSelectionLabel();
            }

            private void updateSelectionLabel() {
                // Places the label under the selection start: offset = selection window X − label
                // window X − half the label width, with negative values clamped to 0. With the
                // selection at 300, the label at 40 and a width of 80: 300 − 40 − 40 = 220. A
                // selection at 60 gives −20, which becomes 0.
                int selectionStartX = mWaveFormView.posToWindowX(mWaveFormView.getStart());
                // Cleared first so the window position read just below is taken with no
                // translation applied, instead of adding onto the previous shift.
                mTvAudioSelect.setTranslationX(0);
                int offset = selectionStartX
                        - ViewUtils.getWindowLocation(mTvAudioSelect)[0]
                        - mTvAudioSelect.getWidth() / 2;
                mTvAudioSelect.setTranslationX(Math.max(0, offset));
            }
        });
        // Decode the audio in the background, then select its last three seconds and start playback
        File externalStorage = Environment.getExternalStorageDirectory();
        File audioFile = new File(externalStorage, "input.mp3");
        // SoundFile.open runs on the io scheduler with a progress callback that always returns
        // true. The result is delivered on the main thread, where the views and the player are
        // touched.
        mLoadAudioDisposable = Observable.fromCallable((Callable<SoundFile>) () -> SoundFile.open(audioFile.getPath(), progress -> true))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<SoundFile>) soundFile -> {
                    mWaveFormView.setSoundFile(soundFile);
                    // Selects from maxPos − lastPixels up to maxPos. If 3000 ms maps to 150 px and
                    // maxPos is 2000, the selection is 1850..2000.
                    int lastPixels = mWaveFormView.millisecsToPixels(3000);
                    mWaveFormView.setParameters(mWaveFormView.maxPos() - lastPixels, mWaveFormView.maxPos(), 0);
                    mWaveFormView.scrollToEnd();
                    mTvAudioSelect.setVisibility(View.VISIBLE);
                    mPlayer = new MediaPlayer();
                    // The selection is kept in pixels, so it is converted back to milliseconds
                    // before seeking.
                    mPlayer.setOnPreparedListener(player ->
                            player.seekTo(mWaveFormView.pixelsToMillisecs(mWaveFormView.getStart())));
                    // If these calls throw, the player is released and the exception is passed on
                    // to the error callback.
                    try {
                        mPlayer.setDataSource(audioFile.getPath());
                        mPlayer.prepare();
                    } catch (Exception e) {
                        mPlayer.release();
                        mPlayer = null;
                        throw e;
                    }
                    // Playback begins only after setDataSource and prepare have both returned.
                    // updateDisplay then draws the first cursor position.
                    mPlayer.start();
                    mIsPlaying = true;
                    updateDisplay();
                }, throwable -> {
                    // Errors from decoding, or from player setup that is rethrown above, are only
                    // printed.
                    throwable.printStackTrace();
                });
        getViewDelegate().setOnClickListener(R.id.btn_js_api, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeepLinkRouter.openUri(
                        TestActivity.this,
                        "draratro://browser?url=http%3a%2f%2fweb.example%2fqingxi%2fwebview%2fexam%3fid%3d1",
                        false);
            }
        });
    }

    /**
     * Synchronized on the activity. It maps the current position to pixels and compares it with
     * the selection end: below the end it moves the cursor, at or past the end it pauses. If the
     * end is 2000 px and the position maps to 2005, the player pauses. mIsPlaying stays true after
     * the pause, so later draws keep checking.
     */
    private synchronized void updateDisplay() {
        if (mIsPlaying && mPlayer != null) {
            int now = mPlayer.getCurrentPosition(); // time into the song
            if (mWaveFormView.millisecsToPixels(now) < mWaveFormView.getEnd()) {
                // draw the new frame!
                mWaveFormView.setPlaybackInMills(now);
            } else {
                mPlayer.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the subscription stops a late decode result from reaching the views of a
        // destroyed activity.
        if (mLoadAudioDisposable != null && !mLoadAudioDisposable.isDisposed()) {
            mLoadAudioDisposable.dispose();
            mLoadAudioDisposable = null;
        }
        // Stops and releases the player only when playback has started, and clears the field
        // afterwards.
        if (mIsPlaying && mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        OSSUploadDispatcher.getInstance().removeUploadListener(mSimpleOSSUpdateListener);
    }

    private void showInfoDialog() {
        // The info text is two lines, "utdid:…" and "uid:…", each ending in a newline. The same
        // string is shown, logged and copied.
        final String utdid = com.ut.device.UTDevice.getUtdid(TestActivity.this);
        final String uid = UserManager.getInstance().getUserId() + "";
        final String info = "utdid:" + utdid + "\n" + "uid:" + uid + "\n";
        // setCancelable(false) means only the Copy and Close buttons close the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Info")
                .setNegativeButton("Copy", (dialog, which) -> {
                    AppLogger.info("info = " + info);
                    ToastUtil.showShortText("Copy to clipboard");
                    CommonUtils.copyToClipboard(TestActivity.this, info);
                })
                .setPositiveButton("Close", (dialog, which) -> dialog.dismiss())
                .setMessage(info)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * A numeric EditText is prefilled with a default id. Empty or non-digit input only gets a
     * toast. Valid input is parsed and passed to the listener; with a null listener nothing is
     * called.
     */
    private void showInputUserIdDialog(final InputUserListener listener) {
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint("请输入用户ID");
        editText.setText("154015");
        new AlertDialog.Builder(this)
                .setView(editText)
                .setPositiveButton("open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String content = editText.getText().toString();
                        if (TextUtils.isEmpty(content)
                                || !TextUtils.isDigitsOnly(content)) {
                            ToastUtil.showShortText("请输入符合要求的用户ID");
                        } else {
                            if (listener != null) {
                                // A digit string past Long.MAX_VALUE (19 or more digits) still
                                // passes the check, so it is rejected here with the same toast.
                                long uid;
                                try {
                                    uid = Long.valueOf(content);
                                } catch (NumberFormatException e) {
                                    ToastUtil.showShortText("请输入符合要求的用户ID");
                                    return;
                                }
                                listener.onInputUserId(uid);
                                dialog.dismiss();
                            }
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Receives the id once it has passed the digit check and parsed as a long.
     */
    public interface InputUserListener {
        void onInputUserId(long uid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        AppLogger.info("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the SocialManager singleton, whatever its request code, after
        // the base class has handled it.
        SocialManager.getInstance(AppGlobals.getAppContext())
                .onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }
}
