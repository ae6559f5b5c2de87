/*
 * Exercises the cgb toolkit classes end to end: Castle signing, verifying and enveloping with an
 * RSA PKCS#12 file and a Base64 SM2 file, SM4Toolkit round trips on bytes and files, and
 * BASE64Toolkit encoding. Keys and certificates are issued at run time through Issuer, and every
 * file goes into a JUnit temporary folder, so nothing carries over between runs. The helper
 * signsVerifiesAndEnvelopes runs the same checks once per algorithm family against a single Castle
 * that holds both credentials.
 */
package cfca.sadk.cgb.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

public class ToolkitTest {

    /**
     * TemporaryFolder makes a fresh directory before each test and removes it afterwards; newFile
     * and the "out-" files below all live under its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String MESSAGE = "castle message";

    /** A signer certificate with the subject key identifier Castle's envelopes look for. */
    private static final class Signer {
        final KeyPair pair;
        final X509Cert cert;

        /**
         * The sm2 flag chooses both the CA's key type and the signer's mechanism, so the RSA and
         * SM2 chains never mix. The certificate carries serial ten and a non-critical subject key
         * identifier holding three fixed bytes.
         */
        Signer(boolean sm2) throws Exception {
            Issuer ca = new Issuer(sm2 ? "CN=SM2 CA" : "CN=RSA CA", sm2);
            pair = Issuer.SESSION.generateKeyPair(new Mechanism(sm2 ? "SM2" : "RSA"), 2048);
            cert = ca.issue("CN=signer", pair.getPublic(), BigInteger.TEN, new Extension(Extension.subjectKeyIdentifier,
                    false, new SubjectKeyIdentifier(new byte[] {1, 2, 3}).getEncoded()));
        }
    }

    /**
     * signAlg decides which loaded credential signs, so the certificate pulled from the attached
     * signature must equal signer.cert byte for byte. A detached signature must pass for the
     * original text and fail once one character is appended. The envelope is addressed to the
     * signer's own certificate, so Castle can open it with the private key it loaded at init.
     */
    private void signsVerifiesAndEnvelopes(Castle castle, String signAlg, Signer signer, String encryptAlg) throws Exception {
        String attached = castle.signData(signAlg, MESSAGE);
        assertEquals(MESSAGE, castle.verifySignedData(attached));
        assertArrayEquals(signer.cert.getEncoded(), castle.getCertificate(attached));
        String detached = castle.signDataDetached(signAlg, MESSAGE);
        assertTrue(castle.verifyDetachedSignedData(detached, MESSAGE));
        assertFalse(castle.verifyDetachedSignedData(detached, MESSAGE + "!"));

        File source = folder.newFile();
        Files.write(source.toPath(), MESSAGE.getBytes());
        String signedFile = castle.signFile(signAlg, source.getPath());
        // The algorithm name goes into the output file name so the RSA and SM2 passes write
        // separate files.
        File out = new File(folder.getRoot(), "out-" + signAlg);
        // verifySignedFile writes the recovered content to the out path, which the next line reads
        // back.
        assertTrue(castle.verifySignedFile(signedFile, out.getPath()));
        assertEquals(MESSAGE, new String(Files.readAllBytes(out.toPath())));
        assertTrue(castle.verifyDetachedSignedFile(castle.signFileDetached(signAlg, source.getPath()), source.getPath()));

        // encryptAlg has to suit the certificate's key type: DESede with RSA and SM4 with SM2, as
        // the refused SM2/DESede case below shows.
        String envelope = castle.generateEnvelope(MESSAGE, encryptAlg, signer.cert.getEncoded());
        assertEquals(MESSAGE, castle.decodeEnvelope(envelope));
    }

    @Test
    public void castleWorksFromPfxAndSM2Files() throws Exception {
        Signer rsa = new Signer(false);
        Signer sm2 = new Signer(true);
        File pfx = folder.newFile("rsa.pfx");
        // The RSA credential is written as raw PKCS#12 bytes, while the SM2 one is Base64 text of
        // the combined SM2 structure. Each is then passed to initCertAppContext with its own
        // password.
        Files.write(pfx.toPath(), PKCS12.generatePfxData(rsa.cert, rsa.pair.getPrivate(), "pw1"));
        File sm2File = folder.newFile("sm2.sm2");
        Files.write(sm2File.toPath(), Base64.encode(PKCS12_SM2.CombineSM2Data(sm2.cert, sm2.pair.getPrivate(), "pw2")));

        Castle castle = new Castle();
        // Castle loads both credentials here, so this call has to come before any sign or envelope
        // call.
        castle.initCertAppContext(pfx.getPath(), "pw1", sm2File.getPath(), "pw2");
        signsVerifiesAndEnvelopes(castle, "sha256WithRSAEncryption", rsa, "DESede/CBC/PKCS7Padding");
        signsVerifiesAndEnvelopes(castle, "sm3WithSM2Encryption", sm2, "SM4/CBC/PKCS7Padding");
        // Enveloping to the SM2 certificate with DESede must throw a PKIException whose message
        // begins with NOT_SUP_DES.
        try {
            castle.generateEnvelope(MESSAGE, "DESede/CBC/PKCS7Padding", sm2.cert.getEncoded());
            fail("enveloped to an SM2 certificate with DESede");
        } catch (PKIException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(PKIException.NOT_SUP_DES));
        }
    }

    @Test
    public void sm4ToolkitRoundTripsDataAndFiles() throws Exception {
        SM4Toolkit toolkit = new SM4Toolkit();
        // The IV is all zeros, and the key differs from all zeros only in its first byte. The
        // second toolkit below uses the all-zero key, so the two keys differ by one bit.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        key[0] = 1;
        toolkit.SM4Init(key, iv);
        byte[] encrypted = toolkit.SM4EncryptData(MESSAGE.getBytes());
        assertArrayEquals(MESSAGE.getBytes(), toolkit.SM4DecryptData(encrypted));

        File plain = folder.newFile();
        // A 100000-byte file of zeros checks that file encryption followed by decryption gives
        // back exactly the same bytes.
        Files.write(plain.toPath(), new byte[100000]);
        File cipher = new File(folder.getRoot(), "c");
        File back = new File(folder.getRoot(), "b");
        assertTrue(toolkit.SM4EncryptFile(plain.getPath(), cipher.getPath()));
        assertTrue(toolkit.SM4DecryptFile(cipher.getPath(), back.getPath()));
        assertArrayEquals(new byte[100000], Files.readAllBytes(back.toPath()));

        SM4Toolkit other = new SM4Toolkit();
        other.SM4Init(new byte[16], iv);
        // Under the wrong key, decryption may return other bytes or fail with a PKIException. Both
        // outcomes are accepted, so the test only requires that the message is not recovered.
        try {
            assertFalse(java.util.Arrays.equals(MESSAGE.getBytes(), other.SM4DecryptData(encrypted)));
        } catch (PKIException expected) {
        }
    }

    @Test
    public void base64ToolkitEncodesAndRejectsBadInput() throws Exception {
        assertEquals("AQID", BASE64Toolkit.encode(new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, BASE64Toolkit.decode("AQID"));
        try {
            // '*' is not a Base64 character, so decode is expected to throw a PKIException.
            BASE64Toolkit.decode("A*B");
            fail("decoded bad Base64");
        } catch (PKIException expected) {
        }
    }
}
