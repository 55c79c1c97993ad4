package net.galsavex.plugin.velocityreport.org.json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * org.json's JSONObject, built from a text or from a map whose Date values are written as ISO 8601
 * text (convertDate) or as milliseconds.
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject(String source) {
		super(source);
	}

	public JSONObject(Map<?, ?> map, boolean convertDate) {
		super(convertDates(map, convertDate));
	}

	static Map<String, Object> convertDates(Map<?, ?> map, boolean convertDate) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Date) {
				if (convertDate) {
					SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					iso.setTimeZone(TimeZone.getTimeZone("UTC"));
					value = iso.format((Date) value);
				} else {
					value = ((Date) value).getTime();
				}
			}
			result.put(String.valueOf(e.getKey()), value);
		}
		return result;
	}
}
