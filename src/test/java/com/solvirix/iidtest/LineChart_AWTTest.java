/*
 * Checks that LineChart_AWT.plot opens a new frame, found by comparing Frame.getFrames() before
 * and after the call, whose chart dataset holds each statistic divided by ti in list order, with
 * column keys numbered from one.
 */
package com.solvirix.iidtest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.Test;

public class LineChart_AWTTest {

	@Test
	void plotShowsEachStatisticOverTiInListOrder() {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		LineChart_AWT.plot(Arrays.asList(120, 90, 120, 100), 100);
		Frame frame = Arrays.stream(Frame.getFrames())
				.filter(f -> !before.contains(f)).findFirst().orElseThrow();
		try {
			assertEquals("IID Test Results", frame.getTitle());
			CategoryDataset dataset = ((ChartPanel) ((LineChart_AWT) frame).getContentPane())
					.getChart().getCategoryPlot().getDataset();
			assertEquals(Arrays.asList("1", "2", "3", "4"), dataset.getColumnKeys());
			// 120 over a ti of 100 gives 1.2, and 90 gives 0.9.
			assertEquals(1.2, dataset.getValue(0, 0).doubleValue(), 1e-9);
			assertEquals(0.9, dataset.getValue(0, 1).doubleValue(), 1e-9);
			assertEquals(1.2, dataset.getValue(0, 2).doubleValue(), 1e-9);
			assertEquals(1.0, dataset.getValue(0, 3).doubleValue(), 1e-9);
		} finally {
			// Disposing in finally closes the window even when an assertion fails.
			frame.dispose();
		}
	}
}
