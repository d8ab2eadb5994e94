/*
 * Runs one recording session on its own thread. A capture loop pulls chunks from an
 * IAudioRecorder, reports volume and raw frames, and queues copies of each chunk to an inner
 * ProcessorThread, which feeds the audio processors and then the optional WAV writer. Both threads
 * share the volatile running, paused, cancelled and error flags, and the loop ends when running is
 * cleared by stopRecording, cancel, a processor's needExit or a read failure. On exit it posts a
 * record-stop message and, unless paused, a process-stop message, then swaps in a new Thread so
 * startThread can run this object again to resume.
 */
package com.draratro.recorder.recorder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.draratro.recorder.model.AudioBuffer;
import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.exception.CancelProcessingException;
import com.draratro.recorder.exception.RecordErrorCancelProcessingException;
import com.draratro.recorder.exception.RecorderReadException;
import com.draratro.recorder.listener.OnAudioFrameCapturedListener;
import com.draratro.recorder.processor.DurationAudioProcessor;
import com.draratro.recorder.processor.IAudioProcessor;
import com.draratro.recorder.processor.WavFileProcessor;
import com.draratro.recorder.volume.IVolumeCalculator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

class RecordThread implements Runnable {

    private IAudioRecorder audioRecorder;
    private String outputFilePath;

    private List<OnAudioFrameCapturedListener> frameListeners;
    private IVolumeCalculator volumeCalculator;
    private List<IAudioProcessor> processors;
    private Thread thread;
    /**
     * Bytes of PCM captured so far; on resume it starts at the output file's length, and it drives
     * the reported duration.
     */
    private int payloadSize;
    /**
     * Created only when an output path is given; it receives each chunk after all processors have
     * seen it.
     */
    private WavFileProcessor wavProcessor;
    private AudioProperties recordProperty;
    private Handler handler;
    /**
     * Set by the processor thread when it fails or is cancelled, and read when the process-stop
     * message is built.
     */
    private volatile Throwable error;
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * True only when a DurationAudioProcessor asked to exit; cleared by each startThread.
     */
    private boolean reachedMaxDuration;
    /**
     * Set once run has joined the processor thread; stopRecording, when called after the loop
     * ended, uses it to decide whether a process-stop message is also posted.
     */
    private volatile boolean finished;
    private boolean resuming;
    private volatile boolean cancelled;
    /**
     * Negative reads counted over the whole run, not consecutively.
     */
    private int invalidReadCount;

    public RecordThread(String outputFilePath, IAudioRecorder audioRecorder, AudioProperties properties,
                        List<IAudioProcessor> processors, IVolumeCalculator volumeCalculator, Handler handler) {

        this.recordProperty = properties;
        this.processors = processors;
        this.audioRecorder = audioRecorder;
        this.volumeCalculator = volumeCalculator;
        this.outputFilePath = outputFilePath;
        this.handler = handler;
        // A Java Thread can be started only once, so run replaces this at its end for the next
        // startThread.
        this.thread = new Thread(this);

        // Without an output path no WAV file is written, and getFileSize reports 0.
        if (!TextUtils.isEmpty(this.outputFilePath)) {
            wavProcessor = new WavFileProcessor(this.outputFilePath, recordProperty);
        }
    }

    public void setFrameListeners(List<OnAudioFrameCapturedListener> listeners) {
        this.frameListeners = listeners;
    }

    /**
     * running is set before start so the capture loop's condition already holds on entry.
     */
    public void startThread(boolean isResume) {
        this.resuming = isResume;
        reachedMaxDuration = false;
        running = true;
        thread.start();
    }

    /**
     * paused is written before running is cleared because run reads it on exit to choose the
     * messages. If the loop has already stopped on its own, the record-stop message is posted here
     * directly, and the process-stop one only if the run has finished.
     */
    public void stopRecording(boolean isPause) {
        this.paused = isPause;
        if (!running) {
            sendRecordStopMessage(false, null);
            if (finished) {
                sendProcessStopMessage(null);
            }
        } else {
            running = false;
        }
    }

    /**
     * The handler reads these values under the IWrapAudioRecorder keys; the failure, if any,
     * travels as message.obj.
     */
    private void sendRecordStopMessage(boolean isPause, Throwable error) {

        Message message = Message.obtain();
        message.what = IWrapAudioRecorder.MESSAGE_RECORD_STOP;
        Bundle messageBundle = new Bundle();
        messageBundle.putLong(IWrapAudioRecorder.KEY_DURATION, computeDurationMillis());
        messageBundle.putLong(IWrapAudioRecorder.KEY_FILE_SIZE, getFileSize());
        messageBundle.putString(IWrapAudioRecorder.KEY_FILEPATH, outputFilePath);
        messageBundle.putBoolean(IWrapAudioRecorder.KEY_IS_PAUSE, isPause);
        messageBundle.putBoolean(IWrapAudioRecorder.KEY_IS_REACH_MAX_DURATION, reachedMaxDuration);
        message.setData(messageBundle);
        message.obj = error;
        handler.sendMessage(message);
    }

