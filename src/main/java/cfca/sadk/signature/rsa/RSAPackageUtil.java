/*
 * Performs RSA signing and signature recovery through the native RSA code. encryptByJNI pads a
 * DigestInfo to the modulus length and runs the native private-key operation on it. decryptByJNI
 * runs the native public-key operation and strips the padding back off. isRSAHashEqual compares
 * the recovered bytes with the DigestInfo the caller expects.
 */
package cfca.sadk.signature.rsa;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import cfca.sadk.algorithm.util.PKCS8ToPKCS1Util;
import cfca.sadk.lib.crypto.jni.JNIRSA;
import cfca.sadk.lib.crypto.jni.PKCS1Encoding;

/** RSA PKCS#1 v1.5 signing and verify-recover of a DigestInfo through the native RSA. */
public final class RSAPackageUtil {

    private RSAPackageUtil() {
    }

    public static byte[] encryptByJNI(byte[] hashWithAlgorithm, PrivateKey privateKey) throws Exception {
        RSAPrivateKey key = (RSAPrivateKey) privateKey;
        // Rounds the bit length up to whole bytes, so a 2048-bit modulus gives 256 and a 2047-bit
        // one also gives 256.
        int length = (key.getModulus().bitLength() + 7) / 8;
        byte[] signature = new byte[length];
        // The native call fills the signature buffer and reports success as a boolean; a false
        // result becomes the exception below, never a partial signature.
        if (!JNIRSA.dowithPrivateKey(PKCS1Encoding.encode(hashWithAlgorithm, length, 1),
                PKCS8ToPKCS1Util.RSAP8ToP1PriKey(key), signature)) {
            throw new SecurityException("RSA private key operation failure");
        }
        return signature;
    }

    /** The DigestInfo the signature holds. */
    public static byte[] decryptByJNI(byte[] signValue, PublicKey publicKey) throws Exception {
        RSAPublicKey key = (RSAPublicKey) publicKey;
        // The output buffer is sized to the modulus, the same size the signing side produces.
        byte[] block = new byte[(key.getModulus().bitLength() + 7) / 8];
        if (!JNIRSA.dowithPublicKey(signValue, PKCS8ToPKCS1Util.RSAP8ToP1PubKey(key), block)) {
            throw new SecurityException("RSA public key operation failure");
        }
        // The padded block is unwrapped to the DigestInfo the signer passed to encryptByJNI.
        return PKCS1Encoding.decode(block, 1);
    }

    /**
     * Compares byte for byte; two null arrays count as equal.
     */
    public static boolean isRSAHashEqual(byte[] recovered, byte[] expectedDigestInfo) {
        return Arrays.equals(recovered, expectedDigestInfo);
    }
}
