package cfca.sadk.lib.crypto.jni;

import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;

/**
 * Stand-in for the native digest of the vendor's JNI library (not available here): the same
 * calls, computed with BouncyCastle. Algorithm 922 is SM3, the only code the library passes.
 */
public class JNIDigest {

    private final Digest digest;

    public JNIDigest(int algorithm) {
        if (algorithm != 922) {
            throw new IllegalArgumentException("unsupported digest algorithm " + algorithm);
        }
        this.digest = new SM3Digest();
    }

    public void update(byte[] data) {
        digest.update(data, 0, data.length);
    }

    public int doFinal(byte[] out, int outOff) {
        return digest.doFinal(out, outOff);
    }
}
