/*
 * Handles SM2 work on a C200 card. Sign, verify, encrypt and decrypt check their arguments, log
 * them at debug level and pass the call to the C200CardP11 object fetched in the constructor. Keys
 * arrive as the common SM2CardKey type, and their runtime type decides which operations accept
 * them: private keys for signing and decryption, public keys for verification and encryption.
 * SM2CardPublicKey and SM2CardPrivateKey convert software SM2 keys into card keys, preferring a
 * matching pair already stored on the card. The External methods, key generation, login, export
 * and import go straight to p11 with no checks here.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.system.SADKDebugger;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * CFCA C200 密码卡P11
 *
 */
final class SM2CardP11
{
    /**
     * Replaced in the constructor; if getInstance throws, no object is created, so methods never
     * run with this still null.
     */
    private C200CardP11 p11 = null;
    static final Logger logger = LoggerFactory.getLogger(SM2CardP11.class);
    
    /**
     * 获取SM2密码卡实例
     * @param info 密码卡密钥信息 参见{@link SM2CardInfo}
     * @throws CardException 异常信息
     */
    public SM2CardP11(SM2CardInfo info) throws CardException
	{
		this.p11 = C200CardP11.getInstance(info);
	}

    /**
     * SM2签名摘要数据。
     * @param cardKey 上传的SM2私钥
     * @param hashValue 原始数据的摘要值(32字节)
     * @return 签名数据
     * @throws CardException 异常信息
     */
    final byte[] SM2CardSign(SM2CardKey cardKey, byte[] hashValue) throws CardException {
		// Inputs are dumped before any check, so rejected calls are logged as well, but only when
		// debug logging is on.
		if (logger.isDebugEnabled()) {
	    	StringBuffer buffer = new StringBuffer();
	    	buffer.append("SM2CardSign>>>>>>Running");
	    	buffer.append("\n cardKey: ");
	    	buffer.append(SADKDebugger.dump(cardKey));
	    	buffer.append("\n hashValue: ");
	    	buffer.append(SADKDebugger.dump(hashValue));
	    	logger.debug(buffer.toString());
		}
		// SM2CardKey covers both halves, so this instanceof is what keeps a public key out of
		// signing.
		if (cardKey == null || !(cardKey instanceof SM2CardPrivateKey)) {
		    throw new CardException("SM2CardSign<<<<<<Failure with invalid SM2CardPrivateKey");
		}
		// A digest of any other length, such as 20 or 64 bytes, is rejected before reaching the
		// card.
		if (null == hashValue || hashValue.length != 32) { 
		    throw new CardException("SM2CardSign<<<<<<Failure with invalid hashValue(Required 32)");
		}
		return p11.cardSign(cardKey, hashValue);
    }

