/*
 * Static helpers that turn data or a hash into the bytes the card back ends sign: a DER DigestInfo
 * for RSA, or an SM3 hash for SM2. Both SM3 methods start from sm3(key), which seeds a fresh
 * digest with the key's Z before the data, so byte-array and stream input give the same hash for
 * the same bytes.
 */
package cfca.sadk.lib.crypto.card;

import java.io.InputStream;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.HashEncoderUtil;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.util.HashUtil;

/** The digests CardLib hands to the cards: RSA DigestInfos and SM3 with the key's Z value. */
final class DigestInfoHelper {

    private DigestInfoHelper() {
    }

    static byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws Exception {
        return HashEncoderUtil.derEncoder(mechanism, hashValue);
    }

    static byte[] hashDigestInfo(Mechanism mechanism, byte[] data) throws Exception {
        return HashUtil.RSAHashMessageByBC(data, mechanism, true);
    }

    static byte[] hashDigestInfo(Mechanism mechanism, InputStream in) throws Exception {
        return HashUtil.RSAHashFileByJNI(in, mechanism, true);
    }

    /** SM3(Z || data), or SM3(data) when key is null. */
    static byte[] hashSM3Digest(SM2Key key, byte[] data) {
        SM3Digest digest = sm3(key);
        digest.update(data, 0, data.length);
        return HashEncoderUtil.doFinal(digest);
    }

    static byte[] hashSM3Digest(SM2Key key, InputStream in) throws PKIException {
        SM3Digest digest = sm3(key);
        HashEncoderUtil.update(in, digest);
        return HashEncoderUtil.doFinal(digest);
    }

    /**
     * A new digest on each call keeps calls independent, and Z is absorbed first because the SM2
     * message hash is SM3(Z || M).
     */
    private static SM3Digest sm3(SM2Key key) {
        SM3Digest digest = new SM3Digest();
        if (key != null) {
            byte[] z = key.getDefaultZ();
            digest.update(z, 0, z.length);
        }
        return digest;
    }
}
