package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.math.BigInteger;
import java.security.SecureRandom;

import cfca.sadk.org.bouncycastle.asn1.gm.GMNamedCurves;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.math.ec.ECAlgorithms;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * The SM2 recommended curve sm2p256v1, the GM/T 0009 default user id, the Z value, and SM2
 * signing and verifying of a hash that already holds Z.
 */
public final class SM2Params {

    public static final String CURVE_NAME = "sm2p256v1";

    /**
     * The curve is looked up once at class load; the domain parameters and every Z value share it.
     */
    private static final X9ECParameters X9 = GMNamedCurves.getByName(CURVE_NAME);

    public static final ECDomainParameters sm2DomainParameters =
            new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN(), X9.getH());

    /**
     * The id is 16 ASCII bytes, so its ENTL is 128 bits.
     */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    private SM2Params() {
    }

    public static byte[] getDefaultuserid() {
        // A copy is returned, so callers cannot alter the id that every default Z uses.
        return DEFAULT_USER_ID.clone();
    }

    /** Z = SM3(ENTL || userId || a || b || xG || yG || x || y) with the default user id. */
    public static byte[] calcZ(byte[] x, byte[] y) {
        return calcZ(DEFAULT_USER_ID, x, y);
    }

    /** Z for the given user id; x and y are the public coordinates, padded to 32 bytes here. */
    public static byte[] calcZ(byte[] userId, byte[] x, byte[] y) {
        SM3Digest digest = new SM3Digest();
        // ENTL is the id length in bits, written as two big-endian bytes: 16 bytes gives 128 =
        // 0x0080. An id of 8192 bytes or more keeps only the low 16 bits of its length.
        int bits = userId.length * 8;
        digest.update((byte) (bits >> 8));
        digest.update((byte) bits);
        digest.update(userId, 0, userId.length);
        update(digest, X9.getCurve().getA().toBigInteger());
        update(digest, X9.getCurve().getB().toBigInteger());
        update(digest, X9.getG().getAffineXCoord().toBigInteger());
        update(digest, X9.getG().getAffineYCoord().toBigInteger());
        // The coordinates are re-padded to 32 bytes, so a shorter or zero-prefixed input gives the
        // same Z.
        update(digest, new BigInteger(1, x));
        update(digest, new BigInteger(1, y));
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }

    /** The SM2 signature (r, s) of e = hash with the private scalar d. */
    public static BigInteger[] sign(BigInteger d, byte[] hash, SecureRandom random) {
        BigInteger n = sm2DomainParameters.getN();
        BigInteger e = new BigInteger(1, hash);
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        while (true) {
            // A fresh k is drawn from [1, n-1] on every retry.
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger x1 = multiplier.multiply(sm2DomainParameters.getG(), k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            // If r = 0 or r + k = n, the code draws a new k instead of producing a signature.
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            // s = (1 + d)^-1 * (k - r*d) mod n; if s is zero, the loop retries with a new k.
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return new BigInteger[] {r, s};
            }
        }
    }

    /** Checks the SM2 signature (r, s) of e = hash against the public point q. */
    public static boolean verify(ECPoint q, byte[] hash, BigInteger r, BigInteger s) {
        BigInteger n = sm2DomainParameters.getN();
        // r and s must lie in [1, n-1]; any other value fails before any point arithmetic.
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        // t = (r + s) mod n; a zero t fails.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(sm2DomainParameters.getG(), s, q, t).normalize();
        // The signature is valid when (e + x1) mod n equals r, where x1 is the x coordinate of sG
        // + tQ.
        return new BigInteger(1, hash).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    private static void update(SM3Digest digest, BigInteger value) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        digest.update(bytes, 0, bytes.length);
    }
}
