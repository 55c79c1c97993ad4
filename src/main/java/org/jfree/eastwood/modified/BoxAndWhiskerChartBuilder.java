/*
 * Builds a styled JFreeChart box-and-whisker chart from a map of Google-Chart style request
 * parameters. build reads the data, axis labels and types, value range, margins, legend, bar
 * widths, marker colors, grid and fill specs, then creates the chart with
 * createBoxAndWhiskerChart, styles it in setupChart and adds extra axes and titles. Data arrives
 * as percentages of the value axis's upper bound and is scaled to axis units by GoogleData. The
 * later steps cast the plot to CustomCategoryPlot and the chart to ExtendedJFreeChart, so they
 * expect a chart made by createBoxAndWhiskerChart. createDemoPanel and main run the same styling
 * steps on fixed sample data.
 */
package org.jfree.eastwood.modified;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.eastwood.ExtendedJFreeChart;
import org.jfree.eastwood.GCategoryPlot;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.RefineryUtilities;

/**
 * BoxPlot-Chart
 */
public class BoxAndWhiskerChartBuilder {

	/**
	 * Builds a box-and-whisker chart from Google-Chart style parameters.
	 * 
	 * @param params
	 *            the request parameters.
	 * @param font
	 *            the base font for titles.
	 * 
	 * @return The chart.
	 */
	public JFreeChart build(Map params, Font font) {

		/**
		 * Data
		 */
		String[] dataStr = (String[]) params.get("chd");
		// The first three characters of chd are dropped unchecked, so "t0:55,75|..." becomes
		// "55,75|..."; a request without chd fails here with a NullPointerException.
		String data = dataStr[0].substring("t0:".length());

		// Axis index to label array; stays empty when chxl is absent.
		Map<Integer, String[]> labels = getAxisLabels(params);

		/** Welche Achsen (X/Y) ? */
		final String SEPARATOR = ",";
		String[] chxt = (String[]) params.get("chxt");
		// For chxt "x,x,y" this gives ["x","x","y"]; position i matches axis index i in chxl.
		String[] axesOrientation = chxt == null ? null : chxt[0].split(SEPARATOR);

		// workaround, falls keine Achsenbeschriftungen gesetzt sind
		// => wird ein Standard mit x und y Achse gesetzt
		if (axesOrientation == null || axesOrientation.length == 0) {
			// Default layout of three x axes then two y axes, so chxl entries 0 to 2 go to the x
			// list and 3 to 4 to the y list.
			axesOrientation = new String[] { "x", "x", "x", "y", "y" };
		}

		// neue Listen erstellen
		List<String[]> labelX = new ArrayList<String[]>();
		List<String[]> labelY = new ArrayList<String[]>();

		// Beschriftungen den Achsen zuordnen
		for (int i = 0; i < axesOrientation.length; i++) {
			// hole Orientation und Label
			String orientation = axesOrientation[i];
			// Null when chxl has no entry for axis i; the null is still added so list positions
			// stay in axis order, and any orientation other than x counts as y.
			String[] lbls = labels.get(i);

			// X/Y Achse unterscheiden
			if ("x".equalsIgnoreCase(orientation))
				labelX.add(lbls);
			else
				labelY.add(lbls);
		}

		// Kategorien laden (auch für Outlierversion interessant!)
		String[] categories = null;
		if (labelX.size() > 0) {
			// The first x axis's labels name the categories; getDataset falls back to "Category i"
			// for missing names.
			categories = labelX.get(0);
		}

		/**
		 * Achsenbereiche
		 */
		float lowerBound = 0f;
		// Without chxr the value axis spans 0 to 6, and the upper bound is also the scale for
		// every data value.
		float upperBound = 6f;
		String[] chxr = (String[]) params.get("chxr");

		// Only the first chxr entry is read, in the form "axis,min,max".
		if ((chxr != null) && (chxr.length > 0)) {
			String ranges = chxr[0];

			// The text between the first and second commas is the lower bound and the rest is the
			// upper, so "1,0,6" gives 0 and 6; a spec without two commas makes substring throw.
			int comma1 = ranges.indexOf(',');
			int comma2 = ranges.indexOf(',', comma1 + 1);

			lowerBound = Float.parseFloat(ranges.substring(comma1 + 1, comma2));
			upperBound = Float.parseFloat(ranges.substring(comma2 + 1));
		}

		/**
		 * Dataset
		 */
		BoxAndWhiskerCategoryDataset ds = getDataset(upperBound, data,
				categories);

		/**
		 * Chart
		 */
		JFreeChart chart = createBoxAndWhiskerChart(null, null, null, ds, true);

		/**
		 * Legend.
		 */
		String[] chdl = (String[]) params.get("chdl");
		// An empty legend string makes setupChart skip the legend.
		String legend = "";
		if (chdl != null && chdl.length > 0)
			legend = chdl[0];

		/**
		 * Farben
		 */
		String colors = "";
		// An empty color string makes setupChart use its default palette.
		String[] chco = (String[]) params.get("chco");
		if (chco != null && chco.length > 0)
			colors = chco[0];

		/**
		 * Chart Margin ("chma")
		 * 
		 * chma=20,20,20,10%7C20,10
		 */
		RectangleInsets insets = new RectangleInsets(0, 0, 0, 0);

		/** Tabellen erstellen */
		String[] chma = (String[]) params.get("chma");
		String[] chmas = null;
		// chma is "left,right,top,bottom|legendW,legendH"; the insets are reordered into
		// RectangleInsets' top, left, bottom, right order.
		if (chma != null) {
			// Zeichenkette spalten
			chmas = breakString(chma[0], '|');
			if (chmas.length >= 1) {
				// Any count of values other than four leaves zero insets; non-integer values throw
				// NumberFormatException.
				String[] wh = breakString(chmas[0], ',');
				if (wh != null && wh.length == 4) {
					double left = Integer.parseInt(wh[0]);
					double right = Integer.parseInt(wh[1]);
					double top = Integer.parseInt(wh[2]);
					double bottom = Integer.parseInt(wh[3]);
					insets = new RectangleInsets(top, left, bottom, right);
				}
			}
		}

		/** Legenden-Rand ("chma") */
		double legendW = 0.0;
		double legendH = 0.0;
		// The second part sets the legend padding, for "20,10" 20 on the left and right and 10 on
		// top and bottom.
		if (chmas != null && chmas.length == 2) {
			String[] wh = breakString(chmas[1], ',');
			if (wh != null && wh.length == 2) {
				legendW = Integer.parseInt(wh[0]);
				legendH = Integer.parseInt(wh[1]);
			}
		}

		/** Legenden-Position ("chdlp") */
		RectangleEdge pos = RectangleEdge.RIGHT;
		String[] chdlp = (String[]) params.get("chdlp");
		// Only "b", "t" and "l" move the legend; any other value keeps it on the right.
		if (chdlp != null) {
			if ("b".equals(chdlp[0]))
				pos = RectangleEdge.BOTTOM;
			else if ("t".equals(chdlp[0]))
				pos = RectangleEdge.TOP;
			else if ("l".equals(chdlp[0]))
				pos = RectangleEdge.LEFT;
		}

		/** Maße einer Grafik auslesen ("chs") */
		String[] sizes = (String[]) params.get("chs");
		// chs is "WIDTHxHEIGHT" and must be present; only the width is used, for the bar width
		// fraction below.
		String size = sizes[0];
		String w = size.substring(0, size.indexOf('x'));
		int chartWidth = Integer.parseInt(w);

		/** Abstand der Balken ("chbh") */
		double itemMargin = -1.0;
		// -1 marks "not set", and setupChart then leaves the renderer default.
		double maxBarWidth = -1.0;
		String[] chbh = (String[]) params.get("chbh");
		if (chbh != null) {
			String[] specs = chbh[0].split(",");

			// "a" and "r" keep the renderer defaults; for "50,30" with chs width 500, itemMargin
			// is 30/50 = 0.6 and maxBarWidth is 50/500 = 0.1.
			if (!"a".equals(specs[0]) && !"r".equals(specs[0])) {
				double width = Integer.parseInt(specs[0]);
				if (specs.length > 1) {
					double spaceBetweenBarsInGroup = Integer
							.parseInt(specs[1]);
					// normalize
					double d = spaceBetweenBarsInGroup / width;
					// The margin is capped at 1, so a gap wider than the bar still gives 1.
					if (d > 1)
						d = 1;
					itemMargin = d;
				}
				maxBarWidth = width / chartWidth;
			}
		}

		/** Min- und Max-Marker ("chm") */
		List<Color> extreme = new ArrayList<Color>();
		// chm entries are split on '|'; the first four entries are skipped and each later entry
		// with more than two comma fields gives its second field as a color.
		String[] chms = (String[]) params.get("chm");
		if (chms != null && chms.length > 0) {
			chms = breakString(chms[0], '|');
			if (chms != null && chms.length >= 4) {
				for (int i = 4; i < chms.length; i++) {
					String s = chms[i];
					String[] splitted = breakString(s, ',');
					if (splitted != null && splitted.length > 2) {
						String c = splitted[1];

						Color color = parseColor(c);

						extreme.add(color);
					}
				}
			}
		}

		// Two fallback colors are used when chm yields none.
		if (extreme.size() == 0) {
			extreme.add(parseColor("FF0000"));
			extreme.add(parseColor("990000"));
		}

		// Styling runs before the grid and fill steps, which overwrite the gridline stroke and
		// paint that setupChart sets.
		setupChart(chart, legend, colors, insets, lowerBound, upperBound,
				itemMargin, maxBarWidth, extreme, legendW, legendH, pos);

		/**
		 * Grid lines ("chg") and fills ("chf")
		 */
		String[] gridStr = (String[]) params.get("chg");
		if (gridStr != null) {
			processGridLinesSpec(gridStr[0], chart);
		} else {
			// Without chg only horizontal gridlines show, drawn with a plain solid BasicStroke.
			CustomCategoryPlot plot = (CustomCategoryPlot) chart.getPlot();
			plot.setDomainGridlinesVisible(false);
			plot.setRangeGridlinesVisible(true);
			plot.setRangeGridlineStroke(new BasicStroke());
		}
		String[] fillStr = (String[]) params.get("chf");
		if (fillStr != null) {
			// Several '|'-separated fill specs are applied in order, so a later spec for the same
			// target wins.
			int i = fillStr[0].indexOf('|');
			if (i != -1) {
				String[] fs = fillStr[0].split("\\|");
				for (int j = 0; j < fs.length; j++) {
					processFillSpec(fs[j], chart);
				}
			} else {
				processFillSpec(fillStr[0], chart);
			}
		}

		/**
		 * Google Chart axis title modified
		 */
		Label dLabel = null;
		String[] dal = (String[]) params.get("dal");
		// dal gives the domain axis title and dfl its "size,color", for example "14,FF0000"; a
		// non-numeric size falls back to 12, and without dfl the label keeps size 0 and a null
		// color.
		if (dal != null && dal.length > 0) {
			dLabel = new Label(dal[0]);
			String[] dfl = (String[]) params.get("dfl");
			if (dfl != null && dfl.length > 0) {
				String df = dfl[0];
				String[] sc = df.split(",");

				// Starts at 12, and the catch also resets it to 12 when the first field is not a
				// number.
				int size_ = 12;
				try {
					size_ = Integer.parseInt(sc[0]);
				} catch (NumberFormatException ex) {
					size_ = 12;
				}

				Color color = Color.black;
				if (sc.length > 1) {
					color = parseColor(sc[1]);
				}
				dLabel.setSize(size_);
				dLabel.setColor(color);
			}
		}

		Label rLabel = null;
		String[] ral = (String[]) params.get("ral");
		// Range axis title from ral and rfl, read the same way as dal and dfl.
		if (ral != null && ral.length > 0) {
			rLabel = new Label(ral[0]);
			String[] rfl = (String[]) params.get("rfl");
			if (rfl != null && rfl.length > 0) {
				String df = rfl[0];
				String[] sc = df.split(",");

				int size_ = 12;
				try {
					size_ = Integer.parseInt(sc[0]);
				} catch (NumberFormatException ex) {
					size_ = 12;
				}

				Color color = Color.black;
				if (sc.length > 1) {
					color = parseColor(sc[1]);
				}
				rLabel.setSize(size_);
				rLabel.setColor(color);
			}
		}

		// Runs after setupChart so that it reads the main domain axis font as styled by then.
		addExtraAxis((CustomCategoryPlot) chart.getPlot(), labelX, labelY,
				dLabel, rLabel);

		// Titles are added last, after the legend subtitle; the chts restyle loop changes only
		// TextTitle subtitles, so the LegendTitle is untouched.
		setTitle(chart, params, font);
		return chart;
	}

