package net.galsavex.plugin.smartdoc.org.json;

import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A JSON object read from a JSON text (by org.json), given to scripts as a JavaScript object.
 */
public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    /**
     * Builds a JavaScript object of this JSON object in the given scope: nested objects and arrays become
     * JavaScript objects and arrays, JSON null becomes null.
     *
     * @param cx the current context
     * @param scope the scope of the new objects
     * @param convertHtmlEntities true to turn HTML entities in the strings into their characters
     * @return the JavaScript object
     */
    public Scriptable toObject(Context cx, Scriptable scope, boolean convertHtmlEntities) {
        return toObject(json, cx, scope, convertHtmlEntities);
    }

    static Scriptable toObject(org.json.JSONObject json, Context cx, Scriptable scope, boolean convertHtmlEntities) {
        Scriptable object = cx.newObject(scope);
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            object.put(key, object, toJS(json.opt(key), cx, scope, convertHtmlEntities));
        }
        return object;
    }

    static Object toJS(Object value, Context cx, Scriptable scope, boolean convertHtmlEntities) {
        if (value instanceof org.json.JSONObject) {
            return toObject((org.json.JSONObject) value, cx, scope, convertHtmlEntities);
        }
        if (value instanceof org.json.JSONArray) {
            return JSONArray.toObject((org.json.JSONArray) value, cx, scope, convertHtmlEntities);
        }
        if (value == null || value == org.json.JSONObject.NULL) {
            return null;
        }
        if (value instanceof String) {
            return convertHtmlEntities ? StringEscapeUtils.unescapeHtml((String) value) : value;
        }
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        return value;
    }
}
