/*
 * Provides RSA operations: private-key and public-key transforms are passed straight to
 * cryptokit.jni.JNIRSA, while key-pair generation uses the platform's KeyPairGenerator. In
 * generation, a SecurityException passes out unchanged and every other failure is wrapped in a
 * PKIException.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.PKIException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

public class JNIRSA {
	
	public static boolean dowithPrivateKey(byte[] input, byte[] privateKey, byte[] output) throws Exception {
		return cryptokit.jni.JNIRSA.dowithPrivateKey(input, privateKey, output);
	}

	public static boolean dowithPublicKey(byte[] input, byte[] publicKey, byte[] output) throws Exception {
		return cryptokit.jni.JNIRSA.dowithPublicKey(input, publicKey, output);
	}

	public final static KeyPair RSAGenerateKeyPair(int bitLength) throws Exception {
		try {
			KeyPairGenerator keyPairGen = null;

			try {
				keyPairGen = KeyPairGenerator.getInstance("RSA"); 
			} catch (Exception e) {
				throw new SecurityException("RSAGenerateKeyPair failure with exception: "+e.getMessage(), e);
			}

			// bit length must be a multiple of 512, at most 4096
			if(bitLength < 0 || bitLength > 4096 || bitLength % 512 != 0) {
				// For example, 2048 passes, while 1000 (not a multiple of 512) and 4608 (over
				// 4096) are rejected here, after the generator has been obtained.
				throw new SecurityException("RSAGenerateKeyPair failure with invalid bitLength=" + bitLength);
			}

			try {
				keyPairGen.initialize(bitLength);
				return keyPairGen.generateKeyPair();
			} catch (Exception e) {
				throw new SecurityException("RSAGenerateKeyPair failure with exception: "+e.getMessage(), e);
			}
		} catch (SecurityException e) {
			// Rethrowing here keeps the three SecurityExceptions above from being wrapped again by
			// the Throwable branch below.
			throw e;
		} catch (Throwable e) {
			throw new PKIException("RSAGenerateKeyPair failure with throwable: " + e.getMessage(), e);
		}
	}

}
