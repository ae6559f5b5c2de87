package cfca.sadk.algorithm.util;

import java.util.Map;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.envelope.EnvelopeKit;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A symmetric key with its transformation name, IV, mechanism and content-encryption
 * AlgorithmIdentifier, for enveloped data.
 */
public class SymmetricParams {

    public final String mechanismType;
    public final byte[] symmetricKey;
    public final byte[] iv;
    public final Mechanism mechanism;
    public final AlgorithmIdentifier algorithmId;
    /** The native cipher id; 0, since no native cipher is named: the Java cipher is used. */
    public final int nidType = 0;

    public SymmetricParams(String mechanismType, byte[] symmetricKey, byte[] iv) {
        this.mechanismType = mechanismType;
        this.symmetricKey = symmetricKey;
        this.iv = iv;
        // With an IV the mechanism carries a CBCParam, which newCipher needs for CBC. Without one,
        // the name must be ECB or RC4.
        this.mechanism = iv == null ? new Mechanism(mechanismType) : new Mechanism(mechanismType, new CBCParam(iv));
        // algorithmId stays null for a name that has no entry in MECH_OID.
        ASN1ObjectIdentifier oid = PKCS7EnvelopedData.MECH_OID.get(mechanismType);
        this.algorithmId = oid == null ? null
                : new AlgorithmIdentifier(oid, iv == null || iv.length == 0 ? DERNull.INSTANCE : new DEROctetString(iv));
    }

    /** A random key (and IV for CBC), as EnvelopeKit makes it. */
    public static SymmetricParams generateSecretKey(String symmetricAlgorithm) throws PKIException {
        EnvelopeKit.KeyParameters generated = EnvelopeKit.generateSecretKey(symmetricAlgorithm);
        // EnvelopeKit gives an empty IV for modes without one. It is mapped to null, so no
        // CBCParam is made.
        return new SymmetricParams(symmetricAlgorithm, generated.key, generated.iv.length == 0 ? null : generated.iv);
    }

    /** The transformation name of a content-encryption OID, or null when not supported. */
    public static String getSymmetricAlgorithmName(ASN1ObjectIdentifier oid) {
        // This is a linear search. If two names share an OID, the one the map yields first wins.
        for (Map.Entry<String, ASN1ObjectIdentifier> entry : PKCS7EnvelopedData.MECH_OID.entrySet()) {
            if (entry.getValue().equals(oid)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
