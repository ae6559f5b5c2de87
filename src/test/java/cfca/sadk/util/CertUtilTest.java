/*
 * Tests CertUtil's certificate helpers on certificates issued by the test CA. It checks reading
 * extensions and telling CA and SM2 certificates apart, and pulling the certificate out of SM2,
 * PFX and JKS containers given by path, bytes or stream. It also checks writing P7B bundles that
 * parse back in order.
 */
package cfca.sadk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.testutil.Pieces;
import cfca.sadk.x509.certificate.X509Cert;

public class CertUtilTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsExtensionsAndTellsTheCertificateKind() throws Exception {
        Issuer ca = new Issuer("CN=SM2 CA", true);
        KeyPair user = Issuer.SESSION.generateKeyPair(new Mechanism("SM2"), 256);
        byte[] keyId = {1, 2, 3, 4};
        // The only extension is a non-critical subject key identifier, since issue adds nothing
        // beyond what it is given.
        X509Cert cert = ca.issue("CN=user", user.getPublic(), BigInteger.TEN,
                new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId).getEncoded()));
        // The value returned is the encoded SubjectKeyIdentifier, looked up by the extension's
        // dotted OID string.
        assertArrayEquals(new SubjectKeyIdentifier(keyId).getEncoded(),
                CertUtil.getCertExtensionData(cert, Extension.subjectKeyIdentifier.getId()));
        // An absent extension gives null.
        assertNull(CertUtil.getCertExtensionData(cert, Extension.cRLDistributionPoints.getId()));
        assertEquals(1, CertUtil.getCertExtensionsData(cert).getExtensionOIDs().length);
        assertTrue(CertUtil.isSM2Cert(cert));
        // The user certificate has no basicConstraints, so it is not a CA; the issuer's own
        // certificate carries it with the CA flag set.
        assertFalse(CertUtil.isCACert(cert));
        assertTrue(CertUtil.isCACert(ca.cert));
        // A certificate made by an RSA issuer is not an SM2 certificate.
        assertFalse(CertUtil.isSM2Cert(new Issuer("CN=RSA CA", false).cert));
    }

    @Test
    public void readsTheCertificateFromSM2PfxAndJksFiles() throws Exception {
        Issuer sm2 = new Issuer("CN=SM2 CA", true);
        File sm2File = folder.newFile("key.sm2");
        // The .sm2 file holds the combined data as Base64 text, and getCertFromSM2 reads it by
        // path.
        Files.write(sm2File.toPath(), Base64.encode(PKCS12_SM2.CombineSM2Data(sm2.cert, sm2.keyPair.getPrivate(), "pw")));
        assertArrayEquals(sm2.cert.getEncoded(), CertUtil.getCertFromSM2(sm2File.getPath()).getEncoded());

        Issuer rsa = new Issuer("CN=RSA CA", false);
        byte[] pfx = PKCS12.generatePfxData(rsa.cert, rsa.keyPair.getPrivate(), "pw");
        assertArrayEquals(rsa.cert.getEncoded(), CertUtil.getCertFromPFX(pfx, "pw").getEncoded());
        // Pieces.of hands the stream over in two halves, so the readers must keep reading past the
        // first read.
        assertArrayEquals(sm2.cert.getEncoded(),
                CertUtil.getCertFromSM2(Pieces.of(Files.readAllBytes(sm2File.toPath()))).getEncoded());
        assertArrayEquals(rsa.cert.getEncoded(), CertUtil.getCertFromPFX(Pieces.of(pfx), "pw").getEncoded());

        KeyStore jks = KeyStore.getInstance("JKS");
        // Loading from null creates an empty keystore.
        jks.load(null, null);
        // The JDK parses the certificate to make the chain that setKeyEntry needs.
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(rsa.cert.getEncoded()));
        // The same alias and password serve both the entry and the store, matching what
        // getCertFromJKS is given.
        jks.setKeyEntry("rsa", rsa.keyPair.getPrivate(), "pw".toCharArray(), new Certificate[] {certificate});
        File jksFile = folder.newFile("key.jks");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jks.store(out, "pw".toCharArray());
        Files.write(jksFile.toPath(), out.toByteArray());
        assertArrayEquals(rsa.cert.getEncoded(), CertUtil.getCertFromJKS(jksFile.getPath(), "pw", "rsa").getEncoded());
    }

    @Test
    public void parsesTheP7BBundlesItWrites() throws Exception {
        X509Cert[] certs = {new Issuer("CN=SM2 CA", true).cert, new Issuer("CN=RSA CA", false).cert};
        // The file is not created in advance; generateP7BFile writes it at this path.
        File file = new File(folder.getRoot(), "chain.p7b");
        CertUtil.generateP7BFile(certs, file.getPath());
        // The file and the in-memory bundle must both give back the two certificates in the order
        // written.
        for (X509Cert[] parsed : new X509Cert[][] {CertUtil.parseP7B(file.getPath()),
                CertUtil.parseP7B(CertUtil.generateP7BData(certs))}) {
            assertEquals(2, parsed.length);
            assertArrayEquals(certs[0].getEncoded(), parsed[0].getEncoded());
            assertArrayEquals(certs[1].getEncoded(), parsed[1].getEncoded());
        }
        // BouncyCastle reads the bundle too
        assertEquals(2, new cfca.sadk.org.bouncycastle.cms.CMSSignedData(Files.readAllBytes(file.toPath()))
                .getCertificates().getMatches(null).size());
    }
}
