/*
 * Exposes JWT operations to Servoy scripts as plugins.JWTPlugin. Its encode overloads build signed
 * tokens from a script object, using a private key from a JSFile, a File or bytes, or an HMAC
 * secret string. Its decode overloads verify a token with a secret, a public key, or a JSON key
 * set fetched from a URL, and return the claims as JSON text. Most short overloads fill in
 * defaults and hand off to one full version for each key source: RS512 for key-based signing and
 * HS512 for secrets. The helper methods convert PEM text to key bytes, derive public keys from
 * private ones, write PEM text and create key pairs. The class keeps no state apart from a version
 * constant, so calls do not depend on each other.
 */
package net.galsavex.servoy.plugins.jwt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IReturnedTypesProvider;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

@ServoyDocumented(publicName = "JWTPlugin", scriptingName = "plugins.JWTPlugin")
public class JwtProvider implements IScriptable, IReturnedTypesProvider {
	private static final String VERSION = "v1.6.4";
	
	/**
	 * The null check has to come before getFile(), which would otherwise fail on a missing JSFile.
	 * The algorithm defaults to RS512.
	 */
	@JSFunction
	public String encode(final Scriptable parameters, final JSFile signatureFile) throws Exception {
		if (signatureFile == null) {
			throw new IllegalArgumentException("Missing jws String");
		}
		return encode(parameters, signatureFile.getFile(), "RS512");
	}
	
	@JSFunction
	public String encode(final Scriptable parameters, final JSFile signatureFile, final String algorithm) throws Exception {
		if (signatureFile == null) {
			throw new IllegalArgumentException("Missing jws String");
		}
		return encode(parameters, signatureFile.getFile(), algorithm);
	}
	
	@JSFunction
	public String encode(final Scriptable parameters, final File signatureFile) throws Exception {
		return encode(parameters, signatureFile, "RS512");
	}
	
	/**
	 * Every file-based encode ends here. It checks the parameters, then that the file exists, is a
	 * regular file and is readable. A null or empty algorithm means RS512; otherwise
	 * SignatureAlgorithm.forName resolves the name and throws for an unknown one.
	 */
	@JSFunction
	public String encode(final Scriptable parameters, final File signatureFile, final String algorithm) throws Exception {
		if (parameters == null) {
			throw new IllegalArgumentException("Missing parameters object");
		}
		if (signatureFile == null) {
			throw new IllegalArgumentException("Missing signature file");
		}
		if (!signatureFile.exists() || !signatureFile.isFile() || !signatureFile.canRead()) {
			throw new IllegalArgumentException("Signature file does not exist or cannot be read");
		}
		SignatureAlgorithm algo = null;
		if (algorithm != null && !algorithm.isEmpty()) {
			algo = SignatureAlgorithm.forName(algorithm); 
		} else {
			algo = SignatureAlgorithm.RS512;	
		}
		// The key is read with the algorithm's JWA name (for example "RS512"), taken from the
		// resolved enum rather than the raw argument.
		PrivateKey key = JwtUtils.readPrivateKey(signatureFile, algo.getValue());
		Claims claims = JwtUtils.fillClaim(parameters);
		// Claims come from the script object, and the header always gets typ=JWT before the token
		// is signed with the private key.
		JwtBuilder builder = Jwts.builder()
		    .setClaims(claims)
		    .setHeaderParam("typ", "JWT")
		    .signWith(key, algo);
		
		// A kid header is added only when the parameters supply a key ID, so tokens without one
		// have no kid at all.
		String keyID = JwtUtils.getKeyID(parameters);
		if (keyID != null) {
			builder.setHeaderParam("kid", keyID);
		}
		
		// compact() serializes the token into the three-part header.payload.signature string.
		return builder.compact();		
	}
	
	@JSFunction
	public String encode(final Scriptable parameters, final byte[] signature) throws Exception {
		return encode(parameters, signature, "RS512");
	}
	
	/**
	 * Same flow as the file version, but the private key comes from raw bytes; a null or empty
	 * array is rejected up front.
	 */
	@JSFunction
	public String encode(final Scriptable parameters, final byte[] signature, final String algorithm) throws Exception {
		if (parameters == null) {
			throw new IllegalArgumentException("Missing parameters object");
		}
		if (signature == null || signature.length == 0) {
			throw new IllegalArgumentException("Signature is empty");
		}
		
		SignatureAlgorithm algo = null;
		if (algorithm != null && !algorithm.isEmpty()) {
			algo = SignatureAlgorithm.forName(algorithm); 
		} else {
			algo = SignatureAlgorithm.RS512;	
		}
		PrivateKey key = JwtUtils.readPrivateKey(signature, algorithm);		
		Claims claims = JwtUtils.fillClaim(parameters);
		JwtBuilder builder = Jwts.builder()
		    .setClaims(claims)
		    .setHeaderParam("typ", "JWT")
		    .signWith(key, algo);
		
		String keyID = JwtUtils.getKeyID(parameters);
		if (keyID != null) {
			builder.setHeaderParam("kid", keyID);
		}
		
		return builder.compact();		
	}
	
