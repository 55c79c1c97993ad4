/*
 * Carries the outcome of one submitted document to scripts: a map of named values, an error code
 * with its message, and whether it was the last document of the submit. The js_ getters form its
 * script API, and it is Serializable so the remote service can return it.
 */
package net.galsavex.servoy.plugins.smartdoc.client;

import com.servoy.j2db.scripting.IConstantsObject;
import com.servoy.j2db.scripting.IScriptObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

public class SubmitResult extends BaseScriptObject implements IScriptObject, IConstantsObject, Serializable {

	private static final long serialVersionUID = 1L;

	/** No error submittng a document */
	public static final int ERROR_NONE       = 0;
	
	/** Client/server communication exception */
	public static final int EXCEPTION_REMOTE = 1;
	
	/** url exception */
	public static final int EXCEPTION_BAD_URL = 2;
	
	/** document format is not accepted */
	public static final int ERROR_FORMAT     = 3;

	/**
	 * Starts as ERROR_NONE; the worker sets the other codes when a submit fails.
	 */
	private int errorCode = ERROR_NONE;
	private String errorMessage;
	private boolean lastDocument;

	/** the variables */
	private Map<Comparable,Object> map;
	
	public int js_getSize() {
		return getMap().size();
	}

	public Object js_getValue(String key) {
		if(key != null) {
			// Lookups take a String key only, so values stored under other key types cannot be
			// read here.
			return getMap().get(key);
		}
		return null;
	}

	public String[] js_getKeys() {
		// This works only when every key is a String, since toArray into a String array rejects
		// other types.
		return getMap().keySet().toArray(new String[0]);
	}
	
	public Object[] js_getValues() {
		return getMap().values().toArray();
	}

	public int js_getErrorCode() {
		return errorCode;
	}

	public String js_getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// For example, keys b=2 and a=1 print as "a: 1" then "b: 2", each followed by LF. Error
		// code 3 with message "x" prints "Error: 3 x" and ignores the map.
		if(errorCode == ERROR_NONE) {
			// fill the StringBuffer with document's variables sorted by their key
			List<Comparable> liste = new ArrayList<Comparable>(getMap().keySet());
			// The keys must be comparable with one another, or the sort throws ClassCastException.
			Collections.sort(liste);
			for (Comparable key : liste) {
				Object value = getMap().get(key);
				buffer.append(key);
				buffer.append(": ");
				buffer.append(value);
				buffer.append(SmartDocUtils.LF);
			}
		} else {
			// in case of error
			buffer.append("Error: ");
			buffer.append(errorCode);
			buffer.append(" ");
			buffer.append(errorMessage);
		}
		return buffer.toString();
	}

	public void setMap(Map<Comparable,Object> map) {
		// The given map is used as it is, without the synchronized wrapper that getMap creates.
		this.map = map;
	}

	public void setError(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	public void add(Comparable key, Object value) {
		getMap().put(key, value);
	}

	public Map<Comparable,Object> getMap() {
		// The map is created on first use, so the getters return empty results rather than failing
		// on null.
		if(map == null) {
			// the map variables are synchronized
			map = Collections.synchronizedMap(new HashMap<Comparable,Object>());
		}
		return map;
	}

	public boolean js_isLastDocument() {
		return lastDocument;
	}

	public void setLastDocument(boolean lastDocument) {
		this.lastDocument = lastDocument;
	}

}
