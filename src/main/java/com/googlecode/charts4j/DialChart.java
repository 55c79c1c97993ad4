/*
 * Builds a dial chart URL by hand. toURLString starts from the endpoint and chart-type parameter,
 * then appends title, legend, size, background fill, transparency, proportional flag and data in
 * that fixed order, with each helper writing only when its field is set. The data part carries the
 * value, the dial ranges and the tick, bound and precision options. The data-encoding, margin,
 * limit-length and scaling methods do nothing here, and getURLString and getURLForHTML both come
 * from toURLString.
 */
package com.googlecode.charts4j;

import com.googlecode.charts4j.parameters.ColorAndOffset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galsavex.servoy.plugin.velocityreport.charts.ChartFactory;

public class DialChart implements GChart, TitledChart, ExtendedCharts {

  /**
   * Carries the leading '?' because it is appended straight after the endpoint, so every later
   * parameter starts with '&'.
   */
  private static final String CHART_TYPE_PARAM = "?cht=dial";

  private float value;
  private String legend;
  private List<StandardDialRange> ranges = new ArrayList<StandardDialRange>();

  private int width;
  private int height;
  private String url = "http://chart.apis.google.com/chart";
  private Fill fill;
  /**
   * 100 means no transparency parameter; only values from 0 to 99 are written.
   */
  private int transparency = 100;
  private ChartTitle chartTitle;
  private Integer minorTicks;
  private Integer majorTicks;
  private Double lowerBounds;
  private Double upperBounds;
  private boolean proportional;
  /**
   * 0 or less leaves the precision option out.
   */
  private int tickLabelPrecision;

  public DialChart(float value, String legend) {
    this.value = value;
    this.legend = legend;
  }

  private void appendData(StringBuffer buff) {
    // The value is written first, then each range's string form, then the comma-separated options.
    buff.append("&chd=s:");
    buff.append(value);
    for (StandardDialRange range : ranges) {
      buff.append(range);
    }
    // Each option is written only when its field is non-null, for example ",mt=4" or ",lb=0.0".
    appendMinorTicks(buff);
    appendMajorTicks(buff);
    appendLowerBounds(buff);
    appendUpperBounds(buff);
    appendTickLabelPrecision(buff);
  }

  private void appendMinorTicks(StringBuffer buff) {
    if (minorTicks != null) {
      buff.append(",mt=");
      buff.append(minorTicks);
    }
  }

  private void appendMajorTicks(StringBuffer buff) {
    if (majorTicks != null) {
      buff.append(",mjt=");
      buff.append(majorTicks);
    }
  }

  private void appendLowerBounds(StringBuffer buff) {
    if (lowerBounds != null) {
      buff.append(",lb=");
      buff.append(lowerBounds);
    }
  }

  private void appendUpperBounds(StringBuffer buff) {
    if (upperBounds != null) {
      buff.append(",ub=");
      buff.append(upperBounds);
    }
  }

  private void appendLegend(StringBuffer buff) {
    if (legend != null) {
      buff.append("&chl=");
      // URL encoded, like the title.
      buff.append(ChartFactory.encode(legend));
    }
  }

  public void addDialRange(float startPoint, float endPoint, Color color) {
    ranges.add(new StandardDialRange(startPoint, endPoint, color));
  }

  @Override
  public void setBackgroundFill(Fill fill) {
    this.fill = fill;
  }

  public void appendBackground(StringBuffer buff) {
    if (this.fill != null) {
      // Only solid and linear-gradient fills produce output; other Fill types add nothing.
      if (fill instanceof SolidFill) {
        buff.append("&chf=bg,s,");
        buff.append(((SolidFill)fill).getColor());
      } else if (fill instanceof LinearGradientFill) {
        buff.append("&chf=bg,lg,");
        LinearGradientFill lgf = (LinearGradientFill)fill;
        // A gradient writes its angle, then each colour-and-offset entry separated by commas, with
        // no trailing comma.
        buff.append(lgf.getAngle());
        buff.append(",");
        int i = 0;
        List<ColorAndOffset> colors = lgf.getColorsAndOffsets();
        for (ColorAndOffset c : colors) {
          i++;
          buff.append(c);
          if (i < colors.size()) {
            buff.append(",");
          }
        }
      }
    }
  }

