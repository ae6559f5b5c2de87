/*
 * Tests EnvelopeUtil and EnvelopeKit, which build and open CMS enveloped data for one recipient
 * certificate. envelopes() runs one sequence for either SM2 or RSA: a message round trip per
 * symmetric algorithm, refusal for the wrong recipient, refusal for two recipients, a file round
 * trip of a multi-megabyte payload, and a reopen after that file's encrypted content is rewritten
 * as chunked BER. Other tests check secret-key generation and interoperability in both directions
 * with BouncyCastle's CMS generator and recipient.
 */
package cfca.sadk.envelope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.BEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.cms.CMSAlgorithm;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import cfca.sadk.org.bouncycastle.cms.CMSProcessableByteArray;
import cfca.sadk.org.bouncycastle.cms.RecipientInformation;
import cfca.sadk.org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import cfca.sadk.org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import cfca.sadk.org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import cfca.sadk.org.bouncycastle.gmt.GMTObjectIdentifiers;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.testutil.TestCerts;
import cfca.sadk.util.Base64;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.x509.certificate.X509Cert;

public class EnvelopeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] MESSAGE = "a message in an envelope".getBytes();

    /**
     * Holds a fresh key pair and a certificate from the given CA. The serial also appears in the
     * subject name, so each recipient's certificate is distinct.
     */
    private static final class Recipient {
        final KeyPair pair;
        final X509Cert cert;

        Recipient(Issuer ca, boolean sm2, long serial) throws Exception {
            pair = Issuer.SESSION.generateKeyPair(new Mechanism(sm2 ? "SM2" : "RSA"), 2048);
            cert = ca.issue("CN=recipient " + serial, pair.getPublic(), BigInteger.valueOf(serial));
        }
    }

    /**
     * alice is the only recipient of every envelope. carol has a certificate from the same CA and
     * the same key type but different keys, and shows that such a holder cannot open alice's
     * envelopes.
     */
    private void envelopes(boolean sm2, String[] algorithms) throws Exception {
        Issuer ca = new Issuer(sm2 ? "CN=SM2 CA" : "CN=RSA CA", sm2);
        Recipient alice = new Recipient(ca, sm2, 1);
        Recipient carol = new Recipient(ca, sm2, 3);
        for (String algorithm : algorithms) {
            byte[] envelope = EnvelopeUtil.envelopeMessage(MESSAGE, algorithm, new X509Cert[] {alice.cert}, Issuer.SESSION);
            // envelopeMessage returns Base64 bytes, so they are decoded before parsing. The outer
            // content type follows the key family: sm2EnvelopedData from GMTObjectIdentifiers for
            // SM2, PKCS#7 envelopedData for RSA.
            assertEquals(sm2 ? GMTObjectIdentifiers.sm2EnvelopedData : PKCSObjectIdentifiers.envelopedData,
                    new CMSEnvelopedData(Base64.decode(envelope)).toASN1Structure().getContentType());
            // The algorithm name is the assertion message, so a failure shows which cipher broke.
            assertArrayEquals(algorithm, MESSAGE,
                    EnvelopeUtil.openEvelopedMessage(envelope, alice.pair.getPrivate(), alice.cert, Issuer.SESSION));
            try {
                // carol's key and certificate do not match the envelope's recipient info, so
                // opening it has to throw a PKIException.
                EnvelopeUtil.openEvelopedMessage(envelope, carol.pair.getPrivate(), carol.cert, Issuer.SESSION);
                fail("opened by a key it was not made for");
            } catch (PKIException expected) {
            }
        }
        // the helpers take one recipient
        try {
            EnvelopeUtil.envelopeMessage(MESSAGE, algorithms[0], new X509Cert[] {alice.cert, carol.cert}, Issuer.SESSION);
            fail("enveloped to two recipients");
        } catch (PKIException expected) {
        }

        File source = folder.newFile();
        // 3 * 1024 * 1024 + 5 = 3145733 bytes, which leaves a remainder of 5 for both 8- and
        // 16-byte blocks, so the last block is only partly filled. The Random seed of 7 makes the
        // content the same on every run.
        byte[] big = new byte[3 * 1024 * 1024 + 5];
        new java.util.Random(7).nextBytes(big);
        Files.write(source.toPath(), big);
        File enveloped = new File(folder.getRoot(), "file.env");
        File opened = new File(folder.getRoot(), "file.out");
        // Only algorithms[0] is used for files: SM4/CBC in the SM2 run and DESede/CBC in the RSA
        // run.
        EnvelopeUtil.envelopeFile(source.getPath(), enveloped.getPath(), algorithms[0], new X509Cert[] {alice.cert},
                Issuer.SESSION);
        assertTrue(EnvelopeUtil.openEnvelopedFile(enveloped.getPath(), opened.getPath(), alice.pair.getPrivate(),
                alice.cert, Issuer.SESSION));
        assertArrayEquals(big, Files.readAllBytes(opened.toPath()));

        // the same envelope with its encrypted content split into two chunks, as other tools write it
        ContentInfo info = ContentInfo.getInstance(Files.readAllBytes(enveloped.toPath()));
        EnvelopedData data = EnvelopedData.getInstance(info.getContent());
        EncryptedContentInfo content = data.getEncryptedContentInfo();
        byte[] octets = content.getEncryptedContent().getOctets();
        // The ciphertext is cut at byte 1000 into two definite-length octet strings inside one BER
        // constructed string. openEnvelopedFile has to join both parts to give back all 3145733
        // bytes.
        BEROctetString chunks = new BEROctetString(new ASN1OctetString[] {
                new DEROctetString(Arrays.copyOf(octets, 1000)), new DEROctetString(Arrays.copyOfRange(octets, 1000, octets.length))});
        // The rebuilt EnvelopedData keeps the recipient infos, content type and cipher identifier,
        // with null originator info and null unprotected attributes. The result is written with
        // BER encoding so the chunked form survives.
        Files.write(enveloped.toPath(), new ContentInfo(info.getContentType(), new EnvelopedData(null, data.getRecipientInfos(),
                new EncryptedContentInfo(content.getContentType(), content.getContentEncryptionAlgorithm(), chunks), (ASN1Set) null))
                .getEncoded(ASN1Encoding.BER));
        // The old output is deleted first, so the assertion that follows can only pass on bytes
        // written by this second open.
        opened.delete();
        assertTrue(EnvelopeUtil.openEnvelopedFile(enveloped.getPath(), opened.getPath(), alice.pair.getPrivate(),
                alice.cert, Issuer.SESSION));
        assertArrayEquals(big, Files.readAllBytes(opened.toPath()));
    }

    @Test
    public void sm2EnvelopesWithSM4() throws Exception {
        // Covers SM4 in both CBC and ECB mode for SM2 recipients.
        envelopes(true, new String[] {"SM4/CBC/PKCS7Padding", "SM4/ECB/PKCS7Padding"});
    }

    @Test
    public void rsaEnvelopesWithDESedeAndRC4() throws Exception {
        // The RSA run covers DESede in CBC and ECB mode plus RC4, which takes no IV.
        envelopes(false, new String[] {"DESede/CBC/PKCS7Padding", "DESede/ECB/PKCS7Padding", "RC4"});
    }

    @Test
    public void generatesSecretKeysWithIvAndAlgorithmIdentifier() throws Exception {
        // For SM4/CBC the key is 16 bytes, and the AlgorithmIdentifier's parameters are an octet
        // string holding the same IV returned in the iv field.
        EnvelopeKit.KeyParameters sm4 = EnvelopeKit.generateSecretKey("SM4/CBC/PKCS7Padding");
        assertEquals(16, sm4.key.length);
        assertEquals(GMObjectIdentifiers.sms4_cbc, sm4.algorithmId.getAlgorithm());
        assertArrayEquals(sm4.iv, ASN1OctetString.getInstance(sm4.algorithmId.getParameters()).getOctets());
        // DESede yields a 24-byte key, and ECB gives an empty IV array rather than null.
        EnvelopeKit.KeyParameters desede = EnvelopeKit.generateSecretKey("DESede/ECB/PKCS7Padding");
        assertEquals(24, desede.key.length);
        assertEquals(0, desede.iv.length);
        try {
            // An algorithm outside the supported set makes generateSecretKey throw a PKIException.
            EnvelopeKit.generateSecretKey("Blowfish");
            fail("generated a key for an unknown algorithm");
        } catch (PKIException expected) {
        }
    }

    /**
     * First our certificate is re-parsed into a JDK X509Certificate so BouncyCastle's
     * key-transport generator can use it, BouncyCastle envelopes with triple-DES CBC, and
     * EnvelopeUtil opens the Base64 form. Then the roles swap: BouncyCastle opens EnvelopeUtil's
     * output through the single recipient info it contains.
     */
    @Test
    public void rsaEnvelopesInteroperateWithBouncyCastle() throws Exception {
        Recipient bob = new Recipient(new Issuer("CN=RSA CA", false), false, 2);
        X509Certificate certificate = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(bob.cert.getEncoded()));
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider(TestCerts.BC));
        byte[] bcEnvelope = generator.generate(new CMSProcessableByteArray(MESSAGE),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(TestCerts.BC).build()).getEncoded();
        assertArrayEquals(MESSAGE, EnvelopeUtil.openEvelopedMessage(Base64.encode(bcEnvelope), bob.pair.getPrivate(),
                bob.cert, Issuer.SESSION));

        byte[] ours = EnvelopeUtil.envelopeMessage(MESSAGE, "DESede/CBC/PKCS7Padding", new X509Cert[] {bob.cert},
                Issuer.SESSION);
        RecipientInformation recipient = new CMSEnvelopedData(Base64.decode(ours)).getRecipientInfos().getRecipients()
                .iterator().next();
        assertArrayEquals(MESSAGE, recipient.getContent(
                new JceKeyTransEnvelopedRecipient(bob.pair.getPrivate()).setProvider(TestCerts.BC)));
    }
}
