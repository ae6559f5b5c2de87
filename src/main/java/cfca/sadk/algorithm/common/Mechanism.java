package cfca.sadk.algorithm.common;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Names an algorithm (key type, cipher transformation, signature or digest), optionally with a
 * parameter (a CBCParam IV or a GenKeyAttribute) and an EC curve name.
 */
public class Mechanism {

    /** Signature names with their OIDs; looked up ignoring case. */
    private static final String[][] SIGNATURE_ALGORITHMS = {
            {"sm3WithSM2Encryption", "1.2.156.10197.1.501"},
            {"sha1WithRSAEncryption", "1.2.840.113549.1.1.5"},
            {"sha256WithRSAEncryption", "1.2.840.113549.1.1.11"},
            {"md5WithRSAEncryption", "1.2.840.113549.1.1.4"},
            {"md2WithRSAEncryption", "1.2.840.113549.1.1.2"},
            {"sha256WithECDSAEncryption", "1.2.840.10045.4.3.2"},
    };

    private final String mechanismType;
    /**
     * The type is fixed, but the parameter and the curve name can be set after construction.
     */
    private Object param;
    private String curveName;

    public Mechanism(String mechanismType) {
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }

    public String getCurveName() {
        return curveName;
    }

    public void setCurveName(String curveName) {
        this.curveName = curveName;
    }

    @Override
    public String toString() {
        // Only the type is printed, and error messages such as those of PKCS7SignedData quote it.
        return mechanismType;
    }

    private static String[] entryByName(String sigAlgName) {
        for (String[] entry : SIGNATURE_ALGORITHMS) {
            // A name matches in any case, so "SM3WITHSM2ENCRYPTION" finds the SM2 entry. A null
            // name matches nothing and gives null.
            if (entry[0].equalsIgnoreCase(sigAlgName)) {
                return entry;
            }
        }
        return null;
    }

    /** The signature name of an AlgorithmIdentifier, or null when it is not supported. */
    public static String getSignatureAlgName(AlgorithmIdentifier algorithmIdentifier) {
        if (algorithmIdentifier == null) {
            return null;
        }
        String oid = algorithmIdentifier.getAlgorithm().getId();
        for (String[] entry : SIGNATURE_ALGORITHMS) {
            // Only the OID is compared; any parameters of the identifier are not looked at.
            if (entry[1].equals(oid)) {
                return entry[0];
            }
        }
        return null;
    }

    public static boolean isValid(AlgorithmIdentifier algorithmIdentifier) {
        return getSignatureAlgName(algorithmIdentifier) != null;
    }

    public static boolean isValid(Mechanism mechanism) {
        // This is false for a null mechanism and for any type not in the table, such as a cipher
        // or digest name.
        return mechanism != null && entryByName(mechanism.getMechanismType()) != null;
    }

    /** The OID of a signature name, or null when it is not supported. */
    public static ASN1ObjectIdentifier getObjectIdentifier(String sigAlgName) {
        String[] entry = entryByName(sigAlgName);
        return entry == null ? null : new ASN1ObjectIdentifier(entry[1]);
    }

    /** RSA and SM2 signatures carry NULL parameters, ECDSA none (RFC 5758). */
    public static AlgorithmIdentifier getAlgorithmIdentifier(String sigAlgName) {
        ASN1ObjectIdentifier oid = getObjectIdentifier(sigAlgName);
        if (oid == null) {
            return null;
        }
        // The lookup above succeeded, so the name is not null here. In the table, only
        // sha256WithECDSAEncryption contains ECDSA.
        if (sigAlgName.toUpperCase().contains("ECDSA")) {
            return new AlgorithmIdentifier(oid);
        }
        return new AlgorithmIdentifier(oid, DERNull.INSTANCE);
    }
}
