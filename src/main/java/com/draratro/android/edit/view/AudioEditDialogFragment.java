/*
 * A bottom dialog that loads a WAV file, draws its waveform, plays it, and lets the user cut out a
 * selected range. Loading runs on a new thread. On success, updateWaveFormView sets up the
 * waveform, the initial selection and an AudioFilePlayable, then starts playback at the selection
 * start. Moving the selection seeks the shared PlayModel, whose position reports land in
 * mCurrentPlayPos. Waveform redraws use that value to move the playhead or release the player past
 * the selection end. A confirmed cut writes a timestamped file through WavCutter, deletes the
 * previous file, trims the in-memory SoundFile and redraws; getCutFile exposes the newest output
 * path.
 */
package com.draratro.android.edit.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.callevex.PlayStatus;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.SpannableBuilder;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.player.BasePlayable;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.utils.WavCutter;
import com.draratro.android.widget.wave.WaveformViewEx;
import com.draratro.android.widget.wave.soundfile.SoundFile;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.Callable;

public class AudioEditDialogFragment extends WeltezoBaseDialogFragment {
    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String KEY_WAV_FILE = "key_wav_file";
    private static final String KEY_SAMPLE_RATE = "key_sample_rate";
    private static final String KEY_CHANNELS = "key_channels";
    private static final String KEY_BITS = "key_bits";

    /**
     * Path passed in at creation; mOutputFile is null until a cut succeeds, and getCurrentFileName
     * chooses between the two.
     */
    private String mOriginalSrcFile;
    private String mOutputFile;
    /**
     * Format values from the arguments, passed unchanged to WavCutter rather than read from the
     * file.
     */
    private int mSampleRate;
    private int mChannels;
    private int mBits;
    /**
     * Latest playback position in ms from onQueryInfo; stays -1 until the first report.
     */
    private long mCurrentPlayPos = -1;

    private TextView mTvCutDesc;
    private ImageSwitcher mIvPlayPause;
    private WaveformViewEx mWaveFormView;
    private ImageView mIvCut;
    private TextView mTvAudioSelect;

    private AudioFilePlayable mPlayable;
    /**
     * Pending load subscription, cleared in both of its callbacks so onDismiss disposes it only
     * while loading is still running.
     */
    private Disposable mLoadAudioDisposable;

