/*
 * Checks the JNISOFT_LIB native session and HardLib sessions against the pure-Java JSOFT_LIB
 * session. interoperates signs on one session and verifies on both, and encrypts on either and
 * decrypts on the first, so key objects and encodings must carry across implementations. symmetric
 * runs SM4 CBC and DESede ECB on arrays and streams. HardLib is built twice, with a null provider
 * and with a named provider class, and key pairs requested with a GenKeyAttribute index are
 * expected to come back the same when requested again.
 */
package cfca.sadk.lib.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;

import org.junit.Test;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.hard.HardLib;
import cfca.sadk.testutil.Pieces;
import cfca.sadk.util.HashUtil;

public class NativeAndHardSessionsTest {

    private static final byte[] MESSAGE = "message for the device".getBytes();

    /**
     * Each test calls this, so initialize runs more than once in a process and repeat calls are
     * expected to succeed.
     */
    private static Session soft() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        return JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    /** Signs on one session and verifies on both; encrypts on the other and decrypts here. */
    private static void interoperates(Session session, Session other, KeyPair pair, String signAlg, byte[] hash,
            String cipherAlg) throws Exception {
        Mechanism sign = new Mechanism(signAlg);
        byte[] signature = session.sign(sign, pair.getPrivate(), MESSAGE);
        assertTrue(session.verify(sign, pair.getPublic(), MESSAGE, signature));
        assertTrue(other.verify(sign, pair.getPublic(), MESSAGE, signature));
        assertFalse(session.verify(sign, pair.getPublic(), "changed".getBytes(), signature));
        assertTrue(session.verify(sign, pair.getPublic(), new ByteArrayInputStream(MESSAGE),
                session.sign(sign, pair.getPrivate(), new ByteArrayInputStream(MESSAGE))));
        // Both sessions must derive the same hash from MESSAGE, because the other session verifies
        // the by-hash signature against the plain message.
        byte[] byHash = session.signByHash(sign, pair.getPrivate(), hash);
        assertTrue(session.verifyByHash(sign, pair.getPublic(), hash, byHash));
        assertTrue(other.verify(sign, pair.getPublic(), MESSAGE, byHash));

        Mechanism cipher = new Mechanism(cipherAlg);
        assertArrayEquals(MESSAGE, session.decrypt(cipher, pair.getPrivate(), session.encrypt(cipher, pair.getPublic(), MESSAGE)));
        // Ciphertext made by the other session must decrypt with this session's private key.
        assertArrayEquals(MESSAGE, session.decrypt(cipher, pair.getPrivate(), other.encrypt(cipher, pair.getPublic(), MESSAGE)));
    }

