package com.googlecode.charts4j;

import com.googlecode.charts4j.collect.ImmutableList;

import java.util.List;

/**
 * A pie chart with optional shadow, proportional and label font size keys. Scaling setters are
 * ignored.
 */
public class PieChart3D extends PieChart implements ExtendedCharts {

	private boolean shadow;
	private boolean proportional;
	private int labelFontSize;
	/**
	 * Defaults to no limit, so the simple-encoding fallback only runs after setLimitLength has
	 * been called.
	 */
	private int limitLength = Integer.MAX_VALUE;
	
	PieChart3D(ImmutableList<? extends Slice> slices) {
		super(slices);
	}

	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	public void setProportional(boolean proportional) {
		this.proportional = proportional;
	}

	/**
	 * Font size of the labels; only added to the URL when greater than 0.
	 * 
	 * @param labelFontSize
	 */
	public void setLabelFontSize(int labelFontSize) {
		this.labelFontSize = labelFontSize;
	}

	public String getURLString() {
		String returnString = calculateURL();
		// Text encoding is never switched. Other encodings drop to simple when over the limit and
		// stay there.
		if (returnString.length() > limitLength && !getDataEncoding().equals(DataEncoding.TEXT)) {
			//if the string is too long, then switch to simple encoding and hope this is better
			setDataEncoding(DataEncoding.SIMPLE);
			returnString = calculateURL();
		}
		return returnString;
	}
	
	public String calculateURL() {
		String s = toURLString();
		// Each key appears only when set, e.g. font size 11 with shadow adds "&lfs=11&3d=1".
		s += labelFontSize > 0 ? "&lfs=" + labelFontSize : "";
		s += shadow ? "&3d=1" : "";
		s += proportional ? "&xp=1" : "";
		return s;
	}

	public String getURLForHTML() {
		return getURLString().replaceAll("&", "&amp;");
	}

	public void setLimitLength(int limitLength) {
		this.limitLength = limitLength;
	}

	/***
	 * No-op; pie charts are not scaled.
	 */
	@Override
	public void setScaling(List<Double> scalings) {
	}

	/***
	 * No-op; pie charts are not scaled.
	 */
	@Override
	public void setAutoScaling(boolean b) {
	}

}
