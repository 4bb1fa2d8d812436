/*
 * Shows the permutation sizes in a window as a line chart, each divided by the baseline Ti so that
 * 1.0 marks the unpermuted sample's compressed size. plot builds the frame, and the frame's
 * constructor fills a dataset from the list in the order given.
 */
package com.solvirix.iidtest;

import java.awt.Dimension;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.ui.ApplicationFrame;
import org.jfree.data.category.DefaultCategoryDataset;

public class LineChart_AWT extends ApplicationFrame {

   private static final long serialVersionUID = 1722889L;

   private LineChart_AWT( List<Integer> statistics, int Ti ) {
      super( "IID Test Results" );        
      JFreeChart lineChart = ChartFactory.createLineChart(
         "",
         "Ordered #permutation","Normalised test statistic",
         createDataset(statistics, Ti),
         PlotOrientation.VERTICAL,
         false,true,false);
      
        CategoryPlot plot = (CategoryPlot)lineChart.getPlot();
        NumberAxis axis = (NumberAxis) plot.getRangeAxis();
        // Lets the axis range fit values bunched near 1.0 instead of stretching down to zero.
        axis.setAutoRangeIncludesZero(false);
              
      ChartPanel chartPanel = new ChartPanel( lineChart );
      chartPanel.setPreferredSize( new Dimension( 640 , 480 ) );
      setContentPane( chartPanel );
   }

   private DefaultCategoryDataset createDataset( List<Integer> statistics, int Ti ) {
      DefaultCategoryDataset dataset = new DefaultCategoryDataset( );        
      
      // Columns are numbered 1, 2, 3 in list order; with Ti = 5000, a size of 4900 is plotted as
      // 0.98.
      statistics.forEach((T)->{
          //Each dataset value stands for the compressed results for that particular permutation.
          //We need the normalised spread.
          double s = (double)T/Ti;
          // The column key is the position in the list, so equal T values keep a column each.
          dataset.addValue(s , "statistic", String.valueOf(dataset.getColumnCount() + 1) );                 
      });
      
      return dataset;
   }

   public static void plot(List<Integer> statistics, int Ti) {
      LineChart_AWT chart = new LineChart_AWT(statistics, Ti);
      // Sizes the frame to the panel's preferred 640 by 480 before showing it.
      chart.pack( );        
      chart.setVisible(true);
   }

}