    /**
     * SM2验签
     * @param cardKey 上传的SM2公钥
     * @param hashValue 原始数据的摘要值(32字节)
     * @param signValue 原始数据签名后的数据
     * @return 验签结果
     * @throws CardException 异常信息
     */
    final boolean SM2CardVerify(SM2CardKey cardKey, byte[] hashValue, byte[] signValue) throws CardException {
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
		// Verification takes only the public half, so passing a private card key fails here.
		if (cardKey == null || !(cardKey instanceof SM2CardPublicKey)) {
		    throw new CardException("SM2CardVerify<<<<<<Failure with invalid SM2CardPublicKey");
		}
		if (null == hashValue || hashValue.length != 32) { 
		    throw new CardException("SM2CardVerify<<<<<<Failure with invalid hashValue(Required 32)!");
		}
		// Only null is refused; an empty signature is still forwarded to p11.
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
    final byte[] SM2CardEncrypt(SM2CardKey cardKey, byte[] sourceData) throws CardException {
		if (logger.isDebugEnabled()) {
	    	StringBuffer buffer = new StringBuffer();
	    	buffer.append("SM2CardEncrypt>>>>>>Running");
	    	buffer.append("\n cardKey: ");
	    	buffer.append(SADKDebugger.dump(cardKey));
	    	buffer.append("\n sourceData: ");
	    	buffer.append(SADKDebugger.dump(sourceData));
	    	logger.debug(buffer.toString());
		}
		if (cardKey == null || !(cardKey instanceof SM2CardPublicKey)) {
		    throw new CardException("SM2CardEncrypt<<<<<<Failure with invalid SM2CardPublicKey");
		}
		// Null and zero-length input are both refused, so at least one byte is encrypted.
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
    final byte[] SM2CardDecrypt(SM2CardKey cardKey, byte[] encryptData) throws CardException {
		if (logger.isDebugEnabled()) {
	    	StringBuffer buffer = new StringBuffer();
	    	buffer.append("SM2CardDecrypt>>>>>>Running");
	    	buffer.append("\n cardKey: ");
	    	buffer.append(SADKDebugger.dump(cardKey));
	    	buffer.append("\n encryptData: ");
	    	buffer.append(SADKDebugger.dump(encryptData));
	    	logger.debug(buffer.toString());
		}
		if (cardKey == null || !(cardKey instanceof SM2CardPrivateKey)) {
		    throw new CardException("SM2CardDecrypt<<<<<<Failure with invalid SM2CardPrivateKey");
		}
		// Ciphertext of 96 bytes or fewer fails; 97 bytes is the smallest length forwarded.
		if (null == encryptData || encryptData.length <= 96) {
		    throw new CardException("SM2CardDecrypt<<<<<<Failure with invalid encryptData(Required > 96)!");
		}
		
		return p11.cardDecrypt(cardKey, encryptData);
    }
    
    /**
     * 生成 {@link SM2CardPublicKey}
     * 
     * @param pubKey
     *            {@link PublicKey}
     * @throws CardException
     *             卡异常信息
     * @return {@link SM2CardPublicKey}
     */
    final SM2CardPublicKey SM2CardPublicKey(PublicKey pubKey) throws CardException {
		if (pubKey == null) {
		    throw new CardException("SM2CardPublicKey<<<<<<Required PublicKey");
		}
		SM2CardPublicKey cardKey = null;
		// Card keys are returned as they are, without asking the card.
		if (pubKey instanceof SM2CardPublicKey) {
		    cardKey = (SM2CardPublicKey) pubKey;
		} else {
		    SM2PublicKey sm2Key = null;
		    if (pubKey instanceof SM2PublicKey) {
				sm2Key = (SM2PublicKey) pubKey;
				// The card is searched for a pair whose public key matches. A hit returns the
				// card's stored public key, and a miss wraps the software key.
				KeyPair keypair = p11.getKeyPair(sm2Key);
				if (keypair == null) {
				    cardKey = new SM2CardPublicKey(sm2Key);
				} else {
				    cardKey = (SM2CardPublicKey) keypair.getPublic();
				}
		    } else {
				// Any public key that is neither a card key nor an SM2PublicKey is refused.
				throw new CardException("SM2CardPublicKey<<<<<<Required SM2PublicKey");
		    }
		}
		return cardKey;
    }

    /**
     * 生成 {@link SM2CardPrivateKey}
     * 
     * @param privKey
     *            {@link PrivateKey}
     * @throws CardException
     *             卡异常信息
     * @return {@link SM2CardPrivateKey}
     */
    final SM2CardPrivateKey SM2CardPrivateKey(PrivateKey privKey) throws CardException {
		if (privKey == null) {
		    throw new CardException("SM2CardPrivateKey<<<<<<Failure: required PrivateKey");
		}
		SM2CardPrivateKey cardKey = null;
		// This follows the same order as the public-key path: a card key first, then an
		// SM2PrivateKey, otherwise failure.
		if (privKey instanceof SM2CardPrivateKey) {
		    cardKey = (SM2CardPrivateKey) privKey;
		} else {
		    SM2PrivateKey sm2Key = null;
		    if (privKey instanceof SM2PrivateKey) {
				sm2Key = (SM2PrivateKey) privKey;
				// 需要公钥部分才能在卡内查找对应的密钥对
				if (sm2Key.getSM2PublicKey() == null) {
					throw new CardException("SM2CardPrivateKey<<<<<<Invalid SM2PrivateKey");
				}
				// The lookup uses the public half carried inside the private key, so two private
				// keys with the same public key resolve to the same stored pair.
				KeyPair keypair = p11.getKeyPair(sm2Key.getSM2PublicKey());
				if (keypair == null) {
				    // With no stored pair, the software key is wrapped, and later operations use
				    // this wrapper rather than a key held on the card.
				    cardKey = new SM2CardPrivateKey(sm2Key);
				} else {
				    cardKey = (SM2CardPrivateKey) keypair.getPrivate();
				}
		    } else {
				// Other PrivateKey types cannot be converted and end here.
				throw new CardException("SM2CardPrivateKey<<<<<<Required SM2PrivateKey");
		    }
		}
		return cardKey;
    }

    /**
     * P11 登录
     * @param p11Password P11密码
     * @return P11登录的会话
     * @throws CardException 密码卡异常信息
     */
	public long loginSM2Card(String p11Password) throws CardException {
		return p11.loginSM2Card(p11Password);
	}

    /**
     * 验签
     * @param cardKey 验签用公钥
     * @param sm3HashValue 原始数据的摘要值
     * @param signData 签名值
     * @return 验证结果
     * @throws CardException 操作密码卡致命异常
     */
    public boolean SM2CardExternalVerify(SM2CardPublicKey cardKey, byte[] sm3HashValue, byte[] signData)
            throws CardException {
        // Unlike SM2CardVerify, nothing is checked here; null or short inputs go to p11 as given.
        return p11.SM2CardExternalVerify(cardKey, sm3HashValue, signData);
    }
    
    /**
     * 生成SM2对象
     * @param genKeyAttribute SM2 密钥属性值。
     * @return 返回SM2对象。
     * @throws CardException 密码卡异常信息
     */
    public KeyPair generateKeyPair(GenKeyAttribute genKeyAttribute) throws CardException {
        return p11.generateKeyPair(genKeyAttribute);
    }

    /**
     * 对原始数据进行加密。（加密类型为：SM2）
     * @param cardKey 加密用公钥
     * @param sourceData 被加密的原始数据
     * @return 加密后的数据
     * @throws CardException 操作密码卡致命异常
     */
    public byte[] SM2CardExternalEncrypt(SM2CardPublicKey cardKey, byte[] sourceData) throws CardException {
        // Unlike SM2CardEncrypt, the key and data are not checked here before p11 receives them.
        return p11.SM2CardExternalEncrypt(cardKey, sourceData);
    }
    
	/**
	 * Goes straight to p11 and returns its public key unchanged.
	 */
	final PublicKey expoertEncPublicKey() throws CardException {
		return p11.expoertEncPublicKey();
	}

    /**
     * The key data and CKID reach p11 unchecked, and the boolean returned is p11's result.
     */
    final boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws CardException {
        return p11.importSM2KeyPair(encryptKeyData, CKID);
    }
}
