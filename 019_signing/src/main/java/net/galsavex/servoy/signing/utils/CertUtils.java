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

/**
 * Certificate management utility methods.
 *
 */
public class CertUtils {

    /**
     * The META-INF folder entry. This is the folder used to store the signature
     * files and the manifest.mf file,
     */
    static public final String META_INF = "META-INF/";

    /**
     * The signature files prefix name.
     */
    static public final String SIG_PREFIX = META_INF + "SIG-";

    public static final int BUFFER_SIZE = 8192;
    public static final int CHUNK_BUFFER_SIZE = 32768;

    /**
     * Read the signature if it has one.
     *
     * @param jarName
     * @return the certificate, or null if not signed
     *
     * @throws java.lang.Exception
     */
    public static X509Certificate readSignature(String jarName) throws Exception {
        JarFile jf = new JarFile(jarName, true);
        Manifest man = null;
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        byte[] buffer = new byte[BUFFER_SIZE];

        // to get MANIFEST
        try {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                String entryName = je.getName();

                if (!je.isDirectory() && !signatureRelated(entryName)) {
                    entriesVec.addElement(je);
                }
                InputStream is = new BufferedInputStream(jf.getInputStream(je));
                try {
                    while (is.read(buffer, 0, buffer.length) != -1) {
                        // we just read. this will throw a SecurityException
                        // if a signature
                    }

                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }

            }
            man = jf.getManifest();
        } finally {
            jf.close();
        }

