/*
 * Makes a fresh asymmetric key pair for a JJWT signature algorithm and exposes both halves to
 * Servoy scripts, either as raw encoded bytes or as PEM text. The string getters call the byte
 * getters and pass non-empty results to encode. Encode picks the PEM header from the
 * public/private flag and the algorithm name.
 */
package net.galsavex.servoy.plugins.jwt;

import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.mozilla.javascript.annotations.JSFunction;

public class SigningKeys implements IScriptable {

	private final KeyPair keyPair;
	private final SignatureAlgorithm algo;

	/**
	 * A null or empty name selects RS512; each instance creates its own fresh key pair.
	 */
	protected SigningKeys(String algorithm) {
		if (algorithm != null && !algorithm.isEmpty()) {
			algo = SignatureAlgorithm.forName(algorithm);
		}
		else {
			algo = SignatureAlgorithm.RS512;
		}
		keyPair = Keys.keyPairFor(algo);
	}
	@JSFunction
	public byte[] getPrivateKeyBytes() {
		if (keyPair != null) {
			PrivateKey key = keyPair.getPrivate();
			// getEncoded uses the standard JCA form, which is PKCS#8 for a private key.
			return key.getEncoded();
		}
		return null;
	}
	@JSFunction
	public String getPrivateKey() {
		byte[] bytes = getPrivateKeyBytes();
		// A null or empty array yields null instead of a PEM block with no body.
		if (bytes != null && bytes.length > 0) {
			return encode(bytes, false);
		}
		return null;
	}
	@JSFunction
	public byte[] getPublicKeyBytes() {
		if (keyPair != null) {
			PublicKey key = keyPair.getPublic();
			return key.getEncoded();
		}
		return null;
	}
	@JSFunction
	public String getPublicKey() {
		byte[] bytes = getPublicKeyBytes();
		if (bytes != null && bytes.length > 0) {
			return encode(bytes, true);
		}
		return null;
	}
	
	/**
	 * The private-key header follows the same ES prefix rule as JwtUtils.generatePEM, so
	 * readPrivateKey finds one of its markers.
	 */
	private String encode(byte [] bytes, boolean pub) {
		if (bytes != null && bytes.length > 0) {
			StringWriter sw = new StringWriter();
			String type = "PUBLIC KEY";
			if (!pub) {
				String algorithm = algo.toString();
				// For example, ES256 gives "EC PRIVATE KEY", while RS512 or PS256 gives "RSA
				// PRIVATE KEY".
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
			} catch (Exception ex) {
				// A write failure is only logged, so the caller gets whatever text was written,
				// which may be empty.
				Debug.error(ex.getMessage());
			} finally {
				try {
					pw.close();
				}
				catch (Exception ex) {}
			}		
			return sw.toString();
		}
		return null;
	}
}
