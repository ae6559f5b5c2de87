/*
 * Adapts an RSAPrivateKey for the dummy RSA card by working out its PKCS#1 encoding at
 * construction. A null or unconvertible key fails there with CardParameterException, so a built
 * instance always holds encoded bytes.
 */
package cfca.sadk.lib.crypto.card.dummy;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

import cfca.sadk.algorithm.util.PKCS8ToPKCS1Util;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;

/** An RSA private key with its PKCS#1 encoding for the native RSA and its modulus length. */
public class DummyRSAPrivateKey extends DummyRSAKey<RSAPrivateKey> implements RSAPrivateKey {

    private static final long serialVersionUID = 1L;

    public DummyRSAPrivateKey(RSAPrivateKey key) throws CardException {
        // encode is static and runs as the super() argument, so the null check comes before
        // DummyRSAKey reads the modulus, which would otherwise throw NullPointerException.
        super(key, encode(key));
    }

    private static byte[] encode(RSAPrivateKey key) throws CardException {
        if (key == null) {
            throw new CardParameterException("missing privateKeyRef");
        }
        try {
            // Any conversion error is wrapped, so callers only ever see CardException types.
            return PKCS8ToPKCS1Util.RSAP8ToP1PriKey(key);
        } catch (Exception e) {
            throw new CardParameterException("invalid privateKeyRef", e);
        }
    }

    @Override
    public BigInteger getPrivateExponent() {
        return key.getPrivateExponent();
    }
}
