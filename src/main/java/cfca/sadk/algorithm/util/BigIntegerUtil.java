package cfca.sadk.algorithm.util;

import java.math.BigInteger;

import cfca.sadk.org.bouncycastle.util.BigIntegers;

public final class BigIntegerUtil {

    private BigIntegerUtil() {
    }

    /** The unsigned big-endian value in exactly 32 bytes, left-padded with zeros. */
    public static byte[] asUnsigned32ByteArray(BigInteger value) {
        // For 255 the result is 31 zero bytes and then 0xff. A value wider than 32 bytes cannot
        // fit.
        return BigIntegers.asUnsignedByteArray(32, value);
    }
}
