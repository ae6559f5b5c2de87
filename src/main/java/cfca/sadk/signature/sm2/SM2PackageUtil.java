package cfca.sadk.signature.sm2;

import java.math.BigInteger;

import cfca.sadk.algorithm.util.BigIntegerUtil;
import cfca.sadk.lib.crypto.jni.JNISM2;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.util.Arrays;

/** SM2 signing and verifying of a 32-byte SM3 hash (Z included) through the native SM2. */
public final class SM2PackageUtil {

    private SM2PackageUtil() {
    }

    /** Raw 64-byte r||s. */
    public static byte[] encryptByJNI(byte[] hashValue, BigInteger d) throws Exception {
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        if (!JNISM2.sign(hashValue, BigIntegerUtil.asUnsigned32ByteArray(d), r, s)) {
            throw new SecurityException("SM2 sign failure");
        }
        return Arrays.concatenate(r, s);
    }

    /** The signature raw r||s or DER; the coordinates of any length up to 32 bytes. */
    public static boolean verifyByJNI(byte[] hashValue, byte[] signValue, byte[] pubX, byte[] pubY) throws Exception {
        // Either signature form is normalized to raw r||s before it is split at byte 32.
        byte[] rs = new ASN1SM2Signature(signValue).getRSRaw64Bytes();
        return JNISM2.verify(Arrays.copyOfRange(rs, 0, 32), Arrays.copyOfRange(rs, 32, 64),
                BigIntegerUtil.asUnsigned32ByteArray(new BigInteger(1, pubX)),
                BigIntegerUtil.asUnsigned32ByteArray(new BigInteger(1, pubY)), hashValue);
    }
}
