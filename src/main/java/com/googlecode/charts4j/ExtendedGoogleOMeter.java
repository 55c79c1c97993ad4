/*
 * Extends the meter chart URL with a step count, axis label groups and an interpolation option.
 * getURLString adds these to the parent's toURLString and getURLForHTML escapes the result.
 * toURLForHTMLSpecial builds a variant with a different label layout and without steps or
 * interpolation. Length limits and scaling are ignored.
 */
package com.googlecode.charts4j;

import java.util.ArrayList;
import java.util.List;

public class ExtendedGoogleOMeter extends GoogleOMeter implements ExtendedCharts {
  /**
   * Defaults to 11; getURLString writes it on every call.
   */
  private int steps = 11;
  private String interpolation;
  private List<AxisLabels> axisLabels = new ArrayList<AxisLabels>();
  public ExtendedGoogleOMeter(double data, String label, String legend, List<? extends Color> colors) {
    super(data,label,legend,(List) colors);
  }

  public void setSteps(int steps) {
    this.steps = steps;
  }

  public void setInterpolation(String interpolation) {
    this.interpolation = interpolation;
  }

  @Override
  public String getURLString() {
    String url = toURLString() + "&steps=" + steps;
    if (axisLabels.size() > 0) {
      for (int i = 0; i < axisLabels.size(); i++) {
        // Each added element must be an AxisLabelsImpl or this cast fails.
        AxisLabelsImpl impl = (AxisLabelsImpl)axisLabels.get(i);
        List<String> labels = impl.getLabels();
        // Example: one group ["a","b"] gives "&chxl=0:a|b&chxt=y"; the axis type is repeated after
        // each group.
        url += "&chxl=" + i + ":";
        for (int j = 0; j < labels.size(); j++) {
          url += labels.get(j);
          if (j < labels.size() - 1) url += '|';
        }
        url += "&chxt=y";
      }
    }
    if (interpolation != null) {
      // "hue", in any case, selects hue; any other non-null value selects "lin".
      url += "hue".equalsIgnoreCase(interpolation) ? "&int=hue" : "&int=lin";
    }
    return url;
  }

  public String toURLForHTMLSpecial() {
    String url = toURLString();
    if (axisLabels.size() > 0) {
      for (int i = 0; i < axisLabels.size(); i++) {
        AxisLabelsImpl impl = (AxisLabelsImpl)axisLabels.get(i);
        List<String> labels = impl.getLabels();
        url += "&chxl=" + i + ":";
        for (int j = 0; j < labels.size(); j++) {
          // Here every label is prefixed with '|', so ["a","b"] gives "&chxl=0:|a|b", and the axis
          // type is written once after all groups.
          url += '|' + labels.get(j);
        }
      }
      url += "&chxt=y";
    }

    return url.replaceAll("&", "&amp;");
  }

  public void addYAxisLabels(AxisLabels element) {
    this.axisLabels.add(element);
  }

  @Override
  public String getURLForHTML() {
    return getURLString().replaceAll("&", "&amp;");
  }

  @Override
  public void setLimitLength(int limitLength) {
  }

  @Override
  public void setScaling(List<Double> scalings) {
  }

  @Override
  public void setAutoScaling(boolean b) {
  }
}
