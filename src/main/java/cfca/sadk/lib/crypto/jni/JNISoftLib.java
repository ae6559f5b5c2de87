/*
 * Carries out the BaseLib cryptographic operations mostly through native JNI helpers, and hands
 * out a single shared, lazily created Session. SM2 and RSA key generation, encryption, signing and
 * hashing go to JNISM2, JNIRSA, JNIDigest, SM2PackageUtil, RSAPackageUtil, HashUtil or
 * DummySM2Card. SM4, RC4, DESede and AES go to SymmetricHelper, and ECC work is forwarded to the
 * BCSoftLib session. Most methods follow one pattern: log the inputs when debug is on, do the
 * work, and turn any Exception or Error into a PKIException, so callers see a single failure type.
 * The only shared fields are the logger and the singleton reference, and no method stores per-call
 * data in fields.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.util.BigIntegerUtil;
import cfca.sadk.algorithm.util.PKCS8ToPKCS1Util;
import cfca.sadk.algorithm.util.SymmetricHelper;
import cfca.sadk.lib.crypto.BaseLib;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.dummy.DummySM2Card;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.signature.rsa.RSAPackageUtil;
import cfca.sadk.signature.sm2.SM2PackageUtil;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.util.HashUtil;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Objects;

/**
 * JNI 软密码库实现
 */
public final class JNISoftLib extends BaseLib{

    /**
     * Shared by every method for diagnostics. Each debug and error message is built only after its
     * isDebugEnabled or isErrorEnabled check, so the string work and the SADKDebugger dumps cost
     * nothing when that level is off.
     */
    protected static final Logger logger = LoggerFactory.getLogger(JNISoftLib.class);

    /**
     * Holds the one shared instance. Declaring it volatile lets a thread that reads it outside the
     * lock in INSTANCE see a fully constructed object, which double-checked locking depends on.
     */
    private static volatile Session singleton;

    /**
     * 获取JNISoftLib引用实例
     * @return
     */
    public static final Session INSTANCE(){

        // The first, unlocked test keeps calls lock-free once the instance exists. The second test
        // inside the lock stops two threads that both saw null from each creating an instance.
        if(Objects.isNull(singleton)){
            synchronized (JNISoftLib.class){
                if(Objects.isNull(singleton)){
                    singleton = new JNISoftLib();
                }
            }
        }

        // Every caller receives this same object, so the operations below must stay free of
        // per-call state kept in fields, or concurrent callers would interfere.
        return singleton;
    }

    
    /**生成SM2密钥对<br/>
     * @return
     * @throws PKIException
     */
    @Override
    protected final KeyPair SM2GenerateKeyPair() throws PKIException {

        if(logger.isDebugEnabled()){
            logger.debug("SM2GenerateKeyPair>>>>>>Running");
        }

        try{

            // Key generation is handed to the shared DummySM2Card.dummy object with the arguments
            // true, 0 and 0. Its KeyPair is returned exactly as received, with no extra checks in
            // this method.
            KeyPair keypair = DummySM2Card.dummy.generateKeyPair(true,0,0);


            if(logger.isDebugEnabled()){
                logger.debug("SM2GenerateKeyPair<<<<<<Finished: keypair=" + SADKDebugger.dump(keypair));
            }

            return keypair;

        }catch (Exception e){
            if(logger.isErrorEnabled()){
                logger.error("SM2GenerateKeyPair<<<<<<operation failure: " + e.getMessage(), e);
            }

            throw new PKIException("SM2GenerateKeyPair<<<<<<operation failure: " + e.getMessage(), e);

        }catch (Throwable e){

            // The two catch branches differ only in the message text. The Throwable branch also
            // catches Errors, which the Exception branch cannot, so no raw Error leaves this
            // method and callers handle only PKIException, with the original failure kept as its
            // cause.
            if(logger.isErrorEnabled()){
                logger.error("SM2GenerateKeyPair<<<<<<operation failure: " + e.getMessage(), e);
            }

            throw new PKIException("SM2GenerateKeyPair<<<<<<operation failure: " + e.getMessage(), e);
        }

    }


    /**生成RSA密钥对<br/>
     * @param bitLength 模的位数
     * @return java.security.KeyPair RSA密钥对
     */
    @Override
    protected final KeyPair RSAGenerateKeyPair(int bitLength) throws PKIException {

        if(logger.isDebugEnabled()){
            logger.debug("RSAGenerateKeyPair::>>>>>>Running: bitLength=" + bitLength);
        }

        try{
            // This method does not check the range of bitLength. Whatever JNIRSA throws for a size
            // it refuses reaches the caller wrapped in a PKIException.
            KeyPair keypair = JNIRSA.RSAGenerateKeyPair(bitLength);

            if(logger.isDebugEnabled()){
                logger.debug("RSAGenerateKeyPair::<<<<<<Finished: keypair=" + SADKDebugger.dump(keypair));
            }

            return keypair;

        }catch (Exception e){
            if(logger.isErrorEnabled()){
                logger.error("RSAGenerateKeyPair::<<<<<<Failure", e);
            }

            throw new PKIException("RSAGenerateKeyPair failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if(logger.isErrorEnabled()){
                logger.error("RSAGenerateKeyPair::<<<<<<Failure", e);
            }

            throw new PKIException("RSAGenerateKeyPair failure with throwable: " + e.getMessage(), e);

        }
    }


