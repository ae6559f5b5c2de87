/*
 * Wraps a C200 card connection for EC keys. Each operation logs its inputs at debug level, checks
 * the key type and data sizes, and then hands the call to the C200CardP11 object held in p11.
 * ECCardPublicKey and ECCardPrivateKey turn plain Java keys into the card key types that the sign,
 * verify, encrypt and decrypt methods accept. A BCECPublicKey is first matched against key pairs
 * on the card before it is wrapped. Bad arguments raise CardException before p11 is called.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cfca.sadk.system.SADKDebugger;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * CFCA C200 EC卡P11
 *
 */
final class ECCCardP11 {
    static final Logger logger = LoggerFactory.getLogger(ECCCardP11.class);
	
    /**
     * Assigned once in the constructor from C200CardP11.getInstance, and every card operation in
     * this class goes through it.
     */
    private C200CardP11 p11;
	
    /**
     * 获取EC密码卡实例
     * @param info 密码卡密钥信息 参见{@link SM2CardInfo}
     * @throws CardException 异常信息
     */
    public ECCCardP11(SM2CardInfo info) throws CardException {
		this.p11 = C200CardP11.getInstance(info);
    }
    
    /**
     * EC签名摘要数据。
     * @param cardKey 上传的EC私钥
     * @param hashValue 原始数据的摘要值(32字节)
     * @return 签名数据
     * @throws CardException 异常信息
     */
    final byte[] ECCCardSign(ECCCardPrivateKey cardKey, byte[] hashValue) throws CardException {
		// This block runs before validation, so a null key or hash is dumped too; the buffer is
		// built only when debug logging is on.
		if (logger.isDebugEnabled()) {
	    	StringBuffer buffer = new StringBuffer();
	    	buffer.append("SM2CardSign>>>>>>Running");
	    	buffer.append("\n cardKey: ");
	    	buffer.append(SADKDebugger.dump(cardKey));
	    	buffer.append("\n hashValue: ");
	    	buffer.append(SADKDebugger.dump(hashValue));
	    	logger.debug(buffer.toString());
		}
		if (cardKey == null || !(cardKey instanceof ECCCardPrivateKey)) {
		    throw new CardException("SM2CardSign<<<<<<Failure with invalid ECCardPrivateKey");
		}
		// The digest must be exactly 32 bytes, so a 20- or 64-byte hash is rejected here rather
		// than passed to the card.
		if (null == hashValue || hashValue.length != 32) { 
		    throw new CardException("SM2CardSign<<<<<<Failure with invalid hashValue(Required 32)");
		}
		return p11.cardSign(cardKey, hashValue);
    }
	
    /**
     * EC验签
     * @param cardKey 上传的EC公钥
     * @param hashValue 原始数据的摘要值(32字节)
     * @param signValue 原始数据签名后的数据
     * @return 验签结果
     * @throws CardException 异常信息
     */
    final boolean ECCCardVerify(ECCCardPublicKey cardKey, byte[] hashValue, byte[] signValue) throws CardException {
		if (logger.isDebugEnabled()) {
	    	StringBuffer buffer = new StringBuffer();
	    	buffer.append("SM2CardVerify>>>>>>Running");
	    	buffer.append("\n cardKey: ");
	    	buffer.append(SADKDebugger.dump(cardKey));
	    	buffer.append("\n hashValue: ");
	    	buffer.append(SADKDebugger.dump(hashValue));
	    	buffer.append("\n signValue: ");
	    	buffer.append(SADKDebugger.dump(signValue));
	    	logger.debug(buffer.toString());
		}
		if (cardKey == null || !(cardKey instanceof ECCCardPublicKey)) {
		    throw new CardException("SM2CardVerify<<<<<<Failure with invalid SM2CardPublicKey");
		}
		if (null == hashValue || hashValue.length != 32) { 
		    throw new CardException("SM2CardVerify<<<<<<Failure with invalid hashValue(Required 32)!");
		}
		// Only null is refused; an empty or malformed signature still reaches p11, which decides
		// the result.
		if (null == signValue) {
		    throw new CardException("SM2CardVerify<<<<<<Failure with invalid signValue!");
		}
		return p11.cardVerify(cardKey, hashValue, signValue);
    }
	
    /**
     * 使用公钥对数据进行加密。
     * @param cardKey 公钥对象
     * @param sourceData 源数据
     * @return 加密后的数据
     * @throws CardException 异常信息
     */
    final byte[] ECCCardEncrypt(ECCCardPublicKey cardKey, byte[] sourceData) throws CardException {
		if (logger.isDebugEnabled()) {
	    	StringBuffer buffer = new StringBuffer();
	    	buffer.append("SM2CardEncrypt>>>>>>Running");
	    	buffer.append("\n cardKey: ");
	    	buffer.append(SADKDebugger.dump(cardKey));
	    	buffer.append("\n sourceData: ");
	    	buffer.append(SADKDebugger.dump(sourceData));
	    	logger.debug(buffer.toString());
		}
		if (cardKey == null || !(cardKey instanceof ECCCardPublicKey)) {
		    throw new CardException("SM2CardEncrypt<<<<<<Failure with invalid SM2CardPublicKey");
		}
		// An empty array is refused as well as null, so at least one byte is sent for encryption.
		if (null == sourceData || 0 == sourceData.length) {
		    throw new CardException("SM2CardEncrypt Failure with invalid sourceData(Required > 0)!");
		}
		
		return p11.cardEncrypt(cardKey, sourceData);
    }
	
