/*
 * Checks the JWE plug-in through scripts run by the host. Each test generates 2048-bit RSA keys
 * inside the script and encodes a JSON claim set with a signature key and an encryption key. The
 * first test decodes with the same keys and expects the claims back. The second decodes with a
 * freshly generated encryption key and expects a throw.
 */
package net.galsavex.servoy.plugins.nimbus.jwe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.host.HostTest;

class JWEPluginTest
{
	@Test
	void generatedKeysEncodeAndDecodeTheClaims() throws Exception
	{
		String script = "var s = JSON.parse(plugins.JWE.generateSignatureKey(2048, 's1'));" +
			"var e = JSON.parse(plugins.JWE.generateEncryptionKey(2048, 'e1'));" +
			"var t = plugins.JWE.encodeJWE('{\"sub\":\"alice\",\"n\":3}', JSON.stringify(s), JSON.stringify(e));" +
			"[s.kty, s.kid, e.kty, e.kid, t.split('.').length, plugins.JWE.decodeJWE(t, JSON.stringify(s), JSON.stringify(e))].join('|')";
		String[] parts = HostTest.run(script).split("\\|");
		// Five dot-separated parts is the JWE compact serialization, so the token that comes out
		// is encrypted.
		assertEquals("RSA|s1|RSA|e1|5", String.join("|", parts[0], parts[1], parts[2], parts[3], parts[4]));
		assertTrue(parts[5].contains("\"sub\":\"alice\"") && parts[5].contains("\"n\":3"), parts[5]);
	}

	@Test
	void decodingWithAnotherEncryptionKeyFails() throws Exception
	{
		String script = "var s = plugins.JWE.generateSignatureKey(2048); var e = plugins.JWE.generateEncryptionKey(2048);" +
			"var t = plugins.JWE.encodeJWE('{\"sub\":\"bob\"}', s, e);" +
			"try { plugins.JWE.decodeJWE(t, s, plugins.JWE.generateEncryptionKey(2048)); 'decoded' } catch (x) { 'failed' }";
		assertEquals("failed", HostTest.run(script));
	}
}
