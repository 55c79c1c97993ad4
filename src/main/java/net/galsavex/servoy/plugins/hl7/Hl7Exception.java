/*
 * An exception that Servoy scripts can inspect: js_getMessage and js_getStackTrace expose its text
 * and printed trace. The IScriptObject methods build resource keys from a method name
 * ("parameters.", "tooltip.", "sample.") and look them up through Helper.
 */
package net.galsavex.servoy.plugins.hl7;

import com.servoy.j2db.scripting.IScriptObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import net.galsavex.servoy.plugins.hl7.utils.Helper;

/**
 * Wrapper for Throwable.
 */
public class Hl7Exception extends Exception implements IScriptObject 
{
	private static final long serialVersionUID = 1L;

	public Hl7Exception() 
	{
		super();
	}
	

	public Hl7Exception(String message, Throwable cause) {
		super(message, cause);
	}


	public Hl7Exception(String message) {
		super(message);
	}


	public Hl7Exception(Throwable cause) {
		super(cause);
	}


	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String js_getMessage()
	{
		// Throwable(cause) already sets the message to cause.toString(), so the cause fallback is
		// reached only when the message itself is null; with no cause either, the result is "".
		return getMessage() == null ? (getCause() == null ? "" : getCause().getMessage()) : getMessage();
	}


	/**
	 * Returns the stack trace as a string.
	 */
	public String js_getStackTrace()
	{
		Writer sw = new StringWriter();
		printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}


	//------- IScriptObject

	public Class[] getAllReturnedTypes() {
		return null;
	}


	public String[] getParameterNames(String methodName) {
		return Helper.getStrings("parameters." + methodName);
	}


	public String getSample(String methodName) {
		String retour = null;
		// Helper.getString returns "!key!" for a missing key, so a missing tooltip still yields
		// text and a sample is built.
		String tooltip = getToolTip(methodName);
		if (Helper.isNotEmpty(tooltip)) {
			retour = "// " + tooltip + ":\n\t";
		}
		String plus = Helper.getString("sample." + methodName);
		if (Helper.isNotEmpty(retour) && Helper.isNotEmpty(plus)) {
			retour += plus;
		}
		return retour;
	}


	public String getToolTip(String methodName) {
		return Helper.getString("tooltip." + methodName);
	}


	public boolean isDeprecated(String methodName) {
		return false;
	}
}
