/*
 * Routes Session operations either to hardware-card implementations or to a software library. SM2,
 * ECC and RSA key-pair generation, signing and verification, plus SM2 and RSA encryption, go to
 * three card objects; symmetric keys, symmetric ciphers and the Provider come from the JNI soft
 * library. The constructor builds the three cards by reflection from class names in a card
 * configuration file and initialises them, and unloadLib releases them, so each construction
 * should be paired with one unloadLib call. Each operation picks its path from the Mechanism. On
 * the SM2 path, private checkers require a 32-byte SM3 hash, a 64-byte raw R||S signature, and a
 * card ciphertext exactly 96 bytes longer than its plaintext.
 */
package cfca.sadk.lib.crypto.card;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.HashEncoderUtil;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.io.DigestInputStream;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.org.bouncycastle.util.io.Streams;
import cfca.sadk.system.CompatibleAlgorithm;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.util.HashUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Every field is final and set once in the constructor, so an instance's card selection cannot
 * change afterwards; to switch card implementations a new CardLib has to be built and the old one
 * unloaded.
 */
public class CardLib implements Session {

    static final Logger logger = LoggerFactory.getLogger(CardLib.class);
    
    final int BUFFSIZE = 16384;
    
    //SM2 card
    final ISM2Card sm2Card;
    
    //RSA card
    final IRSACard rsaCard;
    
    //ECC card
    final IECCCard eccCard;
    
    //soft lib used for key generation and symmetric operations
    final cfca.sadk.lib.crypto.Session softLib;
    
    //init parameters: may be null, otherwise CardLibParams
    final CardLibParams cardParams;
    
    /**
     * Accepts null, a String or a CardLibParams as param; any other type throws PKIException
     * before any card class is loaded. Cards are then created in the fixed order SM2, ECC, RSA,
     * and the first failure aborts construction with a PKIException.
     */
    public CardLib(Object param) throws PKIException {
        
        // Dump strings are built only when debug logging is on, a pattern repeated in every
        // method, so the hex dumps of keys and data cost nothing otherwise.
        if(logger.isDebugEnabled()) {
            logger.debug("CardLib constructor startup with param="+param);
        }
        
        // Needed by generateKey, the symmetric encrypt/decrypt paths and the provider getters; it
        // is fetched before the parameter checks, so it is obtained even when the constructor then
        // throws.
        this.softLib = JNISoftLib.INSTANCE();
    
        //convert String and null to CardLibParams
        if(param == null) {
            // A null param is handled like a null path String, so a CardLibParams is still built
            // instead of the constructor failing.
            this.cardParams = new CardLibParams((String)null);
        } else if(param instanceof String) {
            this.cardParams = new CardLibParams((String)param);
        } else if(param instanceof CardLibParams){
            this.cardParams = (CardLibParams) param;
        } else {
            // For example, passing an Integer ends here with a message naming java.lang.Integer,
            // and no card is touched.
            throw new PKIException("CardLib constructor failure with invalid param: "+param.getClass().getName());
        }
        
        //load card.ini
        String cardIniPath = this.cardParams.getCardIniPath();
        // The configuration supplies the implementation class names used below and, for SM2 only,
        // fallback initialisation parameters.
        CardConf ini = new CardConf(cardIniPath);
        
        //load sm2
        
        //cardBrandInitParams
        Object sm2InitParams = this.cardParams.getSm2CardInitParams();
        // Explicit SM2 init params from CardLibParams take precedence; the SM2 entry of the
        // configuration file is used only when they are null.
        if(sm2InitParams == null) {
            sm2InitParams = ini.getSM2CardInfo();
        }
        
        ISM2Card sm2Card = null;
        try {
            // The named class must implement ISM2Card and have an accessible no-argument
            // constructor, since Class.newInstance is used; a wrong name or type ends up in the
            // catch blocks below.
            sm2Card = (ISM2Card) Class.forName(ini.sm2cardImplClass).newInstance();
            sm2Card.initLib(sm2InitParams);
            if(logger.isDebugEnabled()) {
                logger.debug("CardLib constructor startup with sm2Card="+sm2Card);
            }
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("CardLib constructor sm2Card failure with "+ini.sm2cardImplClass, e);
            }
            throw new PKIException("CardLib constructor sm2Card failure with "+ini.sm2cardImplClass, e);
        } catch (Throwable e) {
            // The separate Throwable catch also turns Errors, such as a missing dependency or
            // native-link error raised while loading the card class, into PKIException, so callers
            // only ever see that type from construction.
            if(logger.isErrorEnabled()) {
                logger.error("CardLib constructor sm2Card failure with "+ini.sm2cardImplClass, e);
            }
            throw new PKIException("CardLib constructor sm2Card failure with "+ini.sm2cardImplClass, e);
        }
        // The local variable lets the final field be written exactly once, after the try/catch has
        // either succeeded or thrown.
        this.sm2Card = sm2Card;
        
