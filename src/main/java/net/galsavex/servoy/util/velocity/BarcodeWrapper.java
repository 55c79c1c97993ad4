/*
 * Builds a barcode image reference from settings held in a map. The names of the map keys are read
 * through ObjectParameters. getTheURL assembles the generator URL from those settings and, as a
 * side effect, stores the resolution and height it read. toString rebuilds that URL and wraps it
 * in an HTML img tag, or an object tag for SVG outside the web client, using pixel width and
 * height. getURL returns the URL alone.
 */
package net.galsavex.servoy.util.velocity;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import net.galsavex.servoy.plugin.velocityreport.IVelocityHelper;
import net.galsavex.servoy.plugin.velocityreport.util.ObjectParameters;
import net.galsavex.servoy.plugin.velocityreport.util.Utils;

public class BarcodeWrapper {

	/**
	 * Filled in by getTheURL and toString from the map on each call; they are not kept between
	 * calls.
	 */
	private int					width;
	private int					height;
	private int					resolution;
	private final IVelocityHelper	plugin;
	private final Map<String, Object>	map;
	private static final int	screenResolution	= 96;

	/**
	 * Resolves the configured name of a setting; the map is then read under that name.
	 */
	private static String get(String key) {
		return ObjectParameters.getString(key);
	}

	public BarcodeWrapper(Map<String, Object> map, IVelocityHelper plugin) {

		this.plugin = plugin;
		this.map = map;
	}

	/**
	 * Calculates BarCode height in cm based on the screen resolution
	 */
	private String calculateHeight() {

		// Divides the pixel height by 48. Height 96 gives "2cm", and 100 gives "2.083cm" at the
		// default three fraction digits. The US locale keeps '.' as the decimal separator.
		String retour = NumberFormat.getNumberInstance(Locale.US).format(height / (screenResolution * 0.5));
		return retour + "cm";
	}

	/**
	 * A resolution of 0 or 1 gives 96; the default of 4 gives 384.
	 */
	private int calculateResolution() {

		if (resolution <= 1) {
			return screenResolution;
		}
		return resolution*screenResolution;
	}

