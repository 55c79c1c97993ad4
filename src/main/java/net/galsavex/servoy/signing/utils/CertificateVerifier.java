package net.galsavex.servoy.signing.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertificateVerifier
{
	/**
	 * Verifies the certificate chain of the alias (PKIX, without revocation checks) against the
	 * trusted certificates of the keystore and of the Java runtime (cacerts). Returns the verified
	 * path, signing certificate first, without the root it ends at (whose name is the issuer of the
	 * last one); throws when the chain does not verify.
	 */
	public static List<X509Certificate> verifyChain(File keyStore, String password, String alias) throws Exception
	{
		KeyStore ks = load(keyStore, password);
		Certificate[] chain = ks.getCertificateChain(alias);
		if (chain == null)
		{
			Certificate cert = ks.getCertificate(alias);
			if (cert == null)
			{
				throw new CertificateException("No certificate for alias " + alias);
			}
			chain = new Certificate[] { cert };
		}
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (int i = 0; i < chain.length; i++)
		{
			certs.add((X509Certificate)chain[i]);
		}

		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		addTrusted(ks, anchors);
		File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
		if (cacerts.isFile())
		{
			addTrusted(load(cacerts, "changeit"), anchors);
		}

		// a self-signed root ending the chain is the trust anchor, not part of the path
		List<X509Certificate> path = new ArrayList<X509Certificate>(certs);
		X509Certificate last = path.get(path.size() - 1);
		if (path.size() > 1 && last.getSubjectX500Principal().equals(last.getIssuerX500Principal()))
		{
			path.remove(path.size() - 1);
		}
		CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
		PKIXParameters params = new PKIXParameters(anchors);
		params.setRevocationEnabled(false);
		CertPathValidator.getInstance("PKIX").validate(certPath, params);
		return path;
	}

	private static KeyStore load(File file, String password) throws Exception
	{
		InputStream is = new FileInputStream(file);
		try
		{
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(is, password.toCharArray());
			return ks;
		}
		finally
		{
			is.close();
		}
	}

	private static void addTrusted(KeyStore ks, Set<TrustAnchor> anchors) throws Exception
	{
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			Certificate cert = ks.getCertificate(alias);
			if (ks.isCertificateEntry(alias) && cert instanceof X509Certificate)
			{
				anchors.add(new TrustAnchor((X509Certificate)cert, null));
			}
		}
	}
}
