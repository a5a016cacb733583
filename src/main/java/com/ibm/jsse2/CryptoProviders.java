/*
 * Chooses which security provider creates each cipher, signature, message digest, key pair
 * generator and SecureRandom that callers ask for. Most entry methods first check a cache, then
 * honour ProviderConfig.useDefaultProviderOnly, then try a preferred provider picked by
 * useIbmProvider, and fall back to ProviderConfig's default provider when that provider is not
 * registered or fails. Ciphers cache provider names per transformation, key pair generators cache
 * the instances themselves, and one SecureRandom is kept for the whole class. The key-based
 * lookups pick the provider from the private key's type instead. Most algorithm and provider names
 * are produced at run time by decode.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static-only holder: the shared state lives in the static caches below, so every caller in the
 * JVM sees the same provider choices.
 */
final class CryptoProviders {
    
	/**
	 * Every trace branch tests this for null before calling Debug.isOn, so output appears only
	 * when both hold.
	 */
	private static final Debug trace = Debug.getInstance(decode("")); //$NON-NLS-1$
    /**
     * Set lazily by the createSecureRandom methods, then handed out by getSecureRandom on every
     * later call, whatever algorithm is asked for.
     */
    private static SecureRandom secureRandom = null;
	
    /**
     * Maps a cipher transformation to the provider name that last produced it successfully; only
     * createCipherWithDefaultProvider and createCipherWithProvider fill it.
     */
    private static Map cipherProviders = Collections.synchronizedMap(new HashMap());
    /**
     * Unlike cipherProviders, this holds the KeyPairGenerator objects themselves, so one instance
     * per algorithm is returned to every caller.
     */
    private static Map keyPairGenerators = Collections.synchronizedMap(new HashMap());

	/**
	 * Read once at class load; together with osName it decides useIbmProvider.
	 */
	static final String vendor = System.getProperty(decode("")); //$NON-NLS-1$
	static final String osName = System.getProperty(decode("")); //$NON-NLS-1$

	/**
	 * True only when osName equals one of three fixed values and vendor one of two; fixed for the
	 * life of the class.
	 */
	static final boolean useIbmProvider = (osName.equals(decode("")) //$NON-NLS-1$
											|| osName.equals(decode("")) //$NON-NLS-1$
											|| osName.equals(decode(""))) //$NON-NLS-1$
										&& (vendor.equals(decode("")) //$NON-NLS-1$
												|| vendor.equals(decode(""))); //$NON-NLS-1$
	
	static final String cipherName = ""; //$NON-NLS-1$
	static final String keyAlgorithm = ""; //$NON-NLS-1$
	static final String providerName = ""; //$NON-NLS-1$
	static final String signatureName = ""; //$NON-NLS-1$
	static final String digestName = ""; //$NON-NLS-1$
	static final String keyPairName = ""; //$NON-NLS-1$
	static final String randomName = ""; //$NON-NLS-1$
	static final String paddingName = ""; //$NON-NLS-1$
	static final String modeName = ""; //$NON-NLS-1$
	static final String secretName = ""; //$NON-NLS-1$
	static final String macName = ""; //$NON-NLS-1$
	static final String wrapName = ""; //$NON-NLS-1$

	private CryptoProviders() {}

	//************************ Cipher Methods *******************************//
	
