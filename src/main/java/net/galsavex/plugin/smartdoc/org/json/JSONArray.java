package net.galsavex.plugin.smartdoc.org.json;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A JSON array read from a JSON text (by org.json), given to scripts as a JavaScript array.
 */
public class JSONArray {
    private final org.json.JSONArray json;

    public JSONArray(String source) throws JSONException {
        try {
            json = new org.json.JSONArray(source);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    /**
     * Builds a JavaScript array of this JSON array in the given scope (see JSONObject.toObject).
     */
    public Scriptable toObject(Context cx, Scriptable scope, boolean convertHtmlEntities) {
        return toObject(json, cx, scope, convertHtmlEntities);
    }

    static Scriptable toObject(org.json.JSONArray json, Context cx, Scriptable scope, boolean convertHtmlEntities) {
        Object[] items = new Object[json.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = JSONObject.toJS(json.opt(i), cx, scope, convertHtmlEntities);
        }
        return cx.newArray(scope, items);
    }
}
