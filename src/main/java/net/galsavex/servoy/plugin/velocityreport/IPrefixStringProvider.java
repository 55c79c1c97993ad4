package net.galsavex.servoy.plugin.velocityreport;

/**
 * Resolves a string that carries a prefix such as "i18n:".
 */
public interface IPrefixStringProvider {

	String getStringIfPrefix(String value);
}
