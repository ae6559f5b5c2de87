/*
 * Adapts an RSAPublicKey for the dummy RSA card, computing its PKCS#1 form once up front; a null
 * or unconvertible key is refused with CardParameterException before any object exists.
 */
package cfca.sadk.lib.crypto.card.dummy;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import cfca.sadk.algorithm.util.PKCS8ToPKCS1Util;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;

/** An RSA public key with its PKCS#1 encoding for the native RSA and its modulus length. */
public class DummyRSAPublicKey extends DummyRSAKey<RSAPublicKey> implements RSAPublicKey {

    private static final long serialVersionUID = 1L;

    public DummyRSAPublicKey(RSAPublicKey key) throws CardException {
        // The static encode runs inside the super() call, so a null key is rejected before the
        // parent constructor calls getModulus on it.
        super(key, encode(key));
    }

    private static byte[] encode(RSAPublicKey key) throws CardException {
        if (key == null) {
            throw new CardParameterException("missing publicKeyRef");
        }
        try {
            // Conversion errors of any type become CardParameterException with the cause kept.
            return PKCS8ToPKCS1Util.RSAP8ToP1PubKey(key);
        } catch (Exception e) {
            throw new CardParameterException("invalid publicKeyRef", e);
        }
    }

    @Override
    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }
}
