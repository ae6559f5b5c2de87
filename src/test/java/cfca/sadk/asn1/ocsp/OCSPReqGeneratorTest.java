/*
 * Builds OCSP requests with the library's generator for a test RSA CA, then parses them back with
 * BouncyCastle's OCSPReq. The unsigned request must keep both certificate ids in order. The signed
 * request must carry the CA certificate and a signature that verifies with it. One generator
 * serves both requests, so the requestor name set after the first request applies only to the
 * second.
 */
package cfca.sadk.asn1.ocsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.cert.ocsp.CertificateID;
import cfca.sadk.org.bouncycastle.cert.ocsp.OCSPReq;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.testutil.TestCerts;

public class OCSPReqGeneratorTest {

    /**
     * The id holds SHA-1 hashes of the CA's name and key, with the given serial number.
     */
    private static CertificateID id(Issuer ca, long serial) throws Exception {
        return new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(TestCerts.BC).build()
                .get(CertificateID.HASH_SHA1), new X509CertificateHolder(ca.cert.getEncoded()), BigInteger.valueOf(serial));
    }

    @Test
    public void buildsUnsignedAndSignedRequestsThatBouncyCastleReads() throws Exception {
        Issuer ca = new Issuer("CN=RSA CA", false);
        OCSPReqGenerator generator = new OCSPReqGenerator();
        generator.addRequest(id(ca, 11));
        generator.addRequest(id(ca, 12));

        OCSPReq unsigned = new OCSPReq(generator.generateRequest().getEncoded());
        assertFalse(unsigned.isSigned());
        assertEquals(2, unsigned.getRequestList().length);
        // Index 1 holds serial 12, which shows the requests keep the order of the addRequest
        // calls.
        assertEquals(BigInteger.valueOf(12), unsigned.getRequestList()[1].getCertID().getSerialNumber());

        generator.setRequestorName("CN=requestor", OCSPReqGenerator.DN_TYPE_NAME);
        OCSPReq signed = new OCSPReq(generator.generateRequest("SHA256withRSAEncryption", ca.keyPair.getPrivate(),
                new cfca.sadk.x509.certificate.X509Cert[] {ca.cert}, Issuer.SESSION).getEncoded());
        assertTrue(signed.isSigned());
        // The first certificate included must be the one passed to generateRequest.
        assertArrayEquals(ca.cert.getEncoded(), signed.getCerts()[0].getEncoded());
        // The signature is checked with the key of the certificate included in the request.
        assertTrue(signed.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TestCerts.BC)
                .build(signed.getCerts()[0])));
    }
}
