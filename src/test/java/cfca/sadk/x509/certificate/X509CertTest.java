/*
 * Checks that X509Cert parses one certificate given as DER bytes, as Base64 bytes or as a path to
 * a Base64 file, and that it reads back names, serial, dates and extensions and verifies the
 * signature, for both SM2 and RSA keys. The two key-type tests first run the shared checkIssued
 * helper on an issued certificate and then check a self-signed one of their own. Input that is no
 * certificate must raise PKIException.
 */
package cfca.sadk.x509.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.util.encoders.Base64;
import cfca.sadk.testutil.TestCerts;

public class X509CertTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixed instants in milliseconds since the epoch, so the dates read back from the certificate
     * can be compared with equals.
     */
    private static final Date NOT_BEFORE = new Date(1700000000000L);
    private static final Date NOT_AFTER = new Date(1900000000000L);

    /**
     * Builds one certificate for user signed by ca and requires the same results from all three
     * ways of loading it. The other key did not sign it, so verifying with that key must fail.
     */
    private void checkIssued(KeyPair ca, KeyPair user, KeyPair other) throws Exception {
        byte[] der = TestCerts.certificate("CN=user,O=test", user.getPublic(), "CN=ca,O=test", ca.getPrivate(),
                ca.getPublic(), new BigInteger("1234abcd", 16), NOT_BEFORE, NOT_AFTER, false);
        File file = folder.newFile();
        // The file holds the Base64 text, so the path constructor is checked on Base64 input
        // rather than raw DER.
        Files.write(file.toPath(), Base64.encode(der));
        for (X509Cert cert : new X509Cert[] {new X509Cert(der), new X509Cert(Base64.encode(der)),
                new X509Cert(file.getPath())}) {
            assertArrayEquals(der, cert.getEncoded());
            assertEquals("CN=user,O=test", cert.getSubject());
            assertEquals("CN=ca,O=test", cert.getIssuer());
            assertEquals(new BigInteger("1234abcd", 16), cert.getSerialNumber());
            // The string form of the serial is upper-case hex with no prefix: the BigInteger
            // 0x1234abcd gives "1234ABCD".
            assertEquals("1234ABCD", cert.getStringSerialNumber());
            assertEquals(NOT_BEFORE, cert.getNotBefore());
            assertEquals(NOT_AFTER, cert.getNotAfter());
            assertFalse(cert.isCACert());
            assertNotNull(cert.getSubjectKeyIdentifier());
            assertNotNull(cert.getAuthorityKeyIdentifier());
            assertNull(cert.getCRLDistributionPoints());
            // getExtensionByteData gives the extension value still wrapped in its OCTET STRING, so
            // the key identifier is re-encoded as a DEROctetString before the comparison.
            assertArrayEquals(new DEROctetString(cert.getSubjectKeyIdentifier()).getEncoded(),
                    cert.getExtensionByteData(Extension.subjectKeyIdentifier));
            assertNull(cert.getExtensionByteData(Extension.cRLDistributionPoints));
            // The certificate carries three extensions in all, and none of them is a CRL
            // distribution point.
            assertEquals(3, cert.getExtensionsData().getExtensionOIDs().length);
            assertTrue(cert.verify(ca.getPublic()));
            assertFalse(cert.verify(other.getPublic()));
        }
    }

    @Test
    public void parsesAndVerifiesAnSM2Certificate() throws Exception {
        KeyPair user = TestCerts.sm2KeyPair();
        checkIssued(TestCerts.sm2KeyPair(), user, TestCerts.sm2KeyPair());
        // The certificate is self-signed with the user's own key, so verifying it with the public
        // key it carries must pass. The flag given here is expected to make it a CA certificate.
        X509Cert cert = new X509Cert(TestCerts.selfSigned("CN=sm2", user, true));
        assertTrue(cert.isSM2Cert());
        assertTrue(cert.isCACert());
        assertEquals("1.2.156.10197.1.501", cert.getSignatureAlgorithmOID());
        SM2PublicKey key = (SM2PublicKey) cert.getPublicKey();
        assertArrayEquals(user.getPublic().getEncoded(), key.getEncoded());
        assertTrue(cert.verify(key));
    }

    @Test
    public void parsesAndVerifiesAnRSACertificate() throws Exception {
        KeyPair user = TestCerts.rsaKeyPair();
        checkIssued(TestCerts.rsaKeyPair(), user, TestCerts.rsaKeyPair());
        X509Cert cert = new X509Cert(TestCerts.selfSigned("CN=rsa", user, false));
        assertFalse(cert.isSM2Cert());
        // The expected value is the well-known rsaEncryption OID. The key is compared by modulus
        // after the certificate's key is cast to RSAPublicKey.
        assertEquals("1.2.840.113549.1.1.1", cert.getPublicKeyAlgorithmOID());
        assertEquals(((RSAPublicKey) user.getPublic()).getModulus(), ((RSAPublicKey) cert.getPublicKey()).getModulus());
    }

    @Test(expected = PKIException.class)
    public void rejectsBytesThatAreNoCertificate() throws Exception {
        // Plain text that is neither DER nor Base64 certificate data must fail in the constructor.
        new X509Cert("not a certificate".getBytes());
    }
}
