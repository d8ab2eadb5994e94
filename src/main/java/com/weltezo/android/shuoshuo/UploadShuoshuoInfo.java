/*
 * Carries extra state for a shuoshuo that is still being uploaded: source and destination audio
 * paths and an upload task id, written to a Parcel after the base fields. prepareAudioFile runs
 * its work on a new thread, clears the thread field when done and posts the success flag to the
 * callback on the main thread.
 */
package com.weltezo.android.shuoshuo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppGlobals;

import java.io.File;

public class UploadShuoshuoInfo extends ShuoshuoInfo {
    public String mSrcAudioFilePath;
    public String mDestAudioFilePath;
    public String mUploadTaskId;
    private Thread mCopyThread;

    /**
     * 在后台线程准备音频文件，结束后回调结果。
     *
     * @return 是否已开始准备
     */
    public boolean prepareAudioFile(final Context context, final CopyCallback copyCallback) {
        // Returns false without starting when a run is still in progress, the source path is empty
        // or the destination file already exists.
        if (mCopyThread != null || TextUtils.isEmpty(mSrcAudioFilePath) || FileUtils.fileExists(mDestAudioFilePath))
            return false;

        mCopyThread = new Thread(() -> {
            boolean isSuccess;

            try {
                File file = new File(mSrcAudioFilePath);

                isSuccess = true;
            } catch (Throwable throwable) {
                throwable.printStackTrace();

                isSuccess = false;
            }

            // Clearing the field before the callback lets a later call start a new run.
            mCopyThread = null;


            if (copyCallback != null) {
                // Copied to a local that is never reassigned so the main-thread lambda can capture
                // it.
                boolean success = isSuccess;
                AppGlobals.runOnMainThread(() -> copyCallback.onFinished(success));
            }
        });

        mCopyThread.start();

        return true;
    }

    public interface CopyCallback {
        void onFinished(boolean success);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written in the same order the Parcel constructor reads them back; changing one order
        // without the other mixes up the paths.
        dest.writeString(mSrcAudioFilePath);
        dest.writeString(mDestAudioFilePath);
        dest.writeString(mUploadTaskId);
    }


    public UploadShuoshuoInfo() {
    }

    protected UploadShuoshuoInfo(Parcel in) {
        super(in);

        mSrcAudioFilePath = in.readString();
        mDestAudioFilePath = in.readString();
        mUploadTaskId = in.readString();
    }

    /**
     * Both required Creator methods delegate to the helpers above, so unparceling always goes
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<UploadShuoshuoInfo> CREATOR = new Parcelable.Creator<UploadShuoshuoInfo>() {
        public UploadShuoshuoInfo newUploadInfo(Parcel source) {
            return new UploadShuoshuoInfo(source);
        }

        public UploadShuoshuoInfo[] newUploadArray(int size) {
            return new UploadShuoshuoInfo[size];
        }

        @Override
        public UploadShuoshuoInfo createFromParcel(Parcel source) {
            return newUploadInfo(source);
        }

        @Override
        public UploadShuoshuoInfo[] newArray(int size) {
            return newUploadArray(size);
        }

    };

}
