package com.googlecode.charts4j;

import com.googlecode.charts4j.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.galsavex.servoy.plugin.velocityreport.charts.ChartFactory;

/**
 * A specific extension of Google's line chart class which adds support for splines
 * and axis labels. Where the chart URL is too long, the data is down-scaled to
 * simple encoding.
 * 
 * When auto scaling is enabled, the key chds={scalings} is added, where {scalings}
 * is the joined list of scaling values.
 */
public class ExtendedLineChart extends LineChart implements ExtendedCharts, ExtendedAxisCharts {
	private int spline;
	private boolean autoScaling;
	/**
	 * Defaults to no limit, so the simple-encoding fallback only runs after setLimitLength has
	 * been called.
	 */
	private int limitLength = Integer.MAX_VALUE;
	private List<Double> scalings;
	private String xAxisLabel;
	/**
	 * -1 means no size was given; only sizes above 0 reach the URL.
	 */
	private int xAxisLabelSize = -1;
	private Color xAxisLabelColor;
	private String yAxisLabel;
	private int yAxisLabelSize = -1;
	private Color yAxisLabelColor;
	
	ExtendedLineChart(ImmutableList<? extends Plot> lines) {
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
		// The switch to simple encoding stays on this chart for later calls. The rebuilt URL is
		// returned even if it is still over the limit.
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
		// Escapes each ampersand so the URL can sit inside an HTML attribute, e.g. "a&b" becomes
		// "a&amp;b".
		return getURLString().replaceAll("&", "&amp;");
	}
	
	@Override
	public String toURLString(){
		String xl = "", yl = "", xa = "", ya = "";
		// The Java platform always supports UTF-8, so the empty catch blocks are never reached.
		try {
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
		return super.toURLString() + getScalingString() + xa + xl + ya + yl ;
	}
		
	public void setLimitLength(int limitLength) {
		this.limitLength = limitLength;
	}
	
	public void setScaling(List<Double> scalings) {
		this.scalings = scalings;
	}

	private String getScalingString() {
		// The chds key is added only when auto scaling is on, a list is set and the joined list is
		// non-empty.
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