    private static void symmetric(Session session) throws Exception {
        for (String[] c : new String[][] {{"SM4", "SM4/CBC/PKCS7Padding", "16"}, {"DESede", "DESede/ECB/PKCS7Padding", "0"}}) {
            Key key = session.generateKey(new Mechanism(c[0]));
            // Only the CBC row gets a CBCParam, holding a 16-byte zero IV that matches SM4's
            // block. The DESede row uses ECB and needs no IV.
            Mechanism mechanism = "0".equals(c[2]) ? new Mechanism(c[1]) : new Mechanism(c[1], new CBCParam(new byte[16]));
            assertArrayEquals(MESSAGE, session.decrypt(mechanism, key, session.encrypt(mechanism, key, MESSAGE)));
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            session.encrypt(mechanism, key, new ByteArrayInputStream(MESSAGE), encrypted);
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            session.decrypt(mechanism, key, new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
            assertArrayEquals(MESSAGE, decrypted.toByteArray());
        }
    }

    /**
     * Re-parses the public key from its encoding to get its coordinates, then hashes with the
     * default user id, giving the SM3-with-Z value that sm3WithSM2Encryption signs.
     */
    private static byte[] sm3WithZ(KeyPair pair) throws Exception {
        SM2PublicKey key = new SM2PublicKey(pair.getPublic().getEncoded());
        return HashUtil.SM2HashMessageByBCWithZValue(
                cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params.getDefaultuserid(), MESSAGE,
                key.getPubXByInt(), key.getPubYByInt());
    }

    private static byte[] sha256(Mechanism mechanism) throws Exception {
        // Hashes MESSAGE with the digest named by the mechanism and passes false through to the
        // call unchanged; the result serves as the precomputed hash for signByHash.
        return HashUtil.RSAHashMessageByBC(MESSAGE, mechanism, false);
    }

    @Test
    public void nativeSessionWorksAndInteroperatesWithTheSoftSession() throws Exception {
        JCrypto.getInstance().initialize("JNISOFT_LIB", null);
        Session jni = JCrypto.getInstance().openSession("JNISOFT_LIB");
        Session soft = soft();
        KeyPair sm2 = jni.generateKeyPair(new Mechanism("SM2"), 256);
        // Keys made by each session are tried in both roles, so each side must accept the other's
        // key objects.
        interoperates(jni, soft, sm2, "sm3WithSM2Encryption", sm3WithZ(sm2), "SM2");
        KeyPair softSm2 = soft.generateKeyPair(new Mechanism("SM2"), 256);
        interoperates(soft, jni, softSm2, "sm3WithSM2Encryption", sm3WithZ(softSm2), "SM2");
        KeyPair rsa = jni.generateKeyPair(new Mechanism("RSA"), 2048);
        interoperates(jni, soft, rsa, "sha256WithRSAEncryption", sha256(new Mechanism("SHA-256")), "RSA/ECB/PKCS1PADDING");
        symmetric(jni);

        Mechanism ecdsa = new Mechanism("sha256WithECDSAEncryption");
        KeyPair ec = jni.generateKeyPair(ecdsa, 256);
        // ECDSA is checked in one direction only: the native session signs and the soft session
        // verifies.
        assertTrue(soft.verify(ecdsa, ec.getPublic(), MESSAGE, jni.sign(ecdsa, ec.getPrivate(), MESSAGE)));
    }

    @Test
    public void hardSessionOnTheDefaultProviderInteroperatesWithTheSoftSession() throws Exception {
        Session soft = soft();
        // The first HardLib gets null, which the test name ties to the default provider; the
        // second names a provider class explicitly.
        for (Session hard : new Session[] {new HardLib(null), new HardLib("com.sansec.jce.provider.SwxaProvider")}) {
            KeyPair sm2 = hard.generateKeyPair(new Mechanism("SM2"), 256);
            interoperates(hard, soft, sm2, "sm3WithSM2Encryption", sm3WithZ(sm2), "SM2");
            // With the same GenKeyAttribute(false, 3), a second generation must return the same
            // public key. Adding a third argument of 1 must give a different one.
            KeyPair stored = hard.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 3)), 256);
            assertArrayEquals(stored.getPublic().getEncoded(),
                    hard.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 3)), 256).getPublic().getEncoded());
            assertFalse(java.util.Arrays.equals(stored.getPublic().getEncoded(), hard.generateKeyPair(
                    new Mechanism("SM2", new GenKeyAttribute(false, 3, 1)), 256).getPublic().getEncoded()));
            interoperates(hard, soft, stored, "sm3WithSM2Encryption", sm3WithZ(stored), "SM2");
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            // Stream SM2 encryption and decryption with the stored key pair must give back
            // MESSAGE.
            hard.encrypt(new Mechanism("SM2"), stored.getPublic(), Pieces.of(MESSAGE), encrypted);
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            hard.decrypt(new Mechanism("SM2"), stored.getPrivate(), Pieces.of(encrypted.toByteArray()), decrypted);
            assertArrayEquals(MESSAGE, decrypted.toByteArray());

            KeyPair rsa = hard.generateKeyPair(new Mechanism("RSA"), 2048);
            interoperates(hard, soft, rsa, "sha256WithRSAEncryption", sha256(new Mechanism("SHA-256")),
                    "RSA/ECB/PKCS1PADDING");
            // The RSA pair requested at index 2 is checked with SHA-1, using its own by-hash
            // digest.
            interoperates(hard, soft, hard.generateKeyPair(new Mechanism("RSA", new GenKeyAttribute(false, 2)), 2048),
                    "sha1WithRSAEncryption", HashUtil.RSAHashMessageByBC(MESSAGE, new Mechanism("SHA1"), false),
                    "RSA/ECB/PKCS1PADDING");
            symmetric(hard);
        }
    }

    @Test
    public void aMissingProviderClassFailsWithInit() {
        try {
            // A class name that cannot be loaded makes the constructor throw a PKIException whose
            // message starts with INIT followed by a colon.
            new HardLib("no.such.Provider");
            fail("built a HardLib without a provider");
        } catch (PKIException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(PKIException.INIT + ":"));
        }
    }
}
