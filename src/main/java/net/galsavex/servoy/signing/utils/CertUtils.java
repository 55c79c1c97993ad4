/*
 * Static helpers for checking signed jars, jar manifests, keystores and signing certificates; the
 * class holds no state. readSignature and readTimestamp open a jar with verification on and read
 * every entry to its end so the JarFile checks its signatures. Only after that do they ask the
 * collected content entries for their code signers. The manifest helpers pull the Permissions,
 * Codebase and Application-Name main attributes into a map, and checkAttributes needs all three.
 * The other methods test key usage, validity dates and self-signing, copy streams, and handle
 * simple strings and paths.
 */
package net.galsavex.servoy.signing.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Timestamp;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.galsavex.servoy.signing.TreeFile;

public class CertUtils
{
	/**
	 * With its trailing slash this matches the META-INF directory entry exactly, and it is also
	 * the prefix for signature block files.
	 */
	public static final String META_INF = "META-INF/";
	public static final String SIG_PREFIX = "META-INF/SIG-";
	/**
	 * BUFFER_SIZE is the scratch buffer used when draining entries for verification;
	 * CHUNK_BUFFER_SIZE is the copy buffer used by both sink methods.
	 */
	public static final int BUFFER_SIZE = 8192;
	public static final int CHUNK_BUFFER_SIZE = 32768;

	/**
	 * Returns the certificate of the first signer whose path starts with an X509Certificate, from
	 * the first signed content entry. Returns null when the jar has no manifest or no signed
	 * content entry; an unreadable jar throws.
	 */
	public static X509Certificate readSignature(String jarName) throws Exception
	{
		JarFile jf = new JarFile(jarName, true);
		Manifest man = null;
		
		// Ensure all the entries' signatures are verified
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		byte[] buffer = new byte[BUFFER_SIZE];
		try
		{
			Enumeration<JarEntry> entries = jf.entries();
			while (entries.hasMoreElements())
			{
				JarEntry je = entries.nextElement();
				String entryName = je.getName();
				// Manifest and signature block entries carry no code signers themselves, so only
				// real content entries are kept for the signer lookup.
				if ((!je.isDirectory()) && (!signatureRelated(entryName)))
				{
					entriesVec.addElement(je);
				}
				
				// Not all the entries will have CodeSigners require the read
				// process, at the same time, the entries' signatures have to
				// be read before accessing the Certificate chains, otherwise
				// security exceptions are thrown due to the signatures are
				// not being verified.
				InputStream is = new BufferedInputStream(jf.getInputStream(je));
				try
				{
 					// Reading to the end is what makes JarFile verify the entry; before that,
 					// getCodeSigners returns null even for a signed entry.
 					while (is.read(buffer, 0, buffer.length) != -1)
 					{
 						// Read, verify and eat up this entry's content
 					}
				}
				finally
				{
					try
					{
						if (is != null)
						{
 							is.close();
						}
					}
					catch (IOException e)
					{
						// Silent close action
					}
				}
			}

			// The manifest is fetched before the jar is closed. A null manifest means the jar is
			// unsigned, so the signer loop is skipped and null is returned.
			man = jf.getManifest();
		}
		finally
		{
			// The collected entries keep the signers recorded while they were read, so they can be
			// queried after the jar is closed.
			jf.close();
		}
		
        if (man != null)
        {
	        Enumeration<JarEntry> e = entriesVec.elements();
	        while (e.hasMoreElements())
	        {
	        	JarEntry je = e.nextElement();
	        	// Entries are checked in jar order, and the first entry yielding an X509 signer
	        	// decides the result; later entries are not examined.
	        	CodeSigner[] signers = je.getCodeSigners();
	        	boolean isSigned = (signers != null);
	        	if (isSigned)
	        	{
	    	        for (int i = 0; i < signers.length; i++)
	    	        {
	    	        	// The signer's own certificate is the first
	    	        	// element in the certificate list
	    	        	Certificate cert = signers[i].getSignerCertPath()
	    		        		.getCertificates().get(0);
	    	        	if (cert instanceof X509Certificate)
	    	        	{
	    	        		return (X509Certificate) cert;
	    	        	}
	    	        }
	        	}
	        }
        }
		return null;
	}

