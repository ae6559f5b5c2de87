/*
 * Implements the ECC card operations by checking arguments and key state, then handing each card
 * call to an ECCCardP11 controller built in initLib. initLib must run first, because every
 * operation reads the control field. Signing, verification, encryption and decryption first
 * convert the JCA key through the controller into a card key object. They go ahead only when its
 * internal flag is set; other keys are rejected, not handled in software. Controller failures are
 * logged and rethrown wrapped in CardException or CardOperationException, so the original failure
 * is reachable as the cause.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardOperationException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import cfca.sadk.lib.crypto.card.IECCCard;
import cfca.sadk.system.SADKDebugger;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 兼容C200的ECC算法
 *
 */
public final class C200ECCCard implements IECCCard {
	
	/**
     * 日志
     */
	static final Logger logger = LoggerFactory.getLogger(C200SM2Card.class);
	
	/**
	 * ECC 控制类
	 */
	private ECCCardP11 control;
	
	/**
	 * Constructor
	 * @throws PKIException 
	 * @throws CardException 
	 */
	public C200ECCCard() throws PKIException, CardException {
	}

	/**
	 * Accepts only an SM2CardInfo, which also configures this ECC card; a null argument and any
	 * other type both throw CardException. Each call builds a new controller, so calling it again
	 * sends later operations to the new settings.
	 */
	public void initLib(Object paramObj) throws CardException {
		if (paramObj == null) {
			throw new CardException("missing SM2CardInfo");
		}
		if (paramObj instanceof SM2CardInfo) {
			control = new ECCCardP11((SM2CardInfo) paramObj);
		} else {
			throw new CardException("required SM2CardInfo");
		}
	}

