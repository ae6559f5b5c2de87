/*
 * Generates PKCS#10 requests for SM2, RSA and ECDSA keys, and checks that BouncyCastle's parser,
 * the library's loader and its static helpers agree on subject, algorithm, public key and
 * signature. The generator returns Base64, so it is decoded before BouncyCastle reads it. Further
 * tests flip one bit and expect the signature check and loading to fail. They also check that
 * double requests carry a temporary public key the loader reads back.
 */
package cfca.sadk.asn1.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import cfca.sadk.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.testutil.TestCerts;
import cfca.sadk.util.Base64;

public class PKCS10Test {

    private static final X500Name SUBJECT = new X500Name("CN=requester,O=test,C=CN");

    /**
     * Each call makes a fresh key pair of the given type and size, and passes null for the third
     * generator argument.
     */
    private static byte[] request(String keyType, String signAlg, int bits) throws Exception {
        KeyPair pair = Issuer.SESSION.generateKeyPair(new Mechanism(keyType), bits);
        return new PKCS10(Issuer.SESSION).generatePKCS10Request(new Mechanism(signAlg), SUBJECT, null, pair.getPublic(),
                pair.getPrivate(), Issuer.SESSION);
    }

    @Test
    public void requestsForSM2RsaAndEcdsaKeysParseAndVerifyWithBouncyCastle() throws Exception {
        // Each row gives key type, signature algorithm and key size; the ECDSA row passes the
        // signature algorithm name as its key type too.
        String[][] cases = {{"SM2", "sm3WithSM2Encryption", "256"}, {"RSA", "sha256WithRSAEncryption", "2048"},
                {"sha256WithECDSAEncryption", "sha256WithECDSAEncryption", "256"}};
        for (String[] c : cases) {
            byte[] base64 = request(c[0], c[1], Integer.parseInt(c[2]));
            // The generator's output is Base64, so it is decoded to DER before BouncyCastle parses
            // it.
            PKCS10CertificationRequest bc = new PKCS10CertificationRequest(Base64.decode(base64));
            assertEquals(SUBJECT, bc.getSubject());
            assertTrue(c[1], bc.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TestCerts.BC)
                    .build(bc.getSubjectPublicKeyInfo())));
            PKCS10 loaded = new PKCS10(Issuer.SESSION);
            // load takes the Base64 exactly as the generator returned it.
            loaded.load(base64);
            assertEquals(SUBJECT.toString(), loaded.getSubject());
            assertEquals(c[1], loaded.getSignatureAlgorithm());
            assertTrue(loaded.getP10RequestVerifyState());
            assertArrayEquals(bc.getSubjectPublicKeyInfo().getEncoded(), loaded.getPublicKey().getEncoded());
            PKCS10 pem = new PKCS10(Issuer.SESSION);
            // The same body wrapped in PEM header and footer lines must load to the same public
            // key.
            pem.load(("-----BEGIN CERTIFICATE REQUEST-----\n" + new String(base64) + "\n-----END CERTIFICATE REQUEST-----\n")
                    .getBytes());
            assertArrayEquals(bc.getSubjectPublicKeyInfo().getEncoded(), pem.getPublicKey().getEncoded());
            if (!c[0].contains("ECDSA")) { // key size and the static checks read SM2 and RSA keys
                assertEquals(Integer.parseInt(c[2]), loaded.getKeySize());
                assertTrue(PKCS10.isP10RequestSignatureValid(base64));
                assertEquals(SUBJECT.toString(), PKCS10.getSubjectFromP10Request(base64));
                assertEquals(c[1], PKCS10.getSignatureAlgorithmFromP10Request(base64));
                assertArrayEquals(bc.getSignature(), PKCS10.getSignatureFromP10Request(base64));
            }
        }
    }

    @Test
    public void aChangedRequestFailsItsSignatureCheck() throws Exception {
        byte[] der = Base64.decode(request("SM2", "sm3WithSM2Encryption", 256));
        // Flips the low bit of the byte one third of the way in, for example byte 100 of a
        // 300-byte request. Either false or a PKIException counts as rejection, since the change
        // may break parsing rather than only the signature.
        der[der.length / 3] ^= 1;
        boolean valid;
        try {
            valid = PKCS10.isP10RequestSignatureValid(Base64.encode(der));
        } catch (PKIException e) {
            valid = false;
        }
        assertFalse(valid);
        try {
            // Loading must throw; if it returns, the AssertionError fails the test, since only
            // PKIException is caught below.
            new PKCS10(Issuer.SESSION).load(Base64.encode(der));
            throw new AssertionError("loaded a changed request");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void doubleRequestsCarryTheTemporaryPublicKey() throws Exception {
        for (String signAlg : new String[] {"sm3WithSM2Encryption", "sha256WithRSAEncryption"}) {
            PKCS10 generator = new PKCS10(Issuer.SESSION);
            // The key size is 256 for the SM2 signature and 2048 for the RSA one.
            byte[] base64 = generator.generateDoublePKCS10Request(new Mechanism(signAlg), signAlg.contains("SM2") ? 256 : 2048,
                    Issuer.SESSION);
            assertNotNull(generator.getTemporaryPublicKey());
            PKCS10 loaded = new PKCS10(Issuer.SESSION);
            loaded.load(base64);
            // A double request loads with request type 1.
            assertEquals(1, loaded.getCertReqType());
            assertArrayEquals(generator.getTemporaryPublicKey().getEncoded(), loaded.getTemporaryPublicKey().getEncoded());
            assertTrue(PKCS10.isP10RequestSignatureValid(base64));
        }
        // without a card, the encryption key pair is made in software and kept
        PKCS10 generator = new PKCS10(Issuer.SESSION);
        generator.generateDoublePKCS10Request(new Mechanism("sm3WithSM2Encryption"), 256, Issuer.SESSION, false);
        // The temporary public key must equal the public half of the kept pair, byte for byte.
        assertArrayEquals(generator.getTemporaryPublicKey().getEncoded(),
                generator.getTemporaryKeyPair().getPublic().getEncoded());
    }
}
