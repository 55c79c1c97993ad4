package com.googlecode.charts4j;

import com.googlecode.charts4j.collect.Lists;
import com.googlecode.charts4j.collect.Preconditions;

import java.util.List;

/**
 * Factory methods for the extended charts.
 */
public class NewGCharts {

	/**
	 * Creates a charts4j 3D bar chart.
	 * 
	 * @param plots
	 * @return the new bar chart
	 */
	public static BarChart3D newBarChart3D(List<? extends Plot> plots) {
		// Rejects a null list, or a list holding a null, before the chart is built.
		Preconditions.checkContentsNotNull(plots, "plots cannot be null or contain a null.");
		return new BarChart3D(Plots.copyOf(plots));
	}

	/**
	 * A box plot.
	 * 
	 * Uses copyOf method as pass in a list which must be copied to an ImmutableList.
	 * 
	 * @param plots
	 * @return the new box plot chart
	 */
	public static BoxPlotChart newBoxPlotChart(List<? extends Plot> plots) {
		Preconditions.checkContentsNotNull(plots, "plots cannot be null or contain a null.");
		return new BoxPlotChart(Plots.copyOf(plots));
	}
	
	/**
	 * Returns a new PieChart3D.
	 * 
	 * @param slices
	 *            List of slices in the pie chart.
	 * @return PieChart3D with the given slices.
	 */
	public static PieChart3D newPieChart(List<? extends Slice> slices) {
		Preconditions.checkContentsNotNull(slices, "slices cannot be null or contain a null.");
		// Slices go through Lists.copyOf rather than Plots.copyOf because the elements are Slices,
		// not Plots.
		return new PieChart3D(Lists.copyOf(slices));
	}

	/**
	 * Returns a new dial chart with a label and value.
	 * 
	 * @param value
	 *            The value for which to plot the dial.
	 * @param label
	 *            The label of the dial.
	 * @return A new DialChart with the specified value and label.
	 */
	public static DialChart newDialChart(float value, String label) {
		// Neither the value nor the label is checked here; both pass straight to the constructor.
		return new DialChart(value, label);
	}

	/**
	 * @param data the value being represented by the meter
	 * @param label The label for the meter
	 * @param legend The legend of the gauge
	 * @param colors the colors of the meter
	 * @return the new meter
	 */
	public static ExtendedGoogleOMeter newGoogleOMeter(double data, String label, String legend, Color... colors) {
		// The varargs colours are wrapped with Lists.of and handled by the list overload below.
		return newGoogleOMeter(data, label, legend, Lists.of(colors));
	}
	
	/**
	 * @param data the value being represented by the meter
	 * @param label The label for the meter
	 * @param legend The legend of the gauge
	 * @param colors the colors of the meter; null means none
	 * @return the new meter
	 */
	public static ExtendedGoogleOMeter newGoogleOMeter(double data, String label, String legend, List<? extends Color> colors) {
		// A null colour list becomes an empty list, so the meter is never given null colours.
		return new ExtendedGoogleOMeter(data, label, legend, colors == null ? Lists
		    .<Color> of() : colors);
	}

	/**
	 * Returns a new {@link ExtendedXYLineChart}.
	 * 
	 * @param lines
	 *            List of lines which will draw the chart.
	 * @return XY line chart with the given lines.
	 */
	public static ExtendedXYLineChart newXYLineChart(List<? extends Plot> lines) {
		Preconditions.checkContentsNotNull(lines, "plots cannot be null or contain a null.");
		// The lines are turned into an immutable plot list, which is the type the chart
		// constructor takes.
		return new ExtendedXYLineChart(Plots.copyOf(lines));
	}
	
	/**
	 * Returns a new {@link ExtendedLineChart}.
	 * 
	 * @param lines
	 *            List of lines which will draw the chart.
	 * @return LineChart with the given lines.
	 */
	public static ExtendedLineChart newLineChart(List<? extends Plot> lines) {
		Preconditions.checkContentsNotNull(lines, "plots cannot be null or contain a null.");
		return new ExtendedLineChart(Plots.copyOf(lines));
	}

	/**
	 * Returns a new {@link ExtendedScatterPlot}.
	 * 
	 * @param scatterPlotData
	 *            {@link Plot} of the points to draw.
	 * @return ScatterPlot with the given data.
	 */
	public static ExtendedScatterPlot newScatterPlot(Plot scatterPlotData) {
		// A scatter plot takes a single Plot. It is checked only for null and then passed on as it
		// is.
		Preconditions.checkNotNull(scatterPlotData, "scatterPlotData cannot be null");
		return new ExtendedScatterPlot(scatterPlotData);
	}
	
	/**
	 * Returns a new {@link ExtendedRadarChart}.
	 * 
	 * @param plots
	 *            List of {@link Plot}s which will draw the chart.
	 * @return RadarChart with the given plots.
	 */
	public static ExtendedRadarChart newRadarChart(List<? extends Plot> plots) {
		Preconditions.checkContentsNotNull(plots, "plots cannot be null or contain a null.");
		// Radar plots follow the same null rule as the line charts before being handed to the
		// constructor.
		return new ExtendedRadarChart(Plots.copyOf(plots));
	}
}
