/*
 * Computes a radix-2 FFT of a fixed power-of-two size in place, on separate real and imaginary
 * arrays. The constructor precomputes the forward twiddle factors. transform first reorders the
 * input into bit-reversed order, then runs log2(size) butterfly passes, and does not scale the
 * output.
 */
package com.au.callevex.fft;

public class FFT {
	int size;
	int levels;

	double[] cosTable;
	double[] sinTable;
	/**
	 * Blackman window coefficients over size points.
	 */
	double[] window;

	public FFT(int size) {
		this.size = size;
		// A size of 1024 gives 10 levels. A size such as 1000 gives 9, and since 1 << 9 is 512, it
		// fails the check below.
		this.levels = (int) (Math.log((double) size) / Math.log(2D));

		if (size != (1 << levels)) {
			throw new RuntimeException("FFT length must be power of 2");
		}

		cosTable = new double[size / 2];
		sinTable = new double[size / 2];

		for (int i = 0; i < (size / 2); ++i) {
			// Entry k holds e^(-2πik/size), split into its cosine and sine parts.
			cosTable[i] = Math.cos(-2D * Math.PI * i / size);
			sinTable[i] = Math.sin(-2D * Math.PI * i / size);
		}

		makeWindow();
	}

	protected void makeWindow() {
		window = new double[size];
		for (int i = 0; i < window.length; ++i) {
			window[i] = 0.42 - 0.5 * Math.cos(2D * Math.PI * i / (size - 1)) + 0.08 * Math.cos(4D * Math.PI * i / (size - 1));
		}
	}

	public void transform(double[] re, double[] im) {
		int num = 0;
		// num tracks the bit-reversed value of i. A swap happens only when i < num, so each pair
		// is exchanged once.
		for (int i = 1; i < (size - 1); i++) {
			int k = size / 2;
			while (num >= k) {
				num -= k;
				k /= 2;
			}
			num += k;
			if (i < num) {
				double t = re[i];
				re[i] = re[num];
				re[num] = t;
				t = im[i];
				im[i] = im[num];
				im[num] = t;
			}
		}

		int n = 1;
		for (int level = 0; level < levels; ++level) {
			int m = n;
			n *= 2;

			int idx = 0;
			for (int j = 0; j < m; ++j) {
				double cos = cosTable[idx];
				double sin = sinTable[idx];
				// The index steps by size/n, so twiddle j at this level is e^(-2πij/n).
				idx += 1 << ((levels - level) - 1);
				for (int i = j; i < size; i += n) {
					num = i + m;
					double tr = re[num] * cos - im[num] * sin;
					double ti = re[num] * sin + im[num] * cos;
					re[num] = re[i] - tr;
					im[num] = im[i] - ti;
					re[i] += tr;
					im[i] += ti;
				}
			}
		}
	}
}
