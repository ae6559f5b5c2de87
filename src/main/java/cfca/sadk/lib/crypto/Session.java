/*
 * Lists the operations a caller of JCrypto.openSession can run on a device; the same call works
 * whichever device was initialized.
 */
package cfca.sadk.lib.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

/**
 * The device-neutral crypto API: key generation, sign and verify of data, streams or hashes,
 * encrypt and decrypt of data or streams, provider access and card encryption key export and
 * import. The Mechanism selects the algorithm.
 */
public interface Session {

    KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    Key generateKey(Mechanism mechanism) throws PKIException;

    Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException;

    /**
     * Hashes sourceData inside the session and signs the result; signByHash skips the hashing and
     * signs a value the caller already computed.
     */
    byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException;

    byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException;

    byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData)
            throws PKIException;

    boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData)
            throws PKIException;

    byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

    byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException;

    /**
     * The stream forms write their result to out instead of returning it.
     */
    void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException;

    void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException;

    Provider getProvider();

    String getProviderName();

    /**
     * The BCSoftLib session throws a PKIException for this and for importSM2KeyPair.
     */
    PublicKey exportEncPublicKey() throws Exception;

    boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws Exception;
}
