package com.googlecode.charts4j;

import com.googlecode.charts4j.collect.ImmutableList;

import java.util.List;

import net.galsavex.servoy.plugin.velocityreport.charts.ChartFactory;

/**
 * A specific extension of Google's radar chart class. Where the chart URL is too
 * long, the data is down-scaled to simple encoding.
 * 
 * When auto scaling is enabled, the key chds={scalings} is added, where {scalings}
 * is the joined list of scaling values.
 */
public class ExtendedRadarChart extends RadarChart implements ExtendedCharts {
	/**
	 * Defaults to no limit, so neither fallback runs until setLimitLength is called.
	 */
	private int limitLength = Integer.MAX_VALUE;
	private List<Double> scalings;

	ExtendedRadarChart(ImmutableList<? extends Plot> plots) {
		super(plots);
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

	private boolean autoScaling;
	
	public String getURLForHTML(){
		return getURLString().replaceAll("&", "&amp;");
	}

	@Override
	public String toURLString() {
		String returnString = super.toURLString() + getScalingString();
		// This check, unlike the one in getURLString, switches to simple encoding whatever the
		// current encoding is.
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

}
