package cfca.sadk.util;

import java.io.InputStream;
import java.math.BigInteger;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.HashEncoderUtil;
import cfca.sadk.lib.crypto.jni.JNIDigest;
import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * Digests for signing: the RSA mechanisms' digests (sha1, sha256, md5 or a plain digest name such
 * as "SHA-256"), raw or as a DER DigestInfo, and SM3 with or without the Z value of a user id and
 * public point. The JNI variants run SM3 on the native digest (code 922); no native digest is
 * named for the RSA digests, so those run on BouncyCastle in both variants.
 */
public final class HashUtil {

    private static final int JNI_SM3 = 922;

    private HashUtil() {
    }

    /**
     * With derEncoding, the raw hash is wrapped in a DER DigestInfo for the mechanism, as RSA
     * PKCS#1 signing takes it. An encoding failure surfaces as PKIException.
     */
    private static byte[] rsaHash(Digest digest, Mechanism mechanism, boolean derEncoding) throws PKIException {
        byte[] hash = HashEncoderUtil.doFinal(digest);
        if (!derEncoding) {
            return hash;
        }
        try {
            return HashEncoderUtil.derEncoder(mechanism, hash);
        } catch (Exception e) {
            throw new PKIException("encode the DigestInfo failure: " + e.getMessage(), e);
        }
    }

    public static byte[] RSAHashMessageByBC(byte[] data, Mechanism mechanism, boolean derEncoding) throws PKIException {
        Digest digest = HashEncoderUtil.newDigest(mechanism.getMechanismType());
        digest.update(data, 0, data.length);
        return rsaHash(digest, mechanism, derEncoding);
    }

    /**
     * This delegates to the BC variant, so both give identical bytes.
     */
    public static byte[] RSAHashMessageByJNI(byte[] data, Mechanism mechanism, boolean derEncoding) throws PKIException {
        return RSAHashMessageByBC(data, mechanism, derEncoding);
    }

    /**
     * The digest is fed from the stream rather than from one array.
     */
    public static byte[] RSAHashFileByJNI(InputStream in, Mechanism mechanism, boolean derEncoding) throws PKIException {
        Digest digest = HashEncoderUtil.newDigest(mechanism.getMechanismType());
        HashEncoderUtil.update(in, digest);
        return rsaHash(digest, mechanism, derEncoding);
    }

    public static byte[] SM2HashMessageByBCWithoutZValue(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        return HashEncoderUtil.doFinal(digest);
    }

    /**
     * Each coordinate is left-padded to 32 unsigned bytes, the SM2 256-bit field size.
     * BigInteger.toByteArray would give 33 bytes when the top bit is set, or fewer than 32 for a
     * small value. Z is hashed before the message.
     */
    public static byte[] SM2HashMessageByBCWithZValue(byte[] userId, byte[] data, BigInteger pubX, BigInteger pubY) {
        byte[] z = SM2Params.calcZ(userId, BigIntegers.asUnsignedByteArray(32, pubX), BigIntegers.asUnsignedByteArray(32, pubY));
        SM3Digest digest = new SM3Digest();
        digest.update(z, 0, z.length);
        digest.update(data, 0, data.length);
        return HashEncoderUtil.doFinal(digest);
    }

    public static byte[] SM2HashMessageByJNIWithoutZValue(byte[] data) {
        JNIDigest digest = new JNIDigest(JNI_SM3);
        digest.update(data);
        // SM3 output is always 32 bytes.
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return hash;
    }

    /** The coordinates as SM2PublicKey.getPubX()/getPubY() give them. */
    public static byte[] SM2HashMessageByJNIWithZValue(byte[] userId, byte[] data, byte[] pubX, byte[] pubY) {
        JNIDigest digest = new JNIDigest(JNI_SM3);
        digest.update(SM2Params.calcZ(userId, pubX, pubY));
        digest.update(data);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return hash;
    }
}