    static Cipher createCipher(String transformation) throws NoSuchAlgorithmException{
          
		Cipher cipher = null;
		String pName = null;
		
		// A cached transformation goes straight to its recorded provider with no fallback: if that
		// lookup fails the method prints a message and throws instead of retrying elsewhere.
		if (cipherProviders.containsKey(transformation)) {
			
			try {
				pName = (String)cipherProviders.get(transformation);
				cipher = Cipher.getInstance(transformation, pName);
				if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
					System.out.println(decode("")+transformation +decode("")+ cipher.getProvider().getName()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return cipher;
				
			} catch (Exception e) {
				String msg = decode("") + transformation + decode(""); //$NON-NLS-1$ //$NON-NLS-2$
				System.out.println(msg);
				throw new NoSuchAlgorithmException(msg);
			}
		
		}else{ 
			// Uncached path: the default-only setting wins over the flag; otherwise the flag picks
			// which provider name to look up, and an unregistered provider sends the request to
			// the default provider.
			if(ProviderConfig.useDefaultProviderOnly()){
				return createCipherWithDefaultProvider(transformation);					
			}else{
				if(useIbmProvider){
					if(Security.getProvider(decode("")) == null){ //$NON-NLS-1$
						return createCipherWithDefaultProvider(transformation);
					}else{
						return createCipherWithProvider(transformation, decode(""));	 //$NON-NLS-1$
					}
				}else{// !useIbmProvider
					 if(Security.getProvider(decode("")) == null){ //$NON-NLS-1$
						 return createCipherWithDefaultProvider(transformation);
					 }else{ 
						 return createCipherWithProvider(transformation, decode("")); //$NON-NLS-1$
					 }
				}
			}
		}// !cipherProviders.containsKey(transformation)

	}
	
	private static Cipher createCipherWithDefaultProvider(String transformation) throws NoSuchAlgorithmException {
		
		Cipher cipher = null;
		
   		try{
 		    	// Success here records the default provider for this transformation, so later
 		    	// createCipher calls reuse it through the cache branch.
 		    	cipher = Cipher.getInstance(transformation, ProviderConfig.getDefaultProviderName());
 		    	if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
 					System.out.println(decode("")+transformation +decode("")+ ProviderConfig.getDefaultProviderName()); //$NON-NLS-1$ //$NON-NLS-2$
 				}
 		    	cipherProviders.put(transformation, ProviderConfig.getDefaultProviderName());
		    	return cipher;
				
			
		}catch(Exception e){
		    	// The original exception is dropped; only the transformation appears in the
		    	// message.
		    	throw new NoSuchAlgorithmException(decode("") + transformation + decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private static Cipher createCipherWithProvider(String transformation, String providerName) throws NoSuchAlgorithmException {
		
		Cipher cipher = null;
		
 		try{
 		    	// Any failure below, including this lookup, ends in
 		    	// createCipherWithDefaultProvider, so a caller sees an exception only when the
 		    	// default provider fails too.
 		    	cipher = Cipher.getInstance(transformation, providerName);
 		    	if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
					System.out.println(decode("")+transformation +decode("")+providerName); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// for these two ciphers, run one encryption first and fall back to the default provider if it fails
 		    	if (transformation.equals(decode("")) || transformation.equals(decode(""))){ //$NON-NLS-1$ //$NON-NLS-2$

 		    		try{
 		    			// The IV is 8 bytes; the first branch builds an 8-byte key and the other a
 		    			// 24-byte key that repeats the same pattern three times.
 		    			byte[] iv = { (byte)0, (byte)1, (byte)2, (byte)3, 
 								  (byte)4, (byte)5, (byte)6, (byte)7 };
 		    			SecretKeySpec testKey = null;
 		    			// Goes through getSecureRandom, so this trial may create and fix the
 		    			// class-wide SecureRandom as a side effect.
 		    			SecureRandom sr = getSecureRandom(decode("")); //$NON-NLS-1$
 		    			
 		    			if (transformation.equals(decode(""))){ //$NON-NLS-1$
 		    				byte[] b = { (byte)0, (byte)1, (byte)2, (byte)3,
 		    						     (byte)4, (byte)5, (byte)6, (byte)7 };
 		    				testKey = new SecretKeySpec(b, decode("")); //$NON-NLS-1$
 		    			}else{
 		    				byte[] b = { (byte)0, (byte)1, (byte)2, (byte)3, 
 								         (byte)4, (byte)5, (byte)6, (byte)7,
 								         (byte)0, (byte)1, (byte)2, (byte)3,
 								         (byte)4, (byte)5, (byte)6, (byte)7,
 								         (byte)0, (byte)1, (byte)2, (byte)3,
 								         (byte)4, (byte)5, (byte)6, (byte)7 };
 		    				testKey = new SecretKeySpec(b, decode(""));	 //$NON-NLS-1$
 		    			}
 		    			
 		    			cipher.init(Cipher.ENCRYPT_MODE, testKey, new IvParameterSpec(iv), sr); 
 		    			// No input is given, so doFinal only exercises init and the final step;
 		    			// its output is discarded.
 		    			cipher.doFinal();
 		    		} catch (Exception ex){
 		    			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
 		    				System.out.println(decode("")+transformation+decode("")+providerName); //$NON-NLS-1$ //$NON-NLS-2$
 		    			}
 		    			return createCipherWithDefaultProvider(transformation);
 		    		}
 		    	}
 	            // Reached only when the lookup and, for the two tested transformations, the trial
 	            // run succeeded, so a provider that failed the trial is never cached.
 	            cipherProviders.put(transformation, providerName);
 	            return cipher;
 		}catch(Exception e){
 				return createCipherWithDefaultProvider(transformation);
		}
		
	}
	
    /**
     * Maps each character by XOR with a key value chosen by its index mod 5; for example index 7
     * gives 7 % 5 = 2 and so uses 0x3e. Because XOR undoes itself, applying decode twice returns
     * the input. Length is kept, and the argument is left unchanged since toCharArray works on a
     * new array.
     */
    private static String decode(String str) 
	{
		char[] word = str.toCharArray();
		int len = word.length;
		int pos = 0;
		char ch;
		// XOR each character with a repeating five-value key
		while (pos < len)
		{
			ch = word[pos];
			switch (pos % 5) 
			{
		 		case 0 :
		 			ch ^= 0x24;
		 			break;
	
		 		case 1 :
		 			ch ^= 0xb;
		 			break;
	
		 		case 2 :
		 			ch ^= 0x3e;
		 			break;
	
		 		case 3 :
		 			ch ^= 0x5a;
		 			break;
	
		 		default :
		 			ch ^= 0x29;
		 			break;
		 	}
		 	word[pos] = ch;
		 	pos++;
		}
		return new String(word);
	}

	/**
	 * Picks the provider from the private key rather than from a cache or the flag, and caches
	 * nothing. A null key throws NullPointerException at getAlgorithm, which sits outside the try.
	 */
	static Cipher getCipher(String alg, PrivateKey key) throws NoSuchAlgorithmException {
		Cipher cipher = null ; 
		
		String keyAlg = key.getAlgorithm();
		
		String provider = null;
		
		try {
			// The PKCS11 instanceof test comes before the RSAPrivateKey test, so such a key always
			// takes the fixed-provider branch; under the default-only setting it is refused rather
			// than sent to the default provider.
			if(keyAlg.equalsIgnoreCase(decode(""))){ //$NON-NLS-1$
				if( key instanceof PKCS11RSAPrivateKey){
					provider = decode(""); //$NON-NLS-1$
					
					if(ProviderConfig.useDefaultProviderOnly()){
						throw new NoSuchAlgorithmException(decode("")); //$NON-NLS-1$
					}
					
				}else if(key instanceof RSAPrivateKey){

					// For other RSA keys, only an exact class-name match while useIbmProvider
					// holds selects a fixed provider; every other case uses the default provider.
					if(useIbmProvider){
						if( (key.getClass().getName()).equals(decode("")) ){ //$NON-NLS-1$
							provider = decode(""); //$NON-NLS-1$
							
							if(ProviderConfig.useDefaultProviderOnly()){
								throw new NoSuchAlgorithmException(decode("")); //$NON-NLS-1$
							}
							
						}else{
							provider = ProviderConfig.getDefaultProviderName();
						}
					}else{
						provider = ProviderConfig.getDefaultProviderName();
					}
					
				}else {
					// A key whose algorithm name matches but is not an RSAPrivateKey is rejected;
					// the message carries the key's toString.
					throw new NoSuchAlgorithmException(decode("")+ key );	//throw exception if the key is not RSA private key. //$NON-NLS-1$
				} 
			}else{
				// Any key whose algorithm name fails the first test lands here, so only PKCS11 DSA
				// keys, other DSAPrivateKey objects and one exact class name are accepted.
				if(key instanceof PKCS11DSAPrivateKey){
					provider = decode(""); //$NON-NLS-1$
					
					if(ProviderConfig.useDefaultProviderOnly()){
						throw new NoSuchAlgorithmException(decode("")); //$NON-NLS-1$
					}
				}else if (key instanceof DSAPrivateKey) {
					provider = ProviderConfig.getDefaultProviderName();
				} else if(key.getClass().getName().equals(decode(""))) { //$NON-NLS-1$
					provider=decode(""); //$NON-NLS-1$
					
					if(ProviderConfig.useDefaultProviderOnly()){
						throw new NoSuchAlgorithmException(decode("")); //$NON-NLS-1$
					}
					
				} else{
					throw new NoSuchAlgorithmException(decode("")+ key );					 //$NON-NLS-1$
				}
			}
			
			cipher = Cipher.getInstance(alg, provider);
			
			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+keyAlg+decode("")+provider);   //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		} catch (Exception e) {
			// The catch also wraps the NoSuchAlgorithmExceptions thrown above, so their specific
			// messages reach only the trace output and callers get this generic one.
			String msg = decode("") +alg+ decode(""); //$NON-NLS-1$ //$NON-NLS-2$
			
			if(trace != null && Debug.isOn(decode(""))){ //$NON-NLS-1$
				if(e.getMessage() != null){
					System.out.println(e.getMessage());
				}
				System.out.println(msg);
			}
			throw new NoSuchAlgorithmException(msg);
		} 
		return cipher;
	}
	
	
	//*********************** Signature Methods *********************************//
	static Signature createSignature(String alg)
		throws NoSuchAlgorithmException{
	  	// Always uses the default provider and caches nothing; each call makes a new Signature.
	  	Signature sig = null;
	  	try{
  		    sig = Signature.getInstance(alg, ProviderConfig.getDefaultProviderName());
  		    if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
					System.out.println(decode("")+alg+decode("")+ ProviderConfig.getDefaultProviderName()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			
		}catch(Exception e){
			String msg = decode("") +alg+ decode("")+ProviderConfig.getDefaultProviderName(); //$NON-NLS-1$ //$NON-NLS-2$
			throw new NoSuchAlgorithmException(msg);
	    }
		
		return sig; 
	}
	
	
	/**
	 * Follows the same key-to-provider rules as getCipher, but produces a Signature for the
	 * requested algorithm.
	 */
	static Signature getSignature(PrivateKey k, String alg) 
		throws NoSuchAlgorithmException {
		Signature sig = null;
		
		String keyAlg = k.getAlgorithm();
		
		String provider = null;
		
		try {
			if(keyAlg.equalsIgnoreCase(decode(""))) { //$NON-NLS-1$
				if( k instanceof PKCS11RSAPrivateKey){
					provider = decode(""); //$NON-NLS-1$
					
					if(ProviderConfig.useDefaultProviderOnly()){
						throw new NoSuchAlgorithmException(decode("")); //$NON-NLS-1$
					}
					
				}else if(k instanceof RSAPrivateKey){
	
					if(useIbmProvider){
						if( (k.getClass().getName()).equals(decode("")) ){ //$NON-NLS-1$
							
							provider=decode(""); //$NON-NLS-1$
							
							if(ProviderConfig.useDefaultProviderOnly()){
								throw new NoSuchAlgorithmException(decode(""));					 //$NON-NLS-1$
							}
							
						}else{
							provider = ProviderConfig.getDefaultProviderName();
						}
					}else{
						provider = ProviderConfig.getDefaultProviderName();
					}
					
				} else {
					throw new NoSuchAlgorithmException(decode("")+ k );					 //$NON-NLS-1$
				} 
			}else{
				if(k instanceof PKCS11DSAPrivateKey){
					provider = decode(""); //$NON-NLS-1$
					
					if(ProviderConfig.useDefaultProviderOnly()){
						throw new NoSuchAlgorithmException(decode("")); //$NON-NLS-1$
					}
				}
				else if (k instanceof DSAPrivateKey) {
					provider = ProviderConfig.getDefaultProviderName();
				} else if(k.getClass().getName().equals(decode(""))) { //$NON-NLS-1$
					provider=decode(""); //$NON-NLS-1$
					
					if(ProviderConfig.useDefaultProviderOnly()){
						throw new NoSuchAlgorithmException(decode("")); //$NON-NLS-1$
					}
					
					
				} else{
					throw new NoSuchAlgorithmException(decode("")+ k );					 //$NON-NLS-1$
				}
			}
			
			sig = Signature.getInstance(alg, provider);
			
			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+alg +decode("")+  provider); //$NON-NLS-1$ //$NON-NLS-2$ 
		    }
			
	    } catch (Exception e) {
			// As in getCipher, errors raised inside the try, including the explicit rejections,
			// are replaced by this message; the original shows only in trace output.
			String msg = decode("") +alg+ decode("")+ProviderConfig.getDefaultProviderName(); //$NON-NLS-1$ //$NON-NLS-2$
			
			if(trace != null  && Debug.isOn(decode(""))){ //$NON-NLS-1$
				if(e.getMessage() != null){
					System.out.println(e.getMessage() );
				}
				System.out.println(msg);
			}
			
			throw new NoSuchAlgorithmException(msg);
		} 
		
		return sig;
	}   
	
