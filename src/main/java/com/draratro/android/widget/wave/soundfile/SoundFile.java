/*
 * Decodes an audio file with MediaExtractor and MediaCodec and condenses it into per-frame peak
 * values for drawing a waveform. open checks that the file exists and has a listed extension, then
 * decodeAudio feeds compressed samples to the decoder and collects its output in a growing
 * ByteBuffer. That output is read as 16-bit little-endian samples and split into frames of
 * getSamplesPerFrame() samples, each with a peak, a duration and an offset. removeFrames cuts a
 * time range out of those three arrays together, so they keep the same length, frameCount.
 */
package com.draratro.android.widget.wave.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.draratro.android.utils.WavCutter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * SoundFile 是每一个解码音频 , 计算需要的数据用作波形展示
 */
public class SoundFile {

    private ProgressListener progressListener = null;
    private File file = null;
    private int sampleRate;
    private int channelCount;
    /**
     * Number of decoded sample frames, each holding one sample per channel; frameCount is this
     * divided by 1024, rounded down.
     */
    private int numFrames;
    private int frameCount;
    private int[] frameDurations;
    private int[] frameOffsets;
    /**
     * For each 1024-sample frame, the square root of the largest channel-averaged absolute sample.
     */
    private int[] maxValues;

    private String fileExtension;
    private int fileSize;

    private ShortBuffer shortBuffer;
    private ByteBuffer decodedBuffer;
    private int durationMs;

    /**
     * 每一帧的数据表示 通常是1024个点
     */
    public int getSamplesPerFrame() {
        // Fixed at 1024; frameCount, the frame timings and the time-to-frame conversion in
        // removeFrames all depend on it.
        return 1024;
    }

