/*
 * Issues certificates with X509CertGenerator for SM2 and RSA keys, signing with one key pair for
 * another's public key. Every field that was set is read back through X509Cert. A separate test
 * supplies an unknown signature algorithm and expects PKIException.
 */
package cfca.sadk.x509.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;

public class X509CertGeneratorTest {

    private final Session session = BCSoftLib.INSTANCE();

    private void issues(String keyType, int bits, String signAlg) throws Exception {
        // Separate CA and user pairs let the test show that the signature checks out only under
        // the CA key.
        KeyPair ca = session.generateKeyPair(new Mechanism(keyType), bits);
        KeyPair user = session.generateKeyPair(new Mechanism(keyType), bits);
        // Both times fall on whole seconds, so they survive certificate time encoding, which keeps
        // no fractions, and compare equal below.
        Date notBefore = new Date(1700000000000L);
        Date notAfter = new Date(1800000000000L);
        X509CertGenerator generator = new X509CertGenerator();
        generator.setIssuer("CN=Issuing CA,O=Test,C=CN");
        generator.setSubject("CN=user,O=Test,C=CN");
        generator.setSerialNumber(new BigInteger("20231231"));
        generator.setNotBefore(notBefore);
        generator.setNotAfter(notAfter);
        generator.setPublicKey(user.getPublic());
        generator.setSignatureAlg(signAlg);
        // A critical basicConstraints with cA false, which isCACert must report as false below.
        generator.addExtension(new Extension(Extension.basicConstraints, true, new BasicConstraints(false).getEncoded()));

        X509Cert cert = new X509Cert(generator.generateX509Cert(ca.getPrivate(), session));
        assertEquals("CN=Issuing CA,O=Test,C=CN", cert.getIssuer());
        assertEquals("CN=user,O=Test,C=CN", cert.getSubject());
        assertEquals(new BigInteger("20231231"), cert.getSerialNumber());
        assertEquals(notBefore, cert.getNotBefore());
        assertEquals(notAfter, cert.getNotAfter());
        assertFalse(cert.isCACert());
        // The certificate must carry the user's key, compared by its encoding.
        assertArrayEquals(user.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        // The certificate verifies only under the CA's public key that signed it, not under the
        // subject's own key.
        assertTrue(cert.verify(ca.getPublic()));
        assertFalse(cert.verify(user.getPublic()));
    }

    @Test
    public void issuesAnSM2CertificateSignedByAnotherKey() throws Exception {
        issues("SM2", 256, "sm3WithSM2Encryption");
    }

    @Test
    public void issuesAnRSACertificateSignedByAnotherKey() throws Exception {
        issues("RSA", 2048, "sha256WithRSAEncryption");
    }

    @Test
    public void refusesAnUnknownSignatureAlgorithm() throws Exception {
        X509CertGenerator generator = new X509CertGenerator();
        // The PKIException may come from setSignatureAlg or from generateX509Cert; either one
        // satisfies the test.
        try {
            generator.setSignatureAlg("sha512WithNothing");
            generator.generateX509Cert(session.generateKeyPair(new Mechanism("SM2"), 256).getPrivate(), session);
            fail("issued with an unknown signature algorithm");
        } catch (PKIException expected) {
        }
    }
}
