package cfca.sadk.lib.crypto.card;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/** The ECC (prime256v1) back end of CardLib, loaded by class name from the card ini. */
public interface IECCCard {

    void initLib(Object param) throws CardException;

    /**
     * Declares no checked exception, so a failed release cannot be reported through this call.
     */
    void unInitLib(Object param);

    KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CardException;

    /**
     * Signs a hash the caller computed.
     */
    byte[] signByHash(PrivateKey key, byte[] hashValue) throws CardException;

    boolean verifyByHash(PublicKey key, byte[] hashValue, byte[] signData) throws CardException;

    byte[] encrypt(PublicKey key, byte[] sourceData) throws CardException;

    byte[] decrypt(PrivateKey key, byte[] encryptData) throws CardException;
}
