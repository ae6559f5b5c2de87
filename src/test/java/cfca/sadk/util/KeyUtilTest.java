/*
 * Exercises KeyUtil's private-key loaders and key builders against keys made by the BouncyCastle
 * software session. PFX and JKS stores are built here with the JDK KeyStore API. They are then
 * opened through the byte-array, file-path and Pieces overloads, and the keys are compared by
 * encoding. SM2 key files come from PKCS12_SM2.CombineSM2Data. Each loader is also called with a
 * wrong password, which must raise PKIException. The last test rebuilds SM2 keys from coordinates,
 * DER and Base64, then shows the pair still signs and verifies.
 */
package cfca.sadk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.test.TestExt;
import cfca.sadk.testutil.Pieces;
import cfca.sadk.x509.certificate.X509Cert;

public class KeyUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One session instance serves key generation, certificate building, signing and verifying
     * across all tests of this class.
     */
    private final Session session = BCSoftLib.INSTANCE();

    /**
     * Passes only if the call throws PKIException. If the call returns, fail raises an
     * AssertionError, which is not caught here. Any other exception also escapes and fails the
     * test.
     */
    private static void assertWrongPasswordFails(ThrowingCall call) throws Exception {
        try {
            call.run();
            fail("opened with a wrong password");
        } catch (PKIException expected) {
        }
    }

    /**
     * Lets the lambdas passed to assertWrongPasswordFails throw checked exceptions, which Runnable
     * does not allow.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    /** A key store of the given type holding the RSA key and its certificate under "key". */
    private byte[] keyStore(String type, KeyPair pair) throws Exception {
        X509Cert cert = TestExt.buildX509CertGenerator(pair.getPrivate(), pair.getPublic(), session);
        // KeyStore entries need a java.security.cert.Certificate chain, so the library's
        // certificate is re-parsed from its DER encoding by the JDK factory.
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        KeyStore store = KeyStore.getInstance(type);
        // Loading from a null stream creates an empty store, which is required before any entry
        // can be set.
        store.load(null, null);
        // The entry and the store use the same password, which the tests later pass as the single
        // password argument.
        store.setKeyEntry("key", pair.getPrivate(), "secret".toCharArray(), new Certificate[] {certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "secret".toCharArray());
        return out.toByteArray();
    }

    @Test
    public void readsPrivateKeysFromPfxAndJks() throws Exception {
        KeyPair pair = session.generateKeyPair(new Mechanism("RSA"), 2048);
        byte[] pfx = keyStore("PKCS12", pair);
        File pfxFile = folder.newFile("key.pfx");
        java.nio.file.Files.write(pfxFile.toPath(), pfx);
        // Keys are compared by their encoded bytes, so any returned key object with the same
        // encoding passes.
        assertArrayEquals(pair.getPrivate().getEncoded(), KeyUtil.getPrivateKeyFromPFX(pfx, "secret").getEncoded());
        assertArrayEquals(pair.getPrivate().getEncoded(),
                KeyUtil.getPrivateKeyFromPFX(pfxFile.getPath(), "secret").getEncoded());
        assertArrayEquals(pair.getPrivate().getEncoded(),
                KeyUtil.getPrivateKeyFromPFX(Pieces.of(pfx), "secret").getEncoded());
        assertWrongPasswordFails(() -> KeyUtil.getPrivateKeyFromPFX(pfx, "wrong"));

        byte[] jks = keyStore("JKS", pair);
        File jksFile = folder.newFile("key.jks");
        java.nio.file.Files.write(jksFile.toPath(), jks);
        // The JKS lookup needs the alias under which keyStore stored the entry.
        assertArrayEquals(pair.getPrivate().getEncoded(),
                KeyUtil.getPrivateKeyFromJKS(jksFile.getPath(), "secret", "key").getEncoded());
        assertArrayEquals(pair.getPrivate().getEncoded(),
                KeyUtil.getPrivateKeyFromJKS(new ByteArrayInputStream(jks), "secret", "key").getEncoded());
        assertWrongPasswordFails(() -> KeyUtil.getPrivateKeyFromJKS(jksFile.getPath(), "wrong", "key"));
    }

    @Test
    public void readsTheSM2KeyFileThatCombineSM2DataWrote() throws Exception {
        KeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
        X509Cert cert = TestExt.buildX509CertGenerator(pair.getPrivate(), pair.getPublic(), session);
        byte[] sm2File = PKCS12_SM2.CombineSM2Data(cert, pair.getPrivate(), "secret");
        File file = folder.newFile("key.sm2");
        // The file holds the Base64 text of the SM2 data, while the byte-array call below gets the
        // raw bytes, so both input forms are exercised.
        java.nio.file.Files.write(file.toPath(), Base64.encode(sm2File));

        SM2PrivateKey key = KeyUtil.getPrivateKeyFromSM2(sm2File, "secret");
        // SM2 private keys are compared by their scalar D.
        assertEquals(((SM2PrivateKey) pair.getPrivate()).getD(), key.getD());
        assertEquals(key.getD(), KeyUtil.getPrivateKeyFromSM2(file.getPath(), "secret").getD());
        assertEquals(key.getD(), KeyUtil.getPrivateKeyFromSM2(Pieces.of(sm2File), "secret").getD());
        assertWrongPasswordFails(() -> KeyUtil.getPrivateKeyFromSM2(sm2File, "wrong"));
        // without a certificate the key still opens
        byte[] keyOnly = PKCS12_SM2.CombineSM2Data(null, pair.getPrivate(), "pw");
        assertEquals(key.getD(), KeyUtil.getPrivateKeyFromSM2(keyOnly, "pw").getD());
    }

    @Test
    public void generatesKeysThroughASessionAndBuildsSM2Keys() throws Exception {
        KeyPair pair = KeyUtil.generateKeyPair(new Mechanism("SM2"), 2048, session);
        SM2PublicKey publicKey = (SM2PublicKey) pair.getPublic();
        // An SM4 key is 128 bits, so the session must return 16 bytes.
        assertEquals(16, KeyUtil.generateKey(new Mechanism("SM4"), session).getEncoded().length);
        // The byte-array overload builds the key from the given 24 bytes, and the encoding keeps
        // that length.
        assertEquals(24, KeyUtil.generateKey(new Mechanism("DESede"), new byte[24]).getEncoded().length);
        try {
            // 15 bytes is one short of SM4's 16, so building the key must fail with PKIException.
            KeyUtil.generateKey(new Mechanism("SM4"), new byte[15]);
            fail("accepted a 15-byte SM4 key");
        } catch (PKIException expected) {
        }

        // The public key is rebuilt three ways: from X and Y bytes, from its DER encoding, and
        // from Base64 of that encoding. Each result must equal the original.
        assertEquals(publicKey, KeyUtil.getSM2PublicKey(publicKey.getPubXByBytes(), publicKey.getPubYByBytes()));
        assertEquals(publicKey, KeyUtil.getSM2PublicKey(publicKey.getEncoded()));
        assertEquals(publicKey, KeyUtil.getSM2PublicKey(Base64.encode(publicKey.getEncoded())));
        SM2PrivateKey privateKey = (SM2PrivateKey) pair.getPrivate();
        // A private key built from D plus the public point keeps the same D.
        SM2PrivateKey fromParts = KeyUtil.getSM2PrivateKey(privateKey.getDByBytes(), publicKey.getPubXByBytes(),
                publicKey.getPubYByBytes());
        assertEquals(privateKey.getD(), fromParts.getD());
        assertEquals(privateKey.getD(), KeyUtil.getSM2PrivateKey(privateKey.getEncoded()).getD());
        PrivateKey signer = KeyUtil.getSM2PrivateKey(Base64.encode(privateKey.getEncoded()));
        // Signing with the key decoded from Base64 and verifying with the generated public key
        // shows that the rebuilt key still matches the pair.
        byte[] signature = session.sign(new Mechanism("sm3WithSM2Encryption"), signer, "m".getBytes());
        assertTrue(session.verify(new Mechanism("sm3WithSM2Encryption"), publicKey, "m".getBytes(), signature));
    }
}
