/*
 * Holds one validated point of the SM2 curve as a public key and exposes it as integer and byte
 * coordinates, as an X.509 SubjectPublicKeyInfo encoding and as the Z value from SM2Params.calcZ.
 * Every constructor passes its input through validPoint, so the stored point is always affine and
 * never infinity, which the coordinate getters, equals and hashCode rely on. getEncoded writes the
 * uncompressed point, the same form the byte-array constructor reads, so an encoding read back
 * yields an equal key.
 */
package cfca.sadk.algorithm.sm2;

import java.math.BigInteger;

import cfca.sadk.lib.crypto.card.SM2Key;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jce.ECNamedCurveTable;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

/** An SM2 public point on sm2p256v1, encoded as an X.509 SubjectPublicKeyInfo. */
public class SM2PublicKey implements ECPublicKey, SM2Key {

    private static final long serialVersionUID = 1L;

    /**
     * The id-ecPublicKey algorithm with the sm2p256v1 curve OID as its parameter; getEncoded puts
     * this identifier in every encoding.
     */
    static final AlgorithmIdentifier SM2_ALGORITHM =
            new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);

    private final ECPoint point;

    /** An X.509 SubjectPublicKeyInfo, or the bare uncompressed point 04||X||Y. */
    public SM2PublicKey(byte[] encoding) {
        byte[] pointBytes = encoding;
        // A DER SubjectPublicKeyInfo starts with the SEQUENCE tag 0x30, so it never passes this
        // test. Only a 65-byte array led by 0x04 is taken as the bare point; anything else is
        // parsed as SubjectPublicKeyInfo, whose BIT STRING holds the point.
        if (!(encoding.length == 65 && encoding[0] == 0x04)) {
            pointBytes = SubjectPublicKeyInfo.getInstance(encoding).getPublicKeyData().getBytes();
        }
        this.point = validPoint(SM2Params.sm2DomainParameters.getCurve().decodePoint(pointBytes));
    }

    public SM2PublicKey(byte[] x, byte[] y) {
        // Both arrays are read as unsigned big-endian, so a coordinate with extra leading zero
        // bytes, or one shorter than 32 bytes, gives the same value.
        this(new BigInteger(1, x), new BigInteger(1, y));
    }

    public SM2PublicKey(ECPublicKeyParameters parameters) {
        this.point = validPoint(parameters.getQ());
    }

    SM2PublicKey(BigInteger x, BigInteger y) {
        this.point = validPoint(SM2Params.sm2DomainParameters.getCurve().createPoint(x, y));
    }

    SM2PublicKey(ECPoint point) {
        this.point = validPoint(point);
    }

    /**
     * normalize converts to affine coordinates, so getAffineXCoord works and equal points compare
     * equal whatever form they came in. The point at infinity and points failing the curve's
     * validity check are rejected.
     */
    private static ECPoint validPoint(ECPoint point) {
        ECPoint normalized = point.normalize();
        if (normalized.isInfinity() || !normalized.isValid()) {
            throw new IllegalArgumentException("the point is not on the SM2 curve");
        }
        return normalized;
    }

    public BigInteger getPubXByInt() {
        return point.getAffineXCoord().toBigInteger();
    }

    public BigInteger getPubYByInt() {
        return point.getAffineYCoord().toBigInteger();
    }

    public BigInteger getPubX_Int() {
        return getPubXByInt();
    }

    public BigInteger getPubY_Int() {
        return getPubYByInt();
    }

    /** The coordinates without leading zero bytes. */
    public byte[] getPubX() {
        // For example, an X below 2^248 comes back as 31 bytes or fewer; use getPubXByBytes where
        // a fixed width matters.
        return BigIntegers.asUnsignedByteArray(getPubXByInt());
    }

    public byte[] getPubY() {
        return BigIntegers.asUnsignedByteArray(getPubYByInt());
    }

    /** The coordinates as 32 bytes. */
    public byte[] getPubXByBytes() {
        // Coordinates lie below the field prime, which is under 2^256, so they always fit in 32
        // bytes.
        return BigIntegers.asUnsignedByteArray(32, getPubXByInt());
    }

    public byte[] getPubYByBytes() {
        return BigIntegers.asUnsignedByteArray(32, getPubYByInt());
    }

    @Override
    public byte[] getDefaultZ() {
        // Z is computed from the fixed 32-byte forms, so a coordinate with a leading zero byte
        // still contributes all 32 bytes.
        return SM2Params.calcZ(getPubXByBytes(), getPubYByBytes());
    }

    @Override
    public ECPoint getQ() {
        return point;
    }

    @Override
    public ECParameterSpec getParameters() {
        return ECNamedCurveTable.getParameterSpec(SM2Params.CURVE_NAME);
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        try {
            // The point goes in uncompressed (04||X||Y). The IOException is wrapped because
            // getEncoded cannot throw a checked exception.
            return new SubjectPublicKeyInfo(SM2_ALGORITHM, point.getEncoded(false)).getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Compares the normalized points, so keys built from a bare point, a SubjectPublicKeyInfo
        // or coordinates are equal when they name the same point; hashCode follows the same point.
        return other instanceof SM2PublicKey && point.equals(((SM2PublicKey) other).point);
    }

    @Override
    public int hashCode() {
        return point.hashCode();
    }

    @Override
    public String toString() {
        // The hex coordinates carry no leading zeros.
        return "SM2PublicKey:\n pubx=" + getPubXByInt().toString(16) + "\n puby=" + getPubYByInt().toString(16);
    }
}