	/**
	 * Checks that keyIndex names an ECC key on the card before generating. Every failure is
	 * wrapped in a new CardException with this method's failure message, including the
	 * not-an-ECC-key CardException thrown inside the try, so the original is found through
	 * getCause.
	 */
	@Override
	public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CardException {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("ECCGenerateKeyPair>>>>>>Running: isExport=%s,keyIndex=%s,keyUsage=%s", isExport, keyIndex, keyUsage));
		}
		// Sign, verify, encrypt and decrypt repeat this guard, so using the card before initLib
		// gives a CardException rather than a NullPointerException.
		if(control == null)
			throw new CardException("C200CardP11 not initLib");
		try {
			if(!control.isECCKey(keyIndex)) {
				throw new CardException("generateKeyPair failure: keyIndex="+keyIndex+" is not ecc key!");
			}
			KeyPair keypair = control.generateKeyPair(new GenKeyAttribute(isExport,keyIndex,keyUsage));			
			if (logger.isDebugEnabled()) {
				logger.debug("ECCGenerateKeyPair<<<<<<Finished: keypair="+SADKDebugger.dump(keypair));
			}
			return keypair;
		} catch (CardException e) {
			if(logger.isErrorEnabled()) {
				logger.error("ECCGenerateKeyPair<<<<<<Failure",e);
			}
			throw new CardException("ECCGenerateKeyPair<<<<<<Failure",e);
		}catch (Throwable e) {
			if(logger.isErrorEnabled()) {
				logger.error("ECCGenerateKeyPair<<<<<<Failure",e);
			}
			throw new CardException("ECCGenerateKeyPair<<<<<<Failure",e);
		}
	}


	@Override
	public byte[] signByHash(PrivateKey cardkey, byte[] hashValue) throws CardException {
		
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("ECCSignByHash>>>>>>Running");
			sb.append("\n privateKey: ");
			sb.append(SADKDebugger.dump(cardkey));
			sb.append("\n sm3HashValue: ");
			sb.append(SADKDebugger.dump(hashValue));
			logger.debug(sb.toString());
		}
		if(control == null)
			throw new CardException("C200CardP11 not initLib");
		
		// A null or empty hash gets the missing message, and any length other than 32 bytes gets
		// the invalid one; for example a 20-byte hash is rejected here before the card is touched.
		if (hashValue == null || hashValue.length == 0) {
			throw new CardParameterException("ECCSignByHash<<<<<<missing hashValue");
		}
		if(hashValue.length != 32) {
			throw new CardParameterException("ECCSignByHash<<<<<<invalid hashValue: "+SADKDebugger.dump(hashValue));
		}
		byte[] signData = null;
		// The key conversion runs outside the try blocks, so any exception it raises reaches the
		// caller without the operation-failure wrapping.
		ECCCardPrivateKey ECCardPrivateKey = control.ECCardPrivateKey(cardkey);
		// Only keys held on the card can sign; a key without the internal flag fails at once with
		// CardOperationException.
		if(ECCardPrivateKey.internal) {
			try {
				signData = control.ECCCardSign(ECCardPrivateKey,hashValue);
			}catch (Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("ECCSignByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("ECCSignByHash<<<<<<operation failure",e);
			}catch (Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("ECCSignByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("ECCSignByHash<<<<<<operation failure",e);
			}
		}else {
			throw new CardOperationException("ECCSignByHash<<<<<<operation failure,cardkey is not internal");
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("ECCSignByHash<<<<<<Finished: signData="+SADKDebugger.dump(signData));
		}
		return signData;
	}

	@Override
	public boolean verifyByHash(PublicKey cardkey, byte[] hashValue, byte[] signData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("ECCVerifyByHash>>>>>>Running");
			sb.append("\n publicKey: ");
			sb.append(SADKDebugger.dump(cardkey));
			sb.append("\n sm3HashValue: ");
			sb.append(SADKDebugger.dump(hashValue));
			sb.append("\n signData: ");
			sb.append(SADKDebugger.dump(signData));
			logger.debug(sb.toString());
		}
		if(control == null)
			throw new CardException("C200CardP11 not initLib");
		
		ECCCardPublicKey ECCardPublicKey = null;
		// This conversion can raise IOException, which is rewrapped as CardException with the
		// original as its cause.
		try {
			 ECCardPublicKey = control.ECCardPublicKey(cardkey);
		} catch (IOException e1) {
			throw new CardException("verifyByHash ECCardPublicKey failure",e1);
		}
		boolean verifyResult = false;
		// hashValue and signData go to the controller as given, with no length check in this
		// method; a public key without the internal flag is rejected.
		if(ECCardPublicKey.internal) {
			try {
				verifyResult = control.ECCCardVerify(ECCardPublicKey,hashValue,signData);
			}catch(Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("ECCVerifyByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("ECCVerifyByHash<<<<<<operation failure",e);
			}catch(Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("ECCVerifyByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("ECCVerifyByHash<<<<<<operation failure",e);
			}
		}else {
			throw new CardOperationException("ECCVerifyByHash<<<<<<operation failure,cardkey is not internal");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("ECCVerifyByHash<<<<<<Finished: verifyResult="+verifyResult);
		}
		return verifyResult;
	}

	@Override
	public byte[] encrypt(PublicKey cardkey, byte[] sourceData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("ECCEncrypt>>>>>>Running");
			sb.append("\n publicKey: ");
			sb.append(SADKDebugger.dump(cardkey));
			sb.append("\n sourceData: ");
			sb.append(SADKDebugger.dump(sourceData));
			logger.debug(sb.toString());
		}
		if(control == null)
			throw new CardException("C200CardP11 not initLib");
		ECCCardPublicKey ECCardPublicKey = null;
		try {
			 ECCardPublicKey = control.ECCardPublicKey(cardkey);
		} catch (IOException e1) {
			throw new CardException("encrypt ECCardPublicKey failure",e1);
		}
		byte[] encryptData = null;
		// Encryption needs both an on-card key and keyUsage equal to 1. For example, an internal
		// key with keyUsage 2 falls into the else branch and throws with the same message as a
		// non-internal key.
		if(ECCardPublicKey.internal && ECCardPublicKey.keyUsage == 1) {
			try {
				encryptData = control.ECCCardEncrypt(ECCardPublicKey,sourceData);
			}catch (Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("ECCEncrypt<<<<<<operation failure",e); 
				}
				throw new CardOperationException("ECCEncrypt<<<<<<operation failure",e);
			}catch (Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("ECCEncrypt<<<<<<operation failure",e); 
				}
				throw new CardOperationException("ECCEncrypt<<<<<<operation failure",e);
			}
		}else {
			throw new CardOperationException("ECCEncrypt<<<<<<operation failure,cardkey is not internal");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("ECCEncrypt<<<<<<Finished: encryptData="+SADKDebugger.dump(encryptData));
		}
		return encryptData;
	}

	@Override
	public byte[] decrypt(PrivateKey cardkey, byte[] encryptData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("ECCDecrypt>>>>>>Running");
			sb.append("\n privateKey: ");
			sb.append(SADKDebugger.dump(cardkey));
			sb.append("\n encryptData: ");
			sb.append(SADKDebugger.dump(encryptData));
			logger.debug(sb.toString());
		}
		if(control == null)
			throw new CardException("C200CardP11 not initLib");
		// As in signByHash, the conversion sits outside the try, so its exceptions are not
		// rewrapped.
		ECCCardPrivateKey ECCardPrivateKey = control.ECCardPrivateKey(cardkey);
		byte[] decryptData = null;
		if(ECCardPrivateKey.internal) {
			try {
				decryptData = control.ECCCardDecrypt(ECCardPrivateKey,encryptData);
			}catch (Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("ECCDecrypt<<<<<< operation failure",e); 
				}
				throw new CardOperationException("ECCDecrypt<<<<<< operation failure",e);
			}catch (Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("ECCDecrypt<<<<<< operation failure",e); 
				}
				throw new CardOperationException("ECCDecrypt<<<<<< operation failure",e);
			}
		}else {
			throw new CardOperationException("ECCDecrypt<<<<<<operation failure,cardkey is not internal");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("ECCDecrypt<<<<<<Finished: decryptData="+SADKDebugger.dump(decryptData));
		}
		return decryptData;
	}

	/**
	 * Does nothing: the controller stays in place, and later operations keep working until initLib
	 * replaces it.
	 */
	@Override
	public void unInitLib(Object paramObj) {

	}
	
	/**
	 * Passes the password straight to the controller and returns its value; control is used
	 * without a null check, so initLib must have run.
	 */
	public long loginSM2Card(String pwd) throws CardException {
		return control.loginSM2Card(pwd);
	}
}
