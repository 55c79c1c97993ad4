/*
 * Renders a box plot as a stacked, text-encoded bar chart. Each render forces TEXT encoding,
 * stacking and no scaling, rewrites the data prefix "chd=t:" to "chd=t0:", then appends marker
 * parameters. The markers use the colour indexes added through addColorIndex to pick from the
 * legend colours stored by setLegends, and their bar range comes from the first plot's data size.
 */
package com.googlecode.charts4j;

import com.googlecode.charts4j.collect.ImmutableList;
import com.googlecode.charts4j.collect.Lists;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BoxPlotChart extends BarChart3D {

  /**
   * Constructor.
   * 
   * @param barChartPlots
   *          the collection of bar plots
   */
  BoxPlotChart(ImmutableList<? extends Plot> barChartPlots) {
    super(barChartPlots);
    // A local copy is kept because getExtraMarkers reads the first plot's data size.
    plots = Lists.copyOf(barChartPlots);
  }

  private ImmutableList<Plot> plots;
  private int xLabelIndex = 1;
  private int yLabelIndex = 0;
  private List<Color> colors;
  private List<String> legends;
  private List<Integer> colorIndexes;

  @Override
  public String getURLString() {
    // Caller settings for encoding, scaling, stacking and length limit are overridden on every
    // call, so the limitLength check in the superclass is bypassed.
    setDataEncoding(DataEncoding.TEXT);
    setScaling(null);
    setNewDataStacked(true);
    // calculateURL goes through toURLString, which already adds the markers.
    String returnString = calculateURL();
    returnString = returnString.replace("chd=t:", "chd=t0:");
    returnString += getExtraMarkers(returnString);
    return returnString;
  }

  @Override
  public String toURLString() {
    setDataEncoding(DataEncoding.TEXT);
    setNewDataStacked(true);
    setScaling(null);
    // Lifting the limit keeps the superclass from switching away from TEXT encoding.
    setLimitLength(Integer.MAX_VALUE);
    String returnString = super.toURLString();
    returnString = returnString.replace("chd=t:", "chd=t0:");
    returnString += getExtraMarkers(returnString);
    return returnString;
  }

  public String getExtraMarkers(String url) {
    // If toURLString has already added markers, this returns "" so they are not added twice.
    if (url.indexOf("chm=") >= 0) {
      return "";
    }
    // With no plots this stays -1, and the ranges read "0:-1".
    int nbBars = -1;
    // the bar count is taken from the first plot only
    Iterator<Plot> iterator = plots.iterator();
    if (iterator.hasNext()) {
      PlotImpl series = (PlotImpl) iterator.next();
      if (nbBars < 0) {
        nbBars = series.getData().getSize();
      }
    }

    // Marker slots 0 to 4 take their prefix and suffix from these tables; later slots reuse the
    // last entries.
    String[] before = {"F,", "H,", "H,", "H,", "o,"};
    String[] after = {",0:" + nbBars + ",30|", ",0:" + nbBars + ",1:20|", ",0:" + nbBars + ",1:20|", ",0:" + nbBars + ",1:30|", ",-1,5|"};

    // Without colour indexes and legend colours, no legend, axis positions or markers are added.
    if (colorIndexes != null && colorIndexes.size() > 0 && colors != null) {
      String s = "";
      if (url.indexOf("chdl=") < 0) {
        s = getLegend();
      }
      // Both label axes are placed at position 50.
      s += "&chxp=" + yLabelIndex + ",50|" + xLabelIndex + ",50" + "&chm=";
      StringBuffer buff = new StringBuffer(s);
      System.out.println(colorIndexes);
      System.out.println(colors);
      for (int i = 0; i < colorIndexes.size(); i++) {
        int entry = i;
        // Slot 4 reads entry 5; an entry past the end is clamped to the last one. Example: with
        // five indexes, slot 4 reads entry 4.
        if (entry > 3) entry++;
        if (entry >= colorIndexes.size()) entry--;
        Integer index = colorIndexes.get(entry);
        // An index with no matching legend colour skips that slot.
        if (index < colors.size()) {
          Color color = colors.get(index);
          if (i < before.length)
            buff.append(before[i]);
          else buff.append(before[before.length - 1]);
          buff.append(color.toString());
          buff.append(',');
          // Series number written: slot 0 gives 0, slot 1 gives 0, slot 2 gives 3, slot 3 gives 4.
          if (i == 1) buff.append(0);
          else if (i > 1) buff.append(i + 1);
          else buff.append(i);
          if (i < after.length)
            buff.append(after[i]);
          else buff.append(after[after.length - 1]);
        }
      }
      s = buff.toString();
      // Drops the trailing '|' left by the last marker suffix.
      return s.substring(0, s.length() - 1);

    }
    return "";
  }

  public void setxLabelIndex(int xLabelIndex) {
    this.xLabelIndex = xLabelIndex;
  }

  public void setyLabelIndex(int yLabelIndex) {
    this.yLabelIndex = yLabelIndex;
  }

  public void addColorIndex(int i) {
    if (colorIndexes == null) colorIndexes = new ArrayList<Integer>();
    colorIndexes.add(i);
  }

  public void setLegends(List<Legend> lg) {
    // A null or empty list keeps any earlier colours and titles.
    if (lg == null || lg.size() <= 0) return;
    colors = new ArrayList<Color>();
    legends = new ArrayList<String>();
    for (Legend l : lg) {
      legends.add(l.getTitle());
      colors.add(l.getColor());
    }
  }

  public String getLegend() {
    StringBuilder sb = new StringBuilder();
    int cnt = 0;
    if (legends != null && !legends.isEmpty()) {
      for (String legend : legends) {
        String l = legend;
        try {
          // If encoding throws, the raw title is used; titles are joined with '|'.
          l = URLEncoder.encode(legend, "UTF-8");
        } catch (Exception ex) {
          l = legend;
        }
        sb.append((cnt++ > 0 ? "|" : "") + l);
      }
    }

    return legends != null && !legends.isEmpty() ? "&chdl=" + sb.toString() : "";
  }  
  
}
