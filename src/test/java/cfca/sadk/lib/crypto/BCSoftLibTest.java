/*
 * Tests the pure-Java session registered as JSOFT_LIB: SM2, RSA and ECDSA signatures, SM2, RSA and
 * ECC public-key encryption, SM4, DESede and RC4 on arrays and streams, and the PKIExceptions
 * raised for bad input. One session is opened for the whole class and shared by every test.
 * checkSignatures holds the common signature checks, and cross-checks with BouncyCastle and the
 * JDK Signature class confirm that the signature encodings match standard implementations.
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
import java.security.Signature;

import org.junit.BeforeClass;
import org.junit.Test;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA256Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.testutil.TestCerts;

public class BCSoftLibTest {

    private static Session session;
    private static final byte[] MESSAGE = "a message to sign".getBytes();

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    /**
     * hash must equal the digest the mechanism computes internally over MESSAGE (for SM2 this
     * includes Z), because a signature made by signByHash is required to verify against the plain
     * message.
     */
    private static void checkSignatures(String signAlg, KeyPair pair, byte[] hash) throws Exception {
        Mechanism mechanism = new Mechanism(signAlg);
        byte[] signature = session.sign(mechanism, pair.getPrivate(), MESSAGE);
        assertTrue(session.verify(mechanism, pair.getPublic(), MESSAGE, signature));
        assertTrue(session.verify(mechanism, pair.getPublic(), new ByteArrayInputStream(MESSAGE), signature));
        assertFalse(session.verify(mechanism, pair.getPublic(), "another message".getBytes(), signature));
        byte[] changed = signature.clone();
        // Flipping the low bit of the last byte changes the signature but keeps its length, so the
        // failure is on content rather than on format.
        changed[changed.length - 1] ^= 1;
        assertFalse(session.verify(mechanism, pair.getPublic(), MESSAGE, changed));

        byte[] streamed = session.sign(mechanism, pair.getPrivate(), new ByteArrayInputStream(MESSAGE));
        assertTrue(session.verify(mechanism, pair.getPublic(), MESSAGE, streamed));
        // signByHash skips hashing. The last assertion shows that verify derives the same hash
        // from MESSAGE.
        byte[] byHash = session.signByHash(mechanism, pair.getPrivate(), hash);
        assertTrue(session.verifyByHash(mechanism, pair.getPublic(), hash, byHash));
        assertTrue(session.verify(mechanism, pair.getPublic(), MESSAGE, byHash));
    }

    /**
     * Feeds each part to the digest in order and returns the final value. For example, Z then
     * MESSAGE gives SM3(Z || M).
     */
    private static byte[] digest(cfca.sadk.org.bouncycastle.crypto.Digest digest, byte[]... parts) {
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    public void sm2SignsVerifiesAndEncryptsInteroperablyWithBouncyCastle() throws Exception {
        KeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
        SM2PublicKey publicKey = (SM2PublicKey) pair.getPublic();
        // The expected hash is SM3 over the public key's default Z followed by the message.
        checkSignatures("sm3WithSM2Encryption", pair, digest(new SM3Digest(), publicKey.getDefaultZ(), MESSAGE));

        // BouncyCastle's SM3withSM2 (default user id) verifies ours, and ours verifies BouncyCastle's
        byte[] signature = session.sign(new Mechanism("sm3WithSM2Encryption"), pair.getPrivate(), MESSAGE);
        Signature bc = Signature.getInstance("SM3withSM2", TestCerts.BC);
        bc.initVerify(publicKey);
        bc.update(MESSAGE);
        assertTrue(bc.verify(new ASN1SM2Signature(signature).getEncoded()));
        bc.initSign(pair.getPrivate());
        bc.update(MESSAGE);
        assertTrue(session.verify(new Mechanism("sm3WithSM2Encryption"), publicKey, MESSAGE, bc.sign()));

        Mechanism sm2 = new Mechanism("SM2");
        byte[] encrypted = session.encrypt(sm2, publicKey, MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(sm2, pair.getPrivate(), encrypted));
        try {
            // A freshly generated SM2 private key does not match the ciphertext, so decrypt is
            // expected to throw a PKIException.
            session.decrypt(sm2, session.generateKeyPair(sm2, 256).getPrivate(), encrypted);
            fail("decrypted with another key");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void rsaSignsVerifiesAndEncrypts() throws Exception {
        KeyPair pair = session.generateKeyPair(new Mechanism("RSA"), 2048);
        byte[] hash = digest(new SHA256Digest(), MESSAGE);
        checkSignatures("sha256WithRSAEncryption", pair, hash);
        // SHA-1 is checked as well, with its own digest serving as the precomputed hash.
        checkSignatures("sha1WithRSAEncryption", pair, digest(new cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest(), MESSAGE));

        // The JDK's SHA256withRSA verifier accepts the session's sha256WithRSAEncryption
        // signature, so the two produce the same PKCS#1 v1.5 format.
        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initVerify(pair.getPublic());
        jdk.update(MESSAGE);
        assertTrue(jdk.verify(session.sign(new Mechanism("sha256WithRSAEncryption"), pair.getPrivate(), MESSAGE)));

        Mechanism rsa = new Mechanism("RSA/ECB/PKCS1PADDING");
        assertArrayEquals(MESSAGE, session.decrypt(rsa, pair.getPrivate(), session.encrypt(rsa, pair.getPublic(), MESSAGE)));
        try {
            // A size of 1000 bits is rejected, while the 1024 and 2048 sizes used elsewhere in
            // this class are accepted.
            session.generateKeyPair(new Mechanism("RSA"), 1000);
            fail("accepted a bit length that is no multiple of 512");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void ecdsaSignsAndVerifies() throws Exception {
        Mechanism mechanism = new Mechanism("sha256WithECDSAEncryption");
        // The EC key pair is generated from the signature mechanism and then reused below under
        // the ECC mechanism for encryption.
        KeyPair pair = session.generateKeyPair(mechanism, 256);
        checkSignatures("sha256WithECDSAEncryption", pair, digest(new SHA256Digest(), MESSAGE));
        Mechanism ecc = new Mechanism("ECC");
        assertArrayEquals(MESSAGE, session.decrypt(ecc, pair.getPrivate(), session.encrypt(ecc, pair.getPublic(), MESSAGE)));
    }

    @Test
    public void symmetricCiphersRoundTripOnBytesAndStreams() throws Exception {
        byte[] data = new byte[1000];
        new java.util.Random(1).nextBytes(data);
        // Each row gives the key-generation mechanism, the cipher transformation and the IV length
        // as text. "0" means no CBCParam is attached, and the 16 and 8 match the SM4 and DESede
        // block sizes.
        String[][] cases = {{"SM4", "SM4/CBC/PKCS7Padding", "16"}, {"SM4", "SM4/ECB/PKCS7Padding", "0"},
                {"DESede", "DESede/CBC/PKCS7Padding", "8"}, {"DESede", "DESede/ECB/PKCS7Padding", "0"}, {"RC4", "RC4", "0"}};
        for (String[] c : cases) {
            Key key = session.generateKey(new Mechanism(c[0]));
            int ivLength = Integer.parseInt(c[2]);
            Mechanism mechanism = ivLength == 0 ? new Mechanism(c[1]) : new Mechanism(c[1], new CBCParam(new byte[ivLength]));
            byte[] encrypted = session.encrypt(mechanism, key, data);
            // The ciphertext must differ from the plaintext, so a pass-through cipher cannot
            // satisfy the round trip.
            assertFalse(java.util.Arrays.equals(data, encrypted));
            assertArrayEquals(c[1], data, session.decrypt(mechanism, key, encrypted));

            ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
            session.encrypt(mechanism, key, new ByteArrayInputStream(data), encryptedStream);
            // Stream encryption must give exactly the array result, which is possible because the
            // IV is fixed at zeros. That same output then feeds stream decryption.
            assertArrayEquals(encrypted, encryptedStream.toByteArray());
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            session.decrypt(mechanism, key, new ByteArrayInputStream(encryptedStream.toByteArray()), decrypted);
            assertArrayEquals(data, decrypted.toByteArray());
        }
    }

    @Test
    public void missingOrUnknownInputsGiveAPKIException() throws Exception {
        KeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
        // The rows are a null mechanism, a null key and an unknown algorithm name. Each sign call
        // must end in a PKIException, since any other exception would escape the catch and fail
        // the test.
        Object[][] calls = {{null, pair.getPrivate()}, {new Mechanism("sm3WithSM2Encryption"), null},
                {new Mechanism("unknownAlg"), pair.getPrivate()}};
        for (Object[] call : calls) {
            try {
                session.sign((Mechanism) call[0], (java.security.PrivateKey) call[1], MESSAGE);
                fail("signed with " + java.util.Arrays.toString(call));
            } catch (PKIException expected) {
            }
        }
        Mechanism sha256WithRSA = new Mechanism("sha256WithRSAEncryption");
        byte[] rsaSignature = session.sign(sha256WithRSA, session.generateKeyPair(new Mechanism("RSA"), 2048).getPrivate(), MESSAGE);
        // Verifying with an unrelated 1024-bit public key returns false rather than throwing.
        assertFalse(session.verify(sha256WithRSA, session.generateKeyPair(new Mechanism("RSA"), 1024).getPublic(), MESSAGE, rsaSignature));
        try {
            // AES key generation is refused with a PKIException.
            session.generateKey(new Mechanism("AES"));
            fail("generated an AES key");
        } catch (PKIException expected) {
        }
        try {
            // SM4 in CBC mode without a CBCParam is refused.
            session.encrypt(new Mechanism("SM4/CBC/PKCS7Padding"), session.generateKey(new Mechanism("SM4")), MESSAGE);
            fail("CBC without an IV");
        } catch (PKIException expected) {
        }
        try {
            // Opening a name that was never initialized throws a PKIException.
            JCrypto.getInstance().openSession("NO_SUCH_LIB");
            fail("opened an unknown device");
        } catch (PKIException expected) {
        }
    }
}
