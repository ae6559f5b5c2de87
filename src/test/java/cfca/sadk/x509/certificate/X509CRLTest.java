/*
 * Checks X509CRLGenerator output through both CRL readers, the in-memory X509CRL and the
 * file-based X509CRLFile, for SM2 and RSA issuers. Each CRL is written to a temporary file so both
 * readers see the same encoding. Their revocation lookups must agree, and BouncyCastle must accept
 * the signature under the CA's public key. A CRL with no entries must revoke nothing, and a
 * truncated file must be refused with PKIException.
 */
package cfca.sadk.x509.certificate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.cert.X509CRLHolder;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import cfca.sadk.testutil.Issuer;
import cfca.sadk.testutil.TestCerts;

public class X509CRLTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A CRL of the issuer revoking 1000 and 1001 (and, when many, further serials). */
    static byte[] crl(Issuer issuer, int extraSerials) throws Exception {
        X509CRLGenerator generator = new X509CRLGenerator();
        generator.setIssuer(issuer.dn);
        generator.setThisUpdate(new Date());
        generator.setNextUpdate(new Date(System.currentTimeMillis() + Issuer.DAY));
        generator.setSignatureAlg(issuer.signAlg);
        generator.addRevokeCert(BigInteger.valueOf(1000), new Date());
        // Only 1001 carries a reason code, so entries both with and without a reason are read
        // back.
        generator.addRevokeCert(BigInteger.valueOf(1001), new Date(), X509CRLGenerator.KEY_COMPROMISE);
        // With 3000 extras the serials run from 5000 to 5000 + 2999 = 7999.
        for (int i = 0; i < extraSerials; i++) {
            generator.addRevokeCert(BigInteger.valueOf(5000 + i), new Date());
        }
        return generator.generateCRL(issuer.keyPair.getPrivate(), Issuer.SESSION);
    }

    private void issuesAndReadsBack(boolean sm2) throws Exception {
        Issuer issuer = new Issuer(sm2 ? "CN=SM2 CA,O=test" : "CN=RSA CA,O=test", sm2);
        byte[] encoding = crl(issuer, 3000); // a revoked list over 64 KiB
        File file = folder.newFile();
        Files.write(file.toPath(), encoding);
        X509CRL inMemory = new X509CRL(encoding);
        X509CRLFile onDisk = new X509CRLFile(file.getPath(), false);
        // 1000 and 1001 are the fixed entries, and 7999 is the last extra one, at the end of the
        // large list; 1002 was never added.
        for (BigInteger revoked : new BigInteger[] {BigInteger.valueOf(1000), BigInteger.valueOf(1001),
                BigInteger.valueOf(7999)}) {
            assertTrue(inMemory.isRevoke(revoked));
            assertTrue(onDisk.isRevoke(revoked));
        }
        assertFalse(inMemory.isRevoke(BigInteger.valueOf(1002)));
        assertFalse(onDisk.isRevoke(BigInteger.valueOf(1002)));

        // The signature is checked with BouncyCastle against the public key of the CA's
        // certificate.
        assertTrue(new X509CRLHolder(encoding).isSignatureValid(
                new JcaContentVerifierProviderBuilder().setProvider(TestCerts.BC).build(issuer.cert.getPublicKey())));
    }

    @Test
    public void issuesAnSM2CRLThatReadsBack() throws Exception {
        issuesAndReadsBack(true);
    }

    @Test
    public void issuesAnRSACRLThatReadsBack() throws Exception {
        issuesAndReadsBack(false);
    }

    @Test
    public void readsACRLThatRevokesNothing() throws Exception {
        Issuer issuer = new Issuer("CN=SM2 CA", true);
        // The certificate under test has serial 7, which no CRL in this test revokes.
        X509Cert good = issuer.issue("CN=g", issuer.keyPair.getPublic(), BigInteger.valueOf(7));
        // Runs once with nextUpdate and once without, since the field is optional in a CRL.
        for (boolean withNextUpdate : new boolean[] {true, false}) {
            X509CRLGenerator generator = new X509CRLGenerator();
            generator.setIssuer(issuer.dn);
            generator.setThisUpdate(new Date());
            if (withNextUpdate) {
                generator.setNextUpdate(new Date(System.currentTimeMillis() + Issuer.DAY));
            }
            generator.setSignatureAlg(issuer.signAlg);
            byte[] encoding = generator.generateCRL(issuer.keyPair.getPrivate(), Issuer.SESSION);
            // newFile gives a fresh name on each pass, so the two CRL files do not collide.
            File file = folder.newFile();
            Files.write(file.toPath(), encoding);
            assertFalse(new X509CRL(encoding).isRevoke(BigInteger.valueOf(7)));
            assertFalse(new X509CRLFile(file.getPath(), false).isRevoke(BigInteger.valueOf(7)));
            // The offline check of the certificate against the CRL file must pass because serial 7
            // is not listed.
            assertTrue(X509CertVerifier.verifyCertByCRLOutLine(good, file.getPath()));
        }
    }

    @Test
    public void refusesATruncatedCRL() throws Exception {
        byte[] encoding = crl(new Issuer("CN=SM2 CA", true), 0);
        File file = folder.newFile();
        // Dropping the last 10 bytes cuts into the trailing signature, so the DER no longer forms
        // a complete CRL.
        Files.write(file.toPath(), java.util.Arrays.copyOf(encoding, encoding.length - 10));
        try {
            // The constructor itself must reject the file, so no lookup is needed.
            new X509CRLFile(file.getPath(), false);
            fail("read a truncated CRL");
        } catch (PKIException expected) {
        }
    }
}
