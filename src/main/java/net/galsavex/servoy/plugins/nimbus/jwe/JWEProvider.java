package net.galsavex.servoy.plugins.nimbus.jwe;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.JWKGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import java.io.Serializable;
import java.security.Security;
import java.text.ParseException;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * Scripting API for nested JWTs: the claims are RSA-signed, then the signed JWT is RSA-encrypted.
 * Every crypto operation is pinned to the BouncyCastle provider.
 */
@ServoyDocumented(publicName = JWEPlugin.PLUGIN_NAME, scriptingName = "plugins." + JWEPlugin.PLUGIN_NAME)
public class JWEProvider implements IScriptable, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String VERSION = "1.1";

    private static final String EXCEPTION_MESSAGE_BOUNCY_CASTLE = "you don't have a valid BouncyCastle 'bcprov.jar' in your plugins folder (the jar should be signed and valid)";

    private static final String EXCEPTION_MESSAGE_JAVA_SECURITY_POLICY = "https://www.oracle.com/java/technologies/javase-jce-all-downloads.html";

    public JWEProvider()
    {
        try
        {
            // The JCA ignores a provider that is already installed, so constructing several
            // providers does not stack registrations.
            Security.addProvider(BouncyCastleProviderSingleton.getInstance());
        }
        catch (Exception ex)
        {
            // The flag marks a BouncyCastle failure. On Java 8 this drops the policy hint in
            // logException.
            this.logException(ex, "plugins." + JWEPlugin.PLUGIN_NAME + " constructor", true);
            // Rethrown so a failed registration reaches the caller instead of only being logged.
            throw ex;
        }
    }

    /**
     * Create a [size] bit RSA public/private signing key as a JWK
     *
     * @sample var signatureKey = plugins.JWE.generateSignatureKey(2048);
     * @return The signature key
     */
    @JSFunction
    public String generateSignatureKey(int size) throws Exception
    {
        // Every key made through this overload gets the same key ID, so such keys cannot be told
        // apart by kid.
        return this.generateSignatureKey(size, "signKey1");
    }


    /**
     * Create a [size] (&gt;= 2048) bit RSA public/private signing key as a JWK
     *
     * @sample var signatureKey = plugins.JWE.generateSignatureKey(2048);
     * @param size The number of bits (&gt;= 2048) you would like to use
     * @param keyID The key ID to use
     * @return The signature key
     */
    @JSFunction
    public String generateSignatureKey(int size, String keyID) throws Exception
    {
        // Sizes below 2048 bits are refused before any generation work starts.
        if (size < RSAKeyGenerator.MIN_KEY_SIZE_BITS)
            throw new RuntimeException("size cannot be < 2048");

        if (keyID == null)
            throw new RuntimeException("keyID must be provided");

        try
        {
            JWKGenerator<RSAKey> senderGenerator = new RSAKeyGenerator(size)
                .keyID(keyID)
                .keyUse(KeyUse.SIGNATURE);
            // Key generation uses BouncyCastle explicitly rather than the default JCA provider.
            senderGenerator.provider(BouncyCastleProviderSingleton.getInstance());
            RSAKey senderJWK = senderGenerator.generate();
            // The JWK JSON includes the private parameters, so the returned string is the whole
            // key pair, not just the public half.
            return senderJWK.toString();
        }
        catch (Exception ex)
        {
            this.logException(ex, "generateSignatureKey");
            throw ex;
        }
    }


    /**
     * Create a [size] bit RSA public/private encryption key as a JWK
     *
     * @sample var encryptionKey = plugins.JWE.generateEncryptionKey(4096);
     * @return The encryption key
     */
    @JSFunction
    public String generateEncryptionKey(int size) throws Exception
    {
        // The default-ID caveat of the signature overload applies here too.
        return generateEncryptionKey(size, "encKey1");
    }

    /**
     * Create a [size] (&gt;= 2048) bit RSA public/private encryption key as a JWK
     *
     * @sample var encryptionKey = plugins.JWE.generateEncryptionKey(4096);
     * @param size The number of bits (&gt;= 2048) you would like to use
     * @param keyID The key ID to use
     * @return The encryption key
     */
    @JSFunction
    public String generateEncryptionKey(int size, String keyID) throws Exception
    {
        if (size < RSAKeyGenerator.MIN_KEY_SIZE_BITS)
            throw new RuntimeException("size cannot be < 2048");

        if (keyID == null)
            throw new RuntimeException("keyID must be provided");

        try
        {
            // Marked for encryption use. The checks and the output form match
            // generateSignatureKey.
            JWKGenerator<RSAKey> recipientGenerator = new RSAKeyGenerator(size)
                .keyID(keyID)
                .keyUse(KeyUse.ENCRYPTION);
            recipientGenerator.provider(BouncyCastleProviderSingleton.getInstance());
            RSAKey recipientJWK = recipientGenerator.generate();
            return recipientJWK.toString();
        }
        catch (Exception ex)
        {
            this.logException(ex, "generateEncryptionKey");
            throw ex;
        }
    }

    /**
     * Encode a compact JWE from the plaintext, signature and encryption keys
     *
     * @sample
     * var payload  = {
     * "sub": "alice", "iss": "example", "groups": ["users", "managers"]  };
     * var signKey = plugins.JWE.generateSignatureKey(2048, 'signatureKey1');
     * var encKey = plugins.JWE.generateEncryptionKey(4096, 'encryptionKey1');
     * var secureString = plugins.JWE.encodeJWE(payload, signKey, encKey);
     * application.output(secureString);
     * @param payload  The plaintext you wish to encrypt
     * @param signatureKey  The signature key to use
     * @param encryptionKey  The encryption key to use
     * @return Compact JWE for the payload
     */
    @JSFunction
    public String encodeJWE(String payload, String signatureKey, String encryptionKey) throws Exception
    {
        if (payload == null)
            throw new RuntimeException("payload must be provided");

        if (signatureKey == null)
            throw new RuntimeException("signatureKey must be provided");

        if (encryptionKey == null)
            throw new RuntimeException("encryptionKey must be provided");

        //try to parse everything now before we go any further
        try
        {
            // Each input is parsed in its own try, so the error message names which argument was
            // malformed.
            JWTClaimsSet set = null;
            RSAKey senderJWK = null;
            RSAKey recipientJWK = null;
            RSAKey recipientPublicJWK = null;
            try
            {
                // The payload must be a JSON object. A JSON array or a bare string fails here.
                set = JWTClaimsSet.parse(payload);
            }
            catch (ParseException pe)
            {
                throw new RuntimeException("Couldn't parse the payload as a JSON object");
            }
            try
            {
                // This key must hold the private part, because RSASSASigner signs with the private
                // key.
                senderJWK = RSAKey.parse(signatureKey);
            }
            catch (ParseException pe)
            {
                throw new RuntimeException("Couldn't parse the signatureKey");
            }
            try
            {
                // Only the public half of this key is used, so a public-only JWK also works.
                recipientJWK = RSAKey.parse(encryptionKey);
            }
            catch (ParseException pe)
            {
                throw new RuntimeException("Couldn't parse the encryptionKey");
            }
            //build a public version of the key
            recipientPublicJWK = recipientJWK.toPublicJWK();

            // Create the RSA signer
            /**
            * We sign with the sender private key, anyone can verify the signature
            * if they so wish using the sender public key
            */
            SignedJWT signedJWT = new SignedJWT(
                new JWSHeader.Builder(JWSAlgorithm.RS512).keyID(senderJWK.getKeyID()).build(),
                set);
            // The signature is RS512. The kid is copied from the signature key so the receiver can
            // pick the matching verifying key.
            RSASSASigner signer = new RSASSASigner(senderJWK);
            signer.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());

            // Compute the RSA signature
            signedJWT.sign(signer);


            // Create RSA-OAEP encrypter
            /**
            * We encrypt with the receiver public key, we sign with the sender
            * private key - so the sender public key can be used by the receiver
            * to verify the message was indeed sent by the sender
            */
            JWEObject jweObject = new JWEObject(
                new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_512, EncryptionMethod.A256GCM)
                    .contentType("JWT") // required to signal nested JWT
                    .build(),
                new Payload(signedJWT));
            // Key wrapping is RSA-OAEP-512 with A256GCM content encryption. The JWE header carries
            // no kid.
            RSAEncrypter encrypter = new RSAEncrypter(recipientPublicJWK);
            encrypter.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());


            // Do the actual encryption
            jweObject.encrypt(encrypter);


            // Serialise to JWE compact form
            // Compact form is five dot-separated base64url parts.
            return jweObject.serialize();
        }
        catch (Exception ex)
        {
            // All failures are logged with the BouncyCastle hint before being rethrown, including
            // the argument-specific RuntimeExceptions above.
            this.logException(ex, "encodeJWE");
            throw ex;
        }
    }

    /**
     * Extracts the payload from a compact JWE.
     * If the JWE signature is not validated the method throws an exception
     *
     * @sample var secureString = '<compact JWE from encodeJWE>';
     * var payload = plugins.JWE.decodeJWE(secureString, signatureKeyAtRecipient, encryptionKeyAtRecipient);
     * application.output(payload);
     *
     * @param jwe The compact JWE from encodeJWE.
     * @param signatureKey  The signature key to use
     * @param encryptionKey  The encryption key to use
     * @return Plaintext payload from the compact JWE
     */
    @JSFunction
    public String decodeJWE(String jwe, String signatureKey, String encryptionKey) throws Exception
    {
        if (jwe == null)
            throw new RuntimeException("jwe must be provided");

        if (signatureKey == null)
            throw new RuntimeException("signatureKey must be provided");

        if (encryptionKey == null)
            throw new RuntimeException("encryptionKey must be provided");

        //try to parse everything now before we go any further
        try
        {
            // The roles mirror encodeJWE. signatureKey is the sender's key, and its public part
            // suffices. encryptionKey is the recipient's key and must hold the private part.
            RSAKey senderJWK = null;
            RSAKey recipientJWK = null;
            RSAKey senderPublicJWK = null;
            try {
                senderJWK = RSAKey.parse(signatureKey);
            } catch (ParseException pe) {
                throw new RuntimeException("Couldn't parse the signatureKey");
            }
            try {
                recipientJWK = RSAKey.parse(encryptionKey);
            } catch (ParseException pe) {
                throw new RuntimeException("Couldn't parse the encryptionKey");
            }
            //build a public version of the key
            senderPublicJWK = senderJWK.toPublicJWK();

            // Parse back
            JWEObject jweObject = JWEObject.parse(jwe);


            // Decrypt with the recipient private key
            RSADecrypter decrypter = new RSADecrypter(recipientJWK);
            decrypter.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());

            // Decryption must come first, because the signature lives inside the encrypted
            // payload.
            jweObject.decrypt(decrypter);


            // Extract payload
            SignedJWT signedJWT = jweObject.getPayload().toSignedJWT();


            // Check the nested signed JWT signature
            RSASSAVerifier verifier = new RSASSAVerifier(senderPublicJWK);
            verifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
            // A false result throws, so unverified claims are never returned.
            boolean signatureChecked = signedJWT.verify(verifier);
            if (!signatureChecked)
                throw new RuntimeException("Warning: The signature for this JWE could not be verified, it is unsafe to trust this content!");


            // Retrieve the JWT claims...
            // The claims are re-serialised from the parsed set, so key order and whitespace may
            // differ from the payload given to encodeJWE.
            return signedJWT.getJWTClaimsSet().toString(false);
        }
        catch (Exception ex)
        {
            this.logException(ex, "decodeJWE");
            throw ex;
        }
    }

    /**
     * Gets the plugin version info
     *
     * @sample var versionInfo = plugins.JWE.getVersion();
     * @return The version of the plugin
     */
    @JSFunction
    public String getVersion()
    {
        // This is the plugin's own version constant, not the JOSE library's.
        return VERSION;
    }



     /**
     * @param ex the exception to log.
     * @param method the method name to reference in any logged message.
     */
    private void logException(Exception ex, String method)
    {
        this.logException(ex, method, false);
    }

     /**
     * @param ex the exception to log.
     * @param method the method name to reference in any logged message.
     * @param bouncy is BouncyCastle the problem?
     */
    private void logException(Exception ex, String method, boolean bouncy)
    {
        String message = "Method " + method + " generated an exception. This is likely due to:\n";
        message += EXCEPTION_MESSAGE_BOUNCY_CASTLE;
        // On Java 7 the policy hint is always added. On Java 8 it is added only when the failure
        // did not come from the constructor. Any other version, e.g. "11.0.2", matches neither
        // check.
        if (this.isJava7() || (this.isJava8() && !bouncy))
            message += "\n" + EXCEPTION_MESSAGE_JAVA_SECURITY_POLICY;
        Debug.error(message, ex);
    }

    /**
     * @return String the full java version
     */
    private String getJavaVersion()
    {
        return System.getProperty("java.version");
    }

    /**
     * @return boolean true if this is java 7
     */
    private boolean isJava7()
    {
        String version = this.getJavaVersion();
        // Matches old-style version strings such as "1.7.0_80". Java 9 and later report forms like
        // "9" or "11.0.2", which give false.
        if (version.startsWith("1.7"))
            return true;
        return false;
    }

    /**
     * @return boolean true if this is java 8
     */
    private boolean isJava8()
    {
        String version = this.getJavaVersion();
        // For example, "1.8.0_292" returns true.
        if (version.startsWith("1.8"))
            return true;
        return false;
    }
}
