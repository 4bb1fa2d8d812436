/*
 * Runs IIDTester.main end to end on files in a JUnit temporary directory, captures what it prints
 * to System.out, and parses the JSON it writes to the output path with Gson. The tests check the
 * printed verdict, the rank, ti and statistics fields, and the usage text shown when arguments or
 * the input file are missing.
 */
package com.solvirix.iidtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class IIDTesterTest {

	@TempDir
	Path dir;

	/**
	 * Swaps System.out for an in-memory stream and restores it in finally, even if main throws;
	 * the captured text is read only after the restore.
	 */
	private static String runMain(String... args) {
		PrintStream original = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			IIDTester.main(args);
		} finally {
			System.setOut(original);
		}
		return captured.toString();
	}

	private static List<Integer> statistics(JsonObject results) {
		List<Integer> statistics = new ArrayList<>();
		for (JsonElement e : results.getAsJsonArray("statistics")) {
			statistics.add(e.getAsInt());
		}
		return statistics;
	}

	@Test
	void identicalBytesPassAndEveryStatisticEqualsTi() throws Exception {
		Path in = dir.resolve("same.bin");
		Path out = dir.resolve("results.json");
		Files.write(in, "A".repeat(1000).getBytes());

		String printed = runMain(in.toString(), out.toString());

		assertTrue(printed.contains("*** PASSED permutation test."), printed);
		JsonObject results = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
		assertTrue(results.get("rank").getAsInt() >= 100);
		int ti = results.get("ti").getAsInt();
		List<Integer> statistics = statistics(results);
		assertTrue(statistics.size() >= 100);
		// With 1000 equal bytes, every permutation yields the same data, so every statistic must
		// equal ti.
		statistics.forEach(T -> assertEquals(ti, T));
	}

	@Test
	void orderedAlphabetTotallyFailsAfterEveryPermutation() throws Exception {
		Path in = dir.resolve("abc.bin");
		Path out = dir.resolve("results.json");
		Files.write(in, CompressorThreadTest.SAMPLE);

		String printed = runMain(in.toString(), out.toString());

		assertTrue(printed.contains("Totally FAILED permutation test."), printed);
		JsonObject results = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
		assertEquals(0, results.get("rank").getAsInt());
		int cores = Runtime.getRuntime().availableProcessors();
		// Expected thread count is one fewer than the cores, but at least one.
		int threads = cores > 1 ? cores - 1 : 1;
		List<Integer> statistics = statistics(results);
		// Example: 4 cores give 3 threads, so (10000/3 + 3) * 3 = (3333 + 3) * 3 = 10008
		// statistics.
		assertEquals((10000 / threads + threads) * threads, statistics.size());
		// Statistics must come out in ascending order.
		for (int i = 1; i < statistics.size(); i++) {
			assertTrue(statistics.get(i - 1) <= statistics.get(i));
		}
	}

	@Test
	void usageIsShownForMissingArgumentsAndMissingFile() {
		String printed = runMain();
		assertTrue(printed.contains("ArrayIndexOutOfBoundsException"), printed);
		assertTrue(printed.contains("Usage is: java -jar \"iid-tester.jar\""), printed);

		Path out = dir.resolve("results.json");
		printed = runMain(dir.resolve("missing.bin").toString(), out.toString());
		assertTrue(printed.contains("NoSuchFileException"), printed);
		assertTrue(printed.contains("Usage is: java -jar \"iid-tester.jar\""), printed);
		// No results file may be written when the input cannot be read.
		assertFalse(Files.exists(out));
	}
}
