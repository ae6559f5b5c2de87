package cfca.sadk.system;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Classifies mechanisms and signature names (case-insensitive) and maps a signature to its
 * signing and key generation mechanisms.
 */
public final class Mechanisms {

    /** The default SHA1WithRSA signing mechanism; shared, so never mutated. */
    public static final Mechanism M_SHA1_RSA = new Mechanism("sha1WithRSAEncryption");

    private Mechanisms() {
    }

    private static String typeOf(Mechanism mechanism) {
        return mechanism == null ? null : mechanism.getMechanismType();
    }

    /** A fresh signing mechanism for a supported signature name, else null. */
    public static Mechanism signMechanismFrom(String sigAlgName) {
        if (!isValid(sigAlgName)) {
            return null;
        }
        // The name is mapped to its AlgorithmIdentifier and back, so the mechanism carries the
        // mapped name rather than the spelling given.
        return new Mechanism(Mechanism.getSignatureAlgName(Mechanism.getAlgorithmIdentifier(sigAlgName)));
    }

    /** A fresh key generation mechanism for a signing mechanism, else null. */
    public static Mechanism encryptMechanismFrom(Mechanism signMechanism) {
        if (!isValid(signMechanism)) {
            return null;
        }
        // SM2 is tested first; any valid mechanism that is neither SM2 nor ECDSA falls through to
        // RSA.
        if (isSM2WithSM3(signMechanism)) {
            return new Mechanism("SM2");
        }
        if (isECDSA(signMechanism)) {
            // ECDSA keys keep the signing mechanism's own type string.
            return new Mechanism(signMechanism.getMechanismType());
        }
        return new Mechanism("RSA");
    }

    public static boolean isValid(Mechanism mechanism) {
        return Mechanism.isValid(mechanism);
    }

    public static boolean isValid(String sigAlgName) {
        // A name is valid only if it maps to an object identifier; null is never valid.
        return sigAlgName != null && Mechanism.getObjectIdentifier(sigAlgName) != null;
    }

    /** sm3WithSM2Encryption, or plain SM2. */
    public static boolean isSM2WithSM3(String name) {
        // The match is case-insensitive, and null gives false.
        return "sm3WithSM2Encryption".equalsIgnoreCase(name) || "SM2".equalsIgnoreCase(name);
    }

    public static boolean isSM2WithSM3(Mechanism mechanism) {
        return isSM2WithSM3(typeOf(mechanism));
    }

    /** An ECDSA signature name, or an EC key algorithm name ("EC", "ECDSA"). */
    public static boolean isECDSA(String name) {
        if (name == null) {
            return false;
        }
        // "ecdsa" and "SHA256withECDSA" match, but "ECC" does not.
        String upper = name.toUpperCase();
        return upper.contains("ECDSA") || "EC".equals(upper);
    }

    public static boolean isECDSA(Mechanism mechanism) {
        return isECDSA(typeOf(mechanism));
    }

    public static boolean isRSAType(Mechanism mechanism) {
        return "RSA".equalsIgnoreCase(typeOf(mechanism));
    }

    public static boolean isSM2Type(Mechanism mechanism) {
        return "SM2".equalsIgnoreCase(typeOf(mechanism));
    }

    /** An EC SubjectPublicKeyInfo algorithm whose curve parameter is sm2p256v1. */
    public static boolean isSM2PublicKey(AlgorithmIdentifier algorithm) {
        // The curve must be given as the named-curve OID; explicit curve parameters never match.
        return algorithm != null
                && X9ObjectIdentifiers.id_ecPublicKey.equals(algorithm.getAlgorithm())
                && GMObjectIdentifiers.sm2p256v1.equals(algorithm.getParameters());
    }
}
