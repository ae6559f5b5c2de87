/*
 * Holds the values decoded from a CRL's tbsCertList header, together with the CRLTag that locates
 * revokedCertificates, so that callers can read the revoked list from its offsets without decoding
 * the whole CRL. Every field is set once, in the constructor.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.cms.Time;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** The decoded tbsCertList header and where its revokedCertificates lie (null when none). */
final class CRLCertTag {

    /**
     * Null when the optional version field is absent; toString prints "none" for it.
     */
    final ASN1Integer version;
    final AlgorithmIdentifier signature;
    final X500Name issuer;
    final Time thisUpdate;
    final Time nextUpdate;
    /**
     * Null when the CRL lists no revoked certificates.
     */
    final CRLTag certsTag;

    CRLCertTag(ASN1Integer version, AlgorithmIdentifier signature, X500Name issuer, Time thisUpdate, Time nextUpdate,
            CRLTag certsTag) {
        this.version = version;
        this.signature = signature;
        this.issuer = issuer;
        this.thisUpdate = thisUpdate;
        this.nextUpdate = nextUpdate;
        this.certsTag = certsTag;
    }

    @Override
    public String toString() {
        // signature, issuer and thisUpdate are read with no null check, so they must all be set
        // for toString to succeed.
        return "\n\t\t version=" + (version == null ? "none" : version.getValue())
                + "\n\t\t signature=" + signature.getAlgorithm()
                + "\n\t\t issuer=" + issuer
                + "\n\t\t thisUpdate=" + thisUpdate.getDate()
                + "\n\t\t nextUpdate=" + (nextUpdate == null ? "none" : nextUpdate.getDate())
                + "\n\t\t certsTag=" + (certsTag == null ? "none" : certsTag);
    }
}
