/*
 * Provides SM2 key generation, signing, verification, encryption and decryption in software by
 * handing raw key bytes to the JNISM2 native routines. Each operation follows the same path: it
 * logs its inputs at debug level, checks argument sizes, casts the JCA key to SM2PrivateKey or
 * SM2PublicKey, allocates fixed-size native output buffers, and turns a false result or any thrown
 * Throwable into a card exception. Ciphertext is reordered on the way out of and into the native
 * layer, between the C1C2C3 layout the native calls use and the C1C3C2 layout callers see. The
 * class holds no mutable state, so the shared dummy instance can serve all callers.
 */
package cfca.sadk.lib.crypto.card.dummy;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardOperationException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import cfca.sadk.lib.crypto.card.ISM2Card;
import cfca.sadk.lib.crypto.jni.JNISM2;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.system.SADKDebugger;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public final class DummySM2Card implements ISM2Card {

	static final Logger logger = LoggerFactory.getLogger(DummySM2Card.class);

	/**
	 * Shared instance; since no field changes after construction, reusing it across threads shares
	 * nothing but the logger.
	 */
	public static final DummySM2Card dummy = new DummySM2Card();

	@Override
	public void initLib(final Object param) throws CardException {

	}

	/**
	 * The three arguments are only logged; they do not affect the native call or the resulting
	 * keys.
	 */
	@Override
	public KeyPair generateKeyPair(final boolean isExport, final int keyIndex,
			final int keyUsage) throws CardException {
		if (logger.isDebugEnabled()) {
			logger.debug(String
					.format("SM2GenerateKeyPair>>>>>>Running: isExport=%s,keyIndex=%s,keyUsage=%s",
							isExport, keyIndex, keyUsage));
		}
		try {
			// Native output buffers: d is the private scalar, x and y the public point
			// coordinates, each a fixed 32 bytes.
			byte[] dBytes = new byte[32];
			byte[] xBytes = new byte[32];
			byte[] yBytes = new byte[32];

			// The same three arrays are reused on every pass, so the key pair built below comes
			// from the bytes left by the sixth successful call; a false result on any pass ends
			// the method.
			for (int i = 0; i < 6; ++i) {
				boolean operationResult = JNISM2.generateKeypair(dBytes,
						xBytes, yBytes);

				if (operationResult == false) {
					if (logger.isErrorEnabled()) {
						logger.error("SM2GenerateKeyPair<<<<<<operation failure: operationResult="
								+ operationResult);
					}
					// This exception is raised inside the try block, so the catch clauses below
					// rewrap it as a plain CardException with this message appended.
					throw new CardOperationException(
							"SM2GenerateKeyPair<<<<<<operation failure: operationResult="
									+ operationResult);

				}
				// the outcome of this check does not stop the loop
				if (dBytes[0] != 0 && xBytes[0] != 0 && yBytes[0] == 0) {
				}
			}

			// Both keys are bound to the SM2 domain parameters from SM2Params, so the x and y
			// coordinates must describe a point on that curve.
			final ECDomainParameters spec = SM2Params.sm2DomainParameters;

			final ECPoint pubPoint = spec.getCurve().createPoint(
					new BigInteger(1, xBytes), new BigInteger(1, yBytes));
			final ECPublicKeyParameters pubParams = new ECPublicKeyParameters(
					pubPoint, spec);
			SM2PublicKey pubKey = new SM2PublicKey(pubParams);

			// The private key carries the public parameters too, so the two halves of the pair
			// share one ECPublicKeyParameters object.
			SM2PrivateKey priKey = new SM2PrivateKey(
					new ECPrivateKeyParameters(new BigInteger(1, dBytes), spec),
					pubParams);

			KeyPair keypair = new KeyPair(pubKey, priKey);
			if (logger.isDebugEnabled()) {
				logger.debug("SM2GenerateKeyPair<<<<<<Finished: keypair="
						+ SADKDebugger.dump(keypair));
			}
			return keypair;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("SM2GenerateKeyPair<<<<<<Failure", e);
			}
			throw new CardException("SM2GenerateKeyPair failure: "
					+ e.getMessage(), e);
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("SM2GenerateKeyPair<<<<<<Failure", e);
			}
			throw new CardException("SM2GenerateKeyPair failure: "
					+ e.getMessage(), e);
		}
	}

	@Override
	public byte[] signByHash(final PrivateKey privateKey,
			final byte[] sm3HashValue) throws CardException {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SM2SignByHash>>>>>>Running");
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n sm3HashValue: ");
			buffer.append(SADKDebugger.dump(sm3HashValue));
			logger.debug(buffer.toString());
		}

		// 检查输入参数
		if (sm3HashValue == null || sm3HashValue.length == 0) {
			throw new CardParameterException(
					"SM2SignByHash<<<<<<missing hashValue");
		}
		// The hash length is checked before the key is converted, so a wrong-length hash is
		// reported even when the key is also invalid.
		if (sm3HashValue.length != 32) {
			throw new CardParameterException(
					"SM2SignByHash<<<<<<invalid hashValue: "
							+ SADKDebugger.dump(sm3HashValue));
		}

		// 转换输入参数
		final SM2PrivateKey cardKey = convertPrivateKey(privateKey);

		// 开始进行运算
		byte[] signData = new byte[64];
		// r and s come back from the native call as 32 bytes each and are joined as r followed by
		// s, giving the 64-byte signature.
		byte[] rBytes = new byte[32];
		byte[] sBytes = new byte[32];
		boolean operationResult = false;

		try {
			operationResult = JNISM2.sign(sm3HashValue, cardKey.getDByBytes(),
					rBytes, sBytes);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("SM2SignByHash<<<<<<operation failure", e);
			}
			throw new CardOperationException(
					"SM2SignByHash<<<<<<operation failure", e);

		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("SM2SignByHash<<<<<<operation failure", e);
			}
			throw new CardOperationException(
					"SM2SignByHash<<<<<<operation failure", e);
		}

		if (operationResult == false) {
			if (logger.isDebugEnabled()) {
				logger.debug("SM2SignByHash<<<<<<operation failure: operationResult="
						+ operationResult);
			}
			throw new CardOperationException(
					"SM2SignByHash<<<<<<operation failure: operationResult="
							+ operationResult);
		}

		// Example: r fills signData[0..31] and s fills signData[32..63]; verifyByHash splits the
		// 64 bytes at the same offset.
		System.arraycopy(rBytes, 0, signData, 0, 32);
		System.arraycopy(sBytes, 0, signData, 32, 32);

		if (logger.isDebugEnabled()) {
			logger.debug("SM2SignByHash<<<<<<Finished: signData="
					+ SADKDebugger.dump(signData));
		}
		return signData;
	}

	@Override
	public boolean verifyByHash(final PublicKey publicKey,
			final byte[] sm3HashValue, final byte[] signData)
			throws CardException {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SM2VerifyByHash>>>>>>Running");
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n sm3HashValue: ");
			buffer.append(SADKDebugger.dump(sm3HashValue));
			buffer.append("\n signData: ");
			buffer.append(SADKDebugger.dump(signData));
			logger.debug(buffer.toString());
		}

		// 检查输入参数
		if (sm3HashValue == null || sm3HashValue.length == 0) {
			throw new CardParameterException("missing hashValue");
		}
		if (sm3HashValue.length != 32) {
			throw new CardParameterException(
					"SM2VerifyByHash<<<<<<invalid hashValue: "
							+ SADKDebugger.dump(sm3HashValue));
		}
		if (signData == null || signData.length == 0) {
			throw new CardParameterException(
					"SM2VerifyByHash<<<<<<missing signData");
		}
		// Only a 64-byte r||s signature is accepted, matching the layout signByHash produces.
		if (signData.length != 64) {
			throw new CardParameterException(
					"SM2VerifyByHash<<<<<<invalid signData: "
							+ SADKDebugger.dump(signData));
		}

		// 转换输入参数
		final SM2PublicKey cardKey = convertPublicKey(publicKey);

		// 开始进行运算
		boolean operationResult = false;
		try {
			byte[] rBytes = new byte[32];
			byte[] sBytes = new byte[32];

			// The first 32 bytes become r and the last 32 become s, the reverse of the join in
			// signByHash.
			System.arraycopy(signData, 0, rBytes, 0, 32);
			System.arraycopy(signData, 32, sBytes, 0, 32);

			operationResult = JNISM2.verify(rBytes, sBytes,
					cardKey.getPubXByBytes(), cardKey.getPubYByBytes(),
					sm3HashValue);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(
						"SM2VerifyByHash<<<<<<Failure: operation failure", e);
			}
			throw new CardOperationException(
					"SM2VerifyByHash<<<<<<Failure: operation failure", e);
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(
						"SM2VerifyByHash<<<<<<Failure: operation failure", e);
			}
			throw new CardOperationException(
					"SM2VerifyByHash<<<<<<Failure: operation failure", e);
		}

		if (operationResult == false) {
			if (logger.isDebugEnabled()) {
				logger.debug("SM2VerifyByHash<<<<<<Failure: operationResult="
						+ operationResult);
			}
			// A failed verification is raised as an exception rather than returned, so a normal
			// return from this method is always true.
			throw new CardException(
					"SM2VerifyByHash<<<<<<Failure: operationResult="
							+ operationResult);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("SM2VerifyByHash<<<<<<Finished: verifyResult="
					+ operationResult);
		}
		return operationResult;
	}

	@Override
	public byte[] encrypt(final PublicKey publicKey, final byte[] sourceData)
			throws CardException {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SM2Encrypt>>>>>>Running");
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			logger.debug(buffer.toString());
		}

		// 检查输入参数
		if (sourceData == null || sourceData.length == 0) {
			throw new CardParameterException(
					"SM2Encrypt<<<<<<missing sourceData");
		}

		// 转换输入参数
		final SM2PublicKey cardKey = convertPublicKey(publicKey);

		// 开始进行运算
		byte[] jniEncryptData = new byte[sourceData.length + 96];
		boolean operationResult = false;
		try {
			operationResult = JNISM2.encrypt(sourceData,
					cardKey.getPubXByBytes(), cardKey.getPubYByBytes(),
					jniEncryptData);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("SM2Encrypt<<<<<<Failure: operation failure", e);
			}
			throw new CardOperationException(
					"SM2Encrypt<<<<<<Failure: operation failure", e);
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("SM2Encrypt<<<<<<Failure: operation failure", e);
			}
			throw new CardOperationException(
					"SM2Encrypt<<<<<<Failure: operation failure", e);
		}
		if (operationResult == false) {
			if (logger.isDebugEnabled()) {
				logger.debug("SM2Encrypt<<<<<<Failure: operationResult="
						+ operationResult);
			}
			throw new CardException("SM2Encrypt<<<<<<Failure: operationResult="
					+ operationResult);
		}

		// 加密输出参数
		if (logger.isDebugEnabled()) {
			logger.debug("SM2Encrypt<<<<<<Finished: jniEncryptData="
					+ SADKDebugger.dump(jniEncryptData));
		}

		// The native result is reordered before it is returned; decrypt applies the inverse
		// reordering, so the two methods must keep the same offsets.
		final byte[] sm2EncryptData = convertRAWC1C2C3ToRAWC1C3C2(jniEncryptData);

		if (logger.isDebugEnabled()) {
			logger.debug("SM2Encrypt<<<<<<Finished: sm2EncryptData="
					+ SADKDebugger.dump(sm2EncryptData));
		}
		return sm2EncryptData;
	}

	@Override
	public byte[] decrypt(final PrivateKey privateKey,
			final byte[] sm2EncryptData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SM2Decrypt>>>>>>Running");
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n sm2EncryptData: ");
			buffer.append(SADKDebugger.dump(sm2EncryptData));
			logger.debug(buffer.toString());
		}

		// 检查输入参数
		if (sm2EncryptData == null || sm2EncryptData.length == 0) {
			throw new CardParameterException(
					"SM2Decrypt<<<<<<missing sm2EncryptData");
		}
		// 96 bytes is the fixed C1 plus C3 overhead; a 96-byte input passes this check and
		// decrypts to an empty array.
		if (sm2EncryptData.length < 96) {
			throw new CardParameterException(
					"SM2Decrypt<<<<<<small sm2EncryptData");
		}

		// 转换输入参数

		if (logger.isDebugEnabled()) {
			logger.debug("SM2Decrypt>>>>>>sm2EncryptData="
					+ SADKDebugger.dump(sm2EncryptData));
		}

		// The ciphertext is put back into the native C1C2C3 order before the private key is
		// checked, so a bad key is reported only after this step.
		final byte[] jniEncryptData = convertRAWC1C3C2ToRAWC1C2C3(sm2EncryptData);

		if (logger.isDebugEnabled()) {
			logger.debug("SM2Decrypt>>>>>>jniEncryptData="
					+ SADKDebugger.dump(jniEncryptData));
		}

		final SM2PrivateKey cardKey = convertPrivateKey(privateKey);

		// 开始进行运算
		byte[] decryptData = new byte[jniEncryptData.length - 96];
		boolean operationResult = false;
		try {
			operationResult = JNISM2.decrypt(jniEncryptData,
					cardKey.getDByBytes(), decryptData);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("SM2Decrypt<<<<<<Failure: operation failure", e);
			}
			throw new CardOperationException(
					"SM2Decrypt<<<<<<Failure: operation failure", e);
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("SM2Decrypt<<<<<<Failure: operation failure", e);
			}
			throw new CardOperationException(
					"SM2Decrypt<<<<<<Failure: operation failure", e);
		}

		if (operationResult == false) {
			if (logger.isDebugEnabled()) {
				logger.debug("SM2Decrypt<<<<<<Failure: operationResult="
						+ operationResult);
			}
			throw new CardException("SM2Decrypt<<<<<<Failure: operationResult="
					+ operationResult);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SM2Decrypt<<<<<<Finished: decryptData="
					+ SADKDebugger.dump(decryptData));
		}
		return decryptData;
	}

	/**
	 * Accepts only SM2PrivateKey instances and returns the same object cast, so the caller can
	 * read the raw d bytes from it.
	 */
	private final static SM2PrivateKey convertPrivateKey(PrivateKey privateKey)
			throws CardException {
		if (privateKey == null) {
			throw new CardParameterException("missing privateKey");
		}

		SM2PrivateKey outputPrivateKey = null;
		if (privateKey instanceof SM2PrivateKey) {
			outputPrivateKey = (SM2PrivateKey) privateKey;
		} else {
			throw new CardParameterException(
					"invalid privateKey: required SM2PrivateKey");
		}

		return outputPrivateKey;
	}

	/**
	 * Accepts only SM2PublicKey instances and returns the same object cast, giving access to the
	 * raw x and y coordinate bytes.
	 */
	private final SM2PublicKey convertPublicKey(PublicKey publicKey)
			throws CardException {
		if (publicKey == null) {
			throw new CardParameterException("missing publicKey");
		}

		SM2PublicKey outputPublicKey = null;
		if (publicKey instanceof SM2PublicKey) {
			outputPublicKey = (SM2PublicKey) publicKey;
		} else {
			throw new CardParameterException(
					"invalid publicKey: required SM2PublicKey");
		}

		return outputPublicKey;
	}

	/**
	 * Moves the trailing 32-byte C3 block to follow C1. Example with 106 bytes: C1 stays at 0..63,
	 * C3 moves from 74..105 to 64..95, and C2 moves from 64..73 to 96..105. The input must be at
	 * least 96 bytes long, which encrypt guarantees through its buffer size.
	 */
	private final byte[] convertRAWC1C2C3ToRAWC1C3C2(byte[] jniEncryptData) {
		final int C1Length = 64;
		int C2Length = jniEncryptData.length - 96;
		final byte[] sm2EncryptData = new byte[jniEncryptData.length];
		System.arraycopy(jniEncryptData, 0, sm2EncryptData, 0, C1Length);
		System.arraycopy(jniEncryptData, jniEncryptData.length - 32,
				sm2EncryptData, C1Length, 32);
		System.arraycopy(jniEncryptData, C1Length, sm2EncryptData, C1Length
				+ 32, C2Length);
		return sm2EncryptData;
	}

	/**
	 * Inverse of convertRAWC1C2C3ToRAWC1C3C2: C1 stays, C2 moves from offset 96 to 64, and C3
	 * moves from offset 64 to the last 32 bytes. Example with 106 bytes: C2 goes from 96..105 to
	 * 64..73 and C3 goes from 64..95 to 74..105.
	 */
	private final byte[] convertRAWC1C3C2ToRAWC1C2C3(byte[] sm2EncryptData) {
		final int C1Length = 64;
		int C2Length = sm2EncryptData.length - 96;
		final byte[] jniEncryptData = new byte[sm2EncryptData.length];
		System.arraycopy(sm2EncryptData, 0, jniEncryptData, 0, C1Length);
		System.arraycopy(sm2EncryptData, C1Length + 32, jniEncryptData, C1Length,
				C2Length);
		System.arraycopy(sm2EncryptData, C1Length, jniEncryptData,
				jniEncryptData.length - 32, 32);
		return jniEncryptData;
	}

	@Override
	public void unInitLib(Object param) {

	}

	/**
	 * Returns 0 for any password, including null, without checking it.
	 */
	@Override
	public long loginSM2Card(String password) throws CardException {
		return 0;
	}

	/**
	 * Always throws, so no encryption public key can be obtained from this card.
	 */
	@Override
	public PublicKey expoertEncPublicKey() throws CardException {
		throw new CardException(
				"exportEncPublicKey failure: DummySM2Card not supported!");
	}

	/**
	 * Always throws, whatever data and CKID are passed in.
	 */
	@Override
	public boolean importSM2KeyPair(byte[] encryptKeyData, int CKID)
			throws CardException {
		throw new CardException(
				"importSM2KeyPair failure: DummySM2Card not supported!");
	}

}