	//************************************ //
	//********** Hash Methods ************//
	
	static MessageDigest getMessageDigest(){
		// Fixed algorithm, always from the default provider, regardless of useIbmProvider or the
		// default-only setting.
		return getMessageDigestWithProvider(decode(""), ProviderConfig.getDefaultProviderName()); //$NON-NLS-1$

	}
	
	
	static MessageDigest createMessageDigest(){	
		
		// Unlike the cipher path, the default-only setting is checked only after the preferred
		// provider is found registered; either a missing provider or that setting leads to the
		// default provider.
		if(useIbmProvider){
			if(Security.getProvider(decode("")) == null){ //$NON-NLS-1$
				return getMessageDigestWithProvider(decode(""), ProviderConfig.getDefaultProviderName()); //$NON-NLS-1$
			}else{
				if(ProviderConfig.useDefaultProviderOnly()){
					return getMessageDigestWithProvider(decode(""), ProviderConfig.getDefaultProviderName()); //$NON-NLS-1$
				}
				
				return getMessageDigestWithProvider(decode(""), decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		}else{
			return getMessageDigestWithProvider(decode(""), ProviderConfig.getDefaultProviderName()); //$NON-NLS-1$
		}
		
	}

	/**
	 * No fallback: a missing algorithm or provider becomes an unchecked RuntimeException with the
	 * original as its cause, so callers need not declare checked exceptions.
	 */
	private static MessageDigest getMessageDigestWithProvider(String alg, String provider) {
		
		MessageDigest hash;
		try {
			hash = MessageDigest.getInstance(alg, provider);
			
			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+alg+decode("")+provider); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		} catch (NoSuchAlgorithmException e) {
			String msg = decode("") +alg+ decode("")+provider; //$NON-NLS-1$ //$NON-NLS-2$
			
			if(trace != null && Debug.isOn(decode(""))){ //$NON-NLS-1$
				System.out.println(msg );
			}
			throw new RuntimeException(decode("")+alg+decode(""), e); //$NON-NLS-1$ //$NON-NLS-2$
		}catch (NoSuchProviderException e) {
			String msg = decode("")+provider; //$NON-NLS-1$
			
			if(trace != null && Debug.isOn(decode(""))){ //$NON-NLS-1$
				System.out.println(msg);
			}	
			throw new RuntimeException(decode("")+provider, e); //$NON-NLS-1$
		}
		return hash;
	}
	
	
	//************************************ //
	//********** KeyGen Methods ************//

	
	static KeyPairGenerator getKeyPairGenerator(String alg) 
		throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = null;
		
		// A hit returns the cached generator object itself, so every caller for this algorithm
		// shares one instance and whatever initialisation was last applied to it.
		if (keyPairGenerators.containsKey(alg)) {
			kpg = (KeyPairGenerator)keyPairGenerators.get(alg);
			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+alg+decode("")+kpg.getProvider().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return kpg;
		}else{ 
			// Same provider order as createCipher: the default-only setting first, then the
			// flag-chosen provider if it is registered, otherwise the default.
			if(ProviderConfig.useDefaultProviderOnly()){
				return createKeyPairGeneratorDefault(alg);
			}else{
				if(useIbmProvider){
					if(Security.getProvider(decode("")) == null){ //$NON-NLS-1$
						return createKeyPairGeneratorDefault(alg);
					}else{
						return createKeyPairGeneratorWithProvider(alg, decode("")); //$NON-NLS-1$
					}
				}else{// !useIbmProvider
					if(Security.getProvider(decode("")) == null){ //$NON-NLS-1$
						return createKeyPairGeneratorDefault(alg);
					}else{
						return createKeyPairGeneratorWithProvider(alg, decode(""));	 //$NON-NLS-1$
					}
				}
			}
		}// !keyPairGenerators.containsKey(name)
	}

	
	private static KeyPairGenerator createKeyPairGeneratorDefault(String alg) throws NoSuchAlgorithmException{
		KeyPairGenerator kpg;
		try{
			kpg = KeyPairGenerator.getInstance(alg, ProviderConfig.getDefaultProviderName());
			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+alg+decode("")+ ProviderConfig.getDefaultProviderName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Stored only after a successful lookup, so a failed algorithm is looked up again on
			// the next call.
			keyPairGenerators.put(alg, kpg);
		}catch(Exception e){
			throw new NoSuchAlgorithmException(decode("")+alg+decode("")+ProviderConfig.getDefaultProviderName()); //$NON-NLS-1$ //$NON-NLS-2$
		}      
		return kpg;
	}