    /**
     * A non-null argument only selects the form: after a capture failure the processor thread's
     * recorded error is wrapped in RecordErrorCancelProcessingException, otherwise that error is
     * sent as is, which is null after a clean finish.
     */
    private void sendProcessStopMessage(Throwable error) {

        Message message = Message.obtain();
        message.what = IWrapAudioRecorder.MESSAGE_PROCESS_STOP;

        if (error != null) {
            message.obj = new RecordErrorCancelProcessingException(this.error);
        } else {
            message.obj = this.error;
        }

        handler.sendMessage(message);
    }

    /**
     * Ends the capture loop and makes the processor thread drop out at its next cancellation
     * check; run's own exit path still posts the stop messages.
     */
    public void cancel() {
        Log.d("RecorderThread", "cancel");
        running = false;
        cancelled = true;
    }

    public boolean isRecording() {
        return running;
    }

    @Override
    public void run() {

        finished = false;
        invalidReadCount = 0;

        // On resume, counting continues from the existing file's size, so duration and the
        // processors' payload size include the earlier part.
        if (resuming) {
            Log.d("RecorderThread", "run isResume, outputFilePath: " + outputFilePath);
            payloadSize = (int) getFileSize();
        } else {
            payloadSize = 0;
        }

        ProcessorThread processorThread = null;

        try {
            // One buffer is reused for every read, and the processor thread gets copies.
            byte[] audioData = new byte[audioRecorder.getBufferSize()];

            // The consumer is started before the recorder so it is already waiting on the queue;
            // processors are started on that thread.
            processorThread = new ProcessorThread();
            Log.d("RecorderThread", "start processorThread");
            processorThread.start();

            audioRecorder.startRecording();

            if (wavProcessor != null) {
                wavProcessor.setPayloadSize(payloadSize);
                wavProcessor.start(resuming);
            }

            while (running) {

                int result = audioRecorder.read(audioData, audioRecorder.getBufferSize());

                Log.d("RecorderThread", "read buffer, result: " + result);

                // A read of 0 is ignored and the loop simply reads again.
                if (result > 0) {

                    payloadSize += result;

                    if (volumeCalculator != null) {
                        double volume = volumeCalculator.onAudioChunk(audioData, 0, result);
                        handler.sendMessage(handler.obtainMessage(IWrapAudioRecorder.MESSAGE_VOLUME, volume));
                    }

                    dispatchFrames(audioData, result);

                    processorThread.enqueueAudioData(audioData, result);

                } else if (result < 0) {

                    // Counts 0 to 5 are tolerated, so the seventh negative read of the run throws.
                    // With FileAudioRecorder, which returns -1 at end of file, reaching the end
                    // stops the session this way.
                    if (invalidReadCount > 5) {

                        Log.d("RecorderThread", "invalid operation count is greater than 5");
                        // paused is cleared so this failure is always followed by a process-stop
                        // message.
                        running = false;
                        paused = false;
                        throw new RecorderReadException(result);
                    }

                    invalidReadCount++;
                }
            }

        } catch (Throwable t) {
            // Any failure is handled like a cancel: cancelled makes stopProcessing interrupt the
            // processor thread, so queued chunks may be dropped, and the throwable goes out with
            // the record-stop message.
            running = false;
            cancelled = true;
            audioRecorder.release();
            Log.d("RecorderThread", "sendRecordStopMessage, isPause: " + paused);
            sendRecordStopMessage(paused, t);
            if (processorThread != null) {
                processorThread.stopProcessing(cancelled);
            }
            finished = true;

            if (!paused) {
                sendProcessStopMessage(t);
            }

            thread = new Thread(this);
            return;
        }

        // Normal exit after running was cleared. The recorder is released first, then
        // stopProcessing waits until the queue is drained and the processors and WAV writer have
        // stopped, so the process-stop message follows all processing; a pause skips that message.
        running = false;
        audioRecorder.release();
        Log.d("RecorderThread", "sendRecordStopMessage, isPause: " + paused);
        sendRecordStopMessage(paused, null);

        processorThread.stopProcessing(cancelled);
        finished = true;

        if (!paused) {
            sendProcessStopMessage(null);
        }

        thread = new Thread(this);
    }

    /**
     * Listeners get the shared read buffer itself, valid for the first result bytes only during
     * the call, since the next read overwrites it.
     */
    private void dispatchFrames(byte[] audioData, int result) {
        if (frameListeners != null && !frameListeners.isEmpty()) {
            for (OnAudioFrameCapturedListener listener : frameListeners) {
                listener.onCaptured(audioData, result);
            }
        }
    }

