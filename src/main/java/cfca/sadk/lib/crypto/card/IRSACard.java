package cfca.sadk.lib.crypto.card;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The RSA back end of CardLib, loaded by class name from the card ini: PKCS#1 v1.5 signatures of
 * a DER DigestInfo and PKCS#1 v1.5 encryption.
 */
public interface IRSACard {

    void initLib(Object param) throws CardException;

    void unInitLib(Object param);

    KeyPair generateKeyPair(boolean isExport, int keyBits, int cryptoType, int keyUsage) throws CardException;

    /**
     * digestInfo is the DER DigestInfo from DigestInfoHelper, not a bare hash. Only the PKCS#1
     * type 1 padding is added to it.
     */
    byte[] signByHash(PrivateKey key, byte[] digestInfo) throws CardException;

    boolean verifyByHash(PublicKey key, byte[] digestInfo, byte[] signValue) throws CardException;

    /**
     * sourceData must be at most the modulus length less 11 bytes of PKCS#1 v1.5 padding. For a
     * 2048-bit key that is 245 bytes.
     */
    byte[] encrypt(PublicKey key, byte[] sourceData) throws CardException;

    byte[] decrypt(PrivateKey key, byte[] encryptData) throws CardException;
}