    /**用SM2公钥加密<br/>
     * @param sm2PublicKey SM2PublicKey
     * @param message 原文
     * @return 密文
     */
    @Override
    protected final byte[] SM2EncryptMessage(SM2PublicKey sm2PublicKey, byte[] message) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2EncryptMessage::>>>>>>Running");
            buffer.append("\n sm2PublicKey: ");
            buffer.append(SADKDebugger.dump(sm2PublicKey));
            buffer.append("\n message: ");
            buffer.append(SADKDebugger.dump(message));
            logger.debug(buffer.toString());
        }

        try {
            // The native encryptor writes into a caller-sized buffer that is exactly 96 bytes
            // longer than the plaintext, so a 20-byte message gets a 116-byte buffer. The
            // decryption path reverses this by sizing its plaintext at ciphertext length minus 96.
            // A null message fails right here with a NullPointerException, which is wrapped below.
            byte[] encryptData = new byte[message.length + 96];
            // Each public coordinate goes through asUnsigned32ByteArray before the native call.
            // The call takes X and Y as two separate arrays, not as an encoded point.
            byte[] pubX = BigIntegerUtil.asUnsigned32ByteArray(sm2PublicKey.getPubXByInt());
            byte[] pubY = BigIntegerUtil.asUnsigned32ByteArray(sm2PublicKey.getPubYByInt());

            JNISM2.encrypt(message, pubX, pubY, encryptData);
            // The raw native output is first parsed as the C1_C2_C3_WITHOUT_0x04 layout. The next
            // step reads a static CompatibleConfig setting on every call, so changing that setting
            // changes the byte layout of every later ciphertext without any change to this code.
            ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, ASN1SM2Cipher.C1_C2_C3_WITHOUT_0x04);

            // 按兼容配置指定的格式输出密文
            encryptData = asn1.getEncryptedBytes(CompatibleConfig.SM2OutputFormatEncryptedBytes);

            if (logger.isDebugEnabled()) {
                logger.debug("SM2EncryptMessage::<<<<<<Finished: encryptData=" + SADKDebugger.dump(encryptData));
            }

            return encryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2EncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM2EncryptMessage failure with exception: " + e.getMessage(), e);

        } catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("SM2EncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM2EncryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用SM2私钥解密<br/>
     * @param sm2PrivateKey SM2PrivateKey
     * @param encryptData 密文
     * @return 原文
     */
    @Override
    protected final byte[] SM2DecryptMessage(SM2PrivateKey sm2PrivateKey, byte[] encryptData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2DecryptMessage::>>>>>>Running");
            buffer.append("\n sm2PrivateKey: ");
            buffer.append(SADKDebugger.dump(sm2PrivateKey));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        try{
            // The private scalar is converted once to an unsigned 32-byte array and shared by all
            // the decoding attempts below.
            byte[] dBytes = BigIntegerUtil.asUnsigned32ByteArray(sm2PrivateKey.getDByInt());

            // 依次尝试不同的密文格式
            byte[] decryptedBytes = SM2DecryptMessage(dBytes, encryptData, 1);

            // The attempts run in a fixed order: format code 1, then format code 4, then the input
            // taken as already being in the native raw layout. The first two helpers return null
            // on any failure, so the first one that succeeds ends the search. The last call can
            // throw, and that exception is wrapped by the catch below.
            if(Objects.isNull(decryptedBytes)){
                decryptedBytes = SM2DecryptMessage(dBytes, encryptData, 4);
            }
            if(Objects.isNull(decryptedBytes)){
                decryptedBytes = SM2DecryptMessage(dBytes, encryptData);
            }

            // Reached only when encryptData is null. For a non-null input the final raw attempt
            // either returns a buffer or throws. This PKIException is itself caught by the
            // Exception branch below and wrapped a second time, so its text ends up nested inside
            // the outer message.
            if(Objects.isNull(decryptedBytes)){
                throw new PKIException("SM2DecryptMessage failure!!!decryptedBytes return null");
            }

            return decryptedBytes;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2DecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM2DecryptMessage failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("SM2DecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM2DecryptMessage failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * Parses encryptData as an ASN1SM2Cipher with the given format code and re-encodes it into the
     * C1_C2_C3_WITHOUT_0x04 layout that the native decryptor takes, then decrypts it. A successful
     * result returns from inside the try. Any Exception, whether from parsing or from decryption,
     * is swallowed and reported as null so the caller can try the next format.
     */
    private final byte[] SM2DecryptMessage(byte[] dBytes, byte[] encryptData, int encryptedType){
        byte[] encryptedBytes = null;
        try{
            ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, encryptedType);
            encryptedBytes = asn1.getEncryptedBytes(ASN1SM2Cipher.C1_C2_C3_WITHOUT_0x04);
            return SM2DecryptMessage(dBytes, encryptedBytes);
        }catch(Exception e){
            // Without this reset, a failure inside the decryption step would return the re-encoded
            // ciphertext assigned a few lines up, and the caller would take it for plaintext.
            encryptedBytes = null;
        }
        return encryptedBytes;
    }

    /**
     * Decrypts a buffer that is already in the native raw layout. The plaintext buffer is the
     * ciphertext length minus 96, so a 116-byte input yields 20 bytes. A null input returns null.
     * An input shorter than 96 bytes throws NegativeArraySizeException, which this method does not
     * catch.
     */
    private final byte[] SM2DecryptMessage(byte[] dBytes, byte[] encryptedBytes) throws Exception{
        byte[] plainText = null;
        byte[] decryptedBytes = null;
        if(Objects.nonNull(encryptedBytes)){
            plainText = new byte[encryptedBytes.length - 96];
            JNISM2.decrypt(encryptedBytes, dBytes, plainText);
            decryptedBytes = plainText;
        }
        return decryptedBytes;

    }


    /** 用SM2私钥对数据的杂凑进行签名运算<br/>
     * @param sm2PrivateKey SM2PrivateKey
     * @param hashValue 摘要值
     * @return 签名值
     */
    @Override
    protected final byte[] SM2SignHash(SM2PrivateKey sm2PrivateKey, byte[] hashValue) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2SignHash::>>>>>>Running");
            buffer.append("\n sm2PrivateKey: ");
            buffer.append(SADKDebugger.dump(sm2PrivateKey));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            logger.debug(buffer.toString());
        }


        try {

            // The key is passed as its BigInteger scalar from dBigInteger. hashValue is handed
            // over unchanged with no hashing here, so callers supply a digest such as the one
            // SM2HashMessage produces.
            byte[] signValue = SM2PackageUtil.encryptByJNI(hashValue, sm2PrivateKey.dBigInteger());

            if (logger.isDebugEnabled()) {
                logger.debug("SM2SignHash::<<<<<<Finished: signValue=" + SADKDebugger.dump(signValue));
            }
            return signValue;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2SignHash::<<<<<<Failure", e);
            }

            throw new PKIException("SM2SignHash failure with exception: " + e.getMessage(), e);

        } catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("SM2SignHash::<<<<<<Failure", e);
            }

            throw new PKIException("SM2SignHash failure with throwable: " + e.getMessage(), e);
        }
    }


    /** 用SM2公钥验证签名<br/>
     * @param sm2PublicKey SM2PublicKey
     * @param hashValue 摘要值
     * @param signValue 签名值
     * @return
     */
    @Override
    protected final boolean SM2VerifyHash(SM2PublicKey sm2PublicKey, byte[] hashValue, byte[] signValue) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2VerifyHash::>>>>>>Running");
            buffer.append("\n sm2PublicKey: ");
            buffer.append(SADKDebugger.dump(sm2PublicKey));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n signValue: ");
            buffer.append(SADKDebugger.dump(signValue));
            logger.debug(buffer.toString());
        }


        try {
            // Only a thrown exception becomes a PKIException. The true or false that verifyByJNI
            // returns is passed back unchanged, so a false result and an exception reach the
            // caller as different outcomes.
            boolean verifyResult = SM2PackageUtil.verifyByJNI(hashValue, signValue, sm2PublicKey.getPubX(), sm2PublicKey.getPubY());

            if (logger.isDebugEnabled()) {
                logger.debug("SM2VerifyHash::<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2VerifyHash::<<<<<<Failure", e);
            }

            throw new PKIException("SM2VerifyHash failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("SM2VerifyHash::<<<<<<Failure", e);
            }

            throw new PKIException("SM2VerifyHash failure with throwable: " + e.getMessage(), e);
        }
    }


    /** 用SM2公钥对数据的原文进行杂凑运算<br/>
     * @param sm2PubKey SM2PublicKey
     * @param message 原文
     * @param withZ 是否使用Z值
     * @return 摘要值
     */
    @Override
    protected final byte[] SM2HashMessage(SM2PublicKey sm2PubKey, byte[] message, boolean withZ) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2HashMessage::>>>>>>Running");
            buffer.append("\n sm2PublicKey: ");
            buffer.append(SADKDebugger.dump(sm2PubKey));
            buffer.append("\n message: ");
            buffer.append(SADKDebugger.dump(message));
            buffer.append("\n withZ: " + withZ);
            logger.debug(buffer.toString());
        }


        try {

            // The digest engine is built with the numeric selector 922 and writes its result into
            // this 32-byte array from offset 0. A new engine is made on each call, so no digest
            // state carries over between calls or between threads sharing the singleton.
            byte[] hashValue = new byte[32];
            JNIDigest sm3Hash = new JNIDigest(922);

            // With withZ set, the key's default Z value is fed in before the message, so the
            // digest covers Z followed by the message. Swapping the two updates would give a
            // different value. sm2PubKey is dereferenced only on this branch.
            if(withZ){
                sm3Hash.update(sm2PubKey.getDefaultZ());
            }

            sm3Hash.update(message);

            sm3Hash.doFinal(hashValue, 0);

            if (logger.isDebugEnabled()) {
                logger.debug("SM2HashMessage::<<<<<<Finished: hashValue=" + SADKDebugger.dump(hashValue));
            }
            return hashValue;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2HashMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM2HashMessage failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("SM2HashMessage::<<<<<<Failure",e);
            }

            throw new PKIException("SM2HashMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用SM2公钥对文件的杂凑进行杂凑运算<br/>
     * @param sm2PubKey SM2PublicKey
     * @param stream 文件输入流
     * @param withZ 是否使用Z值
     * @return 摘要值
     */
    @Override
    protected final byte[] SM2HashFile(SM2PublicKey sm2PubKey, InputStream stream, boolean withZ) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2HashFile::>>>>>>Running");
            buffer.append("\n sm2PublicKey: ");
            buffer.append(SADKDebugger.dump(sm2PubKey));
            buffer.append("\n stream: ");
            buffer.append(SADKDebugger.dump(stream));
            buffer.append("\n withZ: " + withZ);
            logger.debug(buffer.toString());
        }


        try {

            byte[] hashValue = new byte[32];
            // The stream is read to its end in chunks of up to 65536 bytes. Nothing in this method
            // closes it, so closing stays with the caller. A read failure aborts the hash and
            // surfaces as a PKIException.
            byte[] buffer = new byte[65536];
            JNIDigest engine = new JNIDigest(922);
            if(withZ){
                engine.update(sm2PubKey.getDefaultZ());
            }

            int rLength = 0;
            byte[] data = null;
            while ((rLength = stream.read(buffer, 0, buffer.length)) != -1) {
                // A short read is copied into an exact-size array because update is called with
                // the whole array, and the full buffer would still hold bytes from an earlier
                // chunk. For example, a 70000-byte stream might arrive as 65536 bytes, passed as
                // the buffer itself, and then 4464 bytes, copied into a new 4464-byte array.
                if(rLength < buffer.length){
                    data = new byte[rLength]; //读数据
                    System.arraycopy(buffer,0,data,0,data.length);
                }else{
                    data = buffer;
                }
                engine.update(data);
            }

            // Finalization happens only after read returns -1, so the digest covers the Z prefix,
            // when present, plus every byte of the stream in order.
            engine.doFinal(hashValue, 0);

            if (logger.isDebugEnabled()) {
                logger.debug("SM2HashFile::<<<<<<Finished: hashValue=" + SADKDebugger.dump(hashValue));
            }
            return hashValue;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2HashFile::<<<<<<Failure", e);
            }

            throw new PKIException("SM2HashFile failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("SM2HashFile::<<<<<<Failure",e);
            }

            throw new PKIException("SM2HashFile failure with throwable: " + e.getMessage(), e);
        }
    }


    /**用RSA公钥加密<br/>
     * @param publicKey RSA公钥
     * @param message 原文
     * @return 密文
     */
    @Override
    protected final byte[] RSAEncryptMessage(PublicKey publicKey, byte[] message) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSAEncryptMessage::>>>>>>Running");
            buffer.append("\n publicKey: ");
            buffer.append(SADKDebugger.dump(publicKey));
            buffer.append("\n message: ");
            buffer.append(SADKDebugger.dump(message));
            logger.debug(buffer.toString());
        }

        try {
            byte[] encryptData = null;

            // A null message is rejected here so the failure carries a readable reason in the
            // PKIException, instead of surfacing later from the padding or key code.
            if (null == message) {
                throw new Exception("the source data is null,can not encrypt!!!");
            }

            // A key that does not implement RSAPublicKey fails this cast with ClassCastException,
            // which the catch below turns into a PKIException.
            RSAPublicKey pubKey = (RSAPublicKey) publicKey;

            // The key is re-encoded by PKCS8ToPKCS1Util into the byte form that the native
            // public-key call takes alongside the padded input.
            byte[] pkcs1PubKey = PKCS8ToPKCS1Util.RSAP8ToP1PubKey(pubKey);

            // 填充原文
            byte[] input = PKCS1Encoding.addPKCS1Padding(message, pubKey);

            // 计算模长
            int bitLen = pubKey.getModulus().bitLength();

            // 计算分组字节长度，+ 7 是为了向上取整
            int blockLen = (bitLen + 7) / 8;

            // 进行加密，其中 blockLen 为模的字节长度
            encryptData = new byte[blockLen];
            // The output buffer is exactly the modulus length in bytes. A 2048-bit modulus gives
            // (2048 + 7) / 8 = 256 bytes, and a 1025-bit modulus gives 1032 / 8 = 129. The native
            // call fills one block, and this method has no loop, so a message is never split
            // across several blocks here.
            JNIRSA.dowithPublicKey(input, pkcs1PubKey, encryptData);

            if (logger.isDebugEnabled()) {
                logger.debug("RSAEncryptMessage::<<<<<<Finished: encryptData=" + SADKDebugger.dump(encryptData));
            }

            return encryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("RSAEncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RSAEncryptMessage failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("RSAEncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RSAEncryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用RSA私钥解密<br/>
     * @param privateKey RSA私钥
     * @param encryptData 密文
     * @return 原文
     */
    @Override
    protected final byte[] RSADecryptMessage(PrivateKey privateKey, byte[] encryptData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSADecryptMessage::>>>>>>Running");
            buffer.append("\n PrivateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        try {
            byte[] decryptData = null;

            // A null ciphertext is rejected before any key conversion or native work starts.
            if (null == encryptData) {
                throw new Exception("the encrypt data is null,can not decrypt!!!");
            }

            // As with encryption, a key that is not an RSAPrivateKey causes ClassCastException,
            // which is wrapped as PKIException.
            RSAPrivateKey priKey = (RSAPrivateKey) privateKey;

            byte[] pkcs1PriKey = PKCS8ToPKCS1Util.RSAP8ToP1PriKey(priKey);

            int bitLen = priKey.getModulus().bitLength();

            // 计算分组字节长度，+ 7 是为了向上取整
            int blockLen = (bitLen + 7) / 8;

            // The recovered block is sized to the modulus byte length. A 3072-bit modulus gives
            // (3072 + 7) / 8 = 384 bytes, which the native private-key operation fills completely.
            byte[] paddingData = new byte[blockLen];

            JNIRSA.dowithPrivateKey(encryptData, pkcs1PriKey, paddingData);

            // The padding can only be removed after the private-key operation, because it exists
            // only in the recovered block. Any exception from delPKCS1Padding reaches the caller
            // as a PKIException.
            decryptData = PKCS1Encoding.delPKCS1Padding(paddingData);

            if (logger.isDebugEnabled()) {
                logger.debug("RSADecryptMessage::<<<<<<Finished: decryptData=" + SADKDebugger.dump(decryptData));
            }

            return decryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("RSADecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RSADecryptMessage failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("RSADecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RSADecryptMessage failure with throwable: " + e.getMessage(), e);
        }
    }


    /**用RSA私钥对数据的杂凑进行签名运算<br/>
     * @param privateKey RSA私钥
     * @param hashWithAlgorithm 摘要值
     * @return 签名值
     */
    @Override
    protected final byte[] RSASignHash(PrivateKey privateKey, byte[] hashWithAlgorithm) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSASignHash::>>>>>>Running");
            buffer.append("\n PrivateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n hashWithAlgorithm: ");
            buffer.append(SADKDebugger.dump(hashWithAlgorithm));
            logger.debug(buffer.toString());
        }

        try {

            // The input is passed through unchanged, with no hashing or encoding here. In this
            // class, values named hashWithAlgorithm are produced by RSAHashMessage and
            // RSAHashFile, which request the DER-encoded form by default.
            byte[] signValue = RSAPackageUtil.encryptByJNI(hashWithAlgorithm, privateKey);
            if (logger.isDebugEnabled()) {
                logger.debug("RSASignHash::<<<<<<Finished: signValue=" + SADKDebugger.dump(signValue));
            }
            return signValue;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("RSASignHash::<<<<<<Failure", e);
            }

            throw new PKIException("RSASignHash failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("RSASignHash::<<<<<<Failure", e);
            }

            throw new PKIException("RSASignHash failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用RSA公钥验证签名<br/>
     * @param publicKey RSA公钥
     * @param hashWithAlgorithm 摘要值
     * @param signValue 签名值
     * @return 验证结果boolean
     */
    @Override
    protected final boolean RSAVerifyHash(PublicKey publicKey, byte[] hashWithAlgorithm, byte[] signValue) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSAVerifyHash::>>>>>>Running");
            buffer.append("\n publicKey: ");
            buffer.append(SADKDebugger.dump(publicKey));
            buffer.append("\n hashWithAlgorithm: ");
            buffer.append(SADKDebugger.dump(hashWithAlgorithm));
            buffer.append("\n signValue: ");
            buffer.append(SADKDebugger.dump(signValue));
            logger.debug(buffer.toString());
        }

        try {

            // Verification recovers the signed block with the public key and compares it with
            // hashWithAlgorithm through isRSAHashEqual; there is no single native verify call. An
            // unequal block gives false, and an exception from either step becomes a PKIException.
            byte[] decryptedBytes = RSAPackageUtil.decryptByJNI(signValue, publicKey);

            boolean verifyResult = RSAPackageUtil.isRSAHashEqual(decryptedBytes, hashWithAlgorithm);

            if (logger.isDebugEnabled()) {
                logger.debug("RSAVerifyHash::<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("RSAVerifyHash::<<<<<<Failure", e);
            }

            throw new PKIException("RSAVerifyHash failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("RSAVerifyHash::<<<<<<Failure", e);
            }

            throw new PKIException("RSAVerifyHash failure with throwable: " + e.getMessage(), e);
        }
    }


    /**
     * 符合RSA算法的对数据的原文进行杂凑运算<br/>
     * 结果带有摘要算法的DER编码。
     *
     * @param mechanism 签名计算机制 Mechanism
     * @param message 被计算摘要的数据
     * @return 摘要值
     */
    @Override
    protected final byte[] RSAHashMessage(Mechanism mechanism, byte[] message) throws PKIException {
        // The short form always requests the DER-encoded digest by passing true.
        return RSAHashMessage(mechanism, message, true);
    }


    /**
     * isDerEncoding is forwarded to HashUtil. With true, the digest comes back with its algorithm
     * encoding, as the short form describes. With false, the result is whatever HashUtil returns
     * for that flag.
     */
    @Override
    protected byte[] RSAHashMessage(Mechanism mechanism, byte[] message, boolean isDerEncoding) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSAHashMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n message: ");
            buffer.append(SADKDebugger.dump(message));
            logger.debug(buffer.toString());
        }

        try {
            byte[] hashWithAlgorithm = HashUtil.RSAHashMessageByJNI(message, mechanism, isDerEncoding);

            if (logger.isDebugEnabled()) {
                logger.debug("RSAHashMessage::<<<<<<Finished: hashWithAlgorithm=" + SADKDebugger.dump(hashWithAlgorithm));
            }
            return hashWithAlgorithm;

        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("RSAHashMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RSAHashMessage failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("RSAHashMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RSAHashMessage failure with throwable: " + e.getMessage(), e);
        }
    }


    /**
     * 符合RSA算法的原文对文件的杂凑进行杂凑运算<br/>
     * 结果带有摘要算法的DER编码。
     *
     * @param mechanism 签名计算机制 Mechanism
     * @param stream 文件输入流
     * @return 摘要值
     */
    @Override
    protected final byte[] RSAHashFile(Mechanism mechanism, InputStream stream) throws PKIException {
        // Same default as RSAHashMessage: true requests the DER-encoded form.
        return RSAHashFile(mechanism,stream,true);
    }

    @Override
    protected final byte[] RSAHashFile(Mechanism mechanism, InputStream stream,boolean isDerEncoding) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSAHashFile::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n stream: ");
            buffer.append(SADKDebugger.dump(stream));
            logger.debug(buffer.toString());
        }

        try {
            // The whole stream is read inside HashUtil. Nothing in this method closes it.
            byte[] hashWithAlgorithm = HashUtil.RSAHashFileByJNI(stream,mechanism,isDerEncoding);
            if (logger.isDebugEnabled()) {
                logger.debug("RSAHashFile::<<<<<<Finished: hashWithAlgorithm=" + SADKDebugger.dump(hashWithAlgorithm));
            }
            return hashWithAlgorithm;

        } catch (Exception e) {

            if (logger.isErrorEnabled()) {
                logger.error("RSAHashFile::<<<<<<Failure", e);
            }

            throw new PKIException("RSAHashFile failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("RSAHashFile::<<<<<<Failure", e);
            }

            throw new PKIException("RSAHashFile failure with throwable: " + e.getMessage(), e);
        }
    }


    /**用SM4密钥加密<br/>
     * @param mechanism
     * @param key
     * @param message 原文字节数组
     * @return 密文字节数组
     */
    @Override
    protected final byte[] SM4EncryptMessage(Mechanism mechanism, Key key, byte[] message) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM4EncryptMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n message: ");
            buffer.append(SADKDebugger.dump(message));
            logger.debug(buffer.toString());
        }

        try {
            // The key is passed as its encoded bytes, so a null key fails at getEncoded and is
            // wrapped as a PKIException. mechanism is forwarded untouched. The leading true is the
            // same flag that the RC4 and DESede methods pass, while the AES methods pass false.
            byte[] encryptData = SymmetricHelper.dataEncrypt(true, mechanism, key.getEncoded(), message);

            if (logger.isDebugEnabled()) {
                logger.debug("SM4EncryptMessage::<<<<<<Finished: encryptData=" + SADKDebugger.dump(encryptData));
            }
            return encryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM4EncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM4EncryptMessage failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {

            if (logger.isErrorEnabled()) {
                logger.error("SM4EncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM4EncryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用SM4密钥解密<br/>
     * @param mechanism
     * @param key
     * @param encryptData 密文字节数组
     * @return 原文字节数组
     */
    @Override
    protected final byte[] SM4DecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM4DecryptMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        try {
            // Mirrors SM4EncryptMessage with the same true flag, mechanism and encoded key bytes,
            // so both directions must be given the same mechanism and key.
            byte[] decryptData = SymmetricHelper.dataDecrypt(true, mechanism, key.getEncoded(), encryptData);

            if (logger.isDebugEnabled()) {
                logger.debug("SM4DecryptMessage::<<<<<<Finished: decryptData=" + SADKDebugger.dump(decryptData));
            }
            return decryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM4DecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM4DecryptMessage failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM4DecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("SM4DecryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用RC4密钥加密<br/>
     * @param mechanism
     * @param key
     * @param message 原文字节数组
     * @return 密文字节数组
     */
    @Override
    protected final byte[] RC4EncryptMessage(Mechanism mechanism, Key key, byte[] message) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RC4EncryptMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n message: ");
            buffer.append(SADKDebugger.dump(message));
            logger.debug(buffer.toString());
        }

        try {
            // The SymmetricHelper call here matches the SM4 and DESede ones argument for argument.
            // Which cipher actually runs therefore depends only on mechanism and key, not on which
            // of these methods is called.
            byte[] encryptData = SymmetricHelper.dataEncrypt(true, mechanism, key.getEncoded(), message);

            if (logger.isDebugEnabled()) {
                logger.debug("RC4EncryptMessage::<<<<<<Finished: encryptData=" + SADKDebugger.dump(encryptData));
            }
            return encryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("RC4EncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RC4EncryptMessage failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("RC4EncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RC4EncryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用RC4密钥解密<br/>
     * @param mechanism
     * @param key
     * @param encryptData 密文字节数组
     * @return 原文字节数组
     */
    @Override
    protected final byte[] RC4DecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RC4DecryptMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        try {
            // For the same arguments this gives the same result as SM4DecryptMessage and
            // DESedeDecryptMessage; only the log text differs.
            byte[] decryptData = SymmetricHelper.dataDecrypt(true, mechanism, key.getEncoded(), encryptData);

            if (logger.isDebugEnabled()) {
                logger.debug("RC4DecryptMessage::<<<<<<Finished: decryptData=" + SADKDebugger.dump(decryptData));
            }
            return decryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("RC4DecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RC4DecryptMessage failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("RC4DecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("RC4DecryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用3DESede密钥加密<br/>
     * @param mechanism
     * @param key
     * @param message 原文字节数组
     * @return 密文字节数组
     */
    @Override
    protected final byte[] DESedeEncryptMessage(Mechanism mechanism, Key key, byte[] message) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DESedeEncryptMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n message: ");
            buffer.append(SADKDebugger.dump(message));
            logger.debug(buffer.toString());
        }

        try {
            // Same call shape as the SM4 and RC4 encryption methods, so mechanism alone selects
            // the algorithm. The key must be one whose getEncoded returns usable raw bytes.
            byte[] encryptData = SymmetricHelper.dataEncrypt(true, mechanism, key.getEncoded(), message);

            if (logger.isDebugEnabled()) {
                logger.debug("DESedeEncryptMessage::<<<<<<Finished: encryptData=" + SADKDebugger.dump(encryptData));
            }

            return encryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("DESedeEncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("DESedeEncryptMessage failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("DESedeEncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("DESedeEncryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**用3DESede密钥解密<br/>
     * @param mechanism 算法类型
     * @param key 密钥类型
     * @param encryptData 密文字节数组
     * @return 原文字节数组
     */
    @Override
    protected final byte[] DESedeDecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DESedeDecryptMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        try {
            // Decrypts with the same true flag as DESedeEncryptMessage. Any exception from
            // SymmetricHelper is wrapped as a PKIException.
            byte[] decryptData = SymmetricHelper.dataDecrypt(true, mechanism, key.getEncoded(), encryptData);

            if (logger.isDebugEnabled()) {
                logger.debug("DESedeDecryptMessage::<<<<<<Finished: decryptData=" + SADKDebugger.dump(decryptData));
            }
            return decryptData;

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("DESedeDecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("DESedeDecryptMessage failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("DESedeDecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("DESedeDecryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    /**
     * 使用默认的公钥Z值和国密SM3 JNI库对文件进行杂凑运算<br/>
     * 如果supportedWithoutZ参数为true的话，<br/>
     * 同时使用默认的SM3 JNI库计算不带Z值的文件杂凑值<br/>
     * 如果supportedWithoutZ参数为false的话，则不计算不带Z值的杂凑值<br/>
     *
     * @param sm2PubKey SM2PublicKey
     * @param supportedWithoutZ
     * @param stream 文件输入流
     * @param hashWithZ 公钥Z值杂凑值摘要
     * @param hashWithoutZ 原文杂凑值摘要
     */
    @Override
    protected final void SM2HashFile(SM2PublicKey sm2PubKey, boolean supportedWithoutZ, InputStream stream, byte[] hashWithZ, byte[] hashWithoutZ) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2HashFile::>>>>>>Running");
            buffer.append("\n sm2PubKey: ");
            buffer.append(SADKDebugger.dump(sm2PubKey));
            buffer.append("\n supportedWithoutZ: " + supportedWithoutZ);
            buffer.append("\n stream: ");
            buffer.append(SADKDebugger.dump(stream));
            logger.debug(buffer.toString());
        }

        try {
            // One read pass feeds two independent digest engines, so the stream is consumed only
            // once even when both the with-Z and the without-Z results are needed.
            byte[] buffer = new byte[65536];

            JNIDigest engineWithZ = new JNIDigest(922);

            // Z is always fed to this engine, so sm2PubKey must be non-null here, unlike the
            // three-argument SM2HashFile called with withZ false.
            engineWithZ.update(sm2PubKey.getDefaultZ());

            // Stays null when supportedWithoutZ is false. Every later use is guarded by the same
            // flag, so it is never dereferenced in that case.
            JNIDigest engineWithoutZ = null;

            if(supportedWithoutZ){
                engineWithoutZ = new JNIDigest(922);
            }

            int rLength = 0;
            byte[] data = null;
            while ((rLength = stream.read(buffer, 0, buffer.length)) != -1) {
                // As in the three-argument SM2HashFile, a short read is copied into an exact-size
                // array. The same array then goes to both engines, so both hash identical bytes in
                // the same order.
                if(rLength < buffer.length){
                    data = new byte[rLength]; //读数据
                    System.arraycopy(buffer,0,data,0,data.length);
                }else{
                    data = buffer;
                }
                engineWithZ.update(data);

                if(supportedWithoutZ){
                    engineWithoutZ.update(data);
                }
            }

            // Results are written into caller-supplied arrays from offset 0, not returned; the
            // other SM2 hash methods here use 32-byte arrays for this. hashWithoutZ is written
            // only when supportedWithoutZ is true and is otherwise left as passed, so it may be
            // null in that case.
            engineWithZ.doFinal(hashWithZ, 0);

            if (logger.isDebugEnabled()) {
                logger.debug("SM2HashFile::<<<<<<Finished: hashWithZ=" + SADKDebugger.dump(hashWithZ));
            }

            if(supportedWithoutZ){

                engineWithoutZ.doFinal(hashWithoutZ,0 );

                if (logger.isDebugEnabled()) {
                    logger.debug("SM2HashFile::<<<<<<Finished: hashWithoutZ=" + SADKDebugger.dump(hashWithoutZ));
                }
            }

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2HashFile::<<<<<<Failure", e);
            }

            throw new PKIException("SM2HashFile failure with exception: " + e.getMessage(), e);

        }catch(Throwable e){
            if (logger.isErrorEnabled()) {
                logger.error("SM2HashFile::<<<<<<Failure", e);
            }

            throw new PKIException("SM2HashFile failure with throwable: " + e.getMessage(), e);
        }

    }


    @Override
    protected byte[] AESEncryptMessage(Mechanism mechanism, Key key, byte[] message) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("AESEncryptMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n message: ");
            buffer.append(SADKDebugger.dump(message));
            logger.debug(buffer.toString());
        }

        try {
            // Unlike the SM4, RC4 and DESede methods, AES passes false as the first
            // SymmetricHelper argument; the rest of the call is the same.
            byte[] encryptData = SymmetricHelper.dataEncrypt(false, mechanism, key.getEncoded(), message);

            if (logger.isDebugEnabled()) {
                logger.debug("AESEncryptMessage::<<<<<<Finished: encryptData=" + SADKDebugger.dump(encryptData));
            }

            return encryptData;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("AESEncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("AESEncryptMessage failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("AESEncryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("AESEncryptMessage failure with throwable: " + e.getMessage(), e);
        }

    }


    @Override
    protected byte[] AESDecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("AESDecryptMessage::>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        try {
            // Uses the same false flag as AESEncryptMessage, so both directions go through the
            // same SymmetricHelper path for a given mechanism and key.
            byte[] decryptData = SymmetricHelper.dataDecrypt(false, mechanism, key.getEncoded(), encryptData);

            if (logger.isDebugEnabled()) {
                logger.debug("AESDecryptMessage::<<<<<<Finished: decryptData=" + SADKDebugger.dump(decryptData));
            }

            return decryptData;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("AESDecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("AESDecryptMessage failure with exception: " + e.getMessage(), e);

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("AESDecryptMessage::<<<<<<Failure", e);
            }

            throw new PKIException("AESDecryptMessage failure with throwable: " + e.getMessage(), e);
        }
    }

    /**
     * ECC 功能，委托给 BCSoftLib 实现
     * @param privateKey
     * @param hashWithoutAlgorithm
     * @param mechanism
     * @return
     * @throws PKIException
     */
    @Override
    protected byte[] ECDSASignHash(PrivateKey privateKey, byte[] hashWithoutAlgorithm, Mechanism mechanism) throws PKIException {
        // ECDSA signing is delegated to the BCSoftLib session, with mechanism moved to the first
        // argument. There is no logging or exception wrapping here, so whatever BCSoftLib throws
        // reaches the caller directly.
        return BCSoftLib.INSTANCE().signByHash(mechanism,privateKey,hashWithoutAlgorithm);
    }

    @Override
    protected boolean ECDSAVerifyHash(PublicKey publicKey, byte[] hashWithoutAlgorithm, byte[] signValue, Mechanism mechanism) throws PKIException {
        // Verification is delegated in the same way. The argument order changes to mechanism, key,
        // hash, signature.
        return BCSoftLib.INSTANCE().verifyByHash(mechanism,publicKey,hashWithoutAlgorithm,signValue);
    }

    @Override
    protected KeyPair ECCGenerateKeyPair(Mechanism mechanism) throws PKIException {
        // mechanism is forwarded, but the size argument is fixed at 256 on every call.
        return BCSoftLib.INSTANCE().generateKeyPair(mechanism,256);
    }

    @Override
    protected byte[] ECCEncryptMessage(PublicKey publicKey, byte[] message) throws PKIException {

        // A new Mechanism named ECC is built on each call, and ECCDecryptMessage builds the same
        // name, so both directions select the same BCSoftLib path.
        return BCSoftLib.INSTANCE().encrypt(new Mechanism("ECC"),publicKey,message);
    }

    @Override
    protected byte[] ECCDecryptMessage(PrivateKey privateKey, byte[] encryptData) throws PKIException {
        return BCSoftLib.INSTANCE().decrypt(new Mechanism("ECC"),privateKey,encryptData);
    }

    /**
     * Always throws PKIException. This session offers no export of an encryption public key.
     */
    public PublicKey exportEncPublicKey() throws Exception{
        throw new PKIException("exportEncPublicKey failure: JNISoftLib not supported!");
    }

    /**
     * Always throws PKIException without reading either argument.
     */
    public boolean importSM2KeyPair( byte[] encryptKeyData,int CKID) throws Exception{
        throw new PKIException("exportEncPublicKey failure: JNISoftLib not supported!");
    }


}