    /**
     * Bits captured divided by bits per second, in milliseconds; for example, 32000 bytes at
     * 16-bit, 16000 Hz mono gives 32000*8*1000/16/16000/1 = 1000 ms. The double arithmetic keeps
     * payloadSize*8000 from overflowing an int.
     */
    private long computeDurationMillis() {
        return (long) ((payloadSize * 8D * 1000) / recordProperty.bitsPerSample / recordProperty.sampleRate / recordProperty.channels);
    }

    /**
     * File.length gives 0 for a file that does not exist.
     */
    private long getFileSize() {
        if (TextUtils.isEmpty(outputFilePath)) {
            return 0;
        } else {
            return new File(outputFilePath).length();
        }
    }

    /**
     * Checked before each processor call, so a cancel takes effect between processors rather than
     * only between chunks.
     */
    private void throwIfCancelled() {
        if (cancelled) {
            throw new CancelProcessingException();
        }
    }

    /**
     * Consumer side of the session: it takes AudioBuffer copies in arrival order from an unbounded
     * queue and stops at any other object, which stopProcessing supplies as a string marker.
     */
    class ProcessorThread extends Thread {

        private LinkedBlockingQueue<Object> dataQueue;

        public ProcessorThread() {
            dataQueue = new LinkedBlockingQueue<>();
        }

        /**
         * The whole array is copied because the capture loop reuses it; length marks how many
         * bytes are valid. put waits only if the queue is full, and this queue is unbounded.
         */
        public void enqueueAudioData(@NonNull byte[] data, int length) throws InterruptedException {

            AudioBuffer buffer = new AudioBuffer();
            buffer.setData(Arrays.copyOf(data, data.length));
            buffer.setLength(length);

            dataQueue.put(buffer);
            Log.d("RecorderThread", "ProcessorThread process, mProcessorDataQueue size: " + dataQueue.size());
        }

        /**
         * The marker is queued behind pending chunks, so a normal stop drains them, while the
         * interrupt on cancel cuts that short. join makes the capture thread wait until processors
         * and the WAV writer have stopped and been released.
         */
        public void stopProcessing(boolean cancel) {
            Log.d("RecorderThread", "stop processorThread");
            try {
                dataQueue.put("stop");
                if (cancel) {
                    interrupt();
                }
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            super.run();

            try {

                // Processors start here with the payload size the capture thread computed and the
                // resume flag.
                for (IAudioProcessor processor : processors) {
                    throwIfCancelled();
                    processor.setPayloadSize(payloadSize);
                    processor.start(resuming);
                }

                while (true) {

                    Object data = dataQueue.take();

                    if (data != null) {

                        Log.d("RecorderThread", "mProcessorDataQueue size: " + dataQueue.size());

                        if (data instanceof AudioBuffer) {

                            AudioBuffer buffer = (AudioBuffer) data;

                            // Processors see each chunk before the WAV writer does.
                            for (IAudioProcessor processor : processors) {
                                throwIfCancelled();
                                processor.process(buffer.getData(), buffer.getLength());
                            }

                            if (wavProcessor != null) {
                                wavProcessor.process(buffer.getData(), buffer.getLength());
                            }

                            // After each chunk, the first processor asking to exit clears running
                            // so the capture loop stops. The break only leaves this check: the
                            // thread keeps draining the queue until the stop marker arrives.
                            // paused is cleared so the session ends with a process-stop message.
                            for (IAudioProcessor processor : processors) {

                                throwIfCancelled();

                                if (processor.needExit()) {
                                    Log.d("RecorderThread", "need exit, processor: " + processor.getClass().getSimpleName());
                                    if (processor instanceof DurationAudioProcessor) {
                                        reachedMaxDuration = true;
                                    }
                                    running = false;
                                    paused = false;
                                    Log.d("RecorderThread", "audioProcessor exit");
                                    break;
                                }
                            }

                            continue;
                        }
                    }

                    break;
                }

                // Processors and the WAV writer are stopped only after the stop marker; an
                // exception or interrupt skips this and is recorded in error.
                for (IAudioProcessor processor : processors) {
                    throwIfCancelled();
                    processor.stop();
                }

                if (wavProcessor != null) {
                    Log.d("RecorderThread", "wavProcessor stop start");
                    wavProcessor.stop();
                    Log.d("RecorderThread", "wavProcessor stop end");
                }

            } catch (InterruptedException e) {
                // An interrupt comes from a cancel, so it is recorded as a cancellation.
                error = new CancelProcessingException(e);
            } catch (Throwable t) {
                error = t;
            } finally {
                // The WAV writer is released whether processing ended normally or not.
                running = false;
                if (wavProcessor != null) {
                    wavProcessor.release();
                }
            }
        }
    }

}