	/**
	 * Each '|'-separated chtt line becomes a gray TextTitle with '+' read as a space, at 14/12 of
	 * the base font size, so 12pt becomes 14pt; chts then recolors and resizes every TextTitle on
	 * the chart.
	 */
	private void setTitle(JFreeChart chart, Map params, Font font) {
		String[] titleStr = (String[]) params.get("chtt");
		if (titleStr != null) {
			String[] s = breakString(titleStr[0], '|');
			for (int i = 0; i < s.length; i++) {
				TextTitle t = new TextTitle(s[i].replace('+', ' '));
				t.setPaint(Color.gray);
				t.setFont(font
						.deriveFont(font.getSize2D() * 14 / 12));
				chart.addSubtitle(t);
			}
			String[] fontStr = (String[]) params.get("chts");
			if (fontStr != null) {
				// "FF0000,20" gives color FF0000 and size 20, and "FF0000" alone gives size 12;
				// this size replaces the 14/12 scaling rather than adding to it.
				int c1 = fontStr[0].indexOf(',');
				String colorStr = null;
				String fontSizeStr = null;
				if (c1 != -1) {
					colorStr = fontStr[0].substring(0, c1);
					fontSizeStr = fontStr[0].substring(c1 + 1);
				} else {
					colorStr = fontStr[0];
				}
				Color color = parseColor(colorStr);
				int size = 12;
				if (fontSizeStr != null) {
					size = Integer.parseInt(fontSizeStr);
				}
				for (int i = 0; i < chart.getSubtitleCount(); i++) {
					Title t = chart.getSubtitle(i);
					if (t instanceof TextTitle) {
						TextTitle tt = (TextTitle) t;
						tt.setPaint(color);
						tt.setFont(font.deriveFont((float) size));
					}
				}
			}
		}
	}