	/**
	 * Names are compared upper-cased, so "meta-inf/cert.rsa" counts as signature-related, but
	 * "META-INF/sub/X.RSA" does not, because its two slashes show it is not a direct child of
	 * META-INF.
	 */
	public static boolean signatureRelated(String name)
	{
		String ucName = name.toUpperCase();
		// && binds tighter than ||, so the single-slash test applies only to the SIG- prefix. For
		// example, "META-INF/SIG-A/B" gives false while "META-INF/MANIFEST.MF" gives true.
		if (ucName.equals(JarFile.MANIFEST_NAME) || ucName.equals(META_INF)
				|| ucName.startsWith(SIG_PREFIX)
				&& ucName.indexOf("/") == ucName.lastIndexOf("/"))
		{
			return true;
		}
		else if (ucName.startsWith(META_INF) && isBlockOrSF(ucName))
		{
			if (ucName.indexOf("/") == ucName.lastIndexOf("/"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Matching is case-sensitive: "x.rsa" is false, which is why signatureRelated passes the
	 * upper-cased name.
	 */
	public static boolean isBlockOrSF(String s)
	{
		if (s.endsWith(".SF") || s.endsWith(".DSA") || s.endsWith(".RSA"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Opens the jar without verification and stops at the first .class entry. A file that cannot
	 * be opened as a jar gives false.
	 */
	public static boolean checkHasClasses(File file)
	{
		boolean hasClasses = false;
		JarFile jarFile = null;
		try
		{
			jarFile = new JarFile(file, false);
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory())
				{
					continue;
				}
				String entryName = entry.getName();
				if (entryName.endsWith(".class"))
				{
					hasClasses = true;
					break;
				}
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (jarFile != null)
				{
					jarFile.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		return hasClasses;
	}

	public static boolean checkAttributes(File file)
	{
		Map<String, String> map = readManifest(file);
		return checkAttributes(map);
	}

	/**
	 * A null map (no manifest, or an unreadable one) fails, and so does a map missing any one of
	 * the three keys.
	 */
	public static boolean checkAttributes(Map<String, String> map)
	{
		if (map == null)
		{
			return false;
		}
		else
		{
	        String[] keys = {"Permissions","Codebase","Application-Name"};
			
			for (int i = 0; i < keys.length; i++)
			{
				if (!map.containsKey(keys[i]))
				{
					return false;
				}
			}
			return true;
		}
	}
    

	/**
	 * Throws RuntimeException if the jar cannot be opened. Otherwise it returns null when no entry
	 * name ends in MANIFEST.MF or parsing fails. The first matching entry wins, even one in a
	 * subfolder such as "lib/MANIFEST.MF".
	 */
	public static Map<String, String> readManifest(File file)
	{
		JarFile jar = null;
		try
		{
			jar = new JarFile(file, false);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Unable to access original file.", e);
		}
		try
		{
			Enumeration<JarEntry> entries = jar.entries();
			JarEntry entry;
			boolean isManifest;
			do
			{
				if (!entries.hasMoreElements())
					return null;
				entry = entries.nextElement();
				String name = entry.getName();
				isManifest = name.endsWith("MANIFEST.MF");
			}
			while (!isManifest);

			// parseManifest closes the entry stream. The finally block still runs after this
			// return and closes the jar.
			return parseManifest(new BufferedInputStream(jar.getInputStream(entry)));
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (jar != null)
			{
				try
				{
					jar.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return null;
	}

	/**
	 * Only main attributes are read, and only the three listed keys. Absent keys are simply
	 * missing from the map, so an empty map is possible. The stream is closed even when parsing
	 * throws, and the exception propagates.
	 */
	public static Map<String, String> parseManifest(InputStream stream) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		try
		{
			Manifest manifest = new Manifest(stream);
			Attributes attributes = manifest.getMainAttributes();
	        String[] keys = {"Permissions","Codebase","Application-Name"};
	        
			for (int i = 0; i < keys.length; i++)
			{
				String key = keys[i];
				// Attributes.Name matches case-insensitively, so "codebase" in the manifest is
				// found under the key "Codebase".
				if (attributes.containsKey(new Attributes.Name(key)))
				{
					String value = attributes.getValue(key);
					if (value != null)
					{
						map.put(key, attributes.getValue(key));
					}
				}
			}
			return map;
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					// Silent close action
				}
			}
		}
	}

	/**
	 * Loads a keystore of the JVM's default type and maps each alias to its certificate. Aliases
	 * whose certificate is null or not X509 are skipped. A missing file or wrong password
	 * propagates as an exception, and a null password throws NullPointerException.
	 */
	public static Map<String, X509Certificate> readKeyStoreCertificates(String keyStorePath,
			String password) throws Exception
	{
		InputStream is = null;
		try
		{
			File file = new File(keyStorePath);
			is = new BufferedInputStream(new FileInputStream(file));
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(is, password.toCharArray());
	
			Map<String, X509Certificate> map = new HashMap<String, X509Certificate>();
			Enumeration enumeration = keystore.aliases();
			while (enumeration.hasMoreElements())
			{
				String alias = (String) enumeration.nextElement();
				Certificate certificate = keystore.getCertificate(alias);
				if (certificate instanceof X509Certificate)
				{
					map.put(alias, (X509Certificate) certificate);
				}
			}
			return map;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True only when the alias names a key entry. Any failure, such as a missing file, wrong
	 * password or null password, gives false instead of throwing.
	 */
	public static boolean isPrivateKey(File file, String password, String alias)
	{
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(new FileInputStream(file));
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(is, password.toCharArray());
			return keystore.isKeyEntry(alias);
		}
		catch (Exception ignore)
		{
			return false;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * With bad null, it returns false at the first failed check. With bad given (at least three
	 * elements), it records failures and every path returns true: bad[0] marks a missing
	 * digitalSignature bit and bad[1] a missing code-signing extended usage. bad[2] is only reset
	 * here.
	 */
	public static boolean checkCertUsage(X509Certificate userCert, boolean[] bad)
	{
		if (bad != null)
		{
			//reset bad array
			bad[2] = false;
			bad[1] = false;
			bad[0] = false;
		}
        // Check key usage
		boolean[] keyUsage = userCert.getKeyUsage();

		// A certificate without the key usage extension passes this check.
		if (keyUsage != null)
        {
    		// Ignore keyUsage if missing
            // Check digitalSignature bit which is the first [0]
            if (keyUsage.length < 1 || !keyUsage[0])
            {
                if (bad == null)
                {
                	return false;
                }
                bad[0] = true;
            }
        }

        // Check extendedKeyUsage property
		try
        {
			List<String> xKeyUsage = userCert.getExtendedKeyUsage();
			if (xKeyUsage == null)
            {
                // No extendedKeyUsage, ignore
                return true;
            }

            if (xKeyUsage.contains("2.5.29.37.0") || // anyExtendedKeyUsage
            		xKeyUsage.contains("1.3.6.1.5.5.7.3.3")) // codeSigning
                {
                    return true;
                }
			else if (bad != null)
			{
				bad[1] = true;
			}
			else
			{
				return false;
			}
            return true;
        }
        catch (CertificateParsingException e)
        {
            // A parse failure is reported on stderr and treated as a pass.
            System.err.println("Certificate Parsing Exception: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * Copies to end of stream, flushes, then closes both streams even if copying throws. If either
     * stream is null nothing happens and neither is closed.
     */
    public static void sink(InputStream is, OutputStream os) throws IOException
	{
		if (is != null && os != null)
		{
			try
			{
				byte[] buf = new byte[CHUNK_BUFFER_SIZE];
				int bytesRead;
				while ((bytesRead = is.read(buf)) != -1)
				{
					os.write(buf, 0, bytesRead);
				}
				os.flush();
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e1)
				{
					// Silent close action
				}
				try
				{
					os.close();
				}
				catch (IOException e1)
				{
					// Silent close action
				}
			}
		}
	}
    
    /**
     * Character counterpart of the byte sink, with the same null and closing rules.
     */
    public static void sink(Reader reader, Writer writer) throws IOException
	{
		if (reader != null && writer != null)
		{
			try
			{
				char[] buf = new char[CHUNK_BUFFER_SIZE];
				int bytesRead;
				while ((bytesRead = reader.read(buf)) != -1)
				{
					writer.write(buf, 0, bytesRead);
				}
				writer.flush();
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (IOException e1)
				{
					// Silent close action
				}
				try
				{
					writer.close();
				}
				catch (IOException e1)
				{
					// Silent close action
				}
			}
		}
	}
	    
    /**
     * A null key makes the equals call throw; that exception, like any other, is caught and
     * reported as false.
     */
    public static boolean isIdentical(X509Certificate userCert, PublicKey key)
    {
        try
        {
			PublicKey pkey = userCert.getPublicKey();
			return key.equals(pkey);
		} catch (Exception e)
		{
			return false;
		}
    }

    /**
     * value must be a File. The cast in getCertificate throws ClassCastException for anything
     * else, and it is caught here as false.
     */
    public static boolean checkSignature(Object value)
    {
    	try
    	{
	    	X509Certificate cert = getCertificate(value);
	    	if (cert != null)
	    	{
	    		return true;
	    	}
	    	return false;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }
    
    /**
     * A read failure returns null, the same result as an unsigned jar, so callers cannot tell the
     * two apart.
     */
    public static X509Certificate getCertificate(Object value)
    {
    	X509Certificate cert = null;
    	File file = (File) value;
		try
		{
			cert = CertUtils.readSignature(file.getAbsolutePath());
		} catch (Exception e)
		{
			return null;
		}
		return cert;
    }
    
    /**
     * Checks against the current time; an unsigned, unreadable, expired or not yet valid jar
     * certificate gives false.
     */
    public static boolean checkValidity(Object value)
    {
    	try
    	{
	    	X509Certificate cert = getCertificate(value);
	    	if (cert == null)
	    	{
	    		return false;
	    	}
    		cert.checkValidity();
    		return true;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }

    public static boolean checkValidity(X509Certificate cert)
    {
    	try
    	{
	    	if (cert == null)
	    	{
	    		return false;
	    	}
    		cert.checkValidity();
    		return true;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }

    /**
     * Strict mode of checkCertUsage: only key usage is tested, not the validity dates.
     */
    public static boolean checkCertificateValidity(X509Certificate cert)
    {        
        return checkCertUsage(cert, null);
    }

	/**
	 * Example: " Yes " trims and lower-cases to "yes" and gives true; "on", null or "" give false.
	 */
	public static boolean getBoolean(String s)
	{
		if (s != null)
		{
			s = s.toLowerCase().trim();
			if ("true".equals(s) || "t".equals(s) || "yes".equals(s)
					|| "y".equals(s) || "1".equals(s))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Walks up the parents recursively. For /a/b/c.jar with parentFolder /a, the parent /a/b does
	 * not match, so it recurses on /a/b, whose parent /a matches. File.equals compares paths as
	 * written, so a relative and an absolute path to the same folder do not match.
	 */
	public static boolean checkParentFile(File file, File parentFolder)
	{
		if (file == null)
		{
			return false;
		}
		if (parentFolder.equals(file) || parentFolder.equals(file.getParentFile()))
		{
			return true;
		}
		else
		{
			return checkParentFile(file.getParentFile(),parentFolder);
		}
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}

	/**
	 * A string of only whitespace counts as empty.
	 */
	public static boolean isEmpty(String s)
	{
		if (s == null || s.trim().length() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Compares issuer and subject distinguished names ignoring case; the signature itself is not
	 * verified.
	 */
	public static boolean checkSelfSigned(X509Certificate signCertificate)
	{
		String signer = signCertificate.getIssuerX500Principal().getName();
		String subject = signCertificate.getSubjectX500Principal().getName();

		return subject.equalsIgnoreCase(signer);
	}
	

	/**
	 * Drains entries as readSignature does, but IOExceptions while reading are swallowed, so the
	 * entry list may be partial. Failing to open the jar throws RuntimeException.
	 */
	public static Date readTimestamp(TreeFile file)
	{
		JarFile jar = null;
		try
		{
			jar = new JarFile(file, true);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Unable to access original file.", e);
		}
		
		// Ensure all the entries' signatures are verified
		List<JarEntry> entriesList = new ArrayList<JarEntry>();
		byte[] buffer = new byte[BUFFER_SIZE];
		try
		{
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry je = entries.nextElement();
				String entryName = je.getName();
				if ((!je.isDirectory()) && (!signatureRelated(entryName)))
				{
					entriesList.add(je);
				}
				
				// Not all the entries will have CodeSigners require the read
				// process, at the same time, the entries' signatures have to
				// be read before accessing the Certificate chains, otherwise
				// security exceptions are thrown due to the signatures are
				// not being verified.
				InputStream is = new BufferedInputStream(jar.getInputStream(je));
				try
				{
 					while (is.read(buffer, 0, buffer.length) != -1)
 					{
 						// Read, verify and eat up this entry's content
 					}
				}
				finally
				{
					try
					{
						if (is != null)
						{
	 						is.close();
						}
					} catch (IOException e)
					{
						// Silent close action
					}
				}
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (jar != null)
				{
					jar.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		
		// With no content entries there are no signers to ask, so null is returned.
		if (entriesList.size() > 0)
		{
			// Only the first content entry is consulted; it returns the time of its first signer
			// that carries a timestamp.
			JarEntry je = entriesList.get(0);
	    	CodeSigner[] signers = je.getCodeSigners();
	    	boolean isSigned = (signers != null);
	    	if (isSigned)
	    	{
		        for (int i = 0; i < signers.length; i++)
		        {
		        	Timestamp stamp = signers[i].getTimestamp();
		        	if (stamp != null)
		        	{
		        		return stamp.getTimestamp();
		        	}
		        }
	    	}
    	}
		return null;
	}

	/**
	 * @param tsaURL URL of the time stamping authority to test
	 * @return flag for successful test 
	 */
	public static boolean checkTsaURL(String tsaURL)
	{
		InputStream is = null;
		try
		{
			// A malformed URL or connection error is caught and gives false. Success needs at
			// least one readable byte, and the response content is not inspected.
			URL url = new URL(tsaURL);
			is = url.openStream();
			if (is != null && (is.read() > -1))
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ignore)
				{
					// Silent close action
				}
			}
		}
		return false;
	}
}
