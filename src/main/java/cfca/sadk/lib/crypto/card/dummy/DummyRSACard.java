/*
 * Implements the IRSACard operations in software. Key generation calls JNIRSA.RSAGenerateKeyPair
 * and wraps both halves in Dummy key types. Signing, verifying, encryption and decryption apply
 * PKCS#1 v1.5 padding through PKCS1V15Encoding and do the raw RSA step through
 * cryptokit.jni.JNIRSA. Each operation first turns the given key into a Dummy key, which supplies
 * the modulus byte length used by the size checks and the encoded key bytes handed to the native
 * call. The class keeps no per-instance state, and initLib and unInitLib do nothing. Failures
 * thrown during padding or the native step become CardOperationException, while a false native
 * result or a padding decode failure becomes CardException.
 */
package cfca.sadk.lib.crypto.card.dummy;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardOperationException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import cfca.sadk.lib.crypto.card.IRSACard;
import cfca.sadk.lib.crypto.jni.JNIRSA;
import cfca.sadk.system.SADKDebugger;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public final class DummyRSACard implements IRSACard {

	static final Logger logger = LoggerFactory.getLogger(DummyRSACard.class);

	/**
	 * Nothing to set up: the methods below read no field that this call could prepare.
	 */
	@Override
	public final void initLib(Object initParameter) throws CardException {
		// do nothing
	}

	@Override
	public KeyPair generateKeyPair(boolean isExport, int keyBits, int cryptoType, int keyUsage) throws CardException {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("RSAGenerateKeyPair>>>>>>Running: isExport=%s,bitLength=%s,keyIndex=%s,keyUsage=%s", isExport, keyBits, cryptoType, keyUsage));
		}

		try {
			// Only keyBits reaches the generator. isExport, cryptoType and keyUsage are only
			// logged, so they have no effect on the key produced.
			KeyPair keypair = JNIRSA.RSAGenerateKeyPair(keyBits);

			if (logger.isDebugEnabled()) {
				logger.debug("RSAGenerateKeyPair<<<<<<Finished: keypair=" + SADKDebugger.dump(keypair));
			}

			/* use our own KeyPair */
			KeyPair output = new KeyPair(new DummyRSAPublicKey((RSAPublicKey) keypair.getPublic()),
					new DummyRSAPrivateKey((RSAPrivateKey) keypair.getPrivate()));
			return  output;
		}catch (Exception e){
			// Any Exception is wrapped in CardException. Whether error logging is enabled decides
			// only whether a message is added, and unlike the Throwable branch below, nothing is
			// logged here.
			if (logger.isErrorEnabled()){
				throw new CardException("RSAGenerateKeyPair failure: " + e.getMessage(), e);
			}else{
				throw new CardException(e);
			}
		}catch (Throwable e) {
			// Errors, which the branch above does not catch, are logged and also wrapped in
			// CardException.
			if (logger.isErrorEnabled()) {
				logger.error("RSAGenerateKeyPair<<<<<<Failure", e);
			}

			throw new CardException("RSAGenerateKeyPair failure: " + e.getMessage(), e);
		}
	}

	@Override
	public final byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("RSASignByHash>>>>>>Running");
			buffer.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
			buffer.append("\n digestInfoBytes: ").append(SADKDebugger.dump(hashValue));
			logger.debug(buffer.toString());
		}

		// 检查入参
		DummyRSAPrivateKey caviumPrivateKey = convertPrivateKey(privateKey);
		// If this is 256 bytes, hashValue may be at most 256 - 11 = 245 bytes and the signature is
		// 256 bytes.
		int moduleLength = caviumPrivateKey.moduleBytesLength;

		if (hashValue == null || hashValue.length == 0) throw new CardParameterException("RSASignByHash<<<<<<missing hashValue");
		
		// hashValue must already be an encoded DigestInfo: it needs at least 16 bytes and a
		// leading 0x30, the DER SEQUENCE tag. A bare digest whose first byte is not 0x30 is
		// rejected here.
		if (hashValue.length < 16 || hashValue[0] != 0x30) {
			throw new CardParameterException("RSASignByHash<<<<<<invalid hashValue: " + SADKDebugger.dump(hashValue));
		}

		// 检查hashValue长度
		if (hashValue.length > moduleLength - 11) {
			// PKCS#1 v1.5 padding needs at least 11 bytes of overhead, so with a 256-byte modulus
			// a 246-byte hashValue ends up here.
			throw new CardParameterException(
					"RSASignByHash<<<<<<invalid hashLength: " + hashValue.length + ",limitLength=" + (moduleLength - 11));
		}

		// The native call writes its result into this buffer, so it is exactly one modulus long.
		// It is returned as the signature only when the call reports success.
		byte[] signData = new byte[caviumPrivateKey.moduleBytesLength];
		boolean operationResult = false;

		try {
			// 填充padding
			byte[] pkcs1PlainText = PKCS1V15Encoding.encodeForPrivatekeySign(hashValue, moduleLength);

			// The private-key operation runs on the padded block using the key's encoded bytes. A
			// failed call can return false without throwing, and that case is checked after the
			// try.
			operationResult = cryptokit.jni.JNIRSA.dowithPrivateKey(pkcs1PlainText, caviumPrivateKey.jniEncodedBytes,
					signData);
		} catch (Exception e) {
			// Both padding and native failures land here and surface as CardOperationException.
			if (logger.isErrorEnabled()) {
				logger.error("RSASignByHash<<<<<<operation failure", e);
			}

			throw new CardOperationException("RSASignByHash<<<<<<operation failure", e);
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("RSASignByHash<<<<<<operation failure", e);
			}

			throw new CardOperationException("RSASignByHash<<<<<<operation failure", e);
		}

		// 检查执行结果
		if (!operationResult) {

			// A false result is reported as plain CardException rather than
			// CardOperationException, so callers can tell it apart from a thrown failure.
			if (logger.isErrorEnabled()) {
				logger.error("RSASignByHash<<<<<<operation failure with operationResult=" + operationResult);
			}

			throw new CardException("RSASignByHash<<<<<<operation failure with operationResult=" + operationResult);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("RSASignByHash<<<<<<Finished: signData=" + SADKDebugger.dump(signData));
		}

		return signData;
	}

	@Override
	public final boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signedData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("RSAVerifyByHash>>>>>>Running");
			buffer.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
			buffer.append("\n digestInfoBytes: ").append(SADKDebugger.dump(hashValue));
			buffer.append("\n signData: ").append(SADKDebugger.dump(signedData));
			logger.debug(buffer.toString());
		}

		// 检查入参
		DummyRSAPublicKey caviumPublicKey = convertPublicKey(publicKey);
		int moduleLength = caviumPublicKey.moduleBytesLength;

		if (hashValue == null || hashValue.length == 0) throw new CardParameterException("RSAVerifyByHash<<<<<<missing hashValue");
		
		// These are the same DigestInfo checks used for signing, since the recovered block is
		// later compared byte for byte with hashValue.
		if (hashValue.length < 16 || hashValue[0] != 0x30) {
			throw new CardParameterException("RSAVerifyByHash<<<<<<invalid hashValue: " + SADKDebugger.dump(hashValue));
		}

		// 检查hashValue长度
		if (hashValue.length > moduleLength - 11) {
			throw new CardParameterException(
					"RSAVerifyByHash<<<<<<invalid hashLength: " + hashValue.length + ",limitLength=" + (moduleLength - 11));
		}

		if (signedData == null || signedData.length == 0) {
			throw new CardParameterException("RSAVerifyByHash<<<<<<missing signedData");
		}

		// 检查签名数据长度
		if (signedData.length != moduleLength) {
			// No left-padding is done: a 255-byte signature against a 256-byte modulus is
			// rejected.
			throw new CardParameterException(
					"RSAVerifyByHash<<<<<<invalid signedLength: " + signedData.length + ",moduleLength=" + moduleLength);
		}

		byte[] decryptData = new byte[moduleLength];
		boolean operationResult = false;
		try {
			// The public-key operation recovers the padded block from the signature into
			// decryptData.
			operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(signedData, caviumPublicKey.jniEncodedBytes,
					decryptData);
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("RSAVerifyByHash<<<<<<operation failure", e);
			}

			throw new CardOperationException("RSAVerifyByHash<<<<<<operation failure", e);
		} catch(Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("RSAVerifyByHash<<<<<<operation failure", e);
			}

			throw new CardOperationException("RSAVerifyByHash<<<<<<operation failure", e);
		}
		
		if (!operationResult) {
			if (logger.isErrorEnabled()) {
				logger.error("RSAVerifyByHash<<<<<<operation failure with operationResult=" + operationResult);
			}

			throw new CardException("RSAVerifyByHash<<<<<<operation failure with operationResult=" + operationResult);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("RSAVerifyByHash<<<<<<decryptData=" + SADKDebugger.dump(decryptData));
		}
		
		byte[] returnDecryptBytes = null;
		try {
			// Strips the padding. A malformed block throws and becomes CardException, so a bad
			// signature can either throw here or return false below.
			returnDecryptBytes = PKCS1V15Encoding.decodeForPublicKeyVerify(decryptData, moduleLength);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("RSAVerifyByHash<<<<<<operation failure when delDecryptPKCS1Padding", e);				
			}
			throw new CardException("RSAVerifyByHash<<<<<<operation failure when delDecryptPKCS1Padding", e);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("RSAVerifyByHash<<<<<<returnDecryptBytes=" + SADKDebugger.dump(returnDecryptBytes));
		}
		
		// Any difference from hashValue in content or length returns false rather than throwing.
		boolean verifyResult = Arrays.equals(hashValue, returnDecryptBytes);
		
		if (logger.isDebugEnabled()) {
			logger.debug("RSAVerifyByHash<<<<<<Finished: verifyResult=" + verifyResult);
		}
		
		return verifyResult;
	}

	@Override
	public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("RSAEncrypt>>>>>>Running");
			buffer.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
			// Only the length of sourceData is logged, not its content.
			buffer.append("\n sourceData length: ").append(sourceData == null ? 0 : sourceData.length);
			logger.debug(buffer.toString());
		}

		// 检查入参
		DummyRSAPublicKey caviumPublicKey = convertPublicKey(publicKey);
		int moduleLength = caviumPublicKey.moduleBytesLength;

		if (sourceData == null || sourceData.length == 0) {throw new CardParameterException("RSAEncrypt<<<<<<missing sourceData");}

		// 检查源数据长度
		if (sourceData.length > moduleLength - 11) {
			// With a 256-byte modulus at most 245 bytes fit, so a 246-byte sourceData is rejected
			// here.
			throw new CardParameterException(
					"RSAEncrypt<<<<<<invalid sourceLength: " + sourceData.length + ",limitLength=" + (moduleLength - 11));
		}

		byte[] encryptData = new byte[moduleLength];
		boolean operationResult = false;

		try {
			// 填充padding
			byte[] pkcs1PlainText = PKCS1V15Encoding.encodeForPublicKeyEncrypt(sourceData, moduleLength);

			// The source is padded to one modulus length with the encryption-side PKCS#1 v1.5
			// encoding, then the public-key operation writes the result into encryptData.
			operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(pkcs1PlainText, caviumPublicKey.jniEncodedBytes,
					encryptData);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("RSAEncrypt<<<<<<operation failure", e);
			}

			throw new CardOperationException("RSAEncrypt<<<<<<operation failure", e);
		}catch (Throwable e){
			if (logger.isErrorEnabled()) {
				logger.error("RSAEncrypt<<<<<<operation failure", e);
			}

			throw new CardOperationException("RSAEncrypt<<<<<<operation failure", e);
		}

		// 检查执行结果
		if (!operationResult) {

			if (logger.isErrorEnabled()) {
				logger.error("RSAEncrypt<<<<<<operation failure: operationResult=" + operationResult);
			}

			throw new CardException("RSAEncrypt<<<<<<operation failure: operationResult=" + operationResult);
		}

		// The result is the buffer allocated above, so it is always moduleLength bytes, leading
		// zero bytes included.
		return encryptData;
	}

	@Override
	public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("RSADecrypt>>>>>>Running");
			buffer.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
			buffer.append("\n encryptData: ").append(SADKDebugger.dump(encryptData));
			logger.debug(buffer.toString());
		}

		// 检查入参
		DummyRSAPrivateKey caviumPrivateKey = convertPrivateKey(privateKey);
		int moduleLength = caviumPrivateKey.moduleBytesLength;

		if (encryptData == null || encryptData.length == 0) {throw new CardParameterException("RSADecrypt<<<<<<missing encryptData");}

		// 检查加密数据长度
		if (encryptData.length != moduleLength) {
			// The ciphertext length must match the modulus length exactly, which is the length
			// encrypt always produces.
			throw new CardParameterException(
					"RSADecrypt<<<<<<invalid encryptLength: " + encryptData.length + ",moduleLength=" + moduleLength);
		}

		byte[] decryptData = new byte[moduleLength];
		boolean operationResult = false;
		
		try {
			// The private-key operation writes the padded plaintext into decryptData.
			operationResult = cryptokit.jni.JNIRSA.dowithPrivateKey(encryptData, caviumPrivateKey.jniEncodedBytes,
					decryptData);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("RSADecrypt<<<<<<operation failure", e);
			}

			throw new CardOperationException("RSADecrypt<<<<<<operation failure", e);
		}catch (Throwable e){
			if (logger.isErrorEnabled()) {
				logger.error("RSADecrypt<<<<<<operation failure", e);
			}

			throw new CardOperationException("RSADecrypt<<<<<<operation failure", e);
		}
		
		if (!operationResult) {
			if (logger.isErrorEnabled()) {
				logger.error("RSADecrypt<<<<<<operation failure: operationResult=" + operationResult);
			}

			throw new CardException("RSADecrypt<<<<<<operation failure: operationResult=" + operationResult);
		}
		
		if (logger.isDebugEnabled()) {
			// On this path only lengths are logged, never the recovered data.
			logger.debug("RSADecrypt<<<<<<decryptData length=" + decryptData.length);
		}
		
		byte[] returnDecryptBytes = null;
		try {
			// Removing the padding yields the original plaintext. A malformed block throws and
			// becomes CardException.
			returnDecryptBytes = PKCS1V15Encoding.decodeForPrivateKeyDecrypt(decryptData, moduleLength);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("RSADecrypt<<<<<<operation failure when delDecryptPKCS1Padding", e);				
			}
			
			throw new CardException("RSADecrypt<<<<<<operation failure when delDecryptPKCS1Padding", e);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("RSADecrypt<<<<<<Finished: returnDecryptBytes length=" + (returnDecryptBytes == null ? 0 : returnDecryptBytes.length));
		}
		
		return returnDecryptBytes;
	}

	// 转换私钥为扩展私钥
	private final DummyRSAPrivateKey convertPrivateKey(PrivateKey privateKey) throws CardException {
		if (privateKey == null) {throw new CardParameterException("missing privateKey");}

		DummyRSAPrivateKey outputPrivateKey = null;
		// A Dummy key is used as it is. Any other RSAPrivateKey is wrapped anew on each call, and
		// keys of other types are rejected.
		if (privateKey instanceof DummyRSAPrivateKey) {
			outputPrivateKey = (DummyRSAPrivateKey) privateKey;
		} else if (privateKey instanceof RSAPrivateKey) {
			outputPrivateKey = new DummyRSAPrivateKey((RSAPrivateKey) privateKey);
		} else {
			throw new CardParameterException("invalid privateKey(required RSAPrivateKey)");
		}

		return outputPrivateKey;
	}

	// 转换公钥为扩展公钥
	private final DummyRSAPublicKey convertPublicKey(PublicKey publicKey) throws CardException {
		if (publicKey == null) {throw new CardParameterException("missing publicKey");}

		DummyRSAPublicKey outputPublicKey = null;
		// Same rule as for private keys: a Dummy key passes through, any other RSAPublicKey is
		// wrapped per call, and anything else is rejected.
		if (publicKey instanceof DummyRSAPublicKey) {
			outputPublicKey = (DummyRSAPublicKey) publicKey;
		} else if (publicKey instanceof RSAPublicKey) {
			outputPublicKey = new DummyRSAPublicKey((RSAPublicKey) publicKey);
		} else {
			throw new CardParameterException("invalid publicKey(required RSAPublicKey)");
		}

		return outputPublicKey;
	}
	
	/**
	 * Nothing to release, matching initLib.
	 */
	@Override
	public final void unInitLib(Object initParameter){
		// do nothing
	}

}