    /**
     * 支持的文件类型
     */
    public static String[] getSupportedExtensions() {
        // Compared against the lower-cased text after the last dot of the file name in open.
        return new String[]{"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    }

    /**
     * 删除指定frames,开始位置，结束位置
     */
    public void removeFrames(int startTime, int endTime) {
        // The two times may be given in either order. WavCutter.millisToFrames turns them into
        // frame indices: the lower one is clamped to 0..frameCount, the upper one is only capped
        // at frameCount.
        int firstSamplePos = Math.min(frameCount, Math.max(0, WavCutter.millisToFrames(Math.min(startTime, endTime), getSampleRate(), getSamplesPerFrame())));
        int lastSamplePos = Math.min(frameCount, WavCutter.millisToFrames(Math.max(startTime, endTime), getSampleRate(), getSamplesPerFrame()));
        // An empty range leaves every array untouched.
        if (firstSamplePos == lastSamplePos) {
            return;
        }
        int length = lastSamplePos - firstSamplePos;
        int prevNumFrame = frameCount;
        frameCount -= length;

        // The three arrays are grouped so one loop copies each the same way: the frames before the
        // cut, then the frames after it moved down. Example: frameCount 100, cut 20 to 50: indices
        // 0..19 are kept, 50..99 go to 20..69, and the new count is 70.
        int[][] oldArrays = new int[][]{maxValues, frameDurations, frameOffsets};
        int[][] newArrays = new int[][]{new int[frameCount], new int[frameCount], new int[frameCount]};
        for (int i = newArrays.length, j = 0; i > 0; j++, i--) {
            int copyAgg = 0;
            if (firstSamplePos > 0) {
                System.arraycopy(oldArrays[j], 0, newArrays[j], 0, firstSamplePos);
                copyAgg = firstSamplePos;
            }
            if (lastSamplePos < prevNumFrame) {
                System.arraycopy(oldArrays[j], lastSamplePos, newArrays[j], copyAgg, prevNumFrame - lastSamplePos);
            }
        }
        maxValues = newArrays[0];
        frameDurations = newArrays[1];
        frameOffsets = newArrays[2];
    }

    /**
     * Private, so instances come only from open, which always runs decodeAudio.
     */
    private SoundFile() {
    }

    /**
     * 解析音频文件 ,文件路径 需要一个回调解析进度
     */
    public static SoundFile open(String filePath, ProgressListener callback)
            throws FileNotFoundException, IOException, SoundFile.InvalidInputException {

        File inputFile = new File(filePath);
        if (!inputFile.exists()) {
            throw new FileNotFoundException(filePath);
        }

        // Lower-casing makes the extension check case-insensitive.
        String[] components = inputFile.getName().toLowerCase().split("\\.");

        // A name with no dot, or with an unsupported extension below, gives null rather than an
        // exception.
        if (components.length < 2) {
            return null;
        }

        List<String> extensions = Arrays.asList(getSupportedExtensions());
        String extension = components[components.length - 1];
        if (!extensions.contains(extension)) {
            return null;
        }

        SoundFile soundFile = new SoundFile();
        soundFile.setProgressListener(callback);
        // If the progress listener stops decoding early, the returned object has frameCount 0 and
        // null arrays.
        soundFile.decodeAudio(inputFile); // 在获取音频文件后, 我们对音频文件进行解码
        return soundFile;
    }

    public int getSampleRate() {
        return sampleRate;
    }


    public int getFrameCount() {
        return frameCount;
    }

    public int[] getMaxValues() {
        return maxValues;
    }

    private void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * 音频文件解码
     */
    private void decodeAudio(File inputFile) throws FileNotFoundException, IOException, InvalidInputException {
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format = null;
        int i;

        file = inputFile;
        String[] components = file.getPath().split("\\.");
        fileExtension = components[components.length - 1]; // 解析文件类型
        // Used as the denominator of the progress fraction and in the buffer growth estimate.
        fileSize = (int) file.length(); // 文件尺寸
        try {
            // The extractor is released before rethrowing, so a bad source does not keep native
            // resources open.
            extractor.setDataSource(file.getPath());
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }

        int numTracks = extractor.getTrackCount(); // 返回该数据源包含的多媒体track的数目 这里返回的是track的数量 也就是记录轨道的数量
        // 通常每个音频文件只包含一个track,而视频文件通常包含一个audio track 和 一个video track , 分别记录声音和图像

        for (i = 0; i < numTracks; i++) {
            format = extractor.getTrackFormat(i); // 轨道格式
            // The first track with an audio MIME type is chosen and the loop stops, leaving i
            // below numTracks.
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {// 选择第一个音频轨道
                extractor.selectTrack(i);
                break;
            }
        }
        if (i == numTracks) { // 到达末尾的话 表示没有找到音频轨道
            extractor.release();
            throw new InvalidInputException("No audio track found in " + file);
        }

        MediaCodec codec = null;
        try {
            // Reading the format or starting the decoder can throw; both objects are then released
            // before rethrowing.
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); // 声道数
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE); // 原始录音频率

            // Create decoder
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)); // 创建一个MediaDecoder
            codec.configure(format, null, null, 0); // 配置这个decoder
            codec.start(); // 开始解码
        } catch (IOException | RuntimeException e) {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
            throw e;
        }

        // 缓冲区本质上是一块可以用来写入或者读出数据的内存
        // 当向buffer写入数据时，buffer会记录下写了多少数据
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); // 输出buffer信息

        //分配的缓存字节
        decodedBuffer = ByteBuffer.allocate(1 << 20); // 1MB
        boolean done = false; // 输入是否已经全部读完的标志
        int bufferSize = 0; // 提供给缓冲区的尺寸
        byte[] buff = null; // 缓冲数组
        int totalBytesRead = 0; // 已读取的字节数
        do {
            // 取出输入缓存索引
            int inputBufIndex = codec.dequeueInputBuffer(100); // input buffer index 从index缓存队列中查询等待被填充的Buffer
            // Once end of stream has been queued, no more input is sent, but the loop keeps
            // draining output until the decoder returns the end-of-stream flag.
            if (!done && inputBufIndex >= 0) {
                int size = extractor.readSampleData(inputBuffers[inputBufIndex], 0); // 先读取文件中的sampleData到decoder中inputbuffers
                // 执行写入 , 同时 我们移动extractor 读取新的数据

                if (size >= 0) {
                    // 把读到的数据交给解码器
                    codec.queueInputBuffer(inputBufIndex, 0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                    totalBytesRead += size;
                    // The fraction is compressed bytes read over file size; a false answer
                    // releases the extractor and codec and returns with no frame data.
                    if (progressListener != null && !progressListener.reportProgress((float) (totalBytesRead) / fileSize)) {
                        // We are asked to stop reading the file.
                        extractor.release();
                        codec.stop();
                        codec.release();
                        return;
                    }
                } else {
                    // 读完的话  , 设置BUFFER_FLAG_END_OF_STREAM 标记输入结束
                    codec.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    done = true;
                }
            }

            // 获取输出缓存索引
            int outputBufIndex = codec.dequeueOutputBuffer(info, 100);// 接下来我们要使用dequeueOutputBuffer来执行解码过程
            // Other negative codes, such as a timeout or a format change, are ignored and the loop
            // simply polls again.
            if (outputBufIndex >= 0 && info.size > 0) {
                //缓冲数组不够大时重新分配
                if (bufferSize < info.size) {
                    // The scratch array only grows, so one array serves every later output buffer
                    // of equal or smaller size.
                    bufferSize = info.size;
                    buff = new byte[bufferSize];
                }
                //该buffer用来填充buff
                outputBuffers[outputBufIndex].get(buff, 0, info.size);
                outputBuffers[outputBufIndex].clear();

                // Check if buffer is big enough. Resize it if it's too small.
                if (decodedBuffer.remaining() < info.size) {
                    // 按已读取的比例估算需要的大小
                    int position = decodedBuffer.position(); // 获取当前
                    // The decoded size is projected from the share of input read so far, plus 20%.
                    // Example: 2 MB decoded after 500 KB of a 1 MB file gives 4.8 MB, but that
                    // adds less than info.size + 5 MB, so it becomes 7 MB + info.size.
                    int newSize = (int) (position * (1.0 * fileSize / totalBytesRead) * 1.2); // 扩大的尺寸
                    if (newSize - position < info.size + 5 * (1 << 20)) { // 至少多分配5MB
                        newSize = position + info.size + 5 * (1 << 20);
                    }
                    ByteBuffer newDecodedBytes = null;

                    // 内存不足时最多尝试MAX_TRY次分配新的缓冲区
                    int MAX_TRY = 10;
                    // Allocation is retried up to 10 times after OutOfMemoryError. If every try
                    // fails, the break below leaves the decode loop, and only the data decoded so
                    // far is used.
                    for (int j = 0; j < MAX_TRY; j++) {
                        try {
                            newDecodedBytes = ByteBuffer.allocate(newSize);
                            break;
                        } catch (OutOfMemoryError e) {// 捕获异常
                        }
                    }
                    if (newDecodedBytes == null) {
                        break;
                    }

                    // 复制已解码的数据，并保持原来的position
                    decodedBuffer.rewind(); // 将position设置为0
                    newDecodedBytes.put(decodedBuffer);
                    decodedBuffer = newDecodedBytes;

                    decodedBuffer.position(position);
                }
                // 写入本次解码的数据
                decodedBuffer.put(buff, 0, info.size); // 传入数据的临时buff,
                // 释放输出缓冲区
                codec.releaseOutputBuffer(outputBufIndex, false);

            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            }

            // 所有流的结束
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        } while (true);

        // 每个声道每个样本占2个字节
        numFrames = decodedBuffer.position() / (channelCount * 2);
        decodedBuffer.rewind(); // 将position设置为0
        // The byte order is set before asShortBuffer, so the short view reads samples
        // little-endian.
        decodedBuffer.order(ByteOrder.LITTLE_ENDIAN);
        shortBuffer = decodedBuffer.asShortBuffer();

        durationMs = (int) ((fileSize * 8) * ((float) sampleRate / numFrames) / 1000);

        // 释放资源
        extractor.release();
        codec.stop();
        codec.release();

        // 帧数
        frameCount = numFrames / getSamplesPerFrame();
        maxValues = new int[frameCount];
        frameDurations = new int[frameCount];
        frameOffsets = new int[frameCount];

        int k;

        int avg;
        int gain;
        int value;

        int delta;

        delta = (int) (durationMs * 1000 / 8 * (((float) getSamplesPerFrame()) / sampleRate));

        // shortBuffer.get() advances sequentially, and each frame consumes 1024 x channelCount
        // shorts; samples left after the last whole frame are not read.
        for (k = 0; k < frameCount; k++) {
            gain = -1; // 增益的初始值
            for (int sampleIndex = 0; sampleIndex < getSamplesPerFrame(); ++sampleIndex) {

                value = 0;
                for (int j = 0; j < channelCount; ++j) {
                    value += Math.abs(shortBuffer.get());
                }
                // gain starts at -1, so the first channel average, even 0, replaces it.
                avg = value / channelCount; // 各声道的平均值
                if (gain < avg) {
                    gain = avg;
                }
            }
            // The square root compresses the range: a peak of 32767 gives 181 and a peak of 100
            // gives 10.
            maxValues[k] = (int) Math.sqrt(gain); // 取最大值的平方根作为该帧的增益值

            frameDurations[k] = delta;
            // The long cast keeps durationMs * 1000 / 8 * k in 64 bits, so large frame indices do
            // not overflow int before the final cast.
            frameOffsets[k] = (int) ((long) durationMs * 1000 / 8 * k * ((float) getSamplesPerFrame() / sampleRate));
        }

        // 重置position
        shortBuffer.rewind();

    }

    /**
     * Thrown by decodeAudio when the file has no audio track.
     */
    public class InvalidInputException extends Exception {
        private static final long serialVersionUID = -2505698991597837165L;

        public InvalidInputException(String message) {
            super(message);
        }
    }

    /**
     * Called after each compressed sample is queued, with bytes read so far divided by the file
     * size.
     */
    public interface ProgressListener {
        /**
         * Called while decoding the file.
         *
         * @param fractionComplete the fraction of the file that has been read.
         * @return true to continue, false to stop decoding
         */
        boolean reportProgress(double fractionComplete);
    }

}