  public void appendTransparency(StringBuffer buff) {
    // With a fill set, the alpha part is joined to the background parameter with '|'; otherwise it
    // starts a new "&chf=" parameter.
    if (0 <= transparency && transparency < 100) {
      if (this.fill == null) {
        buff.append("&chf=a,s,");
      } else {
        buff.append("|a,s,");
      }
      // White with the transparency value as its alpha carries the opacity.
      buff.append(new Color("FFFFFF", transparency));
    }
  }

  @Override
  public void setDataEncoding(DataEncoding dataEncoding) {
    // Not valid
  }

  @Override
  public void setMargins(int leftMargin, int rightMargin, int topMargin, int bottomMargin) {
    // Not valid
  }

  /**
   * Does the same as setSizeNoCheck; no range is checked.
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public void setSizeNoCheck(int width, int height) {
    this.width = width;
    this.height = height;
  }

  private void appendSize(StringBuffer buff) {
    // A zero size falls back to 200x125 and is stored. Example: setSize(0, 300) renders
    // "&chs=200x300".
    if (width == 0) {
      width = 200;
    }
    if (height == 0) {
      height = 125;
    }
    buff.append("&chs=");
    buff.append(width);
    buff.append("x");
    buff.append(height);
  }

  public void setTransparency(int opacity) {
    this.transparency = opacity;
  }

  @Override
  public void setURLEndpoint(String url) {
    this.url = url;
  }

  @Override
  public String toURLForHTML() {
    return toURLString().replaceAll("&", "&amp;");
  }

  @Override
  public String getURLForHTML() {
    return toURLForHTML();
  }

  @Override
  public String toURLString() {
    // The order of the append calls fixes the order of the parameters in the URL.
    StringBuffer buff = new StringBuffer(url);
    buff.append(CHART_TYPE_PARAM);
    appendTitle(buff);
    appendLegend(buff);
    appendSize(buff);
    appendBackground(buff);
    appendTransparency(buff);
    appendProportional(buff);
    appendData(buff);
    return buff.toString();
  }

  @Override
  public String getURLString() {
    return toURLString();
  }

  private void appendTickLabelPrecision(StringBuffer buff) {
    if (tickLabelPrecision > 0) {
      buff.append(",tlp=");
      buff.append(tickLabelPrecision);
    }
  }

  private void appendProportional(StringBuffer buff) {
    if (proportional) {
      buff.append("&xp=1");
    }
  }

  public void setTitle(String title) {
    this.chartTitle = new ChartTitle(title);
  }

  @Override
  public void setTitle(String title, Color color, int fontSize) {
    this.chartTitle = new ChartTitle(title, color, fontSize);
  }

  public void appendTitle(StringBuffer buff) {
    if (chartTitle != null) {
      buff.append("&chtt=");
      // The title is URL-encoded; the style parameter, made of the colour and font size, is
      // written only when a colour is set.
      buff.append(ChartFactory.encode(chartTitle.getTitle()));
      if (chartTitle.getColor() != null) {
        buff.append("&chts=");
        buff.append(chartTitle.getColor());
        buff.append(",");
        buff.append(chartTitle.getFontSize());
      }
    }
  }

  public void setMinorTicks(Integer minorTicks) {
    this.minorTicks = minorTicks;
  }

  public void setMajorTicks(Integer majorTicks) {
    this.majorTicks = majorTicks;
  }

  public void setLowerBounds(Double lowerBounds) {
    this.lowerBounds = lowerBounds;
  }

  public void setUpperBounds(Double upperBounds) {
    this.upperBounds = upperBounds;
  }

  public void setProportional(boolean proportional) {
    this.proportional = proportional;
  }

  public void setTickLabelPrecision(int tickLabelPrecision) {
    this.tickLabelPrecision = tickLabelPrecision;
  }

  /**
   * This chart has no length limit or scaling, so these setters ignore their input.
   */
  @Override
  public void setLimitLength(int limitLength) {
  }

  @Override
  public void setScaling(List<Double> scalings) {
  }

  @Override
  public void setAutoScaling(boolean b) {
  }

  public Map<String, String> getParameters() {
    return null;
  }

}
