/*
 * Turns 16-bit PCM buffers into 120 log-spaced band levels for registered listeners. setPcmConfig
 * must run first, because it sets the channel count, bin width, per-bin A-weighting and band edges
 * that processPcm reads. processPcm, throttled to one frame per 110 ms, windows and normalizes up
 * to 1024 samples and runs the FFT. It then converts each bin to weighted dB and keeps each band's
 * peak. Finally a delayed handler task copies the band values and passes them to every listener.
 */
package com.au.callevex.fft;

import android.os.Handler;

import cn.uc.android.library.log.Logger2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class FFTFilter {
	private class Band {
		public final double lowFrequency;
		public final double highFrequency;

		public Band(double lowFrequency, double highFrequency) {
			this.lowFrequency = lowFrequency;
			this.highFrequency = highFrequency;
		}
	}

	private Handler handler;
	private FFT audioFFT;

	private double[] audioSamples;
	private double[] imagSamples;
	private double[] spectrumDb;
	private double[] referenceCurve;
	private Band[] bands;
	private double[] bandValues;
	private double[] outputValues;

	private int sampleRate;
	private int channelCount;
	private double binWidth;

	/**
	 * Band limits in Hz. A change takes effect only when createBands next runs, which happens when
	 * setPcmConfig sees a new rate or channel count.
	 */
	private double minFrequency = 100D;
	private double maxFrequency = 22050D;
	private long lastUpdateTime;

	private List<FFTUpdateListener> listeners;

	public interface FFTUpdateListener {
		void onFFTUpdated(double[] values);
	}

	public FFTFilter(Handler handler) {
		this.handler = handler;
		this.listeners = new ArrayList<FFTFilter.FFTUpdateListener>();
		this.audioFFT = new FFT(1024);
		this.audioSamples = new double[1024];
		this.imagSamples = new double[1024];
		this.spectrumDb = new double[this.audioSamples.length / 2];
		this.referenceCurve = new double[this.spectrumDb.length];
		this.bands = new Band[120];
		this.bandValues = new double[120];
		this.outputValues = new double[120];
	}

	public void setPcmConfig(int sampleRate, int channelCount) {
		Logger2.log("FFTFilter", "PCM conifg: sampleRate=" + sampleRate + ", channelCount=" + channelCount);

		if (this.sampleRate != sampleRate || this.channelCount != channelCount) {
			// Reset stuff
			this.sampleRate = sampleRate;
			this.channelCount = channelCount;
			// Integer division, widened to double afterwards
			this.binWidth = this.sampleRate / this.audioSamples.length;
			// With binWidth 43 (44100 Hz), bin i is weighted at 43i+1 Hz. The +1 keeps bin 0 off 0
			// Hz, where the curve is zero and its dB value would be negative infinity.
			for (int i = 0; i < this.referenceCurve.length; ++i) {
				this.referenceCurve[i] = aWeighting(this.binWidth * i + 1);
			}

			// Recreate frequency bands
			createBands(this.sampleRate, this.channelCount);
		}
	}

	public void processPcm(ByteBuffer pcmData) {
		if (listeners.isEmpty()) {
			return;
		}

		long now = System.currentTimeMillis();
		// Frames that arrive within 110 ms of the last accepted one are dropped before any work is
		// done.
		if (now - lastUpdateTime < 110) {
			return;
		}
		lastUpdateTime = now;

		// order() also sets pcmData's own byte order. The view starts at pcmData's position, and
		// get(i) indexes from there.
		ShortBuffer samples = pcmData.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// Counts frames, not shorts: 4096 stereo shorts give 2048 frames, capped at 1024.
		int nSamples = Math.min(samples.limit() / this.channelCount, 1024);

		if (channelCount == 2) {
			// Stereo
			for (int i = 0; i < nSamples; ++i) {
				int left = samples.get(i * 2);
				int right = samples.get(i * 2 + 1);
				// The integer average truncates toward zero, so left 3 and right -2 give 0.
				int avg = (left + right) / 2;

				double hann = hannWindow(i, nSamples);
				// Dividing negatives by 32768 and positives by 32767 maps the full 16-bit range
				// onto -1..1.
				this.audioSamples[i] = (avg * hann) / (avg < 0 ? 0x8000 : 0x7FFF);
				this.imagSamples[i] = 0D;
			}
		} else {
			// Mono
			for (int i = 0; i < nSamples; ++i) {
				double hann = hannWindow(i, nSamples);
				this.audioSamples[i] = (samples.get(i) * hann) / (samples.get(i) < 0 ? 0x8000 : 0x7FFF);
				this.imagSamples[i] = 0D;
			}
		}

		// Pad rest with zeros
		for (int i = nSamples; i < 1024; ++i) {
			this.audioSamples[i] = 0D;
			this.imagSamples[i] = 0D;
		}

		// Get FFT
		this.audioFFT.transform(this.audioSamples, this.imagSamples);

		// Convert to dB
		for (int i = 0; i < this.spectrumDb.length; ++i) {
			double re = this.audioSamples[i];
			double im = this.imagSamples[i];
			double magnitude = Math.sqrt(re * re + im * im);
			// Weighted dB scaled by 1/40. A zero magnitude gives negative infinity, which
			// computeBandValues clamps to 0.
			this.spectrumDb[i] = (toDecibels(magnitude) + toDecibels(referenceCurve[i])) / 40D;
		}

		// Band values are filled here, but listeners receive them from a task posted on the
		// handler 100 ms later, which copies bandValues at the moment it runs.
		computeBandValues();

		// Dispatch through the handler
		handler.postDelayed(() -> notifyListeners(), 100);
	}

	private void notifyListeners() {
		if (this.outputValues == null) {
			this.outputValues = new double[this.bandValues.length];
		}
		// All listeners receive the same outputValues array, and the next notification overwrites
		// it.
		System.arraycopy(this.bandValues, 0, this.outputValues, 0, this.outputValues.length);

		for (FFTUpdateListener listener : this.listeners) {
			listener.onFFTUpdated(outputValues);
		}
	}

	private void createBands(int sampleRate, int channelCount) {
		// Edges grow by a constant ratio. For 44100 Hz, nyquist 22050 and base 100 give delta =
		// 220.5^(1/120), about 1.046, so band 0 spans 100 to about 104.6 Hz.
		double nyquist = Math.min(maxFrequency, sampleRate / 2D);
		double stepCount = bands.length;
		double base = minFrequency;
		double delta = Math.pow(2D, Math.log10(nyquist / base) / Math.log10(2D) / stepCount);

		double last = base;
		for (int i = 0; i < bands.length; ++i) {
			// The last band ends exactly at nyquist rather than at the accumulated product of
			// delta steps.
			if (i == bands.length - 1) {
				base = nyquist;
			} else {
				base = last * delta;
			}
			this.bands[i] = new Band(last, base);
			last = base;
		}
	}

	private void computeBandValues() {
		for (int i = 0; i < bands.length; ++i) {
			Band b = bands[i];
			// A band covers bins from floor(low/binWidth) up to, but not including,
			// floor(high/binWidth), capped at 512. Narrow low bands can be empty: 100 to 104.6 Hz
			// with 43 Hz bins gives bins 2 to 2, so that band reads 0.
			int fb = (int) (b.lowFrequency / binWidth);
			int fe = Math.min((int) (b.highFrequency / binWidth), spectrumDb.length);
			double v = 0;
			for (int f = fb; f < fe; ++f) {
				v = Math.max(v, spectrumDb[f]);
			}
			// Peaks below 0, including empty bands and negative infinity, are reported as 0.
			bandValues[i] = Math.max(v, 0D);
		}
	}

	private double toDecibels(double magnitude) {
		return 20D * Math.log10(magnitude);
	}

	/**
	 * Returns the linear A-weighting gain for a frequency in Hz; toDecibels of it gives the
	 * weighting in dB.
	 */
	private double aWeighting(double frequency) {
		double f2 = frequency * frequency;
		double top = 148693636.0D * f2 * f2;
		double bottom = (f2 + 424.36D) * Math.sqrt((f2 + 11599.29D) * (f2 + 544496.41D)) * (f2 + 148693636.0D);
		return top / bottom;
	}

	private double hannWindow(int n, int length) {
		// The weight is 0 at n=0 and n=length-1, and peaks at 1 in the middle.
		return 0.5D * (1D - Math.cos(2D * Math.PI * n / (length - 1)));
	}

	public void addListener(FFTUpdateListener listener) {
		// Registrations that are equal by equals are ignored. With no listeners, processPcm does
		// no work.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(FFTUpdateListener listener) {
		listeners.remove(listener);
	}

	public void setMinFrequency(double f) {
		minFrequency = f;
	}

	public void setMaxFrequency(double f) {
		maxFrequency = f;
	}
}