    public static AudioEditDialogFragment newInstance(String wavFilePath, int sampleRate, int channels, int bits) {
        AudioEditDialogFragment fragment = new AudioEditDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_WAV_FILE, wavFilePath);
        args.putInt(KEY_SAMPLE_RATE, sampleRate);
        args.putInt(KEY_CHANNELS, channels);
        args.putInt(KEY_BITS, bits);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called on each waveform redraw. It acts only while playing and after a positive position has
     * been reported. Once the position reaches the selection end (converted from pixels to ms),
     * the player is released; otherwise the playhead moves to that position.
     */
    private synchronized void updateDisplay() {
        if (mPlayable == null) {
            return;
        }
        if (mPlayable.playing()) {
            if (mCurrentPlayPos > 0) {
                if (mCurrentPlayPos >= mWaveFormView.pixelsToMillisecs(mWaveFormView.getEnd())) {
                    mPlayModel.release();
                } else {
                    mWaveFormView.setPlaybackInMills((int) mCurrentPlayPos);
                }
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_audio_edit;
    }

    @Override
    public int getTheme() {
        return R.style.ArticleTagDialogStyle;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOriginalSrcFile = getArgumentsSafe().getString(KEY_WAV_FILE);
        mSampleRate = getArgumentsSafe().getInt(KEY_SAMPLE_RATE);
        mChannels = getArgumentsSafe().getInt(KEY_CHANNELS);
        mBits = getArgumentsSafe().getInt(KEY_BITS);
        mTvCutDesc = view.findViewById(R.id.tv_cut_desc);
        mIvPlayPause = view.findViewById(R.id.iv_play_pause);
        ViewUtils.setupImageSwitcher(mIvPlayPause, true, Color.BLACK);
        mIvCut = view.findViewById(R.id.iv_cut);
        ViewUtils.setDebouncedClickListener(view.findViewById(R.id.iv_close), v -> dismiss());
        ViewUtils.setDebouncedClickListener(mIvCut, v -> cut());
        ViewUtils.setDebouncedClickListener(mIvPlayPause, v -> onPlayPauseClick());

        mWaveFormView = view.findViewById(R.id.wf_audio);
        mWaveFormView.setDrawBorder(false);
        mWaveFormView.setDrawTimeCode(false);
        mWaveFormView.setEnabledDragMode(5);
        mTvAudioSelect = view.findViewById(R.id.tv_audio_select_start);
        mWaveFormView.setListener(new WaveformViewEx.WaveformListener() {

            @Override
            public void waveformDraw() {
                updateDisplay();
            }

            @Override
            public void waveformSelectionUpdate(int startMs, int endMs) {
                alignSelectionLabel();
                String startSegmentText = TimeFormatUtil.formatDuration(startMs);
                mTvAudioSelect.setText(startSegmentText);
                String endSegmentText = TimeFormatUtil.formatDuration(endMs);
                mTvCutDesc.setText(String.format("裁剪区域: %s-%s ", startSegmentText, endSegmentText));
                // Starts this playable if the player holds nothing, otherwise resumes. In both
                // cases it seeks to the new selection start, so playback auditions the selection.
                if (mPlayModel.getCurrentPlayable() == null) {
                    if (mPlayable != null) {
                        mPlayModel.play2(mPlayable);
                        mPlayModel.seekTo(startMs);
                    }
                } else {
                    mPlayModel.resume();
                    mPlayModel.seekTo(startMs);
                }
            }

            @Override
            public void waveformOffsetUpdate(int offsetMs) {
                alignSelectionLabel();
            }

            // 让选区起点的时间标签居中对齐到选区起始位置
            private void alignSelectionLabel() {
                int left = mWaveFormView.posToWindowX(mWaveFormView.getStart());
                // Translation is cleared first so the measured window position is the label's
                // untranslated one. Example: start at x=300 and label at x=250 with width 40 gives
                // a centre of 270, so translationX becomes 30.
                mTvAudioSelect.setTranslationX(0);
                left -= ViewUtils.getWindowLocation(mTvAudioSelect)[0] + mTvAudioSelect.getWidth() / 2;
                mTvAudioSelect.setTranslationX(left);
            }
        });
        // Play and cut stay disabled until the file has loaded.
        mIvPlayPause.setEnabled(false);
        mIvCut.setEnabled(false);
        final File file = new File(mOriginalSrcFile);
        // Decoding runs on a new thread and results are delivered on the main thread. A failure
        // closes the dialog and shows a toast.
        mLoadAudioDisposable = Observable.fromCallable((Callable<SoundFile>) () -> SoundFile.open(file.getPath(), progress -> true))
                .subscribeOn(Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<SoundFile>) soundFile -> {
                    mLoadAudioDisposable = null;
                    mIvPlayPause.setEnabled(true);
                    mIvCut.setEnabled(true);
                    updateWaveFormView(file, soundFile, 1000, true);
                }, throwable -> {
                    mLoadAudioDisposable = null;
                    throwable.printStackTrace();
                    dismiss();
                    ToastUtil.showShortText("音频文件读取失败");
                });

    }

    /**
     * playMaskFromMsOnLoaded sets how many ms before the end the initial selection begins.
     * mPlayable is cleared first, so redraws during setup skip updateDisplay.
     */
    private void updateWaveFormView(File file,
                                    SoundFile soundFile,
                                    int playMaskFromMsOnLoaded,
                                    boolean autoPlay) {
        mPlayable = null;
        mWaveFormView.setSoundFile(soundFile);
        long totalDuration = mWaveFormView.pixelsToMillisecs(mWaveFormView.maxPos());
        // Example: a 5000 ms file with 1000 gives a selection over the last second. A file shorter
        // than 1000 ms is capped by min, so the selection covers the whole file. Passing 0 after a
        // cut leaves an empty selection at the end.
        int startV = mWaveFormView.millisecsToPixels((int) Math.min(totalDuration, playMaskFromMsOnLoaded));
        int endV = mWaveFormView.maxPos();
        mWaveFormView.setParameters(endV - startV, endV, 0);
        mWaveFormView.scrollToEnd();
        mTvAudioSelect.setVisibility(View.VISIBLE);
        mPlayable = new AudioFilePlayable(file.getAbsolutePath());
        // Duration is the waveform's full length in ms.
        mPlayable.duration(mWaveFormView.pixelsToMillisecs(endV));
        if (autoPlay) {
            mPlayModel.play2(mPlayable);
            mPlayModel.seekTo(mWaveFormView.pixelsToMillisecs(mWaveFormView.getStart()));
        } else {
            // Without autoplay (after a cut), the player is released so it no longer holds the
            // previous file.
            mPlayModel.release();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Anchored to the bottom, 452dp tall, with a 30% dim behind; tapping outside cancels.
        lp.gravity = Gravity.BOTTOM;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.height = ScreenUtils.dpToPx(452.0F);
        lp.dimAmount = 0.3f;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void cut() {
        int start = mWaveFormView.getStart();
        int end = mWaveFormView.getEnd();
        // Ignores empty or reversed selections and any selection starting at pixel 0.
        if (start >= end || start <= 0) {
            return;
        }
        int startMs = mWaveFormView.pixelsToMillisecs(start);
        int endMs = mWaveFormView.pixelsToMillisecs(end);
        String startText = TimeFormatUtil.formatDuration(startMs);
        String endText = TimeFormatUtil.formatDuration(endMs);
        SpannableBuilder.Builder sb = SpannableBuilder.create("删除后不可恢复")
                .appendLine("确认要删除");
        // When both ends format to the same text, the message says "selected" instead of showing a
        // range.
        if (startText.equals(endText)) {
            sb.appendSegment("选取的");
        } else {
            sb.appendSegment(String.format(" %s-%s ", startText, endText))
                    .color(getResources().getColor(R.color.primarytheme1));
        }
        SpannableString msg = sb.appendSegment("音频吗?").build();
        new AlertDialog.Builder(getContext())
                .setTitle("裁剪音频")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Both buttons stay disabled during the asynchronous cut and are re-enabled on
                    // success or failure.
                    mIvCut.setEnabled(false);
                    mIvPlayPause.setEnabled(false);
                    String srcFileName = getCurrentFileName();
                    String dstFileName = getOutputFileName();
                    // 选区延伸到末尾时传 -1
                    WavCutter.cutWavAsync(srcFileName, mSampleRate, mChannels, mBits, dstFileName,
                            startMs, end == mWaveFormView.maxPos() ? -1 : endMs)
                            .subscribe((Consumer<String>) outputFile -> {
                                mIvPlayPause.setEnabled(true);
                                mIvCut.setEnabled(true);
                                // The file just cut from is deleted, which on the first cut is the
                                // original input. The same range is removed from the in-memory
                                // SoundFile instead of decoding the new file again.
                                mOutputFile = outputFile;
                                FileUtils.deleteRecursively(srcFileName);
                                SoundFile soundFile = mWaveFormView.getSoundFile();
                                soundFile.removeFrames(startMs, endMs);
                                updateWaveFormView(new File(mOutputFile), soundFile, 0, false);
                            }, throwable -> {
                                throwable.printStackTrace();
                                mIvPlayPause.setEnabled(true);
                                mIvCut.setEnabled(true);
                                ToastUtil.showShortText("发生异常,裁剪失败");
                            });
                })
                .setMessage(msg)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .show();
    }

    private String getCurrentFileName() {
        return TextUtils.isEmpty(mOutputFile) ? mOriginalSrcFile : mOutputFile;
    }

    /**
     * Example: "/a/rec.wav" becomes "/a/rec_<millis>.wav", and "/a/rec" without a dot becomes
     * "/a/rec.wav".
     */
    private String getOutputFileName() {
        String srcFileName = getCurrentFileName();
        int extIndex = srcFileName.lastIndexOf(".");
        if (extIndex >= 0) {
            return srcFileName.substring(0, extIndex) + "_" + System.currentTimeMillis() + srcFileName.substring(extIndex);
        }
        return srcFileName + ".wav";
    }

    /**
     * Null until at least one cut has succeeded.
     */
    public String getCutFile() {
        return mOutputFile;
    }

    private void onPlayPauseClick() {
        if (mPlayable != null) {
            // Seeks to the selection start only when the player holds a different playable or
            // none. A repeat tap on the same playable calls play2 without jumping.
            boolean startPlay = mPlayModel.getCurrentPlayable() != mPlayable;
            mPlayModel.play2(mPlayable);
            if (startPlay) {
                mPlayModel.seekTo(mWaveFormView.pixelsToMillisecs(mWaveFormView.getStart()));
            }
        }
    }

    /**
     * Created with the fragment; its callbacks drive the play/pause icon and the playhead
     * position.
     */
    private PlayModel<AudioFilePlayable> mPlayModel = new PlayModel<>("audioEdit", "", null, new PlayModel.CallbackAdapter() {
        // Last known playing state, so the icon is swapped only on transitions.
        private boolean wasPlaying;

        @Override
        public void onPlayableEvent(IPlayable playable) {
            updatePlayingState((AudioFilePlayable) playable);
        }

        @Override
        public void onKicked(@Nullable IPlayable playable) {
            onPlayableKicked((AudioFilePlayable) playable);
        }

        @Override
        public void onLoadError(IPlayable playable) {
            onPlayableLoadError((AudioFilePlayable) playable);
        }

        public void updatePlayingState(AudioFilePlayable data) {
            if (wasPlaying != data.playing()) {
                wasPlaying = data.playing();
                mIvPlayPause.setImageResource(wasPlaying ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
            }
        }

        @Override
        public void onQueryInfo(PlayStatus playStatus) {
            // The position read by updateDisplay on the next redraw.
            mCurrentPlayPos = playStatus.position;
        }

        public void onPlayableLoadError(AudioFilePlayable playable) {
        }

        public void onPlayableKicked(@Nullable AudioFilePlayable kicked) {
        }
    });

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Releases the player and cancels an unfinished load, so its callbacks never touch the
        // dismissed views.
        mPlayModel.destroy();
        if (mLoadAudioDisposable != null && !mLoadAudioDisposable.isDisposed()) {
            mLoadAudioDisposable.dispose();
            mLoadAudioDisposable = null;
        }
    }

    /**
     * Minimal playable whose url is the local absolute file path.
     */
    private static class AudioFilePlayable extends BasePlayable {
        private String fileUrl;

        public AudioFilePlayable(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        @Override
        public String url() {
            return fileUrl;
        }

        @Override
        public String name() {
            return "audioEdit";
        }
    }
}
