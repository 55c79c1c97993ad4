package com.googlecode.charts4j;

import com.googlecode.charts4j.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.galsavex.servoy.plugin.velocityreport.charts.ChartFactory;

/**
 * A specific extension of Google's XY line chart class which adds support for splines
 * and axis labels. Where the chart URL is too long, the data is down-scaled to simple
 * encoding.
 * 
 * When auto scaling is enabled, the key chds={scalings} is added, where {scalings}
 * is the joined list of scaling values.
 */
public class ExtendedXYLineChart extends XYLineChart implements ExtendedCharts, ExtendedAxisCharts {
	private int spline;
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
	
	ExtendedXYLineChart(ImmutableList<? extends Plot> lines) {
		super(lines);
	}
	
	public void setSpline(int spline) {
		this.spline = spline;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.googlecode.charts4j.ExtendedCharts#getURLString()
	 */
	public String getURLString(){
		String returnString = calculateURL();
		// Any encoding, text included, is switched to simple once the URL is over the limit, and
		// the switch stays for later calls.
		if (returnString.length() > limitLength) {
			//if the string is too long, then switch to simple encoding and hope this is better
			setDataEncoding(DataEncoding.SIMPLE);
			returnString = calculateURL();
		}
		return returnString;	
	}

	private String calculateURL() {
		String s = toURLString();
		// A spline of 0 or less adds nothing; a spline of 3 adds "&spl=3".
		return spline > 0 ? s + "&spl=" + spline : s;
	}
	
	public String getURLForHTML(){
		return getURLString().replaceAll("&", "&amp;");
	}
	
	@Override
	public String toURLString() {
		String returnString = super.toURLString() + getScalingString();
		// The label keys come from getScalingString, so here they count towards the limit.
		if (returnString.length() > limitLength) {
			//if the string is too long, then switch to simple encoding and hope this is better
			setDataEncoding(DataEncoding.SIMPLE);
			returnString = super.toURLString() + getScalingString();
		}
		return returnString;
	}

	public void setLimitLength(int limitLength) {
		this.limitLength = limitLength;
	}
	
	public void setScaling(List<Double> scalings) {
		this.scalings = scalings;
	}
	
	// Builds the scaling parameter together with the axis label parameters.
	private String getScalingString() {
		// Holds only the chds key. The label keys follow it in the fixed order dal, dfl, ral, rfl.
		String scaling = "";
		if (autoScaling && scalings != null) {
			String s = ChartFactory.listJoin(scalings);
			if (s != null && s.length() > 0) {
				scaling += "&chds=" + s;
			}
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
		return scaling + xa + xl + ya + yl ;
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