	/**
	 * The algorithm is passed as null, which the full overload turns into HS512.
	 */
	@JSFunction
	public String encode(final Scriptable parameters, final String secret) throws Exception {
		return encode(parameters, secret, null);
	}
	
	/**
	 * A secret is required unless the algorithm is exactly "NONE", so encode(p, "", "NONE") is
	 * accepted while encode(p, "", null) throws. A null or empty algorithm means HS512.
	 */
	@JSFunction
	public String encode(final Scriptable parameters, final String secret, final String algorithm) throws Exception {
		if (parameters == null) {
			throw new IllegalArgumentException("Missing parameters object");
		}
		if ((secret == null || secret.isEmpty()) && !("NONE".equals(algorithm))) {
			throw new IllegalArgumentException("Missing secret key");
		}
		
		SignatureAlgorithm algo = null;
		if (algorithm != null && !algorithm.isEmpty()) {
			algo = SignatureAlgorithm.forName(algorithm); 
		} else {
			algo = SignatureAlgorithm.HS512;	
		}
		Claims claims = JwtUtils.fillClaim(parameters);
		JwtBuilder builder = Jwts.builder()
		    .setClaims(claims)
		    .setHeaderParam("typ", "JWT");
		
		String keyID = JwtUtils.getKeyID(parameters);
		if (keyID != null) {
			builder.setHeaderParam("kid", keyID);
		}
		
		// With "NONE" no signWith call is made, so the token is produced unsigned. Otherwise the
		// secret's UTF-8 bytes are used as the raw HMAC key.
		if(!("NONE".equals(algorithm))) {
			builder.signWith(algo, secret.getBytes(StandardCharsets.UTF_8));
		}
		
		return builder.compact();		
	}

	/**
	 * The cast to String picks the secret overload out of the decode(String, ...) overloads, so
	 * this call means "no secret".
	 */
	@JSFunction
	public String decode(final String jws) throws Exception {
		return decode(jws, (String)null);	
	}
	
	/**
	 * Without a secret, parseClaimsJwt accepts only unsigned tokens, and jjwt rejects a signed one
	 * here. With a secret, the UTF-8 bytes become the HMAC key and parseClaimsJws verifies the
	 * signature, throwing on failure.
	 */
	@JSFunction
	public String decode(final String jws, final String secret) throws Exception {
		if (jws == null || jws.isEmpty()) {
			throw new IllegalArgumentException("Missing jws String");
		}
		
		Claims claim = null;
		if (secret == null || secret.isEmpty()) {
			Jwt<Header, Claims> jwt = Jwts.parser().parseClaimsJwt(jws);
			claim = jwt.getBody();
		} else {
			Jws<Claims> claims = Jwts.parser()
	            .setSigningKey(secret.getBytes(StandardCharsets.UTF_8))
	            .parseClaimsJws(jws);
			claim = claims.getBody();
		}
		
		// Claims is a Map, so Jackson writes it as a JSON object such as {"sub":"abc"}.
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writer().writeValueAsString(claim);		
	}
	
	/**
	 * The JSFile is checked for null before it is unwrapped, then the File overload does the
	 * verification.
	 */
	@JSFunction
	public String decode(final String jws, final JSFile signatureFile) throws Exception {
		if (signatureFile == null) {
			throw new IllegalArgumentException("Missing jws String");
		}
		return decode(jws, signatureFile.getFile());	
	}
	
	/**
	 * The token is verified against a public key read from the file. A token whose signature does
	 * not match throws instead of returning claims.
	 */
	@JSFunction
	public String decode(final String jws, final File signatureFile) throws Exception {
		if (jws == null || jws.isEmpty()) {
			throw new IllegalArgumentException("Missing jws String");
		}
		if (!signatureFile.exists() || !signatureFile.isFile() || !signatureFile.canRead()) {
			throw new IllegalArgumentException("Signature file does not exist or cannot be read");
		}
		
		PublicKey key = JwtUtils.readPublicKey(signatureFile);
		Jws<Claims> claims = Jwts.parser()
	            .setSigningKey(key)
	            .parseClaimsJws(jws);
		Claims claim = claims.getBody();
		
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writer().writeValueAsString(claim);
	}

