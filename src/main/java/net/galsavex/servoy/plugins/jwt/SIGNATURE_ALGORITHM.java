package net.galsavex.servoy.plugins.jwt;

/**
 * Signature algorithm names for scripts (plugins.JWTPlugin.SIGNATURE_ALGORITHM.RS256); each value is a name
 * that SignatureAlgorithm.forName accepts, and NONE is the name encode takes for an unsigned token.
 */
public class SIGNATURE_ALGORITHM {
	public static final String NONE = "NONE";
	public static final String HS256 = "HS256";
	public static final String HS384 = "HS384";
	public static final String HS512 = "HS512";
	public static final String RS256 = "RS256";
	public static final String RS384 = "RS384";
	public static final String RS512 = "RS512";
	public static final String ES256 = "ES256";
	public static final String ES384 = "ES384";
	public static final String ES512 = "ES512";
	public static final String PS256 = "PS256";
	public static final String PS384 = "PS384";
	public static final String PS512 = "PS512";
}
