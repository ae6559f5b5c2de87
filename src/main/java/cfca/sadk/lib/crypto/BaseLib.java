/*
 * Routes key generation, signing, verification and encryption requests to primitive operations
 * that a concrete subclass supplies. Each public method logs its inputs at debug level and checks
 * its arguments for null. It then picks a branch, from Mechanisms predicates for key pairs and
 * signatures or from an exact type string for ciphers, and hands off to abstract hash, sign,
 * verify or cipher methods, so the subclass decides how the math is done. Signing and verifying
 * raw data first hash it through the subclass and then sign or check that digest, while the ByHash
 * variants take a ready digest. SM2 signing reads a global Z-value switch and SM2 verifying reads
 * a global compatibility switch, so results depend on that shared configuration.
 */
package cfca.sadk.lib.crypto;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.util.HashEncoderUtil;
import cfca.sadk.algorithm.util.SymmetricHelper;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.system.CompatibleAlgorithm;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.global.SM2ContextConfig;
import cfca.sadk.util.KeyUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

/**
 * Subclasses only fill in the abstract primitives at the bottom. The public methods are final, so
 * the argument checks, the dispatch order and the error wrapping stay the same for every backend.
 */
public abstract class BaseLib implements Session {
    /**
     * Shared by all instances. Every method tests isDebugEnabled or isErrorEnabled before building
     * a message, so the StringBuffer dumps of keys and data cost nothing when those levels are
     * off.
     */
    static final Logger logger = LoggerFactory.getLogger(BaseLib.class);

    // ===================================================================
    // public method part
    public final KeyPair generateKeyPair(Mechanism params, int keySize) throws PKIException {

        // This debug block sits outside the try, so anything thrown while dumping the arguments is
        // not converted into a PKIException.
        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("GenerateKeyPair>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n bitLength: " + keySize);
            logger.debug(buffer.toString());
        }

