/*
 * Stands for a prime256v1 private key that stays on the card: CardKey carries its handle, CKID,
 * usage and public point, and it reports no format or encoding, so no key bytes leave it. The
 * static publicKeyOf rebuilds a software BouncyCastle public key from raw X and Y, and
 * ECCCardPublicKey uses it for its X.509 encoding.
 */
package cfca.sadk.lib.crypto.card.c200;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import cfca.sadk.org.bouncycastle.jce.ECNamedCurveTable;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.jce.spec.ECPublicKeySpec;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/** A handle to a prime256v1 private key on the card; it has no encoding. */
public class ECCCardPrivateKey extends CardKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    public ECCCardPrivateKey(byte[] defaultZ, long keyHandle, byte[] pubX32, byte[] pubY32, String CKID,
            int keyUsage) {
        // internal is always true here because this class only wraps card objects.
        super(defaultZ, keyHandle, pubX32, pubY32, CKID, keyUsage, true);
    }

    /** The software prime256v1 public key of a point. */
    static PublicKey publicKeyOf(byte[] x, byte[] y) {
        // X and Y are read as unsigned big-endian numbers (signum 1), so a first byte of 0x80 or
        // more still gives a positive coordinate.
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("prime256v1");
        ECPublicKeySpec keySpec = new ECPublicKeySpec(
                spec.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)), spec);
        return new BCECPublicKey("EC", keySpec, BouncyCastleProvider.CONFIGURATION);
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        // A null format and encoding is the Key contract for a key that has no encoded form.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
