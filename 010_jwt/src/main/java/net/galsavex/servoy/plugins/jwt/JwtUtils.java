/*
 * Turns Rhino script objects into Java maps of serializable values for JWT claims, and loads RSA
 * or EC keys from files or byte arrays. fillClaim and getKeyID both go through
 * getSerializableMapFromScriptable, which unwraps dates, wrapped Java objects and arrays. The key
 * readers first strip PEM armor with readBytes and try X.509 or PKCS#8 specs, then fall back to
 * Bouncy Castle's PEMParser. The "ECDSA" KeyFactory name needs the Bouncy Castle provider to be
 * registered, as main does before calling testMain.
 */
package net.galsavex.servoy.plugins.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.io.Decoders;

import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeDate;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class JwtUtils {
	
	/**
	 * Returns null, not an empty map, when the input is not a Scriptable, has no ids, or every
	 * value is null. Integer ids are read by index but stored under their string form, so array
	 * index 0 becomes key "0". Conversions run in a fixed order: a NativeDate becomes a Date and
	 * then epoch milliseconds, while a Calendar is checked after the Date step and so stays a
	 * Date. A NativeObject at this level gets no conversion step; only elements inside arrays do.
	 */
	public static Map<String, Serializable> getSerializableMapFromScriptable(Object object) throws Exception {
		HashMap<String, Serializable> parameters = null;
		if (object != null && object instanceof Scriptable) {
			Scriptable obj = (Scriptable) object;
			Object[] ids = obj.getIds();
			if (ids != null && ids.length > 0) {
				for (Object id : ids) {
					String key = id.toString();
					if (id instanceof Integer ? obj.has((Integer) id, obj) : obj.has(key, obj)) {
						Object value = id instanceof Integer ? obj.get((Integer) id, obj) : obj.get(key, obj);
						if (value != null) {
							if (parameters == null) {
								parameters = new HashMap<>();
							}
							if (value instanceof NativeDate) {
								value = ((NativeDate) value).unwrap();
							}
							if (value instanceof Date) {
								value = ((Date) value).getTime();
							}
							if (value instanceof Calendar) {
								value = ((Calendar) value).getTime();
							}
							if (value instanceof NativeJavaObject) {
								value = unwrapNativeJavaObject(value);
							}
							if (value instanceof NativeArray) {
								value = unwrapNativeArray(value);
							}
							Serializable ser = null;
							// Anything not Serializable is stored as its toString() text, so every
							// map value is Serializable.
							if (value instanceof Serializable) {
								ser = (Serializable) value;
							}
							else if (value != null) {
								ser = value.toString();
							}
							parameters.put(key, ser);
						}
					}
				}
				return parameters;
			}
		}
		return parameters;
	}
	
	/**
	 * Scans every key, so when several casings of "kid" exist, the last one in HashMap iteration
	 * order wins, and that order is unspecified.
	 */
	public static String getKeyID(Scriptable parameters) throws Exception {
		Map<String, Serializable> map = getSerializableMapFromScriptable(parameters);
		if (map == null) {
			return null;
		}

		// check for kid, in any casing as fillClaim does
		Serializable keyID = null;
		for (String prop : map.keySet()) {
			if (prop.equalsIgnoreCase("kid")) {
				keyID = map.get(prop);
			}
		}
		if (keyID != null) {
			return keyID.toString();
		}

		return null;
	}

	/**
	 * Copies every entry except any casing of "kid", which getKeyID reads separately for the
	 * header. A null map still yields an empty, usable Claims.
	 */
	public static Claims fillClaim(Scriptable parameters) throws Exception {
		Map<String, Serializable> map = getSerializableMapFromScriptable(parameters);

		Claims claims = Jwts.claims();
		if (map == null) {
			return claims;
		}
		for (String prop : map.keySet()) {
			if (!prop.equalsIgnoreCase("kid")) {
				Serializable value = map.get(prop);
				if (value != null) {
					claims.put(prop, value);
				}
			}
		}
		return claims;
	}

	/**
	 * The algorithm prefix "ES" selects an EC key factory, and anything else selects RSA. A null
	 * algorithm throws inside the try and goes to the PEM path. That path casts the first parsed
	 * object to PEMKeyPair, which fits traditional "RSA PRIVATE KEY" or "EC PRIVATE KEY" blocks
	 * whose contents are not PKCS#8.
	 */
	public static PrivateKey readPrivateKey(File f, String algorithm) throws Exception {
		try {
			byte[] decoded = readFile(f, true);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
			KeyFactory kf = algorithm.startsWith("ES") ? KeyFactory.getInstance("ECDSA") : KeyFactory.getInstance("RSA");
			return kf.generatePrivate(spec);
		}
		catch (Exception ex) {
			// might be PEM
			PEMParser parser = new PEMParser(Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8));
			try {
				Object parsed = parser.readObject();
				KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parsed);
				return pair.getPrivate();
			}
			finally {
				parser.close();
			}
		}
	}

	/**
	 * Expects raw DER bytes with no armor. If PKCS#8 parsing fails, the bytes are wrapped in a PEM
	 * block labeled from the algorithm and parsed again. A null algorithm throws in the first try,
	 * and is then defaulted to "RS512", which gives the RSA label.
	 */
	public static PrivateKey readPrivateKey(byte[] decoded, String algorithm) throws Exception {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
			KeyFactory kf = algorithm.startsWith("ES") ? KeyFactory.getInstance("ECDSA") : KeyFactory.getInstance("RSA");
			return kf.generatePrivate(spec);
		}
		catch (Exception ex) {
			// might be PEM
			StringReader reader = null;
			try {
				if (algorithm == null || algorithm.isEmpty()) {
					algorithm = "RS512";
				}
				String pem = generatePEM(decoded, false, algorithm);
				reader= new StringReader(pem);
				Object parsed = new PEMParser(reader).readObject();
				KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parsed);
				return pair.getPrivate();
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	/**
	 * Tries three readers in turn: X.509 as RSA, X.509 as EC, then PEMParser. Only the first PEM
	 * object in the file is examined. A file without "PUBLIC KEY" markers makes readFile throw in
	 * both early attempts, so it reaches the PEM path.
	 */
	public static PublicKey readPublicKey(File f) throws Exception {
		try {
			byte[] decoded = readFile(f, false);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(spec);
		}
		catch (Exception ex) {
			try {
				byte[] decoded = readFile(f, false);
				X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
				KeyFactory kf = KeyFactory.getInstance("ECDSA");
				return kf.generatePublic(spec);
			}
			catch (Exception e) {
				//might be PEM then
				PEMParser parser = new PEMParser(Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8));
				try {
					Object parsed = parser.readObject();
					if (parsed instanceof SubjectPublicKeyInfo) {
						JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
						return converter.getPublicKey((SubjectPublicKeyInfo) parsed);
					}
					else if (parsed instanceof PEMKeyPair) {
						KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parsed);
						return pair.getPublic();
					}
					else {
						throw new Exception("Couldn't read key file");
					}
				}
				finally {
					parser.close();
				}
			}
		}
	}

	/**
	 * Only RSA is tried directly. The fallback labels the bytes "PUBLIC KEY", so PEMParser returns
	 * a SubjectPublicKeyInfo, and the converter takes the key type from its algorithm identifier,
	 * which is how EC keys are read here.
	 */
	public static PublicKey readPublicKey(byte[] decoded) throws Exception {
		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(spec);
		}
		catch (Exception ex) {
			// might be PEM
			StringReader reader = null;
			try {
				// A null algorithm is fine here because generatePEM checks the algorithm only for
				// private keys.
				String pem = generatePEM(decoded, true, null);
				reader= new StringReader(pem);
				Object parsed = new PEMParser(reader).readObject();
				if (parsed instanceof SubjectPublicKeyInfo) {
					JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
					return converter.getPublicKey((SubjectPublicKeyInfo) parsed);
				}
				else if (parsed instanceof PEMKeyPair) {
					KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parsed);
					return pair.getPublic();
				}
				else {
					throw new Exception("Couldn't read key file");
				}
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}
	/**
	 * For private keys, algorithm must be non-null, or startsWith throws. Example: isPublic false
	 * with "ES256" gives an "EC PRIVATE KEY" block, and with "PS384" gives "RSA PRIVATE KEY".
	 */
	public static String generatePEM(byte [] bytes, boolean isPublic, String algorithm) throws Exception {
		StringWriter sw = new StringWriter();
		String type = "PUBLIC KEY";
		if (!isPublic) {
			if (algorithm.startsWith("ES")) {
				type = "EC PRIVATE KEY";
			}
			else {
				type = "RSA PRIVATE KEY";
			}
		}
		PemObject obj = new PemObject(type, bytes);
		PemWriter pw = new PemWriter(sw);
		try {
		pw.writeObject(obj);
		pw.flush();
		} finally {
			// Closing the PemWriter also closes the StringWriter, which does not affect the
			// toString() call that follows.
			pw.close();
		}		
		return sw.toString();
	}
	// get bytes from file
	private static byte [] readFile(File f, boolean isPrivate) throws Exception {
		byte[] keyBytes = Files.readAllBytes(f.toPath());
		return readBytes(keyBytes, isPrivate);

	}

	// get bytes
	private static byte [] readBytes(byte[] keyBytes, boolean isPrivate) throws Exception {
		String temp = new String(keyBytes, StandardCharsets.UTF_8);
		// remove all possible white spaces
		temp = temp.replaceAll("\\s|\\r|\\n|\\t", "");
		String keyPEM = null;
		int start = 0;
		int end = temp.length();

		String startString = "";
		String startString2 = "";
		String startString3 = "";
		String endString = "";
		String endString2 = "";
		String endString3 = "";

		// Private keys try the PKCS#1 RSA label, then PKCS#8, then EC, in that order. Public keys
		// set all three pairs to the same label, so the later tries repeat the first.
		if (isPrivate) {
			startString = "-----BEGINRSAPRIVATEKEY-----";
			endString = "-----ENDRSAPRIVATEKEY-----";

			startString2 = "-----BEGINPRIVATEKEY-----";
			endString2 = "-----ENDPRIVATEKEY-----";

			startString3 = "-----BEGINECPRIVATEKEY-----";
			endString3 = "-----ENDECPRIVATEKEY-----";
		}
		else {
			startString = "-----BEGINPUBLICKEY-----";
			endString = "-----ENDPUBLICKEY-----";
			
			startString2 = startString;
			endString2 = endString;
			
			startString3 = startString;
			endString3 = endString;
		}

		start = temp.indexOf(startString);
		end = temp.indexOf(endString);

		if (start > -1 && end > -1 && end < temp.length()) {
			// If the end marker comes before the begin marker, substring throws instead of
			// reaching the null check below.
			keyPEM = temp.substring(start + startString.length(), end);
		}
		else {
			start = temp.indexOf(startString2);
			end = temp.indexOf(endString2);
			if (start > -1 && end > -1 && end < temp.length()) {
				keyPEM = temp.substring(start + startString2.length(), end);
			}
			else {
				start = temp.indexOf(startString3);
				end = temp.indexOf(endString3);
				if (start > -1 && end > -1 && end < temp.length()) {
					keyPEM = temp.substring(start + startString3.length(), end);
				}
			}
		}

		// Input without any matching marker pair, such as bare Base64 or DER, fails here, and the
		// callers treat that as a cue to try their PEM fallback.
		if (keyPEM == null) {
			throw new Exception("Couldn't read the key file");
		}

		// base-64 decode
		return Decoders.BASE64.decode(keyPEM);

	}

	/**
	 * Applies the same date conversions as the top-level loop to the unwrapped Java value, so a
	 * wrapped Date also becomes epoch milliseconds.
	 */
	private static Object unwrapNativeJavaObject(Object object) {
		if (object != null && object instanceof NativeJavaObject) {
			object = ((NativeJavaObject)object).unwrap();
			if (object instanceof NativeDate) {
				object = ((NativeDate) object).unwrap();
			}
			if (object instanceof Date) {
				object = ((Date) object).getTime();
			}
			if (object instanceof Calendar) {
				object = ((Calendar) object).getTime();
			}
		}
		return object;
	}

	/**
	 * Converts each element in place and returns the same array. Nested arrays recurse, and nested
	 * NativeObjects become maps through getSerializableMapFromScriptable, which can call back into
	 * this method. A plain Object[] is returned unchanged, any other value is wrapped in a
	 * one-element array, and null gives null.
	 */
	private static Object[] unwrapNativeArray(Object array) throws Exception {
		if (array != null) {
			if (array instanceof NativeArray) {
				Object[] elements = (Object[]) ((NativeArray)array).unwrap();
				for (int i=0; i<elements.length; i++) {
					Object value = elements[i];
					if (value instanceof NativeDate) {
						value = ((NativeDate) value).unwrap();
					}
					if (value instanceof Date) {
						value = ((Date) value).getTime();
					}
					if (value instanceof Calendar) {
						value = ((Calendar) value).getTime();
					}
					if (value instanceof NativeJavaObject) {
						value = unwrapNativeJavaObject(value);
					}
					if (value instanceof NativeArray) {
						value = unwrapNativeArray(value);
					}

					if (value instanceof NativeObject) {
						value = getSerializableMapFromScriptable(value);
					}
					Serializable ser = null;
					if (value instanceof java.io.Serializable) {
						ser = (Serializable) value;
					}
					else if (value != null) {
						ser = value.toString();
					}

					elements[i] = ser;
				}
				return elements;
			}
			else if (array instanceof Object[]) {
				return (Object[]) array;
			}
			else {
				return new Object[] {array};
			}
		}
		return null;
	}
	
	/**
	 * Only JwtException is caught and printed; any other exception, such as a missing key file,
	 * propagates out of main.
	 */
	public static void main(String[] args) throws Exception {
		try {
			Security.addProvider(new BouncyCastleProvider());
			JwtUtils utils = new JwtUtils();
			utils.testMain();
		} catch (JwtException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Builds claims of mixed types, including an array and a nested map holding a Date, signs them
	 * with ES512 using a private key read from a PEM file, and prints the compact token. It then
	 * passes the token and a public key file to JwtProvider.decode and prints the result.
	 */
	public void testMain() throws Exception {
		JwtProvider provider = new JwtProvider();
		SigningKeys keys = new SigningKeys("RS256");
		System.out.println(keys.getPrivateKey());
		System.out.println(keys.getPublicKey());
		
		// read the ES private key
		File f = new File("C:/Users/someuser/Downloads/privateES512.pem");
		PrivateKey key = JwtUtils.readPrivateKey(f, "ES512");

		Map<String, Object> aMap = new HashMap<String, Object>();
		aMap.put("a1", true);
		aMap.put("a2", "B");
		aMap.put("a3", 10);
		aMap.put("a4", 50.1);
		aMap.put("a5", new Date());
		aMap.put("a6", new String[] {"C","D"});
		
		Claims claims = Jwts.claims();
		claims.put("aString", "A");
		claims.put("aBoolean", true);
		claims.put("anArray", new String[] {"A","B"});
		claims.put("anInteger", 12);
		claims.put("aFloat", 12.5);
		claims.put("aDate", new Date());
		claims.put("aMap", aMap);

		
		// The key passed here must be an EC key, matching SignatureAlgorithm.ES512, which is why
		// readPrivateKey was called with "ES512" above.
		JwtBuilder builder = Jwts.builder().setClaims(claims)
				.setHeaderParam("typ", "JWT")
				.signWith(key, SignatureAlgorithm.ES512);
		String token = builder.compact();
		System.out.println(token);
		
		f = new File("C:/Users/someuser/Downloads/publicES512.pem");

		String decoded = provider.decode(token, f);
		System.out.println(decoded);
	}
}
