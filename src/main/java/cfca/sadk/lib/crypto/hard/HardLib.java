/*
 * Implements the crypto Session on a JCE provider that drives a crypto card. Key pair generation,
 * signing, verification and SM2/RSA encryption run on the provider, while symmetric keys are made
 * in software and other cipher types go to BCSoftLib. The constructor loads the provider by
 * reflection and probes it once with a throwaway SM2 key pair. The probe learns which sign-by-hash
 * algorithm name the provider offers, whether its SM2 signatures come out ASN.1-encoded, and which
 * SM2 ciphertext layout it uses. Those three final fields then steer key re-import, signature
 * reshaping and ciphertext layout conversion in every later call. Stream encrypt and decrypt for
 * SM2 and RSA buffer the whole input and reuse the byte-array methods.
 */
package cfca.sadk.lib.crypto.hard;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.HashEncoderUtil;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.org.bouncycastle.util.io.Streams;
import cfca.sadk.signature.rsa.RSAPackageUtil;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.util.KeyUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Lib methods of Crypto Card.
 * Provide the de/encryption, sign and verify API using Crypto Card
 */
public class HardLib implements Session {

    /**
     * Logger
     */
    static final Logger logger = LoggerFactory.getLogger(HardLib.class);

    /**
     * file buff size
     */
    final int BUFFSIZE = 16384;

    /**
     * encrypt buff size
     */
    final int ENCRYPT_BUFFSIZE = 10240;

    /**
     * SM2SignByHashAlgorithm
     */
    final String signByHash_ALG;

    /**
     * name of Provider
     */

    private String providerName;

    /**
     * Provider
     */
    private Provider provider;

    /**
     * Flag of SM2 Signature format
     */
    final boolean sm2SigningASN1Format;

    /**
     * Flag of SM2 FormatType in Hard Encrypt
     */
    final int sm2EncryptFormatType;

    /**
     * Algorithm of DESede
     */
    final String transformation_cbc_pkcs7_des3 = "DESede/CBC/PKCS7Padding";

    /**
     * Algorithm of SM4
     */
    final String transformation_cbc_pkcs7_sm4 = "SM4/CBC/PKCS7Padding";

    /**
     * Construct with ProviderPath
     *
     * @param providerPath ProviderPath
     * @throws PKIException if an error occurs
     */
    public HardLib(String providerPath) throws PKIException {

        if (logger.isDebugEnabled()) {
            logger.debug("HardLib constructor startup with providerPath=" + providerPath);
        }
        // A null or blank path falls back to a built-in default provider class name, so callers
        // may pass null to get the standard card provider.
        if (providerPath == null || providerPath.trim().length() == 0) {
            providerPath = "com.sansec.jce.provider.SwxaProvider";
        }
        Mechanism mechanism = null;

        // Stays null if probe key generation fails below; both format probes accept a null key
        // pair and then return their defaults.
        KeyPair keypair = null;
        try {
            // The class must have a public no-argument constructor and be a java.security.Provider
            // subclass. Any failure here (class missing, not instantiable, wrong type) aborts
            // construction with an INIT PKIException.
            provider = (Provider) Class.forName(providerPath).newInstance();
            providerName = provider.getName();
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("HardLib constructor warnning in newInstance", e);
            }
            throw new PKIException(PKIException.INIT, PKIException.INIT_DES + " "
                    + providerName, e);
        }


