/*
 * Checks that SADKDebugger turns on logging from its logback configuration. It also checks that it
 * renders bytes, mechanisms, keys and certificates as short text, keeping an SM2 private key's
 * secret out of the output.
 */
package cfca.sadk.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import org.junit.Test;

import cfca.ch.qos.logback.classic.LoggerContext;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.testutil.TestCerts;
import cfca.sadk.x509.certificate.X509Cert;

public class SADKDebuggerTest {

    @Test
    public void setDebuggerLoadsTheLogbackConfiguration() {
        assertNotNull(SADKDebugger.setDebugger());
        // The cast holds only while logback's LoggerContext is the SLF4J factory in use.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // the CONSOLE appender only exists if logback-cfca-sadk.xml was applied
        assertNotNull(context.getLogger("ROOT").getAppender("CONSOLE"));
    }

    @Test
    public void dumpHelpersPrintKeysCertificatesAndBytes() throws Exception {
        assertEquals("[hex]0aff", SADKDebugger.dump(new byte[] {10, -1}));
        // 10241 bytes is one past 10K, so the bytes are replaced by a note.
        assertEquals("more than 10K", SADKDebugger.dump(new byte[10241]));
        assertEquals("none", SADKDebugger.dump((byte[]) null));
        assertEquals("SM4/CBC/PKCS7Padding iv=[hex]0102",
                SADKDebugger.dump(new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(new byte[] {1, 2}))));

        SM2PrivateKey sm2 = new SM2PrivateKey(TestCerts.sm2KeyPair().getPrivate().getEncoded());
        SM2PublicKey sm2Public = sm2.getSM2PublicKey();
        assertTrue(SADKDebugger.dump(sm2Public).toString().endsWith(
                cfca.sadk.org.bouncycastle.util.encoders.Hex.toHexString(sm2Public.getEncoded())));
        // Through the PrivateKey overload, an SM2 key shows only its public x and y in hex;
        // toString(16) drops their leading zeros.
        assertEquals("SM2:  pubx =" + sm2Public.getPubX_Int().toString(16) + " puby =" + sm2Public.getPubY_Int().toString(16),
                SADKDebugger.dump((java.security.PrivateKey) sm2));
        // The SM2PrivateKey overload prints nothing of the key.
        assertEquals("SM2: hidden", SADKDebugger.dump(sm2));

        KeyPair rsa = TestCerts.rsaKeyPair();
        X509Cert cert = new X509Cert(TestCerts.selfSigned("CN=dump", rsa, false));
        assertEquals(cert.toString(), SADKDebugger.dump(cert));
        // An RSA private key is shown starting from its modulus.
        assertTrue(SADKDebugger.dump(rsa.getPrivate()).startsWith("RSA:  modulus= "));
    }
}
