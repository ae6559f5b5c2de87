/*
 * Wraps a BouncyCastle certificate holder, built once from DER or Base64/PEM text, and answers
 * each query from that holder. Key reading and signature checks treat SM2 specially: getPublicKey
 * builds an SM2PublicKey from the subject key info, and verifierProvider rebuilds an SM2 key of
 * another class before making the BouncyCastle verifier. The recipient-identifier methods build
 * and compare the CMS ids that envelopes use to name this certificate.
 */
package cfca.sadk.x509.certificate;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Date;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.sadk.org.bouncycastle.asn1.x509.CRLDistPoint;
import cfca.sadk.org.bouncycastle.asn1.x509.Certificate;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.Extensions;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.operator.ContentVerifierProvider;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import cfca.sadk.org.bouncycastle.util.encoders.Base64;
import cfca.sadk.system.Mechanisms;

/**
 * An X.509 v3 certificate (RSA, SM2 or ECDSA) parsed from DER, Base64 text (PEM headers
 * allowed) or a file: its fields, extensions and public key, its signature check and the CMS
 * recipient identifiers that name it.
 */
public class X509Cert {

    /**
     * A single provider instance, shared by every verifier this class builds.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final X509CertificateHolder holder;

    public X509Cert(byte[] encoding) throws PKIException {
        try {
            // derOf first turns text into DER; any Base64 or ASN.1 failure then becomes a
            // PKIException.
            this.holder = new X509CertificateHolder(Certificate.getInstance(derOf(encoding)));
        } catch (Exception e) {
            throw new PKIException("X509Cert Failure: not a certificate encoding", e);
        }
    }

    public X509Cert(String certFilePath) throws PKIException {
        // The file may hold DER or Base64/PEM text, the same as the byte constructor accepts.
        this(readFile(certFilePath));
    }

    private static byte[] readFile(String path) throws PKIException {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new PKIException("X509Cert Failure: read " + path, e);
        }
    }

    /** DER as is; else Base64 text, with any PEM header and footer lines dropped. */
    private static byte[] derOf(byte[] encoding) {
        // A DER certificate starts with the SEQUENCE tag 0x30; any other first byte, and an empty
        // array, take the text path.
        if (encoding.length > 0 && encoding[0] == 0x30) {
            return encoding;
        }
        StringBuilder base64 = new StringBuilder();
        // Lines are split on LF or CRLF, lines starting with ----- (PEM header and footer) are
        // dropped, and the rest are trimmed and joined, so a line-wrapped body decodes as one
        // string.
        for (String line : new String(encoding).split("\r?\n")) {
            if (!line.startsWith("-----")) {
                base64.append(line.trim());
            }
        }
        // A DecoderException thrown here is unchecked and is turned into a PKIException by the
        // constructor.
        return Base64.decode(base64.toString());
    }

    public byte[] getEncoded() {
        try {
            return holder.getEncoded();
        } catch (IOException e) {
            // A failure to encode surfaces as an unchecked exception, so callers need no try
            // block.
            throw new IllegalStateException(e);
        }
    }

    public byte[] getEncoding() {
        return getEncoded();
    }

    public BigInteger getSerialNumber() {
        return holder.getSerialNumber();
    }

    /** The serial number in hexadecimal. */
    public String getStringSerialNumber() {
        // Hexadecimal without leading zeros: serial 255 gives "FF", and a negative serial gets a
        // leading "-".
        return holder.getSerialNumber().toString(16).toUpperCase();
    }

    public String getSubject() {
        return holder.getSubject().toString();
    }

    public String getIssuer() {
        return holder.getIssuer().toString();
    }

    public X500Name getIssuerX500Name() {
        return holder.getIssuer();
    }

    public Date getNotBefore() {
        return holder.getNotBefore();
    }

    public Date getNotAfter() {
        return holder.getNotAfter();
    }

    public String getSignatureAlgorithmOID() {
        return holder.getSignatureAlgorithm().getAlgorithm().getId();
    }

    public String getPublicKeyAlgorithmOID() {
        return holder.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
    }

    public boolean isSM2Cert() {
        // The choice follows the subject key's algorithm identifier, not the signature algorithm.
        return Mechanisms.isSM2PublicKey(holder.getSubjectPublicKeyInfo().getAlgorithm());
    }