        //load ECC
        IECCCard eccCard = null;
        try {
            eccCard = (IECCCard) Class.forName(ini.ecccardImplClass).newInstance();
            // The ECC card is initialised with the same SM2 parameter value, including the
            // configuration fallback, not with parameters of its own.
            eccCard.initLib(sm2InitParams);
            if(logger.isDebugEnabled()) {
                logger.debug("CardLib constructor startup with eccCard="+eccCard);
            }
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("CardLib constructor eccCard failure with "+ini.ecccardImplClass, e);
            }
            throw new PKIException("CardLib constructor eccCard failure with "+ini.ecccardImplClass, e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("CardLib constructor eccCard failure with "+ini.ecccardImplClass, e);
            }
            throw new PKIException("CardLib constructor eccCard failure with "+ini.ecccardImplClass, e);
        }
        this.eccCard = eccCard;
        
        //load rsa
        Object rsaInitParams = this.cardParams.getRsaCardInitParams();
        IRSACard rsaCard = null;
        try {
            rsaCard = (IRSACard) Class.forName(ini.rsacardImplClass).newInstance();
            // Unlike SM2, the RSA params get no fallback from the configuration file, so a null
            // value from CardLibParams reaches initLib as null.
            rsaCard.initLib(rsaInitParams);
            if(logger.isDebugEnabled()) {
                logger.debug("CardLib constructor startup with rsaCard="+rsaCard);
            }
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("CardLib constructor rsaCard failure with "+ini.rsacardImplClass, e);
            }
            throw new PKIException("CardLib constructor rsaCard failure with "+ini.rsacardImplClass, e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("CardLib constructor rsaCard failure with "+ini.rsacardImplClass, e);
            }
            throw new PKIException("CardLib constructor rsaCard failure with "+ini.rsacardImplClass, e);
        }
        this.rsaCard = rsaCard;
    }

    

    /**
     * <p>
     * release the lib resource
     * </p>
     */
    public final synchronized void unloadLib() {

        // Each card is released in its own try block and Exceptions are only logged, so a failure
        // on the SM2 card does not stop the ECC and RSA cards from being released, and no checked
        // exception leaves this method.
        if (this.sm2Card != null) {
            try {
                Object param = null;
                if (this.cardParams != null) {
                    // The value is read again from cardParams rather than reusing what initLib
                    // received, so it can be null even when the SM2 card was initialised with the
                    // configuration fallback.
                    param = this.cardParams.getSm2CardInitParams();
                }
                this.sm2Card.unInitLib(param);
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("CardLib unloadSM2Lib failure", e);
                }
            }
        }

        if (this.eccCard != null) {
            try {
                Object param = null;
                if (this.cardParams != null) {
                    // As in the constructor, the ECC card is handed the SM2 parameter value.
                    param = this.cardParams.getSm2CardInitParams();
                }
                this.eccCard.unInitLib(param);
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("CardLib unloadECCLib failure", e);
                }
            }
        }

        if (this.rsaCard != null) {
            try {
                Object param = null;
                if (this.cardParams != null) {
                    param = this.cardParams.getRsaCardInitParams();
                }
                this.rsaCard.unInitLib(param);
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("CardLib unloadRSALib failure", e);
                }
            }
        }
    }
    
    
    /**
     * <p>
     * generate the symmetric secret key with the soft lib
     * </p>
     *
     * @param mechanism    the generate mechanism
     * @return             the symmetric secret key
     */
    public final Key generateKey(Mechanism mechanism)  throws PKIException {
        // No card is involved: symmetric keys come entirely from the soft library.
        return this.softLib.generateKey(mechanism);
    }
    
    

    /**
     * <p>
     * generate the symmetric secret key with the soft lib
     *</p>
     *@param mechanism the generate mechanism
     *@param keyData the key data passed to the soft lib
     *@return the symmetric secret Key
     */
    public final Key generateKey(Mechanism mechanism, byte[] keyData)  throws PKIException {
        // keyData is forwarded unchanged; how it becomes a key is up to the soft library.
        return this.softLib.generateKey(mechanism, keyData);
    }

    
    /**
     * <p>
     * generate the key pair
     * </p>
     * 
     * @param mechanism   the generate mechanism(RSA, SM2 or ECC)
     * @param keyLength   the key length
     * @return            the key pair
     */
    public final KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        // keyLength is logged here but only the RSA branch below passes it on; SM2 and ECC card
        // generation ignore it.
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("GenerateKeyPair >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n keyLength: " + keyLength);
            logger.debug(buffer.toString());
        }

        // Stays null only if a branch throws; every branch that returns normally assigns it.
        KeyPair keypair = null;
        // Defaults used when the mechanism carries no GenKeyAttribute: exportable key, index -1
        // and usage 0, all handed to the card as they are.
        boolean isExport = true;
        int keyIndex = -1;
        int keyUsage = 0;

        Object param = mechanism.getParam();

        //otherwise the defaults above apply
        if (param instanceof GenKeyAttribute) {
            // Any other param object, or null, leaves the defaults in place, since instanceof is
            // false for null.
            GenKeyAttribute attr = (GenKeyAttribute) param;
            isExport = attr.isExport;
            keyIndex = attr.keyNum;
            keyUsage = attr.keyUsage;
        }

        try {
            // The type tests run in the order SM2, ECC, RSA, and each is a case-insensitive
            // substring match on the mechanism type, so a type containing both SM2 and RSA would
            // go to the SM2 card.
            if(isSM2Type(mechanism)) {
                //SM2
                keypair = this.sm2Card.generateKeyPair(isExport, keyIndex, keyUsage);
            } else if(isECCType(mechanism)){
                //ECC
                String curveName = mechanism.getCurveName();
                // Only the named curve prime256v1 is accepted for ECC; any other name, or a null
                // curve name, is refused before the card is called.
                if(!"prime256v1".equals(curveName)) {
                    // This PKIException is not a CardException, so it bypasses the catch below and
                    // leaves the method without the error log.
                    throw new PKIException("GenerateKeyPair failure: invalid curveName="+curveName);
                }
                keypair = this.eccCard.generateKeyPair(isExport, keyIndex, keyUsage);
            } else if(isRSAType(mechanism)) {
                //RSA
                keypair = this.rsaCard.generateKeyPair(isExport, keyLength, keyIndex, keyUsage);
            } else {
                // Reached when the mechanism type mentions none of SM2, ECC or RSA, or is null.
                throw new PKIException("GenerateKeyPair failure: invalid mechanism="+mechanism);
            }
        } catch (CardException e) {
            // Only CardException is wrapped here; runtime exceptions from a card implementation
            // propagate unchanged.
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKeyPair <<<<<<Failure", e);
            }
            throw new PKIException("GenerateKeyPair failure", e);
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("GenerateKeyPair <<<<<<Finished: \n"+SADKDebugger.dump(keypair));
        }
        return keypair;
    }
    

    /**
     * <p>
     * signByHash
     * </p>
     * @param mechanism  the signature mechanism, the support type is
     *                   <li>Mechanism.SM2 required when SM2 private key</li>
     *                   <li>Mechanism.SM2_SM3 required when SM2 private key</li>
     *                   <li>Mechanism.RSA_MD5_RSA required when RSA private key</li>
     *                   <li>Mechanism.RSA_SHA1_RSA required when RSA private key</li>
     *                   <li>Mechanism.RSA_SHA256_RSA required when RSA private key</li>
     * @param priKey     the private key used
     * @param hashValue  the plain bytes hash to sign
     * @return           the signed bytes
     */
    public final byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("signByHash >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(priKey));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            logger.debug(buffer.toString());
        }

        try {
            byte[] signData = null;
            // The SM2 branch is chosen by Mechanisms.isSM2WithSM3, not by isSM2Type, and every
            // mechanism that is neither that nor ECDSA goes to the RSA card.
            if(Mechanisms.isSM2WithSM3(mechanism)) {
                //SM2
                byte[] sm3HashValue = confirmSM3HashValueLength(hashValue);
                // The caller's hash must already be exactly 32 bytes, and the card's signature
                // must come back as exactly 64 bytes; either mismatch throws CardException, which
                // the catch below wraps.
                signData = this.confirmSM2SignValueLength(this.sm2Card.signByHash(priKey, sm3HashValue));
            } else if(Mechanisms.isECDSA(mechanism)) {
                //ECC
                signData = this.eccCard.signByHash(priKey, hashValue);
            } else {
                //RSA
                byte[] digestInfoBytes = DigestInfoHelper.buildDigestInfo(mechanism, hashValue);
                // The ECC branch above passes the hash unchanged and without a length check, while
                // here the raw hash is first run through DigestInfoHelper.buildDigestInfo with the
                // mechanism, and the card signs those bytes rather than the bare hash.
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("signByHash <<<<<<Finished: signData="+SADKDebugger.dump(signData));
            }
            return signData;
        } catch (Exception e) {
            // Both catches wrap everything, including a PKIException or CardException raised
            // inside, in a new PKIException whose message repeats the cause's message.
            if(logger.isErrorEnabled()) {
                logger.error("signByHash <<<<<<Failure", e);
            }
            throw new PKIException("signByHash failure: "+e.getMessage(), e);
        } catch (Throwable e) {
            // The Throwable catch extends the same wrapping to Errors, so callers handle a single
            // exception type.
            if(logger.isErrorEnabled()) {
                logger.error("signByHash <<<<<<Failure", e);
            }
            throw new PKIException("signByHash failure: "+e.getMessage(), e);
        }
    }

    
    /**
     * <p>
     * verifyByHash
     * </p>
     * @param mechanism  the signature mechanism, the support type is
     *                   <li>Mechanism.SM2 required when SM2 public key</li>
     *                   <li>Mechanism.SM2_SM3 required when SM2 public key</li>
     *                   <li>Mechanism.RSA_MD5_RSA required when RSA public key</li>
     *                   <li>Mechanism.RSA_SHA1_RSA required when RSA public key</li>
     *                   <li>Mechanism.RSA_SHA256_RSA required when RSA public key</li>
     * @param pubKey     the public key used
     * @param hashValue  the plain bytes hash to verify
     * @param signData   the signed bytes
     * @return           whether verify success or not
     */
    public final boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifyByHash >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ");
            buffer.append(SADKDebugger.dump(pubKey));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n signData: ");
            buffer.append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }
        

        try {
            boolean verifyResult = false;
            if(Mechanisms.isSM2WithSM3(mechanism)) {
                //SM2
                byte[] sm3HashValue = confirmSM3HashValueLength(hashValue);
                // The signature is normalised to 64-byte raw R||S before the card sees it, so
                // callers may pass either raw or ASN.1-encoded SM2 signatures; the hash still has
                // to be 32 bytes.
                byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
                // Unlike verify over source data, there is no second attempt without Z, because
                // the hash arrives ready-made from the caller.
                verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);
            } else if(Mechanisms.isECDSA(mechanism)){
                //ECC
                verifyResult = this.eccCard.verifyByHash(pubKey, hashValue, signData);
            } else {
                //RSA
                byte[] digestInfoBytes = DigestInfoHelper.buildDigestInfo(mechanism, hashValue);
                // Uses the same buildDigestInfo step as signByHash, so a signature made there with
                // a given mechanism and hash verifies here with the same pair.
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("verifyByHash <<<<<<Finished: verifyResult="+verifyResult);
            }
            // A false result is returned as is; only exceptions are turned into PKIException.
            return verifyResult;
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("verifyByHash <<<<<<Failure", e);
            }
            throw new PKIException("verifyByHash failure: "+e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("verifyByHash <<<<<<Failure", e);
            }
            throw new PKIException("verifyByHash failure: "+e.getMessage(), e);
        }
    }

    
    /**
     * <p>
     * sign
     * </p>
     * 
     * @param mechanism  the signature mechanism, 
     *                   the valid values are:
     *                   <li>Mechanism.SM2_SM3</li>
     *                   <li>Mechanism.RSA_MD5_RSA</li>
     *                   <li>Mechanism.RSA_SHA1_RSA</li>
     *                   <li>Mechanism.RSA_SHA256_RSA</li>
     * @param priKey     the private key used
     * @param sourceData the source data
     * @return           the signature bytes
     */
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign message >>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(priKey));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            logger.debug(buffer.toString());
        }

        try {
            byte[] signData = null;
            if(Mechanisms.isSM2WithSM3(mechanism)) {
                //SM2
                if(!(priKey instanceof SM2Key)) {
                    // SM2 signing needs an SM2Key because the key itself is passed to
                    // hashSM3Digest; a generic PrivateKey is refused before any hashing.
                    throw new CardException("sign required SM2Key");
                }
                SM2Key cardKey = (SM2Key)priKey;
                // hashSM3Digest is given the key here, while the without-Z retry in verify passes
                // null instead; the 32-byte result is then signed by the card exactly as in
                // signByHash.
                byte[] sm3HashValue = confirmSM3HashValueLength(DigestInfoHelper.hashSM3Digest(cardKey, sourceData));
                signData = this.confirmSM2SignValueLength(this.sm2Card.signByHash(priKey, sm3HashValue));
            } else if(Mechanisms.isECDSA(mechanism)) {
                //ECC
                byte[] hashValue =  HashUtil.RSAHashMessageByJNI(sourceData, mechanism, false);
                // ECC hashing is done in software by HashUtil according to the mechanism, and the
                // card signs that hash unchanged.
                signData = this.eccCard.signByHash(priKey, hashValue);
            } else {
                //RSA
                byte[] digestInfoBytes = DigestInfoHelper.hashDigestInfo(mechanism, sourceData);
                // For RSA, hashDigestInfo both hashes the source data and produces the bytes the
                // card signs, the message counterpart of buildDigestInfo in signByHash.
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("sign message <<<<<<Finished: signData="+SADKDebugger.dump(signData));
            }
            return signData;
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("sign message <<<<<<Failure", e);
            }
            throw new PKIException("sign message failure: "+e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("sign message <<<<<<Failure", e);
            }
            throw new PKIException("sign message failure: "+e.getMessage(), e);
        }
    }
    
    
    /**
     * <p>
     * sign
     * </p>
     * 
     * @param mechanism   the signature mechanism, 
     *                   the valid values are:
     *                      <li>Mechanism.SM2_SM3</li>
     *                      <li>Mechanism.RSA_MD5_RSA</li>
     *                      <li>Mechanism.RSA_SHA1_RSA</li>
     *                      <li>Mechanism.RSA_SHA256_RSA</li>
     * @param priKey      the private key used
     * @param sourceStream  the sign data input stream
     * @return            the signature bytes
     */
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(priKey));
            buffer.append("\n sourceStream: ");
            buffer.append(SADKDebugger.dump(sourceStream));
            logger.debug(buffer.toString());
        }

        try {
            byte[] signData = null;
            // Only two paths exist here: SM2 with SM3, and every other mechanism, which goes
            // through hashDigestInfo and the RSA card.
            if(Mechanisms.isSM2WithSM3(mechanism)) {
                //SM2
                if(!(priKey instanceof SM2Key)) {
                    throw new CardException("sign required SM2Key");
                }
                SM2Key cardKey = (SM2Key)priKey;
                // The stream is consumed by the hash and is neither reset nor closed here, so the
                // caller still owns it.
                byte[] sm3HashValue = confirmSM3HashValueLength(DigestInfoHelper.hashSM3Digest(cardKey, sourceStream));
                signData = this.confirmSM2SignValueLength(this.sm2Card.signByHash(priKey, sm3HashValue));
            } else {
                //RSA
                byte[] digestInfoBytes = DigestInfoHelper.hashDigestInfo(mechanism, sourceStream);
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("sign stream <<<<<<Finished: signData="+SADKDebugger.dump(signData));
            }
            return signData;
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("sign stream <<<<<<Failure", e);
            }
            throw new PKIException("sign stream failure: "+e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("sign stream <<<<<<Failure", e);
            }
            throw new PKIException("sign stream failure: "+e.getMessage(), e);
        }
    }
    

    /**
     * <p>
     * verifySign
     * </p>
     *@param mechanism the signature mechanism, 
     *                 the valid values are:
     *                 <li>Mechanism.SM2_SM3</li>
     *                 <li>Mechanism.RSA_MD5_RSA</li>
     *                 <li>Mechanism.RSA_SHA1_RSA</li>
     *                 <li>Mechanism.RSA_SHA256_RSA</li>
     *@param pubKey the public key contained the public key value
     *@param sourceData the signature source data
     *@param signData the signature data
     *@exception PKIException if verifySign failure with exception
     *@return true if signature verified, otherwise false
     */
    public final boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verify message >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ");
            buffer.append(SADKDebugger.dump(pubKey));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            buffer.append("\n signData: ");
            buffer.append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }
        

        try {
            boolean verifyResult = false;
            if(Mechanisms.isSM2WithSM3(mechanism)) {
                //SM2
                if(!(pubKey instanceof SM2Key)) {
                    throw new CardException("sign required SM2Key");
                }
                SM2Key cardKey = (SM2Key)pubKey;
                // The signature is converted before hashing, so a malformed signature fails
                // without the source data being hashed.
                byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
                byte[] sm3HashValue = confirmSM3HashValueLength(DigestInfoHelper.hashSM3Digest(cardKey, sourceData));
                verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);
                //compatibility: retry with a hash computed without Z
                boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
                // The retry runs only when the compatibility switch is on and the first check
                // returned false; a true result never triggers it, and an exception from the first
                // check skips it.
                if((compatibleWithoutZ) && (!verifyResult)) {
                    // Passing null instead of the key gives the without-Z hash of the same data,
                    // so with the switch on this method accepts a signature made over either hash.
                    byte[] sm3HashWithoutZ = confirmSM3HashValueLength(DigestInfoHelper.hashSM3Digest(null, sourceData));
                    verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
                }
            } else if(Mechanisms.isECDSA(mechanism)) {
                //ECC
                byte[] hashValue =  HashUtil.RSAHashMessageByJNI(sourceData, mechanism, false);
                // Same hashing as the ECC branch of sign, so sign and verify agree for a given
                // mechanism.
                verifyResult = this.eccCard.verifyByHash(pubKey, hashValue, signData);
            } else {
                //RSA
                byte[] digestInfoBytes = DigestInfoHelper.hashDigestInfo(mechanism, sourceData);
                // Uses the same hashDigestInfo step as sign, so both sides build identical bytes
                // for the card.
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("verify message <<<<<<Finished: verifyResult="+verifyResult);
            }
            return verifyResult;
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify message <<<<<<Failure", e);
            }
            throw new PKIException("verify message failure: "+e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify message <<<<<<Failure", e);
            }
            throw new PKIException("verify message failure: "+e.getMessage(), e);
        }
    }
    

    /**
     * <p>
     * verifySign
     * </p>
     *@param mechanism the signature mechanism
     *@param pubKey the public key contained the public key value
     *@param sourceStream the signature source data stream
     *@param signData the signature data
     *@exception PKIException if verifySign failure with exception
     *@return true if signature verified, otherwise false
     */
    public final boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ");
            buffer.append(SADKDebugger.dump(pubKey));
            buffer.append("\n sourceStream: ");
            buffer.append(SADKDebugger.dump(sourceStream));
            buffer.append("\n signData: ");
            buffer.append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }

        try {
            boolean verifyResult = false;
            if(Mechanisms.isSM2WithSM3(mechanism)) {
                //SM2
                if(!(pubKey instanceof SM2Key)) {
                    throw new CardException("sign required SM2Key");
                }
                SM2Key cardKey = (SM2Key)pubKey;
                // Converted first so that a bad signature fails before the stream is read.
                byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
                // the stream is read once, for the hash with Z and the hash without Z together
                SM3Digest withoutZ = new SM3Digest();
                // withoutZ accumulates bytes only as hashSM3Digest reads through the wrapper, so
                // it may be finalised only after this call has returned.
                byte[] sm3HashValue = confirmSM3HashValueLength(DigestInfoHelper.hashSM3Digest(cardKey, new DigestInputStream(sourceStream, withoutZ)));
                verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);
                //compatibility: retry with a hash computed without Z
                boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
                if((compatibleWithoutZ) && (!verifyResult)) {
                    // doFinal is reached only on the retry; otherwise withoutZ is dropped
                    // unfinalised.
                    byte[] sm3HashWithoutZ = confirmSM3HashValueLength(HashEncoderUtil.doFinal(withoutZ));
                    verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
                }
            } else {
                //RSA
                byte[] digestInfoBytes = DigestInfoHelper.hashDigestInfo(mechanism, sourceStream);
                // Every mechanism other than SM2 with SM3 is verified through hashDigestInfo and
                // the RSA card.
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("verify stream <<<<<<Finished: verifyResult="+verifyResult);
            }
            return verifyResult;
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify stream <<<<<<Failure", e);
            }
            throw new PKIException("verify stream failure: "+e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify stream <<<<<<Failure", e);
            }
            throw new PKIException("verify stream failure: "+e.getMessage(), e);
        }
    }


    /**
     * <p>
     * encrypt
     * </p>
     * 
     * @param mechanism   the encryption mechanism, 
     *                   the valid values are:
     *                      <li>valid SymmetricCipher when symmetric secret key</li>
     *                      <li>Mechanism.SM2 when SM2 public key</li>
     *                      <li>Mechanism.RSA when RSA public key</li>
     * @param key         the secrect key or public key to be used
     * @param sourceData  the source data
     * @return            the encrypted bytes
     */
    public final byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encrypt message >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n Key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            logger.debug(buffer.toString());
        }

        try {
            byte[] encryptData = null;
            // SM2 accepts any PublicKey, while RSA insists on RSAPublicKey; a mechanism matched by
            // neither test, including an ECC one, falls through to the soft library's symmetric
            // cipher with the key unchecked.
            if(isSM2Type(mechanism)) {
                //SM2
                if(!(key instanceof PublicKey)) {
                    throw new PKIException("encrypt failure: required PublicKey");
                }
                //repackage the card output into the configured output format
                encryptData = this.confirmSM2EncryptDataLength(this.sm2Card.encrypt((PublicKey)key, sourceData), sourceData);
            } else if(isRSAType(mechanism)) {
                //RSA
                if(!(key instanceof RSAPublicKey)) {
                    // The RSA card receives the whole sourceData in one call; no splitting happens
                    // here, so any size limit is the card's.
                    throw new PKIException("encrypt failure: required RSAPublicKey");
                }
                encryptData = this.rsaCard.encrypt((RSAPublicKey)key, sourceData);
            } else {
                //Symmetric
                encryptData = this.softLib.encrypt(mechanism, key, sourceData);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("encrypt message <<<<<<Finished: encryptData="+SADKDebugger.dump(encryptData));
            }
            return encryptData;
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt message <<<<<<Failure", e);
            }
            // Failures on any path, including the key-type PKIExceptions thrown above, come out
            // re-wrapped with the prefix encrypt message failure.
            throw new PKIException("encrypt message failure: "+e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt message <<<<<<Failure", e);
            }
            throw new PKIException("encrypt message failure: "+e.getMessage(), e);
        }
    }



    /**
     * <p>
     * decrypt
     * </p>
     * 
     * @param mechanism   the decryption mechanism, 
     *                   the valid values are:
     *                      <li>valid SymmetricCipher when symmetric secret key</li>
     *                      <li>Mechanism.SM2 when SM2 private key</li>
     *                      <li>Mechanism.RSA when RSA private key</li>
     * @param key         the secrect key or private key to be used
     * @param encryptData the encrypted data
     * @return            the source bytes
     */
    public final byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decrypt message >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n Key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        try {
            byte[] decryptData = null;
            if(isSM2Type(mechanism)) {
                //SM2
                if(!(key instanceof PrivateKey)) {
                    throw new PKIException("decrypt failure: required PrivateKey");
                }
                // trySM2Decrypt accepts ASN.1, raw C1C3C2 or raw C1C2C3 input, so SM2 ciphertext
                // in any of those layouts can be passed here.
                decryptData = this.trySM2Decrypt(mechanism, (PrivateKey)key, encryptData);
            } else if(isRSAType(mechanism)) {
                //RSA
                if(!(key instanceof RSAPrivateKey)) {
                    throw new PKIException("decrypt failure: required RSAPrivateKey");
                }
                // RSA decryption is done wholly by the card on the full input in one call.
                decryptData = this.rsaCard.decrypt((RSAPrivateKey)key, encryptData);
            } else {
                //Symmetric
                decryptData = this.softLib.decrypt(mechanism, key, encryptData);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("decrypt message <<<<<<Finished: decryptData="+SADKDebugger.dump(decryptData));
            }
            return decryptData;
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("decrypt message <<<<<<Failure", e);
            }
            throw new PKIException("decrypt message failure: "+e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("decrypt message <<<<<<Failure", e);
            }
            throw new PKIException("decrypt message failure: "+e.getMessage(), e);
        }
    }
    
    

    /**
     * <p>
     * encrypt
     * </p>
     * 
     * @param mechanism     the encryption mechanism, 
     *                   the valid values are:
     *                      <li>valid SymmetricCipher when symmetric secret key</li>
     *                      <li>Mechanism.SM2 when SM2 public key</li>
     *                      <li>Mechanism.RSA when RSA public key</li>
     * @param key           the secrect key or public key to be used
     * @param in            source data input stream
     * @param out           the encrypted data output stream
     */
    public final void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encrypt stream>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n in: ");
            buffer.append(SADKDebugger.dump(in));
            buffer.append("\n out: ");
            buffer.append(SADKDebugger.dump(out));
            logger.debug(buffer.toString());
        }
        
        
        try {
            // The SM2 and RSA stream paths buffer their input in memory and call the card once;
            // only the symmetric path hands the streams themselves to the soft library.
            if(isSM2Type(mechanism)) {
                //SM2
                if(!(key instanceof PublicKey)) {
                    throw new PKIException("encrypt failure: required PublicKey");
                }
               
                
                byte[] buffer = null;
                int rLength = -1;
                byte[] sourceData = null;
                // SM2 stream encryption reads the stream into an 8192-byte buffer, up to its end
                // or until the buffer is full.
                try {
                    buffer = new byte[8192];
                    // readFully keeps reading until the buffer is full or the stream ends and
                    // returns the count read; bytes after the first 8192 stay unread in the
                    // stream.
                    rLength = Streams.readFully(in, buffer);
                } catch (Exception e) {
                    throw new PKIException("encrypt stream failure: file read error", e);
                }
                // Example: a 3000-byte stream gives rLength 3000 and is encrypted; a 5000-byte
                // stream gives 5000 and fails; a 20000-byte stream gives 8192, which also exceeds
                // 4096 and fails, so a truncated read never reaches the card.
                int SM2RAWBUFFSIZE = 4096;
                // SM2 stream plaintext is limited to 4096 bytes. A longer stream fails
                // rather than being split.
                if(rLength > SM2RAWBUFFSIZE) {
                    throw new PKIException("encrypt stream failure: message more than "+SM2RAWBUFFSIZE);
                }
                // Copies exactly the bytes read; an empty stream gives a zero-length array, which
                // the card is still asked to encrypt before confirmSM2EncryptDataLength rejects it
                // as missing sourceData.
                sourceData = new byte[rLength];
                System.arraycopy(buffer, 0, sourceData, 0, sourceData.length);
                buffer = null;
                
                // Same length check and output conversion as the byte-array encrypt, so stream and
                // message encryption produce the same output layout.
                byte[] encryptData = this.confirmSM2EncryptDataLength(this.sm2Card.encrypt((PublicKey)key, sourceData), sourceData);
                try {
                    // Only the write is done; the output stream is neither flushed nor closed
                    // here.
                    out.write(encryptData, 0, encryptData.length);
                } catch (Exception e) {
                   throw new PKIException("encrypt stream failure: file write error", e);
                }
            } else if(isRSAType(mechanism)) {
                //RSA
                if(!(key instanceof RSAPublicKey)) {
                    throw new PKIException("encrypt failure: required RSAPublicKey");
                }
                // The whole stream is read into memory via FileHelper.read, with no size limit
                // applied in this class.
                byte[] sourceData = FileHelper.read(in);
                byte[] encryptData = this.rsaCard.encrypt((RSAPublicKey)key, sourceData);
                // A write failure on this path is not caught locally, so it reaches the Throwable
                // handler and gets the generic stream-failure message.
                out.write(encryptData, 0, encryptData.length);
            } else {
                //Symmetric
                this.softLib.encrypt(mechanism, key, in, out);
            }
            if(logger.isDebugEnabled()) {
                logger.debug("encrypt stream<<<<<<Finished");
            }
        } catch (PKIException e) {
            // PKIException is rethrown unchanged, unlike the byte-array methods which wrap it
            // again, so the specific messages built above reach the caller as written.
            if(logger.isErrorEnabled()) {
                logger.error("encrypt stream<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt stream<<<<<<Failure", e);
            }
            throw new PKIException("encrypt stream failure: "+e.getMessage(), e);
        }
    }
    

    
    /**
     * <p>
     * decrypt
     * </p>
     * 
     * @param mechanism   the decryption mechanism, 
     *                   the valid values are:
     *                      <li>valid SymmetricCipher when symmetric secret key</li>
     *                      <li>Mechanism.SM2 when SM2 private key</li>
     *                      <li>Mechanism.RSA when RSA private key</li>
     * @param key           the secrect key or private key to be used
     * @param in            the encrypted data input stream
     * @param out           the decrypted data output stream
     */
    public final void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decrypt stream >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n in: ");
            buffer.append(SADKDebugger.dump(in));
            buffer.append("\n out: ");
            buffer.append(SADKDebugger.dump(out));
            logger.debug(buffer.toString());
        }
        
        
        try {
            
            // As in stream encryption, only the symmetric path streams; SM2 and RSA read the input
            // fully and call the card once.
            if(isSM2Type(mechanism)) {
                //SM2
                if(!(key instanceof PrivateKey)) {
                    throw new PKIException("decrypt failure: required PrivateKey");
                }
                byte[] buffer = null;
                int rLength = -1;
                byte[] encryptData = null;
                // SM2 stream decryption also reads up to 8192 bytes.
                try {
                    buffer = new byte[8192];
                    rLength = Streams.readFully(in, buffer);
                } catch (Exception e) {
                    throw new PKIException("decrypt stream failure: file read error", e);
                }
                // Example: a 200-byte stream is decrypted; 6000 bytes fails; anything of 8192
                // bytes or more is read as 8192 and fails too. Streams shorter than 96 bytes pass
                // this check but are refused in trySM2Decrypt.
                int SM2RAWBUFFSIZE = 5120;
                // The ciphertext limit is 5120 bytes. Longer streams fail before any decryption
                // attempt.
                if(rLength > SM2RAWBUFFSIZE) {
                    throw new PKIException("decrypt stream failure: message more than "+SM2RAWBUFFSIZE);
                }
                encryptData = new byte[rLength];
                System.arraycopy(buffer, 0, encryptData, 0, encryptData.length);
                
                // Same layout detection as the byte-array decrypt, so stream and message
                // decryption accept the same inputs.
                byte[] decryptData = this.trySM2Decrypt(mechanism, (PrivateKey)key, encryptData);
                try {
                    out.write(decryptData, 0, decryptData.length);
                } catch (Exception e) {
                    throw new PKIException("decrypt stream failure: file write error", e);
                }
            } else if(isRSAType(mechanism)) {
                //RSA
                if(!(key instanceof RSAPrivateKey)) {
                    throw new PKIException("decrypt failure: required RSAPrivateKey");
                }
                // The whole ciphertext is read into memory and decrypted in one card call.
                byte[] encryptData = FileHelper.read(in);
                byte[] decryptData = this.rsaCard.decrypt((RSAPrivateKey)key, encryptData);
                out.write(decryptData, 0, decryptData.length);
            } else {
                //Symmetric
                this.softLib.decrypt(mechanism, key, in, out);
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("decrypt stream<<<<<<Finished");
            }
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("decrypt stream<<<<<<Failure", e);
            }
            // Keeps the specific read, write and size messages intact for the caller.
            throw e;
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("decrypt stream<<<<<<Failure", e);
            }
            throw new PKIException("decrypt stream failure: "+e.getMessage(), e);
        }
    }
    

    
    /**
     * <p>
     * getProvider
     * </p>
     * 
     * @return the Provider
     */
    public final Provider getProvider() {
        // The Provider comes from the soft library, not from any card.
        return this.softLib.getProvider();
    }
    

    /**
     * <p>
     * getProviderName
     * </p>
     * 
     * @return the provider name
     */
    public final String getProviderName() {
        // Also taken from the soft library, so it matches getProvider.
        return this.softLib.getProviderName();
    }
    
    
    //Private Methods
    
    private final boolean isSM2Type(Mechanism mechanism) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("isSM2Type::>>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            logger.debug(buffer.toString());
        }
        
        boolean convertFlag = false;
        try {
            // A null mechanism or null type yields false instead of an exception, which in the
            // callers sends the request on to the later branches.
            if(mechanism == null || mechanism.getMechanismType() == null) {
                convertFlag = false;
            } else {
                // Matching is case-insensitive and by substring: a type "sm2" becomes "SM2" and
                // matches, as does any longer name containing those letters.
                convertFlag = (mechanism.getMechanismType().toUpperCase().indexOf("SM2") != -1);
            }
        } finally {
            // The finally block logs the result even if getMechanismType throws.
            if (logger.isDebugEnabled()) {
                logger.debug("isSM2Type::<<<<<<Finished: convertFlag="+convertFlag);
            }
        }
        return convertFlag;
    }
    
    /**
     * Same substring test as isSM2Type, looking for RSA; every caller tests isSM2Type first, so a
     * type containing both is never treated as RSA.
     */
    private final boolean isRSAType(Mechanism mechanism) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("isRSAType::>>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            logger.debug(buffer.toString());
        }
        
        boolean convertFlag = false;
        try {
            if(mechanism == null || mechanism.getMechanismType() == null) {
                convertFlag = false;
            } else {
                convertFlag = (mechanism.getMechanismType().toUpperCase().indexOf("RSA") != -1);
            }
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("isRSAType::<<<<<<Finished: convertFlag="+convertFlag);
            }
        }
        return convertFlag;
    }
    
    /**
     * Used only by generateKeyPair; the sign and verify paths recognise ECC through
     * Mechanisms.isECDSA instead.
     */
    private final boolean isECCType(Mechanism mechanism) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("isECCType::>>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            logger.debug(buffer.toString());
        }
        
        boolean convertFlag = false;
        try {
            if(mechanism == null || mechanism.getMechanismType() == null) {
                convertFlag = false;
            } else {
                convertFlag = (mechanism.getMechanismType().toUpperCase().indexOf("ECC") != -1);
            }
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("isECCType::<<<<<<Finished: convertFlag="+convertFlag);
            }
        }
        return convertFlag;
    }
    
    //accepts ASN1 encoded ciphertext as well as raw C1C3C2 or C1C2C3 ciphertext
    final byte[] trySM2Decrypt(Mechanism mechanism, PrivateKey privateKey, byte[] encryptData) throws PKIException, CardException {
        // Input shorter than 96 bytes is refused before any parsing; SM2CardDecrypt applies the
        // same bound again to whatever bytes are finally sent to the card.
        if(encryptData == null || encryptData.length < 96) {
            throw new PKIException("SM2Decrypt Failure with encryptData shortage");
        }
        
        byte[] decryptBytes = null;
        
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2Decrypt::>>>>>>running");
            buffer.append("\n cardKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }
        //format passed to the card
        final int cardRAWC1C3C2Format = ASN1SM2Cipher.C1_C3_C2_WITHOUT_0x04;
        // ASN.1 detection runs first; only data not recognised as ASN.1 is tried as a raw layout.
        if(ASN1SM2Cipher.isASN1EncryptType(encryptData)) {
            //ASN1 encoded ciphertext
            logger.debug("SM2Decrypt::::::::ASN1(C1C3C2): Running");
            // The ASN.1 structure is parsed so that its parts can be re-emitted in the card's
            // layout below.
            ASN1SM2Cipher cipher = new ASN1SM2Cipher(encryptData, ASN1SM2Cipher.C1_C3_C2_WITH_ASN1);
            
            // cardRAWC1C3C2Format is the only layout this method sends to the card, on the ASN.1
            // path and on the C1C2C3 retry alike.
            byte[] cardEncryptData = cipher.getEncryptedBytes(cardRAWC1C3C2Format);
            
            decryptBytes = this.SM2CardDecrypt(privateKey, cardEncryptData);
            logger.debug("SM2Decrypt::::::::ASN1(C1C3C2): Finished");
        } else {
            // The raw attempt first assumes the card's own layout and sends the bytes unchanged;
            // any Exception, whether from the card or from a length check, triggers the C1C2C3
            // retry below.
            try {
                logger.debug("SM2Decrypt:::::::: RAW(C1C3C2): Running");
                
                //C1 || C3 || C2
                byte[] cardEncryptData = encryptData;
                
                decryptBytes = this.SM2CardDecrypt(privateKey, cardEncryptData);
                logger.debug("SM2Decrypt:::::::: RAW(C1C3C2): Finished");
            } catch(Exception e) {
                //retry as raw C1 || C2 || C3
                logger.debug("SM2Decrypt:::::::: RAW(C1C2C3): Running");
                
                // The retry reinterprets the same bytes as C1C2C3 and reorders them to C1C3C2; if
                // this also fails, its exception reaches the caller and the first one is not
                // reported.
                byte[] srcEncryptData = encryptData;
                ASN1SM2Cipher cipher = new ASN1SM2Cipher(srcEncryptData, ASN1SM2Cipher.C1_C2_C3_WITHOUT_0x04);
                
                byte[] cardEncryptData = cipher.getEncryptedBytes(cardRAWC1C3C2Format);
                
                decryptBytes = this.SM2CardDecrypt(privateKey, cardEncryptData);
                 logger.debug("SM2Decrypt:::::::: RAW(C1C2C3): Finished");
            }
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("SM2Decrypt::<<<<<<Finished: decryptBytes="+SADKDebugger.dump(decryptBytes));
        }
        return decryptBytes;
    }

    
    /**
     * Guards every card decrypt call, including bytes produced by the ASN.1 or C1C2C3 conversion,
     * with the same 96-byte minimum used by trySM2Decrypt.
     */
    final byte[] SM2CardDecrypt(PrivateKey privateKey, byte[] sm2EncryptData) throws PKIException, CardException {
        
        if(sm2EncryptData == null || sm2EncryptData.length < 96) {
            throw new PKIException("SM2Decrypt Failure with sm2EncryptData shortage");
        }
        
        return this.sm2Card.decrypt(privateKey, sm2EncryptData);
    }
    
    /**
     * Accepts exactly 32 bytes, the SM3 digest size, and returns the same array; null or empty
     * input gets its own message, separating a missing hash from a wrong-length one.
     */
    private final byte[] confirmSM3HashValueLength(byte[] sm3HashValue) throws CardException {
        if(sm3HashValue == null || sm3HashValue.length == 0) {
            throw new CardException("Missing SM3HashValue");
        }
        // Example: a 20-byte SHA-1 hash passed with an SM2 mechanism fails here.
        if(sm3HashValue.length != 32) {
            throw new CardException("Require SM3HashValueLength=32");
        }
        return sm3HashValue;
    }
    
    //the card verifies raw R || S signatures only; ASN1 signatures are converted
    private final byte[] confirmSM2SignWithRawRS(byte[] sm2SignValue) throws CardException {
        if(sm2SignValue == null || sm2SignValue.length == 0) {
            throw new CardException("SM2SignValue missing");
        }
        
        // Anything under 64 bytes is refused before ASN.1 detection, so an ASN.1 signature shorter
        // than 64 bytes is refused as well.
        if(sm2SignValue.length < 64) {
            throw new CardException("SM2SignValue less than 64");
        }
        
        byte[] rawRSSignValue = null;
        // Exactly 64 bytes is taken as raw R||S and passed through without checking whether it is
        // ASN.1; longer input must be recognised as ASN.1.
        if(sm2SignValue != null && sm2SignValue.length == 64) {
            rawRSSignValue = sm2SignValue;
        } else if(ASN1SM2Signature.isASN1SignType(sm2SignValue)) {
            ASN1SM2Signature signature = new ASN1SM2Signature(sm2SignValue);
            // R fills the first 32 bytes and S the last 32, each unsigned big-endian and
            // left-padded with zeros.
            rawRSSignValue = new byte[64];
            // Example: an R with 31 significant bytes gets one leading zero byte; a value longer
            // than 32 bytes makes asUnsignedByteArray throw, which the callers wrap in
            // PKIException.
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, signature.getR().getPositiveValue()), 0, rawRSSignValue, 0, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, signature.getS().getPositiveValue()), 0, rawRSSignValue, 32, 32);
        } else {
            throw new CardException("SM2Signature data is null or neither asn1 nor 64 bytes!");
        }
        return rawRSSignValue;
    }

    
    /**
     * Checks the card's signing output, not caller input: it must be exactly 64 bytes and is
     * returned unchanged, so every SM2 signature returned by this class is 64 bytes and never
     * re-encoded.
     */
    private final byte[] confirmSM2SignValueLength(byte[] sm2SignValue) throws CardException {
        if(sm2SignValue == null || sm2SignValue.length == 0) {
            throw new CardException("SM2SignValue missing");
        }
        
        if(sm2SignValue.length != 64) {
            throw new CardException("SM2SignValue not equal with 64");
        }
        return sm2SignValue;
    }


    //checks the card ciphertext length and converts it to the configured output format
    private final byte[] confirmSM2EncryptDataLength(byte[] encryptData, byte[] sourceData) throws CardException {
        // Only the length of sourceData is used, but an empty plaintext is refused outright
        // instead of being judged by the difference below.
        if(sourceData == null || sourceData.length == 0) {
            throw new CardException("Missing sourceData");
        }
        if(encryptData == null || encryptData.length == 0) {
            throw new CardException("Missing encryptData");
        }
        // Example: encrypting 16 bytes must yield exactly 112 card bytes; 111 or 113 throws, and
        // the message reports both lengths.
        if(encryptData.length - sourceData.length != 96) {
            throw new CardException("Require encryptDataLength-sourceDatalength=96" + "<<<<<<" + encryptData.length + "," + sourceData.length + ">>>>>>");
        }
        // The card output is parsed in its own C1C3C2 layout without the 0x04 prefix and
        // re-encoded in the layout CompatibleConfig selects, so the bytes returned to callers can
        // differ in order, prefix or encoding from what the card produced.
        ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, ASN1SM2Cipher.C1_C3_C2_WITHOUT_0x04); 
        return asn1.getEncryptedBytes(CompatibleConfig.SM2OutputFormatEncryptedBytes);
    }

    
    /**
     * Delegates to the SM2 card only; there is no RSA or ECC counterpart. CardException is wrapped
     * in PKIException, while runtime exceptions propagate as they are.
     */
    public final PublicKey exportEncPublicKey() throws PKIException {
        PublicKey pubKey = null;
        if (logger.isDebugEnabled()) {
            logger.debug("exportEncPublicKey >>>>>>running");
        }
        try {
            pubKey = this.sm2Card.expoertEncPublicKey();
        } catch (CardException e) {
            if(logger.isErrorEnabled()) {
                logger.error("exportEncPublicKey <<<<<<Failure", e);
            }
            throw new PKIException("exportEncPublicKey failure", e);
        }
        if(logger.isDebugEnabled()) {
            logger.debug("exportEncPublicKey <<<<<<Finished: \n");
        }
        return pubKey;
    }

    
    /**
     * Forwards key material to the SM2 card after a size check; CKID is passed through unchanged.
     */
    public final boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("importSM2KeyPair >>>>>>running");
            buffer.append("\n encryptKeyData: ");
            buffer.append(SADKDebugger.dump(encryptKeyData));
            buffer.append("\n CKID: " + CKID);
            logger.debug(buffer.toString());
        }
        boolean result = false;
        try {
            // Data that is null or not exactly 192 bytes is refused before the card is called;
            // this PKIException is outside the CardException handler, so it propagates without the
            // error-level log.
            if (encryptKeyData == null || encryptKeyData.length != 192) {
                throw new PKIException("importSM2KeyPair failure encryptKeyData is not 192 bytes!");
            }
            result = this.sm2Card.importSM2KeyPair(encryptKeyData, CKID);
        } catch (CardException e) {
            if(logger.isErrorEnabled()) {
                logger.error("importSM2KeyPair <<<<<<Failure", e);
                // On failure the inputs, including the dump of the key data, are logged again at
                // error level, so they appear even when debug logging is off.
                StringBuffer buffer = new StringBuffer();
                buffer.append("importSM2KeyPair >>>>>>running");
                buffer.append("\n encryptKeyData: ");
                buffer.append(SADKDebugger.dump(encryptKeyData));
                buffer.append("\n CKID: " + CKID);
                logger.error(buffer.toString());
            }
            // Only CardException is wrapped here; the card's boolean result is otherwise returned
            // as is, so false is a possible non-exceptional outcome.
            throw new PKIException("importSM2KeyPair failure", e);
        }
        if(logger.isDebugEnabled()) {
            logger.debug("importSM2KeyPair <<<<<<Finished: \n");
        }
        return result;
    }

}