    /**
     * 使用私钥对数据进行解密。
     * @param cardKey 私钥对象
     * @param encryptData 加密后的数据
     * @return 解密后的原始数据
     * @throws CardException 异常信息
     */
    final byte[] ECCCardDecrypt(ECCCardPrivateKey cardKey, byte[] encryptData) throws CardException {
		if (logger.isDebugEnabled()) {
	    	StringBuffer buffer = new StringBuffer();
	    	buffer.append("CardDecrypt>>>>>>Running");
	    	buffer.append("\n cardKey: ");
	    	buffer.append(SADKDebugger.dump(cardKey));
	    	buffer.append("\n encryptData: ");
	    	buffer.append(SADKDebugger.dump(encryptData));
	    	logger.debug(buffer.toString());
		}
		if (cardKey == null || !(cardKey instanceof ECCCardPrivateKey)) {
		    throw new CardException("CardDecrypt<<<<<<Failure with invalid SM2CardPrivateKey");
		}
		// The length must exceed 96: a 96-byte array is rejected, while a 97-byte one is passed to
		// the card.
		if (null == encryptData || encryptData.length <= 96) {
		    throw new CardException("CardDecrypt<<<<<<Failure with invalid encryptData(Required > 96)!");
		}
		
		return p11.cardDecrypt(cardKey, encryptData);
    }
	
    /**
     * 生成 {@link ECCCardPublicKey}
     *
     * @param pubKey
     *            {@link PublicKey}
     * @throws CardException
     *             卡异常信息
     * @return {@link ECCCardPublicKey}
     * @throws IOException IOException
     */
    final ECCCardPublicKey ECCardPublicKey(PublicKey pubKey) throws CardException, IOException {
		if (pubKey == null) {
		    throw new CardException("ECCardPublicKey<<<<<<Required PublicKey");
		}
		ECCCardPublicKey cardKey = null;
		// A key that is already of the card type is returned unchanged, with no card lookup.
		if (pubKey instanceof ECCCardPublicKey) {
		    cardKey = (ECCCardPublicKey) pubKey;
		} else {
		    BCECPublicKey eccKey = null;
		    if (pubKey instanceof BCECPublicKey) {
				eccKey = (BCECPublicKey) pubKey;
				// Asks the card for a stored key pair matching this public key, and the answer
				// decides between the card's own key object and a fresh wrapper.
				KeyPair keypair = p11.getKeyPair(eccKey);
				if (keypair == null) {
				    cardKey = new ECCCardPublicKey(eccKey);
				} else {
				    // A match returns the public half of the stored pair, so later operations
				    // refer to the key held on the card.
				    cardKey = (ECCCardPublicKey) keypair.getPublic();
				}
		    } else {
				// Only Bouncy Castle EC public keys can be converted; any other PublicKey type
				// ends here.
				throw new CardException("ECCardPublicKey<<<<<<Required BCECPublicKey");
		    }
		}
		return cardKey;
    }
	
    /**
     * 生成 {@link ECCCardPrivateKey}
     * 
     * @param privKey
     *            {@link PrivateKey}
     * @throws CardException
     *             卡异常信息
     * @return {@link ECCCardPrivateKey}
     */
    final ECCCardPrivateKey ECCardPrivateKey(PrivateKey privKey) throws CardException {
		if (privKey == null) {
		    throw new CardException("ECCardPrivateKey<<<<<<Failure: required PrivateKey");
		}
		ECCCardPrivateKey cardKey = null;
		// Unlike the public-key path, nothing is wrapped or looked up: only a key that is already
		// an ECCCardPrivateKey passes.
		if (privKey instanceof ECCCardPrivateKey) {
		    cardKey = (ECCCardPrivateKey) privKey;
		} else {
			throw new CardException("ECCardPrivateKey<<<<<<Required ECCardPrivateKey");
		}
		return cardKey;
    }
    
    /**
     * 生成EC对象
     * @param genKeyAttribute EC 密钥属性值。
     * @return 返回EC对象。
     * @throws CardException 密码卡异常信息
     */
    public KeyPair generateKeyPair(GenKeyAttribute genKeyAttribute) throws CardException {
        // Generation is left entirely to p11, and the attributes are passed through without
        // checks.
        return p11.generateKeyPair(genKeyAttribute);
    }
    
    /**
     * P11 登录
     * @param p11Password P11密码
     * @return P11登录的会话
     * @throws CardException 密码卡异常信息
     */
    public long loginSM2Card(String p11Password) throws CardException {
    	// Returns the value p11 gives for this password; this class keeps no session state of its
    	// own.
    	return p11.loginSM2Card(p11Password);
    }
    
    /**
     * 根据IDX判断此密钥是否为EC密钥
     * @param intCKID 密钥所在索引值
     * @return 此密钥是否为EC密钥
     */
    public final boolean isECCKey(int intCKID) {
    	// The answer comes from p11 alone, with no range check on intCKID here.
    	return p11.isECCKey(intCKID);
    }
}
