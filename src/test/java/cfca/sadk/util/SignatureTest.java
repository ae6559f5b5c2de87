/*
 * Tests Signature's PKCS#1 and PKCS#7 signing and verifying for SM2 and RSA, building a fresh CA
 * and signer through Issuer in each test. The p1 and p7 helpers feed each sign call's output to
 * the matching verify call. They then repeat the verify with a changed message or hash, which must
 * fail. Messages, files and precomputed hashes are all covered, and P7 output is also read back
 * through BouncyCastle's CMS parser. The last test works the other way round: it builds a P7 with
 * BouncyCastle carrying a signing-time attribute and reads it through Signature. After a verify,
 * the instance's getters return what that verify read.
 */
package cfca.sadk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.org.bouncycastle.asn1.cms.AttributeTable;
import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.cert.jcajce.JcaCertStore;
import cfca.sadk.org.bouncycastle.cms.CMSProcessableByteArray;
import cfca.sadk.org.bouncycastle.cms.CMSSignedData;
import cfca.sadk.org.bouncycastle.cms.CMSSignedDataGenerator;
import cfca.sadk.org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import cfca.sadk.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.testutil.TestCerts;
import cfca.sadk.x509.certificate.X509Cert;

public class SignatureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] MESSAGE = "message to sign".getBytes();

    /**
     * Bundles the signer's key pair, a certificate for it issued by a new CA of the same key
     * family, and that CA's signature algorithm name, which every sign call uses.
     */
    private static class Signer {
        final String alg;
        final KeyPair pair;
        final X509Cert cert;

        Signer(boolean sm2) throws Exception {
            Issuer ca = new Issuer(sm2 ? "CN=SM2 CA" : "CN=RSA CA", sm2);
            alg = ca.signAlg;
            pair = Issuer.SESSION.generateKeyPair(new Mechanism(sm2 ? "SM2" : "RSA"), 2048);
            cert = ca.issue("CN=signer", pair.getPublic(), BigInteger.valueOf(77));
        }
    }

    /**
     * Returns a copy with the lowest bit of the first byte flipped and leaves the input unchanged;
     * an empty array would throw ArrayIndexOutOfBoundsException.
     */
    private static byte[] changed(byte[] data) {
        byte[] copy = data.clone();
        copy[0] ^= 1;
        return copy;
    }

    private void p1(boolean sm2) throws Exception {
        Signer s = new Signer(sm2);
        File file = folder.newFile();
        Files.write(file.toPath(), MESSAGE);
        // Each instance verifies its own output, so the Base64 default and the binary form of
        // Signature(false) must each read their own encoding back.
        for (Signature signature : new Signature[] {new Signature(), new Signature(false)}) {
            byte[] signed = signature.p1SignMessage(s.alg, MESSAGE, s.pair.getPrivate(), Issuer.SESSION);
            assertTrue(signature.p1VerifyMessage(s.alg, MESSAGE, signed, s.pair.getPublic(), Issuer.SESSION));
            assertFalse(signature.p1VerifyMessage(s.alg, changed(MESSAGE), signed, s.pair.getPublic(), Issuer.SESSION));
            byte[] fileSigned = signature.p1SignFile(s.alg, file.getPath(), s.pair.getPrivate(), Issuer.SESSION);
            assertTrue(signature.p1VerifyFile(s.alg, file.getPath(), fileSigned, s.pair.getPublic(), Issuer.SESSION));
            // A signature made over the file also verifies as a message signature, since the file
            // holds exactly MESSAGE.
            assertTrue(signature.p1VerifyMessage(s.alg, MESSAGE, fileSigned, s.pair.getPublic(), Issuer.SESSION));
        }
        // Base64 by default, DER SEQUENCE{r,s} or the RSA value in binary
        byte[] base64 = new Signature().p1SignMessage(s.alg, MESSAGE, s.pair.getPrivate(), Issuer.SESSION);
        // Decoding must not throw, which alone shows that the default output is Base64.
        Base64.decode(base64);
        byte[] binary = new Signature(false).p1SignMessage(s.alg, MESSAGE, s.pair.getPrivate(), Issuer.SESSION);
        // A DER SEQUENCE{r,s} starts with 0x30, and for 256-bit r and s it is at most 2 + 2 × 35 =
        // 72 bytes, under 80. A 2048-bit RSA value is 256 bytes. So the condition holds exactly
        // when sm2 is true.
        assertEquals(sm2, binary[0] == 0x30 && binary.length < 80);

        // For SM2 the hash to sign is SM3 over Z and the message, the same digest the message path
        // produces. A hash signature must therefore also verify as a message signature, as checked
        // below.
        byte[] hash = sm2 ? sm3WithZ((SM2PublicKey) s.pair.getPublic(), MESSAGE)
                : java.security.MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        byte[] byHash = new Signature().p1SignByHash(s.alg, hash, s.pair.getPrivate(), Issuer.SESSION);
        assertTrue(new Signature().p1VerifyByHash(s.alg, hash, byHash, s.pair.getPublic(), Issuer.SESSION));
        assertTrue(new Signature().p1VerifyMessage(s.alg, MESSAGE, byHash, s.pair.getPublic(), Issuer.SESSION));
        assertFalse(new Signature().p1VerifyByHash(s.alg, changed(hash), byHash, s.pair.getPublic(), Issuer.SESSION));
    }

    /**
     * Computes SM3 over the key's 32-byte default Z value followed by the message and returns the
     * 32-byte digest.
     */
    static byte[] sm3WithZ(SM2PublicKey key, byte[] message) {
        SM3Digest digest = new SM3Digest();
        digest.update(key.getDefaultZ(), 0, 32);
        digest.update(message, 0, message.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    public void p1SignaturesWithSM2() throws Exception {
        p1(true);
    }

    @Test
    public void p1SignaturesWithRSA() throws Exception {
        p1(false);
    }

    /**
     * Follows the same pattern for PKCS#7: attached, detached, file and hash signatures, followed
     * by a tampered attached P7.
     */
    private void p7(boolean sm2) throws Exception {
        Signer s = new Signer(sm2);
        Signature signature = new Signature();
        byte[] attached = signature.p7SignMessageAttach(s.alg, MESSAGE, s.pair.getPrivate(), s.cert, Issuer.SESSION);
        assertTrue(signature.p7VerifyMessageAttach(attached, Issuer.SESSION));
        // After an attached verify, the instance exposes the content, signer certificate, digest
        // algorithm and signature value it read.
        assertArrayEquals(MESSAGE, signature.getSourceData());
        assertArrayEquals(s.cert.getEncoded(), signature.getSignerCert().getEncoded());
        assertEquals(sm2 ? "SM3" : "SHA256", signature.getDigestAlgorithm());
        assertTrue(signature.getSignature().length > 0);
        assertArrayEquals(s.cert.getEncoded(), signature.getSignerX509CertFromP7SignData(attached).getEncoded());
        assertArrayEquals(MESSAGE, signature.getContentFromP7SignData(attached));
        assertEquals(sm2 ? "SM3" : "SHA256", signature.getDigestAlgorithmFromP7SignData(attached));
        // BouncyCastle's CMS parser reads it
        assertArrayEquals(MESSAGE, (byte[]) new CMSSignedData(Base64.decode(attached)).getSignedContent().getContent());

        // The signature is made by a binary-output instance but verified by the default one, so
        // detached verification must accept the binary form as well.
        byte[] detached = new Signature(false).p7SignMessageDetach(s.alg, MESSAGE, s.pair.getPrivate(), s.cert,
                Issuer.SESSION);
        assertTrue(signature.p7VerifyMessageDetach(MESSAGE, detached, Issuer.SESSION));
        assertFalse(signature.p7VerifyMessageDetach(changed(MESSAGE), detached, Issuer.SESSION));

        File source = folder.newFile();
        // 300000 bytes from a Random with a fixed seed give the same content on every run and are
        // far larger than MESSAGE.
        byte[] big = new byte[300000];
        new java.util.Random(3).nextBytes(big);
        Files.write(source.toPath(), big);
        File signedFile = new File(folder.getRoot(), "signed.p7s");
        File out = new File(folder.getRoot(), "out.bin");
        signature.p7SignFileAttach(s.alg, source.getPath(), signedFile.getPath(), s.pair.getPrivate(), s.cert,
                Issuer.SESSION);
        // Verification writes the embedded content to out, which must match the source byte for
        // byte.
        assertTrue(signature.p7VerifyFileAttach(signedFile.getPath(), out.getPath(), Issuer.SESSION));
        assertArrayEquals(big, Files.readAllBytes(out.toPath()));
        // The .p7s file, read into memory, must also verify as an attached message signature.
        assertTrue(signature.p7VerifyMessageAttach(Files.readAllBytes(signedFile.toPath()), Issuer.SESSION));

        byte[] fileDetached = signature.p7SignFileDetach(s.alg, source.getPath(), s.pair.getPrivate(), s.cert,
                Issuer.SESSION);
        assertTrue(signature.p7VerifyFileDetach(source.getPath(), fileDetached, Issuer.SESSION));
        // A detached file signature covers the same bytes as the in-memory array, so the message
        // path accepts it too.
        assertTrue(signature.p7VerifyMessageDetach(big, fileDetached, Issuer.SESSION));

        byte[] hash = sm2 ? sm3WithZ((SM2PublicKey) s.pair.getPublic(), MESSAGE)
                : java.security.MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        // The hash equals what the message path would digest, and a flipped hash must fail against
        // the same signature.
        byte[] byHash = signature.p7SignByHash(s.alg, hash, s.pair.getPrivate(), s.cert, Issuer.SESSION);
        assertTrue(signature.p7VerifyByHash(hash, byHash, Issuer.SESSION));
        assertFalse(signature.p7VerifyByHash(changed(hash), byHash, Issuer.SESSION));

        // a P7 whose content was changed
        byte[] der = Base64.decode(attached);
        // Attached content is stored as-is, so MESSAGE appears verbatim in the DER. Flipping one
        // bit of it leaves the signature covering the old bytes.
        int at = indexOf(der, MESSAGE);
        der[at] ^= 1;
        // Raw DER is accepted as well as Base64, so the tampered bytes are passed in directly.
        assertFalse(signature.p7VerifyMessageAttach(der, Issuer.SESSION));
    }

    /**
     * Returns the first offset where part occurs in data by comparing each window of part's
     * length. It throws AssertionError when there is no match, so a missing match fails the test.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }

    @Test
    public void p7SignaturesWithSM2() throws Exception {
        p7(true);
    }

    @Test
    public void p7SignaturesWithRSA() throws Exception {
        p7(false);
    }

    @Test
    public void readsTheSigningTimeAndVerifiesSignedAttributesOfABouncyCastleP7() throws Exception {
        Signer s = new Signer(false);
        // The time falls on a whole second, so the seconds-precision string below can represent it
        // exactly.
        Date signingTime = new Date(1700000000000L);
        // Builds a signingTime attribute holding that time, which the table generator below places
        // among the signer's signed attributes.
        AttributeTable attributes = new AttributeTable(new cfca.sadk.org.bouncycastle.asn1.cms.Attribute(
                cfca.sadk.org.bouncycastle.asn1.cms.CMSAttributes.signingTime,
                new cfca.sadk.org.bouncycastle.asn1.DERSet(new cfca.sadk.org.bouncycastle.asn1.cms.Time(signingTime))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(TestCerts.BC).build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(TestCerts.BC).build(s.pair.getPrivate()),
                        new X509CertificateHolder(s.cert.getEncoded())));
        generator.addCertificates(new JcaCertStore(java.util.Collections.singletonList(
                new X509CertificateHolder(s.cert.getEncoded()))));
        // Passing true embeds MESSAGE, producing an attached P7.
        byte[] p7 = generator.generate(new CMSProcessableByteArray(MESSAGE), true).getEncoded();

        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The expected text uses the same pattern and the JVM's default time zone, and the method
        // receives the P7 as Base64.
        assertEquals(format.format(signingTime), new Signature().getTimeFromTimeStamp(Base64.encode(p7)));
        assertTrue(new Signature().p7VerifyMessageAttach(p7, Issuer.SESSION));
        // An attached P7 given different content for detached verification must fail.
        assertFalse(new Signature().p7VerifyMessageDetach(changed(MESSAGE), p7, Issuer.SESSION));
    }
}
