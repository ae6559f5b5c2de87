/*
 * Holds an SM2 private scalar d and its matching public key. Every constructor checks d with
 * validScalar, and when no public point is supplied it derives one as d*G through fromScalar on
 * the SM2Params domain. The curve parameters and default Z are answered by the public key.
 * getEncoded writes a PKCS#8 PrivateKeyInfo with an embedded ECPrivateKey that includes the public
 * point, the same form the byte-array constructor reads.
 */
package cfca.sadk.algorithm.sm2;

import java.io.IOException;
import java.math.BigInteger;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.card.SM2Key;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cfca.sadk.org.bouncycastle.asn1.sec.ECPrivateKey;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

/**
 * An SM2 private scalar d on sm2p256v1 with its public point, encoded as PKCS#8. When the point
 * is not given it is computed as d*G.
 */
public class SM2PrivateKey implements cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey, SM2Key {

    private static final long serialVersionUID = 1L;

    private final BigInteger d;
    private final SM2PublicKey publicKey;

    /** A PKCS#8 PrivateKeyInfo. */
    public SM2PrivateKey(byte[] encoding) {
        try {
            // The PKCS#8 wrapper is opened first, then its private-key octets are read as a SEC 1
            // ECPrivateKey.
            ECPrivateKey key = ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(encoding).parsePrivateKey());
            this.d = validScalar(key.getKey());
            DERBitString point = key.getPublicKey();
            // An embedded public point is used as it is; only a missing one is computed from d.
            this.publicKey = point == null ? fromScalar(d) : new SM2PublicKey(point.getBytes());
        } catch (IOException e) {
            throw new IllegalArgumentException("not a PKCS#8 SM2 private key", e);
        }
    }

    public SM2PrivateKey(byte[] d, byte[] pubX, byte[] pubY) {
        // The arrays are read as unsigned big-endian integers, so a leading byte of 0x80 or above
        // does not make a value negative.
        this(new BigInteger(1, d), new BigInteger(1, pubX), new BigInteger(1, pubY));
    }

    /** x and y may both be null. */
    public SM2PrivateKey(BigInteger d, BigInteger x, BigInteger y) {
        this.d = validScalar(d);
        // When either coordinate is null the pair is ignored and the point is computed from d.
        this.publicKey = (x == null || y == null) ? fromScalar(d) : new SM2PublicKey(x, y);
    }

    public SM2PrivateKey(ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) throws PKIException {
        try {
            this.d = validScalar(privateKey.getD());
            this.publicKey = publicKey == null ? fromScalar(d) : new SM2PublicKey(publicKey);
        } catch (IllegalArgumentException e) {
            // Only this constructor turns an out-of-range scalar into a PKIException; the others
            // let the IllegalArgumentException escape.
            throw new PKIException("invalid SM2 key parameters", e);
        }
    }

    private static BigInteger validScalar(BigInteger d) {
        // Valid scalars run from 1 to n - 1, where n is the SM2 group order; zero, negative values
        // and values at or above n are rejected.
        if (d.signum() <= 0 || d.compareTo(SM2Params.sm2DomainParameters.getN()) >= 0) {
            throw new IllegalArgumentException("the SM2 private scalar is out of range");
        }
        return d;
    }

    private static SM2PublicKey fromScalar(BigInteger d) {
        // Fixed-point comb multiplication of the base point G by d gives the public point Q.
        return new SM2PublicKey(new FixedPointCombMultiplier().multiply(SM2Params.sm2DomainParameters.getG(), d));
    }

    public SM2PublicKey getSM2PublicKey() {
        return publicKey;
    }

    public BigInteger getDByInt() {
        return d;
    }

    public BigInteger dBigInteger() {
        return d;
    }

    /** d as 32 bytes. */
    public byte[] getDByBytes() {
        // Left-padded to 32 bytes; d < n fits in 256 bits, so it always fits. For example, d = 1
        // gives 31 zero bytes followed by 0x01.
        return BigIntegers.asUnsignedByteArray(32, d);
    }

    @Override
    public byte[] getDefaultZ() {
        return publicKey.getDefaultZ();
    }

    @Override
    public BigInteger getD() {
        return d;
    }

    @Override
    public ECParameterSpec getParameters() {
        return publicKey.getParameters();
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        try {
            // The 256 sizes the private-key octets to 32 bytes. The public point is stored
            // uncompressed as 0x04 || X || Y, 65 bytes, and the ECPrivateKey carries no parameters
            // of its own.
            ECPrivateKey key = new ECPrivateKey(256, d, new DERBitString(publicKey.getQ().getEncoded(false)), null);
            return new PrivateKeyInfo(SM2PublicKey.SM2_ALGORITHM, key).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            // java.security.Key.getEncoded declares no checked exceptions, so an encoding
            // IOException is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Keeps d out of logs and exception messages.
        return "SM2PrivateKey: hidden";
    }
}
