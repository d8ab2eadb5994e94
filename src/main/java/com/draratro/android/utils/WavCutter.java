/*
 * Removes a time range from a PCM WAV file and writes the remaining audio to a new file with a
 * fresh 44-byte header. Millisecond bounds become byte offsets computed from the sample format,
 * assuming the source also has a 44-byte header. The audio before the start offset and after the
 * end offset is appended with FileChannel.transferTo. cutWavAsync runs the blocking cut on a new
 * thread and delivers the result on the main thread.
 */
package com.draratro.android.utils;

import android.os.SystemClock;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.log.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;

/**
 * 从wav文件中去掉指定时间段的数据，并另存为新的文件
 */
public class WavCutter {

    /**
     * 异步执行，不阻塞。回调代码在主线程触发
     */
    public static io.reactivex.Observable<String> cutWavAsync(final String filePath, final int srcSampleRate, final int srcChannels, final int srcBits,
                                                 final String cutFilePath, final int startInMills, final int endInMills) {
        // The cut is deferred until something subscribes. Because RxJava 2 does not allow null
        // values, a failed cut that returns null reaches the subscriber as an error.
        return io.reactivex.Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return WavCutter.cutWavFile(filePath, srcSampleRate, srcChannels, srcBits,
                        cutFilePath, startInMills, endInMills);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * 阻塞代码，需要在当前调用线程里完成。最好在子线程里调用。
     *
     * @param filePath      原始文件
     * @param srcSampleRate 采样率
     * @param srcChannels   声道数
     * @param srcBits       bit/sample
     * @param destFile      切出来的目标文件
     * @param startInMills  起始时间，单位毫秒
     * @param endInMills    终止时间，单位毫秒, -1表示结尾
     * @return 生成的目标文件，失败时为null
     */
    private static String cutWavFile(String filePath, int srcSampleRate, int srcChannels, int srcBits, String destFile, int startInMills, int endInMills) {
        File source = new File(filePath);
        // The length includes the 44-byte header; offsets below are measured from the start of the
        // file.
        long fileLen = source.length();
        RandomAccessFile inputFile = null;
        RandomAccessFile outputFile = null;
        AppLogger.info("cut wav, sampleRate:%d, channels:%d, bits:%d, fileLen:%d", srcSampleRate, srcChannels, srcBits, fileLen);
        // Example at 44100 Hz, 2 channels, 16 bits: start 1000 ms gives offset 176444 and end 2000
        // ms gives 352844, so the cut takes out 176400 bytes, one second of audio.
        int startFileIndex = Math.max(0, durationToByteOffset(srcSampleRate, srcChannels, srcBits, startInMills));
        int endFileIndex;
        if (endInMills == -1) {
            // -1 means the cut runs to the end of the file, so no tail is copied.
            endFileIndex = (int) fileLen;
        } else {
            // An end time past the audio is clamped to the file length, which also skips the tail
            // copy.
            endFileIndex = Math.min((int) fileLen, durationToByteOffset(srcSampleRate, srcChannels, srcBits, endInMills));
        }

        // Start time for the cost logged in the finally block.
        long ts0 = SystemClock.elapsedRealtime();

        try {
            // delete old output, open files
            FileUtils.deleteRecursively(destFile);

            inputFile = new RandomAccessFile(filePath, "r");
            outputFile = new RandomAccessFile(destFile, "rw");

            // write wav header
            int realAudioDataLen = (int) fileLen - 44 - (endFileIndex - startFileIndex);
            // With the example above and a 441044-byte source, this is 441044 - 44 - 176400 =
            // 264600, the data bytes that remain after the cut.
            writeWavHeader(outputFile, srcSampleRate, srcChannels, srcBits, realAudioDataLen);
            // The copies below write at the output file pointer, so they need it to sit exactly
            // after the header.
            if (outputFile.getFilePointer() != 44) {
                throw new IOException("wav header not written");
            }

            // Each channel shares its position with its RandomAccessFile, so transfers to
            // outputChannel append right after the header.
            FileChannel inputChannel = inputFile.getChannel();
            FileChannel outputChannel = outputFile.getChannel();

            //copy
            if (startFileIndex > 0) {
                AppLogger.info("copy head, startInMills:%d, startFileIndex:%d",
                        startInMills, startFileIndex);
                // The head copy starts past the source header. A start of 0 ms gives
                // startFileIndex 44, so this copies zero bytes.
                long copyFrom = 44;
                long copyLen = startFileIndex - 44;
                inputChannel.transferTo(copyFrom, copyLen, outputChannel);
            }

            // The tail is copied only when the end offset lies inside the file.
            if (endFileIndex < fileLen) {
                AppLogger.info("copy tail, endInMills:%d, endFileIndex:%d",
                        endInMills, endFileIndex);
                // In the example, bytes 352844 to the file end follow the head directly, closing
                // the gap.
                long copyFrom = endFileIndex;
                long copyLen = fileLen - endFileIndex;
                inputChannel.transferTo(copyFrom, copyLen, outputChannel);
            }

        } catch (Throwable th) {
            th.printStackTrace();
            // Any failure while opening, writing the header or copying gives a null result instead
            // of the path.
            destFile = null;
        } finally {
            // Both files are closed on success and on failure. closeQuietly is given null when a
            // file was never opened.
            FileUtils.closeQuietly(inputFile);
            FileUtils.closeQuietly(outputFile);
            AppLogger.debug("cost ts:%d", (SystemClock.elapsedRealtime() - ts0));
        }

        return destFile;
    }

    /**
     * Writes a WAV file header.  Currently only supports PCM
     *
     * @param out            the stream to write the header to
     * @param mSampleRate    采样率
     * @param mChannels      声道数
     * @param mBitsPerSample bit/sample
     * @param mRawDataSize   数据区大小
     */
    public static void writeWavHeader(RandomAccessFile out, int mSampleRate, int mChannels, int mBitsPerSample, int mRawDataSize) {
        try {
            // Truncating also moves the file pointer back to 0, so the header always starts at the
            // beginning of the file.
            out.setLength(0);
            out.writeBytes("RIFF");                                                     // ChunkID
            // writeInt and writeShort write big-endian, so the bytes are reversed to give the
            // little-endian order WAV uses. 36 is the 44-byte header minus the 8 bytes of the RIFF
            // id and size fields.
            out.writeInt(Integer.reverseBytes(36 + mRawDataSize));      // ChunkSize = 数据区大小 + 文件头大小 - 8
            out.writeBytes("WAVE");                                                     // Format
            out.writeBytes("fmt ");                                                     // Subchunk1ID
            out.writeInt(Integer.reverseBytes(16));                                        // Subchunk1Size
            out.writeShort(Short.reverseBytes((short) 1));                           // AudioFormat, PCM = 1
            out.writeShort(Short.reverseBytes((short) mChannels));                // NumChannels, Mono = 1, Stereo = 2
            out.writeInt(Integer.reverseBytes(mSampleRate));                      // SampleRate
            // Bytes per second. For example, 44100 * 2 * 16 / 8 = 176400.
            out.writeInt(Integer.reverseBytes(mSampleRate * mChannels * mBitsPerSample / 8));                            // ByteRate
            // Bytes per frame across all channels. For example, 2 * 16 / 8 = 4.
            out.writeShort(Short.reverseBytes((short) (mChannels * mBitsPerSample / 8)));                                              // BlockAlign
            out.writeShort(Short.reverseBytes((short) mBitsPerSample));       // BitsPerSample
            out.writeBytes("data");                                                     // Subchunk2ID
            out.writeInt(Integer.reverseBytes(mRawDataSize));                    // Subchunk2Size
        } catch (Throwable th) {
            // Errors are only printed; the caller tells a failed write by a file pointer short of 44.
            th.printStackTrace();
        }
    }

    /**
     * 返回x毫秒对应多少个frame
     */
    public static int millisToFrames(double millis, int frameRate, int channels) {
        // The result is rounded to the nearest whole number by adding 0.5 before truncation. For
        // example, 1000 ms at 44100 with 2 channels gives 22050.
        double ret = (millis / 1000.0) * 1.0 * frameRate / channels;
        return (int) (ret + 0.5);
    }

    /**
     * 每秒字节数 = frameRate * channels * bitsPerSample / 8
     * 返回 millisInSeconds 毫秒在wav文件中对应的字节偏移（含44字节文件头）
     */
    private static int durationToByteOffset(int frameRate, int channels, int bitsPerSample, int millisInSeconds) {
        // Example: 1000 ms at 44100 Hz, 2 channels, 16 bit gives 176400 + 44 = 176444. The offset
        // is truncated to a whole frame.
        long frames = (long) ((millisInSeconds / 1000.0) * 1.0 * frameRate);
        // The frame size is channels * bitsPerSample / 8 in integer arithmetic. The added 44 skips
        // the header that cutWavFile assumes the source has.
        return (int) (frames * (channels * bitsPerSample / 8)) + 44;
    }
}