	/**
	 * For "0:|a|b|1:|c|d" the result is {0:[a,b], 1:[c,d]}; a non-empty chxl with no "n:|" key
	 * throws RuntimeException.
	 */
	private Map<Integer, String[]> getAxisLabels(Map params) {
		Map<Integer, String[]> labelList = new HashMap<Integer, String[]>();
		String[] axisLabelStr = (String[]) params.get("chxl");
		if (axisLabelStr != null) {
			// A key is one or more digits followed by ":|"; a label text of that shape would also
			// be read as a new key.
			Pattern p = Pattern.compile("\\d+:\\|");
			Matcher m = p.matcher(axisLabelStr[0]);
			if (m.find()) {
				int keyStart = m.start();
				int labelStart = m.end();
				// Each later key closes the previous label block: the key digits end two
				// characters before labelStart, and the block ends one character before the next
				// key so the '|' joining them is dropped.
				while (m.find(labelStart)) {
					String keyStr = axisLabelStr[0].substring(keyStart,
							labelStart - 2);
					int axisIndex = Integer.parseInt(keyStr);
					keyStart = m.start();
					String labelStr = axisLabelStr[0].substring(labelStart,
							keyStart - 1);
					String[] labels = breakString(labelStr, '|');
					labelList.put(axisIndex, labels);
					labelStart = m.end();
				}

				String keyStr = axisLabelStr[0].substring(keyStart,
						labelStart - 2);
				int axisIndex = Integer.parseInt(keyStr);
				String labelStr = axisLabelStr[0].substring(labelStart);
				// A trailing '|' is trimmed so the last axis does not get an empty label.
				if (labelStr.endsWith("|")) {
					labelStr = labelStr.substring(0, labelStr.length() - 1);
				}
				String[] labels = breakString(labelStr, '|');
				labelList.put(axisIndex, labels);
			} else {
				throw new RuntimeException("No matching pattern!");
			}
		}
		return labelList;
	}