    public boolean isCACert() {
        BasicConstraints constraints = BasicConstraints.fromExtensions(holder.getExtensions());
        // A certificate with no basic constraints extension counts as not a CA.
        return constraints != null && constraints.isCA();
    }

    /** An SM2PublicKey for an SM2 certificate, else the BouncyCastle RSA or EC key. */
    public PublicKey getPublicKey() throws PKIException {
        SubjectPublicKeyInfo info = holder.getSubjectPublicKeyInfo();
        try {
            // SM2 keys get the library's own class, built from the DER SubjectPublicKeyInfo; RSA
            // and EC keys go through BouncyCastle's key conversion.
            if (isSM2Cert()) {
                return new SM2PublicKey(info.getEncoded(ASN1Encoding.DER));
            }
            return BouncyCastleProvider.getPublicKey(info);
        } catch (Exception e) {
            throw new PKIException("X509Cert Failure: the public key can not be read", e);
        }
    }

    /** Checks this certificate's signature with the issuer's key. */
    public boolean verify(PublicKey issuerKey) throws PKIException {
        try {
            return holder.isSignatureValid(verifierProvider(issuerKey));
        } catch (Exception e) {
            throw new PKIException("X509Cert Failure: verify the certificate signature", e);
        }
    }

    /** Checks signatures made with the issuer's RSA, SM2 or EC key. */
    static ContentVerifierProvider verifierProvider(PublicKey issuerKey) throws Exception {
        PublicKey key = issuerKey;
        // An SM2 key of another class, such as one from a different provider, is rebuilt from its
        // encoding so the verifier receives an SM2PublicKey.
        if (!(key instanceof SM2PublicKey) && "SM2".equals(key.getAlgorithm())) {
            key = new SM2PublicKey(key.getEncoded());
        }
        return new JcaContentVerifierProviderBuilder().setProvider(PROVIDER).build(key);
    }

    public Extensions getExtensionsData() {
        return holder.getExtensions();
    }

    /** The DER OCTET STRING extnValue, tag and length included, or null when absent. */
    public byte[] getExtensionByteData(ASN1ObjectIdentifier oid) throws PKIException {
        Extension extension = holder.getExtension(oid);
        try {
            // This returns the OCTET STRING with its tag and length, for example 04 16 followed by
            // 22 bytes, not just the inner value.
            return extension == null ? null : extension.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKIException("X509Cert Failure: encode the extension " + oid, e);
        }
    }

    public SubjectKeyIdentifier getSubjectKeyIdentifier() {
        return SubjectKeyIdentifier.fromExtensions(holder.getExtensions());
    }

    public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        return AuthorityKeyIdentifier.fromExtensions(holder.getExtensions());
    }

    public CRLDistPoint getCRLDistributionPoints() {
        return CRLDistPoint.fromExtensions(holder.getExtensions());
    }

    /**
     * Policy 1 names the recipient by its subject key identifier ([0]); any other policy by
     * issuer and serial number.
     */
    public RecipientIdentifier generateRecipientIdentifier(int recipientPolicy) {
        SubjectKeyIdentifier keyIdentifier = getSubjectKeyIdentifier();
        // With no subject key identifier extension, policy 1 falls back to issuer and serial
        // number.
        if (recipientPolicy == 1 && keyIdentifier != null) {
            return new RecipientIdentifier(new DEROctetString(keyIdentifier.getKeyIdentifier()));
        }
        return new RecipientIdentifier(new IssuerAndSerialNumber(holder.getIssuer(), holder.getSerialNumber()));
    }

    /** True when the recipient info names this certificate either way. */
    public boolean isRecipent(KeyTransRecipientInfo info) {
        RecipientIdentifier id = info.getRecipientIdentifier();
        // Issuer and serial number are tried first, and the key identifier only when the
        // certificate has one, so an id in either form matches.
        return id.equals(generateRecipientIdentifier(0))
                || (getSubjectKeyIdentifier() != null && id.equals(generateRecipientIdentifier(1)));
    }

    @Override
    public String toString() {
        return "X509Cert[subject=" + getSubject() + ", issuer=" + getIssuer() + ", serialNumber="
                + getStringSerialNumber() + ", notBefore=" + getNotBefore() + ", notAfter=" + getNotAfter()
                + ", signatureAlgorithm=" + getSignatureAlgorithmOID() + "]";
    }
}
