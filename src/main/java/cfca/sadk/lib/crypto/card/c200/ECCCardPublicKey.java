/*
 * Wraps a prime256v1 public key either as the public half of a card key or as a software
 * BCECPublicKey with internal false, handle 0 and no CKID. In both cases getEncoded delegates to a
 * held software key, so the X.509 bytes always come from BouncyCastle.
 */
package cfca.sadk.lib.crypto.card.c200;

import java.security.PublicKey;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

/** The public half of a card prime256v1 key, or a software EC public key (internal false). */
public class ECCCardPublicKey extends CardKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private final PublicKey publicKey;

    public ECCCardPublicKey(byte[] defaultZ, long keyHandle, byte[] pubX32, byte[] pubY32, String CKID,
            int keyUsage) {
        super(defaultZ, keyHandle, pubX32, pubY32, CKID, keyUsage, true);
        this.publicKey = ECCCardPrivateKey.publicKeyOf(pubX32, pubY32);
    }

    public ECCCardPublicKey(BCECPublicKey softKey) {
        // X and Y are taken from the affine point here and passed to the private constructor,
        // because a this() call must come first and cannot use locals.
        this(softKey, softKey.getQ().getAffineXCoord().getEncoded(), softKey.getQ().getAffineYCoord().getEncoded());
    }

    private ECCCardPublicKey(BCECPublicKey softKey, byte[] x, byte[] y) {
        // Z is derived from the point, so software keys answer getDefaultZ too.
        super(SM2Params.calcZ(x, y), 0, x, y, null, 0, false);
        this.publicKey = softKey;
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return publicKey.getEncoded();
    }
}
