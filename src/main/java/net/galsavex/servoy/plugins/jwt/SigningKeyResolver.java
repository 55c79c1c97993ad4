/*
 * Picks a JWT verification key from a JSON object that maps key IDs to public key strings, parsed
 * once when the resolver is created. jjwt calls resolveSigningKey with the token's header, and the
 * kid found there selects the entry that is turned into a public key.
 */
package net.galsavex.servoy.plugins.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.security.Key;

import net.galsavex.servoy.plugin.jwt.org.json.JSONObject;

public class SigningKeyResolver extends SigningKeyResolverAdapter {
	JSONObject jso = null;
	public SigningKeyResolver(String json) throws Exception {
		jso = new JSONObject(json);
	}
	
    @Override
    public Key resolveSigningKey(JwsHeader jwsHeader, Claims claims) {
    	// the key is looked up by the header's key id (kid)
    	String keyId = jwsHeader.getKeyId();
    	// A token without a kid gets a null key. Any lookup or parse failure is rethrown
    	// unchecked, because the overridden method cannot throw checked exceptions.
    	if (keyId != null) {
	        try {
	        	return lookupVerificationKey(keyId);
	        } catch(Exception ex) {
		        throw new RuntimeException(ex);
	        }
    	}
    	return null;
    }

    /**
     * The string stored under the kid is parsed into a public key by JwtUtils.
     */
    private Key lookupVerificationKey(String keyId) throws Exception { 
	if (jso != null) {
		String keyString = null; 
		keyString = jso.getString(keyId);
		if(keyString != null) {
			return JwtUtils.readPublicKey(keyString);
		}
	}
	return null;
    }
}
