package cfca.sadk.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.entity.JKSEntity;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.sec.ECPrivateKey;
import cfca.sadk.org.bouncycastle.openssl.PEMParser;
import cfca.sadk.org.bouncycastle.util.io.Streams;
import cfca.sadk.org.bouncycastle.util.io.pem.PemObject;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;

import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for loading private keys from SM2, PKCS#12 and JKS sources, generating key pairs
 * and symmetric keys, and building SM2 keys from raw or encoded bytes. Checked failures are
 * reported as PKIException. The raw SM2 constructors report failures as SecurityException.
 */
public class KeyUtil {
	static final Logger logger = LoggerFactory.getLogger(KeyUtil.class);
	/**
	 * These header fragments are matched with contains against the first non-blank line of a PEM
	 * input.
	 */
	private static final String PRIVATEKEY = "PRIVATE KEY";
	private static final String PUBLICKEY = "PUBLIC KEY";
	/**
	 * Return codes of getKeyFormat.
	 */
	private static final int notPemFormat = 0;
	private static final int isPemFormat = 1;

	/**
	 * <p>
	 * Gets the SM2 private key object from the SM2 file.
	 * </p>
	 * 
	 * @param sm2FilePath The file path of the SM2 file.
	 * @param sm2FilePwd SM2 file password.
	 * @return SM2 private key.
	 * @throws PKIException PKI exception.
	 */
	public static SM2PrivateKey getPrivateKeyFromSM2(String sm2FilePath,
			String sm2FilePwd) throws PKIException {
		// Only the path is dumped. The password is logged as "hidden" so it never reaches the log.
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromSM2>>>>>>Running");
			buffer.append("\n sm2FilePath: ");
			buffer.append(SADKDebugger.dump(sm2FilePath));
			buffer.append("\n sm2FilePwd: hidden ");
			logger.debug(buffer.toString());
		}
		// Set in both catch blocks so that the finally block logs the call's inputs at error level
		// only when the call failed. The password is never written, only the word "hidden".
		boolean isFailed = false;
		try {
			if (sm2FilePath == null) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure: SM2File sm2FilePath should not be null");
			}
			if (sm2FilePwd == null) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure: SM2File sm2FilePwd should not be null");
			}

			byte[] encoding;
			try {
				// Any read error, including a missing file, is wrapped with a message that names
				// the read step.
				encoding = FileHelper.read(sm2FilePath);
			} catch (Exception e) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure when readSM2File", e);
			}
			// The password is checked again in the byte-array overload, which does the actual
			// parsing.
			SM2PrivateKey privateKey = getPrivateKeyFromSM2(encoding, sm2FilePwd);
			if(logger.isDebugEnabled())logger.debug("getPrivateKeyFromSM2<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		} catch (PKIException e) {
			isFailed = true;
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromSM2<<<<<<Failure", e);
			throw e;
		} catch (Throwable e) {
			isFailed = true;
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromSM2<<<<<<Failure", e);
			throw new PKIException(
					"getPrivateKeyFromSM2 Failure: " + e.getMessage(), e);
		}finally {
			// The password is hidden here too, so failure logs never expose it.
			if(isFailed && logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("getPrivateKeyFromSM2>>>>>>Running");
				buffer.append("\n sm2FilePath: ");
				buffer.append(SADKDebugger.dump(sm2FilePath));
				buffer.append("\n sm2FilePwd: hidden ");
				logger.error(buffer.toString());
			}
		}
	}

	/**
	 * <p>
	 * Get the SM2 private key object from the sm2 file input stream.
	 * </p>
	 * 
	 * @param sm2FileInputStream sm2 file input stream.
	 * @param sm2FilePwd SM2 file password.
	 * @return SM2 private key.
	 * @throws PKIException PKI exception.
	 */
	public static SM2PrivateKey getPrivateKeyFromSM2(
			InputStream sm2FileInputStream, String sm2FilePwd)
			throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromSM2>>>>>>Running");
			buffer.append("\n sm2FileInputStream: ");
			buffer.append(SADKDebugger.dump(sm2FileInputStream));
			buffer.append("\n sm2FilePwd: hidden ");
			logger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			if (sm2FileInputStream == null) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure: SM2File sm2FileInputStream should not be null");
			}
			int dLength;
			try {
				dLength = sm2FileInputStream.available();
			} catch (IOException e) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure: SM2File sm2FileInputStream invalid",
						e);
			}
			// Streams that report more than 1,024,000 bytes are rejected before anything is read,
			// longer streams when they are read.
			if (dLength > 1024000) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure: SM2File sm2FileInputStream too large");
			}

			byte[] encoding;
			try {
				encoding = Streams.readAllLimited(sm2FileInputStream, 1024000);
			} catch (Exception e) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure: SM2File sm2FileInputStream read failure",
						e);
			}
			// A null password is rejected by the byte-array overload, not here.
			SM2PrivateKey privateKey = getPrivateKeyFromSM2(encoding, sm2FilePwd);
			if(logger.isDebugEnabled())logger.debug("getPrivateKeyFromSM2<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		} catch (PKIException e) {
			isFailed = true;
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromSM2<<<<<<Failure", e);
			throw e;
		} catch (Throwable e) {
			isFailed = true;
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromSM2<<<<<<Failure", e);
			throw new PKIException(
					"getPrivateKeyFromSM2 Failure: " + e.getMessage(), e);
		}finally {
			if(isFailed && logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("getPrivateKeyFromSM2>>>>>>Running");
				buffer.append("\n sm2FileInputStream: ");
				buffer.append(SADKDebugger.dump(sm2FileInputStream));
				buffer.append("\n sm2FilePwd: hidden ");
				logger.error(buffer.toString());
			}
		}
	}

	/**
	 * <p>
	 * Gets the SM2 private key object from the SM2 file byte array.
	 * </p>
	 * 
	 * @param sm2FileData SM2 file data.
	 * @param sm2FilePwd SM2 file password.
	 * @return SM2 private key.
	 * @throws PKIException PKI exception.
	 */
	public static SM2PrivateKey getPrivateKeyFromSM2(byte[] sm2FileData,
			String sm2FilePwd) throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromSM2>>>>>>Running");
			buffer.append("\n sm2FileData: ");
			buffer.append(SADKDebugger.dump(sm2FileData));
			buffer.append("\n sm2FilePwd: hidden ");
			logger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			if (sm2FileData == null) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure: SM2File sm2FileData should not be null");
			}
			if (sm2FilePwd == null) {
				throw new PKIException(
						"getPrivateKeyFromSM2 Failure: SM2File sm2FilePwd should not be null");
			}
			// The SM2 container is parsed before the password is used. Parse and decrypt errors
			// both come back as PKIException.
			PKCS12_SM2 P12 = new PKCS12_SM2(sm2FileData);
			SM2PrivateKey privateKey = P12.getPrivateKey(sm2FilePwd);
			if(logger.isDebugEnabled())logger.debug("getPrivateKeyFromSM2<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		} catch (PKIException e) {
			isFailed = true;
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromSM2<<<<<<Failure", e);
			throw e;
		} catch (Throwable e) {
			isFailed = true;
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromSM2<<<<<<Failure", e);
			throw new PKIException(
					"getPrivateKeyFromSM2 Failure: " + e.getMessage(), e);
		}finally {
			if(isFailed && logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("getPrivateKeyFromSM2>>>>>>Running");
				buffer.append("\n sm2FileData: ");
				buffer.append(SADKDebugger.dump(sm2FileData));
				buffer.append("\n sm2FilePwd: hidden ");
				logger.error(buffer.toString());
			}
		}
	}

	/**
	 * <p>
	 * Gets the private key object from the PKCS#12(*.pfx,*.p12).
	 * </p>
	 * 
	 * @param pfxFilePath The path of PKCS12 file.
	 * @param pfxFilePwd PKCS12 file password.
	 * @return The encapsulation of private key.
	 * @throws PKIException PKI exception.
	 */
	public static PrivateKey getPrivateKeyFromPFX(String pfxFilePath,
			String pfxFilePwd) throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromPFX>>>>>>Running");
			buffer.append("\n pfxFilePath: ");
			buffer.append(SADKDebugger.dump(pfxFilePath));
			buffer.append("\n pfxFilePwd: hidden");
			logger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			if (pfxFilePath == null) {
				throw new PKIException(
						"getPrivateKeyFromPFX Failure: PFXFile pfxFilePath should not be null");
			}
			byte[] encoding;
			try {
				// Read errors are wrapped the same way as in the SM2 path overload.
				encoding = FileHelper.read(pfxFilePath);
			} catch (Exception e) {
				throw new PKIException(
						"getPrivateKeyFromPFX Failure: PFXFile read failure", e);
			}
			// This overload does not check pfxFilePwd itself. The byte-array overload rejects a
			// null password.
			PrivateKey privateKey = getPrivateKeyFromPFX(encoding, pfxFilePwd);
			if(logger.isDebugEnabled())logger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		} catch (PKIException e) {
			isFailed = true;
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			isFailed = true;
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw new PKIException(
					"getPrivateKeyFromPFX Failure: " + e.getMessage(), e);
		}finally {
			if(isFailed && logger.isErrorEnabled()){
				StringBuffer buffer = new StringBuffer();
				buffer.append("getPrivateKeyFromPFX>>>>>>Running");
				buffer.append("\n pfxFilePath: ");
				buffer.append(SADKDebugger.dump(pfxFilePath));
				buffer.append("\n pfxFilePwd: hidden");
				logger.error(buffer.toString());
			}
		}
	}

	/**
	 * <p>
	 * Gets the private key object from the PKCS#12(*.pfx,*.p12) InputStream.
	 * </p>
	 * 
	 * @param pfxFileInputStream Stream of PKCS12 file.
	 * @param pfxFilePwd PKCS12 file password.
	 * @return The encapsulation of private key.
	 * @throws PKIException PKI exception.
	 */
	public static PrivateKey getPrivateKeyFromPFX(
			InputStream pfxFileInputStream, String pfxFilePwd)
			throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromPFX>>>>>>Running");
			buffer.append("\n pfxFileInputStream: ");
			buffer.append(SADKDebugger.dump(pfxFileInputStream));
			buffer.append("\n pfxFilePwd: hidden");
			logger.debug(buffer.toString());
		}
		// There is no password check here either. A null pfxFilePwd is rejected by the byte-array
		// overload.
		try {
			if (pfxFileInputStream == null) {
				throw new PKIException(
						"getPrivateKeyFromPFX Failure: PFXFile pfxFileInputStream should not be null");
			}
			int dLength;
			try {
				dLength = pfxFileInputStream.available();
			} catch (IOException e) {
				throw new PKIException(
						"getPrivateKeyFromPFX Failure: PFXFile pfxFileInputStream invalid",
						e);
			}
			// Same 1,024,000-byte limit as the SM2 stream overload.
			if (dLength > 1024000) {
				throw new PKIException(
						"getPrivateKeyFromPFX Failure: PFXFile pfxFileInputStream too large");
			}

			byte[] encoding;
			try {
				encoding = Streams.readAllLimited(pfxFileInputStream, 1024000);
			} catch (Exception e) {
				throw new PKIException(
						"getPrivateKeyFromPFX Failure: PFXFile pfxFileInputStream read failure",
						e);
			}
			PrivateKey privateKey = getPrivateKeyFromPFX(encoding, pfxFilePwd);
			if(logger.isDebugEnabled())logger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		} catch (PKIException e) {
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw new PKIException(
					"getPrivateKeyFromPFX Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * Gets private key object from the PKCS#12(*.pfx,*.p12)
	 * byte array.
	 * </p>
	 * 
	 * @param pfxFileData  Byte array of PKCS12 file.
	 * @param pfxFilePwd PKCS12 file password.
	 * @return the encapsulation of private key.
	 * @throws PKIException PKI exception.
	 */
	public static PrivateKey getPrivateKeyFromPFX(byte[] pfxFileData,
			String pfxFilePwd) throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromPFX>>>>>>Running");
			buffer.append("\n pfxFileData: ");
			buffer.append(SADKDebugger.dump(pfxFileData));
			buffer.append("\n pfxFilePwd: hidden");
			logger.debug(buffer.toString());
		}
		try {
			if (pfxFileData == null) {
				throw new PKIException(
						"getPrivateKeyFromPFX Failure: PFXFile pfxFileData should not be null");
			}
			if (pfxFilePwd == null) {
				throw new PKIException(
						"getPrivateKeyFromPFX Failure: PFXFile pfxFilePwd should not be null");
			}
			PKCS12 pkcs12 = new PKCS12(pfxFileData);
			// The password reaches the PKCS12 parser as a char array.
			PrivateKey privateKey = pkcs12.decrypt(pfxFilePwd.toCharArray());
			if(logger.isDebugEnabled())logger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		} catch (PKIException e) {
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw new PKIException(
					"getPrivateKeyFromPFX Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * Get the private key object from a Java KeyStore(*.jks) instance.
	 * </p>
	 * 
	 * @param jksFilePath The path of the JKS file.
	 * @param jksFilePwd JKS file password.
	 * @param alias The private key of the alias name in JKS.
	 * @return The encapsulation of private key.
	 * @throws PKIException PKI exception.
	 */
	public static PrivateKey getPrivateKeyFromJKS(String jksFilePath,
			String jksFilePwd, String alias) throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromJKS>>>>>>Running");
			buffer.append("\n jksFilePath: ");
			buffer.append(SADKDebugger.dump(jksFilePath));
			buffer.append("\n jksFilePwd: hidden");
			buffer.append("\n alias: ");
			buffer.append(SADKDebugger.dump(alias));
			logger.debug(buffer.toString());
		}
		// All three arguments must be non-null before the keystore is opened.
		try {
			if (jksFilePath == null) {
				throw new PKIException(
						"getPrivateKeyFromJKS Failure: JKSFile jksFilePath should not be null");
			}
			if (jksFilePwd == null) {
				throw new PKIException(
						"getPrivateKeyFromJKS Failure: JKSFile jksFilePwd should not be null");
			}
			if (alias == null) {
				throw new PKIException(
						"getPrivateKeyFromJKS Failure: JKSFile alias should not be null");
			}
			JKSEntity ks;
			try {
				ks = new JKSEntity(jksFilePath, jksFilePwd);
				PrivateKey privateKey = ks.getPrivateKey(alias);
				if(logger.isDebugEnabled())logger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
				return privateKey;
			} catch (PKIException e) {
				// A PKIException from JKSEntity passes through unchanged. Any other exception
				// becomes a parse failure with the original as its cause.
				throw e;
			} catch (Exception e) {
				throw new PKIException(
						"getPrivateKeyFromJKS Failure: JKSFile Parsed Failure",
						e);
			}
		} catch (PKIException e) {
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromJKS<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromJKS<<<<<<Failure",e);
			throw new PKIException(
					"getPrivateKeyFromJKS Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * Get the private key object from a Java KeyStore(*.jks) instance.
	 * </p>
	 * 
	 * @param jksInputStream The JKS InputStream object.
	 * @param jksFilePwd JKS file password.
	 * @param alias The private key of the alias name in JKS.
	 * @return The encapsulation of private key.
	 * @throws PKIException PKI exception.
	 */
	public static PrivateKey getPrivateKeyFromJKS(InputStream jksInputStream,
			String jksFilePwd, String alias) throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromJKS>>>>>>Running");
			buffer.append("\n jksInputStream: ");
			buffer.append(SADKDebugger.dump(jksInputStream));
			buffer.append("\n jksFilePwd: hidden");
			buffer.append("\n alias: ");
			buffer.append(SADKDebugger.dump(alias));
			logger.debug(buffer.toString());
		}
		// The stream is handed to JKSEntity as given, with no size limit applied here.
		try {
			if (jksInputStream == null) {
				throw new PKIException(
						"getPrivateKeyFromJKS Failure: JKSFile jksInputStream should not be null");
			}
			if (jksFilePwd == null) {
				throw new PKIException(
						"getPrivateKeyFromJKS Failure: JKSFile jksFilePwd should not be null");
			}
			if (alias == null) {
				throw new PKIException(
						"getPrivateKeyFromJKS Failure: JKSFile alias should not be null");
			}
			JKSEntity ks;
			try {
				ks = new JKSEntity(jksInputStream, jksFilePwd);
				PrivateKey privateKey = ks.getPrivateKey(alias);
				if(logger.isDebugEnabled())logger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
				return privateKey;
			} catch (PKIException e) {
				// Same rule as the path overload: a PKIException is rethrown as is, and everything
				// else is wrapped.
				throw e;
			} catch (Exception e) {
				throw new PKIException(
						"getPrivateKeyFromJKS Failure: JKSFile Parsed Failure",
						e);
			}
		} catch (PKIException e) {
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromJKS<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			if(logger.isErrorEnabled())logger.error("getPrivateKeyFromJKS<<<<<<Failure",e);
			throw new PKIException(
					"getPrivateKeyFromJKS Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * Generate a key pair of the corresponding bit length.
	 * For SM2 the bit length is always 256.
	 * </p>
	 *
	 * @param keypairType It is defined as an algorithm type in Mechanism, e.g.,
	 *            Mechanism.RSA.
	 * @param bitLength The key bit length, e.g., 1024 or 2048.
	 * @param session The crypto session that generates the key pair.
	 * @return The KeyPair class object, whose encapsulation key pair
	 *         can be obtained by invoking the Java function getPublic() and
	 *         getPrivate().
	 * @throws PKIException PKI exception.
	 * @see cfca.sadk.algorithm.common.Mechanism
	 */
	public static KeyPair generateKeyPair(Mechanism keypairType, int bitLength,
			Session session) throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKeyPair>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(keypairType));
			buffer.append("\n bitLength: "+bitLength);
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}
		try {
			// SM2 keys are always generated at 256 bits, whatever bitLength the caller passed. For
			// example, asking for SM2 with 2048 produces a 256-bit pair.
			if("SM2".equals(keypairType.getMechanismType())){
				bitLength = 256;
			}
			KeyPair keypair = session.generateKeyPair(keypairType, bitLength);
			if(logger.isDebugEnabled())logger.debug("generateKeyPair<<<<<<Finished: keypair="+SADKDebugger.dump(keypair));
			return keypair;
		} catch (PKIException e) {
			if(logger.isErrorEnabled())logger.error("generateKeyPair<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			if(logger.isErrorEnabled())logger.error("generateKeyPair<<<<<<Failure",e);
			throw new PKIException(
					"generateKeyPair Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * Invoke the underlying security infrastructure to generate
	 * a symmetric key instance.
	 * 
	 * @param symmetricKeyType It is defined as an algorithm
	 *        type in the Mechanism class.
	 * @param session The crypto session that generates the key.
	 * @return Encapsulated symmetric key instance.
	 * @throws PKIException PKI exception.
	 * @see cfca.sadk.algorithm.common.Mechanism
	 */
	public static Key generateKey(Mechanism symmetricKeyType, Session session)
			throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKey>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(symmetricKeyType));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}
		try {
			// Key generation is delegated entirely to the session. Failures that are not
			// PKIException are wrapped.
			Key symmetricKey = session.generateKey(symmetricKeyType);
			if(logger.isDebugEnabled())logger.debug("generateKey<<<<<<Finished: symmetricKey="+SADKDebugger.dump(symmetricKey));
			return symmetricKey;
		} catch (PKIException e) {
			if(logger.isErrorEnabled())logger.error("generateKey<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			if(logger.isErrorEnabled())logger.error("generateKey<<<<<<Failure",e);
			throw new PKIException("generateKey Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * Invoke the underlying security infrastructure to generate
	 * a symmetric key instance.
	 * 
	 * @param symmetricKeyType It is defined as an algorithm
	 *        type in the Mechanism class.
	 * @param keyData Symmetric key byte array.
	 * @param session The crypto session that generates the key.
	 * @return Encapsulated symmetric key instance.
	 * @throws PKIException PKI exception.
	 * @see cfca.sadk.algorithm.common.Mechanism
	 */
	public static Key generateKey(Mechanism symmetricKeyType, byte[] keyData,
			Session session) throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKey>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(symmetricKeyType));
			buffer.append("\n keyData: hidden");
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}
		try {
			// The key bytes go to the session unchanged, and they are never logged.
			Key symmetricKey = session.generateKey(symmetricKeyType, keyData);
			if(logger.isDebugEnabled())logger.debug("generateKey<<<<<<Finished: symmetricKey="+SADKDebugger.dump(symmetricKey));
			return symmetricKey;
		} catch (PKIException e) {
			if(logger.isErrorEnabled())logger.error("generateKey<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			if(logger.isErrorEnabled())logger.error("generateKey<<<<<<Failure",e);
			throw new PKIException("generateKey Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * Generate a SM2 public key from the given x, y coordinate bytes.
	 * </p>
	 * 
	 * @param pubX The x bytes.
	 * @param pubY The y bytes.
	 * @return SM2 public key which is encapsulated.
	 */
	public static SM2PublicKey getSM2PublicKey(byte[] pubX, byte[] pubY) {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getSM2PublicKey>>>>>>Running");
			buffer.append("\n pubX: ");
			buffer.append(SADKDebugger.dump(pubX));
			buffer.append("\n pubY: ");
			buffer.append(SADKDebugger.dump(pubY));
			logger.debug(buffer.toString());
		}
		try {
			// The coordinates are passed through as given. Length and point checks are left to
			// SM2PublicKey.
			SM2PublicKey publicKey = new SM2PublicKey(pubX, pubY);
			if(logger.isDebugEnabled())logger.debug("getSM2PublicKey<<<<<<Finished: SM2PublicKey="+SADKDebugger.dump(publicKey));
			return publicKey;
		} catch (Throwable e) {
			// Any Throwable, including errors, is turned into an unchecked SecurityException
			// rather than a PKIException. Callers do not have to declare it.
			if(logger.isErrorEnabled())logger.error("getSM2PublicKey<<<<<<Failure",e);
			throw new SecurityException("getSM2PublicKey Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * Generate a SM2 private key from the given da, pubX, pubY bytes.
	 * </p>
	 * 
	 * @param da The d bytes.
	 * @param pubX The x bytes.
	 * @param pubY The y bytes.
	 * @return SM2 private key which is encapsulated.
	 */
	public static SM2PrivateKey getSM2PrivateKey(byte[] da, byte[] pubX,
			byte[] pubY) {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getSM2PrivateKey>>>>>>Running");
			buffer.append("\n da: hidden");
			buffer.append("\n pubX: ");
			buffer.append(SADKDebugger.dump(pubX));
			buffer.append("\n pubY: ");
			buffer.append(SADKDebugger.dump(pubY));
			logger.debug(buffer.toString());
		}
		try {
			// The private scalar da is never logged, only the public coordinates.
			SM2PrivateKey privateKey = new SM2PrivateKey(da, pubX, pubY);
			if(logger.isDebugEnabled())logger.debug("getSM2PrivateKey<<<<<<Finished: SM2PrivateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		} catch (Throwable e) {
			// As in getSM2PublicKey, all failures surface as an unchecked SecurityException.
			if(logger.isErrorEnabled())logger.error("getSM2PrivateKey<<<<<<Failure",e);
			throw new SecurityException("getSM2PrivateKey Failure: "
					+ e.getMessage(), e);
		}
	}
	
	/**
	 * Construct the SM2 public key according to the public key byte array.
	 * 
	 * @param encoding SM2 public key byte array.
	 * @return SM2 public key.
	 * @throws PKIException PKI Exception.
	 */
	public static SM2PublicKey getSM2PublicKey(byte[] encoding)
			throws PKIException {
		// Null or empty input is rejected before any format detection is attempted.
		if (encoding == null || encoding.length == 0) {
			throw new PKIException("missing encoding forSM2PublicKey");
		}
		try {
			// The PEM header must contain "PUBLIC KEY" for the PEM path to be taken.
			byte[] derEncodedBytes = getKeyBytes(encoding, PUBLICKEY);
			return new SM2PublicKey(derEncodedBytes);
		} catch (Exception e) {
			if(logger.isErrorEnabled())logger.error(
					"getSM2PublicKey failed:" + SADKDebugger.dump(encoding),
					e);
			throw new PKIException("getSM2PublicKey failed:", e);
		}
	}
	
	/**
	 * Construct the SM2Private key according to the private key byte array.
	 * 
	 * @param encoding SM2 private key byte array.
	 * @return SM2 private key.
	 * @throws PKIException PKI Exception.
	 */
	public static SM2PrivateKey getSM2PrivateKey(byte[] encoding)
			throws PKIException {
		if (encoding == null || encoding.length == 0) {
			throw new PKIException("missing encoding SM2PrivateKey");
		}
		try {
			// Accepts DER, PEM with a "PRIVATE KEY" header, or bare Base64. The resulting DER may
			// be either of the layouts handled by getPrivateKeyFrom.
			byte[] derEncodedBytes = getKeyBytes(encoding, PRIVATEKEY);
			return getPrivateKeyFrom(derEncodedBytes);
		} catch (Exception e) {
			// The encoding is not dumped here, unlike on the public key path, so private key
			// material stays out of the log.
			if(logger.isErrorEnabled())logger.error(
					"getSM2PrivateKey failed: hidden",
					e);
			throw new PKIException("getSM2PrivateKey failed:", e);
		}
	}
	
	/**
	 * Build a symmetric key instance from the given key bytes.
	 * Supports DESede (24 bytes), SM4 (16 bytes) and RC4 (16 bytes).
	 * 
	 * @param keyType It is defined as an algorithm type in the Mechanism class.
	 * @param keyData Symmetric key byte array.
	 * @return Encapsulated symmetric key instance.
	 * @see cfca.sadk.algorithm.common.Mechanism
	 * @throws PKIException PKI exception.
	 */
	public static final Key generateKey(Mechanism keyType, byte[] keyData)
			throws PKIException {
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKey>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(keyType));
			buffer.append("\n keyData: hidden");
			logger.debug(buffer.toString());
		}
		try {
			// The type name is matched exactly and is case-sensitive. A null keyType or null
			// keyData raises a NullPointerException, which is reported as a PKIException below.
			String type = keyType.getMechanismType();
			Key symmetricKey = null;
			if ("DESede".equals(type)) {
				// 24 bytes for DESede means three 8-byte DES keys.
				if (keyData.length != 24) {
					throw new PKIException(
							"generateKey Failure: DES3 KEY must be 24 bytes");
				}
				// SecretKeySpec keeps its own copy of keyData, so later changes to the array do
				// not affect the key.
				symmetricKey = new SecretKeySpec(keyData, type);
			} else if ("SM4".equals(type)) {
				// 16 bytes gives a 128-bit SM4 key.
				if (keyData.length != 16) {
					throw new PKIException(
							"generateKey Failure: SM4 KEY must be 16 bytes");
				}
				symmetricKey = new SecretKeySpec(keyData, type);
			} else if (type.equals("RC4")) {
				// RC4 accepts variable key lengths, but this method requires exactly 16 bytes.
				if (keyData.length != 16) {
					throw new PKIException(
							"generateKey Failure: RC4 KEY must be 16 bytes");
				}
				symmetricKey = new SecretKeySpec(keyData, type);
			} else {
				throw new PKIException(
						"generateKey Failure: do not support this key type:"
								+ type);
			}
			if(logger.isDebugEnabled())logger.debug("generateKey<<<<<<Finished: symmetricKey="+SADKDebugger.dump(symmetricKey));
			return symmetricKey;
		} catch (PKIException e) {
			if(logger.isErrorEnabled())logger.error("generateKey<<<<<<Failure",e);
			throw e;
		} catch (Throwable e) {
			if(logger.isErrorEnabled())logger.error("generateKey<<<<<<Failure",e);
			throw new PKIException("generateKey Failure: " + e.getMessage(), e);
		}
	}
	
	public static final BufferedReader getBufferedReader(byte[] encoding)
			throws PKIException {

		// Null or empty input is rejected here. As a result, getKeyFormat and getKeyBytes never
		// work on an empty stream.
		if (encoding == null || encoding.length == 0) {
			throw new PKIException("missing encoding");
		}
		BufferedReader br = null;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(encoding);
			// Bytes are decoded with the platform default charset.
			InputStreamReader isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
		} catch (Exception e) {
			if(logger.isErrorEnabled())logger.error("getBufferedReader Failure: ", e);
			throw new PKIException("getBufferedReader Failure: "
					+ e.getMessage(), e);
		}
		return br;
	}
	
	// PEM if the first non-blank line contains the keywords
	private static int getKeyFormat(byte[] encoding, String keywords)
			throws PKIException {

		BufferedReader br = null;
		if (encoding == null)
			throw new IllegalArgumentException("encoding is missing");
		if (keywords == null)
			throw new IllegalArgumentException("keywords is missing");

		int format = notPemFormat;
		try {
			br = getBufferedReader(encoding);

			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().equals("")) {
					continue;
				}
				if (line.contains(keywords)) {
					format = isPemFormat;
				}
				// Stops at the first non-blank line whether or not it matched, so later lines
				// never change the result.
				break;
			}
		} catch (Exception e) {
			if(logger.isErrorEnabled())logger.error("getKeyFormat failed:", e);
			throw new PKIException("getKeyFormat failed:", e);
		} finally {
			// Errors from close are ignored, because the format has already been decided by this
			// point.
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return format;
	}
	
	/**
	 * Chooses between two DER layouts by the type of the second element. If it is a SEQUENCE, as
	 * with the algorithm identifier in a PKCS#8 PrivateKeyInfo, the whole encoding goes to
	 * SM2PrivateKey. Otherwise it is read as a SEC1 ECPrivateKey. A structure with fewer than two
	 * elements throws SecurityException, which getSM2PrivateKey wraps as a PKIException.
	 */
	private static SM2PrivateKey getPrivateKeyFrom(byte[] encoding) {
		ASN1Sequence seq = ASN1Sequence.getInstance(encoding);
		if (seq.size() < 2) {
			throw new SecurityException("encoding not valid");
		}
		ASN1Encodable asn1Value = seq.getObjectAt(1);
		SM2PrivateKey privateKey;
		if (asn1Value instanceof ASN1Sequence) {
			privateKey = new SM2PrivateKey(encoding);
		} else {
			ECPrivateKey key = ECPrivateKey.getInstance(encoding);
			// The SEC1 branch keeps only the private scalar. The public X and Y are passed as
			// null, even if the encoding carries a public key.
			privateKey = new SM2PrivateKey(key.getKey(), null, null);
		}
		return privateKey;
	}
	
    // Accepts DER, PEM or bare Base64 input and returns the DER bytes
    private static byte[] getKeyBytes(byte[] encoding, String keywords) throws Exception {
        BufferedReader bufferReader = null;
        byte[] derEncodedBytes;
        try {
            if (ASN1Parser.isDERSequence(encoding)) {
                derEncodedBytes = encoding;
            } else {
                // Only the first non-blank line decides the format. A file with other text before
                // the BEGIN line is therefore treated as Base64. Because the match uses contains,
                // "PRIVATE KEY" also matches a header such as "BEGIN EC PRIVATE KEY".
                int format = getKeyFormat(encoding, keywords);
                // The reader is opened in both branches so that the finally block always has
                // something to close, even though the Base64 branch never reads from it.
                bufferReader = getBufferedReader(encoding);
                if (format == notPemFormat) {
                    derEncodedBytes = Base64.decode(encoding);
                } else {
                	PEMParser parser = new PEMParser(bufferReader);
                	// Only the first PEM object is read, and its content is the decoded body. If
                	// no object is found the result is null, and the NullPointerException is
                	// wrapped below like any other failure.
                	PemObject pem = parser.readPemObject();
                    derEncodedBytes = pem.getContent();
                    parser.close();
                    // Closing the parser also closes the wrapped reader. Clearing the reference
                    // stops the finally block from closing it a second time.
                    bufferReader = null;
                }
            }
        }catch (Exception pi) {
            // Every failure comes out as a plain Exception here. The public callers turn it into a
            // PKIException.
            throw new Exception("getKeyBytes failed:", pi);
        }finally {
            try {
                if (bufferReader != null)
                    bufferReader.close();
            } catch (Exception e) {
            }
        }
        return derEncodedBytes;
    }
}