        try {
            // A null mechanism is rejected inside the try. The PKIException handler below
            // therefore catches it and rethrows it wrapped, with the outer failure text in front
            // of the inner message.
            if(params == null) {
                throw new PKIException("GenerateKeyPair failure with missing mechanism");
            }

            KeyPair keypair = null;

            // If a mechanism satisfies more than one predicate, the SM2 test wins, then RSA, then
            // ECDSA. keySize reaches only the RSA branch; the SM2 branch takes no size and the
            // ECDSA branch passes the whole mechanism on.
            if(Mechanisms.isSM2Type(params)) {      //SM2
                keypair = this.SM2GenerateKeyPair();
            } else if (Mechanisms.isRSAType(params)) { //RSA
                keypair = this.RSAGenerateKeyPair(keySize);
            } else if (Mechanisms.isECDSA(params)) {  //ECDSA
                keypair = this.ECCGenerateKeyPair(params);
            } else {
                // Any mechanism that none of the three predicates accepts ends here, and its type
                // string is included in the message.
                throw new PKIException("GenerateKeyPair failure with invalid keyType="+params.getMechanismType());
            }

            if(logger.isDebugEnabled()) {
                logger.debug("GenerateKeyPai<<<<<<Finished: keypair=" + SADKDebugger.dump(keypair));
            }
            return keypair;

        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKeyPair<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKeyPair failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKeyPair<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKeyPair failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKeyPair<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKeyPair failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Produces a random symmetric key for one of three fixed type names. Unlike the key-pair path,
     * this uses no subclass primitive, so every backend returns the same kind of key.
     */
    public final Key generateKey(Mechanism params) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("GenerateKey>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            logger.debug(buffer.toString());
        }

        try {
            if(params==null) {
                throw new PKIException("GenerateKey failure with missing mechanism");
            }

            // Matching below is by exact, case-sensitive string equality. Any other type,
            // including a lowercase spelling or an empty string, falls to the else branch and
            // fails.
            String type = params.getMechanismType();
            Key key = null;
            // A fresh default SecureRandom is created on every call to fill the raw bytes. The
            // mechanism type string becomes the SecretKeySpec algorithm name, so the returned key
            // reports "SM4", "DESede" or "RC4".
            SecureRandom secureRandom = new SecureRandom();
            if("SM4".equals(type)) {
                // 16 bytes gives a 128-bit SM4 key.
                byte[] raw = new byte[16];
                secureRandom.nextBytes(raw);
                key = new SecretKeySpec(raw, type);
            } else if("DESede".equals(type)) {
                // 24 bytes holds three 8-byte DES keys, the three-key form of DESede.
                byte[] raw = new byte[24];
                secureRandom.nextBytes(raw);
                key = new SecretKeySpec(raw, type);
            } else if("RC4".equals(type)) {
                // RC4 always gets a fixed 16-byte key here, although the cipher itself accepts
                // other lengths.
                byte[] raw = new byte[16];
                secureRandom.nextBytes(raw);
                key = new SecretKeySpec(raw,type);
            } else {
                throw new PKIException("GenerateKey failure with invalid keyType="+params.getMechanismType());
            }

            if(logger.isDebugEnabled()) {
                logger.debug("GenerateKey<<<<<<Finished: key=" + SADKDebugger.dump(key));
            }
            return key;

        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a key from caller-supplied bytes instead of random ones. Only the mechanism is
     * checked here, so a null or wrongly sized inputData is left for KeyUtil.generateKey to accept
     * or reject.
     */
    public final Key generateKey(Mechanism params, byte[] inputData) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("generateKeyPair>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n keyData: "); buffer.append(SADKDebugger.dump(inputData));
            logger.debug(buffer.toString());
        }

        try {
            if(params==null) {
                throw new PKIException("GenerateKey failure with missing mechanism");
            }

            // Conversion is delegated entirely to KeyUtil, and whatever it throws goes through the
            // same wrapping handlers as the other methods.
            Key key = KeyUtil.generateKey(params, inputData);

            if(logger.isDebugEnabled()) {
                logger.debug("GenerateKey<<<<<<Finished: key=" + SADKDebugger.dump(key));
            }
            return key;
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("GenerateKey<<<<<<Failure", e);
            }
            throw new PKIException("GenerateKey failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Hashes the data with the algorithm the mechanism names and has the subclass sign that
     * digest. The raw signature bytes come back from the subclass unchanged.
     */
    public final byte[] sign(Mechanism params, PrivateKey priKey, byte[] inData) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n PrivateKey: "); buffer.append(SADKDebugger.dump(priKey));
            buffer.append("\n sourceData: "); buffer.append(SADKDebugger.dump(inData));
            logger.debug(buffer.toString());
        }

        try {
            // The null checks run before Mechanisms.isValid, so a null mechanism is reported as
            // missing rather than invalid. All of these checks end in a wrapped PKIException.
            if(params == null)
            {
                throw new PKIException("sign failure with missing mechanism");
            }

            if(priKey == null)
            {
                throw new PKIException("sign failure with missing PrivateKey");
            }

            if(inData == null)
            {
                throw new PKIException("sign failure with missing sourceData");
            }

            if(!Mechanisms.isValid(params))
            {
                throw new PKIException("sign failure with invalid mechanism="+params);
            }

            byte[] signValue = null;
            byte[] hashValue = null;
            // The private key is normalized to SM2PrivateKey first. When
            // SM2ContextConfig.getUseZValue() is true, the public key is obtained from the private
            // key and the hash includes Z. Otherwise pubKey stays null and SM2HashMessage is
            // called with useZValue false, so the subclass must not need the key in that case.
            if(Mechanisms.isSM2WithSM3(params)) { //sm2withSM3
                SM2PublicKey pubKey = null;
                
                //get sm2 privatekey
                SM2PrivateKey privateKey = this.SM2PrivateKeyFrom(priKey);
                
                /*通过使用z值来决定是否获取对应的公钥*/
                if(SM2ContextConfig.getUseZValue()) {
                    //get sm2 publickey
                    pubKey = privateKey.getSM2PublicKey();
                    hashValue = this.SM2HashMessage(pubKey, inData, true);
                } else {
                    hashValue = this.SM2HashMessage(pubKey, inData, false);
                }

                signValue = this.SM2SignHash(privateKey, hashValue);
            } else if(Mechanisms.isECDSA(params)) { //ecdsa
                // ECDSA requires an ECPrivateKey from the BouncyCastle interfaces; any other class
                // fails here, with the key's class in the message. The digest comes from the
                // three-argument RSAHashMessage with false, and the mechanism travels on to
                // ECDSASignHash.
                if(priKey instanceof ECPrivateKey) {
                    hashValue = this.RSAHashMessage(params, inData, false);
                    signValue = this.ECDSASignHash(priKey, hashValue, params);
                } else {
                    throw new PKIException("sign failure priKey is not supported: "+priKey.getClass());
                }
            } else { //sha1/sha256 with RSA.
                // Any valid mechanism that is neither SM2-with-SM3 nor ECDSA lands here, so RSA is
                // the default path. The two-argument RSAHashMessage output goes to RSASignHash
                // unchanged, whereas signByHash DER-encodes a bare digest first.
                hashValue = this.RSAHashMessage(params, inData);
                signValue = this.RSASignHash(priKey, hashValue);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("sign<<<<<<Finished: signValue=" + SADKDebugger.dump(signValue));
            }

            return signValue;

        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("sign<<<<<<Failure", e);
            }
            throw new PKIException("sign failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("sign<<<<<<Failure", e);
            }
            throw new PKIException("sign failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("sign<<<<<<Failure", e);
            }
            throw new PKIException("sign failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Same dispatch as the byte-array sign, but the data is read from a stream by the SM2HashFile
     * and RSAHashFile primitives instead of being hashed from memory.
     */
    public final byte[] sign(Mechanism params, PrivateKey priKey, InputStream inStream) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sign>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n PrivateKey: "); buffer.append(SADKDebugger.dump(priKey));
            buffer.append("\n sourceStream: "); buffer.append(SADKDebugger.dump(inStream));
            logger.debug(buffer.toString());
        }

        try {
            if(params == null)
            {
                throw new PKIException("sign failure with missing mechanism");
            }

            if(priKey == null)
            {
                throw new PKIException("sign failure with missing PrivateKey");
            }

            // The stream is checked only for null here; its position and whether it can be read
            // again are left to the hash primitive.
            if(inStream  == null)
            {
                throw new PKIException("sign failure with missing sourceStream");
            }

            if(!Mechanisms.isValid(params))
            {
                throw new PKIException("sign failure with invalid mechanism="+params);
            }

            byte[] signValue = null;
            byte[] hashValue = null;
            // Mirrors the in-memory SM2 path. Z is used only when the global switch is on, and in
            // that case the public key obtained from the private key feeds the hash.
            if(Mechanisms.isSM2WithSM3(params)) {      //sm2withsm3 signature
                SM2PublicKey pubKey = null;
                
                //get sm2 privatekey
                SM2PrivateKey privateKey = this.SM2PrivateKeyFrom(priKey);
                
                /*通过使用z值来决定是否获取对应的公钥*/
                if(SM2ContextConfig.getUseZValue()) {
                    //get sm2 publickey
                    pubKey = privateKey.getSM2PublicKey();
                    hashValue = this.SM2HashFile(pubKey, inStream, true);
                } else {
                    hashValue = this.SM2HashFile(pubKey, inStream, false);
                }
                signValue = this.SM2SignHash(privateKey, hashValue);
            } else if(Mechanisms.isECDSA(params)) { //ecdsa
                if(priKey instanceof ECPrivateKey) {
                    // As in the byte-array sign, ECDSA hashes with the three-argument overload and
                    // false, here the stream variant.
                    hashValue = this.RSAHashFile(params, inStream, false);
                    signValue = this.ECDSASignHash(priKey, hashValue, params);
                } else {
                    throw new PKIException("sign failure priKey is not supported: "+priKey.getClass());
                }
            } else  //sha1/sha256 with RSA signature
            {
                hashValue = this.RSAHashFile(params, inStream);
                signValue = this.RSASignHash(priKey, hashValue);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("sign<<<<<<Finished: signValue=" + SADKDebugger.dump(signValue));
            }
            return signValue;
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("sign<<<<<<Failure", e);
            }
            throw new PKIException("sign failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("sign<<<<<<Failure", e);
            }
            throw new PKIException("sign failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("sign<<<<<<Failure", e);
            }
            throw new PKIException("sign failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Signs a digest the caller already computed, so no hashing and no Z handling happen here. For
     * SM2 the caller must supply the SM3 digest that already includes or omits Z as intended.
     */
    public final byte[] signByHash(Mechanism params, PrivateKey priKey, byte[] hashValue)throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("signByHash>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n PrivateKey: "); buffer.append(SADKDebugger.dump(priKey));
            buffer.append("\n hashValue: "); buffer.append(SADKDebugger.dump(hashValue));
            logger.debug(buffer.toString());
        }

        try {
            if(params == null)
            {
                throw new PKIException("signByHash failure with missing mechanism");
            }

            if(priKey ==  null)
            {
                throw new PKIException("signByHash failure with missing PrivateKey");
            }

            if(hashValue == null)
            {
                throw new PKIException("signByHash failure with missing hashValue");
            }

            if(!Mechanisms.isValid(params))
            {
                throw new PKIException("signByHash failure with invalid mechanism="+ params);
            }

            byte[] signValue = null;
            if(Mechanisms.isSM2WithSM3(params))  {   //sm2withsm3
                SM2PrivateKey privateKey = this.SM2PrivateKeyFrom(priKey);
                // The digest goes straight to SM2SignHash; only the key is normalized.
                signValue = this.SM2SignHash(privateKey, hashValue);
            } 
            else if(Mechanisms.isECDSA(params)) { //ecdsa
                if(priKey instanceof ECPrivateKey) {
                    // The ECDSA digest is passed through untouched along with the mechanism.
                    signValue = this.ECDSASignHash(priKey, hashValue, params);
                } else {
                    throw new PKIException("signByHash failure priKey is not supported: "+priKey.getClass());
                }
            } else {//sha1/sha256 with RSA
                // For RSA the bare digest is DER-wrapped according to the mechanism by
                // HashEncoderUtil.derEncoder before RSASignHash. Callers therefore pass only the
                // digest bytes, for example 32 bytes for a SHA-256 mechanism.
                byte[] encodedData = HashEncoderUtil.derEncoder(params, hashValue);
                signValue = this.RSASignHash(priKey, encodedData);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("signByHash<<<<<<Finished: signValue=" + SADKDebugger.dump(signValue));
            }
            return signValue;

        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("signByHash<<<<<<Failure", e);
            }
            throw new PKIException("signByHash failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("signByHash<<<<<<Failure", e);
            }
            throw new PKIException("signByHash failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("signByHash<<<<<<Failure", e);
            }
            throw new PKIException("signByHash failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Recomputes the digest from the data and asks the subclass to check the signature against it.
     * A false result means a mismatch, while missing arguments or backend errors raise
     * PKIException instead.
     */
    public final boolean verify(Mechanism params, PublicKey pubKey, byte[] inData, byte[] signData) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verify>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n PublicKey: "); buffer.append(SADKDebugger.dump(pubKey));
            buffer.append("\n sourceData: "); buffer.append(SADKDebugger.dump(inData));
            buffer.append("\n signData: "); buffer.append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }

        try {
            if(params == null)
            {
                throw new PKIException("verify failure with missing mechanism");
            }

            if(pubKey == null)
            {
                throw new PKIException("verify failure with missing PublicKey");
            }

            if(inData == null)
            {
                throw new PKIException("verify failure with missing sourceData");
            }

            if(signData == null)
            {
                throw new PKIException("verify failure with missing signData");
            }

            if(!Mechanisms.isValid(params))
            {
                throw new PKIException("verify failure with invalid mechanism="+ params);
            }

            // The result stays false unless a primitive returns true.
            boolean ret = false;
            byte[] hashValue = null;
            // SM2 always tries the Z-including hash first, whatever SM2ContextConfig says. Only
            // when that check fails and CompatibleAlgorithm.isCompatibleSM2WithoutZ() is true is
            // the message rehashed without Z and checked again. For example, with the switch off,
            // a signature made without Z gets one check and returns false.
            if(Mechanisms.isSM2WithSM3(params)) {    //sm2withsm3
                SM2PublicKey publicKey = this.SM2PublicKeyFrom(pubKey);
                hashValue = this.SM2HashMessage(publicKey, inData, true);
                ret = this.SM2VerifyHash(publicKey, hashValue, signData);
                boolean isSM2WithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
                if(isSM2WithoutZ && (ret==false)) { /*兼容去z值情况*/
                    hashValue = this.SM2HashMessage(publicKey, inData, false);
                    ret = this.SM2VerifyHash(publicKey, hashValue, signData);
                }
            } else if(Mechanisms.isECDSA(params)) { //ecdsa
                // ECDSA verification requires an ECPublicKey. The hash is computed exactly as in
                // sign, so signatures from sign verify here under the same mechanism.
                if(pubKey instanceof ECPublicKey) {
                    hashValue = this.RSAHashMessage(params, inData, false);
                    ret = this.ECDSAVerifyHash(pubKey, hashValue, signData, params);
                } else {
                    throw new PKIException("verify failure pubKey is not supported: "+pubKey.getClass());
                }
            } else { //sha1/sha256 with RSA
                // RSA is the default branch and pairs the two-argument hash with RSAVerifyHash,
                // matching what sign produced.
                hashValue = this.RSAHashMessage(params, inData);
                ret = this.RSAVerifyHash(pubKey, hashValue, signData);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("verify<<<<<<Finished: verifyResult=" + ret);
            }
            return ret;
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify<<<<<<Failure", e);
            }
            throw new PKIException("verify failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify<<<<<<Failure", e);
            }
            throw new PKIException("sign failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify<<<<<<Failure", e);
            }
            throw new PKIException("verify failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Stream form of verify. The SM2 branch differs from the byte-array form because the data can
     * be read only once.
     */
    public final boolean verify(Mechanism params, PublicKey pubKey, InputStream inStream, byte[] signData) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verify>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n PublicKey: "); buffer.append(SADKDebugger.dump(pubKey));
            buffer.append("\n sourceStream: "); buffer.append(SADKDebugger.dump(inStream));
            buffer.append("\n signData: "); buffer.append(SADKDebugger.dump(signData));
            logger.debug(buffer.toString());
        }

        try {
            if(params == null)
            {
                throw new PKIException("verify failure with missing mechanism");
            }

            if(pubKey == null)
            {
                throw new PKIException("verify failure with missing PublicKey");
            }

            if(inStream == null)
            {
                throw new PKIException("verify failure with missing sourceStream");
            }

            if(signData == null)
            {
                throw new PKIException("verify failure with missing signData");
            }

            if(!Mechanisms.isValid(params))
            {
                throw new PKIException("verify failure with invalid mechanism="+ params);
            }

            byte[] hashValue = null;
            boolean ret = false;
            if(Mechanisms.isSM2WithSM3(params)) {    //sm2withsm3
                // Both SM2 digests are computed in a single pass over the stream into
                // caller-allocated 32-byte buffers, the size of an SM3 digest. The compatibility
                // flag is handed to SM2HashFile, so hashWithoutZ is only read when that flag is
                // set.
                SM2PublicKey publicKey = this.SM2PublicKeyFrom(pubKey);
                /*计算两个hash值*/
                boolean isSM2WithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
                byte[] hashWithZ = new byte[32];
                byte[] hashWithoutZ = new byte[32];
                this.SM2HashFile(publicKey, isSM2WithoutZ, inStream, hashWithZ, hashWithoutZ);
                
                //首先使用hash带z的验证
                ret = this.SM2VerifyHash(publicKey, hashWithZ, signData);
                // The Z digest is no longer needed once checked; only hashWithoutZ is used by the
                // fallback.
                hashWithZ = null;
                // The fallback mirrors the in-memory verify: the Z-free digest is consulted only
                // after the Z check fails and only under the compatibility switch.
                if(isSM2WithoutZ && (ret==false)) { /*兼容去z值情况*/
                    ret = this.SM2VerifyHash(publicKey, hashWithoutZ, signData);
                }
            } else if(Mechanisms.isECDSA(params)) { //ecdsa
                if(pubKey instanceof ECPublicKey) {
                    // ECDSA reads the stream through the three-argument RSAHashFile with false,
                    // matching the stream sign.
                    hashValue = this.RSAHashFile(params, inStream, false);
                    ret = this.ECDSAVerifyHash(pubKey, hashValue, signData, params);
                } else {
                    throw new PKIException("verify failure pubKey is not supported: "+pubKey.getClass());
                }
            } else { //sha1/sha256 with RSA
                hashValue = this.RSAHashFile(params, inStream);
                ret = this.RSAVerifyHash(pubKey, hashValue, signData);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("verify<<<<<<Finished: verifyResult=" + ret);
            }
            return ret;
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify<<<<<<Failure", e);
            }
            throw new PKIException("verify failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify<<<<<<Failure", e);
            }
            throw new PKIException("sign failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("verify<<<<<<Failure", e);
            }
            throw new PKIException("verify failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Checks a signature against a caller-supplied digest. Unlike verify, SM2 attempts no Z-free
     * fallback here, so the digest must match exactly how the signer hashed.
     */
    public final boolean verifyByHash(Mechanism params, PublicKey pubKey, byte[] hashValue, byte[] signValue) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifyByHash>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n PublicKey: "); buffer.append(SADKDebugger.dump(pubKey));
            buffer.append("\n hashValue: "); buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n signValue: "); buffer.append(SADKDebugger.dump(signValue));
            logger.debug(buffer.toString());
        }

        try {
            if(params == null)
            {
                throw new PKIException("verifyByHash failure with missing mechanism");
            }

            if(pubKey == null)
            {
                throw new PKIException("verifyByHash failure with missing PublicKey");
            }

            if(hashValue == null)
            {
                throw new PKIException("verifyByHash failure with missing hashValue");
            }

            if(signValue == null)
            {
                throw new PKIException("verifyByHash failure with missing signValue");
            }

            if(!Mechanisms.isValid(params))
            {
                throw new PKIException("verifyByHash failure with invalid mechanism="+ params);
            }

            boolean ret = false;
            if(Mechanisms.isSM2WithSM3(params)) {    //sm2withsm3
                SM2PublicKey publicKey = this.SM2PublicKeyFrom(pubKey);
                ret = this.SM2VerifyHash(publicKey, hashValue, signValue);
            } else if(Mechanisms.isECDSA(params)) { //ecdsa
                if(pubKey instanceof ECPublicKey) {
                    ret = this.ECDSAVerifyHash(pubKey, hashValue, signValue, params);
                } else {
                    throw new PKIException("verifyByHash failure pubKey is not supported: "+pubKey.getClass());
                }
            } else { //sha1/sha256 with RSA
                // RSA digests are DER-wrapped exactly as in signByHash, which keeps the two ByHash
                // methods symmetric.
                byte[] encodedData = HashEncoderUtil.derEncoder(params, hashValue);
                ret = this.RSAVerifyHash(pubKey, encodedData, signValue);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("verifyByHash<<<<<<Finished: verifyResult=" + ret);
            }
            return ret;
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("verifyByHash<<<<<<Failure", e);
            }
            throw new PKIException("verifyByHash failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("verifyByHash<<<<<<Failure", e);
            }
            throw new PKIException("verifyByHash failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("verifyByHash<<<<<<Failure", e);
            }
            throw new PKIException("verifyByHash failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Dispatches on the exact mechanism type string rather than on Mechanisms predicates, and
     * unlike sign it does not call Mechanisms.isValid. An unlisted string, or the same name in
     * different case, ends in the invalid-mechanism exception.
     */
    public final byte[] encrypt(Mechanism params, Key key, byte[] plaintext)
            throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encrypt>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n Key: "); buffer.append(SADKDebugger.dump(key));
            buffer.append("\n sourceData: "); buffer.append(SADKDebugger.dump(plaintext));
            logger.debug(buffer.toString());
        }

        try {
            if(params==null) {
                throw new PKIException("encrypt failure with missing mechanism");
            }
            if(key==null) {
                throw new PKIException("encrypt failure with missing key");
            }
            if(plaintext==null) {
                throw new PKIException("encrypt failure with missing sourceData");
            }

            byte[] encBuffer = null;
            String mType = params.getMechanismType();
            SM2PublicKey pubKey = null;
            // The key passes through SM2PublicKeyFrom, so any Key whose encoding the SM2PublicKey
            // constructor parses works, not just SM2PublicKey instances.
            if(mType.equals("SM2"))  {
                pubKey = this.SM2PublicKeyFrom(key);
                encBuffer = this.SM2EncryptMessage (pubKey, plaintext);
            } else if(mType.equals("SM4/ECB/PKCS7Padding") ||
                    mType.equals("SM4/CBC/PKCS7Padding")) {
                // CBC and ECB share one primitive, and the full mechanism is passed along so the
                // subclass can tell the modes apart.
                encBuffer = this.SM4EncryptMessage(params, key, plaintext);
            } else if(mType.equals("RSA/ECB/PKCS1PADDING")) {
                // The cast assumes a PublicKey. A private or secret key raises ClassCastException
                // here, which the Exception handler wraps into a PKIException.
                encBuffer = this.RSAEncryptMessage((PublicKey)key, plaintext);
            } else if(mType.equals("DESede/CBC/PKCS7Padding") ||
                    mType.equals("DESede/ECB/PKCS7Padding")) {
                encBuffer = this.DESedeEncryptMessage(params, key, plaintext);
            } else if(mType.equals("AES/CBC/PKCS7Padding") ||
                    mType.equals("AES/ECB/PKCS7Padding")) {
                encBuffer = this.AESEncryptMessage(params, key, plaintext);
            } else if(mType.equals("RC4")) {
                encBuffer = this.RC4EncryptMessage(params, key, plaintext);
            } else if(mType.equals("ECC")) {
                // ECC encryption casts the key the same way as RSA, with the same failure if it is
                // not a PublicKey.
                encBuffer = this.ECCEncryptMessage((PublicKey)key, plaintext);
            } else {
                throw new PKIException("encrypt failure with invalid mechanism=" + params);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("encrypt<<<<<<Finished: encryptBytes=" + SADKDebugger.dump(encBuffer));
            }
            return encBuffer;
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt<<<<<<Failure", e);
            }
            throw new PKIException("encrypt failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt<<<<<<Failure", e);
            }
            throw new PKIException("encrypt failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt<<<<<<Failure", e);
            }
            throw new PKIException("encrypt failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Inverse of the byte-array encrypt, with the same exact-string dispatch. RSA and ECC expect a
     * PrivateKey, while SM2 accepts any key its conversion can read.
     */
    public final byte[] decrypt(Mechanism params, Key key, byte[] ciphertext)
            throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decrypt>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n Key: "); buffer.append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: "); buffer.append(SADKDebugger.dump(ciphertext));
            logger.debug(buffer.toString());
        }

        try {
            if(params==null) {
                throw new PKIException("encrypt failure with missing mechanism");
            }
            if(key==null) {
                throw new PKIException("encrypt failure with missing key");
            }
            if(ciphertext==null) {
                throw new PKIException("encrypt failure with missing encryptData");
            }

            byte[] decBuffer = null;
            String mType = params.getMechanismType();
            SM2PrivateKey priKey = null;
            if(mType.equals("SM2")) {
                // The private key is normalized as in sign, so an SM2 key given in another Key
                // class is rebuilt from its encoding.
                priKey = this.SM2PrivateKeyFrom(key);
                decBuffer = this.SM2DecryptMessage(priKey, ciphertext);
            } else if(mType.equals("SM4/ECB/PKCS7Padding") ||
                    mType.equals("SM4/CBC/PKCS7Padding")) {
                decBuffer = this.SM4DecryptMessage(params, key, ciphertext);
            } else if(mType.equals("RSA/ECB/PKCS1PADDING")) {
                decBuffer = this.RSADecryptMessage((PrivateKey)key, ciphertext);
            } else if(mType.equals("DESede/CBC/PKCS7Padding") ||
                    mType.equals("DESede/ECB/PKCS7Padding")) {
                decBuffer = this.DESedeDecryptMessage(params, key, ciphertext);
            } else if(mType.equals("AES/CBC/PKCS7Padding") ||
                    mType.equals("AES/ECB/PKCS7Padding")) {
                decBuffer = this.AESDecryptMessage(params, key, ciphertext);
            } else if(mType.equals("RC4")) {
                // The same RC4 primitive family is used in both directions; the subclass receives
                // the mechanism and key exactly as encrypt passes them.
                decBuffer = this.RC4DecryptMessage(params, key, ciphertext);
            } else if(mType.equals("ECC")) {
                decBuffer = this.ECCDecryptMessage((PrivateKey)key, ciphertext);
            } else {
                throw new PKIException("decrypt failure with invalid mechanism=" + params);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("decrypt<<<<<<Finished: decryptBytes=" + SADKDebugger.dump(decBuffer));
            }
            return decBuffer;
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("decrypt<<<<<<Failure", e);
            }
            throw new PKIException("decrypt failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("decrypt<<<<<<Failure", e);
            }
            throw new PKIException("decrypt failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("decrypt<<<<<<Failure", e);
            }
            throw new PKIException("decrypt failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Streams the data through SymmetricHelper.fileEncrypt instead of a subclass primitive, so
     * this path behaves the same for every backend. Only the raw bytes from key.getEncoded() reach
     * the helper, and any mechanism the helper cannot handle fails there.
     */
    public final void encrypt(Mechanism params, Key key,
                              InputStream plainTextStream, OutputStream encryptTextStream) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encrypt>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n Key: "); buffer.append(SADKDebugger.dump(key));
            buffer.append("\n sourceStream: "); buffer.append(SADKDebugger.dump(plainTextStream));
            buffer.append("\n encryptStream: "); buffer.append(SADKDebugger.dump(encryptTextStream));
            logger.debug(buffer.toString());
        }

        try {
            if(params==null) {
                throw new PKIException("encrypt failure with missing mechanism");
            }
            if(key==null) {
                throw new PKIException("encrypt failure with missing key");
            }
            if(plainTextStream==null) {
                throw new PKIException("encrypt failure with missing sourceStream");
            }
            if(encryptTextStream==null) {
                throw new PKIException("encrypt failure with missing encryptStream");
            }

            // The helper is always called here with jniCompatible set to false.
            boolean jniCompatible = false;
            SymmetricHelper.fileEncrypt(jniCompatible,params, key.getEncoded(), 
                    plainTextStream, encryptTextStream);

            if(logger.isDebugEnabled()) {
                logger.debug("encrypt<<<<<<Finished");
            }
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt<<<<<<Failure", e);
            }
            throw new PKIException("encrypt failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt<<<<<<Failure", e);
            }
            throw new PKIException("encrypt failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("encrypt<<<<<<Failure", e);
            }
            throw new PKIException("encrypt failure with throwable: " + e.getMessage(), e);
        }
    }

    public final void decrypt(Mechanism params, Key key,
                              InputStream encryptTextStream, OutputStream plainTextStream) throws PKIException {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decrypt>>>>>>Running");
            buffer.append("\n mechanism: "); buffer.append(SADKDebugger.dump(params));
            buffer.append("\n Key: "); buffer.append(SADKDebugger.dump(key));
            buffer.append("\n encryptStream: "); buffer.append(SADKDebugger.dump(encryptTextStream));
            buffer.append("\n plainTextStream: "); buffer.append(SADKDebugger.dump(plainTextStream));
            logger.debug(buffer.toString());
        }

        try {
            if(params==null) {
                throw new PKIException("encrypt failure with missing mechanism");
            }
            if(key==null) {
                throw new PKIException("encrypt failure with missing key");
            }
            if(encryptTextStream==null) {
                throw new PKIException("encrypt failure with missing encryptStream");
            }
            if(plainTextStream==null) {
                throw new PKIException("encrypt failure with missing plainTextStream");
            }

            boolean jniCompatible = false;
            // Decryption uses the same helper with the same false flag and the raw key bytes, so
            // the stream format must be what fileEncrypt writes with that flag.
            SymmetricHelper.fileDecrypt(jniCompatible, params, key.getEncoded(), 
                                        encryptTextStream, plainTextStream);

            if(logger.isDebugEnabled()) {
                logger.debug("decryp<<<<<<Finished");
            }
        } catch (PKIException e) {
            if(logger.isErrorEnabled()) {
                logger.error("decryp<<<<<<Failure", e);
            }
            throw new PKIException("decrypt failure with exception: " + e.getMessage(), e);
        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("decryp<<<<<<Failure", e);
            }
            throw new PKIException("decrypt failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            if(logger.isErrorEnabled()) {
                logger.error("decryp<<<<<<Failure", e);
            }
            throw new PKIException("decrypt failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Always returns null, so no JCA Provider object can be obtained through this class.
     */
    public final Provider getProvider() {
        return null;
    }

    /**
     * A fixed name, identical for every subclass because the method is final.
     */
    public final String getProviderName() {
        return "CFCA";
    }

    // ===================================================================
    // protected method part
    protected final SM2PublicKey SM2PublicKeyFrom(Key key) {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2PublicKeyFrom::>>>>>>Running");
            buffer.append("\n key: "); buffer.append(SADKDebugger.dump(key));
            logger.debug(buffer.toString());
        }

        // An SM2PublicKey is returned as the same object. Any other key is rebuilt from
        // getEncoded(), so its encoding must be one the SM2PublicKey constructor parses, or that
        // constructor's error propagates. A null key is not checked here; every caller in this
        // class rejects null first.
        SM2PublicKey sm2PublicKey = null;
        if(key instanceof SM2PublicKey) {
            sm2PublicKey = (SM2PublicKey)key;
        } else {
            sm2PublicKey = new SM2PublicKey(key.getEncoded());
        }

        if(logger.isDebugEnabled()) {
            logger.debug("SM2PublicKeyFrom::<<<<<<Finished: sm2PublicKey=" + SADKDebugger.dump(sm2PublicKey));
        }

        return sm2PublicKey;
    }

    protected final SM2PrivateKey SM2PrivateKeyFrom(Key key) {

        if(logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2PrivateKeyFrom::>>>>>>Running");
            buffer.append("\n key: "); buffer.append(SADKDebugger.dump(key));
            logger.debug(buffer.toString());
        }

        // Same rule for private keys: an SM2PrivateKey passes through as is, and anything else is
        // rebuilt from its encoding by the SM2PrivateKey constructor.
        SM2PrivateKey sm2PrivateKey = null;
        if(key instanceof SM2PrivateKey) {
            sm2PrivateKey = (SM2PrivateKey)key;
        } else {
            sm2PrivateKey = new SM2PrivateKey(key.getEncoded());
        }

        if(logger.isDebugEnabled()) {
            logger.debug("SM2PrivateKeyFrom::<<<<<<Finished: sm2PrivateKey=" + SADKDebugger.dump(sm2PrivateKey));
        }
        return sm2PrivateKey;
    }

    // ===================================================================
    // abstract method part
    protected abstract KeyPair SM2GenerateKeyPair() throws PKIException;

    /**
     * Receives generateKeyPair's keySize unchanged; no range check happens before this call.
     */
    protected abstract KeyPair RSAGenerateKeyPair(int bitLength) throws PKIException;

    /**
     * Gets the whole mechanism from generateKeyPair, so any parameters the subclass needs are read
     * from it.
     */
    protected abstract KeyPair ECCGenerateKeyPair(Mechanism param) throws PKIException;

    protected abstract byte[] SM2EncryptMessage(SM2PublicKey pkey, byte[] plainTextBuf)
            throws PKIException;

    protected abstract byte[] SM2DecryptMessage(SM2PrivateKey skey, byte[] cipherTextBuf)
            throws PKIException;

    /**
     * Called by sign with a digest from SM2HashMessage or SM2HashFile, and by signByHash with the
     * caller's digest unchanged.
     */
    protected abstract byte[] SM2SignHash(SM2PrivateKey skey, byte[] hashBuf)
            throws PKIException;

    /**
     * Used for the Z-including digest and, in compatibility mode, for the Z-free one. verify
     * treats false as a plain mismatch and may call this twice per request.
     */
    protected abstract boolean SM2VerifyHash(SM2PublicKey pkey, byte[] hashBuf, byte[] sigBuf)
            throws PKIException;

    /**
     * sign may pass a null pkey when useZValue is false, while verify always passes a key and
     * tries true before false.
     */
    protected abstract byte[] SM2HashMessage(SM2PublicKey pkey, byte[] dataBuf, boolean useZValue)
            throws PKIException;

    /**
     * Only the stream sign calls this overload; the stream verify uses the five-argument
     * SM2HashFile instead.
     */
    protected abstract byte[] SM2HashFile(SM2PublicKey pkey, InputStream dataStream, boolean useZValue)
            throws PKIException;

    protected abstract byte[] RSAEncryptMessage(PublicKey pkey, byte[] plainTextBuf)
            throws PKIException;

    protected abstract byte[] RSADecryptMessage(PrivateKey skey, byte[] cipherTextBuf)
            throws PKIException;

    /**
     * Receives either the two-argument RSAHashMessage or RSAHashFile output from sign, or a
     * DER-encoded digest from signByHash.
     */
    protected abstract byte[] RSASignHash(PrivateKey skey, byte[] hashBuf)
            throws PKIException;

    /**
     * Fed the same kinds of input as RSASignHash: hash output from verify, or a DER-encoded digest
     * from verifyByHash.
     */
    protected abstract boolean RSAVerifyHash(PublicKey pkey, byte[] hashBuf, byte[] sigBuf)
            throws PKIException;

    protected abstract byte[] RSAHashMessage(Mechanism params, byte[] dataBuf)
            throws PKIException;

    /**
     * Only the ECDSA branches call this overload, always with false.
     */
    protected abstract byte[] RSAHashMessage(Mechanism params, byte[] dataBuf, boolean impact)
            throws PKIException;

    protected abstract byte[] RSAHashFile(Mechanism params, InputStream dataStream)
            throws PKIException;

    /**
     * Only the ECDSA stream branches call this overload, always with false.
     */
    protected abstract byte[] RSAHashFile(Mechanism params, InputStream dataStream, boolean impact)
            throws PKIException;

    protected abstract byte[] SM4EncryptMessage(Mechanism params, Key key, byte[] plainTextBuf)
            throws PKIException;

    protected abstract byte[] SM4DecryptMessage(Mechanism params, Key key, byte[] cipherTextBuf)
            throws PKIException;

    protected abstract byte[] RC4EncryptMessage(Mechanism params, Key key, byte[] plainTextBuf)
            throws PKIException;

    protected abstract byte[] RC4DecryptMessage(Mechanism params, Key key, byte[] cipherTextBuf)
            throws PKIException;

    protected abstract byte[] DESedeEncryptMessage(Mechanism params, Key key, byte[] plainTextBuf)
            throws PKIException;

    protected abstract byte[] DESedeDecryptMessage(Mechanism params, Key key, byte[] cipherTextBuf)
            throws PKIException;

    protected abstract byte[] AESEncryptMessage(Mechanism params, Key key, byte[] plainTextBuf)
            throws PKIException;

    protected abstract byte[] AESDecryptMessage(Mechanism params, Key key, byte[] cipherTextBuf)
            throws PKIException;

    /**
     * Only the stream verify calls this. It passes the compatibility flag and two 32-byte arrays
     * to fill, then reads digest as the Z-including hash and digest2 as the Z-free hash.
     */
    protected abstract void SM2HashFile(SM2PublicKey pkey, boolean useZValue, InputStream dataStream,
                                        byte[] digest, byte[] digest2) throws PKIException;

    /**
     * Both sign overloads and signByHash reach this only after confirming that skey is an
     * ECPrivateKey.
     */
    protected abstract byte[] ECDSASignHash(PrivateKey skey, byte[] hashBuf, Mechanism params)
            throws PKIException;

    /**
     * verify and verifyByHash reach this only after confirming that pkey is an ECPublicKey.
     */
    protected abstract boolean ECDSAVerifyHash(PublicKey pkey, byte[] hashBuf, byte[] sigBuf, Mechanism mechanism)
            throws PKIException;

    /**
     * encrypt reaches this under the ECC type string with the key already cast to PublicKey.
     */
    protected abstract byte[] ECCEncryptMessage(PublicKey pkey, byte[] plainTextBuf)
            throws PKIException;

    /**
     * decrypt reaches this under the ECC type string with the key already cast to PrivateKey.
     */
    protected abstract byte[] ECCDecryptMessage(PrivateKey skey, byte[] cipherTextBuf)
            throws PKIException;
}
