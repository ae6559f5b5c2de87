/*
 * Runs the TestExt sample and checks that it prints an SM2 and then an RSA self-signed
 * certificate. It also checks that, for both key types, the certificates its generator builder
 * makes verify against their own key.
 */
package cfca.sadk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.x509.certificate.X509Cert;

public class TestExtTest {

    @Test
    public void printsAnSM2AndAnRSASelfSignedCertificate() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to standard error, so that stream is captured here; the finally block puts
        // it back even if main throws.
        System.setErr(new PrintStream(printed, true));
        try {
            TestExt.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        // Captures the dotted signature algorithm OID of each printed certificate; the SM2 one
        // must come first and the RSA one second.
        Matcher algorithms = Pattern.compile("X509Cert\\[subject=CN=QA,O=CFCA,C=CN, .*signatureAlgorithm=([0-9.]+)\\]")
                .matcher(printed.toString());
        assertTrue(algorithms.find());
        assertEquals("1.2.156.10197.1.501", algorithms.group(1));
        assertTrue(algorithms.find());
        assertEquals("1.2.840.113549.1.1.11", algorithms.group(1));
    }

    @Test
    public void itsCertificatesParseBackAndVerifyWithTheirOwnKey() throws Exception {
        Session session = BCSoftLib.INSTANCE();
        for (String type : new String[] {"SM2", "RSA"}) {
            KeyPair pair = session.generateKeyPair(new Mechanism(type), 2048);
            X509Cert cert = new X509Cert(TestExt.buildX509CertGenerator(pair.getPrivate(), pair.getPublic(), session)
                    .getEncoded());
            assertTrue(cert.verify(pair.getPublic()));
            // The certificate is self-signed, so the key embedded in it verifies it as well.
            assertTrue(cert.verify(cert.getPublicKey()));
        }
    }
}
