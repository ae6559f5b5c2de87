/*
 * Each public method decodes a PKCS#1 DER key and applies bare RSA to the input. It zeroes the
 * output, right-aligns the result within the modulus length and never returns false.
 */
package cryptokit.jni;

import cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import cfca.sadk.org.bouncycastle.crypto.engines.RSAEngine;
import cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Stand-in for the vendor's native RSA library (not available here): raw RSA on an already
 * padded block with a PKCS#1 DER key, computed with BouncyCastle. The result fills the
 * modulus-length output buffer.
 */
public class JNIRSA {

    private JNIRSA() {
    }

    private static boolean process(CipherParameters key, int modulusBits, byte[] input, byte[] output) {
        RSAEngine engine = new RSAEngine();
        engine.init(true, key);
        byte[] result = engine.processBlock(input, 0, input.length);
        int length = (modulusBits + 7) / 8;
        java.util.Arrays.fill(output, (byte) 0);
        System.arraycopy(result, 0, output, length - result.length, result.length);
        return true;
    }

    public static boolean dowithPrivateKey(byte[] input, byte[] privateKey, byte[] output) {
        RSAPrivateKey key = RSAPrivateKey.getInstance(privateKey);
        return process(new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(),
                key.getPrime1(), key.getPrime2(), key.getExponent1(), key.getExponent2(), key.getCoefficient()),
                key.getModulus().bitLength(), input, output);
    }

    public static boolean dowithPublicKey(byte[] input, byte[] publicKey, byte[] output) {
        RSAPublicKey key = RSAPublicKey.getInstance(publicKey);
        return process(new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()),
                key.getModulus().bitLength(), input, output);
    }
}
