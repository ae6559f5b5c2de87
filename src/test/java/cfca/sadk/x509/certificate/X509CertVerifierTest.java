/*
 * Exercises the static checks of X509CertVerifier: signature validation against a trust map of CA
 * certificates, validity dates, revocation in a CRL file, and revocation in a CRL fetched over
 * LDAP from the certificate's distribution point. The trust map is static state shared by all
 * tests, so each test fills it with updateTrustCertsMap and the @After hook empties it. Without
 * that step, issuers left by one test would be seen by the next. The LDAP test runs an in-memory
 * directory on a loopback port and serves two CRLs from it: one signed by the CA and one signed by
 * another key under the same name.
 */
package cfca.sadk.x509.certificate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.x509.CRLDistPoint;
import cfca.sadk.org.bouncycastle.asn1.x509.DistributionPoint;
import cfca.sadk.org.bouncycastle.asn1.x509.DistributionPointName;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.GeneralName;
import cfca.sadk.org.bouncycastle.asn1.x509.GeneralNames;
import cfca.sadk.testutil.Issuer;

public class X509CertVerifierTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clear() {
        X509CertVerifier.clearTrustCertsMap();
    }

    /**
     * Builds a non-critical cRLDistributionPoints extension holding one distribution point whose
     * full name is the given URI. The reasons and CRL issuer fields are left null.
     */
    private static Extension crlPoint(String url) throws Exception {
        DistributionPoint point = new DistributionPoint(new DistributionPointName(
                new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url))), null, null);
        return new Extension(Extension.cRLDistributionPoints, false,
                new CRLDistPoint(new DistributionPoint[] {point}).getEncoded());
    }

    @Test
    public void validatesSignaturesAndDatesAgainstTheTrustMap() throws Exception {
        Issuer ca = new Issuer("CN=Trusted CA", true);
        // Only ca is put in the trust map, so a certificate from other carries a trusted issuer
        // name but a signature that ca's key does not accept, and validateCertSign must return
        // false for it.
        Issuer other = new Issuer("CN=Trusted CA", true); // same name, other key
        KeyPair user = Issuer.SESSION.generateKeyPair(new Mechanism("SM2"), 256);
        X509CertVerifier.updateTrustCertsMap(ca.cert);
        assertTrue(X509CertVerifier.validateCertSign(ca.issue("CN=good", user.getPublic(), BigInteger.TEN)));
        assertFalse(X509CertVerifier.validateCertSign(other.issue("CN=forged", user.getPublic(), BigInteger.TEN)));

        // now is read once, so the expired certificate's window, from now minus 10 DAY to now
        // minus one DAY, lies wholly in the past.
        long now = System.currentTimeMillis();
        assertTrue(X509CertVerifier.verifyCertDate(ca.cert));
        assertFalse(X509CertVerifier.verifyCertDate(ca.issue("CN=old", user.getPublic(), BigInteger.ONE,
                new Date(now - 10 * Issuer.DAY), new Date(now - Issuer.DAY))));

        // With the map empty there is no issuer to check against, and validateCertSign must throw
        // PKIException instead of returning false.
        X509CertVerifier.clearTrustCertsMap();
        try {
            X509CertVerifier.validateCertSign(ca.issue("CN=good", user.getPublic(), BigInteger.TEN));
            fail("validated without a trusted issuer");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void checksRevocationInACRLFile() throws Exception {
        Issuer ca = new Issuer("CN=RSA CA", false);
        File file = folder.newFile("ca.crl");
        // The test expects the CRL built by X509CRLTest.crl(ca, 0) to list serial 1001 as revoked
        // and not to list serial 7.
        Files.write(file.toPath(), X509CRLTest.crl(ca, 0));
        KeyPair user = Issuer.SESSION.generateKeyPair(new Mechanism("RSA"), 1024);
        // verifyCertByCRLOutLine gives false for a revoked serial and true for one that is absent
        // from the CRL file.
        assertFalse(X509CertVerifier.verifyCertByCRLOutLine(ca.issue("CN=r", user.getPublic(), BigInteger.valueOf(1001)),
                file.getPath()));
        assertTrue(X509CertVerifier.verifyCertByCRLOutLine(ca.issue("CN=g", user.getPublic(), BigInteger.valueOf(7)),
                file.getPath()));
    }

    @Test
    public void downloadsTheCRLFromTheLdapPointOfTheCertificate() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
        // A null schema turns off schema checking in the in-memory server, so entries with
        // attributes such as certificateRevocationList;binary are stored as given.
        config.setSchema(null);
        // Port 0 lets the system pick a free port; getListenPort reports that port for building
        // the URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        try {
            Issuer ca = new Issuer("CN=SM2 CA,O=test", true);
            server.add(new Entry("o=test", new Attribute("objectClass", "organization"), new Attribute("o", "test")));
            server.add(new Entry("cn=crl1,o=test", new Attribute("objectClass", "cRLDistributionPoint"),
                    new Attribute("cn", "crl1"), new Attribute("certificateRevocationList;binary", X509CRLTest.crl(ca, 0))));
            // a CRL under the issuer's name, signed by another key
            server.add(new Entry("cn=crl2,o=test", new Attribute("objectClass", "cRLDistributionPoint"),
                    new Attribute("cn", "crl2"), new Attribute("certificateRevocationList;binary",
                            X509CRLTest.crl(new Issuer("CN=SM2 CA,O=test", true), 0))));
            // The LDAP URL names the entry by DN, the attribute to read, base scope and a filter.
            // verifyCertByLDAP is expected to take it from the certificate's extension and fetch
            // the CRL there.
            String url = "ldap://127.0.0.1:" + server.getListenPort()
                    + "/cn=crl1,o=test?certificateRevocationList?base?objectclass=cRLDistributionPoint";
            KeyPair user = Issuer.SESSION.generateKeyPair(new Mechanism("SM2"), 256);
            X509Cert revoked = ca.issue("CN=revoked", user.getPublic(), BigInteger.valueOf(1000), crlPoint(url));
            X509Cert good = ca.issue("CN=good", user.getPublic(), BigInteger.valueOf(42), crlPoint(url));
            // The CA goes into the trust map before the LDAP checks, because a fetched CRL is
            // checked against a trusted issuer; the crl2 case shows a CRL signed by another key
            // being refused.
            X509CertVerifier.updateTrustCertsMap(ca.cert);

            assertTrue(X509CertVerifier.getCRLPointName(revoked).contains(url));
            assertFalse(X509CertVerifier.verifyCertByLDAP(revoked));
            assertTrue(X509CertVerifier.verifyCertByLDAP(good));
            // Each pair holds a URL and a text that the PKIException message must contain after
            // its leading 850905. The crl2 URL serves a CRL under the CA's name but signed by
            // another key. The URL with the port removed must fail with a message naming :389, the
            // default LDAP port.
            String[][] failing = {{url.replace("crl1", "crl2"), "850905"}, // the forged CRL is refused
                    {url.replace(":" + server.getListenPort(), ""), ":389"}}; // no port: the default one
            for (String[] c : failing) {
                try {
                    X509CertVerifier.verifyCertByLDAP(ca.issue("CN=good", user.getPublic(), BigInteger.valueOf(42),
                            crlPoint(c[0])));
                    fail("checked against " + c[0]);
                } catch (PKIException e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith("850905") && e.getMessage().contains(c[1]));
                }
            }
            try {
                // The CA's own certificate has no distribution point extension, and
                // getCRLPointName must throw PKIException for it rather than return an empty
                // result.
                X509CertVerifier.getCRLPointName(ca.cert);
                fail("found a CRL point in a certificate without one");
            } catch (PKIException expected) {
            }
        } finally {
            // shutDown(true) also closes open client connections, and because it sits in finally
            // the server stops even when an assertion fails.
            server.shutDown(true);
        }
    }
}
