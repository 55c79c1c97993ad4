/*
 * Exposes JWT signing, parsing and key helpers to Servoy scripts as plugins.JWTPlugin. Each encode
 * overload resolves its key source (JSFile, File, byte array or text secret) and an optional
 * algorithm name. It then reaches one of three builder paths, each of which copies script
 * parameters into claims, sets a typ header and an optional kid header, signs and compacts. The
 * decode and getKeyID methods parse a token, checking its signature whenever a key or secret is
 * supplied, and return the claims as JSON text or the kid header value. Key reading, claim filling
 * and PEM output are delegated to JwtUtils.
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

@ServoyDocumented(publicName = "JWTPlugin", scriptingName = "plugins.JWTPlugin")
public class JwtProvider implements IScriptable, IReturnedTypesProvider
{
	private static final String VERSION = "v1.5";

	@JSFunction
	public String encode(Scriptable parameters, JSFile signatureFile) throws Exception
	{
		// Unwraps the JSFile to a java.io.File and defaults to RS512, so a call without an
		// algorithm behaves like the File variant.
		if (signatureFile == null)
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		return encode(parameters, signatureFile.getFile(), "RS512");
	}

	@JSFunction
	public String encode(Scriptable parameters, JSFile signatureFile, String algorithm) throws Exception
	{
		if (signatureFile == null)
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		return encode(parameters, signatureFile.getFile(), algorithm);
	}

	@JSFunction
	public String encode(Scriptable parameters, File signatureFile) throws Exception
	{
		// Null checks for this path happen in the File overload that takes an algorithm.
		return encode(parameters, signatureFile, "RS512");
	}

	@JSFunction
	public String encode(Scriptable parameters, File signatureFile, String algorithm) throws Exception
	{
		if (parameters == null)
		{
			throw new IllegalArgumentException("Missing parameters object");
		}
		if (signatureFile == null)
		{
			throw new IllegalArgumentException("Missing signature file");
		}
		// A missing file, a directory or an unreadable file goes to the else branch and throws
		// before any key parsing is attempted.
		if (signatureFile.exists() && signatureFile.isFile() && signatureFile.canRead())
		{
			SignatureAlgorithm algo = null;
			// A null or empty algorithm means RS512. Any other text goes through
			// SignatureAlgorithm.forName, which throws for names it does not know, so "ES256"
			// resolves while "XYZ" aborts the call.
			if (algorithm != null && !algorithm.isEmpty())
			{
				algo = SignatureAlgorithm.forName(algorithm);
			}
			else
			{
				algo = SignatureAlgorithm.RS512;
			}
			// The algorithm's JWA name, e.g. "RS512", is handed to JwtUtils along with the file,
			// and JwtUtils builds the private key from both.
			PrivateKey key = JwtUtils.readPrivateKey(signatureFile, algo.getValue());
			Claims claims = JwtUtils.fillClaim(parameters);
			// Claims are set before signing, and typ is always "JWT". Later, compact() joins
			// header, claims and signature into the dot-separated token.
			JwtBuilder builder = Jwts.builder().setClaims(claims)
				.setHeaderParam("typ", "JWT")
				.signWith(key, algo);
			// kid is read from the same parameters object as the claims and is added to the header
			// only when JwtUtils returns a non-null value.
			String keyID = JwtUtils.getKeyID(parameters);
			if (keyID != null)
			{
				builder.setHeaderParam("kid", keyID);
			}
			return builder.compact();
		}
		else
		{

			throw new IllegalArgumentException("Signature file does not exist or cannot be read");
		}
	}

	@JSFunction
	public String encode(Scriptable parameters, byte[] signature) throws Exception
	{
		// Variant for raw key bytes, again RS512 when no algorithm is given.
		return encode(parameters, signature, "RS512");
	}

	@JSFunction
	public String encode(Scriptable parameters, byte[] signature, String algorithm) throws Exception
	{
		if (parameters == null)
		{
			throw new IllegalArgumentException("Missing parameters object");
		}
		// A zero-length array is rejected like null, so readPrivateKey never receives empty input.
		if (signature == null || signature.length == 0)
		{
			throw new IllegalArgumentException("Signature is empty");
		}
		SignatureAlgorithm algo = null;
		if (algorithm != null && !algorithm.isEmpty())
		{
			algo = SignatureAlgorithm.forName(algorithm);
		}
		else
		{
			algo = SignatureAlgorithm.RS512;
		}
		PrivateKey key = JwtUtils.readPrivateKey(signature, algo.getValue());
		Claims claims = JwtUtils.fillClaim(parameters);
		JwtBuilder builder = Jwts.builder().setClaims(claims)
			.setHeaderParam("typ", "JWT")
			.signWith(key, algo);
		String keyID = JwtUtils.getKeyID(parameters);
		if (keyID != null)
		{
			builder.setHeaderParam("kid", keyID);
		}
		return builder.compact();
	}

	@JSFunction
	public String encode(Scriptable parameters, String secret) throws Exception
	{
		// A null algorithm selects HS512 below, so encode(params, "abc") signs with HMAC-SHA512
		// keyed by the three UTF-8 bytes of "abc".
		return encode(parameters, secret, null);
	}

	@JSFunction
	public String encode(Scriptable parameters, String secret, String algorithm) throws Exception
	{
		if (parameters == null)
		{
			throw new IllegalArgumentException("Missing parameters object");
		}
		// The secret may be null or empty only when algorithm is exactly "NONE". Any other value,
		// including null, requires a secret.
		if ((secret == null || secret.isEmpty()) && !"NONE".equals(algorithm))
		{
			throw new IllegalArgumentException("Missing secret key");
		}
		SignatureAlgorithm algo = null;
		if (algorithm != null && !algorithm.isEmpty())
		{
			algo = SignatureAlgorithm.forName(algorithm);
		}
		else
		{
			// HS512 is the default here, unlike RS512 in the key-based overloads.
			algo = SignatureAlgorithm.HS512;
		}
		Claims claims = JwtUtils.fillClaim(parameters);
		JwtBuilder builder = Jwts.builder().setClaims(claims)
			.setHeaderParam("typ", "JWT");
		String keyID = JwtUtils.getKeyID(parameters);
		if (keyID != null)
		{
			builder.setHeaderParam("kid", keyID);
		}
		// With "NONE" no signing is attached, so the token ends with an empty signature part.
		// Otherwise the secret's UTF-8 bytes are the HMAC key.
		if (!"NONE".equals(algorithm))
		{
			builder.signWith(algo, secret.getBytes(StandardCharsets.UTF_8));
		}
		return builder.compact();
	}

	@JSFunction
	public String decode(String jws) throws Exception
	{
		// The cast picks the String overload, and the null secret leads to the branch that parses
		// without signature checking.
		return decode(jws, (String)null);
	}

	@JSFunction
	public String decode(String jws, String secret) throws Exception
	{
		if (jws == null || jws.isEmpty())
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		Claims claim = null;
		// With a secret, parseClaimsJws checks the HMAC signature and throws on a mismatch or an
		// expired exp claim. Without one, parseClaimsJwt accepts only unsigned tokens and throws
		// for a signed one.
		if (secret != null && !secret.isEmpty())
		{
			Jws<Claims> claims = Jwts.parser().setSigningKey(secret.getBytes(StandardCharsets.UTF_8))
				.parseClaimsJws(jws);
			claim = claims.getBody();
		}
		else
		{
			// unsecure claim
			Jwt<Header, Claims> jwt = Jwts.parser().parseClaimsJwt(jws);
			claim = jwt.getBody();
		}
		// Claims is a map, so Jackson writes it as a JSON object string such as {"sub":"42"}.
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writer().writeValueAsString(claim);
	}

	@JSFunction
	public String decode(String jws, JSFile signatureFile) throws Exception
	{
		if (signatureFile == null)
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		return decode(jws, signatureFile.getFile());
	}

	@JSFunction
	public String decode(String jws, File signatureFile) throws Exception
	{
		if (jws == null || jws.isEmpty())
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		// The public key file must exist, be a regular file and be readable. The signature is
		// verified before the claims are serialised.
		if (signatureFile.exists() && signatureFile.isFile() && signatureFile.canRead())
		{
			PublicKey key = JwtUtils.readPublicKey(signatureFile);
			Jws<Claims> claims = Jwts.parser().setSigningKey(key).parseClaimsJws(jws);
			Claims claim = claims.getBody();
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.writer().writeValueAsString(claim);
		}
		else
		{

			throw new IllegalArgumentException("Signature file does not exist or cannot be read");
		}
	}

	@JSFunction
	public String decode(String jws, byte[] signature) throws Exception
	{
		if (jws == null || jws.isEmpty())
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		if (signature == null || signature.length == 0)
		{
			throw new IllegalArgumentException("Signature is empty");
		}
		PublicKey key = JwtUtils.readPublicKey(signature);
		Jws<Claims> claims = Jwts.parser().setSigningKey(key).parseClaimsJws(jws);
		Claims claim = claims.getBody();
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writer().writeValueAsString(claim);
	}

	@JSFunction
	public String getKeyID(String jws, JSFile signatureFile) throws Exception
	{
		if (signatureFile == null)
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		return getKeyID(jws, signatureFile.getFile());
	}

	@JSFunction
	public String getKeyID(String jws, File signatureFile) throws Exception
	{
		if (jws == null || jws.isEmpty())
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		if (signatureFile.exists() && signatureFile.isFile() && signatureFile.canRead())
		{
			PublicKey key = JwtUtils.readPublicKey(signatureFile);
			// The token is fully verified before its header is read, so a bad signature throws
			// instead of yielding a kid.
			Jws<Claims> claims = Jwts.parser().setSigningKey(key).parseClaimsJws(jws);
			JwsHeader<?> header = claims.getHeader();
			// kid is optional; when it is absent, control falls through to the null return.
			Object kid = header.get("kid");
			if (kid != null)
			{
				return kid.toString();
			}
		}
		else
		{

			throw new IllegalArgumentException("Signature file does not exist or cannot be read");
		}
		return null;
	}

	@JSFunction
	public String getKeyID(String jws, byte[] signature) throws Exception
	{
		if (jws == null || jws.isEmpty())
		{
			throw new IllegalArgumentException("Missing jws String");
		}
		if (signature == null || signature.length == 0)
		{
			throw new IllegalArgumentException("Signature is empty");
		}
		PublicKey key = JwtUtils.readPublicKey(signature);
		Jws<Claims> claims = Jwts.parser().setSigningKey(key).parseClaimsJws(jws);
		JwsHeader<?> header = claims.getHeader();
		Object kid = header.get("kid");
		if (kid != null)
		{
			return kid.toString();
		}
		return null;
	}

	@JSFunction
	public String generatePEM(byte[] bytes, boolean isPublic) throws Exception
	{
		return generatePEM(bytes, isPublic, "RS512");
	}

	@JSFunction
	public String generatePEM(byte[] bytes, boolean isPublic, String algorithm) throws Exception
	{
		if (bytes == null || bytes.length == 0)
		{
			throw new IllegalArgumentException("Missing byte array");
		}
		// A null or empty algorithm becomes RS512 before delegating, which matches the
		// two-argument overload.
		if (algorithm == null || algorithm.isEmpty())
		{
			algorithm = "RS512";
		}
		return JwtUtils.generatePEM(bytes, isPublic, algorithm);
	}

	@JSFunction
	public SigningKeys generateKeys(String algorithm)
	{
		// Key generation failures are logged through Debug.error and turned into a null result, so
		// scripts see null rather than an exception.
		try
		{
			return new SigningKeys(algorithm);
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		return null;
	}
	@JSFunction
	public String getVersion()
	{
		return VERSION;
	}


	/**
	 * Lists the extra types made available to scripts, including the SigningKeys returned by
	 * generateKeys.
	 */
	public Class<?>[] getAllReturnedTypes()
	{
		return new Class[] { SIGNATURE_ALGORITHM.class, SigningKeys.class };
	}
}