	private static KeyPairGenerator createKeyPairGeneratorWithProvider(String alg, String providerName) throws NoSuchAlgorithmException{
		KeyPairGenerator kpg;
		try{
			kpg = KeyPairGenerator.getInstance(alg, providerName);
			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+alg+decode("")+providerName);  //$NON-NLS-1$ //$NON-NLS-2$
			}
			keyPairGenerators.put(alg, kpg);
		}catch(Exception e){
			// Any failure with the preferred provider falls back to the default provider, which
			// throws if it fails too.
			return createKeyPairGeneratorDefault(alg);
		}      
		return kpg;
	}
	
	//************************************ //
	//****** SecureRandom Methods ********//
	
	
	static SecureRandom getSecureRandom(String alg) throws NoSuchAlgorithmException{
		
		// Once any SecureRandom exists it is returned for every alg; the argument then only
		// appears in the trace line.
		if (secureRandom != null) {
			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+alg+decode("")+secureRandom.getProvider().getName());  //$NON-NLS-1$ //$NON-NLS-2$
			}
			return secureRandom;
		}
		else
		{ 
			if(ProviderConfig.useDefaultProviderOnly()){
				return createSecureRandomDefault(alg);
			}else{
				if(useIbmProvider){
					if(Security.getProvider(decode("")) == null){ //$NON-NLS-1$
						return createSecureRandomDefault(alg);
					}else{
						return createSecureRandomWithProvider(alg, decode("")); //$NON-NLS-1$
					}
				}else{// !useIbmProvider
					 if(Security.getProvider(decode("")) == null){ //$NON-NLS-1$
						 return createSecureRandomDefault(alg);
					 }else{ 
						 return createSecureRandomWithProvider(alg, decode("")); //$NON-NLS-1$
					 }
				}
			}
		}
	}

	private static SecureRandom createSecureRandomWithProvider(String alg, String providerName) throws NoSuchAlgorithmException{
		try{
	    	// Assigning the field here fixes this instance for all later getSecureRandom calls; if
	    	// getInstance fails the field is left unchanged and the default provider is tried.
	    	secureRandom = SecureRandom.getInstance(alg, providerName);
	    	if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+alg+decode("")+providerName);  //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			return secureRandom;
		}catch(Exception e){
			return createSecureRandomDefault(alg);
		}
	}
	
	private static SecureRandom createSecureRandomDefault(String alg) throws NoSuchAlgorithmException {
		try{
			// Last resort for every SecureRandom path; a failure is reported as
			// NoSuchAlgorithmException and the field keeps its old value.
			secureRandom = SecureRandom.getInstance(alg, ProviderConfig.getDefaultProviderName());
			if(trace != null && Debug.isOn(decode(""))) { //$NON-NLS-1$
				System.out.println(decode("")+alg+decode("")+ ProviderConfig.getDefaultProviderName());  //$NON-NLS-1$ //$NON-NLS-2$
			}
			return secureRandom;
		}catch(Exception e1){
			String msg = decode("")+alg+decode("")+ProviderConfig.getDefaultProviderName(); //$NON-NLS-1$ //$NON-NLS-2$ 
			if(trace != null && Debug.isOn(decode(""))){ //$NON-NLS-1$
				System.out.println(msg );
			}
			throw new NoSuchAlgorithmException(msg);
		}
	}

}
