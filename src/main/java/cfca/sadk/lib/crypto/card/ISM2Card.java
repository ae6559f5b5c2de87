package cfca.sadk.lib.crypto.card;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The pluggable SM2 back end of CardLib, loaded by class name from the card ini. It works on
 * 32-byte SM3 hashes, 64-byte raw r||s signatures and raw C1C3C2 ciphertext without the 0x04
 * byte.
 */
public interface ISM2Card {

    void initLib(Object param) throws CardException;

    void unInitLib(Object param);

    long loginSM2Card(String password) throws CardException;

    KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CardException;

    /**
     * sm3Hash is SM3(Z || data), as built by DigestInfoHelper.hashSM3Digest, not a hash of the
     * data alone.
     */
    byte[] signByHash(PrivateKey key, byte[] sm3Hash) throws CardException;

    boolean verifyByHash(PublicKey key, byte[] sm3Hash, byte[] signValue) throws CardException;

    byte[] encrypt(PublicKey key, byte[] sourceData) throws CardException;

    /**
     * encryptData is C1C3C2 without the leading 0x04 of the point C1.
     */
    byte[] decrypt(PrivateKey key, byte[] encryptData) throws CardException;

    PublicKey expoertEncPublicKey() throws CardException;

    boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws CardException;
}
