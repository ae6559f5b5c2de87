/*
 * Makes a self-signed CA certificate on construction and then signs certificates for other keys
 * with it. It always uses one shared session and the signature algorithm fixed by the CA's key
 * type.
 */
package cfca.sadk.testutil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Date;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

/** A test CA on the JSOFT_LIB session that issues certificates with X509CertGenerator. */
public final class Issuer {

    /**
     * Shared by every Issuer for both key generation and signing.
     */
    public static final Session SESSION = BCSoftLib.INSTANCE();
    /**
     * Milliseconds in a day; 365 * DAY is computed in long because DAY is a long.
     */
    public static final long DAY = 86400000L;

    public final String dn;
    public final String signAlg;
    public final KeyPair keyPair;
    public final X509Cert cert;

    public Issuer(String dn, boolean sm2) throws Exception {
        this.dn = dn;
        this.signAlg = sm2 ? "sm3WithSM2Encryption" : "sha256WithRSAEncryption";
        this.keyPair = SESSION.generateKeyPair(new Mechanism(sm2 ? "SM2" : "RSA"), 2048);
        long now = System.currentTimeMillis();
        // issue reads dn, signAlg and keyPair, so they must be set before this call. The root uses
        // serial 1 and a critical basicConstraints extension marking it a CA.
        this.cert = issue(dn, keyPair.getPublic(), BigInteger.ONE, new Date(now - DAY), new Date(now + 365 * DAY),
                new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));
    }

    /**
     * The subject key can be of any type. The certificate is always signed with this issuer's
     * private key and signAlg, and extensions are added in the order given.
     */
    public X509Cert issue(String subject, PublicKey key, BigInteger serial, Date notBefore, Date notAfter,
            Extension... extensions) throws Exception {
        X509CertGenerator generator = new X509CertGenerator();
        generator.setIssuer(dn);
        generator.setSubject(subject);
        generator.setSerialNumber(serial);
        generator.setNotBefore(notBefore);
        generator.setNotAfter(notAfter);
        generator.setPublicKey(key);
        generator.setSignatureAlg(signAlg);
        for (Extension extension : extensions) {
            generator.addExtension(extension);
        }
        return new X509Cert(generator.generateX509Cert(keyPair.getPrivate(), SESSION));
    }

    /** A user certificate valid from yesterday for a year. */
    public X509Cert issue(String subject, PublicKey key, BigInteger serial, Extension... extensions) throws Exception {
        // Uses the same window as the root certificate: one day back and 365 days ahead.
        long now = System.currentTimeMillis();
        return issue(subject, key, serial, new Date(now - DAY), new Date(now + 365 * DAY), extensions);
    }
}
