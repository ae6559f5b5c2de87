/*
 * Implements SM2 card operations by delegating to an SM2CardP11 controller set up in initLib, with
 * a DummySM2Card for private-key work on keys the card does not hold. Each key operation converts
 * the JCA key through the controller and branches on the internal flag of the result. Signing and
 * decryption with non-internal keys go to the dummy, while verification and encryption use the
 * controller's external variants. Key generation and the four key operations check first that
 * initLib has run; login, key export and import use the controller directly. Card-call failures
 * are logged and rethrown wrapped in CardException or CardOperationException.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardOperationException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import cfca.sadk.lib.crypto.card.ISM2Card;
import cfca.sadk.lib.crypto.card.dummy.DummySM2Card;
import cfca.sadk.system.SADKDebugger;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * @ClassName: C200SM2Card
 * @Description: 一个SM2的实现类
 */
public final class C200SM2Card implements ISM2Card {
	
	/**
     * 日志
     */
	static final Logger logger = LoggerFactory.getLogger(C200SM2Card.class);
	
	/**
	 * SM2 控制类
	 */
	private SM2CardP11 control;
	
	/**
	 * 把请求丢给{@link DummySM2Card}处理。
	 */
	final DummySM2Card dummy = new DummySM2Card();

	/**
	 * Constructor
	 * @throws PKIException 
	 * @throws CardException 
	 */
	public C200SM2Card() throws PKIException, CardException {
	}

	/**
	 * Accepts only an SM2CardInfo; null and other types throw CardException. Each call replaces
	 * the controller, so a second call sends later operations to the new settings.
	 */
	public void initLib(Object paramObj) throws CardException {
		if (paramObj == null) {
			throw new CardException("missing SM2CardInfo");
		}
		if (paramObj instanceof SM2CardInfo) {
			control = new SM2CardP11((SM2CardInfo) paramObj);
		} else {
			throw new CardException("required SM2CardInfo");
		}
	}

	/**
	 * Builds a GenKeyAttribute from the three arguments and generates through the controller with
	 * no key-type check first. Every failure, including a CardException, is wrapped in a new
	 * CardException, so the original becomes its cause.
	 */
	public KeyPair generateKeyPair(boolean isExport,int keyIndex,int keyUsage) throws CardException {
		logger.debug(String.format("SM2GenerateKeyPair>>>>>>Running: isExport=%s,keyIndex=%s,keyUsage=%s", isExport, keyIndex, keyUsage));
		if(control == null)
			throw new CardException("SM2CardP11 not initLib");
		try {
			KeyPair keypair = control.generateKeyPair(new GenKeyAttribute(isExport,keyIndex,keyUsage));			
			if (logger.isDebugEnabled()) {
				logger.debug("SM2GenerateKeyPair<<<<<<Finished: keypair="+SADKDebugger.dump(keypair));
			}
			return keypair;
		} catch (CardException e) {
			if(logger.isErrorEnabled()) {
				logger.error("SM2GenerateKeyPair<<<<<<Failure",e);
			}
			throw new CardException("SM2GenerateKeyPair<<<<<<Failure",e);
		}catch (Throwable e) {
			if(logger.isErrorEnabled()) {
				logger.error("SM2GenerateKeyPair<<<<<<Failure",e);
			}
			throw new CardException("SM2GenerateKeyPair<<<<<<Failure",e);
		}
	}


	@Override
	public byte[] signByHash(PrivateKey cardkey, byte[] sm3HashValue) throws CardException {
		
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("SM2SignByHash>>>>>>Running");
			sb.append("\n privateKey: ");
			sb.append(SADKDebugger.dump(cardkey));
			sb.append("\n sm3HashValue: ");
			sb.append(SADKDebugger.dump(sm3HashValue));
			logger.debug(sb.toString());
		}
		if(control == null)
			throw new CardException("SM2CardP11 not initLib");
		
