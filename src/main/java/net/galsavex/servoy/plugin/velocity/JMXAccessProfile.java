/*
 * Holds the settings for a JMX connection: port, context path, user, password, ip and domain, each
 * exposed to scripts through a js_ getter and setter. The constructors chain, so each one starts
 * from the defaults of the no-argument one (context "/", all else null) and then adds user and
 * password, port, and context. The port, context, ip and domain setters ignore null or empty
 * input, so those values can't be cleared once set; user and pass take any value.
 */
package net.galsavex.servoy.plugin.velocity;

import net.galsavex.servoy.plugin.velocityreport.BaseScriptObject;

public class JMXAccessProfile extends BaseScriptObject {
	
	private String port, context, user, pass, ip, domain;
	
	public JMXAccessProfile() {
		super();
		port = null;
		context = "/";
		user = null;
		pass = null;
		ip = null;
		domain = null;
	}
	public JMXAccessProfile(String auser, String apass) {
		this();
		user = auser;
		pass = apass;
	}
	public JMXAccessProfile(String auser, String apass, String aport) {
		this(auser, apass);
		port = aport;
	}
	public JMXAccessProfile(String auser, String apass, String aport, String acontext) {
		this(auser, apass, aport);
		// A null or empty context keeps the "/" default.
		if (acontext != null && !acontext.isEmpty()) context = acontext;
	}
	
	/**
	 * Port "80" reads as null, the same as unset or empty; for example "8080" is returned as is.
	 */
	public String js_getPort() { 
		if (port == null || port.isEmpty()) return null;
		if ("80".equals(port)) return null;
		return port;
	}
	public void js_setPort(String aport) { 
		if (aport == null || aport.isEmpty()) return;
		port = aport;
	}
	
	public String js_getContext() { 
		if (context == null || context.isEmpty()) return "/";
		// Adds a leading slash when it is missing, so "jmx" reads as "/jmx" while "/jmx" is
		// returned unchanged.
		if (context.charAt(0) != '/') {
			return "/" + context;
		} else {
			return context;
		}
	}
	public void js_setContext(String thecontext) {
		if (thecontext == null || thecontext.isEmpty()) return;
		context = thecontext;
	}
	
	public String js_getUser() { 
		return user;
	}
	public void js_setUser(String auser) {
		user = auser;
	}

	public String js_getPass() { 
		return pass;
	}
	public void js_setPass(String apass) {
		pass = apass;
	}
	
	public String js_getIp() { 
		return ip;
	}
	public void js_setIp(String theip) {
		if (theip == null || theip.isEmpty()) return;
		ip = theip;
	}
	
	public String js_getDomain() { 
		return domain;
	}
	public void js_setDomain(String thedomain) {
		if (thedomain == null || thedomain.isEmpty()) return;
		domain = thedomain;
	}
	
}
