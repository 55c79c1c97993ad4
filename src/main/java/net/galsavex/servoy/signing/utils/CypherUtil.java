/*
 * Encrypts and decrypts strings with a single DES secret key that the private constructor builds
 * once and that is shared through a lazily created single instance. encrypt turns UTF-8 text into
 * Base64 ciphertext marked with a prefix. decrypt acts only on trimmed input that starts with that
 * prefix, compared case-insensitively, and otherwise returns the input as it is, so plain and
 * encrypted values can go through the same call.
 */
package net.galsavex.servoy.signing.utils;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Cypher wrapper class.
 *
 */
public class CypherUtil {

    public static final String ENCRYPT_PREFIX = "encrypted:";

    /**
     * If building the key fails, this stays null, and both encrypt and decrypt then return their
     * input unchanged.
     */
    private final SecretKey desKey;
    private static CypherUtil instance;

    public static CypherUtil getInstance() {
        if (instance == null) {
            instance = new CypherUtil();
        }
        return instance;
    }

    private CypherUtil() {
        SecretKey key = null;

        try {
            KeySpec myKeySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF-8"));
            SecretKeyFactory mySecretKeyFactory = SecretKeyFactory.getInstance("DES");
            key = mySecretKeyFactory.generateSecret(myKeySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
            key = null;
        }

        desKey = key;
    }

    public String decrypt(String s) {
        if (desKey == null || s == null || s.trim().length() <= 0) {
            return s;
        }

        s = s.trim();
        if (!s.toLowerCase().startsWith(ENCRYPT_PREFIX)) {
            return s;
        }

        // The prefix is stripped so that only the Base64 text is decoded. If decoding or
        // deciphering fails, the stripped text is returned rather than the original input.
        s = s.substring(ENCRYPT_PREFIX.length());
        try {
            Cipher desCipher = getCipher();
            desCipher.init(Cipher.DECRYPT_MODE, desKey);

            byte[] ciphertext = Base64.decode(s);
            byte[] cleartext = desCipher.doFinal(ciphertext);

            return new String(cleartext, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return s;
        }
    }

    public String encrypt(String s) {
        if (desKey == null) {
            return s;
        }
        try {
            Cipher desCipher = getCipher();
            desCipher.init(Cipher.ENCRYPT_MODE, desKey);

            byte[] cleartext = s.getBytes("UTF-8");
            byte[] ciphertext = desCipher.doFinal(cleartext);

            return ENCRYPT_PREFIX + Base64.encodeBytes(ciphertext);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return s;
    }

    /**
     * Each call gets a new Cipher, so no cipher state carries over between encrypt and decrypt
     * calls.
     */
    private Cipher getCipher() throws Exception {
        return Cipher.getInstance("DES");
    }
}