	/**
	 * s holds '|'-separated series: bottom whisker, box bottom, box top, top whisker, median, then
	 * any number of outlier series, each a comma list with one value per category; fewer than five
	 * series give an empty dataset.
	 */
	private BoxAndWhiskerCategoryDataset getDataset(double maxValue, String s,
			String[] categories) {

		DefaultBoxAndWhiskerCategoryDataset result = new DefaultBoxAndWhiskerCategoryDataset();
		String[] series = s.split("\\|");

		if ((series != null) && (series.length > 4)) {
			String[] bottomLines = series[0].split(",");
			String[] bottomBoxes = series[1].split(",");
			String[] topBoxes = series[2].split(",");
			String[] topLines = series[3].split(",");
			String[] medians = series[4].split(",");
			List<String[]> outliers = new ArrayList<String[]>();
			if (series.length >= 5) {
				for (int i = 5; i < series.length; i++) {
					outliers.add(series[i].split(","));
				}
			}
			// Every series must have at least as many values as bottomLines, or the array access
			// throws ArrayIndexOutOfBoundsException, which is not caught.
			if ((bottomLines != null) && (bottomLines.length > 0)) {
				for (int i = 0; i < bottomLines.length; i++) {
					String sBottomLine = bottomLines[i];
					String sBottomBox = bottomBoxes[i];
					String sTopBox = topBoxes[i];
					String sTopLine = topLines[i];
					String sMedian = medians[i];

					GoogleData gd = null;
					try {
						gd = new GoogleData(maxValue, sBottomLine, sBottomBox,
								sTopBox, sTopLine, sMedian);
						// Outliers
						if (outliers.size() > 0) {
							for (int j = 0; j < outliers.size(); j++) {
								String[] sOutliers = outliers.get(j);
								// Each outlier series adds one value for category i, so category 0
								// of the demo data gets 49 and 37.
								String sOutlier = sOutliers[i];
								gd.addOutlier(sOutlier);
							}
						}

						// With the demo data and maxValue 6, category 0 becomes whiskers 3.3 and
						// 5.52, box 4.5 to 4.98 and median 4.62; category 6 has -1 whiskers and is
						// dropped here.
						if ((gd.bottomLine > 0) && (gd.topLine > 0)) {
							BoxAndWhiskerItem item = this.getItem(
									gd.getMean(), gd.median, gd.bottomBox,
									gd.topBox, gd.bottomLine, gd.topLine,
									gd.getMinOutlier(), gd.getMaxOutlier(),
									gd.outliers);

							// An index past the category names gets the fallback name.
							String categorie = categories != null && categories.length > i ? categories[i]
									: "Category " + i;

							// All boxes share the single row key "Serie", which is why setupChart
							// colors only series 0.
							result.add(item, "Serie", categorie);
						}
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Creates a box-and-whisker item to represent the distribution of the
	 * observations.
	 * <P>
	 * This method creates a new instance of the {@link BoxAndWhiskerItem} class
	 * each time it is called.
	 * 
	 * @param mean
	 *            the mean.
	 * @param median
	 *            the median.
	 * @param q1
	 *            the first quartile.
	 * @param q3
	 *            the third quartile.
	 * @param minRegularValue
	 *            the minimum regular value.
	 * @param maxRegularValue
	 *            the maximum regular value.
	 * @param minOutlier
	 *            the minimum outlier.
	 * @param maxOutlier
	 *            the maximum outlier.
	 * @param outliers
	 *            the outliers and far out values.
	 * 
	 * @return A box-and-whisker item.
	 */
	private BoxAndWhiskerItem getItem(double mean, double median, double q1,
			double q3, double minRegularValue, double maxRegularValue,
			double minOutlier, double maxOutlier, List outliers) {
		// The mean passed in equals the median, because GoogleData.getMean returns the median.
		return new BoxAndWhiskerItem(new Double(mean), new Double(median),
				new Double(q1), new Double(q3), new Double(minRegularValue),
				new Double(maxRegularValue), new Double(minOutlier), new Double(
						maxOutlier), outliers);
	}

	/**
	 * Replaces the renderer and restyles the plot, legend and value axis; it casts the plot to
	 * CustomCategoryPlot and the range axis to NumberAxis.
	 */
	private JFreeChart setupChart(JFreeChart chart, String legendString,
			String colorString, RectangleInsets insets, double min, double max,
			double itemMargin, double maxBarWidth, List<Color> extreme,
			double legendW, double legendH, RectangleEdge pos) {

		// The legend built by createBoxAndWhiskerChart is removed; a new one is added below only
		// when legend labels are given.
		chart.removeLegend();

		CustomCategoryPlot plot = (CustomCategoryPlot) chart.getPlot();

		/** Hintergrundfarbe der Plot-Area */
		plot.setBackgroundPaint(Color.white);
		// A null outline paint means no border is drawn around the plot area.
		plot.setOutlinePaint(null);

		/** Margins (Insets) zwischen Plotzeichnung, Label und Achsen */
		plot.setInsets(insets);

		/** Minor Grid */
		plot.setRangeMinorGridlinesVisible(false);
		plot.setRangeZeroBaselineVisible(false);
		// An eight-digit color string goes through parseColor's RRGGBBAA branch.
		plot.setRangeMinorGridlinePaint(parseColor("FFFFFFFF"));

		// Farben lt. Google Chart
		if (colorString == null || colorString.isEmpty()) {
			// Palette order: bottom whisker, box, top whisker, median, outliers; later entries
			// reach only the legend label generator.
			colorString = "0CBF0B,FF9900,0000FF,000000,FF0000,990000,000000";
		}

		// Colors may be '|' or ',' separated; the comma split is used only when the pipe split
		// gives fewer than two parts, so "A,B,C" yields three colors.
		String[] sColors = colorString.split("\\|");
		if (sColors.length < 2) {
			sColors = colorString.split(",");
		}
		List<Color> colors = new ArrayList<Color>();
		if (sColors != null && sColors.length > 0) {
			for (int i = 0; i < sColors.length; i++) {
				// Each entry must be 6 or 8 hex digits, or parseColor throws.
				Color color = parseColor(sColors[i]);
				colors.add(color);
			}
		}

		// unterer Whisker = green
		Color bottomLineColor = colors.size() > 0 ? colors.get(0)
				: new Color(12, 191, 11);
		// outline = orange
		Color outline = colors.size() > 1 ? colors.get(1) : new Color(
				255, 153, 0);
		// oberer Whisker = blue
		Color topLineColor = colors.size() > 2 ? colors.get(2)
				: new Color(0, 0, 255);
		// Median = black
		Color medianColor = colors.size() > 3 ? colors.get(3)
				: Color.black;
		// Outlier = red
		Color outliersColor = colors.size() > 4 ? colors.get(4)
				: new Color(255, 0, 0);

		/** Renderer to Plot */
		CustomBoxAndWhiskerRenderer renderer = new CustomBoxAndWhiskerRenderer(
				outliersColor, topLineColor, bottomLineColor, extreme);

		// The custom renderer replaces the BoxAndWhiskerRenderer installed by
		// createBoxAndWhiskerChart; all settings below go to the new one.
		plot.setRenderer(renderer);
		renderer.setFillBox(true);
		// The mean equals the median in this data, so only the median mark is drawn.
		renderer.setMeanVisible(false);
		// In JFreeChart's box renderer the artifact paint colors the median and mean marks.
		renderer.setArtifactPaint(medianColor);
		// Values left at -1 by build keep the renderer's own defaults.
		if (itemMargin > -1.0)
			renderer.setItemMargin(itemMargin);
		if (maxBarWidth > -1.0)
			renderer.setMaximumBarWidth(maxBarWidth);

		/** Grid: Hintergrund-Color */
		plot.setRangeGridlinePaint(new Color(255, 234, 169));

		/** Series Color (Public Getter- und Setter-Methoden) */
		Paint paint = outline;

		// The dataset has one series, so this sets both the box fill and outline to the second
		// palette color.
		renderer.setSeriesPaint(0, paint);
		renderer.setSeriesOutlinePaint(0, paint);

		/**
		 * Legenden-Color ( Solange keine Public Getter und Setter Methode
		 * existiert, müssen hierzu einige Abstractionen in die Implementierung
		 * Eastwood eingebaut werden )
		 */
		if (legendString != null && !legendString.isEmpty()) {
			// Legend labels are split on '|' only; the demo passes six.
			String[] sLabels = legendString.split("\\|");
			if (sLabels != null && sLabels.length > 0) {
				List<String> labels = Arrays.asList(sLabels);
				if (labels.size() > 0) {
					// legend is built almost the way it is in the renderer but
					// colors (paints) and labels are defined
					// internal in boxAndwhisker renderer, so its impossible to
					// change the legend.
					Plot p = chart.getPlot();
					if (p instanceof CategoryPlot) {
						// Every series index up to the label count is marked visible in the
						// legend, with the base set hidden first.
						renderer.setLegendItemLabelGenerator(new BoxPlotSeriesLabelGenerator(
								labels, colors));
						renderer.setBaseSeriesVisibleInLegend(false);
						for (int i = 0; i < labels.size(); i++) {
							renderer.setSeriesVisibleInLegend(i, Boolean.TRUE);
						}
					}
				}
				// The legend's padding is legendH on top and bottom and legendW on the left and
				// right.
				LegendTitle legend = new LegendTitle(plot);
				legend.setPadding(legendH, legendW, legendH, legendW); // top,
																		// left,
																		// bottom,
																		// right
				legend.setPosition(pos);
				chart.addSubtitle(legend);
			}
		}

		// The cast holds because createBoxAndWhiskerChart installs a NumberAxis.
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		Stroke stroke = rangeAxis.getAxisLineStroke();
		// Gridlines use the axis line stroke; build replaces it afterwards either way.
		plot.setRangeGridlineStroke(stroke);

		// drehen der Achse
		rangeAxis.setLabelAngle(Math.toRadians(90));

		// With min 0 and max 6 the axis spans 0 to 6.1, so a 100% value stays inside the plot.
		rangeAxis.setRange(min, max + 0.1);

		// custom tick units
		final TickUnitSource tus = createStandardTickUnits();
		// Tick spacing is chosen from the units built by createStandardTickUnits.
		rangeAxis.setStandardTickUnits(tus);

		return chart;
	}

	/**
	 * Adds extra domain axes from the x label lists and sets the range axis label from the y
	 * lists; xIndex counts the added axes, so each takes the next free index.
	 */
	private void addExtraAxis(CustomCategoryPlot plot,
			List<String[]> xLabels, List<String[]> yLabels, Label dLabel,
			Label rLabel) {

		int xIndex = 0;
		// The second x label list becomes a secondary axis at index 1.
		if (xLabels.size() > 1 && xLabels.get(1) != null) {
			String[] secondaryLabels = xLabels.get(1);
			GCategoryAxis axis = new GCategoryAxis();
			axis.setAxisLineVisible(false);
			axis.setTickLabels(java.util.Arrays.asList(secondaryLabels));
			xIndex++;
			plot.setDomainAxis(xIndex, axis);
			plot.setDomainAxisLocation(xIndex, AxisLocation.BOTTOM_OR_LEFT);
		}
		// The third x list is used only when no domain title is given; if the second list was
		// missing it takes index 1.
		if (dLabel == null && xLabels.size() > 2 && xLabels.get(2) != null) {
			String[] thirdLabels = xLabels.get(2);
			CategoryAxis mainAxis = plot.getDomainAxis();
			Font f = mainAxis.getLabelFont();
			Paint p = mainAxis.getLabelPaint();
			// paint configuration
			xIndex++;
			GCategoryAxis axisCategory = new GCategoryAxis();
			axisCategory.setAxisLineVisible(false);
			axisCategory.setTickLabels(java.util.Arrays.asList(thirdLabels));
			// The third axis copies the main domain axis's label font and paint for its tick
			// labels.
			axisCategory.setTickLabelFont(f);
			axisCategory.setTickLabelPaint(p);
			plot.setDomainAxis(xIndex, axisCategory);
			plot.setDomainAxisLocation(xIndex, AxisLocation.BOTTOM_OR_LEFT);
		}

		// The domain title is shown as the single tick label of one more axis, in the main label
		// font at the dfl size.
		if (dLabel != null) {
			CategoryAxis mainAxis = plot.getDomainAxis();
			Font f = mainAxis.getLabelFont();
			Font f2 = f.deriveFont((float) dLabel.getSize());
			Paint p = dLabel.getColor();
			// paint configuration
			xIndex++;
			GCategoryAxis axisCategory = new GCategoryAxis();
			axisCategory.setAxisLineVisible(false);
			axisCategory.setTickLabels(java.util.Arrays.asList(dLabel
					.getTitle()));
			axisCategory.setTickLabelFont(f2);
			axisCategory.setTickLabelPaint(p);
			plot.setDomainAxis(xIndex, axisCategory);
			plot.setDomainAxisLocation(xIndex, AxisLocation.BOTTOM_OR_LEFT);
		}
		// Only the first label of the second y entry is used as the range axis label.
		if (yLabels.size() > 1) {
			String[] secondaryLabels = yLabels.get(1);
			if (secondaryLabels != null && secondaryLabels.length > 0) {
				plot.getRangeAxis().setLabel(secondaryLabels[0]);
			}
		}
		// Runs after the y list, so a ral title replaces that label.
		if (rLabel != null) {
			CategoryAxis mainAxis = plot.getDomainAxis();
			Font f = mainAxis.getLabelFont();
			Font f2 = f.deriveFont((float) rLabel.getSize());
			plot.getRangeAxis().setLabel(rLabel.getTitle());
			plot.getRangeAxis().setLabelFont(f2);
			plot.getRangeAxis().setLabelPaint(rLabel.getColor());
		}
	}

	/**
	 * Parses the string and returns a color.
	 * 
	 * @param text
	 *            the text.
	 * 
	 * @return The color.
	 */
	public static Color parseColor(String text) {

		if (text == null)
			throw new IllegalArgumentException(
					"Null 'text' argument (in parseColor(String)).");

		// Only 6 or 8 characters are accepted; eight are read as RRGGBBAA, so "FFFFFF80" is white
		// with alpha 128.
		if ((text.length() != 6) && (text.length() != 8))
			throw new IllegalArgumentException(
					"Invalid color representation " + text
							+ ", it should be RRGGBB or RRGGBBAA");

		// Six digits go through Color.decode and give an opaque color; non-hex text throws
		// NumberFormatException.
		if (text.length() == 6)
			return Color.decode("0x" + text);
		else {
			// colors defined with 8-char hexadecimal strings
			int r = Integer.parseInt(text.substring(0, 2), 16);
			int g = Integer.parseInt(text.substring(2, 4), 16);
			int b = Integer.parseInt(text.substring(4, 6), 16);
			int a = Integer.parseInt(text.substring(6, 8), 16);

			return new Color(r, g, b, a);
		}
	}

	/**
	 * Creates a complete box-and-whisker chart.
	 * 
	 * @param title
	 *            the chart title.
	 * @param categoryAxisLabel
	 *            the label for the category axis (<code>null</code> permitted).
	 * @param valueAxisLabel
	 *            the label for the value axis (<code>null</code> permitted).
	 * @param dataset
	 *            the dataset.
	 * @param legend
	 *            a flag indicating whether or not a legend is required.
	 */
	public static JFreeChart createBoxAndWhiskerChart(String title,
			String categoryAxisLabel, String valueAxisLabel,
			BoxAndWhiskerCategoryDataset dataset, boolean legend) {

		// Builds the plot as a CustomCategoryPlot inside an ExtendedJFreeChart, the types that
		// build, setupChart and processFillSpec cast to.
		CategoryAxis categoryAxis = new CategoryAxis(categoryAxisLabel);
		NumberAxis valueAxis = new NumberAxis(valueAxisLabel);
		// The automatic range is not forced to include zero.
		valueAxis.setAutoRangeIncludesZero(false); // override default
		BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();
		renderer.setBaseToolTipGenerator(new BoxAndWhiskerToolTipGenerator());
		CustomCategoryPlot plot = new CustomCategoryPlot(dataset,
				categoryAxis, valueAxis, renderer);
		ExtendedJFreeChart chart = new ExtendedJFreeChart(title,
				JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
		// The current chart theme is applied here, before setupChart and the spec handlers, so
		// their later settings take priority.
		ChartFactory.getChartTheme().apply(chart);
		return chart;

	}

	/**
	 * Nine tick units, each with a minor tick count of 2 or 5; TickUnits keeps them ordered by
	 * size, so the order of the add calls does not matter.
	 */
	public static TickUnitSource createStandardTickUnits() {

		final TickUnits units = new TickUnits();
		// "0.#" prints the fractional sizes 0.5, 1.5 and 2.5 with one decimal, while "0" prints
		// whole sizes such as 10.
		final DecimalFormat df7 = new DecimalFormat("0.#");
		final DecimalFormat df8 = new DecimalFormat("0");

		units.add(new NumberTickUnit(1.5, df7, 2));
		units.add(new NumberTickUnit(1.0, df8, 2));
		units.add(new NumberTickUnit(10, df8, 2));
		units.add(new NumberTickUnit(100, df8, 2));

		units.add(new NumberTickUnit(2.5, df7, 5));
		units.add(new NumberTickUnit(25, df8, 5));
		units.add(new NumberTickUnit(0.5, df7, 5));
		units.add(new NumberTickUnit(5, df8, 5));
		units.add(new NumberTickUnit(50, df8, 5));

		return units;
	}

	/**
	 * Unlike String.split, every piece is kept, including empty and trailing ones: "a||b|" gives
	 * ["a","","b",""], and the result always has at least one element.
	 */
	private static String[] breakString(String text, char separator) {
		if (text == null) {
			throw new IllegalArgumentException("Null 'text' argument.");
		}
		List temp = new ArrayList();
		String current = text;
		int i = current.indexOf(separator);
		while (i != -1) {
			String line = current.substring(0, i);
			temp.add(line);
			current = current.substring(i + 1);
			i = current.indexOf(separator);
		}
		temp.add(current);
		String[] result = new String[temp.size()];
		for (int j = 0; j < temp.size(); j++) {
			result[j] = (String) temp.get(j);
		}
		return result;
	}

	/**
	 * Runs setupChart and addExtraAxis directly on fixed sample data with maxValue 6, without
	 * going through build; the marker color list is null here.
	 */
	public static JPanel createDemoPanel(BoxAndWhiskerChartBuilder builder) {
		String s = "55,50,15,45,10,50,-1|75,75,30,65,24,75,-1|83,85,45,80,39,85,-1|92,100,63,90,80,100,-1|77,80,40,70,30,80,-1|49,-1,8,95,-1,-1,-1|37,-1,-1,100,5,-1,-1";
		String[] categories = { "Deutsch", "Mathematik", "Franz\u00f6sisch",
				"Laetin", "Oder 1", "Oder 2" };

		JFreeChart chart = createBoxAndWhiskerChart(null, null, null,
				builder.getDataset(6, s, categories), true);

		String legendString = "Unterer Whisker|Box mit unterem/oberen Quartil|Oberer Whisker|Median|Milde Ausreisser|Extreme Ausreisser";
		String colorString = "0CBF0B|FF9900|0000FF|000000|FF0000|990000";
		RectangleInsets insets = new RectangleInsets(10, 20, 10, 10);
		String[] secondaryLabels = new String[] { "LP1", "LP2", "LP3", "LP4",
				"LP5", "LP6" };
		String[] thirdLabels = new String[] { "Facht mit Notendurchschnitt" };

		List<String[]> xLabels = new ArrayList<String[]>();
		xLabels.add(categories);
		xLabels.add(secondaryLabels);
		xLabels.add(thirdLabels);

		List<String[]> yLabels = new ArrayList<String[]>();
		// A null placeholder keeps "Note" at index 1, the y entry that addExtraAxis reads.
		yLabels.add(null);
		yLabels.add(new String[] { "Note" });

		String chbh = "50,30,80";
		double itemMargin = -1.0;
		double maxBarWidth = -1.0;
		String[] specs = chbh.split(",");

		// "50,30,80" gives itemMargin 30/50 = 0.6; maxBarWidth stays -1 because no chart width is
		// known.
		if (!"a".equals(specs[0]) && !"r".equals(specs[0])) {
			double width = Integer.parseInt(specs[0]);
			if (specs.length > 1) {
				double spaceBetweenBarsInGroup = Integer.parseInt(specs[1]);
				// normalize
				double d = spaceBetweenBarsInGroup / width;
				if (d > 1)
					d = 1;
				itemMargin = d;
			}
		}

		builder.setupChart(chart, legendString, colorString, insets, 0, 6,
				itemMargin, maxBarWidth, null, 0, 0, RectangleEdge.RIGHT);

		builder.addExtraAxis((CustomCategoryPlot) chart.getPlot(), xLabels,
				yLabels, null, null);
		return new ChartPanel(chart);
	}

	/**
	 * chg General syntax: chg=
	 * x_axis_step_size,y_axis_step_size,line_segment_length,blank_segment_length[,x_offset,y
	 * _offset] Example:: chg=10,10,3,2,0,5
	 * 
	 * @param spec
	 *            String
	 * @param chart
	 *            JFreeChart
	 */
	private static void processGridLinesSpec(String spec, JFreeChart chart) {
		// For "10,10,3,2,0,5" the step sizes become 0.1, the dash runs 2.55 on and 1.7 off, and
		// the y offset is 0.05; the x offset field is not read.
		String[] parts = breakString(spec, ',');
		double xAxisStepSize = 0.0;
		double yAxisStepSize = 0.0;
		float lineSegLength = 3.0f;
		float blankSegLength = 6.0f;
		double yOffset = 0.0;
		// Fields that do not parse keep their defaults: step 0, dash 3 on and 6 off, offset 0.
		if (parts.length > 0) {
			try {
				xAxisStepSize = Double.parseDouble(parts[0]);
			} catch (NumberFormatException ex) {
			}
		}
		if (parts.length > 1) {
			try {
				yAxisStepSize = Double.parseDouble(parts[1]);
			} catch (NumberFormatException ex) {
			}
		}
		if (parts.length > 2) {
			try {
				lineSegLength = Float.parseFloat(parts[2]);
				// Dash lengths are scaled by 0.85, so 3 becomes 2.55.
				lineSegLength = lineSegLength * 0.85f;
			} catch (NumberFormatException ex) {
			}
		}
		if (parts.length > 3) {
			try {
				blankSegLength = Float.parseFloat(parts[3]);
				blankSegLength = blankSegLength * 0.85f;
			} catch (NumberFormatException ex) {
			}
		}
		if (parts.length > 5) {
			try {
				yOffset = Double.parseDouble(parts[5]);
			} catch (NumberFormatException ex) {
			}
		}
		// Both lengths at 0 become a 1-on, 0-off dash, a solid line.
		if (lineSegLength == 0 && blankSegLength == 0)
			lineSegLength = 1;

		// A line length of 0 or less leaves the plot's gridlines unchanged.
		if (lineSegLength > 0) {
			Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND, 10.0f, new float[] { lineSegLength,
							blankSegLength }, 0.0f);

			CustomCategoryPlot plot = (CustomCategoryPlot) chart.getPlot();

			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			plot.setDomainGridlineStroke(stroke);
			plot.setRangeGridlineStroke(stroke);
			// Step sizes and the offset are passed to the plot as fractions of 100.
			plot.setXAxisStepSize(xAxisStepSize / 100.0);
			plot.setYAxisStepSize(yAxisStepSize / 100.0);
			plot.setRangeGridlinePaint(Color.gray);
			plot.setDomainGridlinePaint(Color.gray);
			plot.setyOffset(yOffset / 100.0);
		}
	}

	/**
	 * Processes a fill specification ("chf"), e.g. solid fills
	 * chf=bg,s,EFEFEF, linear gradients chf=c,lg,80,76A4FB,1,224499,0 or
	 * series fills chf=b0,s,FF0000.
	 * 
	 * @param spec
	 *            String
	 * @param ch
	 *            JFreeChart
	 */
	private static void processFillSpec(String spec, JFreeChart ch) {

		// The cast requires a chart made by createBoxAndWhiskerChart.
		ExtendedJFreeChart chart = (ExtendedJFreeChart) ch;
		// "bg" is tested before "b" because it also starts with "b" and would otherwise be read as
		// a series fill.
		if (spec.startsWith("bg")) {
			// Strips "bg,"; for "bg,s,EFEFEF" the next strip leaves "EFEFEF".
			spec = spec.substring(3);
			if (spec.startsWith("s")) {
				spec = spec.substring(2);
				Color c = parseColor(spec);
				chart.setBackgroundPaint(c);
			} else if (spec.startsWith("lg")) {
				spec = spec.substring(3);
				// For "90,FFFFFF,0,000000,1" the angle is 90 degrees (π/2 radians), the colors are
				// the second and fourth fields and the offsets the third and fifth.
				String[] args = breakString(spec, ',');
				// 0 angle ::= lg, 1 ::= col0, 2 ::= f0, 3 ::= col1, 4 ::= f1
				int angle = Integer.parseInt(args[0]);
				Color c0 = parseColor(args[1]);
				float f0 = Float.parseFloat(args[2]);
				Color c1 = parseColor(args[3]);
				float f1 = Float.parseFloat(args[4]);

				chart.setF0(f0);
				chart.setF1(f1);
				// convert angle to radian
				chart.setAngle(Math.PI / 180.0 * angle);

				// Both gradient points are at the origin; the angle and offsets go to the chart
				// through the setters above.
				GradientPaint gp = new GradientPaint(0f, 0f, c0, 0f, 0f, c1);
				chart.setBackgroundPaint(gp);
			} else
				chart.setBackgroundPaint(Color.white);
		} else if (spec.startsWith("c")) {
			// The "c" branch fills the plot area; its gradient form casts the plot to
			// GCategoryPlot, and an unknown fill type here sets the chart background to white.
			spec = spec.substring(2);
			if (spec.startsWith("s")) {
				spec = spec.substring(2);
				Color c = parseColor(spec);
				chart.getPlot().setBackgroundPaint(c);
			} else if (spec.startsWith("lg")) {
				spec = spec.substring(3);
				String[] args = breakString(spec, ',');
				// 0 angle ::= lg, 1 ::= col0, 2 ::= f0, 3 ::= col1, 4 ::= f1
				int angle = Integer.parseInt(args[0]);
				Color c0 = parseColor(args[1]);
				float f0 = Float.parseFloat(args[2]);
				Color c1 = parseColor(args[3]);
				float f1 = Float.parseFloat(args[4]);

				GCategoryPlot gcplot = (GCategoryPlot) chart.getPlot();
				gcplot.setF0(f0);
				gcplot.setF1(f1);
				// convert angle to radian
				gcplot.setAngle(Math.PI / 180.0 * angle);

				gcplot.setBackgroundPaint(new GradientPaint(0f, 0f,
						c0, 0f, 0f, c1));
			} else
				chart.setBackgroundPaint(Color.white);
		} else if (spec.startsWith("b") && chart.getPlot() instanceof GCategoryPlot) {
			int serie = new Integer(spec.substring(1, spec.indexOf(",")))
					.intValue();
			GCategoryPlot gcplot = (GCategoryPlot) chart.getPlot();
			spec = spec.substring(spec.indexOf(",") + 1);
			if (spec.startsWith("s")) {
				spec = spec.substring(2);
				Color c = parseColor(spec);
				gcplot.getRenderer().setSeriesPaint(serie, c);
			} else {
				// Gradient series fills use only the two colors, for "lg,90,FF0000,0,0000FF,1"
				// FF0000 and 0000FF; the angle and offsets are skipped.
				spec = spec.substring(3);
				String[] args = breakString(spec, ',');
				Color c0 = parseColor(args[1]);
				Color c1 = parseColor(args[3]);
				gcplot.getRenderer().setSeriesPaint(serie,
						new GradientPaint(0f, 0f, c0, 0f, 0f, c1));
			}
		}
	}

	/**
	 * Shows the demo chart in an 860 by 348 frame centered on the screen.
	 */
	public static void main(String[] args) {

		BoxAndWhiskerChartBuilder test = new BoxAndWhiskerChartBuilder();
		final ApplicationFrame demo = new ApplicationFrame(
				"JFreeChart: BoxAndWhiskerChartDemo1.java");
		final JPanel chartPanel = createDemoPanel(test);

		chartPanel.setPreferredSize(new Dimension(860, 348));
		demo.setContentPane(chartPanel);

		demo.pack();
		RefineryUtilities.centerFrameOnScreen(demo);
		demo.setVisible(true);

	}

	/**
	 * Holds an axis title with its font size and color; size stays 0 and color null until the
	 * setters run.
	 */
	private class Label {

		private String title;

		private int size;

		private Color color;

		public Label(String title) {
			this.title = title;
		}

		public String getTitle() {
			return this.title;
		}

		public int getSize() {
			return this.size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public Color getColor() {
			return this.color;
		}

		public void setColor(Color color) {
			this.color = color;
		}
	}

	/**
	 * Converts one category's percentage strings into axis units by scaling against maxValue;
	 * getDataset reads its public fields directly.
	 */
	private class GoogleData {

		private double maxValue;

		public double bottomLine;

		public double bottomBox;

		public double topBox;

		public double topLine;

		public double median;

		/**
		 * Holds scaled outlier values plus -1 entries for missing ones; this list is handed to
		 * BoxAndWhiskerItem as is.
		 */
		public List outliers = new ArrayList();

		/**
		 * With maxValue 6, "50" becomes 3.0; any non-numeric value throws NumberFormatException,
		 * which getDataset catches to skip the category.
		 */
		public GoogleData(double maxValue, String sBottomLine,
				String sBottomBox, String sTopBox, String sTopLine,
				String sMedian) throws NumberFormatException {
			this.maxValue = maxValue;
			this.bottomLine = this.maxValue * Double.parseDouble(sBottomLine)
					/ 100.0;
			this.bottomBox = this.maxValue * Double.parseDouble(sBottomBox)
					/ 100.0;
			this.topBox = this.maxValue * Double.parseDouble(sTopBox) / 100.0;
			this.topLine = this.maxValue * Double.parseDouble(sTopLine) / 100.0;
			this.median = this.maxValue * Double.parseDouble(sMedian) / 100.0;

		}

		public void addOutlier(String sOutlier) {
			double out = Double.parseDouble(sOutlier);
			// Values of -1 or lower are stored as -1 unscaled; anything above -1 is scaled like
			// the other values.
			if (out > -1) {
				double outlier = this.maxValue * out / 100.0;
				this.outliers.add(new Double(outlier));
			} else {
				this.outliers.add(new Double(-1));
			}
		}

		/**
		 * Ignores -1 entries, so outliers 2.94 and 2.22 give 2.22 and a list of only -1 entries
		 * gives positive infinity; with no outliers the bottom whisker is returned.
		 */
		public double getMinOutlier() {
			// wird das Minimum aufgrund des unteren Grenzwertes gesetzt
			double result = Double.POSITIVE_INFINITY;
			if (this.outliers != null && this.outliers.size() > 0) {
				for (int i = 0; i < this.outliers.size(); i++) {
					double db = ((Double) this.outliers.get(i)).doubleValue();
					// -1 ist ein kein Wert
					if ((db > -1) && (db < result)) {
						result = db;
					}
				}
				return result;
			} else {
				return Math.min(result, this.bottomLine);
			}
		}

		/**
		 * Compares -1 entries like any value, so 2.94 and 2.22 give 2.94 and a list of only -1
		 * entries gives -1; with no outliers the top whisker is returned.
		 */
		public double getMaxOutlier() {
			// wird das Maximum auf Grund des Maxwertes gesetzt
			double result = Double.NEGATIVE_INFINITY;
			if (this.outliers != null && this.outliers.size() > 0) {
				for (int i = 0; i < this.outliers.size(); i++) {
					double db = ((Double) this.outliers.get(i)).doubleValue();
					if (db > result) {
						result = db;
					}
				}
				return result;
			} else {
				return Math.max(result, this.topLine);
			}
		}

		/**
		 * Der Mittelwert wird oft mit mit dem Median gleichgesetzt...
		 * 
		 * @return double
		 */
		public double getMean() {
			// setupChart hides the mean mark, so this value is never drawn separately.
			return this.median;
		}
	}
}
