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

import java.security.Security;
import java.util.Date;

/**
 * Stand-alone round trip of the same sign-then-encrypt flow, printed to stdout. Unlike
 * JWEProvider, it uses RS256 and RSA-OAEP-256.
 */
public class Test
{
    public static void main(final String[] args) throws Exception
    {
        // Registered globally, as the JWEProvider constructor does.
        Security.addProvider(BouncyCastleProviderSingleton.getInstance());

        /*****************************************/
        /* Example setup                         */
        /*****************************************/


        // RSA signatures require a public and private RSA key pair,
        // the public key must be made known to the client before
        // msgs can be sent


        JWKGenerator<RSAKey> senderGenerator = new RSAKeyGenerator(2048)
            .keyID("123")
            .keyUse(KeyUse.SIGNATURE);
        senderGenerator.provider(BouncyCastleProviderSingleton.getInstance());
        // The key is serialised to JSON and parsed back below, which exercises the same string
        // form the plugin methods accept.
        RSAKey senderJWK = senderGenerator.generate();
        //signing key as JWK JSON
        String signatureKey = senderJWK.toString();
        //signing key from JWK JSON
        senderJWK = RSAKey.parse(signatureKey);
        //extract the public key
        RSAKey senderPublicJWK = senderJWK.toPublicJWK();

        // RSA encryption requires a public and private RSA key pair,
        // the public key must be made known to the client before
        // msgs can be sent

        JWKGenerator<RSAKey> recipientGenerator = new RSAKeyGenerator(2048)
                .keyID("456")
                .keyUse(KeyUse.ENCRYPTION);
                recipientGenerator.provider(BouncyCastleProviderSingleton.getInstance());
        // This is a separate pair for encryption. The recipient keeps the private half for
        // decrypting, and the sender needs only recipientPublicJWK.
        RSAKey recipientJWK = recipientGenerator.generate();
        //encryption key as JWK JSON
        String encyrptionKey = recipientJWK.toString();
        //encryption key from JWK JSON
        recipientJWK = RSAKey.parse(encyrptionKey);
        //extract the public key
        RSAKey recipientPublicJWK = recipientJWK.toPublicJWK();

        // Create the RSA signer
        /**
        * We sign with the sender private key, anyone can verify the signature
        * if they so wish using the sender public key
        */
        SignedJWT signedJWT = new SignedJWT(
            new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(senderJWK.getKeyID()).build(),
            new JWTClaimsSet.Builder()
            .subject("alice")
            .issueTime(new Date())
            .issuer("https://c2id.com")
            .build());
        // Signs with the sender's private key. Verification later uses only senderPublicJWK.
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
            new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                .contentType("JWT") // required to signal nested JWT
                .build(),
            new Payload(signedJWT));


        // Encrypts to the recipient's public key, so only the holder of recipientJWK can decrypt.
        RSAEncrypter encrypter = new RSAEncrypter(recipientPublicJWK);
        encrypter.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
        // Do the actual encryption
        jweObject.encrypt(encrypter);


        // Serialise to JWE compact form
        String jweString = jweObject.serialize();

        // Parse back
        jweObject = JWEObject.parse(jweString);

        // Decrypt with the recipient private key
        RSADecrypter decrypter = new RSADecrypter(recipientJWK);
        decrypter.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
        // Decryption precedes verification because the signed JWT is the encrypted payload.
        jweObject.decrypt(decrypter);


        // Extract payload
        signedJWT = jweObject.getPayload().toSignedJWT();
        // toSignedJWT gives null when the payload is not a signed JWT. This print confirms the
        // nested form survived.
        if (signedJWT != null)
            System.out.println("signedJWT != null");

        // Check the nested signed JWT signature
        RSASSAVerifier verifier = new RSASSAVerifier(senderPublicJWK);
        verifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
        boolean ok = signedJWT.verify(verifier);
        // Unlike decodeJWE, a failed check does not stop the run, and the claims below are read
        // either way.
        if (ok)
            System.out.println("signedJWT verified");

        // Retrieve JWT claims...
        System.out.println(signedJWT.getJWTClaimsSet().getSubject());
    }
}
