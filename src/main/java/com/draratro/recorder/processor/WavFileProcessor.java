/*
 * Writes captured PCM bytes to a WAV file. A fresh start truncates the file and writes a 44-byte
 * header with both size fields zeroed. process appends raw bytes while the base class counts them,
 * and stop seeks back to fill both sizes from payloadSize. A resumed start appends to the existing
 * file instead; setPayloadSize takes the prior file length including the header, so the sizes
 * written at stop cover the earlier data too.
 */
package com.draratro.recorder.processor;

import android.text.TextUtils;
import android.util.Log;

import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.exception.RecorderProcessException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * 保存Wav文件的音频处理器
 */
public class WavFileProcessor extends BaseAudioProcessor {
    private String filePath;
    private AudioProperties properties;
    private RandomAccessFile file;

    public WavFileProcessor(String filePath, AudioProperties properties) {
        this.filePath = filePath;
        this.properties = properties;
    }

    @Override
    public void start(boolean isResume) throws Exception {
        if (TextUtils.isEmpty(filePath)) {
            throw new RecorderProcessException("Audio output filePath is empty");
        }

        try {
            // If the open fails because parent directories are missing, they are created and the
            // open is retried once; a second failure propagates.
            file = new RandomAccessFile(filePath, "rw");
        } catch (FileNotFoundException e) {
            new File(filePath).getParentFile().mkdirs();
            file = new RandomAccessFile(filePath, "rw");
        }

        if (isResume) {
            file.skipBytes((int) file.length());
            Log.d("WavProcessor", "start, isAppend is true, writer length: " + file.length() + "  , mPayloadSize: " + payloadSize + "  " + ",isResume: " + isResume);
        } else {
            //一个标准的wav文件，头部长度为44个字节
            Log.d("WavProcessor", "start, setLength 0 , isResume: " + isResume);
            file.setLength(0);

            file.writeBytes("RIFF");
            file.writeInt(0); //RIFF块大小，停止时回填
            file.writeBytes("WAVE");
            file.writeBytes("fmt ");
            // WAV fields are little-endian but RandomAccessFile writes big-endian, so each number
            // is byte-reversed first.
            file.writeInt(Integer.reverseBytes(16)); //fmt块大小
            file.writeShort(Short.reverseBytes((short) 1)); //PCM编码
            file.writeShort(Short.reverseBytes((short) properties.channels)); //单声道（1），立体声（2）
            file.writeInt(Integer.reverseBytes(properties.sampleRate)); //音频采样率
            // Byte rate, e.g. 16000 Hz * 1 channel * 16 bits / 8 = 32000 bytes per second.
            file.writeInt(Integer.reverseBytes(properties.sampleRate * properties.channels * properties.bitsPerSample / 8)); //每秒所需字节数，wav音频数据传送速率
            file.writeShort(Short.reverseBytes((short) (properties.channels * properties.bitsPerSample / 8))); //数据块的调整字节数，每个采样点所需字节数
            file.writeShort(Short.reverseBytes((short) properties.bitsPerSample)); //每个采样点占用位数
            file.writeBytes("data"); //数据块标识
            file.writeInt(0); //实际的音频文件内容的大小，停止时回填
        }
    }

    @Override
    public void process(byte[] data, int length) throws Exception {
        super.process(data, length);

        Log.d("WavProcessor", "process, length: " + length);
        if (length > 0) {
            file.write(data, 0, Math.min(length, data.length));
        }
    }

    @Override
    public void stop() throws Exception {
        file.seek(4); //RIFF四个字节后第一个字节的位置
        // RIFF size is the file size minus 8, e.g. 32000 data bytes give 32000 + 44 - 8 = 32036.
        file.writeInt(Integer.reverseBytes((int) (payloadSize + 44 - 8))); //wav文件整个长度（字节）减去RIFF标识与此字段的8字节

        // Offset 40 follows 4 RIFF + 4 size + 4 WAVE + 24 fmt chunk + 4 data tag.
        file.seek(40); //实际的音频文件内容大小的位置
        file.writeInt(Integer.reverseBytes((int) payloadSize)); //实际的音频文件内容的大小

        Log.d("WavProcessor", "mPayloadSize: " + payloadSize + "   , length: " + file.length());
    }

    @Override
    public void release() {
        // Close errors are printed and swallowed, and file is nulled so a repeated call does
        // nothing.
        try {
            if (file != null) {
                file.close();
                file = null;
                Log.d("WavProcessor", "close writer");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPayloadSize(long payloadSize) {
        super.setPayloadSize(payloadSize);
        //传入的大小包含44字节的WAV头部，需扣除
        if (this.payloadSize > 0) {
            // For example, a resumed file of 32044 bytes gives 32000 data bytes, and a size of
            // zero stays zero.
            this.payloadSize -= 44;
        }
        Log.d("WavProcessor", "setPayloadSize: " + this.payloadSize);
    }
}
