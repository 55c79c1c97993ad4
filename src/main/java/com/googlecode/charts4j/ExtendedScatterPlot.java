package com.googlecode.charts4j;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.galsavex.servoy.plugin.velocityreport.charts.ChartFactory;

/**
 * A specific extension of Google's scatter plot class which adds support for axis
 * labels. Where the chart URL is too long, the data is down-scaled to simple encoding.
 * 
 * When auto scaling is enabled, the key chds={scalings} is added, where {scalings}
 * is the joined list of scaling values.
 */
public class ExtendedScatterPlot extends ScatterPlot implements ExtendedCharts, ExtendedAxisCharts {
	/**
	 * Defaults to no limit, so neither fallback runs until setLimitLength is called.
	 */
	private int limitLength = Integer.MAX_VALUE;
	private List<Double> scalings;
	private boolean autoScaling;
	private String xAxisLabel;
	/**
	 * -1 means no size was given; only sizes above 0 reach the URL.
	 */
	private int xAxisLabelSize = -1;
	private Color xAxisLabelColor;
	private String yAxisLabel;
	private int yAxisLabelSize = -1;
	private Color yAxisLabelColor;

	ExtendedScatterPlot(Plot scatterPlotData) {
		super(scatterPlotData);
	}

	public String getURLString(){
		String returnString = toURLString();
		// A chart already in text encoding keeps it here. Any switch to simple encoding stays for
		// later calls.
		if (returnString.length() > limitLength && !getDataEncoding().equals(DataEncoding.TEXT)) {
			//if the string is too long, then switch to simple encoding and hope this is better
			setDataEncoding(DataEncoding.SIMPLE);
			returnString = toURLString();
		}
		return returnString;
	}
	
	public String getURLForHTML(){
		return getURLString().replaceAll("&", "&amp;");
	}
	
	@Override
	public String toURLString() {
		String returnString = super.toURLString() + getScalingString();
		// This check switches to simple encoding whatever the current encoding is. The axis label
		// keys are appended afterwards, so their length is not counted against the limit.
		if (returnString.length() > limitLength) {
			//if the string is too long, then switch to simple encoding and hope this is better
			setDataEncoding(DataEncoding.SIMPLE);
			returnString = super.toURLString() + getScalingString();
		}
		String xl = "", yl = "", xa = "", ya = "";
		try {
			// The Java platform always supports UTF-8, so the empty catch blocks are never
			// reached.
			xa = xAxisLabel != null ? "&dal=" + URLEncoder.encode(xAxisLabel, "UTF-8") : "";
		} catch (UnsupportedEncodingException e) {
		}
		try {
			ya = yAxisLabel != null ? "&ral=" + URLEncoder.encode(yAxisLabel, "UTF-8"): "";
		} catch (UnsupportedEncodingException e) {
		}
		
		// A colour without a size falls back to size 12. A size without a colour sends the size
		// alone, e.g. size 10 gives "&dfl=10".
		if (xAxisLabelColor != null) {
			if (xAxisLabelSize > 0) {
				xl = "&dfl=" + xAxisLabelSize + ',' + xAxisLabelColor.toString();
			} else {
				xl = "&dfl=12," + xAxisLabelColor.toString();
			}
		} else if (xAxisLabelSize > 0) {
			xl = "&dfl=" + xAxisLabelSize;
		}
		if (yAxisLabelColor != null) {
			if (yAxisLabelSize > 0) {
				yl = "&rfl=" + yAxisLabelSize + ',' + yAxisLabelColor.toString() ;
			} else {
				yl = "&rfl=12," + yAxisLabelColor.toString() ;
			}
		} else if (yAxisLabelSize > 0) {
			yl = "&rfl=" + yAxisLabelSize;
		}
		return returnString + xa + xl + ya + yl ;
	}

	public void setLimitLength(int limitLength) {
		this.limitLength = limitLength;
	}
	
	public void setScaling(List<Double> scalings) {
		this.scalings = scalings;
	}
	
	private String getScalingString() {
		if (autoScaling && scalings != null) {
			String s = ChartFactory.listJoin(scalings);
			if (s != null && s.length() > 0) {
				return "&chds=" + s;
			}
		}
		return "";
	}

	public void setAutoScaling(boolean b) {
		this.autoScaling = b;
	}

	public void setxAxisLabel(String xAxisLabel) {
		this.xAxisLabel = xAxisLabel;
	}

	public void setyAxisLabel(String yAxisLabel) {
		this.yAxisLabel = yAxisLabel;
	}
	
	public void setxAxisLabelSize(int size) {
		this.xAxisLabelSize = size;
	}

	public void setxAxisLabelColor(Color color) {
		this.xAxisLabelColor = color;
	}

	public void setyAxisLabelSize(int size) {
		this.yAxisLabelSize = size;
	}

	public void setyAxisLabelColor(Color color) {
		this.yAxisLabelColor = color;
	}
	
}
