/*
 * Gives the SM2 encryption algorithm a second name that points at the identifier defined in
 * GMObjectIdentifiers.
 */
package cfca.sadk.org.bouncycastle.gmt;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;

/** The SM2 public key encryption algorithm. */
public interface GMTPKCSObjectIdentifiers {

    ASN1ObjectIdentifier sm2Encryption = GMObjectIdentifiers.sm2encrypt;
}
