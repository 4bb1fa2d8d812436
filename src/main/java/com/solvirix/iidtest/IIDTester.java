/*
 * Measures how compressible a file's bytes are compared with random shuffles of the same bytes.
 * The sample is compressed by four compressors into one buffer to get the baseline size Ti. Then
 * cores minus one CompressorThread workers, each seeded from SecureRandom, shuffle and compress
 * copies in the background. Every 10 seconds the main thread merges the workers' sizes and counts
 * how many are no larger than Ti; polling ends when no worker is running or that count reaches
 * ALPHA. The workers are then told to stop, a pass or fail verdict is printed, and the sorted
 * sizes are saved as JSON and charted.
 */
package com.solvirix.iidtest;

import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

/*
This program will measure the compressibility of some data found in a file.
The combined compressed size of the unpermuted sample is compared against the compressed sizes
of many random permutations of the same sample. The rank is the number of permutations whose
compressed size is no larger than that of the unpermuted sample.
 */
public class IIDTester {

	/**
	 * Rank at or above which the test passes; reaching it also ends polling early.
	 */
	private final int ALPHA;
	private final int NO_THREADS;
	/**
	 * Permutations per worker, 10000 / NO_THREADS + NO_THREADS: with 8 cores, 7 threads each run
	 * 1428 + 7 = 1435, giving 10045 in all.
	 */
	private final int NO_CYCLES;
	private final Set<CompressorThread> allCompressors;
	private final int cores = Runtime.getRuntime().availableProcessors();

	public static void main(String args[]) {

		try {
			// A missing argument throws here and is reported by showUsage.
			String inFile = args[0];
			String outFile = args[1];

			System.out.println("Starting IID test...");
			IIDTester t = new IIDTester();
			t.test(inFile, outFile);
		} catch (Exception ex) {
			IIDTester.showUsage(ex);
		}
	}

	private static void showUsage(Exception ex) {
		System.out.println("We have a problem...");
		System.out.println(ex);
		System.out.println("\n\nUsage is: java -jar \"iid-tester.jar\"   infile  outfile");
		System.out.println("    infile:    The file of data samples for IID testing.");
		System.out.println("    outfile:   The name of the file holding the \n               test results for display.");
		System.out.println("For example:- ");
		System.out.println("java -jar \"iid-tester.jar\"  /tmp/test_sample   /tmp/results.json  ");
		System.out.println("Then display results from file 'results.json' with our java-iid-display.py program.");
		System.out.println("\nEnsure that you read the README.TXT file adjacent to the \nthe \"lib\" folder when installing this program. It \ncontains instructions for dealing with all necessary \nlibrary files.");
		System.out.println("");
		System.out.println("");
	}

	public IIDTester() {

//If server.cores >1 then we can have cores -1.
		if (cores > 1) {
			this.NO_THREADS = cores - 1;
		} else {
			this.NO_THREADS = 1;
		}
		allCompressors = new HashSet<>();
		//About 10,000 permutations in total, split across the threads.
		this.NO_CYCLES = 10000 / NO_THREADS + NO_THREADS;
		this.ALPHA = 100;//Rank needed to pass the test (1% of 10,000 permutations)
	}

