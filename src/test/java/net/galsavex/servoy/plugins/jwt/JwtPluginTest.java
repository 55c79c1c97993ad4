/*
 * JUnit tests that run scripts through a host stub against plugins.JWTPlugin and compare one
 * joined string per script. The run helper puts an alias J and a fails wrapper in front of each
 * script. keyFiles writes real PEM files into the temporary folder and hands back script variables
 * for them. The tests cover RSA and EC key files with certificates, HMAC secrets and unsigned
 * tokens, tampering and expiry, a key provider URL served by a local HttpServer, the key
 * conversion calls and generated keys.
 */
package net.galsavex.servoy.plugins.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.HostTest;

class JwtPluginTest
{
	/**
	 * Signs and verifies the HS tokens; SECRET.replace('a', 'b') gives a different secret of the
	 * same length for the wrong-secret case.
	 */
	private static final String SECRET = "a-secret-of-sixty-four-bytes-or-more-for-hs512-0123456789abcdefgh";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the key files of one test
	 * never reach another.
	 */
	@TempDir
	Path dir;

	private static String pem(String type, byte[] der)
	{
		// The MIME encoder breaks the Base64 into 64-character lines joined by "\n", which is the
		// PEM body layout, and the footer also ends with a newline.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	/** Writes the PKCS#8 private key, the public key and a self-signed certificate as PEM files; returns the script's file names. */
	private String keyFiles(String name, KeyPair pair, String signer) throws Exception
	{
		// For these JCA keys getEncoded gives PKCS#8 DER for the private half and X.509
		// SubjectPublicKeyInfo DER for the public half.
		Files.writeString(dir.resolve(name + ".key"), pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
		Files.writeString(dir.resolve(name + ".pub"), pem("PUBLIC KEY", pair.getPublic().getEncoded()));
		X500Name cn = new X500Name("CN=test");
		// The certificate is self-signed: the issuer and subject are both CN=test, the serial is
		// 1, it is valid for 86400000 ms (one day) from now, and it is signed with the pair's own
		// private key, so decode can take the public key from it.
		byte[] cert = new JcaX509v3CertificateBuilder(cn, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), cn, pair.getPublic())
			.build(new JcaContentSignerBuilder(signer).build(pair.getPrivate())).getEncoded();
		Files.writeString(dir.resolve(name + ".crt"), pem("CERTIFICATE", cert));
		// f is the unclosed start of a convertToJSFile call; adding "key')", "pub')" or "crt')"
		// closes it for each of the three files.
		String f = "plugins.file.convertToJSFile('" + dir.resolve(name) + ".";
		return "var key = " + f + "key'), pub = " + f + "pub'), crt = " + f + "crt');";
	}

	private static String run(String script) throws Exception
	{
		// fails turns any exception into 'rejected' and a normal return into 'accepted', so it
		// does not tell one kind of failure from another.
		return HostTest.run("var J = plugins.JWTPlugin; function fails(f) { try { f(); return 'accepted'; } catch (e) { return 'rejected'; } }" + script);
	}

	@Test
	void rsaAndEcKeyFilesSignAndVerifyWithKeyOrCertificate() throws Exception
	{
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		String script = keyFiles("rsa", rsa.generateKeyPair(), "SHA256withRSA") +
			"var t = J.encode({sub: 'alice', n: 3, kid: 'r1'}, key, J.SIGNATURE_ALGORITHM.RS256);" +
			"var p = J.encode({sub: 'bob'}, key, 'PS384');" +
			"[J.getVersion(), J.decode(t, pub), J.decode(t, crt), J.getKeyID(t, pub), J.decode(p, pub)].join('|')";
		// The kid given in the claims shows up only through getKeyID and is missing from the
		// decoded payload. PS384 reuses the same RSA key, and decoding must work with either the
		// public key or the certificate.
		assertEquals("v1.6.4|{\"sub\":\"alice\",\"n\":3}|{\"sub\":\"alice\",\"n\":3}|r1|{\"sub\":\"bob\"}", run(script));

		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		ec.initialize(new ECGenParameterSpec("secp256r1"));
		script = keyFiles("ec", ec.generateKeyPair(), "SHA256withECDSA") +
			"var t = J.encode({sub: 'eve'}, key, 'ES256');" +
			"[J.decode(t, pub), J.decode(t, crt), J.getKeyID(t, pub)].join('|')";
		// The EC token carries no kid, so getKeyID gives an empty string and the joined result
		// ends with an empty field.
		assertEquals("{\"sub\":\"eve\"}|{\"sub\":\"eve\"}|", run(script));
	}

	@Test
	void secretSignsHsTokensAndNoneLeavesThemUnsigned() throws Exception
	{
		// The header's kid is read by Base64url-decoding the first dot-separated part. The 'NONE'
		// token has an empty third part, and decode without a key accepts it but rejects the
		// signed token t.
		String script = "var t = J.encode({sub: 'hs', kid: 'h1'}, '" + SECRET + "');" +
			"var u = J.encode({sub: 'plain'}, '', 'NONE');" +
			"[JSON.parse(String(new java.lang.String(java.util.Base64.getUrlDecoder().decode(t.split('.')[0])))).kid, J.decode(t, '" + SECRET + "')," +
			" fails(function() { J.decode(t, '" + SECRET.replace('a', 'b') + "') }), u.split('.')[2], J.decode(u), fails(function() { J.decode(t) })].join('|')";
		assertEquals("h1|{\"sub\":\"hs\"}|rejected||{\"sub\":\"plain\"}|rejected", run(script));
	}

	@Test
	void tamperedOrExpiredTokensAreRejected() throws Exception
	{
		// An exp given as a Date comes back in epoch seconds: for now = 1000500 ms the expected
		// value is floor(1000.5 + 60) = 1060, and a difference of up to 1 is allowed. Splicing a
		// payload signed by another key into t must fail. Tokens already expired are rejected
		// whether exp is a JS Date or a java.util.Date.
		String script = "var k = J.generateKeys('RS256'), now = Date.now();" +
			"var t = J.encode({sub: 'x', exp: new Date(now + 60000)}, k.getPrivateKeyBytes(), 'RS256');" +
			"var exp = JSON.parse(J.decode(t, k.getPublicKeyBytes())).exp;" +
			"var parts = t.split('.'); parts[1] = J.encode({sub: 'admin', exp: new Date(now + 60000)}, J.generateKeys('RS256').getPrivateKeyBytes(), 'RS256').split('.')[1];" +
			"[Math.abs(exp - Math.floor(now / 1000 + 60)) <= 1, fails(function() { J.decode(parts.join('.'), k.getPublicKeyBytes()) })," +
			" fails(function() { J.decode(J.encode({exp: new Date(now - 60000)}, k.getPrivateKeyBytes(), 'RS256'), k.getPublicKeyBytes()) })," +
			" fails(function() { J.decode(J.encode({exp: new java.util.Date(now - 60000)}, '" + SECRET + "'), '" + SECRET + "') })].join('|')";
		assertEquals("true|rejected|rejected|rejected", run(script));
	}

	@Test
	void keysProviderUrlGivesTheKeyForTheTokensKid() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		StringBuilder keys = new StringBuilder();
		// The handler reads keys at each request, so the key set can be filled after the server
		// has started.
		server.createContext("/keys", x -> {
			byte[] body = keys.toString().getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
			ec.initialize(new ECGenParameterSpec("secp256r1"));
			// The map is JSON from kid to PEM text, with newlines escaped as \n so that each PEM
			// stays a valid JSON string. a1 belongs to an unrelated pair.
			keys.append("{\"a1\":\"").append(pem("PUBLIC KEY", ec.generateKeyPair().getPublic().getEncoded()).replace("\n", "\\n")).append("\",");
			KeyPair pair = ec.generateKeyPair();
			keys.append("\"b2\":\"").append(pem("PUBLIC KEY", pair.getPublic().getEncoded()).replace("\n", "\\n")).append("\"}");
			// Only b2's private key is written, as raw PKCS#8 DER, and the script reads it back as
			// a byte array.
			Files.write(dir.resolve("b2.der"), pair.getPrivate().getEncoded());
			String script = "var key = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get('" + dir.resolve("b2.der") + "'));" +
				"var p = {url: 'http://127.0.0.1:" + server.getAddress().getPort() + "/keys'};" +
				"[J.decode(J.encode({sub: 'dave', kid: 'b2'}, key, 'ES256'), p), fails(function() { J.decode(J.encode({sub: 'dave', kid: 'a1'}, key, 'ES256'), p) })].join('|')";
			// A token with kid b2 verifies against the fetched b2 key. One with kid a1 gets a key
			// that does not match its signature and is rejected.
			assertEquals("{\"sub\":\"dave\"}|rejected", run(script));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void convertedKeysSignAndVerify() throws Exception
	{
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		KeyPair pair = rsa.generateKeyPair();
		// Every decode must give the same claims whether the public key comes from PEM text, from
		// a private key given as bytes or as PEM text, or from a generatePEM round trip. The EC
		// private key makes a round trip through generatePEM and toPrivateKeyBytes.
		String script = keyFiles("c", pair, "SHA256withRSA") +
			"function text(f) { return String(new java.lang.String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(f.absolutePath)))) }" +
			"var priv = J.toPrivateKeyBytes(text(key), 'RS256'), pubBytes = J.toPublicKeyBytes(text(pub));" +
			"var t = J.encode({sub: 'conv'}, priv, 'RS256');" +
			"var k = J.generateKeys('ES384'), ep = J.generatePEM(k.getPrivateKeyBytes(), false, 'ES384');" +
			"var e = J.encode({sub: 'ec'}, J.toPrivateKeyBytes(ep, 'ES384'), 'ES384');" +
			"[J.decode(t, pubBytes), J.decode(t, J.publicKeyFromPrivate(priv, 'RS256')), J.decode(t, J.publicKeyFromPrivate(text(key), 'RS256'))," +
			" J.decode(t, J.toPublicKeyBytes(J.generatePEM(pubBytes, true))), J.decode(e, J.publicKeyFromPrivate(ep, 'ES384'))].join('|')";
		assertEquals("{\"sub\":\"conv\"}|{\"sub\":\"conv\"}|{\"sub\":\"conv\"}|{\"sub\":\"conv\"}|{\"sub\":\"ec\"}", run(script));
	}

	@Test
	void generatedKeysPemAndBytesAreReadBackByDecode() throws Exception
	{
		// For each algorithm the generated PEM strings go to files, then signing is done both
		// through JSFiles and through raw bytes. generateKeys with the unknown 'XX999' gives null,
		// which String() turns into "null".
		String script = "var out = [];" +
			"['RS512', 'ES256'].forEach(function(a) {" +
			" var k = J.generateKeys(a), kf = '" + dir + "/' + a;" +
			" java.nio.file.Files.writeString(java.nio.file.Paths.get(kf + '.key'), k.getPrivateKey());" +
			" java.nio.file.Files.writeString(java.nio.file.Paths.get(kf + '.pub'), k.getPublicKey());" +
			" var t = J.encode({sub: a, kid: 'g'}, plugins.file.convertToJSFile(kf + '.key'), a);" +
			" out.push(J.decode(t, plugins.file.convertToJSFile(kf + '.pub')), J.decode(J.encode({sub: a}, k.getPrivateKeyBytes(), a), k.getPublicKeyBytes()), J.getKeyID(t, k.getPublicKeyBytes()));" +
			"}); out.push(String(J.generateKeys('XX999'))); out.join('|')";
		assertEquals("{\"sub\":\"RS512\"}|{\"sub\":\"RS512\"}|g|{\"sub\":\"ES256\"}|{\"sub\":\"ES256\"}|g|null", run(script));
	}
}
