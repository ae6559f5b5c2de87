/*
 * Builds and parses PKCS#10 certificate requests, including double requests that carry a second,
 * temporary encryption public key inside an attribute. Loading runs load(byte[]) to normalize text
 * or DER input, then load(CertificationRequest), which may call prepareTemporaryPublicKey.
 * Together they fill the instance fields (subject, attributes, signed bytes, signature, mechanism,
 * public key, temporary key and request type), and the getters return those fields, so a load must
 * come before the getters have meaning. The generate methods build a CertificationRequestInfo,
 * sign its DER encoding through a Session, reshape SM2 and ECDSA signatures according to
 * formatSignedBytes, and return the Base64 of the DER request; where they create keys they keep
 * them in keyPair and tempKeyPair. The static helpers decode a Base64 request and read or verify
 * its fields without touching any instance state.
 */
package cfca.sadk.asn1.pkcs;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.hard.HardLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERPrintableString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequest;
import cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECNamedDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.util.PublicKeyFactory;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.ECCSuportedCurves;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyFactorySpi;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.SM2OutputFormat;
import cfca.sadk.system.global.P10RequestContextConfig;
import cfca.sadk.util.Base64;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.util.Signature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * PKCS10<br>
 * 实现PKCS#10的标准结构<br>
 */
public class PKCS10 {

	/**
	 * Shared by all instances; every method builds its dump strings only inside isDebugEnabled or
	 * isErrorEnabled guards, so keys and data are formatted only when that log level is on.
	 */
	static final Logger logger = LoggerFactory.getLogger(PKCS10.class);

	/**
	 * Subject DN in string form; only load sets it, from the request info.
	 */
	private String subject = null;
	/**
	 * Signing public key rebuilt from the loaded request's SubjectPublicKeyInfo, in SM2, EC or RSA
	 * form depending on the signature mechanism.
	 */
	private PublicKey publicKey = null;
	/**
	 * Temporary encryption public key, either parsed from attribute 1 during load or set by
	 * generateDoublePKCS10Request; each load resets it to null before parsing.
	 */
	private PublicKey tempPublicKey = null;
	/**
	 * Attributes of the last loaded or double-generated request; null when the loaded request has
	 * none.
	 */
	private ASN1Set attributes = null;
	/**
	 * Signing key pair created by the generate methods that make their own keys; load does not set
	 * it.
	 */
	private KeyPair keyPair = null;
	/**
	 * Temporary key pair, set only when the temporary key is generated in software; when a card
	 * exports the key, getTemporaryPrivateKey has no private key to return from this field.
	 */
	private KeyPair tempKeyPair;
	/**
	 * Fixed at construction; load uses it for signature verification and
	 * getPubKeyFromSubPubKeyInfo passes it on, while the generate methods use their own session
	 * parameter instead.
	 */
	private final Session session;
	/**
	 * Copied from P10RequestContextConfig on every load; when true, load verifies the signature
	 * and a mismatch aborts the load.
	 */
	private boolean needVerify = false;
	/**
	 * Result of the last verification; it stays false whenever verification is skipped.
	 */
	private boolean p10RequestVerifyState = false;
	
	/**
	 * [0:singleP10, 1: doubleP10.]
	 */
	private int certReqType = 0;
	/**
	 * Signature mechanism of the loaded request; prepareTemporaryPublicKey,
	 * getTemporaryPublicKeyDataFromAttributes and getKeySize also read it to choose their SM2 or
	 * RSA path.
	 */
	Mechanism mechanism = null;
	/**
	 * Signature bytes of the loaded request; for SM2 and ECDSA they are converted to the 64-byte
	 * form before verification and before getSignature returns them.
	 */
	byte[] signature = null;
	/**
	 * DER encoding of the loaded CertificationRequestInfo, the exact byte string the signature
	 * covers and that verification checks.
	 */
	byte[] source = null;
	
	/**
	 * 签名数据格式
	 */
	private int formatSignedBytes = CompatibleConfig.P10RequestFormatSignedBytes;
	
	/**
	 * Subject used by the generate overloads that take no X500Name.
	 */
	private static final String defaultX500Name = "CN=certRequisition,O=CFCA TEST CA,C=CN";
	/**
	 * Default challenge password used by the double-request overloads that take none; the longer
	 * overloads have a parameter of the same name that shadows this field.
	 */
	private static final String challengePassword = "111111";

	/**
	 * 缺省构造函数，使用软件实现
	 */
	public PKCS10() {
		// Delegates with the software library singleton as the session.
		this(BCSoftLib.INSTANCE());
	}

