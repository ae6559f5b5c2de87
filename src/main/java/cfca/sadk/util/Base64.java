package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.util.encoders.DecoderException;

/** Standard Base64, handed on to BouncyCastle's encoder. */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return cfca.sadk.org.bouncycastle.util.encoders.Base64.encode(data);
    }

    /** Fails with a PKIException on text that is not Base64. */
    public static byte[] decode(byte[] data) throws PKIException {
        // BouncyCastle's DecoderException is unchecked; catching it turns bad input into a checked
        // PKIException that keeps the cause.
        try {
            return cfca.sadk.org.bouncycastle.util.encoders.Base64.decode(data);
        } catch (DecoderException e) {
            throw new PKIException("Base64 decode failure: " + e.getMessage(), e);
        }
    }

    /** Fails with a PKIException on text that is not Base64. */
    public static byte[] decode(String data) throws PKIException {
        // Same wrapping as the byte[] form, so both overloads report bad text the same way.
        try {
            return cfca.sadk.org.bouncycastle.util.encoders.Base64.decode(data);
        } catch (DecoderException e) {
            throw new PKIException("Base64 decode failure: " + e.getMessage(), e);
        }
    }

    /**
     * Same encoding as encode, returned as a String.
     */
    public static String toBase64String(byte[] data) {
        return cfca.sadk.org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }
}
