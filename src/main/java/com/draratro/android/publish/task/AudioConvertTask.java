/*
 * Makes sure an audio file is mp3 before publishing. An mp3 path is passed through unchanged, a
 * wav file is converted by FFMpeg into a sibling .mp3 file, and any other path fails. execute
 * wraps the work in an Observable that runs it on the io scheduler and delivers either a single
 * output path or an error on the main thread.
 */
package com.draratro.android.publish.task;

import android.text.TextUtils;

import com.weltezo.android.thirdpart.ffmpeg.FFMpeg;
import com.draratro.android.log.AppLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

// 转wav为mp3文件
public class AudioConvertTask implements IPublishTask {
    private String audioPath;

    public AudioConvertTask(String audioPath) {
        this.audioPath = audioPath;
    }

    @Override
    public Observable<String> execute() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                convertAudio(emitter);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void cancel() {
    }

    @Override
    public String getTaskId() {
        return null;
    }

    /**
     * Emits exactly one path followed by completion, or one error. The extension checks ignore
     * case, and a null or empty path also ends in IllegalArgumentException.
     */
    private void convertAudio(ObservableEmitter emitter) throws Exception {
        if (!isWavFile() && !isMp3File()) {
            AppLogger.error("音频格式不正确, audioPath: " + audioPath);
            emitter.onError(new IllegalArgumentException("音频格式不正确"));
            return;
        }

        // 将wav格式转化为mp3格式
        long duration = System.currentTimeMillis();
        if (isMp3File()) {
            emitter.onNext(audioPath);
            emitter.onComplete();
        } else {
            // Drops the last four characters and appends .mp3, e.g. /a/rec.WAV becomes /a/rec.mp3.
            // The -y flag lets FFmpeg overwrite an existing output file, and -q:a 2 sets the
            // variable-bitrate quality.
            String targetFileForFFmpeg = audioPath.substring(0, audioPath.length() - ".wav".length()) + ".mp3";
            String convertCmd = String.format("-i %s -c:a mp3 -q:a 2 %s -y", audioPath, targetFileForFFmpeg);
            AppLogger.info("convertCmd: " + convertCmd);
            boolean ret = FFMpeg.execute(convertCmd);
            AppLogger.debug("Convert file duration: " + (System.currentTimeMillis() - duration));
            if (!ret) {
                AppLogger.error("FFMpeg convert error");
                emitter.onError(new Throwable("转换文件失败"));
            } else {
                AppLogger.info("convertAudioFile success, audioPath: " + targetFileForFFmpeg);
                emitter.onNext(targetFileForFFmpeg);
                emitter.onComplete();
            }
        }
    }

    private boolean isWavFile() {
        if (TextUtils.isEmpty(audioPath)) return false;
        return audioPath.toLowerCase().endsWith(".wav");
    }

    private boolean isMp3File() {
        if (TextUtils.isEmpty(audioPath)) return false;
        return audioPath.toLowerCase().endsWith(".mp3");
    }
}
