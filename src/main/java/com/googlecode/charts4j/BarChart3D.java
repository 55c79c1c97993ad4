/*
 * Builds a bar chart URL by extending the parent chart's query string with an optional 3D
 * chart-type suffix, extra pseudo-parameters, axis label text and font parameters, and a scaling
 * parameter. getURLString calls calculateURL, which calls toURLString, and both getURLString and
 * toURLString re-render with SIMPLE encoding once when the result is longer than limitLength. The
 * horizontal and stacked flags are mirrored in local fields because calculateURL needs them to
 * rebuild the chart-type token. The setters only store state that is read on the next render.
 */
package com.googlecode.charts4j;

import com.googlecode.charts4j.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.galsavex.servoy.plugin.velocityreport.charts.ChartFactory;

/**
 * Bar Charts display series data as a set of vertical or horizontal bars, optionally in 3D.
 * The length of each bar indicates the value of the corresponding data point.
 * 
 */
public class BarChart3D extends BarChart implements ExtendedCharts, ExtendedAxisCharts {
  private static final String CHART_TYPE_PARAM = "cht=b";

  /**
   * When true, calculateURL appends "3" to the chart-type token in the rendered URL.
   */
  private boolean threeD;

  /**
   * Constructor.
   * 
   * @param barChartPlots
   *          the collection of bar plots
   */
  BarChart3D(ImmutableList<? extends Plot> barChartPlots) {
    super((ImmutableList) barChartPlots);
  }

  /**
   * Integer.MAX_VALUE by default, so no SIMPLE-encoding fallback happens unless a smaller limit is
   * set.
   */
  public int limitLength = Integer.MAX_VALUE;
  /**
   * The scaling string is emitted only when this is true and scalings is non-null.
   */
  private boolean autoScaling;
  private List<Double> scalings;
  private String xAxisLabel;
  /**
   * -1 means unset; calculateURL writes a size only when it is above zero.
   */
  private int xAxisLabelSize = -1;
  private Color xAxisLabelColor;
  private String yAxisLabel;
  private int yAxisLabelSize = -1;
  private Color yAxisLabelColor;

  public boolean isThreeD() {
    return threeD;
  }

  /**
   * A true shadow makes calculateURL append "&3d=1".
   */
  public void setShadow(boolean shadow) {
    this.shadow = shadow;
  }

  public void setSpline(int spline) {
    this.spline = spline;
  }

  public void setThreeD(boolean threeD) {
    this.threeD = threeD;
  }

  /**
   * The parent receives the flag, and a copy is kept because calculateURL reads it to rebuild the
   * chart-type token.
   */
  public void setNewHorizontal(boolean horizontal) {
    super.setHorizontal(horizontal);
    this.horizontal = horizontal;
  }

  public void setNewDataStacked(boolean dataStacked) {
    super.setDataStacked(dataStacked);
    this.dataStacked = dataStacked;
  }

  private boolean horizontal;
  private boolean dataStacked;
  private boolean shadow;
  private int spline;

  @Override
  /**
   * Force the user to use the calculated URL: this allows to reduce the length of the data to
   * comply with the limitLength of the URL.
   */
  public String getURLString() {
    // The first render uses whatever encoding the caller set.
    String returnString = calculateURL();
    // TEXT encoding is never downgraded here; the second render is returned whatever its length.
    if (returnString.length() > limitLength && !getDataEncoding().equals(DataEncoding.TEXT)) {
      setDataEncoding(DataEncoding.SIMPLE);
      returnString = calculateURL();
    }
    return returnString;
  }

  public String calculateURL() {
    // Example: shadow true and spline 3 give "&3d=1&spl=3"; spline 0 or less adds nothing.
    String pseudo = shadow ? "&3d=1" : "";
    pseudo += spline > 0 ? "&spl=" + spline : "";
    String xa = "";
    try {
      // A null label emits nothing; otherwise the label is URL-encoded as UTF-8.
      xa = xAxisLabel != null ? "&dal=" + URLEncoder.encode(xAxisLabel,"UTF-8") : "";
    } catch (UnsupportedEncodingException ex) {
    }
    String ya = "";
    try {
      ya = yAxisLabel != null ? "&ral=" + URLEncoder.encode(yAxisLabel,"UTF-8") : "";
    } catch (UnsupportedEncodingException ex) {
    }
    String xl = "";
    // Example: a colour with size -1 gives "&dfl=12,<colour>"; no colour with size 14 gives
    // "&dfl=14"; neither gives "".
    if (xAxisLabelColor != null) {
      if (xAxisLabelSize > 0) xl = "&dfl=" + xAxisLabelSize + "," + xAxisLabelColor.toString();
      else xl = "&dfl=12," + xAxisLabelColor.toString();
    } else if (xAxisLabelSize > 0) xl = "&dfl=" + xAxisLabelSize;
    String yl = "";
    if (yAxisLabelColor != null) {
      if (yAxisLabelSize > 0) yl = "&rfl=" + yAxisLabelSize + "," + yAxisLabelColor.toString();
      else yl = "&rfl=12," + yAxisLabelColor.toString();
    } else if (yAxisLabelSize > 0) yl = "&rfl=" + yAxisLabelSize;

    if (threeD) {
      String s = toURLString();
      // Example: horizontal false and stacked true give "cht=bvs", which is replaced by
      // "cht=bvs3".
      String type = CHART_TYPE_PARAM + (horizontal ? "h" : "v") + (dataStacked ? "s" : "g");
      // The extras follow the chart's own parameters in this order: pseudo, x label, x font, y
      // label, y font.
      return s.replaceAll(type, type + "3") + pseudo + xa + xl + ya + yl;
    } else {
      return toURLString() + pseudo + xa + xl + ya + yl;
    }
  }

  @Override
  public String toURLString() {
    // The scaling string is part of the length that is checked against limitLength.
    String returnString = super.toURLString() + getScalingString();
    if (returnString.length() > limitLength) {
      // Unlike getURLString, this switches to SIMPLE even from TEXT encoding.
      setDataEncoding(DataEncoding.SIMPLE);
      returnString = super.toURLString() + getScalingString();
    }

    return returnString;
  }

  @Override
  public String getURLForHTML() {
    // Each '&' is escaped so the URL can sit inside an HTML attribute.
    return getURLString().replaceAll("&", "&amp;");
  }

  @Override
  public void setAutoScaling(boolean b) {
    autoScaling = b;
  }

  @Override
  public void setLimitLength(int limitLength) {
    this.limitLength = limitLength;
  }

  @Override
  public void setScaling(List<Double> scalings) {
    this.scalings = scalings;
  }

  public String getScalingString() {
    if (autoScaling && scalings != null) {
      // The list is joined by ChartFactory.listJoin; a null or empty result gives "".
      String s = ChartFactory.listJoin(scalings);
      if (s != null && s.length() > 0) {
        return "&chds=" + s;
      }
    }
    return "";
  }

  @Override
  public void setxAxisLabel(String xAxisLabel) {
    this.xAxisLabel = xAxisLabel;
  }

  @Override
  public void setyAxisLabel(String yAxisLabel) {
    this.yAxisLabel = yAxisLabel;
  }

  @Override
  public void setxAxisLabelSize(int size) {
    this.xAxisLabelSize = size;
  }

  @Override
  public void setxAxisLabelColor(Color color) {
    this.xAxisLabelColor = color;
  }

  @Override
  public void setyAxisLabelSize(int size) {
    this.yAxisLabelSize = size;
  }

  @Override
  public void setyAxisLabelColor(Color color) {
    this.yAxisLabelColor = color;
  }
}
