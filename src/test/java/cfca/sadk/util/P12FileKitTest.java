/*
 * Runs P12FileKit's SM2 and RSA key-file workflows end to end. The workflow generates a
 * password-protected key, derives a P10 request, has a test CA issue a certificate, and combines
 * key and certificate into a container that CertUtil and KeyUtil read back. Each container is then
 * rewritten under a new password, both to a file and to bytes, and the old password must be
 * refused. A third test captures P12FileKit's log output. It checks that a request made with a
 * wrong password throws without writing the key data into any message.
 */
package cfca.sadk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.ch.qos.logback.classic.Logger;
import cfca.ch.qos.logback.classic.spi.ILoggingEvent;
import cfca.ch.qos.logback.core.read.ListAppender;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.pkcs.PKCS10;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.x509.certificate.X509Cert;

public class P12FileKitTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A certificate the CA issues for the key of a P10 request. */
    private static X509Cert issueFor(Issuer ca, String base64P10) throws Exception {
        PKCS10 request = new PKCS10(Issuer.SESSION);
        request.load(base64P10.getBytes());
        return ca.issue(request.getSubject(), request.getPublicKey(), BigInteger.valueOf(99));
    }

    @Test
    public void sm2KeyFilesRoundTripThroughAP10AndACertificate() throws Exception {
        String keyData = P12FileKit.SM2GenerateKeyPair(256, "pw");
        // The same password that protects the key data must be given to sign the P10.
        X509Cert cert = issueFor(new Issuer("CN=SM2 CA", true), P12FileKit.SM2GenerateP10(keyData, "pw"));
        // The certificate is passed as Base64 of its DER encoding, and the combined result is
        // Base64 again, hence the decode calls below.
        String combined = P12FileKit.SM2CombineP12(keyData, Base64.toBase64String(cert.getEncoded()), "pw");
        assertArrayEquals(cert.getEncoded(), CertUtil.getCertFromSM2(Base64.decode(combined)).getEncoded());

        File file = new File(folder.getRoot(), "key.sm2");
        // The key is opened with pw and written under pw2, so the file no longer opens with pw, as
        // the end of the test checks.
        P12FileKit.SM2CombineP12File(cert, KeyUtil.getPrivateKeyFromSM2(Base64.decode(combined), "pw"), "pw2", file.getPath());
        assertEquals(KeyUtil.getPrivateKeyFromSM2(Base64.decode(combined), "pw").getD(),
                KeyUtil.getPrivateKeyFromSM2(file.getPath(), "pw2").getD());
        assertArrayEquals(cert.getEncoded(), CertUtil.getCertFromSM2(file.getPath()).getEncoded());
        byte[] data = P12FileKit.SM2CombineP12Data(cert, KeyUtil.getPrivateKeyFromSM2(file.getPath(), "pw2"), "pw3");
        // No exception is the whole check here: the data rebuilt under pw3 must open with pw3.
        KeyUtil.getPrivateKeyFromSM2(data, "pw3");
        try {
            KeyUtil.getPrivateKeyFromSM2(file.getPath(), "pw");
            fail("opened with another password");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void rsaKeyFilesRoundTripThroughAP10AndACertificate() throws Exception {
        String keyData = P12FileKit.RSAGenerateKeyPair(2048, "pw");
        X509Cert cert = issueFor(new Issuer("CN=RSA CA", false), P12FileKit.RSAGenerateP10(keyData, "pw"));
        String combined = P12FileKit.RSACombineP12(keyData, Base64.toBase64String(cert.getEncoded()), "pw");
        // Unlike the SM2 container, reading the certificate from a PFX also needs the password.
        assertArrayEquals(cert.getEncoded(), CertUtil.getCertFromPFX(Base64.decode(combined), "pw").getEncoded());

        File file = new File(folder.getRoot(), "key.pfx");
        P12FileKit.RSACombineP12File(cert, KeyUtil.getPrivateKeyFromPFX(Base64.decode(combined), "pw"), "pw2", file.getPath());
        assertArrayEquals(cert.getEncoded(), CertUtil.getCertFromPFX(file.getPath(), "pw2").getEncoded());
        KeyUtil.getPrivateKeyFromPFX(P12FileKit.RSACombineP12Data(cert, KeyUtil.getPrivateKeyFromPFX(file.getPath(), "pw2"),
                "pw3"), "pw3");
        try {
            KeyUtil.getPrivateKeyFromPFX(file.getPath(), "pw");
            fail("opened with another password");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void aFailedRequestDoesNotLogTheEncryptedKey() throws Exception {
        // A started ListAppender keeps every event it receives in its list, so the messages can be
        // inspected after the calls.
        ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(P12FileKit.class);
        // The appender is attached to the logger named for P12FileKit, so it sees the events sent
        // there.
        logger.addAppender(log);
        try {
            for (boolean sm2 : new boolean[] {true, false}) {
                // RSA uses 1024 bits here because only the failing request path is exercised.
                String keyData = sm2 ? P12FileKit.SM2GenerateKeyPair(256, "pw") : P12FileKit.RSAGenerateKeyPair(1024, "pw");
                try {
                    if (sm2) {
                        P12FileKit.SM2GenerateP10(keyData, "wrong");
                    } else {
                        P12FileKit.RSAGenerateP10(keyData, "wrong");
                    }
                    fail("made a request with a wrong password");
                } catch (PKIException expected) {
                }
                // Events accumulate across both loop passes, so the RSA pass rechecks the SM2
                // events as well, each time against the current key data.
                for (ILoggingEvent event : log.list) {
                    assertFalse(event.getFormattedMessage(), event.getFormattedMessage().contains(keyData));
                }
            }
        } finally {
            // Detaching in finally keeps the appender off the shared logger for later tests, even
            // when an assertion fails.
            logger.detachAppender(log);
        }
    }
}