        // we have a MANIFEST, now check it
        if (man != null) {

            // for each entry (file)
            Enumeration<JarEntry> e = entriesVec.elements();

            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();

                // every file must be signed except
                // files in META-INF
                CodeSigner[] signers = je.getCodeSigners();
                boolean isSigned = (signers != null);

                if (isSigned) {
                    for (int i = 0; i < signers.length; i++) {
                        Certificate cert = signers[i].getSignerCertPath().getCertificates().get(0);
                        if (cert instanceof X509Certificate) {
                            return (X509Certificate) cert;
                        }
                    }
                }

            }
        } else {
            // else, we don't have a certificate
            return null;
        }

        return null;
    }

    /**
     * Indicates whether the provided entry name is related to the signature
     * process. Used to ignore signature related entries from the jar file.
     *
     * @param name
     * @return true if the entry name is a signature related, false otherwise.
     */
    public static boolean signatureRelated(String name) {
        String ucName = name.toUpperCase();
        if (ucName.equals("META-INF/MANIFEST.MF") || ucName.equals("META-INF/")
                || (ucName.startsWith("META-INF/SIG-") && ucName.indexOf("/") == ucName.lastIndexOf("/"))) {
            return true;
        } else if (ucName.startsWith("META-INF/") && isBlockOrSF(ucName)) {
            // check for deeper folders
            if (ucName.indexOf("/") == ucName.lastIndexOf("/")) {
                return true;
            } else {
                // there is a folder that needs to be signed
                return false;
            }
        }
        return false;
    }

    /**
     * Indicates whether the provided name ends with a block or signature file
     * extension.
     *
     * @param s
     * @return true if the name ends with a block or signature file extension,
     * false otherwise.
     */
    public static boolean isBlockOrSF(String s) {
        if (s.endsWith(".SF") || s.endsWith(".DSA") || s.endsWith(".RSA")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if the jar file contains classes.
     *
     * @param file the Jar file.
     * @return true if at least one class is found, false otherwise.
     */
    public static boolean checkHasClasses(final File file) {
        boolean hasClasses = false;

        JarFile jarFile = null;
        try {
            jarFile = new JarFile(file, false);
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    String entryName = entry.getName();
                    if (entryName.endsWith(".class")) {
                        hasClasses = true;
                        break;
                    }
                }
            }
        } catch (IOException ex) {
        } finally {
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException ex) {
            }
        }

        return hasClasses;
    }

    /**
     * Check if the right attributes are set in the manifest file.
     *
     * @param file the Jar file.
     * @return true if the needed attributes are found, false otherwise.
     */
    public static boolean checkAttributes(final File file) {
        Map<String, String> map = readManifest(file);
        return checkAttributes(map);
    }

    public static boolean checkAttributes(final Map<String, String> map) {
        if (map == null) {
            return false;
        }
        String[] keys = new String[]{"Permissions", "Codebase", "Application-Name", "Application-Library-Allowable-Codebase"};
        for (int i = 0; i < keys.length; i++) {
            if (!map.containsKey(keys[i])) {
                return false;
            }
        }

        return true;
    }

    public static Map<String, String> readManifest(final File file) {
        JarFile jar = null;
        try {
            jar = new JarFile(file, false);
        } catch (IOException ex) {
            throw new RuntimeException("Unable to access original file.", ex);
        }

        try {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                boolean isManifest = name.endsWith("MANIFEST.MF");
                if (isManifest) {
                    return parseManifest(new BufferedInputStream(jar.getInputStream(entry)));
                }
            }
        } catch (Exception ex) {
            // nothing
        } finally {
            try {
                if (jar != null) {
                    jar.close();
                }
            } catch (IOException ex) {
            }
        }

        return null;
    }

    public static Map<String, String> parseManifest(InputStream stream) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        try {
            Manifest manifest = new Manifest(stream);
            Attributes attributes = manifest.getMainAttributes();
            String[] keys = new String[]{"Permissions",
                "Codebase",
                "Application-Name",
                "Application-Library-Allowable-Codebase"};

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                if (attributes.containsKey(new Attributes.Name(key))) {
                    String value = attributes.getValue(key);
                    if (value != null) {
                        map.put(key, attributes.getValue(key));
                    }
                }
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return map;
    }

    /**
     * Return the associated public key alias to certificate map.
     *
     * @param keyStorePath the keystore file path.
     * @param password the password.
     * @return the KeyStore certificate map.
     * @throws Exception
     */
    public static Map<String, X509Certificate> readKeyStoreCertificates(final String keyStorePath, final String password) throws Exception {

        InputStream is = null;
        try {
            File file = new File(keyStorePath);
            is = new BufferedInputStream(new FileInputStream(file));

            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, password.toCharArray());

            Map<String, X509Certificate> map = new HashMap<String, X509Certificate>();
            Enumeration enumeration = keystore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                Certificate certificate = keystore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    map.put(alias, (X509Certificate) certificate);
                }
            }
            return map;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Indicates whether the keystore contains the provided alias as a private
     * key.
     *
     * @param file the keysotre file.
     * @param password the keystore password.
     * @param alias the key alias.
     * @return true if the keystore contains the provided alias as a private key,
     * false otherwise.
     */
    public static boolean isPrivateKey(final File file, final String password, final String alias) {

        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, password.toCharArray());

            boolean isEntry = keystore.isKeyEntry(alias);

            if (!isEntry) {
                return false;
            }

            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) keystore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
            return pke != null;

        } catch (Exception ex) {
            // not a usable private key entry
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Indicates wether the user certificate can be used to sign scripts.
     *
     * @param userCert user certificate.
     * @param bad indicates whether the crertificate is bad because of the key
     * usage or not.
     * @return true if the user certificate can be used to sign scripts, false
     * otherwise.
     */
    public static boolean checkCertUsage(final X509Certificate userCert, boolean bad[]) {
        // Digital signature is expected as default by the
        // JVM if there is no key usage at all
        if (bad != null) {
            bad[2] = false;
            bad[1] = false;
            bad[0] = false;
        }
        boolean[] keyUsage = userCert.getKeyUsage();
        if (keyUsage != null
                && (keyUsage.length < 1 || keyUsage[0] != true)) {
            if (bad == null) {
                return false;
            }
            bad[0] = true; // bad!
        }
        try {
            List<String> xKeyUsage = userCert.getExtendedKeyUsage();

            if (xKeyUsage == null) {
                return true;
            }
            // any extended key usage, or code signing
            if (xKeyUsage.contains("2.5.29.37.0")
                    || xKeyUsage.contains("1.3.6.1.5.5.7.3.3")) {
                return true;
            }
            if (bad != null) {
                bad[1] = true;
                return true;
            } else {
                return false;
            }
        } catch (CertificateParsingException e) {
            System.err.println("Certificate Parsing Exception: " + e.getMessage());
        }
        return true;
    }

    public static void sink(InputStream is, OutputStream os) throws IOException {
        if (is == null || os == null) {
            return;
        }

        try {
            byte[] buf = new byte[CHUNK_BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                os.write(buf, 0, bytesRead);
            }
            os.flush();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    public static void sink(Reader reader, Writer writer) throws IOException {
        if (reader == null || writer == null) {
            return;
        }

        try {
            char[] buf = new char[CHUNK_BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = reader.read(buf)) != -1) {
                writer.write(buf, 0, bytesRead);
            }
            writer.flush();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
            try {
                writer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Indicates wether the user certificate and the RSA public key are
     * identical.
     *
     * @param userCert user certificate.
     * @param key RSA public key.
     * @return true if the the user certificate and the RSA public key are
     * identical, false otherwise.
     */
    public static boolean isIdentical(X509Certificate userCert, PublicKey key) {
        try {
            PublicKey pkey = userCert.getPublicKey();
            return key.equals(pkey);
        } catch (Exception ex) {
            // nothing
        }

        return false;
    }

    /**
     * Indicates whether the file probably contains a certificate.
     *
     * @param value
     * @return true if the file contains a certificate, false otherwise.
     */
    public static boolean checkSignature(Object value) {
        try {
            X509Certificate cert = getCertificate(value);

            if (cert != null) {
                return true;
            }
        } catch (Exception ex) {
            // nothing
        }

        return false;
    }

    /**
     * Get the certificate from a file.
     *
     * @param value
     * @return the certificate or null if not available.
     */
    public static X509Certificate getCertificate(Object value) {

        File file = (File) value;
        try {
            return CertUtils.readSignature(file.getAbsolutePath());
        } catch (Exception e) {
            // nothing
        }

        return null;
    }

    public static boolean checkValidity(Object value) {
        try {
            X509Certificate cert = getCertificate(value);
            if (cert == null) {
                return false;
            }
            cert.checkValidity();
            return true;
        } catch (Exception ex) {
        }

        // not valid
        return false;
    }

    public static boolean checkValidity(X509Certificate cert) {
        try {
            if (cert == null) {
                return false;
            }
            cert.checkValidity();
            return true;
        } catch (Exception ex) {
        }
        // not valid
        return false;
    }

    public static boolean checkCertificateValidity(X509Certificate cert) {
        return checkCertUsage(cert, null);
    }

    public static boolean getBoolean(String s) {
        if (s != null) {
            s = s.toLowerCase().trim();
            if ("true".equals(s) || "t".equals(s) || "yes".equals(s) || "y".equals(s) || "1".equals(s)) {
                return true;
            }
        }

        return false;
    }

    public static boolean checkParentFile(File file, File parentFolder) {
        if (file == null) {
            // error we reached the top the file doesn't have a parent folder
            return false;
        } else if (parentFolder.equals(file) || (parentFolder.equals(file.getParentFile()))) {
            return true;
        } else {
            return checkParentFile(file.getParentFile(), parentFolder);
        }
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    public static boolean isEmpty(final String s) {
        return (s == null || s.trim().length() == 0);
    }

    public static boolean checkSelfSigned(X509Certificate signCertificate) {
        String signer = signCertificate.getIssuerX500Principal().getName();
        String subject = signCertificate.getSubjectX500Principal().getName();
        return subject.equalsIgnoreCase(signer);
    }

    public static Date readTimestamp(TreeFile file) {
        JarFile jar = null;
        try {
            jar = new JarFile(file, true);
        } catch (IOException ex) {
            throw new RuntimeException("Unable to access original file.", ex);
        }

        List<JarEntry> entriesList = new ArrayList<JarEntry>();
        byte[] buffer = new byte[BUFFER_SIZE];
        // to get MANIFEST
        try {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                String entryName = je.getName();

                if (!je.isDirectory() && !signatureRelated(entryName)) {
                    entriesList.add(je);
                }
                InputStream is = new BufferedInputStream(jar.getInputStream(je));
                try {
                    while (is.read(buffer, 0, buffer.length) != -1) {
                        // we just read. this will throw a SecurityException
                        // if a signature
                    }

                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }

            }
        } catch (IOException ex) {
        } finally {
            try {
                if (jar != null) {
                    jar.close();
                }
            } catch (IOException ex) {
            }
        }

        if (entriesList.size() > 0) {
            JarEntry je = entriesList.get(0);

            CodeSigner[] signers = je.getCodeSigners();
            boolean isSigned = (signers != null);
            if (isSigned) {
                for (int i = 0; i < signers.length; i++) {
                    Timestamp stamp = signers[i].getTimestamp();
                    if (stamp != null) {
                        return stamp.getTimestamp();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Indicates whether the provided TSA url is working locally.
     *
     * @param tsaURL the TSA url.
     * @return true if the url returns a value locally, false otherwise.
     */
    public static boolean checkTsaURL(String tsaURL) {
        InputStream is = null;
        try {

            URL url = new URL(tsaURL);
            is = url.openStream();
            if (is != null && is.read() > -1) {
                return true;
            }
        } catch (Exception ex) {
            // nothing
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }

        return false;
    }

}
