/*
 * Checks that the BouncyCastle-based and JNI-named hash helpers in HashUtil produce the same
 * digests for SM2 and RSA use. SM2 results are compared with an SM3 computed here over the key's Z
 * value followed by the data. RSA results are compared with the JDK's SHA-256, and the DigestInfo
 * form with HashEncoderUtil's DER encoding.
 */
package cfca.sadk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.util.HashEncoderUtil;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

public class HashUtilTest {

    private static final byte[] DATA = "data to hash".getBytes();

    @Test
    public void bcAndJniVariantsAgree() throws Exception {
        SM2PublicKey key = (SM2PublicKey) BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("SM2"), 256).getPublic();
        byte[] userId = SM2Params.getDefaultuserid();

        SM3Digest sm3 = new SM3Digest();
        // Z is 32 bytes, the SM3 output size, so expected becomes SM3(Z || DATA).
        sm3.update(key.getDefaultZ(), 0, 32);
        sm3.update(DATA, 0, DATA.length);
        byte[] expected = new byte[32];
        sm3.doFinal(expected, 0);
        // The BC variant takes the public point as integers and the JNI variant takes it as bytes;
        // both must reach the same hash.
        assertArrayEquals(expected, HashUtil.SM2HashMessageByBCWithZValue(userId, DATA, key.getPubX_Int(), key.getPubYByInt()));
        assertArrayEquals(expected, HashUtil.SM2HashMessageByJNIWithZValue(userId, DATA, key.getPubX(), key.getPubY()));
        // Without Z there is no independent expected value, so the two variants are only checked
        // against each other.
        assertArrayEquals(HashUtil.SM2HashMessageByBCWithoutZValue(DATA), HashUtil.SM2HashMessageByJNIWithoutZValue(DATA));

        Mechanism sha256 = new Mechanism("SHA-256");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DATA);
        assertArrayEquals(digest, HashUtil.RSAHashMessageByBC(DATA, sha256, false));
        assertArrayEquals(digest, HashUtil.RSAHashMessageByJNI(DATA, sha256, false));
        byte[] digestInfo = HashUtil.RSAHashFileByJNI(new ByteArrayInputStream(DATA),
                new Mechanism("sha256WithRSAEncryption"), true);
        assertArrayEquals(HashEncoderUtil.derEncoder("SHA-256", digest), digestInfo);
        // A SHA-256 DigestInfo is a 19-byte DER prefix plus the 32-byte digest, so 19 + 32 = 51.
        assertEquals(51, digestInfo.length);
    }
}