	/**
	 * 构造函数，底层实现由session指定
	 * 
	 * @param session
	 */
	public PKCS10(Session session) {
		// The session is stored as given; it is first needed when load verifies a signature or
		// getPubKeyFromSubPubKeyInfo is called.
		this.session = session;
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("PKCS10>>>>>>: session=").append(SADKDebugger.dump(session));
			sb.append(",formatSignedBytes=").append(formatSignedBytes);
			logger.debug(sb.toString());
		}
	}

	/**
	 * 解析P10请求，几种情况：<br>
	 * <li>DER编码<br>
	 * <li>PEM格式(不带头尾)<br>
	 * <li>PEM格式(带头尾)<br>
	 * 
	 * @param data
	 * @throws PKIException
	 */
	public void load(byte[] data) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("loadP10Bytes>>>>>>Running: data=" + SADKDebugger.dump(data));
		}
		try {
			CertificationRequest certificationRequest = null;

			// Null is rejected up front; the outer PKIException catch logs it and rethrows it
			// unchanged.
			if (data == null) {
				throw new PKIException("loadP10Bytes Failure: P10File data should not be null");
			}

			// Non-DER input is treated as text. When the first line has the BEGIN marker (with or
			// without NEW), the body lines up to the END marker are joined without newlines;
			// otherwise data is passed on unchanged and getDERSequenceFrom must handle the bare
			// Base64 itself.
			if (!ASN1Parser.isDERSequence(data)) {

				if (logger.isDebugEnabled()) {
					logger.debug("loadP10Bytes::::::Running: data=" + SADKDebugger.dumpBase64(data));
				}

				// The bytes are read line by line with the platform default charset.
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
				try {
					String line = bufferReader.readLine();
					if (line != null) {
						// Matching is done after upper-casing, so lower-case markers are accepted;
						// for example "-----BEGIN NEW CERTIFICATE REQUEST-----" matches through
						// the optional "NEW ".
						if (line.toUpperCase().matches(".*BEGIN (NEW )?CERTIFICATE REQUEST.*")) {
							StringBuffer strBuffer = new StringBuffer();

							// Reading stops at the END marker or at end of input, so a missing END
							// line still collects every remaining line.
							while (((line = bufferReader.readLine()) != null)
									&& !line.toUpperCase().matches(".*END (NEW )?CERTIFICATE REQUEST.*")) {
								strBuffer.append(line);
							}
							// Markers not on the very first line, for example after a leading
							// blank line, are not recognized and data passes through unchanged.
							data = strBuffer.toString().getBytes();
						}
					}
				} catch (Exception e) {
					throw new PKIException(PKIException.PARSE_P10_ERR, "P10 Text ReadLine decoding failure", e);
				}
			}

			ASN1Sequence sequence = null;
			try {
				// At this point data is the original DER, the joined Base64 body, or the untouched
				// text.
				sequence = ASN1Parser.getDERSequenceFrom(data);
				certificationRequest = null;
			} catch (Exception e) {
				throw new PKIException(PKIException.PARSE_P10_ERR, "P10 DERSequence decoding failure", e);
			}

			try {
				// The CertificationRequest constructor checks the sequence shape; a wrong
				// structure surfaces here as PARSE_P10_ERR.
				certificationRequest = new CertificationRequest(sequence);
			} catch (Exception e) {
				throw new PKIException(PKIException.PARSE_P10_ERR, "P10 CertificationRequest decoding failure", e);
			}

			// All fields are populated by the other overload; this method only turns the input
			// into a CertificationRequest.
			load(certificationRequest);

			if (logger.isDebugEnabled()) {
				logger.debug("loadP10Bytes<<<<<<Finished");
			}
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("loadP10Bytes<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("loadP10Bytes<<<<<<Failure: " + e.getMessage(), e);
			}
			// Non-PKIException throwables, Errors included, are wrapped so callers only ever see
			// PKIException.
			throw new PKIException("loadP10Bytes Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 加载标准P10请求对象到PKCS10<br>
	 * 
	 * @param certificationRequest
	 * 
	 * @throws PKIException
	 */
	public void load(CertificationRequest certificationRequest) throws PKIException {

		if (logger.isDebugEnabled()) {
			logger.debug("loadP10CertificationRequest>>>>>>Running: certficationRequest="
					+ SADKDebugger.dump(certificationRequest));
		}

		try {
			// The AlgorithmIdentifier is mapped to a mechanism name first; a name Mechanisms does
			// not accept is rejected before any field of this object is assigned.
			String signAlg = Mechanism.getSignatureAlgName(certificationRequest.getSignatureAlgorithm());

			if (!Mechanisms.isValid(signAlg)) {
				throw new PKIException(PKIException.GEN_P10_ERR,
						PKIException.GEN_P10_ERR_DES + " " + PKIException.NONSUPPORT_SIGALG_DES + " " + signAlg);
			}

			mechanism = new Mechanism(signAlg);
			// The two flags choose both the signature conversion and the public-key builder below;
			// a mechanism that is neither is handled as RSA.
			boolean smFlag = Mechanisms.isSM2WithSM3(mechanism);
			boolean ecFlag = Mechanisms.isECDSA(mechanism);

			signature = certificationRequest.getSignature().getBytes();

			if (smFlag || ecFlag) {
				try {
					// SM2 and ECDSA signatures are converted with sm2FormatSigned64Bytes so that
					// session.verify and getSignature receive the 64-byte form, independent of
					// formatSignedBytes.
					signature = SM2OutputFormat.sm2FormatSigned64Bytes(signature);
				} catch (Exception e) {
					throw new PKIException("loadP10CertificationRequest Failure: Build FormatSigned64Bytes Failure", e);
				}
			}

			CertificationRequestInfo crqInfo = certificationRequest.getCertificationRequestInfo();
			// source is re-encoded as DER from the parsed info; verification succeeds only if this
			// encoding matches the bytes that were signed.
			source = ASN1Parser.parseDERObj2Bytes(crqInfo.toASN1Primitive());
			SubjectPublicKeyInfo spkInfo = crqInfo.getSubjectPublicKeyInfo();

			// The global verification switch is read on each load, so a change to the
			// configuration takes effect on the next load.
			needVerify = P10RequestContextConfig.getP10RequestVerifyState();
			subject = crqInfo.getSubject().toString();
			attributes = crqInfo.getAttributes();

			// Resetting the type and temporary key first keeps a single request loaded after a
			// double one from reporting the old temporary key.
			certReqType = 0;
			tempPublicKey = null;
			// A double request needs at least two attributes; prepareTemporaryPublicKey then
			// checks the OID of the second one. It reads the mechanism field, so this call must
			// stay after mechanism is assigned above.
			if (attributes != null && attributes.size() > 1) {
				prepareTemporaryPublicKey();
			}

			try {
				if (smFlag) {
					// The SM2 key is built straight from the raw BIT STRING bytes of the
					// SubjectPublicKeyInfo.
					publicKey = new SM2PublicKey(spkInfo.getPublicKeyData().getBytes());
				} else if (ecFlag) {
					ECPublicKeyParameters params = (ECPublicKeyParameters) PublicKeyFactory.createKey(spkInfo);

					// Named-curve parameters keep the curve name in an ECNamedCurveParameterSpec;
					// explicit domain parameters go into a plain ECParameterSpec.
					if (params.getParameters() instanceof ECNamedDomainParameters) {
						ECNamedDomainParameters domainParams = (ECNamedDomainParameters) params.getParameters();
						ECNamedCurveParameterSpec spec = new ECNamedCurveParameterSpec(domainParams.getName().getId(),
								domainParams.getCurve(), domainParams.getG(), domainParams.getN(), domainParams.getH(),
								domainParams.getSeed());
						publicKey = new BCECPublicKey("EC", params, spec, BouncyCastleProvider.CONFIGURATION);
					} else if (params.getParameters() instanceof ECDomainParameters) {
						ECDomainParameters domainParams = params.getParameters();
						ECParameterSpec spec = new ECParameterSpec(domainParams.getCurve(), domainParams.getG(),
								domainParams.getN(), domainParams.getH(), domainParams.getSeed());
						publicKey = new BCECPublicKey("EC", params, spec, BouncyCastleProvider.CONFIGURATION);
					}
				} else {
					// The cast acts as a type check: a non-RSA key makes it throw
					// ClassCastException, which the outer Throwable catch wraps as a PKIException.
					RSAKeyParameters param = (RSAKeyParameters) PublicKeyFactory.createKey(spkInfo);
					// The JCA key object is produced from the same SubjectPublicKeyInfo by the
					// provider's RSA KeyFactorySpi.
					publicKey = new KeyFactorySpi().generatePublic(spkInfo);
				}
			} catch (IOException e) {
				throw new PKIException("loadP10CertificationRequest Failure: Build PublicKey Failure", e);
			}

			if (needVerify) {
				// Verification uses the constructor's session with the converted signature and the
				// re-encoded source bytes.
				p10RequestVerifyState = session.verify(mechanism, publicKey, source, signature);
				// Because a failed check throws, after a successful load with verification on,
				// p10RequestVerifyState is always true.
				if (!p10RequestVerifyState) {
					throw new PKIException(PKIException.PARSE_P10_ERR,
							PKIException.PARSE_P10_ERR_DES + " " + PKIException.PARSE_P10_ERR_VERIFY_SIG_DES);
				}
			}

			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("loadP10CertificationRequest<<<<<<Finished");
				sb.append("\n needVerify: ").append(needVerify);
				sb.append("\n p10RequestVerifyState: ").append(p10RequestVerifyState);
				sb.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
				sb.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
				sb.append("\n session: ").append(SADKDebugger.dump(session));
				logger.debug(sb.toString());
			}
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("loadP10CertificationRequest<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("loadP10CertificationRequest<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("loadP10CertificationRequest Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 
	 * 生成双P10请求（软件生成），使用默认X500Name<br>
	 * CN=certRequisition,O=CFCA TEST CA,C=CN<br>
	 * 
	 * @param mechanism
	 * @param keyLength
	 * 
	 * @return 双P10请求Base64编码内容
	 * @throws PKIException
	 */
	public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength)
			throws PKIException {
		// Uses the software session, the default subject and the default challenge password; the
		// temporary key is generated in software.
		return generateDoublePKCS10Request(mechanism, keyLength, BCSoftLib.INSTANCE());
	}

	/**
	 * 
	 * 生成双P10请求（硬件生成） , 使用默认X500Name CN=certRequisition,O=CFCA TEST CA,C=CN
	 * 
	 * @param mechanism
	 * @param keyLength
	 * @param session
	 * 
	 * @return 双P10请求Base64编码内容
	 * @throws PKIException
	 */
	public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength, Session session) throws PKIException {
		// The given session generates the signing key pair and signs; the chain ends with
		// isEncSoftKey true, so the temporary key is still generated in software.
		X500Name subject = new X500Name(defaultX500Name);
		return generateDoublePKCS10Request(mechanism, keyLength, subject, challengePassword, session);
	}

	/**
	 * 
	 * 生成双P10请求（硬件生成）, 使用默认X500Name CN=certRequisition,O=CFCA TEST CA,C=CN
	 * 
	 * @param mechanism
	 * @param keyLength
	 * @param session
	 * @param isSoftKey
	 *            true:软件生成密钥对，false:硬件生成密钥对
	 * 
	 * @return 双P10请求Base64编码内容
	 * @throws PKIException
	 */
	public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength, Session session, boolean isSoftKey)
			throws PKIException {
		// Passing isSoftKey false lets a CardLib session export its own encryption public key
		// instead of a software temporary key.
		X500Name subject = new X500Name(defaultX500Name);
		return		generateDoublePKCS10Request(mechanism, keyLength, subject, challengePassword, session, isSoftKey);

	}

	/**
	 * 
	 * 生成双P10请求（硬件生成）， 使用指定X500Name<br>
	 * 
	 * @param mechanism
	 * @param keyLength
	 * @param x500NameSubject
	 * @param challengePassword
	 * @param session
	 * 
	 * @return 双P10请求Base64编码内容
	 * @throws PKIException
	 */
	public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength, X500Name x500NameSubject,
			String challengePassword, Session session) throws PKIException {
		// Fixes isEncSoftKey to true, so the temporary key pair is created in software.
		return generateDoublePKCS10Request(mechanism, keyLength, x500NameSubject, challengePassword, session, true);
	}

	/**
	 * 生成双P10请求<br>
	 * 属性项包含以下PKCS9 Attributes:<br>
	 * PKCS9 Attributes Extension 0: challengePassword<br>
	 * PKCS9 Attributes Extension 1: tempPublicKey = [1,临时公钥]<br>
	 * 
	 * @param mechanism
	 * @param keyLength
	 * @param x500NameSubject
	 * @param challengePassword
	 * @param session
	 * @param isEncSoftKey
	 *            true:软件生成密钥对，false:硬件生成密钥对
	 * 
	 * @return 双P10请求Base64编码内容
	 * @throws PKIException
	 */
	public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength, X500Name x500NameSubject,
			String challengePassword, Session session, boolean isEncSoftKey) throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("generateDoublePKCS10Request>>>>>>Running");
			sb.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
			sb.append("\n keyLength: ").append(keyLength);
			sb.append("\n session: ").append(SADKDebugger.dump(session));
			logger.debug(sb.toString());
		}

		try {
			String signAlgValue = mechanism.getMechanismType();
			// Maps the signature mechanism to the mechanism used for key generation; null means
			// the signature algorithm has no such mapping here.
			Mechanism enMechanism = Mechanisms.encryptMechanismFrom(mechanism);

			if (null == enMechanism) {
				throw new PKIException("generateDoublePKCS10Request Failure: unsupported algorithm: "
						+ mechanism.getMechanismType());
			}
			// Copies the mechanism parameter so key generation runs with the same settings as
			// signing.
			enMechanism.setParam(mechanism.getParam());

			if (null == session) {
				throw new PKIException("generateDoublePKCS10Request Failure: encryption session uninitialized!");
			}
			// The signing key pair comes from the given session and replaces keyPair, which
			// getKeyPair and getPrivateKey then return.
			keyPair = KeyUtil.generateKeyPair(enMechanism, keyLength, session);

			if (isEncSoftKey) {

				// In this branch the temporary key pair is always generated in software, even with
				// a hardware session, so getTemporaryPrivateKey can return its private key.
				tempKeyPair = KeyUtil.generateKeyPair(enMechanism, keyLength, BCSoftLib.INSTANCE());
				tempPublicKey = tempKeyPair.getPublic();
			} else {
				/**
				 * isEncSoftKey is false: the card exports its encryption public key
				 */
				tempPublicKey = getInternalEncPublicKey(enMechanism, keyLength, session, isEncSoftKey);

			}

			// Both public keys are re-read as SubjectPublicKeyInfo from their X.509 encodings to
			// reach the raw key material.
			SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic()
					.getEncoded());

			SubjectPublicKeyInfo temporaryPublicKeyInfo = SubjectPublicKeyInfo.getInstance(tempPublicKey
					.getEncoded());

			// Attribute 0 is built as SEQUENCE { challengePassword OID, SET { PrintableString } }.
			ASN1EncodableVector challengePasswordVector = new ASN1EncodableVector();

			DERPrintableString challengePasswordValue = new DERPrintableString(challengePassword);

			challengePasswordVector.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
			// attribute values are a SET OF, which BouncyCastle's CertificationRequestInfo requires
			challengePasswordVector.add(new DERSet(challengePasswordValue));
			DERSequence challengePasswordSeq = new DERSequence(challengePasswordVector);

			ASN1EncodableVector tempPublicKeyVector = new ASN1EncodableVector();
			// Attribute 1 starts with the temporary-key OID; its value is assembled below.
			tempPublicKeyVector.add(PKCSObjectIdentifiers.pkcs_9_at_tempPublicKey);

			// INTEGER 1 is the first element of the inner value, ahead of the key octets;
			// prepareTemporaryPublicKey and getTemporaryPublicKeyDataFromAttributes skip it and
			// read element 1.
			ASN1Integer derInt = new ASN1Integer(1);

			DEROctetString tempOctetString = null;

			if (Mechanisms.isRSAType(enMechanism)) {
				try {
					// For RSA the octets hold the PKCS#1 RSAPublicKey (modulus and exponent)
					// parsed out of the SubjectPublicKeyInfo, which RSAPublicKey.getInstance reads
					// back on load.
					tempOctetString = new DEROctetString(temporaryPublicKeyInfo.parsePublicKey());
				} catch (IOException e) {
					throw new PKIException("generateDoublePKCS10Request Failure: " + e.getMessage(), e);
				}
			} else if (Mechanisms.isSM2Type(enMechanism)) {

				// For SM2 the key goes into a 136-byte buffer (72 + 64): bytes 0 to 3 take CONST1,
				// bytes 4 to 7 take CONST2, X fills bytes 8 to 39 and Y fills bytes 72 to 103, and
				// every other byte stays zero.
				byte[] tempPublicKeyData = new byte[72 + 64];
				byte[] temporaryPublicKeyData = temporaryPublicKeyInfo.getPublicKeyData().getBytes();

				byte[] temporaryPublicKeyX = new byte[32];
				byte[] temporaryPublicKeyY = new byte[32];

				// The point bytes are read as one leading byte, then 32 bytes of X and 32 bytes of
				// Y (65 in total), so X starts at offset 1 and Y at offset 33.
				System.arraycopy(temporaryPublicKeyData, 1, temporaryPublicKeyX, 0, 32);
				System.arraycopy(temporaryPublicKeyData, 33, temporaryPublicKeyY, 0, 32);

				final byte[] CONST1 = { 0, (byte) 180, 0, 0 };
				final byte[] CONST2 = { 0, 1, 0, 0 };

				System.arraycopy(CONST1, 0, tempPublicKeyData, 0, 4);
				System.arraycopy(CONST2, 0, tempPublicKeyData, 4, 4);

				System.arraycopy(temporaryPublicKeyX, 0, tempPublicKeyData, 8, 32);
				// These offsets, 8 and 72, are the ones prepareTemporaryPublicKey reads X and Y
				// back from.
				System.arraycopy(temporaryPublicKeyY, 0, tempPublicKeyData, 72, 32);

				tempOctetString = new DEROctetString(tempPublicKeyData);
			}

			ASN1EncodableVector intAndPublicKeyVector = new ASN1EncodableVector();
			intAndPublicKeyVector.add(derInt);
			intAndPublicKeyVector.add(tempOctetString);
			// The inner value is SEQUENCE { INTEGER 1, OCTET STRING key }.
			DERSequence tempPublicKeyInfoSeq = new DERSequence(intAndPublicKeyVector);

			DEROctetString intAndPublicKeyOctetString = null;
			try {
				// The sequence is DER-encoded and wrapped in an OCTET STRING; readers undo this
				// with ASN1Parser.parseOCT2SEQ.
				intAndPublicKeyOctetString = new DEROctetString(tempPublicKeyInfoSeq);
			} catch (IOException e) {
				throw new PKIException("generateDoublePKCS10Request Failure: " + e.getMessage(), e);
			}

			// The attribute value SET holds that single OCTET STRING, which readers reach with
			// getObjectAt(0).
			tempPublicKeyVector.add(new DERSet(intAndPublicKeyOctetString));
			DERSequence tempPubKeySeq = new DERSequence(tempPublicKeyVector);

			ASN1EncodableVector chaPasswordAndPubKeyVector = new ASN1EncodableVector();
			chaPasswordAndPubKeyVector.add(challengePasswordSeq);
			chaPasswordAndPubKeyVector.add(tempPubKeySeq);

			// The readers in this class look for the temporary key at index 1 of this set and
			// check its OID there.
			attributes = new DERSet(chaPasswordAndPubKeyVector);

			CertificationRequestInfo certRequestInfo = new CertificationRequestInfo(x500NameSubject, publicKeyInfo,
					attributes);

			// Here the AlgorithmIdentifier is built with NULL parameters, whereas the other
			// generate methods use Mechanism.getAlgorithmIdentifier.
			Object obj = Mechanism.getObjectIdentifier(signAlgValue);
			AlgorithmIdentifier signAlg = new AlgorithmIdentifier(ASN1ObjectIdentifier.getInstance(obj),
					DERNull.INSTANCE);

			try {
				// The signature covers exactly the DER encoding of the request info.
				byte[] sourceData = certRequestInfo.getEncoded("DER");
				// Signing uses the caller's signature mechanism, not enMechanism, and the freshly
				// generated private key.
				byte[] signature = session.sign(mechanism, keyPair.getPrivate(), sourceData);

				if (Mechanisms.isSM2WithSM3(signAlgValue) || Mechanisms.isECDSA(signAlgValue)) {
					// SM2 and ECDSA signatures are converted according to formatSignedBytes; RSA
					// signatures are used unchanged.
					signature = sm2FormatSignedBytes(signature);
				}

				CertificationRequest certRequest = new CertificationRequest(certRequestInfo, signAlg,
						new DERBitString(signature));
				PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);
				// The result is the Base64 text of the DER request as bytes, with no PEM header or
				// footer lines.
				byte[] base64P10Bytes = Base64.encode(p10.getEncoded());

				if (logger.isDebugEnabled()) {
					logger.debug("generateDoublePKCS10Request<<<<<<Finished: base64P10Bytes="
							+ SADKDebugger.dump(base64P10Bytes));
				}
				return base64P10Bytes;

			} catch (PKIException e) {
				// PKIExceptions pass through; any other exception while encoding or signing
				// becomes "Generated P10 Failure".
				throw e;
			} catch (Exception e) {
				throw new PKIException("generateDoublePKCS10Request Failure: Generated P10 Failure", e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("generateDoublePKCS10Request<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("generateDoublePKCS10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("generateDoublePKCS10Request Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 生成P10请求（软件）<br>
	 * 存储属性项不包含属性:<br>
	 * 默认使用X500Name:CN=certRequisition,O=CFCA TEST CA,C=CN<br>
	 * 
	 * @param mechanism
	 * @param keyLength
	 * 
	 * @return 生成P10请求（软件）
	 * @throws PKIException
	 */
	public byte[] generatePKCS10Request(Mechanism mechanism, int keyLength)
			throws PKIException {
		// Uses the software library singleton as the session.
		return generatePKCS10Request(mechanism, keyLength, BCSoftLib.INSTANCE());
	}

	/**
	 * 生成P10请求（硬件）<br>
	 * 存储属性项不包含属性:<br>
	 * 默认使用X500Name:CN=certRequisition,O=CFCA TEST CA,C=CN<br>
	 * 
	 * @param mechanism
	 * @param keyLength
	 * @param session
	 * 
	 * @return 生成P10请求（硬件）
	 * @throws PKIException
	 */
	public byte[] generatePKCS10Request(Mechanism mechanism, int keyLength, Session session)
			throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("generatePKCS10Request>>>>>>Running");
			sb.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
			sb.append("\n keyLength: ").append(keyLength);
			sb.append("\n session: ").append(SADKDebugger.dump(session));
			logger.debug(sb.toString());
		}

		try {
			String signAlgValue = mechanism.getMechanismType();
			Mechanism enMechanism = Mechanisms.encryptMechanismFrom(mechanism);

			if (null == enMechanism) {
				throw new PKIException("generatePKCS10Request Failure: unsupported algorithm: "
						+ mechanism.getMechanismType());
			}
			enMechanism.setParam(mechanism.getParam());

			if (null == session) {
				throw new PKIException(
						"generatePKCS10Request Failure: encryption session uninitialized!");
			}

			// For ECDSA a supported curve name from the mechanism is copied, no name falls back to
			// prime256v1, and an unsupported name is rejected rather than replaced.
			if (Mechanisms.isECDSA(mechanism)) {
				String curveName = mechanism.getCurveName();
				if (curveName != null) {
					// 需要判断所给椭圆曲线是否支持
					if (ECCSuportedCurves.isSupportedCurve(curveName)) {
						enMechanism.setCurveName(mechanism.getCurveName());
					} else {
						throw new PKIException("generatePKCS10Request Failure: unsupported curveName: "
								+ curveName);
					}
				} else {
					enMechanism.setCurveName("prime256v1");
				}

			}

			// The new pair replaces keyPair, so getKeyPair and getPrivateKey return it afterwards.
			keyPair = KeyUtil.generateKeyPair(enMechanism, keyLength, session);
			SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

			X500Name subject = new X500Name(defaultX500Name);
			// A null attribute set is passed, so this request carries no challenge password or
			// temporary key.
			CertificationRequestInfo certRequestInfo = new CertificationRequestInfo(subject, pubInfo, null);

			// Unlike the double request, the signature AlgorithmIdentifier comes from
			// Mechanism.getAlgorithmIdentifier.
			AlgorithmIdentifier signAlgID = Mechanism.getAlgorithmIdentifier(signAlgValue);

			try {
				byte[] sourceData = certRequestInfo.getEncoded("DER");
				byte[] signature = session.sign(mechanism, keyPair.getPrivate(), sourceData);

				if (Mechanisms.isSM2WithSM3(signAlgValue) || Mechanisms.isECDSA(signAlgValue)) {
					// Only SM2 and ECDSA signatures are converted; the result depends on
					// formatSignedBytes.
					signature = sm2FormatSignedBytes(signature);
				}

				CertificationRequest certRequest = new CertificationRequest(certRequestInfo, signAlgID,
						new DERBitString(signature));

				PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);

				byte[] base64P10Bytes = Base64.encode(p10.getEncoded());

				if (logger.isDebugEnabled()) {
					logger.debug("generatePKCS10Request<<<<<<Finished: base64P10Bytes="
							+ SADKDebugger.dump(base64P10Bytes));
				}
				return base64P10Bytes;
			} catch (PKIException e) {
				throw e;
			} catch (Exception e) {
				throw new PKIException("generatePKCS10Request Failure: Generated P10 Failure", e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("generatePKCS10Request<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("generatePKCS10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("generatePKCS10Request Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 生成P10请求
	 * 
	 * @param mechanism
	 * @param x500NameSubject
	 * @param attributes
	 * @param publicKey
	 * @param privateKey
	 * @return 生成P10请求
	 * @throws PKIException
	 */
	public byte[] generatePKCS10Request(Mechanism mechanism, X500Name x500NameSubject, ASN1Set attributes,
			PublicKey publicKey, PrivateKey privateKey) throws PKIException {
		// Signs with the software library singleton.
		return generatePKCS10Request(mechanism, x500NameSubject, attributes, publicKey, privateKey, BCSoftLib.INSTANCE());
	}

	/**
	 * 生成P10请求
	 * 
	 * @param mechanism
	 * @param x500NameSubject
	 * @param attributes
	 * @param publicKey
	 * @param privateKey
	 * @param session
	 * 
	 * @return 生成P10请求
	 * @throws PKIException
	 */
	public byte[] generatePKCS10Request(Mechanism mechanism, X500Name x500NameSubject, ASN1Set attributes,
			PublicKey publicKey, PrivateKey privateKey, Session session) throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("generatePKCS10Request>>>>>>Running");
			sb.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
			sb.append("\n X500Name: ").append(SADKDebugger.dump(x500NameSubject));
			sb.append("\n attributes: ").append(SADKDebugger.dump(attributes));
			sb.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
			sb.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
			sb.append("\n session: ").append(SADKDebugger.dump(session));
			logger.debug(sb.toString());
		}

		try {
			// The public key must expose an X.509 encoding, because the SubjectPublicKeyInfo is
			// rebuilt from getEncoded.
			SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			CertificationRequestInfo certRequestInfo = new CertificationRequestInfo(x500NameSubject, pubInfo,
					attributes);

			AlgorithmIdentifier signAlgID = Mechanism.getAlgorithmIdentifier(mechanism.getMechanismType());
			// The session is checked only after the request info is built, so a null session fails
			// at this point.
			if (null == session) {
				throw new PKIException(
						"generatePKCS10Request Failure: encryption session uninitialized!");
			}

			try {
				byte[] sourceData = certRequestInfo.getEncoded("DER");
				// Signs with the caller's private key; this overload stores no keys in the
				// object's fields.
				byte[] signature = session.sign(mechanism, privateKey, sourceData);

				// The check runs on the Mechanism object, whereas the keyLength overloads test the
				// type string.
				if (Mechanisms.isSM2WithSM3(mechanism) || Mechanisms.isECDSA(mechanism)) {
					signature = sm2FormatSignedBytes(signature);
				}

				CertificationRequest certRequest = new CertificationRequest(certRequestInfo, signAlgID,
						new DERBitString(signature));

				PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);

				byte[] base64P10Bytes = Base64.encode(p10.getEncoded());

				if (logger.isDebugEnabled()) {
					logger.debug("generatePKCS10Request<<<<<<Finished: base64P10Bytes="
							+ SADKDebugger.dump(base64P10Bytes));
				}
				return base64P10Bytes;
			} catch (PKIException e) {
				throw e;
			} catch (Exception e) {
				throw new PKIException("generatePKCS10Request Failure: Generated P10 Failure", e);
			}

		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("generatePKCS10Request<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("generatePKCS10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("generatePKCS10Request Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 生成P10请求(第三方签名)
	 * 
	 * @param mechanism
	 * @param x500NameSubject
	 * @param attributes
	 * @param publicKey
	 * @param signature
	 * @return 生成P10请求
	 * @throws PKIException
	 */
	public byte[] generatePKCS10Request(Mechanism mechanism, X500Name x500NameSubject, ASN1Set attributes,
			PublicKey publicKey, byte[] signature) throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("generatePKCS10Request>>>>>>Running");
			sb.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
			sb.append("\n X500Name: ").append(SADKDebugger.dump(x500NameSubject));
			sb.append("\n attributes: ").append(SADKDebugger.dump(attributes));
			sb.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
			sb.append("\n signature: ").append(SADKDebugger.dump(signature));
			logger.debug(sb.toString());
		}

		try {
			SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			CertificationRequestInfo certRequestInfo = new CertificationRequestInfo(x500NameSubject, pubInfo,
					attributes);

			AlgorithmIdentifier signAlgID = Mechanism.getAlgorithmIdentifier(mechanism.getMechanismType());
			try {
				// The signature is embedded exactly as given, with no conversion, so the caller
				// must supply the final encoding that belongs in the BIT STRING.
				CertificationRequest certRequest = new CertificationRequest(certRequestInfo, signAlgID,
						new DERBitString(signature));

				PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);

				byte[] base64P10Bytes = Base64.encode(p10.getEncoded());

				if (logger.isDebugEnabled()) {
					logger.debug("generatePKCS10Request<<<<<<Finished: base64P10Bytes="
							+ SADKDebugger.dump(base64P10Bytes));
				}
				return base64P10Bytes;
			} catch (Exception e) {
				throw new PKIException("generatePKCS10Request Failure: Generated P10 Failure", e);
			}

		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("generatePKCS10Request<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("generatePKCS10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("generatePKCS10Request Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 生成P10请求(通用)
	 * 
	 * @param mechanism
	 * @param certRequestInfo
	 * @param signature
	 * @return 生成P10请求
	 * @throws PKIException
	 */
	public byte[] generatePKCS10Request(Mechanism mechanism, CertificationRequestInfo certRequestInfo, byte[] signature)
			throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("generatePKCS10Request>>>>>>Running");
			sb.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
			sb.append("\n certRequestInfo: ").append(SADKDebugger.dump(certRequestInfo));
			sb.append("\n signature: ").append(SADKDebugger.dump(signature));
			logger.debug(sb.toString());
		}

		try {

			// Only assembles and encodes; the signature is not checked against certRequestInfo.
			AlgorithmIdentifier signAlgID = Mechanism.getAlgorithmIdentifier(mechanism.getMechanismType());

			CertificationRequest certRequest = new CertificationRequest(certRequestInfo, signAlgID,
					new DERBitString(signature));

			PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);

			byte[] base64P10Bytes = Base64.encode(p10.getEncoded());

			if (logger.isDebugEnabled()) {
				logger.debug("generatePKCS10Request<<<<<<Finished: base64P10Bytes="
						+ SADKDebugger.dump(base64P10Bytes));
			}
			return base64P10Bytes;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("generatePKCS10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			// Every failure, including one from getAlgorithmIdentifier, is wrapped as a
			// PKIException.
			throw new PKIException("generatePKCS10Request Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 生成P10请求信息
	 * 
	 * @param x500NameSubject
	 * @param attributes
	 * @param publicKey
	 * @return P10请求信息
	 * @throws SecurityException
	 */
	public CertificationRequestInfo generateCertificationRequestInfo(X500Name x500NameSubject, ASN1Set attributes,
			PublicKey publicKey) {

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("generateCertificationRequestInfo>>>>>>Running");
			sb.append("\n X500Name: ").append(SADKDebugger.dump(x500NameSubject));
			sb.append("\n attributes: ").append(SADKDebugger.dump(attributes));
			sb.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
			logger.debug(sb.toString());
		}

		try {
			// The caller can DER-encode the result with parseCertificationRequestInfoToBytes, sign
			// it elsewhere, and pass both to generatePKCS10Request(mechanism, certRequestInfo,
			// signature).
			SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			CertificationRequestInfo certRequestInfo = new CertificationRequestInfo(x500NameSubject, pubInfo,
					attributes);

			if (logger.isDebugEnabled()) {
				logger.debug("generatePKCS10Request<<<<<<Finished: certRequestInfo="
						+ SADKDebugger.dump(certRequestInfo));
			}
			return certRequestInfo;

		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("generatePKCS10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			// Failures surface as the unchecked SecurityException rather than PKIException, so
			// callers are not forced to catch them.
			throw new SecurityException("generatePKCS10Request Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 构造P10请求<br>
	 * 
	 * @param mechanism
	 * @param x500NameSubject
	 * @param attributes
	 * @param publicKey
	 * @param privateKey
	 * 
	 * @return P10请求Base64编码内容
	 * @throws PKIException
	 */
	public String generateCertificationRequest(Mechanism mechanism, X500Name x500NameSubject,
			ASN1Set attributes, PublicKey publicKey, PrivateKey privateKey) throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("generateCertificationRequest>>>>>>Running");
			sb.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
			sb.append("\n X500Name: ").append(SADKDebugger.dump(x500NameSubject));
			sb.append("\n attributes: ").append(SADKDebugger.dump(attributes));
			sb.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
			sb.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
			logger.debug(sb.toString());
		}

		try {
			// Delegates to the software-session overload, so signing here always runs in the
			// software library; the Base64 bytes are turned into text with UTF-8.
			String base64P10Text = new String(generatePKCS10Request(mechanism, x500NameSubject, attributes, publicKey,
					privateKey), "UTF-8");
			if (logger.isDebugEnabled()) {
				logger.debug("generateCertificationRequest<<<<<<Finished: base64P10Text="
						+ SADKDebugger.dump(base64P10Text));
			}
			return base64P10Text;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("generateCertificationRequest<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("generateCertificationRequest<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("generateCertificationRequest Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 编码P10请求信息<br>
	 * 
	 * @param certRequestInfo
	 * 
	 * @return P10请求信息DER编码内容
	 * @throws PKIException
	 */
	public byte[] parseCertificationRequestInfoToBytes(CertificationRequestInfo certRequestInfo) throws PKIException {

		if (logger.isDebugEnabled()) {
			logger.debug("parseCertificationRequestInfoToBytes>>>>>>Running: CertificationRequestInfo="
					+ SADKDebugger.dump(certRequestInfo));
		}
		try {
			// Yields the same bytes the generate methods sign, which makes it usable for external
			// signing.
			byte[] P10Bytes = certRequestInfo.getEncoded("DER");

			if (logger.isDebugEnabled()) {
				logger.debug("parseCertificationRequestInfoToBytes<<<<<<Finished: P10Bytes="
						+ SADKDebugger.dump(P10Bytes));
			}
			return P10Bytes;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("parseCertificationRequestInfoToBytes<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("parseCertificationRequestInfoToBytes Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 获取双P10请求中的临时公钥数据(Base64编码)<br>
	 * 存储属性项是否包含属性: <br>
	 * PKCS9 Attributes Extension 0: challengePassword <br>
	 * PKCS9 Attributes Extension 1: tempPublicKey <br>
	 * 
	 * @param attributes
	 * @return 临时公钥数据
	 * @throws PKIException
	 */
	public byte[] getTemporaryPublicKeyDataFromAttributes(ASN1Set attributes) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("getTemporaryPublicKeyDataFromAttributes>>>>>>Running: attributes="
					+ SADKDebugger.dump(attributes));
		}

		try {
			ASN1Sequence sequence;
			byte[] base64TmpPublicKeyBytes = null;

			// Null or fewer than two attributes make the method return null rather than throw.
			if ((attributes != null) && (attributes.size() > 1)) {

				// Attribute 1 is cast to a sequence; a different type raises ClassCastException,
				// which the Throwable catch wraps.
				sequence = (ASN1Sequence) attributes.getObjectAt(1);

				ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0));

				// Unlike prepareTemporaryPublicKey, which just returns on a foreign OID, this
				// method treats a wrong OID as an error.
				if (!oid.equals(PKCSObjectIdentifiers.pkcs_9_at_tempPublicKey)) {
					throw new PKIException(PKIException.PARSE_P10_ERR, PKIException.PARSE_P10_ERR_ATTRI_ID,
							new Exception("Not support the Attributes[1] Type ID:" + oid.getId()));
				}

				// Takes the first element of the attribute value set, an OCTET STRING that wraps
				// SEQUENCE { INTEGER, OCTET STRING }.
				ASN1OctetString asn1oct = ASN1OctetString.getInstance(ASN1Set.getInstance(sequence.getObjectAt(1)).getObjectAt(0));
				sequence = ASN1Parser.parseOCT2SEQ(asn1oct);
				// Element 1 of the unwrapped sequence holds the key octets; element 0 is the
				// INTEGER marker.
				byte[] data = ((ASN1OctetString) sequence.getObjectAt(1)).getOctets();

				// The choice uses the mechanism of the last load, not anything in the argument;
				// for non-SM2 mechanisms the octets are parsed and re-encoded as an RSAPublicKey.
				if (!Mechanisms.isSM2WithSM3(mechanism)) {
					RSAPublicKey rsaPubKey = RSAPublicKey.getInstance(data);
					try {
						base64TmpPublicKeyBytes = Base64.encode(rsaPubKey.getEncoded());
					} catch (IOException e) {
						throw new PKIException("TemporaryPublicKeyDataFromAttributes Failure", e);
					}
				} else {
					// For SM2 the raw 136-byte layout is Base64-encoded as it is.
					base64TmpPublicKeyBytes = Base64.encode(data);
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("getTemporaryPublicKeyDataFromAttributes<<<<<<Finished: base64TmpPublicKeyBytes="
						+ SADKDebugger.dumpBase64(base64TmpPublicKeyBytes));
			}
			return base64TmpPublicKeyBytes;
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("getTemporaryPublicKeyDataFromAttributes<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("getTemporaryPublicKeyDataFromAttributes<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("getTemporaryPublicKeyDataFromAttributes Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 获取双P10请求中的临时公钥文本(Base64编码)<br>
	 * 
	 * 
	 * @param attributes
	 * 
	 * @return 临时公钥文本
	 * @throws PKIException
	 */
	public String getTemporaryPublicKeyFromAttributes(ASN1Set attributes) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("getTemporaryPublicKeyFromAttributes>>>>>>Running: attributes="
					+ SADKDebugger.dump(attributes));
		}

		try {
			String base64TmpPublicKeyText = null;

			byte[] temporaryPublicKeyData = getTemporaryPublicKeyDataFromAttributes(attributes);

			if (temporaryPublicKeyData != null) {
				try {
					// Base64 output is ASCII, so decoding it as UTF-8 yields the same characters.
					base64TmpPublicKeyText = new String(temporaryPublicKeyData, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new PKIException("codeing Exception", e);
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("getTemporaryPublicKeyFromAttributes<<<<<<Finished: base64TmpPublicKeyText="
						+ SADKDebugger.dump(base64TmpPublicKeyText));
			}
			return base64TmpPublicKeyText;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("getTemporaryPublicKeyFromAttributes<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("getTemporaryPublicKeyFromAttributes<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("getTemporaryPublicKeyFromAttributes Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 从属性项中解析临时公钥，存在时标记为双P10请求<br>
	 * 
	 */
	private void prepareTemporaryPublicKey() throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("prepareTemporaryPublicKey::>>>>>>Running: ");
		}

		try {
			// Called only from load, after it has checked that attributes holds at least two
			// entries.
			ASN1Sequence sequence = (ASN1Sequence) attributes.getObjectAt(1);

			ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0));

			if (!oid.equals(PKCSObjectIdentifiers.pkcs_9_at_tempPublicKey)) {

				// A foreign OID leaves the request single: certReqType stays 0 and tempPublicKey
				// stays null.
				return;
			}

			// The type is set before parsing, so a malformed value makes load throw after
			// certReqType has already become 1.
			certReqType = 1;

			ASN1OctetString asn1oct = ASN1OctetString.getInstance(ASN1Set.getInstance(sequence.getObjectAt(1)).getObjectAt(0));

			sequence = ASN1Parser.parseOCT2SEQ(asn1oct);

			byte[] data = ((ASN1OctetString) sequence.getObjectAt(1)).getOctets();

			// The mechanism field set by load chooses the layout: RSA parsing unless the request
			// was signed with SM2withSM3.
			if (!Mechanisms.isSM2WithSM3(mechanism)) {
				RSAPublicKey rsaPubKey = RSAPublicKey.getInstance(data);
				RSAKeyParameters rsaKeyParams = new RSAKeyParameters(false, rsaPubKey.getModulus(), rsaPubKey
						.getPublicExponent());

				// The JCA RSA KeyFactory builds the key from the modulus and exponent read out of
				// the PKCS#1 structure.
				tempPublicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsaKeyParams.getModulus(), rsaKeyParams.getExponent()));
			} else {

				byte[] tempPublicKeyX = new byte[32];
				byte[] tempPublicKeyY = new byte[32];

				// X and Y are read at offsets 8 and 72, matching the 136-byte layout
				// generateDoublePKCS10Request writes.
				System.arraycopy(data, 8, tempPublicKeyX, 0, 32);
				System.arraycopy(data, 72, tempPublicKeyY, 0, 32);

				tempPublicKey = new SM2PublicKey(tempPublicKeyX, tempPublicKeyY);
			}

			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("prepareTemporaryPublicKey<<<<<<Finished");
				sb.append("\n tempPublicKey: ").append(SADKDebugger.dump(tempPublicKey));
				sb.append("\n certReqType: ").append(certReqType);
				logger.debug(sb.toString());
			}
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("prepareTemporaryPublicKey<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("prepareTemporaryPublicKey<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("prepareTemporaryPublicKey Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * Supplies the temporary encryption public key for the isEncSoftKey false branch of
	 * generateDoublePKCS10Request.
	 */
	private PublicKey getInternalEncPublicKey(Mechanism enMechanism, int keyLength, Session session, boolean isSoftKey)
			throws PKIException {
		PublicKey pubKey = null;

		// Export happens only for a CardLib session with isSoftKey false; any other session
		// falls back to a fresh software key pair, kept as the temporary key pair.
		if ((session instanceof CardLib) && !isSoftKey) {
			try {
				// An export failure logs the inputs and rethrows as a PKIException, which aborts
				// the whole generation.
				pubKey = session.exportEncPublicKey();
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("getInternalEncPublicKey>>>>>>Running");
				sb.append("\n mechanism: ").append(SADKDebugger.dump(enMechanism));
				sb.append("\n keyLength: ").append(keyLength);
				sb.append("\n Session: ").append(SADKDebugger.dump(session));
				sb.append("\n isSoftKey: ").append(isSoftKey);
				logger.error(sb.toString());
				throw new PKIException("getInternalEncPublicKey Failure: " + e.getMessage(), e);

			}
		} else {

			// The fallback generates directly on the software library and keeps the pair in
			// tempKeyPair, so getTemporaryPrivateKey can return its private key.
			tempKeyPair = BCSoftLib.INSTANCE().generateKeyPair(enMechanism, keyLength);
			pubKey = tempKeyPair.getPublic();
		}

		return pubKey;

	}

	/**
	 * 设置签名数据格式<br>
	 * 2: 64字节格式，其他: ASN1编码格式<br>
	 * 
	 * @param formatSignedBytes
	 */
	public void setFormatSignedBytes(int formatSignedBytes) {
		// Affects only later generate calls that sign in this object; load always converts to the
		// 64-byte form regardless of this value.
		this.formatSignedBytes = formatSignedBytes;
		if (logger.isDebugEnabled()) {
			logger.debug("setFormatSignedBytes>>>>>>: formatSignedBytes=" + formatSignedBytes);
		}
	}

	/**
	 * Only the value 2 selects the 64-byte conversion; every other value goes through
	 * SM2OutputFormat.sm2FormatSignedBytes.
	 */
	private final byte[] sm2FormatSignedBytes(byte[] signedBytes) throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("sm2FormatSignedBytes>>>>>>Running: signedBytes=" + SADKDebugger.dump(signedBytes));
		}
		byte[] returnSignedBytes = null;

		if (formatSignedBytes == 2) {
			returnSignedBytes = SM2OutputFormat.sm2FormatSigned64Bytes(signedBytes);
		} else {
			returnSignedBytes = SM2OutputFormat.sm2FormatSignedBytes(signedBytes);
		}
		return returnSignedBytes;

	}

	/**
	 * Reports 256 for SM2withSM3 and otherwise the bit length of the loaded RSA modulus; for
	 * example a 2048-bit modulus yields 2048.
	 */
	public int getKeySize() {
		if (logger.isDebugEnabled()) {
			logger.debug("getKeySize>>>>>>Running: ");
		}

		int bitLength = 0;

		if (Mechanisms.isSM2WithSM3(mechanism)) {
			bitLength = 256;
		} else {
			// Relies on publicKey being a BCRSAPublicKey, as load produces for RSA requests
			// through KeyFactorySpi.
			BCRSAPublicKey bcPublicKey = (BCRSAPublicKey) publicKey;
			BigInteger n = bcPublicKey.getModulus();
			bitLength = n.bitLength();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getKeySize<<<<<<Finished: bitLength=" + bitLength);
		}
		return bitLength;
	}

	/**
	 * 返回属性列表
	 * 
	 * @return 属性列表
	 */
	public ASN1Set getAttributes() {
		if (logger.isDebugEnabled()) {
			logger.debug("getAttributes<<<<<<: attributes=" + SADKDebugger.dump(attributes));
		}
		// Returns the object's own set instance, from the last load or double generation.
		return attributes;
	}

	/**
	 * 返回签名公钥
	 * 
	 * @return 签名公钥
	 */
	public PublicKey getPublicKey() {
		if (logger.isDebugEnabled()) {
			logger.debug("getPublicKey<<<<<<: publicKey=" + SADKDebugger.dump(publicKey));
		}
		return publicKey;
	}

	/**
	 * 返回加密临时公钥
	 * 
	 * @return 加密临时公钥
	 */
	public PublicKey getTemporaryPublicKey() {
		if (logger.isDebugEnabled()) {
			logger.debug("getTemporaryPublicKey<<<<<<: tempPublicKey=" + SADKDebugger.dump(tempPublicKey));
		}
		// null for a single request, or before any load or double generation.
		return tempPublicKey;
	}

	/**
	 * 返回主题
	 * 
	 * @return 主题
	 */
	public String getSubject() {
		if (logger.isDebugEnabled()) {
			logger.debug("getSubject<<<<<<: subject=" + SADKDebugger.dump(subject));
		}
		return subject;
	}

	/**
	 * 返回签名密钥对信息
	 * 
	 * @return 签名密钥对信息
	 */
	public KeyPair getKeyPair() {
		if (logger.isDebugEnabled()) {
			logger.debug("getKeyPair<<<<<<: keyPair=" + SADKDebugger.dump(keyPair));
		}
		// Set only by generate methods that create their own keys; null after a plain load.
		return keyPair;
	}

	/**
	 * 返回临时加密密钥对信息
	 * 
	 * @return 加密密钥对信息
	 */
	public KeyPair getTemporaryKeyPair() {
		if (logger.isDebugEnabled()) {
			logger.debug("getTemporaryKeyPair<<<<<<: tempKeyPair=" + SADKDebugger.dump(tempKeyPair));
		}
		// null when no software temporary pair has been generated, for example when a card
		// exported the key.
		return tempKeyPair;
	}

	/**
	 * 返回临时加密私钥
	 * 
	 * @return 加密私钥
	 */
	public PrivateKey getTemporaryPrivateKey() {
		PrivateKey privateKey = null;
		// Returns null when no software temporary pair exists.
		if (tempKeyPair != null) {
			privateKey = tempKeyPair.getPrivate();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getTemporaryPrivateKey<<<<<<: PrivateKey=" + SADKDebugger.dump(privateKey));
		}

		return privateKey;
	}

	/**
	 * 返回签名私钥
	 * 
	 * @return 签名私钥
	 */
	public PrivateKey getPrivateKey() {
		PrivateKey privateKey = null;
		// Returns null when no key pair has been generated in this object.
		if (keyPair != null) {
			privateKey = keyPair.getPrivate();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getPrivateKey<<<<<<: PrivateKey=" + SADKDebugger.dump(privateKey));
		}
		return privateKey;
	}

	/**
	 * 返回签名算法
	 * 
	 * @return 签名算法
	 */
	public String getSignatureAlgorithm() {
		String signatureAlgorithm = null;
		// The generate methods take a parameter named mechanism that shadows this field, so only
		// load sets it and this returns null until a load.
		if (mechanism != null) {
			signatureAlgorithm = mechanism.getMechanismType();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getSignatureAlgorithm<<<<<<: signatureAlgorithm="
					+ SADKDebugger.dump(signatureAlgorithm));
		}
		return signatureAlgorithm;
	}

	/**
	 * 返回签名字节码
	 * 
	 * @return 签名字节码
	 */
	public byte[] getSignature() {
		if (logger.isDebugEnabled()) {
			logger.debug("getSignature<<<<<<: signature=" + SADKDebugger.dump(signature));
		}
		// For SM2 and ECDSA requests this is the 64-byte form produced during load, not the raw
		// BIT STRING content.
		return signature;
	}

	/**
	 * 获取P10请求验签结果
	 * 
	 * @return P10请求验签结果
	 */
	public boolean getP10RequestVerifyState() {
		if (logger.isDebugEnabled()) {
			logger.debug("getP10RequestVerifyState<<<<<<: p10RequestVerifyState=" + p10RequestVerifyState);
		}
		// true only if the last load ran verification and it passed.
		return p10RequestVerifyState;
	}

	/**
	 * 获取P10请求类型
	 * 
	 * @return P10请求类型
	 */
	public int getCertReqType() {
		if (logger.isDebugEnabled()) {
			logger.debug("getCertReqType<<<<<<: [0:singleP10, 1: doubleP10.]certReqType=" + certReqType);
		}
		// 0 for a single request; 1 once load finds the temporary-key OID at attribute 1.
		return certReqType;
	}

	private static final String getValidSignatureAlgName(AlgorithmIdentifier signatureAlgorithm) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("getValidSignatureAlgName>>>>>>Running: signatureAlgorithm="
					+ SADKDebugger.dump(signatureAlgorithm));
		}

		try {
			// Unlike load, which validates the mapped name with Mechanisms.isValid, this checks
			// the identifier itself with Mechanism.isValid before mapping it.
			if (!Mechanism.isValid(signatureAlgorithm)) {
				throw new PKIException("getValidSignatureAlgName: can not support such sign Alg:" + signatureAlgorithm);
			}

			String signatureAlgName = Mechanism.getSignatureAlgName(signatureAlgorithm);

			if (logger.isDebugEnabled()) {
				logger.debug("getValidSignatureAlgName<<<<<<Finished: signatureAlgName="
						+ SADKDebugger.dump(signatureAlgName));
			}
			return signatureAlgName;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("getValidSignatureAlgName<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("getValidSignatureAlgName<<<<<<Failure: " + e.getMessage(), e);
			}

			throw new PKIException("getValidSignatureAlgName Failure: " + e.getMessage(), e);
		}
	}

	public PublicKey getPubKeyFromSubPubKeyInfo(SubjectPublicKeyInfo spki) throws PKIException {
		// Passes the instance session, so a HardLib session gets SM2 keys converted by
		// SM2HardPublicKey.
		return getPubKeyFromSubPubKeyInfo(spki, session);
	}

	private static final PublicKey getPubKeyFromSubPubKeyInfo(SubjectPublicKeyInfo spki, Session session)
			throws PKIException {

		if (logger.isDebugEnabled()) {
			logger.debug("getPubKeyFromSubPubKeyInfo::>>>>>>SubjectPublicKeyInfo=" + SADKDebugger.dump(spki));
		}

		try {

			PublicKey publicKey = null;

			// A null SubjectPublicKeyInfo returns null instead of throwing.
			if (spki == null) {
				publicKey = null;

			} else if (Mechanisms.isSM2PublicKey(spki.getAlgorithm())) {
				byte[] pubData = spki.getPublicKeyData().getBytes();
				int len = pubData.length;
				// An SM2 point must be exactly 65 bytes, one leading byte then 32 bytes of X and
				// 32 of Y; any other length is an SPKI_KEY error.
				if (len != 65) {
					throw new PKIException(PKIException.SPKI_KEY, PKIException.SPKI_KEY_DES);
				}

				byte[] pubX = new byte[32];
				byte[] pubY = new byte[32];

				System.arraycopy(pubData, 1, pubX, 0, 32);
				System.arraycopy(pubData, 33, pubY, 0, 32);

				publicKey = KeyUtil.getSM2PublicKey(pubX, pubY);

				// Only HardLib sessions get the key converted; other sessions, or null, keep the
				// software SM2 key.
				if (session != null && (session instanceof HardLib)) {
					publicKey = ((HardLib) session).SM2HardPublicKey(new Mechanism("SM2"), publicKey);
				}
			} else if (spki.getAlgorithm().getAlgorithm().toString()
					.equals(PKCSObjectIdentifiers.rsaEncryption.toString())) {
				// As in load, the cast works as an RSA check, and a mismatch is wrapped by the
				// Throwable catch.
				RSAKeyParameters param = (RSAKeyParameters) PublicKeyFactory.createKey(spki);
				publicKey = new KeyFactorySpi().generatePublic(spki);
			} else {
				throw new PKIException("getPubKeyFromSubPubKeyInfo Failure: can not support this key type:"
						+ spki.getAlgorithm().getAlgorithm());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("getPubKeyFromSubPubKeyInfo::<<<<<<Finished: publicKey=" + SADKDebugger.dump(publicKey));
			}
			return publicKey;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("getPubKeyFromSubPubKeyInfo::<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("getPubKeyFromSubPubKeyInfo::<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("getPubKeyFromSubPubKeyInfo Failure: " + e.getMessage(), e);
		}
	}

	public static final boolean isP10RequestSignatureValid(byte[] base64P10Request) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("isP10RequestSignatureValid>>>>>>Running: base64P10Request="
					+ SADKDebugger.dump(base64P10Request));
		}

		try {
			// Expects the Base64 of the DER request, as the generate methods return it.
			PKCS10CertificationRequest p10 = decodedP10(base64P10Request);
			byte[] sign = p10.getSignature();

			// The signed bytes are the DER re-encoding of the request info.
			byte[] src = p10.toASN1Structure().getCertificationRequestInfo().getEncoded("DER");

			// An unsupported signature algorithm throws rather than returning false.
			String sigAlgName = getValidSignatureAlgName(p10.getSignatureAlgorithm());

			// Static, so it always verifies with the software library, independent of any instance
			// session.
			Session session = BCSoftLib.INSTANCE();

			// The signature is passed exactly as stored in the request, without the 64-byte
			// conversion that load applies.
			boolean isValid = new Signature().p1VerifyMessage(sigAlgName, src, sign,
					getPubKeyFromSubPubKeyInfo(p10.getSubjectPublicKeyInfo(), session), session);

			if (logger.isDebugEnabled()) {
				logger.debug("isP10RequestSignatureValid<<<<<<Finished: isValid=" + isValid);
			}

			return isValid;
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("isP10RequestSignatureValid<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("isP10RequestSignatureValid<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("isP10RequestSignatureValid Failure: " + e.getMessage(), e);
		}
	}

	public static final PKCS10CertificationRequest decodedP10(byte[] base64P10Request) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("decodedP10>>>>>>Running: base64P10Request=" + SADKDebugger.dump(base64P10Request));
		}

		try {

			byte[] p10Bytes;
			try {

				// Base64 decoding failures are reported with their own message before DER parsing
				// starts.
				p10Bytes = Base64.decode(base64P10Request);
			} catch (Exception e) {
				throw new PKIException("decodedP10 Failure with invalid base64P10Request: " + e.getMessage(), e);
			}

			// Malformed DER makes the constructor throw, which the Throwable catch wraps as a
			// PKIException.
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(p10Bytes);

			if (logger.isDebugEnabled()) {
				logger.debug("decodedP10<<<<<<Finished: PKCS10CertificationRequest=" + request);
			}

			return request;
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("decodedP10<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("decodedP10<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("decodedP10 Failure: " + e.getMessage(), e);
		}
	}

	public static final String getSubjectFromP10Request(byte[] base64P10Request) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("getSubjectFromP10Request>>>>>>Running: base64P10Request="
					+ SADKDebugger.dump(base64P10Request));
		}

		try {

			PKCS10CertificationRequest p10 = decodedP10(base64P10Request);

			// Returns the X500Name string form of the subject.
			String subject = p10.getSubject().toString();
			if (logger.isDebugEnabled()) {
				logger.debug("getSubjectFromP10Request<<<<<<Finished: subject=" + subject);
			}

			return subject;
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("getSubjectFromP10Request<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("getSubjectFromP10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("getSubjectFromP10Request Failure: " + e.getMessage(), e);
		}
	}

	public static final String getSignatureAlgorithmFromP10Request(byte[] base64P10Request) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("getSignatureAlgorithmFromP10Request>>>>>>Running: base64P10Request="
					+ SADKDebugger.dump(base64P10Request));
		}

		try {

			PKCS10CertificationRequest p10 = decodedP10(base64P10Request);

			// The algorithm is validated, so an unsupported one throws instead of returning its
			// name.
			String signatureAlgorithm = getValidSignatureAlgName(p10.getSignatureAlgorithm());
			if (logger.isDebugEnabled()) {
				logger.debug("getSignatureAlgorithmFromP10Request<<<<<<Finished: signatureAlgorithm="
						+ signatureAlgorithm);
			}

			return signatureAlgorithm;
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("getSignatureAlgorithmFromP10Request<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("getSignatureAlgorithmFromP10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("getSignatureAlgorithmFromP10Request Failure: " + e.getMessage(), e);
		}
	}

	public static final byte[] getSignatureFromP10Request(byte[] base64P10Request) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("getSignatureFromP10Request>>>>>>Running: base64P10Request="
					+ SADKDebugger.dump(base64P10Request));
		}

		try {

			PKCS10CertificationRequest p10 = decodedP10(base64P10Request);

			// Returns the raw BIT STRING content; SM2 and ECDSA signatures are not converted here.
			byte[] signature = p10.getSignature();
			if (logger.isDebugEnabled()) {
				logger.debug("getSignatureFromP10Request<<<<<<Finished: siganture=" + SADKDebugger.dump(signature));
			}

			return signature;
		} catch (PKIException e) {

			if (logger.isErrorEnabled()) {
				logger.error("getSignatureFromP10Request<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("getSignatureFromP10Request<<<<<<Failure: " + e.getMessage(), e);
			}
			throw new PKIException("getSignatureFromP10Request Failure: " + e.getMessage(), e);
		}
	}

}