	/**
	 * Trims and UTF-8 URL-encodes the value; null input or an encoding failure returns null.
	 */
	private String encode(String s) {

		if (s != null) {
			try {
				return s != null ? URLEncoder.encode(s.trim(), "UTF-8")
					: null;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * A stored value must be a Boolean, or the cast throws ClassCastException.
	 */
	private boolean getBoolean(String key, boolean def) {

		if (Utils.isNotEmpty(key)) {
			Object o = map.get(key);
			Boolean b = o != null ? (Boolean) o : null;
			if (b != null) {
				return b;
			}
		}
		return def;
	}

	private int getInt(String key, int def) {
		
		// Any result of 0 or below falls back to def.
		int i = Utils.getInt(map.get(key));
		return i > 0 ? i : def;
	}

	private String getString(String key, String def) {

		if (Utils.isNotEmpty(key)) {
			Object s = map.get(key);
			if (s != null) {
				// The value goes through plugin.wrap with formatting off, and its string form is
				// used.
				return plugin.wrap(s.toString(), false, false).toString();
			}
		}
		return def;
	}

	public String getURL() {

		return HtmlHelper.restoreTags(getTheURL());
	}

	private String getTheURL() {

		// Without data, nothing else is read and null is returned.
		String msg = getString(get("barcode.data"), null);
		if (Utils.isNotEmpty(msg)) {

			String type = getString(get("barcode.type"), "code128");
			String format = getString(get("barcode.format"), "png");
			boolean gray = getBoolean(get("barcode.gray"), false);
			String moduleWidth = getString(get("barcode.moduleWidth"), null);
			int wideFactor = getInt(get("barcode.wideFactor"), 0);
			String quietZone = getString(get("barcode.quietZone"), null);
			String placement = getString(get("barcode.placement"), null);
			int fontSize = getInt(get("barcode.fontSize"), 0);
			String font = getString(get("barcode.font"), null);
			String pattern = getString(get("barcode.pattern"), null);
			String minSize = getString(get("barcode.minSize"), null);
			String maxSize = getString(get("barcode.maxSize"), null);

			// Stores the resolution for calculateResolution; a missing or non-positive setting
			// gives 4.
			setResolution(getInt(get("barcode.resolution"), 4));
			height = getInt(get("barcode.height"), 0);

			StringBuffer buffer = new StringBuffer();
			buffer.append(plugin.getEastwoodURL());
			// Parameters are joined with "&amp;" because the URL is written into an HTML attribute
			// by toString.
			buffer.append("genbc?type=");
			buffer.append(type);
			buffer.append("&amp;fmt=");
			// The web client always requests PNG, whatever format is set.
			if (plugin.isWeb()) {
				buffer.append("png");
			} else {
				buffer.append(format);
			}
			buffer.append("&amp;msg=");
			// Only the data is URL-encoded; all other values are appended as given.
			buffer.append(encode(msg));
			buffer.append("&amp;res=");
			buffer.append(calculateResolution());

			if (Utils.isNotEmpty(placement)) {
				buffer.append("&amp;hrp=");
				buffer.append(placement);
			}

			if (fontSize > 0) {
				buffer.append("&amp;hrsize=");
				buffer.append(fontSize);
				buffer.append("pt");
			}

			if (Utils.isNotEmpty(font)) {
				buffer.append("&amp;hrfont=");
				buffer.append(font);
			}

			if (Utils.isNotEmpty(pattern)) {
				buffer.append("&amp;hrpattern=");
				buffer.append(pattern);
			}

			// Only a true setting is sent, so it always appears as "gray=true".
			if (gray) {
				buffer.append("&amp;gray=");
				buffer.append(gray);
			}

			if (Utils.isNotEmpty(moduleWidth)) {
				buffer.append("&amp;mw=");
				buffer.append(moduleWidth);
			}

			if (wideFactor > 0) {
				buffer.append("&amp;wf=");
				buffer.append(wideFactor);
			}

			if (Utils.isNotEmpty(quietZone)) {
				buffer.append("&amp;qz=");
				buffer.append(quietZone);
			}

			if (height > 0) {
				buffer.append("&amp;height=");
				buffer.append(calculateHeight());
			}

			if (Utils.isNotEmpty(minSize)) {
				buffer.append("&amp;min-symbol-size=");
				buffer.append(minSize);
			}

			if (Utils.isNotEmpty(maxSize)) {
				buffer.append("&amp;max-symbol-size=");
				buffer.append(maxSize);
			}
			return buffer.toString();
		}
		return null;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	@Override
	public String toString() {

		String msg = getString(get("barcode.data"), null);
		if (Utils.isNotEmpty(msg)) {
			// getTheURL resets height to the configured pixel value, which is read again just
			// below for the tag size.
			String url = getTheURL();
			if (url != null) {
				String format = getString(get("barcode.format"), "png");

				height = getInt(get("barcode.height"), 0);
				width = getInt(get("barcode.width"), 0);

				String id = getString(get("barcode.id"), null);

				StringBuffer buffer = new StringBuffer();
				if ("svg".equalsIgnoreCase(format) && !plugin.isWeb()) {
					buffer.append("<object type=\"image/svg+xml\" data=\"");
				} else {
					buffer.append("<img src=\"");
				}
				buffer.append(url);

				buffer.append("\" class=\"barcode");

				// Forced sizes default to the configured ones, and each is written only when
				// positive. Each attribute opens by closing the previous quoted value, and the
				// final "\">" closes the last one.
				int forcedWidth = getInt(get("barcode.forcedWidth"), width);
				int forcedHeight = getInt(get("barcode.forcedHeight"), height);

				if (forcedWidth > 0) {
					buffer.append("\" width=\"");
					buffer.append(forcedWidth);
				}
				if (forcedHeight > 0) {
					buffer.append("\" height=\"");
					buffer.append(forcedHeight);
				}
				if (Utils.isNotEmpty(id)) {
					buffer.append("\" id=\"");
					buffer.append(id);
				}
				buffer.append("\">");
				// Closes the same element type chosen above.
				if ("svg".equalsIgnoreCase(format) && !plugin.isWeb()) {
					buffer.append("</object>");
				} else {
					buffer.append("</img>");
				}
				return buffer.toString();
			}
		}
		return null;
	}
}
