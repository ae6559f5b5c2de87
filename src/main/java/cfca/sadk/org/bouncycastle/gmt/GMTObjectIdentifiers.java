/*
 * Defines the SM2 cryptographic message syntax root identifier and derives its data, signed data
 * and enveloped data content types from it.
 */
package cfca.sadk.org.bouncycastle.gmt;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** GM/T 0010 (SM2 cryptographic message syntax) content types. */
public interface GMTObjectIdentifiers {

    ASN1ObjectIdentifier sm2_pkcs7 = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2");
    /**
     * branch appends one arc to the root, so this is the root identifier followed by 1.
     */
    ASN1ObjectIdentifier sm2Data = sm2_pkcs7.branch("1");
    ASN1ObjectIdentifier sm2SignedData = sm2_pkcs7.branch("2");
    ASN1ObjectIdentifier sm2EnvelopedData = sm2_pkcs7.branch("3");
}
