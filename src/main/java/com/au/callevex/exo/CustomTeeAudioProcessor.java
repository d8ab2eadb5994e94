package com.au.callevex.exo;

import com.google.android.exoplayer2.audio.AudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An {@link AudioProcessor} that passes its input through unchanged and copies it to an {@link AudioBufferSink}.
 */
public final class CustomTeeAudioProcessor implements AudioProcessor {

    /**
     * A sink for buffers of audio data.
     */
    public interface AudioBufferSink {

        /**
         * See {@link AudioProcessor#flush()}.
         *
         * @param sampleRateHz The sample rate of audio in the next data passed to {@link
         *                     #handleBuffer(ByteBuffer)}.
         * @param channelCount The number of channels in the next data passed to {@link
         *                     #handleBuffer(ByteBuffer)}.
         * @param encoding     The encoding of the next data passed to {@link #handleBuffer(ByteBuffer)}.
         */
        void flush(int sampleRateHz, int channelCount, int encoding);

        /**
         * Called with a buffer of input data prior to a {@link AudioProcessor}'s application of the data.
         */
        void handleBuffer(ByteBuffer buffer);
    }

    private final AudioBufferSink sink;

    private boolean active;
    private int channelCount;
    private int sampleRate;
    private int encoding;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    private boolean inputEnded;

    /**
     * Creates a new instance that forwards data to the audio buffer sink.
     *
     * @param sink An {@link AudioBufferSink} to which audio data will be forwarded.
     */
    public CustomTeeAudioProcessor(AudioBufferSink sink) {
        this.sink = com.google.android.exoplayer2.util.Assertions.checkNotNull(sink);
        inputBuffer = EMPTY_BUFFER;
        outputBuffer = EMPTY_BUFFER;
        channelCount = -1;
        sampleRate = -1;
    }

    /**
     * The format passes through unchanged. Returns true only on the first call ever, because
     * active is never cleared, not even by reset.
     */
    @Override
    public boolean configure(int sampleRateHz, int channelCount, int encoding)
            throws UnhandledFormatException {
        this.sampleRate = sampleRateHz;
        this.channelCount = channelCount;
        this.encoding = encoding;
        boolean wasActive = active;
        active = true;
        return !wasActive;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public int getOutputChannelCount() {
        return channelCount;
    }

    @Override
    public int getOutputEncoding() {
        return encoding;
    }

    @Override
    public int getOutputSampleRateHz() {
        return sampleRate;
    }

    /**
     * The sink gets a read-only view with its own position, so it sees the same bytes before put
     * consumes the input. The copy buffer only grows, and it is reused when big enough.
     */
    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining == 0) {
            return;
        }
        this.sink.handleBuffer(inputBuffer.asReadOnlyBuffer());
        if (this.inputBuffer.capacity() < remaining) {
            this.inputBuffer = ByteBuffer.allocateDirect(remaining).order(ByteOrder.nativeOrder());
        } else {
            ((Buffer) this.inputBuffer).clear();
        }
        this.inputBuffer.put(inputBuffer);
        ((Buffer) this.inputBuffer).flip();
        // Output shares the copy buffer, so it must be drained before the next queueInput
        // overwrites it.
        outputBuffer = this.inputBuffer;
    }

    @Override
    public void queueEndOfStream() {
        inputEnded = true;
    }

    @Override
    public ByteBuffer getOutput() {
        // Each chunk is handed out once; later calls return EMPTY_BUFFER.
        ByteBuffer outputBuffer = this.outputBuffer;
        this.outputBuffer = EMPTY_BUFFER;
        return outputBuffer;
    }

    @Override
    public boolean isEnded() {
        // Ended once end of stream is queued and the last copied chunk has been fully read.
        return inputEnded && (inputBuffer == EMPTY_BUFFER || inputBuffer.position() == inputBuffer.limit());
    }

    @Override
    public void flush() {
        // The sink is told the current format; the copy buffer is kept for reuse.
        outputBuffer = EMPTY_BUFFER;
        inputEnded = false;
        sink.flush(sampleRate, channelCount, encoding);
    }

    @Override
    public void reset() {
        flush();
        inputBuffer = EMPTY_BUFFER;
        sampleRate = -1;
        channelCount = -1;
        encoding = -1;
    }
}
