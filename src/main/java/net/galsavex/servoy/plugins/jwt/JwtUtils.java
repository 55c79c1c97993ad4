package net.galsavex.servoy.plugins.jwt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.servoy.j2db.util.Debug;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JwtUtils
{
	/**
	 * These constants feed the curve formulas: 2 for bit extraction and doubling, 3 for the
	 * tangent slope.
	 */
	static final BigInteger TWO = BigInteger.valueOf(2L);
	static final BigInteger THREE = BigInteger.valueOf(3L);

	public static final int	CHUNK_BUFFER_SIZE					  = 32768;				// 32Kb.

	/**
	 * Convert a scriptable object into a map of serializable values
	 * 
	 * @param object scriptable containing the values
	 * @return the map, or null if there were no values
	 */
	public static Map<String,Serializable> getSerializableMapFromScriptable(Object object) throws Exception
	{
		// The map is created on the first non-null value, so null input, a non-Scriptable object,
		// or an object without such values all give null.
		HashMap<String,Serializable> parameters = null;
		//
		if(object != null)
		{
			if( object instanceof Scriptable )
			{
				Scriptable obj = (Scriptable)object;
				Object[] ids = obj.getIds();
				if( ids != null && ids.length > 0 )
				{
					for(Object id : ids)
					{
						String key = id.toString();
						if(id instanceof Integer ? obj.has((Integer)id, obj) : obj.has(key, obj))
						{
							Object value = id instanceof Integer ? obj.get((Integer)id, obj) : obj.get(key, obj);
							if(value != null) 
							{
								if(parameters == null)
								{
									parameters = new HashMap<>();
								}
								//
								if(value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName())) value = Context.jsToJava(value, Date.class);
								// A script Date unwrapped on the line above stays a Date, as a
								// Calendar does below, so the claims write exp, nbf and iat in seconds.
								if(value instanceof Calendar) value = ((Calendar)value).getTime();
								if(value instanceof NativeJavaObject) value = unwrapNativeJavaObject(value);
								// Nested arrays are converted, but a nested object at this level
								// is kept without conversion.
								if(value instanceof NativeArray) value = unwrapNativeArray(value);
								//
								Serializable ser = null;
								// Values that are not Serializable are stored as their toString
								// text.
								if(value instanceof Serializable) ser = (Serializable)value;
								else if(value != null) ser = value.toString();
								//
								parameters.put(key, ser);
							}
						}							
					}
				}
			}
		}
		return parameters;
	}
	
	/**
	 * Get the key id from the scriptable parameters
	 * 
	 * @param parameters Global scoped scriptable containing the Claims
	 * @return
	 */
	public static String getKeyID(Scriptable parameters) throws Exception
	{
		Map<String,Serializable> map = getSerializableMapFromScriptable(parameters);
		if(map == null) return null;
		// The key id is read under "kid" in any casing, the names fillClaim keeps out of the claims.
		Serializable keyID = null;
		for(String prop : map.keySet())
		{
			if(prop.equalsIgnoreCase("kid")) keyID = map.get(prop);
		}
		if(keyID != null) return keyID.toString();
		//
		return null;
	}

	/**
	 * Fill the claim from the scriptable parameters provided
	 * 
	 * @param parameters Global scoped scriptable containing the Claims
	 * @return
	 */
	public static Claims fillClaim(Scriptable parameters) throws Exception
	{
		// get the java mpa object
		Map<String,Serializable> map = getSerializableMapFromScriptable(parameters);
		// generate the claims to be returned
		Claims claims = Jwts.claims();
		// No usable values gives empty claims rather than null.
		if(map == null) return claims;
		//
		for(String prop : map.keySet())
		{
			// exclude the kid value
			if (!prop.equalsIgnoreCase("kid"))
			{
				// "kid" in any casing is kept out of the claims, since in a JWT it is a header
				// parameter.
				Serializable value = map.get(prop);
				if (value != null) claims.put(prop, value);
			}
		}
		//
		return claims;
	}

	/**
	 * Reads the private key from a PEM file.
	 * 
	 * @param the File to read.
	 * @return the private key.
	 * @throws Exception if an error occurs reading the key.
	 */
	public static PrivateKey readPrivateKey(File f, String algorithm) throws Exception
	{
		try
		{
			byte[] decoded = readFile(f, true);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
			// fall back to the ECDSA factory name if EC fails
			try
			{
				// Any algorithm not starting with "ES" is read as RSA. A null algorithm throws
				// here and again in the retry, which sends it to the PEMParser path below.
				KeyFactory kf = algorithm.startsWith("ES") ? KeyFactory.getInstance("EC") : KeyFactory.getInstance("RSA");
				return kf.generatePrivate(spec);
			}
			catch(Exception exc)
			{
				// Retries with the "ECDSA" factory name, registered by Bouncy Castle, when the
				// "EC" factory rejects the key. For RSA this only repeats the first attempt.
				KeyFactory kf = algorithm.startsWith("ES") ? KeyFactory.getInstance("ECDSA") : KeyFactory.getInstance("RSA");		
				return kf.generatePrivate(spec);			
			}
		}
		catch(Exception ex)
		{
			// reading the key file failed. Read the PEM object and converter it and get to the private key in the jca way.
			PEMParser parser = new PEMParser(Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8));
			try
			{
				// The PEMParser route reads PKCS#1 RSA and SEC1 EC private keys, which parse to a
				// PEMKeyPair. Any other PEM object fails the cast with ClassCastException.
				Object pemObject = parser.readObject();
				KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair)pemObject);
				return pair.getPrivate();
			}
			finally
			{
				parser.close();
			}
		}
	}

	/**
	 * Reads the private key from PEM text.
	 * 
	 * @param the key text to read.
	 * @return the private key, or null if no key text is given.
	 * @throws Exception if an error occurs reading the key.
	 */
	public static PrivateKey readPrivateKey(String s, String algorithm) throws Exception
	{
		// nothing to read without key data
		if(s == null || s.isEmpty()) return null;
		
		try
		{
			byte[] decoded = readBytes(s.getBytes(StandardCharsets.UTF_8), true);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
			//
			try
			{
				KeyFactory kf = algorithm.startsWith("ES") ? KeyFactory.getInstance("EC") : KeyFactory.getInstance("RSA");
				return kf.generatePrivate(spec);
			}
			catch(Exception e)
			{
				KeyFactory kf = algorithm.startsWith("ES") ? KeyFactory.getInstance("ECDSA") : KeyFactory.getInstance("RSA");		
				return kf.generatePrivate(spec);			
			}

		}
		catch(Exception ex)
		{
			// reading the key file failed. Read the PEM object and converter it and get to the private key in the jca way.
			StringReader r = null;
			r = new StringReader(s);
			//
			Object pemObject = new PEMParser(r).readObject();
			KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair)pemObject);
			return pair.getPrivate();
		}

	}

	/**
	 * Reads the private key from key bytes.
	 * 
	 * @param the byte data to read.
	 * @return the private key.
	 * @throws Exception if an error occurs reading the key.
	 */
	public static PrivateKey readPrivateKey(byte[] decoded, String algorithm) throws Exception
	{
		// A missing algorithm defaults to RS512, so the bytes are read as RSA.
		if(algorithm == null || algorithm.isEmpty()) algorithm = "RS512";
		// read the private key normally
		try
		{
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
			try
			{
				KeyFactory kf = algorithm.startsWith("ES") ? KeyFactory.getInstance("EC") : KeyFactory.getInstance("RSA");
				return kf.generatePrivate(spec);
			}
			catch(Exception e)
			{
				KeyFactory kf = algorithm.startsWith("ES") ? KeyFactory.getInstance("ECDSA") : KeyFactory.getInstance("RSA");		
				return kf.generatePrivate(spec);			
			}
		}
		catch(Exception ex)
		{
			// reading the key file failed. Read the PEM object and converter it and get to the private key in the jca way.
			StringReader r = null;
			try
			{
				// Bytes that are not PKCS#8 are wrapped in an "RSA PRIVATE KEY" or "EC PRIVATE
				// KEY" header, chosen from the algorithm, so PEMParser can read them as PKCS#1 or
				// SEC1.
				String pem = generatePEM(decoded, false, algorithm);
				r = new StringReader(pem);
				//
				Object pemObject = new PEMParser(r).readObject();
				KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair)pemObject);
				return pair.getPrivate();
			}
			finally
			{
				if (r!= null) r.close();				
			}
		}
	}

	/**
	 * Algorithms starting with "ES" need an ECPrivateKey. All others are treated as RSA and need
	 * an RSAPrivateCrtKey, because that interface carries the public exponent. Any other key type
	 * throws ClassCastException. A null or empty algorithm defaults to RS512, so the key is
	 * treated as RSA.
	 */
	public static PublicKey generatePublicFromPrivate(PrivateKey key, String algorithm) throws Exception
	{
		if(algorithm == null || algorithm.isEmpty()) algorithm = "RS512";
		if( algorithm.startsWith("ES") )
		{
			// derive the public point from the private key and its own curve parameters
			ECPrivateKey pk = (ECPrivateKey)key;
			// get the public key
			return getPublicKey(pk);
		}
		else
		{
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPrivateCrtKey privk = (RSAPrivateCrtKey) key;
			RSAPublicKeySpec publicKeySpec = new java.security.spec.RSAPublicKeySpec(privk.getModulus(), privk.getPublicExponent());
			//
			return kf.generatePublic(publicKeySpec);
		}
	}
	
	/**
	 * The public point is W = s·G, taken from the key's own curve parameters, so the result
	 * matches whatever prime-field curve the private key uses.
	 */
	private static ECPublicKey getPublicKey(ECPrivateKey pk) throws Exception
	{
		// get the param spec. This contains the curve details
		ECParameterSpec params = pk.getParams();
		// get the public point W
		ECPoint w = scalmultNew(params, pk.getParams().getGenerator(),  pk.getS());
		// set the pubic key spec
		KeyFactory kf = KeyFactory.getInstance("EC");
		return (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(w, params));			
	}

	/**
	 * Computes kin·g with affine BigInteger arithmetic on the curve in params. Only prime-field
	 * curves are handled; any other field throws UnsupportedOperationException naming the field
	 * class.
	 */
	private static ECPoint scalmultNew(ECParameterSpec params, ECPoint g, BigInteger kin)
	{
		// get the curve details
		EllipticCurve curve = params.getCurve();
		// only prime fields are supported
		ECField field = curve.getField();
		if (!(field instanceof ECFieldFp))    
		{
			throw new UnsupportedOperationException(field.getClass().getCanonicalName());       
		}
		// make p
		BigInteger p = ((ECFieldFp) field).getP();        
		// make a
		BigInteger a = curve.getA();
		// get r order        
		BigInteger order = params.getOrder();

		// set R to point at infinity
		ECPoint R = ECPoint.POINT_INFINITY;        
		// pre mod kin        
		BigInteger k = kin.mod(order);
		// set up ready to get each bit        
		int length = k.bitLength();

		// k has already been reduced modulo the curve order, which gives the same point because
		// order·G is the point at infinity. The bits of k are stored least significant first, so
		// binarray[0] is bit 0. For k = 5 (binary 101), length is 3 and binarray becomes {1, 0,
		// 1}.
		byte[] binarray = new byte[length];        
		// run through each bit and store the needed double and add if needed

		int i;
		for (i=0; i<=length-1; i++) 
		{
			binarray[i] = k.mod(TWO).byteValue();
			k = k.shiftRight(1);
		}
		// now loop from high order bit down to 0
		for (i = length - 1; i >=0; i--) 
		{
			// double point                
			R = doublePoint(p,a,R); 
			// add point             
			if (binarray[i]==1) 
			{
				// This is left-to-right double-and-add. For k = 5, R goes from infinity to G, is
				// doubled to 2G, then doubled to 4G, and adding G gives 5G. A zero scalar has no
				// bits, so the point at infinity is returned.
				R = addPoint(p,a,R,g);
			}
		}
		return R;
	}	

	private static ECPoint doublePoint(BigInteger p, BigInteger a, ECPoint R)
	{

		// Doubling the point at infinity gives infinity.
		if (R.equals(ECPoint.POINT_INFINITY)) return R;

		// get the slope
		BigInteger slope =  R.getAffineX().pow(2).multiply(THREE);                
		slope = slope.add(a);
		// The slope is (3x² + a) / (2y) mod p, with the division done as multiplication by a
		// modular inverse. A point with y = 0 has no inverse, so modInverse throws
		// ArithmeticException. Intermediate values are reduced mod p only in the x and y results.
		slope = slope.multiply(R.getAffineY().multiply(TWO).modInverse(p));
		// get Xout
		BigInteger Xout =  slope.pow(2).subtract(R.getAffineX().multiply(TWO)).mod(p);
		// get Yout
		BigInteger Yout = R.getAffineY().negate().add(slope.multiply(R.getAffineX().subtract(Xout))).mod(p);

		return new ECPoint(Xout, Yout);        

	}

	private static ECPoint addPoint(BigInteger p, BigInteger a, ECPoint r, ECPoint g)
	{
		// Infinity is the identity, so adding it returns the other point unchanged.
		if (r.equals(ECPoint.POINT_INFINITY)) return g;
		if (g.equals(ECPoint.POINT_INFINITY)) return r;

		// Equal points must go to doubling, because the chord slope below would divide by rX − gX
		// = 0.
		if ((r==g)||(r.equals(g))) 
		{
			return doublePoint(p,a,r);
		}
		else 
		{
			// do add
			BigInteger gX = g.getAffineX();
			BigInteger gY = g.getAffineY(); 
			BigInteger rX = r.getAffineX();
			BigInteger rY = r.getAffineY();
			// The slope is (rY − gY) / (rX − gX) mod p. When distinct points share an x value (r =
			// −g), modInverse throws ArithmeticException instead of returning infinity.
			BigInteger slope = rY.subtract(gY).multiply(rX.subtract(gX).modInverse(p)).mod(p);
			BigInteger Xout = slope.modPow(TWO,p).subtract(rX).subtract(gX).mod(p);
			// Yout = −gY + slope·(gX − Xout) mod p, using g as the reference point.
			BigInteger Yout = gY.negate().mod(p);
			Yout = Yout.add(slope.multiply((gX.subtract(Xout)))).mod(p);
			// return point
			return new ECPoint(Xout, Yout);
		}	
	}	
	/**
	 * Reads the public key from PEM text.
	 * 
	 * @param the key text to read.
	 * @return the public key, or null if no key text is given.
	 * @throws Exception if an error occurs reading the key.
	 */
	public static PublicKey readPublicKey(String s) throws Exception
	{
		// nothing to read without key data
		if(s == null || s.isEmpty()) return null;

		try
		{
			// Formats are tried in turn: the X.509 body as RSA, then as EC, then as ECDSA, then
			// the whole text through PEMParser. Each failure moves on to the next attempt. PEM
			// objects of any other type, or no object at all, fall through to the exception below.
			byte[] decoded = readString(s, false);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);        
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(spec);
		}
		catch(Exception ex)
		{
			try 
			{
				// try processing it as an EC key
				byte[] decoded = readString(s, false);
				X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);        
				try
				{
					KeyFactory kf = KeyFactory.getInstance("EC");
					return kf.generatePublic(spec);
				}
				catch(Exception exc)
				{
					KeyFactory kf = KeyFactory.getInstance("ECDSA");
					return kf.generatePublic(spec);					
				}
			} 
			catch(Exception e) 
			{
				//read public key PEM object and convert it to a public key
				StringReader r = null;
				r = new StringReader(s);
				//
				Object pemObject = new PEMParser(r).readObject();
				// get the pem/
				if (pemObject instanceof SubjectPublicKeyInfo)
				{
					JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
					return converter.getPublicKey((SubjectPublicKeyInfo)pemObject);
				}
				else if( pemObject instanceof PEMKeyPair)
				{
					KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair)pemObject);
					return pair.getPublic();
				}
				else if(pemObject instanceof X509CertificateHolder)
				{
					// Certificate text whose markers matched is rejected by the key factories
					// above, lands here, and yields the certificate's subject public key.
					X509CertificateHolder holder = (X509CertificateHolder)pemObject;
					SubjectPublicKeyInfo info   = holder.getSubjectPublicKeyInfo();
					JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
					return converter.getPublicKey(info);
				}
			}
		}

		// none of the supported formats matched
		throw new Exception("Couldn't read key file");
	}

	/**
	 * Reads the public key from a PEM file.
	 * 
	 * @param the File to read.
	 * @return the public key.
	 * @throws Exception if an error occurs reading the key.
	 */
	public static PublicKey readPublicKey(File f) throws Exception
	{
		try
		{
			byte[] decoded = readFile(f, false);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);        
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(spec);
		}
		catch(Exception ex)
		{
			try 
			{
				// try processing it as an EC key
				byte[] decoded = readFile(f, false);
				X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);        
				try
				{
					KeyFactory kf = KeyFactory.getInstance("EC");
					return kf.generatePublic(spec);
				}
				catch(Exception exc)
				{
					KeyFactory kf = KeyFactory.getInstance("ECDSA");
					return kf.generatePublic(spec);					
				}
			} 
			catch(Exception e) 
			{
				//read public key pem object and convert it to a public key
				PEMParser parser = new PEMParser(Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8));
				try
				{
					//
					Object pemObject = parser.readObject();
					// get the pem/
					if (pemObject instanceof SubjectPublicKeyInfo)
					{
						JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
						return converter.getPublicKey((SubjectPublicKeyInfo)pemObject);
					}
					else if( pemObject instanceof PEMKeyPair)
					{
						KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair)pemObject);
						return pair.getPublic();
					}
					else if(pemObject instanceof X509CertificateHolder)
					{
						return new JcaPEMKeyConverter().getPublicKey(((X509CertificateHolder)pemObject).getSubjectPublicKeyInfo());
					}
				}
				finally
				{
					parser.close();
				}
			}
		}

		// none of the supported formats matched
		throw new Exception("Couldn't read key file");
	}

	/**
	 * Reads the public key from key bytes.
	 * 
	 * @param the byte data to read.
	 * @return the public key.
	 * @throws Exception if an error occurs reading the key.
	 */
	public static PublicKey readPublicKey(byte[] decoded) throws Exception
	{
		try 
		{
			// try the raw bytes as an X.509 encoded RSA key
			X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);        
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(spec);
		}
		catch(Exception ex)
		{
			//read public key pem object and convert it to a public key
			StringReader r = null;
			try
			{
				// Bytes the RSA factory rejects are wrapped as a "PUBLIC KEY" PEM. PEMParser then
				// yields a SubjectPublicKeyInfo and the converter picks the key type, so EC keys
				// also load here.
				String pem = generatePEM(decoded, true, null);
				r = new StringReader(pem);
				//
				Object pemObject = new PEMParser(r).readObject();
				// get the pem/
				if (pemObject instanceof SubjectPublicKeyInfo)
				{
					JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
					return converter.getPublicKey((SubjectPublicKeyInfo)pemObject);
				}
				else if( pemObject instanceof PEMKeyPair)
				{
					KeyPair pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair)pemObject);
					return pair.getPublic();
				}
			}
			finally
			{
				if (r != null) r.close();				
			}
		}

		// none of the supported formats matched
		throw new Exception("Couldn't read key file");
	}

	/**
	 * The algorithm is read only when isPublic is false, and it must then be non-null.
	 */
	public static String generatePEM(byte[] bytes, boolean isPublic, String algorithm) throws Exception
	{
		StringWriter sw = new StringWriter();
		String type = ("PUBLIC KEY");
		//
		if(isPublic == false)
		{
			if( algorithm.startsWith("ES") )
			{
				type = ("EC PRIVATE KEY");
			}
			else
			{
				// assume it's for RSA
				type = ("RSA PRIVATE KEY");
			}
		}

		PemObject obj = new PemObject(type, bytes);
		PemWriter pw = new PemWriter(sw);
		try 
		{
			pw.writeObject(obj);
			pw.flush();
		}
		finally 
		{
			pw.close();
		}
		//
		return sw.toString();
	}


	/**
	 * Reads a PEM file.
	 * 
	 * @param f the file to read.
	 * @return the DER representation of the key.
	 */
	private static byte[] readFile(File f, boolean isPrivate) throws Exception
	{
		byte[] keyBytes = Files.readAllBytes(f.toPath());
		return readBytes(keyBytes, isPrivate);
	}

	/**
	 * Strips all whitespace, including the line breaks inside the base64 body, before the marker
	 * search.
	 */
	private static byte[] readBytes(byte[] keyBytes, boolean isPrivate) throws Exception
	{
		String temp = new String(keyBytes, StandardCharsets.UTF_8);
		temp = temp.replaceAll("\\s|\\r|\\n|\\t","");
		return readString(temp, isPrivate);
	}

	private static byte[] readString(String temp, boolean isPrivate) throws Exception
	{
		String keyPEM = null;
		int start = 0;
		int end = temp.length();
		//
		String startString = "";
		String startString2 = "";
		String startString3 = "";
		String endString = "";
		String endString2 = "";
		String endString3 = "";

		// The key markers are spelled without spaces so they match text whose whitespace readBytes
		// has stripped. readPublicKey(String) passes the text unstripped, where these normally do not
		// match, and it then falls back to PEMParser. The certificate markers keep their
		// spaces, so they match only unstripped text.
		if(isPrivate)
		{
			startString = "-----BEGINRSAPRIVATEKEY-----";
			endString = "-----ENDRSAPRIVATEKEY-----";
			startString2 = "-----BEGINPRIVATEKEY-----";
			endString2 = "-----ENDPRIVATEKEY-----";
			startString3 = "-----BEGINECPRIVATEKEY-----";
			endString3 = "-----ENDECPRIVATEKEY-----";
		}
		else
		{
			startString = "-----BEGINPUBLICKEY-----";
			endString = "-----ENDPUBLICKEY-----";
			startString2 = "-----BEGIN CERTIFICATE-----";
			endString2 = "-----END CERTIFICATE-----";
			startString3 = startString;
			endString3 = endString;
		}

		// Marker pairs are tried in order, and the first pair found decides which base64 body is
		// decoded. For public input the third pair repeats the first. When nothing matches an
		// exception is thrown, and the callers take that as the cue to try the next format.
		start = temp.indexOf(startString);
		end = temp.indexOf(endString);
		if((start > -1) && (end > -1) && (end < temp.length()))
		{
			keyPEM = temp.substring(start + startString.length(), end);
		}
		else
		{
			start = temp.indexOf(startString2);
			end = temp.indexOf(endString2);
			if((start > -1) && (end > -1) && (end < temp.length()))
			{
				keyPEM = temp.substring(start + startString2.length(), end);
			}
			else
			{
				start = temp.indexOf(startString3);
				end = temp.indexOf(endString3);
				if((start > -1) && (end > -1) && (end < temp.length()))
				{
					keyPEM = temp.substring(start + startString3.length(), end);              
				}

			}
		}
		//
		if(keyPEM == null) throw new Exception("Couldn't read the key file");
		//
		return Decoders.BASE64.decode(keyPEM.trim());
	}

	/**
	 * Checks a native java object to see if we want to overwrite/unwrap its properties / values
	 * 
	 * @param o - the object to be checked
	 */
	private static Object unwrapNativeJavaObject(Object o)
	{
		if (o != null && o instanceof NativeJavaObject)
		{
			o = ((NativeJavaObject)o).unwrap();
			if(o instanceof Scriptable && "Date".equals(((Scriptable)o).getClassName())) o = Context.jsToJava(o, Date.class);
			if(o instanceof Calendar) o = ((Calendar)o).getTime();
		}
		//
		return o;
	}

	/**
	 * Checks a native array to see if we want to overwrite/unwrap its properties / values
	 * 
	 * @param o - the object to be checked
	 */
	private static Object[] unwrapNativeArray(Object o) throws Exception
	{
		// A plain Object[] is returned as it is, any other value is wrapped in a one-element
		// array, and null stays null.
		if (o != null)
		{
			if (o instanceof NativeArray)
			{
				// The unwrapped array is converted in place. Dates become epoch milliseconds,
				// nested arrays and objects are converted recursively, and non-Serializable values
				// become strings.
				Object[] obj = ((NativeArray)o).toArray();
				for(int i = 0; i < obj.length; i++)
				{
					Object value = obj[i];
					//
					if(value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName())) value = Context.jsToJava(value, Date.class);
					if(value instanceof Date) value = ((Date)value).getTime();
					if(value instanceof Calendar) value = ((Calendar)value).getTime();
					if(value instanceof NativeJavaObject) value = unwrapNativeJavaObject(value);
					if(value instanceof NativeArray) value = unwrapNativeArray(value);
					// Inside arrays, nested objects are converted to maps, which are null when
					// they have no non-null values.
					if(value instanceof NativeObject) value = getSerializableMapFromScriptable(value);
					//
					Serializable ser = null;
					if(value instanceof Serializable) ser = (Serializable)value;
					else if(value != null) ser = value.toString();
					//
					obj[i] = ser;
				}
				//
				return obj;
			}
			else if(o instanceof Object[]) return (Object[])o;
			//
			return new Object[]{o};
		}
		//
		return null;
	}

	/**
	 * Test main
	 */
	public static void main(String[] args) throws Exception
	{
		try 
		{
			// Registers Bouncy Castle, which supplies the "ECDSA" key factory name used as a
			// fallback above.
			Security.addProvider(new BouncyCastleProvider());  
			//
			JwtUtils test = new JwtUtils();
			test.testMain();
		}
		catch(JwtException ex) 
		{
			ex.printStackTrace();
		}
	}

	public void testMain() throws Exception
	{
		// the url to obtain the certificates from google
		URL url = new URL("https://www.googleapis.com/oauth2/v1/certs");
		//
		if( url != null ) 
		{
			// the token to verify
			String jws = "eyJhbGciOiJSUzI1NiIsImtpZCI6ImMxODkyZWI0OWQ3ZWY5YWRmOGIyZTE0YzA1Y2EwZDAzMjcxNGEyMzciLCJ0eXAiOiJKV1QifQ.eyJpc3MiOiJodHRwczovL2FjY291bnRzLmdvb2dsZS5jb20iLCJuYmYiOjE2MzkwOTQ5NjgsImF1ZCI6IjEwNjEyNzI0Nzc1Mi1rcDYxbDFvdjZua3BvcGNiNWU2MGg3NDZmamc5OXQ4Zi5hcHBzLmdvb2dsZXVzZXJjb250ZW50LmNvbSIsInN1YiI6IjExMDE3ODQzMDU5NTc1OTY0NzY4NyIsImVtYWlsIjoicHRhbGJvdDAwNkBnbWFpbC5jb20iLCJlbWFpbF92ZXJpZmllZCI6dHJ1ZSwiYXpwIjoiMTA2MTI3MjQ3NzUyLWtwNjFsMW92Nm5rcG9wY2I1ZTYwaDc0NmZqZzk5dDhmLmFwcHMuZ29vZ2xldXNlcmNvbnRlbnQuY29tIiwibmFtZSI6Ikdob3N0bHkgQmVhcmQiLCJwaWN0dXJlIjoiaHR0cHM6Ly9saDMuZ29vZ2xldXNlcmNvbnRlbnQuY29tL2EtL0FPaDE0R2dUVUVnUWhlNUJfNmJNV2tUbjBPSkw2NjBiaFJzUnF3VzZmemV1THc9czk2LWMiLCJnaXZlbl9uYW1lIjoiR2hvc3RseSIsImZhbWlseV9uYW1lIjoiQmVhcmQiLCJpYXQiOjE2MzkwOTUyNjgsImV4cCI6MTYzOTA5ODg2OCwianRpIjoiZGEwOTA4YzMzZDJmNWMxMDU0ZjM1MDA5ZmQxOTg2NzBlOTFmYTZjYyJ9.gsQUsqd1pNEztDmtRf7VzKdQIVpRo9V0eYrXn5Evxj3GMEeD7nc0NDy4sEIyNc6vonaVQvp4HD9EaprIV9YFAFOYeb7Szu4tVpfbINwZHM_CHS0AbVs8s6BO5GwKJ-AsMDLZuUl8J8D6pk3U8PisaD9TLpuDc0r0rpbrYFNNlMs6Tng463Kzw2fJn4yakpt813gLBiJ-InSpo4Ls8kdeZqxx420N8MyFAiF-mC6-JnteTX25MfmYG0UyhVRZ2sK-fghAaitO9XiIjtHvZgoZudfMpuxYB4UqWtpnUwxHrzo8J-jinmhqu72jxaYRrEYMR6acJyemTkJt5ruWXkU8zw";	               
			// open the connection
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			InputStream stream = connection.getInputStream();
			// sink it into an output stream so we can create a string using our desired encoding scheme
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			//
			JwtUtils.sink(stream, out);
			// make sure we have received some data
			if(out.size() > 0)
			{
				// the string of keys
				String keys = out.toString("UTF-8");                    
				// use the certificates to finish processing the token                    
				SigningKeyResolver resolver = new SigningKeyResolver(keys);
                // parseClaimsJws throws a JwtException on a bad signature or invalid claims, and
                // main catches it.
                Jws<Claims> claims = Jwts.parserBuilder().setSigningKeyResolver(resolver).build().parseClaimsJws(jws);
                Claims claim = claims.getBody();                    
				ObjectMapper objectMapper = new ObjectMapper();
                System.out.println(objectMapper.writer().writeValueAsString(claim));				
			}
		}
	}

	/**
	 * Convert a Map object into a Scriptable, LiveConnect-mode object.
	 * 
	 * @param map to take values from
	 * @return Scriptable
	 */
	public static Scriptable createScriptableFromMap(Map<String, ?> map)
	{
		return createScriptableFromMap(map, false);
	}

	public static Scriptable createScriptableFromMap(Map<String, ?> map, boolean treatListAsArray)
	{

		// A Rhino Context is entered only when the thread has none, and only that one is exited in
		// finally, so a caller's Context stays open.
		Context cx = Context.getCurrentContext();
		boolean newContext = false;
		
		if (cx == null)
		{
			newContext = true;
			cx = Context.enter();
		}

		Scriptable scope = new ImporterTopLevel(cx);
		try
		{
			return getScriptableFromMap(map, new MapObject(), treatListAsArray, scope);
		}
		catch (Exception ex)
		{
			// Conversion errors are logged and null is returned.
			Debug.error(ex);
		}
		finally
		{
			if (newContext)
			{
				try
				{
					Context.exit();
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}

		return null;
	}

	/**
	 * Convert a Map object to a Scriptable, fill the properties and therefore set the Scriptable object
	 * 
	 * @param map to take values from
	 * @param object to define the properties on
	 * @param treatListAsArray, if true, List values are converted to native arrays
	 * @param scope
	 * @return Scriptable
	 */
	private static Scriptable getScriptableFromMap(Map<String, ?> map, ScriptableObject object, boolean treatListAsArray, Scriptable scope)
	{
		for (String key : map.keySet())
		{
			Object value = map.get(key);

			// Lists become native arrays only when treatListAsArray is set, while Object[] values
			// are always converted.
			if (treatListAsArray && value instanceof List)
			{
				value = getNativeArray((List)value, treatListAsArray, scope);
			}
			else if (value instanceof Object[])
			{
				value = getNativeArray((Object[])value, treatListAsArray, scope);
			}
			else if (value instanceof ExceptionWrapper)
			{
				value = ((ExceptionWrapper)value).toScriptable();
			}

			// PERMANENT properties cannot be deleted from scripts.
			object.defineProperty(key, value, ScriptableObject.PERMANENT);
		}

		return object;
	}

	/**
	 * Convert a List, including nested lists and arrays, into a native array
	 * 
	 * @param value the List to convert
	 * @param treatListAsArray, passed on to nested conversions
	 * @param scope
	 * @return the native array made from the List value
	 */
	private static Serializable getNativeArray(List value, boolean treatListAsArray, Scriptable scope)
	{
		// The list is rewritten in place with set, so it must be mutable. Nested lists and arrays
		// are converted before the outer one.
		for (int i = 0; i < value.size(); i++)
		{
			Object v = value.get(i);
			if (v instanceof List)
			{
				v = getNativeArray((List)v, treatListAsArray, scope);
			}
			else if (v instanceof Object[])
			{
				v = getNativeArray((Object[])v, treatListAsArray, scope);
			}
			value.set(i, v);
		}
		return (Serializable)Context.javaToJS(value.toArray(new Serializable[value.size()]), scope);
	}

	/**
	 * Convert an array, including nested lists and arrays, into a native array
	 * 
	 * @param value the array to convert
	 * @param treatListAsArray, passed on to nested conversions
	 * @param scope
	 * @return the native array made from the array value
	 */	
	private static Serializable getNativeArray(Object[] value, boolean treatListAsArray, Scriptable scope)
	{
		for (int i = 0; i < value.length; i++)
		{
			Object v = value[i];
			if (v instanceof List)
			{
				v = getNativeArray((List)v, treatListAsArray, scope);
			}
			else if (v instanceof Object[])
			{
				v = getNativeArray((Object[])v, treatListAsArray, scope);
			}
			// The passed array itself is overwritten with the converted elements.
			value[i] = v;
		}
		return (Serializable)Context.javaToJS(value, scope);
	}	

	/**
	 * Sinks the data from an input stream to an output
	 * stream.  Both streams are closed when the operation completes.
	 *
	 * @param is The InputStream to read from.
	 * @param os The OutputStream to write to.
	 * @exception IOException On general input/output errors.
	 */
	public static void sink(InputStream is, OutputStream os) throws IOException
	{
		// Close both streams by default.
		sink(is, os, true, true);
	}

	/**
	 * Sinks the data from an input stream to an output
	 * stream.  
	 *
	 * @param is The InputStream to read from.
	 * @param os The OutputStream to write to.
	 * @param closeIn If true, the input stream will be closed when the operation completes.
	 * @param closeOut If true, the output stream will be closed when the operation completes.   
	 * @exception IOException On general input/output errors.
	 */
	public static void sink(InputStream is, OutputStream os, boolean closeIn, boolean closeOut) throws IOException
	{
		// With either stream null, nothing is copied and nothing is closed.
		if (is != null && os != null)
		{
			try
			{
				// Data is copied in chunks of CHUNK_BUFFER_SIZE bytes (32768).
				byte buf[] = new byte[CHUNK_BUFFER_SIZE];

				int bytesRead;
				while ((bytesRead = is.read(buf)) != -1)
				{
					os.write(buf, 0, bytesRead);
				}

				os.flush();
			}
			catch (Exception caex)
			{
				// ClientAbortException is matched by simple class name, so no container class is
				// needed at compile time, and it is swallowed. Any other failure is rethrown
				// wrapped in an IOException.
				if (!"ClientAbortException".equals(caex.getClass().getSimpleName()))
				{
					throw new IOException(caex);
				}
			}
			finally
			{
				if (closeIn)
				{
					// Close failures are ignored, so a failing close on one stream cannot prevent
					// the other from closing.
					try
					{
						is.close();
					}
					catch (IOException isce)
					{
						// Intentionally blank.
					}
				}
				if (closeOut)
				{
					try
					{
						os.close();
					}
					catch (IOException isce)
					{
						// Intentionally blank.
					}
				}
			}
		}
	}

}
