/*
 * Wraps a JCA RSA key together with the PKCS#1 bytes a subclass computes for the native RSA and
 * the modulus length in bytes; modulus, algorithm, format and encoding all come from the wrapped
 * key.
 */
package cfca.sadk.lib.crypto.card.dummy;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.RSAKey;

/** An RSA key with its PKCS#1 encoding for the native RSA and its modulus length. */
abstract class DummyRSAKey<K extends RSAKey & Key> implements RSAKey, Key {

    private static final long serialVersionUID = 1L;

    final K key;
    final byte[] jniEncodedBytes;
    final int moduleBytesLength;

    DummyRSAKey(K key, byte[] jniEncodedBytes) {
        this.key = key;
        this.jniEncodedBytes = jniEncodedBytes;
        // Rounds bits up to bytes: a 2048-bit modulus gives (2048+7)/8 = 256, and a 1023-bit one
        // gives 128.
        this.moduleBytesLength = (key.getModulus().bitLength() + 7) / 8;
    }

    @Override
    public BigInteger getModulus() {
        return key.getModulus();
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
