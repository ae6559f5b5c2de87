/*
 * Builds SM2 and RSA key pairs and X.509 certificates with BouncyCastle alone, so other tests get
 * input made outside the library under test. certificate does the work, and selfSigned passes one
 * pair as both subject and issuer.
 */
package cfca.sadk.testutil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.cert.X509v3CertificateBuilder;
import cfca.sadk.org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import cfca.sadk.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test certificates made with BouncyCastle. */
public final class TestCerts {

    /**
     * One provider instance is handed to each call, so nothing has to be registered with
     * java.security.Security.
     */
    public static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private TestCerts() {
    }

    public static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        // SM2 keys are plain EC keys on the named curve sm2p256v1, so their algorithm name is EC.
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for subjectKey, signed by issuerKey (SM3withSM2 or SHA256withRSA). */
    public static byte[] certificate(String subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey,
            PublicKey issuerPublicKey, BigInteger serial, Date notBefore, Date notAfter, boolean ca) throws Exception {
        // Key identifiers are computed from the subject and issuer public keys, so a child's
        // authority key identifier matches its issuer's subject key identifier.
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), serial, notBefore,
                notAfter, new X500Name(subject), subjectKey)
                .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKey))
                .addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerPublicKey))
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // The algorithm is chosen from the issuer key alone: any EC key signs with SM3withSM2, and
        // every other key with SHA256withRSA.
        String algorithm = "EC".equals(issuerKey.getAlgorithm()) ? "SM3withSM2" : "SHA256withRSA";
        return builder.build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(issuerKey)).getEncoded();
    }

    public static byte[] selfSigned(String subject, KeyPair pair, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds, so two certificates made in the same
        // millisecond share it. Validity runs from a minute back to a day ahead.
        return certificate(subject, pair.getPublic(), subject, pair.getPrivate(), pair.getPublic(),
                BigInteger.valueOf(now), new Date(now - 60000L), new Date(now + 86400000L), ca);
    }
}
