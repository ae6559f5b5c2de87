package cfca.sadk.algorithm.common;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.gmt.GMTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.gmt.GMTPKCSObjectIdentifiers;

/** PKCS, PKCS#9 and GM/T (SM2) object identifiers used by the library. */
public interface PKCSObjectIdentifiers {

    /**
     * This gives the same OID objects again under this package's interface.
     */
    ASN1ObjectIdentifier rsaEncryption =
            cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption;
    ASN1ObjectIdentifier pkcs_9_at_challengePassword =
            cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pkcs_9_at_challengePassword;
    /** Attribute of a double-certificate P10 request that carries the temporary public key. */
    ASN1ObjectIdentifier pkcs_9_at_tempPublicKey =
            cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pkcs_9.branch("63");

    /**
     * These GM/T content types are used for SM2 messages in place of the PKCS#7 data and
     * envelopedData types.
     */
    ASN1ObjectIdentifier sm2Data = GMTObjectIdentifiers.sm2Data;
    ASN1ObjectIdentifier sm2EnvelopedData = GMTObjectIdentifiers.sm2EnvelopedData;
    ASN1ObjectIdentifier SM2_pubKey_encrypt = GMTPKCSObjectIdentifiers.sm2Encryption;
}
