/*
 * Tests CompressorThread by starting it, polling isRunning every 20 ms until it ends, and checking
 * getStatistics: one statistic per permutation, an early stop through die, and equal results for
 * equal seeds.
 */
package com.solvirix.iidtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(120)
public class CompressorThreadTest {

	static final byte[] SAMPLE = "abcdefghijklmnopqrstuvwxyz".repeat(40).substring(0, 1000).getBytes();

	private static void awaitEnd(CompressorThread ct) throws InterruptedException {
		while (ct.isRunning()) {
			Thread.sleep(20);
		}
	}

	@Test
	void runsEachPermutationOnceAndStops() throws Exception {
		CompressorThread ct = new CompressorThread(5, SAMPLE, 1000, 1L);
		ct.start();
		// Calling start twice must still give exactly 5 statistics, so the count check also covers
		// a repeated start.
		ct.start();
		awaitEnd(ct);
		assertEquals(5, ct.getStatistics().size());
	}

	@Test
	void dieStopsBeforeAllPermutationsRun() throws Exception {
		CompressorThread ct = new CompressorThread(100000, SAMPLE, 1000, 2L);
		ct.start();
		// Waiting for the first statistic makes sure die is called only after work has begun.
		while (ct.getStatistics().isEmpty()) {
			Thread.sleep(20);
		}
		ct.die();
		awaitEnd(ct);
		assertTrue(ct.getStatistics().size() < 100000);
	}

	@Test
	void sameSeedGivesSameStatistics() throws Exception {
		CompressorThread a = new CompressorThread(5, SAMPLE, 1000, 42L);
		CompressorThread b = new CompressorThread(5, SAMPLE, 1000, 42L);
		a.start();
		b.start();
		awaitEnd(a);
		awaitEnd(b);
		assertEquals(a.getStatistics(), b.getStatistics());
	}
}