	/**
	 * keysProvider must be a script object with a "url" entry. That URL is fetched, and its body
	 * is expected to be a JSON object that maps key IDs to public key strings; SigningKeyResolver
	 * then picks the verification key by the token's kid header.
	 */
	@JSFunction
	public String decode(final String jws, final Scriptable keysProvider) throws Exception {
		if (jws == null || jws.isEmpty()) {
			throw new IllegalArgumentException("Missing jws String");
		}
		if (keysProvider == null) {
			throw new IllegalArgumentException("Missing keysProvider object");
		}
		Map<String, Object> map = Utils.getMapFromScriptable(keysProvider);
		if (map == null) {
			throw new IllegalArgumentException("keysProvider is not an object");
		}
		Object o = map.get("url");
		if (o == null) {
			throw new IllegalArgumentException("keysProvider doesn't contain an URL");
		}
		URL url = new URL(o.toString());
		if (url != null) {
			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				InputStream stream = connection.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The whole response body is copied into memory. An empty body returns null
				// without attempting to parse the token.
				JwtUtils.sink(stream, baos);
				if (baos.size() <= 0)
				{
					return null;
				}
				String keys = baos.toString("UTF-8");
				
				SigningKeyResolver resolver = new SigningKeyResolver(keys);
				// Unlike the other decode methods, the key is not fixed up front: the resolver is
				// asked for it once the header has been read.
				Jws<Claims> claims = Jwts.parserBuilder().setSigningKeyResolver(resolver).build().parseClaimsJws(jws);
				Claims claim = claims.getBody();
				
				ObjectMapper objectMapper = new ObjectMapper();
				return objectMapper.writer().writeValueAsString(claim);
			} catch(Exception ex) {
				// Every failure inside the try block, including a network error, a bad key set or
				// a failed signature check, comes out as this RuntimeException naming the URL.
				throw new RuntimeException("Couldn't read keys from url " + o.toString());
			}
		}
		return null;
	}
	
	/**
	 * Same as the File overload, but the public key is parsed from raw bytes, and null or empty
	 * bytes are rejected.
	 */
	@JSFunction
	public String decode(final String jws, final byte[] signature) throws Exception {
		if (jws == null || jws.isEmpty()) {
			throw new IllegalArgumentException("Missing jws String");
		}
		if (signature == null || signature.length == 0) {
			throw new IllegalArgumentException("Signature is empty");
		}
		
		PublicKey key = JwtUtils.readPublicKey(signature);
		Jws<Claims> claims = Jwts.parser()
	            .setSigningKey(key)
	            .parseClaimsJws(jws);
		Claims claim = claims.getBody();
		
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writer().writeValueAsString(claim);
	}

	@JSFunction
	public String getKeyID(final String jws, final JSFile signatureFile) throws Exception {
		if (signatureFile == null) {
			throw new IllegalArgumentException("Missing jws String");
		}
		return getKeyID(jws, signatureFile.getFile());	
	}
	
	/**
	 * The token's signature is verified before its header is read, so a token that does not match
	 * the key throws rather than returning its kid. A token without a kid returns null.
	 */
	@JSFunction
	public String getKeyID(final String jws, final File signatureFile) throws Exception {
		if (jws == null || jws.isEmpty()) {
			throw new IllegalArgumentException("Missing jws String");
		}
		if (!signatureFile.exists() || !signatureFile.isFile() || !signatureFile.canRead()) {
			throw new IllegalArgumentException("Signature file does not exist or cannot be read");
		}
		
		PublicKey key = JwtUtils.readPublicKey(signatureFile);
		Jws<Claims> claims = Jwts.parser()
	            .setSigningKey(key)
	            .parseClaimsJws(jws);
		JwsHeader<?> header = claims.getHeader();
		Object kid = header.get("kid");
		if (kid != null) {
			return kid.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Byte-array version of the kid lookup, with the same verify-first rule.
	 */
	@JSFunction
	public String getKeyID(final String jws, final byte[] signature) throws Exception {
		if (jws == null || jws.isEmpty()) {
			throw new IllegalArgumentException("Missing jws String");
		}
		if (signature == null || signature.length == 0) {
			throw new IllegalArgumentException("Signature is empty");
		}
		
		PublicKey key = JwtUtils.readPublicKey(signature);
		Jws<Claims> claims = Jwts.parser()
	            .setSigningKey(key)
	            .parseClaimsJws(jws);
		JwsHeader<?> header = claims.getHeader();
		Object kid = header.get("kid");
		if (kid != null) {
			return kid.toString();
		} else {
			return null;
		}
	}
	
	@JSFunction
	public byte[] toPrivateKeyBytes(final String pem) throws Exception {
		return toPrivateKeyBytes(pem, "RS512");
	}

	/**
	 * A null or empty algorithm falls back to RS512. The result is the key's getEncoded() form, or
	 * null when JwtUtils returns no key.
	 */
	@JSFunction
	public byte[] toPrivateKeyBytes(final String pem, final String algorithm) throws Exception {
		if (pem == null || pem.isEmpty()) {
			throw new IllegalArgumentException("Missing pem String");
		}
		String alg = algorithm;
		if (alg == null || alg.isEmpty()) {
			alg = "RS512";
		}
		PrivateKey key = JwtUtils.readPrivateKey(pem, alg);
		if (key != null) {
			return key.getEncoded();
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike the private-key version, this takes no algorithm argument. Null is returned when no
	 * key could be read.
	 */
	@JSFunction
	public byte[] toPublicKeyBytes(final String pem) throws Exception {
		if (pem == null || pem.isEmpty()) {
			throw new IllegalArgumentException("Missing pem String");
		}
		PublicKey key = JwtUtils.readPublicKey(pem);
		if (key != null) {
			return key.getEncoded();
		} else {
			return null;
		}
	}
	
	
	@JSFunction
	public byte[] publicKeyFromPrivate(final byte[] privateKey) throws Exception {
		return publicKeyFromPrivate(privateKey, "RS512");
	}
	
	/**
	 * Only null is rejected here. The bytes are read as a private key for the given algorithm
	 * (RS512 by default), and the matching public key's encoded bytes are returned. Null is
	 * returned if either step gives no key.
	 */
	@JSFunction
	public byte[] publicKeyFromPrivate(final byte[] privateKey, final String algorithm) throws Exception {
		if (privateKey == null) {
			throw new IllegalArgumentException("Missing private key");
		}
		String alg = algorithm;
		if (alg == null || alg.isEmpty()) {
			alg = "RS512";
		}
		PrivateKey key = JwtUtils.readPrivateKey(privateKey, alg);
		if (key != null) {
			PublicKey pubK = JwtUtils.generatePublicFromPrivate(key, alg);
			if (pubK != null) {
				return pubK.getEncoded();
			}
		}
		return null;
	}
	
	@JSFunction
	public byte[] publicKeyFromPrivate(final String pem) throws Exception {
		return publicKeyFromPrivate(pem, "RS512");
	}
	
	/**
	 * PEM-text counterpart of the byte version, with the same RS512 default and the same null
	 * result when no key comes out.
	 */
	@JSFunction
	public byte[] publicKeyFromPrivate(final String pem, final String algorithm) throws Exception {
		if (pem == null || pem.isEmpty()) {
			throw new IllegalArgumentException("Missing pem String");
		}
		String alg = algorithm;
		if (alg == null || alg.isEmpty()) {
			alg = "RS512";
		}
		PrivateKey key = JwtUtils.readPrivateKey(pem, alg);
		if (key != null) {
			PublicKey pubK = JwtUtils.generatePublicFromPrivate(key, alg);
			if (pubK != null) {
				return pubK.getEncoded();
			}
		}
		return null;
	}
	
	@JSFunction
	public String generatePEM(final byte[] bytes, final boolean isPublic) throws Exception {
		return generatePEM(bytes, isPublic, "RS512");
	}
	
	/**
	 * isPublic decides whether the bytes are written as a public or private key PEM. The algorithm
	 * defaults to RS512 as in the other key helpers.
	 */
	@JSFunction
	public String generatePEM(final byte[] bytes, final boolean isPublic, final String algorithm) throws Exception {
		if (bytes == null || bytes.length == 0) {
			throw new IllegalArgumentException("Missing byte array");
		}
		String alg = algorithm;
		if (alg == null || alg.isEmpty()) {
			alg = "RS512";
		}
		return JwtUtils.generatePEM(bytes, isPublic, alg);
	}
	
	/**
	 * Any failure while creating the keys is logged through Debug.error and turned into a null
	 * result, so scripts see null instead of an exception.
	 */
	@JSFunction
	public SigningKeys generateKeys(final String algorithm) {
		try {
			return new SigningKeys(algorithm);
		} catch(Exception ex) {
			Debug.error(ex);
		}
		return null;
	}
	
	@JSFunction
	public String getVersion() {
		return VERSION;
	}
	
	/**
	 * Types exposed to Servoy scripting.
	 * @return the returned types
	 */
	public Class<?>[] getAllReturnedTypes()
	{
		// Only these classes are registered as script-visible return types alongside the plugin.
		return new Class<?>[]{SIGNATURE_ALGORITHM.class, SigningKeys.class};
	}
	
}