		// A null or empty hash gets the missing message, and any other length than 32 gets the
		// invalid one; a 64-byte value, for example, is rejected before any key conversion.
		if (sm3HashValue == null || sm3HashValue.length == 0) {
			throw new CardParameterException("SM2SignByHash<<<<<<missing hashValue");
		}
		if(sm3HashValue.length != 32) {
			throw new CardParameterException("SM2SignByHash<<<<<<invalid hashValue: "+SADKDebugger.dump(sm3HashValue));
		}
		byte[] signData = null;
		// The conversion runs outside the try blocks, so its exceptions propagate without the
		// operation-failure wrapping.
		SM2CardPrivateKey sm2cardkey = control.SM2CardPrivateKey(cardkey);
		// On-card keys sign through the controller; any other key is passed, in its original JCA
		// form, to the dummy implementation.
		if(sm2cardkey.internal) {
			try {
				signData = control.SM2CardSign(sm2cardkey,sm3HashValue);
			}catch (Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2SignByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2SignByHash<<<<<<operation failure",e);
			}catch (Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2SignByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2SignByHash<<<<<<operation failure",e);
			}
		}else {
			// The dummy call is outside any try, so whatever it throws reaches the caller
			// unchanged and is not logged here.
			signData = dummy.signByHash(cardkey, sm3HashValue);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SM2SignByHash<<<<<<Finished: signData="+SADKDebugger.dump(signData));
		}
		return signData;
	}

	@Override
	public boolean verifyByHash(PublicKey cardkey, byte[] sm3HashValue, byte[] signData) throws CardException {

		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("SM2VerifyByHash>>>>>>Running");
			sb.append("\n publicKey: ");
			sb.append(SADKDebugger.dump(cardkey));
			sb.append("\n sm3HashValue: ");
			sb.append(SADKDebugger.dump(sm3HashValue));
			sb.append("\n signData: ");
			sb.append(SADKDebugger.dump(signData));
			logger.debug(sb.toString());
		}
		
		if(control == null)
			throw new CardException("SM2CardP11 not initLib");
		// Runs before the try blocks, so conversion failures are not logged or rewrapped by this
		// method.
		SM2CardPublicKey sm2cardkey = control.SM2CardPublicKey(cardkey);
		
		boolean verifyResult = false;
		// Both branches verify through the controller: on-card keys with SM2CardVerify, others
		// with SM2CardExternalVerify. A public key the card does not hold can therefore still be
		// verified.
		if(sm2cardkey.internal) {
			try {
				verifyResult = control.SM2CardVerify(sm2cardkey,sm3HashValue,signData);
			}catch(Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2VerifyByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2VerifyByHash<<<<<<operation failure",e);
			}catch(Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2VerifyByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2VerifyByHash<<<<<<operation failure",e);
			}
		}else {
			try {
				verifyResult = control.SM2CardExternalVerify(sm2cardkey,sm3HashValue,signData);
			}catch(Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2VerifyByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2VerifyByHash<<<<<<operation failure",e);
			}catch(Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2VerifyByHash<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2VerifyByHash<<<<<<operation failure",e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SM2VerifyByHash<<<<<<Finished: verifyResult="+verifyResult);
		}
		return verifyResult;
	}

	@Override
	public byte[] encrypt(PublicKey cardkey, byte[] sourceData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("SM2Encrypt>>>>>>Running");
			sb.append("\n publicKey: ");
			sb.append(SADKDebugger.dump(cardkey));
			sb.append("\n sourceData: ");
			sb.append(SADKDebugger.dump(sourceData));
			logger.debug(sb.toString());
		}
		if(control == null)
			throw new CardException("SM2CardP11 not initLib");
		SM2CardPublicKey sm2cardkey = control.SM2CardPublicKey(cardkey);
		byte[] encryptData = null;
		// The card's own encrypt path needs an internal key whose keyUsage equals 1. Anything
		// else, for example an internal key with keyUsage 2, goes to SM2CardExternalEncrypt
		// instead of failing.
		if(sm2cardkey.internal && sm2cardkey.keyUsage == 1) {
			try {
				encryptData = control.SM2CardEncrypt(sm2cardkey,sourceData);
			}catch (Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2Encrypt<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2Encrypt<<<<<<operation failure",e);
			}catch (Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2Encrypt<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2Encrypt<<<<<<operation failure",e);
			}
		}else {
			try {
				encryptData = control.SM2CardExternalEncrypt(sm2cardkey,sourceData);
			}catch (Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2Encrypt<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2Encrypt<<<<<<operation failure",e);
			}catch (Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2Encrypt<<<<<<operation failure",e); 
				}
				throw new CardOperationException("SM2Encrypt<<<<<<operation failure",e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SM2Encrypt<<<<<<Finished: encryptData="+SADKDebugger.dump(encryptData));
		}
		return encryptData;
	}

	@Override
	public byte[] decrypt(PrivateKey cardkey, byte[] encryptData) throws CardException {
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("SM2Decrypt>>>>>>Running");
			sb.append("\n privateKey: ");
			sb.append(SADKDebugger.dump(cardkey));
			sb.append("\n encryptData: ");
			sb.append(SADKDebugger.dump(encryptData));
			logger.debug(sb.toString());
		}
		if(control == null)
			throw new CardException("SM2CardP11 not initLib");
		SM2CardPrivateKey sm2cardkey = control.SM2CardPrivateKey(cardkey);
		byte[] decryptData = null;
		// On-card keys decrypt through the controller; other keys go to the dummy, whose
		// exceptions are neither logged nor rewrapped here.
		if(sm2cardkey.internal) {
			try {
				decryptData = control.SM2CardDecrypt(sm2cardkey,encryptData);
			}catch (Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2Decrypt<<<<<< operation failure",e); 
				}
				throw new CardOperationException("SM2Decrypt<<<<<< operation failure",e);
			}catch (Throwable e) {
				if(logger.isErrorEnabled()) {
					logger.error("SM2Decrypt<<<<<< operation failure",e); 
				}
				throw new CardOperationException("SM2Decrypt<<<<<< operation failure",e);
			}
		}else {
			decryptData = dummy.decrypt(cardkey, encryptData);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SM2Encrypt<<<<<<Finished: decryptData="+SADKDebugger.dump(decryptData));
		}
		return decryptData;
	}

	/**
	 * Does nothing: the controller is kept, so the card remains usable until initLib replaces it.
	 */
	public void unInitLib(Object paramObj) {

	}
	
	/**
	 * Forwards the password to the controller and returns its result; control is used without a
	 * null check, so initLib must have run.
	 */
	public long loginSM2Card(String pwd) throws CardException {
		return control.loginSM2Card(pwd);
	}
	
	/**
	 * Fetches the card's encryption public key from the controller. Exceptions are logged and
	 * wrapped in CardOperationException; Errors pass through, since only Exception is caught.
	 */
	public PublicKey expoertEncPublicKey() throws CardException {
		PublicKey encPubKey = null; 
		try {
			encPubKey = control.expoertEncPublicKey();
		} catch (Exception e) {
			if(logger.isErrorEnabled()) {
				logger.error("expoertEncPublicKey<<<<<< operation failure",e); 
			}
			throw new CardOperationException("expoertEncPublicKey<<<<<< operation failure",e);
		}
		return encPubKey;
	}
	
	/**
	 * Passes the key data and the CKID value to the controller and returns its boolean result
	 * unchanged.
	 */
	public boolean importSM2KeyPair(byte[] encryptKeyData,int CKID) throws CardException {
		boolean  result = false;
		try {
			result = control.importSM2KeyPair(encryptKeyData,CKID);
		} catch (Exception e) {
			// The error log gets the exception first, then a dump of the inputs, and only when
			// error logging is enabled; the CardOperationException is thrown either way.
			if(logger.isErrorEnabled()) {
				logger.error("importSM2KeyPair<<<<<< operation failure",e); 
				StringBuffer sb = new StringBuffer();
				sb.append("importSM2KeyPair>>>>>>Running");
				sb.append("\n encryptKeyData: ");
				sb.append(SADKDebugger.dump(encryptKeyData));
				sb.append("\n CKID: "+CKID);
				logger.error(sb.toString());
			}
			throw new CardOperationException("importSM2KeyPair<<<<<< operation failure",e);
		}
		return result;
	}
}