        // The probe key pair must come from the provider just loaded, because signingFormat and
        // encryptFormat below test that provider's own output. A failure is only logged: keypair
        // stays null, which makes signingFormat answer false and, when probing is enabled, leaves
        // encryptFormat on its ASN.1 default.
        try {
            mechanism = new Mechanism("SM2");
            keypair = generateKeyPair(mechanism, 256); // test key pair for probing the provider's formats
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("HardLib constructor warnning in GenerateKeyPair", e);
            }
        }

        // Prefers an "SM2" Signature from the provider and falls back to "SimuSM2". When neither
        // can be created it still stores "SM2", so signByHash and verifyByHash will then fail at
        // Signature.getInstance instead of here.
        String signByHash = findSM2SignByHashAlgorithm("SM2");

        //Try SimuSM2 for Instead
        if (signByHash == null) {
            signByHash = findSM2SignByHashAlgorithm("SimuSM2");
        }
        //SM2
        if (signByHash == null) {
            if (logger.isErrorEnabled()) {
                logger.error("HardLib constructor error in GetSignature without SM2/SimuSM2 for SM2SignByHash ");
            }
            signByHash = "SM2";
        }
        // All three final fields are set after the provider exists, since each probe queries it.
        // They never change afterwards and are read by the sign, verify and SM2 cipher helpers.
        signByHash_ALG = signByHash;

        // sm2SigningASN1Format
        sm2SigningASN1Format = signingFormat(keypair);

        // sm2EncryptFormatType
        sm2EncryptFormatType = encryptFormat(keypair);

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("HardLib constructor finished!");
            buffer.append("\nsignByHash_ALG=").append(signByHash_ALG);
            buffer.append("\nsm2SigningASN1Format=").append(sm2SigningASN1Format);
            buffer.append("\nsm2EncryptFormatType=").append(sm2EncryptFormatType);
            logger.debug(buffer.toString());
        }
    }

    /**
     * find SM2SignByHashAlgorithm in the Provider
     *
     * @param algorithm algorithm name
     * @return the algorithm if the provider supports it, otherwise null
     */
    final String findSM2SignByHashAlgorithm(String algorithm) {

        // Only checks that the provider can create a Signature for the name. Any exception, not
        // just an unknown algorithm, counts as unsupported and yields null; the created instance
        // is discarded.
        try {
            Signature.getInstance(algorithm, provider);
        } catch (Exception e) {
            return null;
        }
        return algorithm;
    }

    /**
     * generate a random symmetric key
     *
     * @param mechanism Mechanism
     * @return the generated Symmetric Key
     * @throws PKIException If an error occurs
     */
    @Override
    public final Key generateKey(Mechanism mechanism) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("GenerateKey>>>>>>Running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            logger.debug(buffer.toString());
        }
        try {
            // Null is rejected up front. This PKIException is caught by the handler below and
            // wrapped once more, so the final message carries the prefix twice.
            if (mechanism == null) {
                throw new PKIException("GenerateKey failure with missing mechanism");
            }
            String type = mechanism.getMechanismType();
            // Keys are produced in software from a fresh SecureRandom; the provider is not used.
            // The result is a plain SecretKeySpec whose algorithm name is the mechanism type.
            SecureRandom random = new SecureRandom();

            Key key = null;
            // Key sizes are SM4 16 bytes (128 bits), DESede 24 bytes (three 8-byte DES keys,
            // parity bits left as drawn) and RC4 16 bytes. The type match is exact and
            // case-sensitive, so "sm4" falls through to the error branch.
            if ("SM4".equals(type)) {
                byte[] keyData = new byte[16];
                random.nextBytes(keyData);
                key = new SecretKeySpec(keyData, type);
            } else if ("DESede".equals(type)) {
                byte[] keyData = new byte[24];
                random.nextBytes(keyData);
                key = new SecretKeySpec(keyData, type);
            }else if ("RC4".equals(type)) {
                byte[] keyData = new byte[16];
                random.nextBytes(keyData);
                key = new SecretKeySpec(keyData, type);
            } else {
                throw new PKIException("GenerateKey failure with invalid keyType="
                        + mechanism.getMechanismType());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("GenerateKey<<<<<<Finished: key=" + SADKDebugger.dump(key));
            }
            return key;
        } catch (PKIException e) {

            if (logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * generate a symmetric key from the given key data
     *
     * @param mechanism Mechanism
     * @param keyData   symmetric key
     * @return the generated Symmetric Key
     * @throws PKIException If an error occurs
     */
    @Override
    public final Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("generateKeyPair>>>>>>Running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n keyData: ").append(SADKDebugger.dump(keyData));
            logger.debug(buffer.toString());
        }
        try {
            // Apart from the null check, building the key from keyData is delegated entirely to
            // KeyUtil.generateKey. Any exception it raises is wrapped in a new PKIException below.
            if (mechanism == null) {
                throw new PKIException("GenerateKey failure with missing mechanism");
            }
            Key key = KeyUtil.generateKey(mechanism, keyData);
            if (logger.isDebugEnabled()) {
                logger.debug("GenerateKey<<<<<<Finished: key=" + SADKDebugger.dump(key));
            }
            return key;
        } catch (PKIException e) {

            if (logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with throwable: " + e.getMessage(), e);
        }
    }


    /**
     * sign byte[] source message with a private key
     *
     * @param mechanism  mechanism
     * @param priKey     PrivateKey
     * @param sourceData source message
     * @return signed data
     * @throws PKIException if an error occurs
     */
    @Override
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign message >>>>>>Running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(priKey));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            logger.debug(buffer.toString());
        }

        try {

            // For an SM2 mechanism, an EC private key is re-imported through the provider's SM2
            // KeyFactory so the provider receives a key of its own class. Keys that are not
            // ECPrivateKey instances, such as RSA keys, pass through unchanged.
            PrivateKey privateKey = SM2HardPrivateKey(mechanism, priKey);

            String mType = mechanism.getMechanismType();

            byte[] signData = null;

            // The mechanism type is used directly as the provider's Signature algorithm name, so
            // mechanism names must match what the provider registers.
            Signature signature = Signature.getInstance(mType, provider);
            signature.initSign(privateKey);
            signature.update(sourceData);

            // The provider may return either raw r||s or a DER sequence. The next step normalises
            // SM2 results to 64 raw bytes, e.g. a 71-byte DER signature becomes 64 bytes. RSA
            // signatures pass through untouched because isSM2Type is false for them.
            signData = signature.sign();
            // conver the format from asn1bytes into raw64bytes
            signData = signedOutFormat(mechanism, signData);

            if (logger.isDebugEnabled()) {
                logger.debug("sign message <<<<<<Finished: signData=" + SADKDebugger.dump(signData));
            }
            return signData;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("sign message <<<<<<Failure", e);
            }
            // Any failure, from key conversion to signing, surfaces as one PKIException. A null
            // mechanism also ends here, since getMechanismType is called on it.
            throw new PKIException("sign message failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("sign message <<<<<<Failure", e);
            }
            throw new PKIException("sign message failure: " + e.getMessage(), e);
        }
    }

    /**
     * sign data from inputStream with a private key
     *
     * @param mechanism    mechanism
     * @param priKey       PrivateKey
     * @param sourceStream source message
     * @return signed data
     * @throws PKIException if an error occurs
     */
    @Override
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(priKey));
            buffer.append("\n sourceStream: ").append(SADKDebugger.dump(sourceStream));
            logger.debug(buffer.toString());
        }


        InputStream sourceData = null;
        try {

            // Same key re-import as the byte-array sign; the Signature is initialised before any
            // stream data is read.
            PrivateKey privateKey = SM2HardPrivateKey(mechanism, priKey);

            String mType = mechanism.getMechanismType();

            byte[] signData = null;

            Signature signature = Signature.getInstance(mType, provider);
            signature.initSign(privateKey);

            // The stream is consumed in 16384-byte chunks and each chunk is fed to the signature.
            // The loop runs until read reports end of stream, so the whole remaining input is
            // signed.
            byte[] buffer = new byte[BUFFSIZE];
            int i = 0;
            // The wrapper is closed in the finally block, and closing a BufferedInputStream also
            // closes the caller's sourceStream.
            sourceData = new BufferedInputStream(sourceStream);
            while ((i = sourceData.read(buffer)) > 0) {
                signature.update(buffer, 0, i);
            }

            signData = signature.sign();
            // conver the format from asn1bytes into raw64bytes
            signData = signedOutFormat(mechanism, signData);

            if (logger.isDebugEnabled()) {
                logger.debug("sign stream <<<<<<Finished: signData=" + SADKDebugger.dump(signData));
            }
            return signData;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("sign stream <<<<<<Failure", e);
            }
            throw new PKIException("sign stream failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("sign stream <<<<<<Failure", e);
            }
            throw new PKIException("sign stream failure: " + e.getMessage(), e);
        } finally {

            // A close failure raises its own PKIException from the finally block. That exception
            // takes the place of the signature being returned or of any exception already in
            // flight.
            if (sourceData != null) {
                try {
                    sourceData.close();
                } catch (Exception e) {

                    logger.error("sign stream failure", e);
                    throw new PKIException("sign stream failure: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * verify the signature
     *
     * @param mechanism  mechanism
     * @param pubKey     PublicKey
     * @param sourceData source message
     * @param signData   signed data
     * @return verify result
     * @throws PKIException if an error occurs
     */
    @Override
    public final boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData,
                                byte[] signData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ").append(SADKDebugger.dump(pubKey));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }

        try {

            // The public key goes through the same SM2 re-import as in signing; other keys are
            // used as given.
            PublicKey publicKey = SM2HardPublicKey(mechanism, pubKey);
            Signature signature = Signature.getInstance(mechanism.getMechanismType(), provider);
            signature.initVerify(publicKey);

            // Callers may supply SM2 signatures in either raw 64-byte or DER form. signedInFormat
            // reshapes them into whichever form the probe found the provider to produce.
            byte[] signedData = signedInFormat(mechanism, signData);

            signature.update(sourceData);
            // A mismatch yields false. Only errors, such as an undecodable signature or an
            // unusable key, become a PKIException.
            boolean verifyResult = signature.verify(signedData);

            if (logger.isDebugEnabled()) {
                logger.debug("verify message <<<<<<Finished: verifyResult=" + verifyResult);
            }

            return verifyResult;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("verify message <<<<<<Failure", e);
            }
            throw new PKIException("verify message failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("verify message <<<<<<Failure", e);
            }
            throw new PKIException("verify message failure: " + e.getMessage(), e);
        }
    }

    /**
     * verify the signature
     *
     * @param mechanism    mechanism
     * @param pubKey       PublicKey
     * @param sourceStream source message
     * @param signData     signed data
     * @return verify result
     * @throws PKIException if an error occurs
     */
    @Override
    public final boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream,
                                byte[] signData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ").append(SADKDebugger.dump(pubKey));
            buffer.append("\n sourceStream: ").append(SADKDebugger.dump(sourceStream));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }

        InputStream sourceData = null;
        try {

            PublicKey publicKey = SM2HardPublicKey(mechanism, pubKey);

            Signature signature = Signature.getInstance(mechanism.getMechanismType(), provider);
            signature.initVerify(publicKey);

            // The signature is reshaped before the stream is read. If reshaping fails,
            // signedInFormat logs it and the original bytes are used as they are.
            byte[] signedData = signedInFormat(mechanism, signData);

            byte[] buffer = new byte[BUFFSIZE];
            int i = 0;
            sourceData = new BufferedInputStream(sourceStream);
            // Same chunked read as stream signing; the caller's stream is closed in the finally
            // block.
            while ((i = sourceData.read(buffer)) > 0) {
                signature.update(buffer, 0, i);
            }

            // The result reflects all bytes read; as in the byte-array verify, a mismatch is false
            // and errors become a PKIException.
            boolean verifyResult = signature.verify(signedData);
            if (logger.isDebugEnabled()) {
                logger.debug("verify stream <<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("verify stream <<<<<<Failure", e);
            }
            throw new PKIException("verify stream failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("verify stream <<<<<<Failure", e);
            }
            throw new PKIException("verify stream failure: " + e.getMessage(), e);
        } finally {
            if (sourceData != null) {
                try {
                    sourceData.close();
                } catch (Exception e) {

                    logger.error("verify stream failure", e);
                    throw new PKIException("verify stream failure: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * encrypt the data with a key or publicKey
     *
     * @param mechanism  mechanism
     * @param key        key/PublicKey
     * @param sourceData source data need to be encrypted
     * @return encrypted data
     * @throws PKIException if an error occurs
     */
    @Override
    public final byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encrypt message >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n Key: ").append(SADKDebugger.dump(key));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            logger.debug(buffer.toString());
        }
        try {

            String mType = mechanism.getMechanismType();

            byte[] encryptData;

            // SM2 goes to the card with the key re-imported, and the result is converted to the
            // configured output layout. A type starting with "RSA" goes to the card as a Cipher
            // transformation. Every other type is encrypted in software by BCSoftLib. A non-public
            // key with an SM2 or RSA mechanism fails the cast and becomes a PKIException.
            if (Mechanisms.isSM2Type(mechanism)) {

                // SM2 PublicKey
                PublicKey hardKey = SM2HardPublicKey(mechanism, (PublicKey) key);

                encryptData = SM2Encrypt(mType, sourceData, hardKey);
            } else if (mechanism.getMechanismType().startsWith("RSA")) {

                encryptData = RSAEncrypt(mType, (PublicKey) key, sourceData);
            } else {
                encryptData = BCSoftLib.INSTANCE().encrypt(mechanism, key, sourceData);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("encrypt message <<<<<<Finished: encryptData="
                        + SADKDebugger.dump(encryptData));
            }
            return encryptData;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("encrypt message params: mechanism=" + mechanism.getMechanismType()
                        + " key=" + SADKDebugger.dump(key) + " sourceData="
                        + SADKDebugger.dump(sourceData));
                logger.error("encrypt message <<<<<<Failure", e);
            }
            throw new PKIException("encrypt message failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("encrypt message params: mechanism=" + mechanism.getMechanismType()
                        + " key=" + SADKDebugger.dump(key) + " sourceData="
                        + SADKDebugger.dump(sourceData));
                logger.error("encrypt message <<<<<<Failure", e);
            }
            throw new PKIException("encrypt message failure: " + e.getMessage(), e);
        }
    }

    /**
     * decrypt the encrypted data
     *
     * @param mechanism   mechanism
     * @param key         key/PrivateKey
     * @param encryptData encrypted data
     * @return decrypted data
     * @throws PKIException if an error occurs
     */
    @Override
    public final byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decrypt message >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n Key: ").append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: ").append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        byte[] decryptData = null;
        try {

            String mType = mechanism.getMechanismType();

            // Same three-way dispatch as encrypt. The SM2 branch converts the private key and
            // detects the ciphertext layout inside SM2Decrypt, while RSA casts the key to
            // PrivateKey here.
            if (Mechanisms.isSM2Type(mechanism)) {
                decryptData = SM2Decrypt(mechanism, encryptData, key);
            } else if (mechanism.getMechanismType().startsWith("RSA")) {
                // The RSA private key is used as given, with no re-import step.
                decryptData = RSADecrypt(mType, (PrivateKey) key, encryptData);
            } else {
                decryptData = BCSoftLib.INSTANCE().decrypt(mechanism, key, encryptData);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("decrypt message <<<<<<Finished: decryptData="
                        + SADKDebugger.dump(decryptData));
            }
            return decryptData;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("decrypt message params: mechanism=" + mechanism.getMechanismType()
                        + " key=" + SADKDebugger.dump(key) + " encryptData="
                        + SADKDebugger.dump(encryptData));
                logger.error("decrypt message <<<<<<Failure", e);
            }
            throw new PKIException("decrypt message failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("decrypt message params: mechanism=" + mechanism.getMechanismType()
                        + " key=" + SADKDebugger.dump(key) + " encryptData="
                        + SADKDebugger.dump(encryptData));
                logger.error("decrypt message <<<<<<Failure", e);
            }
            throw new PKIException("decrypt message failure: " + e.getMessage(), e);
        }
    }

    /**
     * generate the keyPair by mechanism and keyLength
     *
     * @param mechanism Mechanism
     * @param keyLength Key Length
     * @return KeyPair
     * @throws PKIException if an error occurs
     */
    @Override
    public final KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("GenerateKeyPair >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n keyLength: " + keyLength);
            logger.debug(buffer.toString());
        }

        try {

            String mType = mechanism.getMechanismType();

            // Defaults when the mechanism carries no GenKeyAttribute: an exportable key sized by
            // keyLength. A parameter of any other class fails the cast and becomes a PKIException.
            boolean isExport = true;
            int keyNum = 0, keyUsage = 2, kLength;

            Object object = mechanism.getParam();
            if (object != null) {
                GenKeyAttribute attr = (GenKeyAttribute) object;
                isExport = attr.isExport;
                // keyNum is read only for non-exportable keys. keyUsage is always taken from the
                // attribute but matters only in the non-exportable branch.
                if (!isExport) {
                    keyNum = attr.keyNum;
                }
                keyUsage = attr.keyUsage;
            }

            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(mType, provider);

            // For exportable keys the requested length is passed as is, e.g. 256 as the
            // constructor uses for its SM2 probe.
            if (isExport) {
                kLength = keyLength;
            } else {
                // non-exportable key: key index in the upper bits, high bit marks key usage 1
                kLength = keyNum << 16;
                // Worked value: keyNum 3 with keyUsage 1 gives 3 << 16 = 0x00030000, then OR
                // 0x80000000 = 0x80030000, a negative int (-2147287040). With keyUsage 2 it stays
                // 0x00030000 (196608). keyLength is ignored on this path.
                if (1 == keyUsage) {
                    kLength |= 0x80000000;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "GenerateKeyPair ::::::kLength=" + kLength + ",keyNum=" + keyNum + ",keyUsage=" + keyUsage);
            }
            // initialize(int) is the only setup, so no SecureRandom or parameter spec is supplied;
            // the provider reads the encoded int.
            keyPairGen.initialize(kLength);

            KeyPair keypair = keyPairGen.generateKeyPair();

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "GenerateKeyPair <<<<<<Finished: decryptData="
                                + SADKDebugger.dump(keypair));
            }
            return keypair;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("GenerateKeyPair <<<<<<Failure", e);
            }
            throw new PKIException("GenerateKeyPair failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("GenerateKeyPair <<<<<<Failure", e);
            }
            throw new PKIException("GenerateKeyPair failure: " + e.getMessage(), e);
        }
    }

    /**
     * sign the hash data with the privateKey
     *
     * @param mechanism Mechanism
     * @param priKey    PrivateKey
     * @param hashValue Hash Data
     * @return signed data
     * @throws PKIException if an error occurs
     */
    @Override
    public final byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("signByHash >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(priKey));
            buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue));
            logger.debug(buffer.toString());
        }

        try {

            // For RSA mechanisms isSM2Type is false, so privateKey is the same object as priKey,
            // which the RSA branch below uses.
            PrivateKey privateKey = SM2HardPrivateKey(mechanism, priKey);

            byte[] signData = null;

            // For SM2 with SM3, the caller's value must already be the digest. It is fed unchanged
            // to the signByHash_ALG signature chosen in the constructor, and the output is
            // normalised to raw 64 bytes.
            if (Mechanisms.isSM2WithSM3(mechanism)) {

                Signature signature = Signature.getInstance(signByHash_ALG,
                        provider);
                signature.initSign(privateKey);
                signature.update(hashValue);

                signData = signature.sign();
                if (logger.isDebugEnabled()) {
                    logger.debug("signByHash ::::::signedOutFormat>>signData=" + SADKDebugger.dump(signData));
                }
                signData = signedOutFormat(mechanism, signData);
                if (logger.isDebugEnabled()) {
                    logger.debug("signByHash ::::::signedOutFormat<<signData=" + SADKDebugger.dump(signData));
                }
            } else {
                // Every other mechanism is treated as RSA. The hash is wrapped in a DER structure
                // naming the digest algorithm, and PKCS#1 v1.5 encryption of that block with the
                // private key yields an RSA PKCS#1 v1.5 signature. No signedOutFormat step applies
                // here.
                byte[] hashWithAlgorithm = HashEncoderUtil.derEncoder(mechanism.getMechanismType(), hashValue);
                if (logger.isDebugEnabled()) {
                    logger.debug("signByHash ::::::hashWithAlgorithm=" + SADKDebugger.dump(hashWithAlgorithm));
                }

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING", provider);
                cipher.init(Cipher.ENCRYPT_MODE, priKey);
                signData = cipher.doFinal(hashWithAlgorithm);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("signByHash <<<<<<Finished: signData=" + SADKDebugger.dump(signData));
            }
            return signData;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("signByHash <<<<<<Failure", e);
            }
            throw new PKIException("signByHash failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("signByHash <<<<<<Failure", e);
            }
            throw new PKIException("signByHash failure: " + e.getMessage(), e);
        }
    }

    /**
     * verify the signature of the hash data with the publicKey
     *
     * @param mechanism Mechanism
     * @param pubKey    PublicKey
     * @param hashValue hash data of data needed to BE verified
     * @param signData  signed data
     * @return verify result
     * @throws PKIException if an error occurs
     */
    @Override
    public final boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue,
                                      byte[] signData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifyByHash >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ").append(SADKDebugger.dump(pubKey));
            buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }

        try {

            PublicKey publicKey = SM2HardPublicKey(mechanism, pubKey);

            boolean verifyResult;
            // Mirror of signByHash: for SM2 with SM3, the supplied digest is verified with
            // signByHash_ALG after the signature is reshaped to the provider's form.
            if (Mechanisms.isSM2WithSM3(mechanism)) {
                Signature signature = Signature.getInstance(signByHash_ALG,
                        provider);
                signature.initVerify(publicKey);
                signature.update(hashValue);
                if (logger.isDebugEnabled()) {
                    logger.debug("verifyByHash ::::::signedInFormat>>signData=" + SADKDebugger.dump(signData));
                }
                byte[] signedData = signedInFormat(mechanism, signData);
                if (logger.isDebugEnabled()) {
                    logger.debug("verifyByHash ::::::signedInFormat>>signData=" + SADKDebugger.dump(signData));
                }

                verifyResult = signature.verify(signedData);
            } else {
                // RSA path: decrypting the signature with the public key recovers the DER block,
                // which RSAPackageUtil.isRSAHashEqual compares with the locally DER-encoded hash.
                // A doFinal failure is reported as a PKIException, not as false.
                byte[] hashWithAlgorithm = HashEncoderUtil.derEncoder(mechanism, hashValue);
                if (logger.isDebugEnabled()) {
                    logger.debug("verifyByHash ::::::hashWithAlgorithm=" + SADKDebugger.dump(hashWithAlgorithm));
                }
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING", provider);
                cipher.init(Cipher.DECRYPT_MODE, pubKey);
                byte[] decryptHash = cipher.doFinal(signData);
                if (logger.isDebugEnabled()) {
                    logger.debug("verifyByHash ::::::decryptHash=" + SADKDebugger.dump(decryptHash));
                }
                verifyResult = RSAPackageUtil.isRSAHashEqual(decryptHash, hashWithAlgorithm);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("verifyByHash <<<<<<Finished: verifyResult=" + verifyResult);
            }

            return verifyResult;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("verifyByHash <<<<<<Failure", e);
            }
            throw new PKIException("verifyByHash failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("verifyByHash <<<<<<Failure", e);
            }
            throw new PKIException("verifyByHash failure: " + e.getMessage(), e);
        }
    }

    /**
     * encrypt the data from inputStream
     *
     * @param mechanism Mechanism
     * @param key       key/PublicKey
     * @param in        InputStream
     * @param out       OutputStream
     * @throws PKIException If an error occurs
     */
    @Override
    public final void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encrypt stream>>>>>>Running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n in: ").append(SADKDebugger.dump(in));
            buffer.append("\n out: ").append(SADKDebugger.dump(out));
            logger.debug(buffer.toString());
        }
        try {

            // Uses the private isSM2Type, which counts a null mechanism or type as SM2. SM2 and
            // RSA input is handled as one block through encryptOrDecrypt, limited to 4096 bytes.
            // Other types are handed to BCSoftLib's stream method.
            if (isSM2Type(mechanism) || mechanism.getMechanismType().startsWith("RSA")) {

                encryptOrDecrypt(mechanism, key, in, out, true);
            } else {

                BCSoftLib.INSTANCE().encrypt(mechanism, key, in, out);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("encrypt stream<<<<<<Finished");
            }
        } catch (PKIException e) {

            if (logger.isErrorEnabled()) {
                logger.error("encrypt stream<<<<<<Failure", e);
            }
            // PKIExceptions pass through unchanged, including the size-limit and read or write
            // errors from encryptOrDecrypt. Only other throwables are wrapped.
            throw e;
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("encrypt stream<<<<<<Failure", e);
            }
            throw new PKIException("encrypt stream failure: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypt the data from inputStream
     *
     * @param mechanism Mechanism
     * @param key       key/PrivateKey
     * @param in        InputStream
     * @param out       OutputStream
     * @throws PKIException if an error occurs
     */
    @Override
    public final void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decrypt stream >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n in: ").append(SADKDebugger.dump(in));
            buffer.append("\n out: ").append(SADKDebugger.dump(out));
            logger.debug(buffer.toString());
        }
        try {

            // Same routing as stream encryption. For decryption, encryptOrDecrypt allows up to
            // 5120 bytes of ciphertext.
            if (isSM2Type(mechanism) || mechanism.getMechanismType().startsWith("RSA")) {

                encryptOrDecrypt(mechanism, key, in, out, false);
            } else {

                BCSoftLib.INSTANCE().decrypt(mechanism, key, in, out);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("decrypt stream<<<<<<Finished");
            }
        } catch (PKIException e) {

            if (logger.isErrorEnabled()) {
                logger.error("decrypt stream<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("decrypt stream<<<<<<Failure", e);
            }
            throw new PKIException("decrypt stream failure: " + e.getMessage(), e);
        }
    }

    /**
     * get Provider for the jce
     *
     * @return the Provider
     */
    public final Provider getProvider() {
        // Exposes the provider instance loaded in the constructor, so other code can create JCE
        // objects on the same card.
        return provider;
    }

    /**
     * get Provider name for the choice
     *
     * @return the Provider name
     */
    public final String getProviderName() {
        // The name reported by the loaded provider's getName, set only after a successful load.
        return providerName;
    }

    /**
     * SM2 publicKey conversion by Mechanism for HardJCE
     *
     * @param mechanism Mechanism
     * @param pubKey    PublicKey
     * @return Converted PublicKey
     * @throws PKIException if an error occurs
     */
    public final PublicKey SM2HardPublicKey(Mechanism mechanism, PublicKey pubKey)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2HardPublicKey::>>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ").append(SADKDebugger.dump(pubKey));
            logger.debug(buffer.toString());
        }

        PublicKey returnKey = null;

        try {
            // Only SM2 mechanisms with an ECPublicKey from the bundled BouncyCastle interfaces are
            // converted. The key's X.509 SubjectPublicKeyInfo encoding is parsed by the provider's
            // "SM2" KeyFactory. A null key, an RSA key or a key of another class is returned
            // unchanged, and a null mechanism counts as SM2.
            if (pubKey != null && isSM2Type(mechanism) && pubKey instanceof ECPublicKey) {

                logger.debug("SM2HardPublicKey::::::::X509EncodedKeySpec: Running");
                final KeyFactory kf = KeyFactory.getInstance("SM2",
                        provider);

                final X509EncodedKeySpec x509spec = new X509EncodedKeySpec(
                        pubKey.getEncoded());
                returnKey = kf.generatePublic(x509spec);
                logger.debug("SM2HardPublicKey::::::::X509EncodedKeySpec: Finished");
            } else {
                logger.debug(
                        "SM2HardPublicKey::::::::X509EncodedKeySpec: Not ECPublicKey");
                returnKey = pubKey;
            }
            return returnKey;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("SM2HardPublicKey::<<<<<<Failure", e);
            }
            throw new PKIException("SM2HardPublicKey failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("SM2HardPublicKey::<<<<<<Failure", e);
            }
            throw new PKIException("SM2HardPublicKey failure: " + e.getMessage(), e);
        }
    }

    /**
     * SM2 privateKey conversion by Mechanism for HardJCE
     *
     * @param mechanism Mechanism
     * @param privKey   PrivateKey
     * @return Converted PrivateKey
     * @throws PKIException if an error occurs
     */
    public final PrivateKey SM2HardPrivateKey(Mechanism mechanism, PrivateKey privKey)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2HardPrivateKey::>>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n PrivateKey: ").append(SADKDebugger.dump(privKey));
            logger.debug(buffer.toString());
        }

        PrivateKey returnKey = null;

        try {
            // PKCS#8 mirror of SM2HardPublicKey: an ECPrivateKey is exported with getEncoded and
            // re-imported by the provider's SM2 KeyFactory. A key whose encoding cannot be parsed
            // fails here and is wrapped in a PKIException.
            if (privKey != null && isSM2Type(mechanism) && privKey instanceof ECPrivateKey) {
                logger.debug("SM2HardPublicKey::::::::PKCS8EncodedKeySpec: Running");
                final KeyFactory kf = KeyFactory.getInstance("SM2",
                        provider);
                final PKCS8EncodedKeySpec x509spec = new PKCS8EncodedKeySpec(
                        privKey.getEncoded());
                returnKey = kf.generatePrivate(x509spec);
                logger.debug("SM2HardPublicKey::::::::PKCS8EncodedKeySpec: Finished");
            } else {
                logger.debug(
                        "SM2HardPublicKey::::::::PKCS8EncodedKeySpec: Not ECPrivateKey");
                returnKey = privKey;
            }
            return returnKey;
        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("SM2HardPrivateKey::<<<<<<Failure", e);
            }
            throw new PKIException("SM2HardPrivateKey failure: " + e.getMessage(), e);
        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("SM2HardPrivateKey::<<<<<<Failure", e);
            }
            throw new PKIException("SM2HardPrivateKey failure: " + e.getMessage(), e);
        }
    }

    /**
     * RSA Encrypt of HardJCE
     *
     * @param mType      Mechanism .getMechanismType()
     * @param key        PublicKey
     * @param sourceData byte arrays need to be Encrypted
     * @return encryptData
     * @throws Exception if an error occurs
     */
    private final byte[] RSAEncrypt(String mType, PublicKey key, byte[] sourceData) throws Exception {

        // The mechanism type is used verbatim as the Cipher transformation, and the whole input
        // goes through one doFinal with no chunking.
        Cipher cipher = Cipher.getInstance(mType, provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(sourceData);
    }

    /**
     * RSA Decrypts of HardJCE
     *
     * @param mType       Mechanism .getMechanismType()
     * @param key         PrivateKey
     * @param encryptData byte arrays need to be Decrypted
     * @return Decrypted Data
     * @throws Exception if an error occurs
     */
    private final byte[] RSADecrypt(String mType, PrivateKey key, byte[] encryptData)
            throws Exception {

        // Mirror of RSAEncrypt, with the private key in decrypt mode.
        Cipher cipher = Cipher.getInstance(mType, provider);
        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(encryptData);
    }

    /**
     * Judge whether is SM2
     *
     * @param mechanism Mechanism
     * @return Result
     */
    private final boolean isSM2Type(Mechanism mechanism) {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("isSM2Type::>>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            logger.debug(buffer.toString());
        }

        boolean convertFlag = true;

        try {

            // Case-insensitive substring test: "sm2withsm3" upper-cases to "SM2WITHSM3" and
            // matches, while "RSA/ECB/PKCS1Padding" does not. A null mechanism or null type
            // returns true, so callers treat it as SM2.
            if (mechanism != null && mechanism.getMechanismType() != null) {
                convertFlag = mechanism.getMechanismType().toUpperCase()
                        .indexOf("SM2") != -1;
            } else {
                convertFlag = true;

            }
        } finally {

            if (logger.isDebugEnabled()) {
                logger.debug("isSM2Type::<<<<<<Finished: convertFlag=" + convertFlag);
            }
        }

        return convertFlag;
    }

    /**
     * Judge SM2 signature format
     *
     * @param keypair Generated SmKeyPair
     * @return sm2SigningASN1Format Flag
     */
    private final boolean signingFormat(KeyPair keypair) {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("signingFormat::>>>>>>running");
            buffer.append("\n keypair: ").append(SADKDebugger.dump(keypair));
            logger.debug(buffer.toString());
        }

        boolean asnFormat = false;
        // Signs 32 zero bytes with the probe key and judges only by length. A raw r||s signature
        // is exactly 64 bytes, so anything longer is taken as DER-encoded ASN.1. With no probe
        // key, or on any signing error, the answer is false, meaning raw format.
        if (keypair != null) {
            try {
                Signature signature = Signature.getInstance("SM2", provider);
                signature.initSign(keypair.getPrivate());
                signature.update(new byte[32]);
                byte[] signData = signature.sign();
                asnFormat = signData != null && signData.length > 64;

                if (logger.isDebugEnabled()) {
                    logger.debug("signingFormat::::::::Finished: asnFormat=" + asnFormat + ",signData=" + SADKDebugger.dump(signData));
                }
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("signingFormat::<<<<<<Failure: asnFormat limited for False", e);
                }
                asnFormat = false;
            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("signingFormat::<<<<<<Failure: asnFormat limited for False", e);
                }
                asnFormat = false;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("signingFormat::<<<<<<Finished: asnFormat=" + asnFormat);
        }

        return asnFormat;
    }

    /**
     * Judge SM2 Encrypt format
     *
     * @param keypair Generated SmKeyPair
     * @return sm2FormatType
     */
    private final int encryptFormat(KeyPair keypair) {

        // Starting value, kept whenever probing is enabled but cannot decide: the ASN.1 C1C3C2
        // layout.
        int sm2FormatType = ASN1SM2Cipher.C1_C3_C2_WITH_ASN1;
        // With checking switched on in CompatibleConfig, the layout is learned by a round trip on
        // the card. With it off, the configured SM2HardLibOriginEncryptOutFormat is returned as
        // is.
        if (CompatibleConfig.SM2CheckHardLibOriginEncryptOutFormat) {
            if (keypair != null) {
                // A fixed 32-byte plaintext; its known length makes the overhead check below
                // possible and lets each decrypt result be compared byte for byte.
                byte[] sourceData = new byte[32];
                for (int i = 0; i < sourceData.length; i++) {
                    sourceData[i] = 0x08;
                }
                try {
                    Cipher cipher = Cipher.getInstance("SM2", provider);
                    cipher.init(Cipher.ENCRYPT_MODE, keypair.getPublic());

                    byte[] encryptData = cipher.doFinal(sourceData);

                    // First choice: if the output parses as ASN.1 and decrypts back to the source
                    // when read that way, the provider produces ASN.1 C1C3C2.
                    if (ASN1SM2Cipher.isASN1EncryptType(encryptData) &&
                            this.trySM2Decrypt(cipher, encryptData, sourceData, keypair, ASN1SM2Cipher.C1_C3_C2_WITH_ASN1)) {
                        sm2FormatType = ASN1SM2Cipher.C1_C3_C2_WITH_ASN1;

                        logger.info("encryptFormat::::::::Tried Finished: C1_C3_C2_WITH_ASN1");

                    } else if (encryptData.length - sourceData.length == 96) { // raw format without 0x04
                        // Worked value: a raw ciphertext of the 32-byte probe is 128 bytes, so 128
                        // - 32 = 96. Both raw orders have that length, so each is tried by
                        // decrypting: C1C2C3 first, then C1C3C2. If neither round trip succeeds,
                        // C1C2C3 is assumed and the ciphertext is logged.
                        if (this.trySM2Decrypt(cipher, encryptData, sourceData, keypair, ASN1SM2Cipher.C1_C2_C3_WITHOUT_0x04)) {
                            sm2FormatType = ASN1SM2Cipher.C1_C2_C3_WITHOUT_0x04;

                            logger.info("encryptFormat::::::::Tried Finished: C1_C2_C3_WITHOUT_0x04");

                        } else if (this.trySM2Decrypt(cipher, encryptData, sourceData, keypair, ASN1SM2Cipher.C1_C3_C2_WITHOUT_0x04)) {
                            sm2FormatType = ASN1SM2Cipher.C1_C3_C2_WITHOUT_0x04;


                            logger.info("encryptFormat::::::::Tried Finished: C1_C3_C2_WITHOUT_0x04");

                        } else {
                            sm2FormatType = ASN1SM2Cipher.C1_C2_C3_WITHOUT_0x04;

                            logger.warn("encryptFormat::::::::Others Finished: C1_C2_C3_WITHOUT_0x04: " + Hex.toHexString(encryptData));
                        }
                    } else {
                        // The output was neither ASN.1 that decrypts back nor 96 bytes longer than
                        // the input, so the ASN.1 default is kept and the bytes are logged in hex.
                        sm2FormatType = ASN1SM2Cipher.C1_C3_C2_WITH_ASN1;

                        logger.warn("encryptFormat::::::::Others Finished: C1_C3_C2_WITH_ASN1: " + Hex.toHexString(encryptData));
                    }

                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("encryptFormat::<<<<<<Failure: asnFormat limited for False", e);
                    }
                    // Any exception during the probe, including from Cipher.getInstance or the
                    // encryption itself, leaves the ASN.1 default.
                    sm2FormatType = ASN1SM2Cipher.C1_C3_C2_WITH_ASN1;
                } catch (Throwable e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("encryptFormat::<<<<<<Failure: asnFormat limited for False", e);
                    }
                    sm2FormatType = ASN1SM2Cipher.C1_C3_C2_WITH_ASN1;
                }
            }
            // A disagreement with the configured value is only reported; the probed value is what
            // gets returned and used.
            if (sm2FormatType != CompatibleConfig.SM2HardLibOriginEncryptOutFormat) {
                if (logger.isWarnEnabled()) {
                    logger.warn("encryptFormat:: the config type is " + CompatibleConfig.SM2HardLibOriginEncryptOutFormat + ", but the real Type is " + sm2FormatType);
                }
            }
            logger.info("encryptFormat::<<<<<<Finished: sm2FormatType=" + sm2FormatType);
        } else {
            sm2FormatType = CompatibleConfig.SM2HardLibOriginEncryptOutFormat;
            logger.info("encryptFormat::<<<<<<Finished: CompatibleConfig.SM2HardLibOriginEncryptOutFormat=" + sm2FormatType);
        }

        return sm2FormatType;
    }

    private final byte[] signedOutFormat(Mechanism mechanism, byte[] signData) {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("signedOutFormat::>>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }

        // Only SM2 signatures whose length is not 64 are converted: they are parsed as an ASN.1
        // SM2 signature and reduced to r and s as 64 raw bytes. A 64-byte value is taken as raw
        // already and RSA results are returned as is. A parse failure is not caught here, so it
        // reaches the calling sign method as a PKIException.
        if (signData != null && isSM2Type(mechanism) && signData.length != 64) {
            signData = new ASN1SM2Signature(signData).getRSRaw64Bytes();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("signedOutFormat::<<<<<<Finished: signData=" + SADKDebugger.dump(signData));
        }
        return signData;
    }

    /**
     * Set Signed Value Format
     *
     * @param mechanism Mechanism
     * @param signData  Signed Value
     * @return Converted signed Value
     */
    private byte[] signedInFormat(Mechanism mechanism, byte[] signData) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("signedInFormat::>>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());

        }

        // Adapts the caller's SM2 signature to the form recorded in sm2SigningASN1Format. A
        // 64-byte raw value is DER-encoded for an ASN.1 provider, and a value of any other length
        // is reduced to raw for a raw provider. Input already in the right form is left alone.
        if (signData != null && isSM2Type(mechanism)) {
            try {
                if (sm2SigningASN1Format) {
                    if (signData.length == 64) {
                        signData = new ASN1SM2Signature(signData).getEncoded();
                    }
                } else {

                    if (signData.length != 64) {
                        signData = new ASN1SM2Signature(signData).getRSRaw64Bytes();
                    }
                }
            } catch (Exception e) {
                // Conversion errors are logged and swallowed, so the untouched bytes reach the
                // provider's verify, which then decides the result.
                if (logger.isErrorEnabled()) {
                    logger.error("signedInFormat::<<<<<<Failure: skip setting", e);
                }

            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("signedInFormat::<<<<<<Failure: skip setting", e);
                }

            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("signedInFormat::<<<<<<Finished: signData=" + SADKDebugger.dump(signData));

        }
        return signData;
    }

    /**
     * Format SM2 Encrypted Data
     *
     * @param encryptedData     Encrypted Data
     * @param sm2HardEncryptedType //DEFAULT_C1_C3_C2_WITHOUT_0X04 DEFAULT_C1_C2_C3_WITHOUT_0X04
     *                          DEFAULT_C1_C3_C2_WITH_ASN1
     * @return Formatted Data
     */
    private final byte[] sm2EncryptOutFormat(byte[] encryptedData, int sm2HardEncryptedType) {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2EncryptOutFormat::>>>>>>running");
            buffer.append("\n encryptedData: ").append(SADKDebugger.dump(encryptedData));
            buffer.append("\n sourceLength: " + sm2HardEncryptedType);
            logger.debug(buffer.toString());

        }

        // The target layout comes from CompatibleConfig.SM2OutputFormatEncryptedBytes and is read
        // on each call rather than cached.
        int sm2EncryptedOutType = CompatibleConfig.SM2OutputFormatEncryptedBytes;

        if (logger.isDebugEnabled()) {
            logger.debug("sm2EncryptOutFormat::::::::Finished:  ChangedFrom>> sm2EncryptedType=" + sm2HardEncryptedType + " to sm2EncryptedType=" + sm2EncryptedOutType);
        }

        // Nothing is done when the card already produces the target layout. Otherwise the bytes
        // are parsed in the card's layout and re-serialised. If that fails, the card's original
        // bytes are returned, still in the card's layout.
        if (sm2HardEncryptedType != sm2EncryptedOutType) {

            try {
                ASN1SM2Cipher out = new ASN1SM2Cipher(encryptedData, sm2HardEncryptedType);
                encryptedData = out.getEncryptedBytes(sm2EncryptedOutType);
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("sm2EncryptOutFormat::<<<<<<Failure: skip setting encryptedData=" + SADKDebugger.dump(encryptedData), e);
                }

            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("sm2EncryptOutFormat::<<<<<<Failure: skip setting encryptedData=" + SADKDebugger.dump(encryptedData), e);
                }

            }
        }
        return encryptedData;
    }

    /**
     * set decryptData format
     *
     * @param encryptData      Encrypted Data
     * @param sm2EncryptedType //DEFAULT_C1_C3_C2_WITHOUT_0X04 DEFAULT_C1_C2_C3_WITHOUT_0X04
     *                         DEFAULT_C1_C3_C2_WITH_ASN1
     * @return Formatted Data
     */
    private final byte[] sm2DecryptInFormat(byte[] encryptData, int sm2EncryptedType) {

        if (logger.isDebugEnabled()) {
            logger.debug("sm2DecryptInFormat::::::::Finished:  ChangedFrom>> sm2EncryptedType=" + sm2EncryptedType + " to sm2EncryptedType=" + sm2EncryptFormatType);
        }

        // Reverse direction: ciphertext in the layout detected by SM2Decrypt is re-serialised into
        // the card's layout, sm2EncryptFormatType. Equal layouts skip the work. A parse failure
        // returns the input unchanged, so the card's decrypt reports the error.
        if (sm2EncryptedType != sm2EncryptFormatType) {
            try {
                ASN1SM2Cipher asn1EncryptedData = new ASN1SM2Cipher(encryptData, sm2EncryptedType);
                encryptData = asn1EncryptedData.getEncryptedBytes(sm2EncryptFormatType);
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("sm2DecryptInFormat::<<<<<<Failure: skip setting encryptData=" + SADKDebugger.dump(encryptData), e);
                }

            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("sm2DecryptInFormat::<<<<<<Failure: skip setting encryptData=" + SADKDebugger.dump(encryptData), e);
                }
            }
        }
        return encryptData;
    }

    /**
     * SM2Encrypt of HardJCE
     *
     * @param mType      Mechanism .getMechanismType()
     * @param sourceData byte arrays need to be Encrypted
     * @param key        PublicKey
     * @return encryptData
     * @throws PKIException, Exception
     */
    private final byte[] SM2Encrypt(String mType, byte[] sourceData, PublicKey key)
            throws PKIException, Exception {

        // The card encrypts in its own layout first, and only then is the result reshaped, with
        // the layout recorded by the constructor probe as the source format.
        Cipher cipher = Cipher.getInstance(mType, provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] encryptData = cipher.doFinal(sourceData);
        encryptData = sm2EncryptOutFormat(encryptData, sm2EncryptFormatType);
        return encryptData;
    }

    /**
     * SM2Decrypt of HardJCE
     *
     * @param encryptData Source Encrypted Data
     * @param key         PrivateKey
     * @return Decrypted Data
     * @throws PKIException, Exception
     */
    private final byte[] SM2Decrypt(Mechanism mechanism, byte[] encryptData, Key key)
            throws PKIException, Exception {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2Decrypt::>>>>>>running");
            buffer.append("\n encryptData: ").append(SADKDebugger.dump(encryptData));
            buffer.append("\n Key: ").append(SADKDebugger.dump(key));
            logger.debug(buffer.toString());
        }

        // Input shorter than 96 bytes, or null, is rejected before the card is used. 96 is the
        // raw-layout overhead that encryptFormat's probe checks for.
        if (encryptData != null && encryptData.length >= 96) {

            PrivateKey hardKey = SM2HardPrivateKey(mechanism, (PrivateKey) key);

            Cipher cipher = Cipher.getInstance(mechanism.getMechanismType(), provider);
            cipher.init(Cipher.DECRYPT_MODE, hardKey);

            byte[] decryptBytes = null;

            // An input that parses as ASN.1 is read as C1C3C2 inside ASN.1. Anything else is raw
            // and ambiguous between the two orders, so C1C3C2 is tried first and C1C2C3 only if
            // that attempt throws.
            if (ASN1SM2Cipher.isASN1EncryptType(encryptData)) {
                // ASN1 format
                logger.debug("SM2Decrypt::::::::ASN1(C1C3C2): Running");
                // The ASN.1 input is first converted to the card's layout, so the card is handed
                // ciphertext in the layout it was found to produce.
                byte[] cardEncryptData = this.sm2DecryptInFormat(encryptData, ASN1SM2Cipher.C1_C3_C2_WITH_ASN1);
                decryptBytes = cipher.doFinal(cardEncryptData);
                logger.debug("SM2Decrypt::::::::ASN1(C1C3C2): Finished");
            } else {
                byte[] cardEncryptData;
                try {
                    // raw C1C3C2 without 0x04
                    logger.debug(
                            "SM2Decrypt:::::::: RAW(C1C3C2): Running");
                    cardEncryptData = this.sm2DecryptInFormat(encryptData, ASN1SM2Cipher.C1_C3_C2_WITHOUT_0x04);
                    decryptBytes = cipher.doFinal(cardEncryptData);
                    logger.debug(
                            "SM2Decrypt:::::::: RAW(C1C3C2): Finished");
                } catch (Exception e) {
                    // raw C1C2C3 without 0x04
                    logger.debug(
                            "SM2Decrypt:::::::: RAW(C1C2C3): Running");
                    // The cipher is initialised again before the second attempt, so it does not
                    // depend on the state the failed doFinal left. An exception from this attempt
                    // is not caught here and reaches decrypt as a PKIException.
                    cipher.init(Cipher.DECRYPT_MODE, hardKey);
                    cardEncryptData = this.sm2DecryptInFormat(encryptData, ASN1SM2Cipher.C1_C2_C3_WITHOUT_0x04);
                    decryptBytes = cipher.doFinal(cardEncryptData);
                    logger.debug(
                            "SM2Decrypt:::::::: RAW(C1C2C3): Finished");
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("SM2Decrypt::<<<<<<Finished: decryptBytes=" + SADKDebugger.dump(decryptBytes));

            }
            return decryptBytes;
        } else {
            throw new PKIException("SM2Decrypt Failure with encryptData shortage");
        }
    }

    /**
     * Checks whether the provider decrypts the test data correctly when read in the given SM2 format
     */
    final boolean trySM2Decrypt(Cipher cipher, byte[] encryptData, byte[] sourceData, KeyPair keypair, int trySM2Format) {
        boolean passed = false;
        logger.info("encryptFormat::::::::Tried trySM2DecryptFormatType=" + trySM2Format);
        try {
            // Parsing with the candidate layout and serialising back to the same layout checks
            // that the bytes are well-formed for it. A layout that cannot be parsed throws and
            // counts as a failure.
            ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, trySM2Format);

            // The shared cipher is switched to decrypt mode on every try, which lets encryptFormat
            // call this several times in a row with the same Cipher object.
            cipher.init(Cipher.DECRYPT_MODE, keypair.getPrivate());
            byte[] decryptData = cipher.doFinal(asn1.getEncryptedBytes(trySM2Format));

            if (logger.isDebugEnabled()) {
                logger.debug("encryptFormat::::::::Tried  sourceData=" + Hex.toHexString(sourceData));
                logger.debug("encryptFormat::::::::Tried decryptData=" + Hex.toHexString(decryptData));
            }
            // Success means the plaintext comes back byte for byte. Every exception or Error is
            // logged and reported as false, never thrown.
            passed = Arrays.equals(sourceData, decryptData);

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("trySM2Decrypt::<<<<<<Failure  trySM2DecryptFormatType=" + trySM2Format, e);
            }
            passed = false;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("trySM2Decrypt::<<<<<<Failure  trySM2DecryptFormatType=" + trySM2Format, e);
            }
            passed = false;
        }
        return passed;
    }

    /**
     * @param mechanism mechanism
     * @param key       key
     * @param in        InputStream
     * @param out       OutputStream
     * @param isEncrypt true to encrypt, false to decrypt
     * @throws PKIException       if an error occurs
     */
    private final void encryptOrDecrypt(Mechanism mechanism, Key key, InputStream in,
                                        OutputStream out, boolean isEncrypt) throws PKIException {


        // data source
        byte[] buffer, data;
        int rLength;
        try {
            // only support plain data up to 4096 bytes, and its cipher data up to 5120 bytes
            buffer = new byte[ENCRYPT_BUFFSIZE];
            // Streams.readFully fills up to 10240 bytes, stops at end of stream and returns the
            // count read. A longer stream simply fills the buffer and is then rejected by the size
            // check.
            rLength = Streams.readFully(in, buffer);
        } catch (Exception e) {
            throw new PKIException("encrypt stream failure: file read error", e);
        }

        // Worked limits: encrypting allows 10240 - 6144 = 4096 bytes, decrypting 10240 - 5120 =
        // 5120. A 5000-byte plaintext is refused while a 5000-byte ciphertext passes. An input of
        // exactly 4096 bytes, or an empty stream, goes through.
        int limit = isEncrypt ? ENCRYPT_BUFFSIZE - 6144 : ENCRYPT_BUFFSIZE - 5120;
        if (rLength > limit) {
            throw new PKIException(
                    "encrypt stream failure: message more than " + limit);
        }

        // A trimmed copy of exactly rLength bytes, so the byte-array encrypt or decrypt sees no
        // trailing buffer zeros. Dispatch then repeats through this.encrypt or this.decrypt, which
        // choose SM2 or RSA again.
        data = new byte[rLength];
        byte[] resultData = null;

        System.arraycopy(buffer, 0, data, 0, data.length);

        if (isEncrypt) {
            resultData = this.encrypt(mechanism, key, data);
        } else {
            resultData = this.decrypt(mechanism, key, data);
        }

        // The whole result is written in one call; neither out nor in is flushed or closed here.
        try {
            // Write result into OutputStream
            out.write(resultData, 0, resultData.length);
        } catch (Exception e) {
            throw new PKIException("encrypt stream failure: file write error", e);
        }
    }

    /**
     * Not Support Operation
     */
    @Override
    public PublicKey exportEncPublicKey() throws Exception {
        throw new PKIException("exportEncPublicKey failure: not support HardLib!");
    }

    /**
     * Not Support Operation
     */
    @Override
    public boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws Exception {
        throw new PKIException("importSM2KeyPair failure: not support HardLib!");
    }
}