	private void test(String inFile, String outFile) throws Exception {
		byte[] sample = Files.readAllBytes(Paths.get(inFile));

		// Four compressed copies share this buffer, hence room for about 4.3 times the sample; the
		// buffer still grows if that is exceeded.
		int bufferSize = (int) (sample.length * 4.3); //Initial capacity for the combined compressor output
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
		
		//use all compressors for original sample
		try (BZip2CompressorOutputStream bzOut = new BZip2CompressorOutputStream(bos);
				GzipCompressorOutputStream gzOut = new GzipCompressorOutputStream(bos);
				XZCompressorOutputStream xzOut = new XZCompressorOutputStream(bos);
				LZMACompressorOutputStream lzOut = new LZMACompressorOutputStream(bos);) {

			bzOut.write(sample);
			gzOut.write(sample);
			xzOut.write(sample);
			lzOut.write(sample);

		}
		// Measured after the try block has closed the streams, so every compressor has written its
		// final bytes; workers measure each permutation the same way, which keeps T and Ti
		// comparable.
		int Ti = bos.toByteArray().length;
		System.out.println("Baseline: " + Ti);
		
		// Gives each worker its own seed so the workers shuffle along different random sequences.
		Random mtSeeder = new SecureRandom();

		//Fire off a reasonable number of permutation threads.
		for (int i = 0; i < this.NO_THREADS; i++) {
			CompressorThread ct = new CompressorThread(this.NO_CYCLES, sample, Ti, mtSeeder.nextLong());//total permutation tests split across the worker threads
			ct.start();
			this.allCompressors.add(ct);
		}
		int rank = 0;
		LocalDateTime then = LocalDateTime.now();
		List<Integer> statistics;
		do {
			//Still some jobs (permutation threads) running?
			TimeUnit.SECONDS.sleep(10);
			statistics = this.getStatistics();
			rank = this.calculateRank(statistics, Ti);
			System.out.println("CURRENT RANK = " + rank);
			int completedPermutations = statistics.size();
			// Waits for more than 10 finished permutations so the rate estimate has a nonzero
			// divisor.
			if (completedPermutations > 10) {
				LocalDateTime expectedCompletionDate = this.expectedCompletionDate(then, completedPermutations);
				long remainingRunningTime = this.remainingRunningTime(expectedCompletionDate);
				System.out.println("Remaining running time to full completion = " + remainingRunningTime + "s");
				System.out.println("Estimated full completion date/time = " + expectedCompletionDate);
			}
		} while (this.stillRunning() & rank < this.ALPHA);
		//Let Threads  know they are free to die.
		allCompressors.forEach((ct) -> {
			// Each worker finishes its current permutation before stopping; those last sizes are
			// not in the reported list, which is the last poll's snapshot.
			ct.die();
		});
		//Print report
		System.out.println("\n----------------------------------");
		// Zero means every shuffled copy compressed to a larger size than the original sample.
		if (rank == 0) {
			System.out.println("Ranked as < 1/10,000");
			System.out.println("Totally FAILED permutation test.");
		} else {
			System.out.println("Ranked as > " + rank + "/10,000");

			if (rank >= this.ALPHA) {
				System.out.println("*** PASSED permutation test. There is no evidence that the data is not IID ***");
				System.out.println("Based on " + statistics.size() + " permutations.");
			} else {
				System.out.println("FAILED permutation test.");
			}
		}
		//Save the results to a file
		Collections.sort(statistics);
		// statistics was sorted ascending just above, so the JSON array and the chart run from
		// smallest to largest size.
		try (JsonWriter writer = new JsonWriter(new FileWriter(outFile));) {
			writer.beginObject();
			writer.name("rank").value(rank);
			writer.name("ti").value(Ti);
			writer.name("statistics");
			writer.beginArray();
			for (int T : statistics) {
				writer.value(T);
			}
			writer.endArray();
			writer.endObject();
		}
		System.out.println("Test results in file: " + outFile);
		System.out.println("\n----------------------------------");
		//Show the results chart
		LineChart_AWT.plot(statistics, Ti);
	}

	/**
	 * Each worker returns a copy taken under its own lock, so the merged list is a snapshot that
	 * later additions leave unchanged.
	 */
	private List<Integer> getStatistics() {
		List<Integer> statistics = new ArrayList<>();
		this.allCompressors.forEach((ct) -> {
			statistics.addAll(ct.getStatistics());
		});
		return statistics;
	}

	/**
	 * Counts sizes no larger than Ti; with Ti = 5000 and sizes 4990, 5000 and 5010 the rank is 2.
	 */
	private int calculateRank(List<Integer> statistics, int Ti) {
		return statistics.stream()
				.filter(T -> (Ti >= T))
				.map(_item -> 1)
				.reduce(0, Integer::sum);
	}

	/**
	 * True while at least one worker has not finished its permutation loop.
	 */
	private boolean stillRunning() {
		boolean runStatus = false;
		for (CompressorThread ct : this.allCompressors) {
			if (ct.isRunning()) {
				runStatus = true;
			}
		}
		return runStatus;
	}

	/**
	 * Seconds per permutation, with elapsed time truncated to whole seconds; 100 s for 200
	 * permutations gives 0.5.
	 */
	private float permutationRate(LocalDateTime then, int completedPermutations) {
		LocalDateTime now = LocalDateTime.now();
		long elapsedTime = ChronoUnit.SECONDS.between(then, now);
		return (float) elapsedTime / completedPermutations;
	}

	/**
	 * Negative once the estimated time has passed.
	 */
	private long remainingRunningTime(LocalDateTime future) {
		LocalDateTime now = LocalDateTime.now();
		return ChronoUnit.SECONDS.between(now, future);
	}

	/**
	 * Scales the rate to all planned permutations and adds the result to the start time; at 0.5 s
	 * each and 10045 permutations, completion falls about 5022 s after then.
	 */
	private LocalDateTime expectedCompletionDate(LocalDateTime then, int completedPermutations) {
		float permutationRate = this.permutationRate(then, completedPermutations);
		float expectedOverallDuration = (this.NO_CYCLES * this.NO_THREADS) * permutationRate;
		return then.plusSeconds((long) expectedOverallDuration);
	}
}
