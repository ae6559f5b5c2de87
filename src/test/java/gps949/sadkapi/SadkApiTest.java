/*
 * Checks RSAP7DetachVerify.doit on a detached RSA PKCS#7 signature. This test expects the return
 * codes 0 for a valid signature, 1 for other source text, 2 for an issuer that is not trusted and
 * 3 for an expired signer certificate. It also checks that ReadP7Info.getSN reads the signer's
 * serial as upper-case hex. The @After hook clears the static trust map.
 */
package gps949.sadkapi;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.util.Base64;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertVerifier;

public class SadkApiTest {

    @After
    public void clear() {
        X509CertVerifier.clearTrustCertsMap();
    }

    /**
     * Signs the UTF-8 bytes of source with SHA-256 and RSA in detached form, and turns the bytes
     * returned by p7SignMessageDetach into a String.
     */
    private static String p7(KeyPair pair, X509Cert cert, String source) throws Exception {
        return new String(new Signature().p7SignMessageDetach("sha256WithRSAEncryption", source.getBytes("UTF8"),
                pair.getPrivate(), cert, Issuer.SESSION));
    }

    @Test
    public void rsaDetachedP7IsCheckedAgainstSourceIssuerAndDate() throws Exception {
        Issuer ca = new Issuer("CN=RSA CA", false);
        String caText = new String(Base64.encode(ca.cert.getEncoded()));
        KeyPair pair = Issuer.SESSION.generateKeyPair(new Mechanism("RSA"), 2048);
        X509Cert cert = ca.issue("CN=signer", pair.getPublic(), BigInteger.valueOf(0xabc));
        String p7 = p7(pair, cert, "source text");

        assertEquals(0, RSAP7DetachVerify.doit("source text", p7, caText));
        // an issuer given to an earlier call is not trusted by this one
        assertEquals(2, RSAP7DetachVerify.doit("source text", p7,
                new String(Base64.encode(new Issuer("CN=Other CA", false).cert.getEncoded()))));
        assertEquals(1, RSAP7DetachVerify.doit("other text", p7, caText));
        // A new CA with the same name as the real one but another key is still refused with code
        // 2.
        assertEquals(2, RSAP7DetachVerify.doit("source text", p7,
                new String(Base64.encode(new Issuer("CN=RSA CA", false).cert.getEncoded()))));
        long now = System.currentTimeMillis();
        X509Cert expired = ca.issue("CN=old", pair.getPublic(), BigInteger.TEN, new Date(now - 9 * Issuer.DAY),
                new Date(now - Issuer.DAY));
        assertEquals(3, RSAP7DetachVerify.doit("source text", p7(pair, expired, "source text"), caText));

        // The serial 0xabc given at issue comes back as the string "ABC".
        assertEquals("ABC", ReadP7Info.getSN(p7));
    }
}
