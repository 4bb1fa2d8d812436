package com.solvirix.iidtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.random.RandomGenerator;

/**
 * Iterative Permutation Test
 *
 * A class to perform permutations of data and measure their compressability. The class implements the Runnable interface and is intended to
 * execute in its own thread.
 *
 * To use, instantiate the object, set it running and monitor its statistics collection with the access methods.
 *
 * Each permutation of the sample is compressed with four different compression algorithms and the
 * combined compressed size is recorded as the test statistic for that permutation.
 */
public class CompressorThread implements Runnable {
	//Localised variables
	private Thread t;
	/**
	 * Read-only after construction. Every permutation starts from the sample in its original
	 * order.
	 */
	private final int noPermutations;
	private final byte[] originalSample;
	/**
	 * Guarded by this object's lock. The worker appends while other threads read through
	 * getStatistics().
	 */
	private final List<Integer> statistics;
	//runningStatus is used to provide an external view of the state of the CompressorThread. In particular it lets the
	//viewer know that the CompressorThread has all its data.
	private volatile boolean runningStatus; //This variable can be used by multiple threads
	//Once the die() method is called the permutation loop ends before starting its next permutation.
	private volatile boolean shouldIDie = false;
	private final long rgenSeed;
	private final int Ti;//The unpermuted sample's compressed size -- used as the baseline for all other compressed-permutation tests.

	/**
	 * The sample array is stored as given and only ever read. run() shuffles a fresh copy each
	 * time, so several threads can share one array.
	 */
	public CompressorThread(int noPermutations, byte[] originalSample, int Ti, long rgenSeed) {
		this.originalSample = originalSample;
		this.noPermutations = noPermutations;
		this.statistics = new ArrayList<>();
		this.runningStatus = true;
		this.rgenSeed = rgenSeed;
		this.Ti = Ti;
	}

	@Override
	public void run() {
		System.out.println("Compressor " + Thread.currentThread().getName() + " started.");
		// Capacity only; the stream grows if needed. A 1000-byte sample starts at 4300 bytes.
		int bufferSize = (int) (originalSample.length * 4.3); //Initial capacity for the combined compressor output
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
		// The same seed gives the same sequence of permutations.
		RandomGenerator rg = new MersenneTwister(this.rgenSeed);
		//Warm up the Mersenne Twister by discarding its first outputs.
		for (int i = 0; i < 100000; i++) {
			rg.nextInt();
		}//-----

		// The stop flag is checked only here. A permutation already in progress completes and its
		// statistic is still recorded.
		for (int p = 0; p < noPermutations && !shouldIDie; p++) {
			//Per sample loop -------------------------------------
			//We have to do this for each permutation of sample bytes.
			byte[] pSample = Arrays.copyOf(originalSample, originalSample.length); //Copies each time we go round the loop
			// Index 0 is skipped because by then it can only swap with itself. An empty or
			// one-byte sample is left as is.
			for (int i = pSample.length - 1; i > 0; i--) {
				// NB: The range of nextInt is [0,n) so there's a plus 1!!
				// Also, we Shuffle from the TOP of the deck. else we get an unfair weighting
				//toward larger unmoved values once the shuffling is over. We have to pick
				//random values from values that are *yet to be permuted*. 
				int randomPosition = rg.nextInt(i + 1); //nextInt is exclusive of the top value. 
				byte temp = pSample[i];// can't overwrite this until the end.
				pSample[i] = pSample[randomPosition];
				pSample[randomPosition] = temp;
			}
			//Permutation done---------------
			//All four compressors write into the same buffer, so the statistic is their combined output size.
			bos.reset();//This clears the previous compression results.
			try (BZip2CompressorOutputStream bzOut = new BZip2CompressorOutputStream(bos);
					GzipCompressorOutputStream gzOut = new GzipCompressorOutputStream(bos);
					XZCompressorOutputStream xzOut = new XZCompressorOutputStream(bos);
					LZMACompressorOutputStream lzOut = new LZMACompressorOutputStream(bos);) {

				bzOut.write(pSample);
				gzOut.write(pSample);
				xzOut.write(pSample);
				lzOut.write(pSample);
			} catch (IOException ex) {
				// After a failure the loop carries on, and whatever reached the buffer is still
				// recorded as T.
				System.out.println(ex);
			}
			// Measured after the try block has closed all four streams, so their trailing output
			// is counted.
			int T = bos.toByteArray().length;
			synchronized (this) {
				this.statistics.add(T);
			}
			System.out.print("Compressor " + Thread.currentThread().getName() + " Permutation " + (p + 1));
			// Example: T = 5000 and Ti = 4000 print 1.25. A Ti of 0 gives Infinity or NaN rather
			// than an exception.
			System.out.println(", Normalised statistic = " + ((double) T / Ti));
		}
		// Also reached after die(), so isRunning() turns false whether the loop finished or was
		// stopped.
		this.runningStatus = false;
	}

	public void start() {
		//Instantiate and run the compressor in its own thread.
		System.out.println("Starting a compressor thread...");
		// Repeated calls never start a second worker.
		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	/**
	 * Returns a copy, so the caller can iterate while the worker keeps adding.
	 */
	public synchronized List<Integer> getStatistics() {
		return new ArrayList<>(statistics);
	}
	//If false, the permutations have all been done. It is safe to call getStatistics().

	public boolean isRunning() {
		return this.runningStatus;
	}

	public void die() {
		// Does not interrupt the worker. It stops before its next permutation.
		this.shouldIDie = true;
	}
}
