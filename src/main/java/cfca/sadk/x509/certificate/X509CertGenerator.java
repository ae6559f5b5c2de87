/*
 * Builds a DER-encoded X.509 v3 certificate. Each setter validates its input, keeps a plain copy
 * in a field and passes an ASN.1 form to a shared V3TBSCertificateGenerator; extensions collect in
 * a table keyed by OID. generateX509Cert checks that issuer, subject, public key, signature
 * algorithm, serial number and both dates were set, then generateSignature builds the to-be-signed
 * structure and signs it through the Session. constructCertificate then wraps that structure, the
 * algorithm identifier and the signature into the final SEQUENCE. Nothing is cleared after
 * generation, so a second call reuses every earlier value.
 */
package cfca.sadk.x509.certificate;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x500.X500NameStyle;
import cfca.sadk.org.bouncycastle.asn1.x500.style.BCStyle;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.Extensions;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.TBSCertificate;
import cfca.sadk.org.bouncycastle.asn1.x509.Time;
import cfca.sadk.org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.system.SADKDebugger;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * X509证书生成器
 * 该类可以基于国密算法以及国际算法生成X509证书
 */
public class X509CertGenerator
{		
	static final Logger logger = LoggerFactory.getLogger(X509CertGenerator.class);
	
	/**
	 * Sign mechanism resolved in setSignatureAlg; it selects the algorithm in session.sign and
	 * feeds the SM2/ECDSA re-encoding test, so it stays null until a signature algorithm is set.
	 */
	private Mechanism mechanism = null;
	
	/**
	 * Accumulates every TBS field as the setters run; created once in the constructor and never
	 * replaced.
	 */
	private V3TBSCertificateGenerator tbsCertGen = null;
	
	/**
	 * The same identifier goes into the TBS structure and into the outer certificate, so the two
	 * copies match.
	 */
	private AlgorithmIdentifier sigAlg = null;
	
	/**
	 * Raw string copies of the fields below are kept only so generateX509Cert can tell whether
	 * each setter has run.
	 */
	private String subject = null;
	
	private String issuer = null;
	
	private BigInteger serialNumber = null;
	
	private Date notBefore = null;
	
	private Date notAfter = null;
	
	private PublicKey pubKey = null;
	
	/**
	 * Written by generateSignature and read by constructCertificate, so it is only valid after
	 * signing.
	 */
	private DERBitString signature = null;
	
	private TBSCertificate tbsCert = null;

	/**
	 * Keyed by extension OID, so adding a second extension with the same OID replaces the first.
	 */
	private Hashtable extensionSet = null;
	
	public X509CertGenerator()
	{
		tbsCertGen = new V3TBSCertificateGenerator();
		extensionSet = new Hashtable();
	}

	/**
	 * 输入证书序列号
	 * @param serialNumber 证书序列号（16进制字符串）
	 * @throws PKIException 证书序列号不合法
	 */
	public void setSerialNumber(String serialNumber) throws PKIException
	{
		if(serialNumber == null)
		{
			throw new PKIException(PKIException.SN_NULL, PKIException.SN_NULL_DES);
		}

		// Parsed as base 16, so "1A2B" becomes 6699 and "-FF" becomes -255. A string with non-hex
		// characters makes BigInteger throw NumberFormatException, which is not wrapped in
		// PKIException here.
		setSerialNumber(new BigInteger(serialNumber, 16));
	}

	/**
	 * 输入证书序列号
	 * @param serialNumber 证书序列号（BigInteger对象）
	 * @throws PKIException 证书序列号不合法
	 */
	public void setSerialNumber(BigInteger serialNumber) throws PKIException 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setSerialNumber>>>>>>Running: serialNumber=" + SADKDebugger.dump(serialNumber));
		}
		
		if(serialNumber == null)
		{
			throw new PKIException(PKIException.SN_NULL, PKIException.SN_NULL_DES);
		}
		
		this.serialNumber = serialNumber;
		// No range check is made, so zero or a negative value is encoded as given.
		tbsCertGen.setSerialNumber(new ASN1Integer(serialNumber));
		
		if(logger.isDebugEnabled())
		{
			logger.debug("setSerialNumber<<<<<<Finished");
		}
	}

	/**
	 * 设置证书主题
	 * @param subjectDN 证书主题
	 * @throws PKIException 证书主题不合法
	 */
	public void setSubject(String subjectDN) throws PKIException 
	{
		setSubject(BCStyle.INSTANCE, subjectDN);
	}

	/**
	 * 设置证书主题
	 * @param style X500名称风格，多数情况可设置为BCStyle.INSTANCE
	 * @param subjectDN 证书主题
	 * @throws PKIException 证书主题不合法
	 */
	public void setSubject(X500NameStyle style, String subjectDN) throws PKIException
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setSubject>>>>>>Running: subjectDN=" + subjectDN + ",style=" + style);
		}
		if(style == null)
		{
			throw new PKIException("style is null");
		}
		// A DN made only of whitespace counts as empty; an accepted DN is stored untrimmed.
		if(subjectDN == null || subjectDN.trim().length() == 0)
		{
			throw new PKIException(PKIException.SUBJECT_NULL, PKIException.SUBJECT_NULL_DES);
		}
		
		subject = subjectDN;

		// The style decides how attribute names in the DN string map to OIDs when X500Name parses
		// it.
		tbsCertGen.setSubject(new X500Name(style, subjectDN));
		
		if(logger.isDebugEnabled())
		{
			logger.debug("setSubject<<<<<<Finished");
		}
	}

	/**
	 * 设置证书颁发者
	 * @param issuerDN 证书颁发者
	 * @throws PKIException 证书颁发者不合法
	 */
	public void setIssuer(String issuerDN) throws PKIException 
	{
		setIssuer(BCStyle.INSTANCE, issuerDN);
	}

	/**
	 * 设置证书颁发者
	 * @param style X500名称风格，多数情况可设置为BCStyle.INSTANCE
	 * @param issuerDN 证书颁发者
	 * @throws PKIException 证书颁发者不合法
	 */
	public void setIssuer(X500NameStyle style, String issuerDN) throws PKIException
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setIssuer>>>>>>Running: issuerDN=" + issuerDN + ",style=" + style);
		}
		if(style == null)
		{
			throw new PKIException("style is null");
		}
		// Same rule as for the subject: null, empty or whitespace-only names are rejected.
		if(issuerDN == null || issuerDN.trim().length() == 0)
		{
			throw new PKIException(PKIException.ISSUER_NULL, PKIException.ISSUER_NULL_DES);
		}
		
		issuer = issuerDN;
		tbsCertGen.setIssuer(new X500Name(style, issuerDN));
		
		if(logger.isDebugEnabled())
		{
			logger.debug("setIssuer<<<<<<Finished");
		}
	}

	/**
	 * 设置证书生效时间
	 * @param notBefore 证书生效时间
	 * @throws PKIException 证书生效时间不合法
	 */
	public void setNotBefore(Date notBefore) throws PKIException 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setNotBefore>>>>>>Running: notBefore=" + notBefore);
		}
		
		if(notBefore == null)
		{
			throw new PKIException(PKIException.NOT_BEFORE_NULL, PKIException.NOT_BEFORE_NULL_DES);
		}
		
		this.notBefore = notBefore;
		// The BouncyCastle Time(Date) constructor picks UTCTime for years 1950 to 2049 and
		// GeneralizedTime otherwise. No ordering check between notBefore and notAfter is made in
		// this class.
		tbsCertGen.setStartDate(new Time(notBefore));
		
		if(logger.isDebugEnabled())
		{
			logger.debug("setNotBefore<<<<<<Finished");
		}
	}

	/**
	 * 设置证书失效时间
	 * @param notAfter 证书失效时间
	 * @throws PKIException 证书失效时间不合法
	 */
	public void setNotAfter(Date notAfter) throws PKIException 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setNotAfter>>>>>>Running: notAfter=" + notAfter);
		}
		
		if(notAfter == null)
		{
			throw new PKIException(PKIException.NOT_AFTER_NULL, PKIException.NOT_AFTER_NULL_DES);
		}
		
		this.notAfter = notAfter;
		tbsCertGen.setEndDate(new Time(notAfter));
		
		if(logger.isDebugEnabled())
		{
			logger.debug("setNotAfter<<<<<<Finished");
		}
	}

	/**
	 * 设置证书公钥
	 * @param publicKey 证书公钥
	 * @throws PKIException 证书公钥不合法
	 */
	public void setPublicKey(java.security.PublicKey publicKey) throws PKIException
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setPublicKey>>>>>>Running: publicKey=" + SADKDebugger.dump(publicKey));
		}
		
		try
		{
			if(publicKey == null)
			{
				throw new PKIException(PKIException.PUB_KEY_NULL, PKIException.PUB_KEY_NULL_DES);
			}
			
			this.pubKey = publicKey;
			SubjectPublicKeyInfo spki = null;
			try
			{
				// getEncoded is expected to return a DER SubjectPublicKeyInfo; any parse failure
				// is reported with the PARSER plus KEY_SPKI code.
				spki = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			}
			catch(Exception ex)
			{
				throw new PKIException(PKIException.PARSER + PKIException.KEY_SPKI, PKIException.KEY_SPKI_DES, ex);
			}
			tbsCertGen.setSubjectPublicKeyInfo(spki);
		}
		catch(PKIException e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("setPublicKey<<<<<<Failure", e);
			}

			throw e;
		}
		catch(Throwable e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("setPublicKey<<<<<<Failure", e);
			}
		
			throw new PKIException("setPublicKey Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 设置证书签名算法
	 * @param signatureAlgorithm 证书签名算法
	 * @throws PKIException 证书签名算法不合法
	 */
	public void setSignatureAlg(String signatureAlgorithm) throws PKIException 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setSignatureAlg>>>>>>Running: signatureAlgorithm=" + signatureAlgorithm);
		}
		
		try
		{
			if(signatureAlgorithm == null)
			{
				throw new PKIException(PKIException.SIG_ALG_NULL, PKIException.SIG_ALG_NULL_DES);
			}
	
			// The name is mapped to a sign mechanism; a null result means the name is not a
			// supported signature algorithm.
			this.mechanism = Mechanisms.signMechanismFrom(signatureAlgorithm);
			if(mechanism == null)
			{
				throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + signatureAlgorithm);
			}
			// The OID is looked up from the same name, and the parameters are always set to an
			// explicit DER NULL.
			ASN1ObjectIdentifier oid = Mechanism.getObjectIdentifier(signatureAlgorithm);
            sigAlg = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
            tbsCertGen.setSignature(sigAlg);
            
            if(logger.isDebugEnabled())
    		{
    			logger.debug("setSignatureAlg<<<<<<Finished");
    		}
		}
		catch(PKIException e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("setSignatureAlg<<<<<<Failure", e);
			}
			
			throw e;
		}
		catch(Throwable e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("setSignatureAlg<<<<<<Failure", e);
			}
		
			throw new PKIException("setSignatureAlg Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * 设置颁发者唯一标识（证书颁发者证书中的SubjectUniqueID）
	 * @param issuerUniqueID 标识串
	 */
	public void setIssuerUniqueID(byte[] issuerUniqueID) 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setIssuerUniqueID>>>>>>Running: issuerUniqueID=" + SADKDebugger.dump(issuerUniqueID));
		}
		
		// Null is ignored and leaves any earlier value in place; the bytes become a bit string
		// with no unused bits.
		if(issuerUniqueID != null)
		{
			tbsCertGen.setIssuerUniqueID(
				new DERBitString(issuerUniqueID));
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug("setIssuerUniqueID<<<<<<Finished");
		}
	}

	/**
	 * 设置证书主题唯一标识（证书中的SubjectUniqueID）
	 * @param subjectUniqueID 标识串
	 */
	public void setSubjectUniqueID(byte[] subjectUniqueID) 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("setSubjectUniqueID>>>>>>Running: subjectUniqueID=" + SADKDebugger.dump(subjectUniqueID));
		}
		
		if(subjectUniqueID != null)
		{
			tbsCertGen.setSubjectUniqueID(
				new DERBitString(subjectUniqueID));
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug("setSubjectUniqueID<<<<<<Finished");
		}
	}

	/**
	 * 添加扩展项
	 * @param extension 扩展项
	 * @throws PKIException 扩展项不合法
	 */
	public void addExtension(Extension extension) throws PKIException 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("addExtension>>>>>>Running: extension=" + SADKDebugger.dump(extension));
		}
		
		// A null extension throws NullPointerException here, outside any PKIException wrapping.
		ASN1ObjectIdentifier derOID = extension.getExtnId();
		extensionSet.put(derOID, extension);
		
		if(logger.isDebugEnabled())
		{
			logger.debug("addExtension<<<<<<Finished");
		}
	}

	/**
	 * Copies the table values into an Extensions object. Hashtable iteration order is not
	 * insertion order, so the extension order in the certificate need not follow the addExtension
	 * calls.
	 */
	private Extensions generaterExtensions()
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("generaterExtensions::>>>>>>Running: ");
		}
		
		Extensions extensions = null;
		
		// Set in the constructor and never reassigned, so this test always passes.
		if(extensionSet != null)
		{
			Iterator itor = extensionSet.entrySet().iterator();
			Vector v = new Vector();
			while(itor.hasNext())
			{
				Map.Entry entryt = (Map.Entry)itor.next();
				v.add(entryt.getValue());
			}
			Extension[] extensionArray = new Extension[v.size()];
			v.toArray(extensionArray);
			extensions = new Extensions(extensionArray);
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug("generaterExtensions::<<<<<<Finished: extensions=" + SADKDebugger.dump(extensions));
		}
		
		return extensions;
	}
	
	/**
	 * 生成X509证书
	 * @param privateKey 签名私钥
	 * @param session 密码运算会话
	 * @return 生成证书数据
	 * @throws PKIException 生成X509证书失败
	 */
	public byte[] generateX509Cert(PrivateKey privateKey, Session session) throws PKIException 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("generateX509Cert>>>>>>Running: session=" + SADKDebugger.dump(session));
		}
		
		try
		{
			// These checks catch setters that were never called. The setters themselves already
			// reject blank input, so only missing values can reach here.
			if(issuer == null || (issuer != null && issuer.trim().length() == 0))
			{
				throw new PKIException(PKIException.ISSUER_NULL, PKIException.ISSUER_NULL_DES);
			}
	
			if(subject == null || (subject != null && subject.trim().length() == 0))
			{
				throw new PKIException(PKIException.SUBJECT_NULL, PKIException.SUBJECT_NULL_DES);
			}
			
			if(pubKey == null)
			{
				throw new PKIException(PKIException.PUB_KEY_NULL, PKIException.PUB_KEY_NULL_DES);
			}
			
			if(sigAlg == null)
			{
				throw new PKIException(PKIException.SIG_ALG_NULL, PKIException.SIG_ALG_NULL_DES);
			}
			
			if(serialNumber==null)
			{
				throw new PKIException(PKIException.SN_NULL, PKIException.SN_NULL_DES);
			}
			
			if(notBefore == null)
			{
				throw new PKIException(PKIException.NOT_BEFORE_NULL, PKIException.NOT_BEFORE_NULL_DES);
			}
			
			if(notAfter == null)
			{
				throw new PKIException(PKIException.NOT_AFTER_NULL, PKIException.NOT_AFTER_NULL_DES);
			}
	
			// Must run before constructCertificate, which reads the tbsCert and signature fields
			// this call sets.
			generateSignature(privateKey, session);
			byte[] certBytes = constructCertificate();
			
			if(logger.isDebugEnabled())
			{
				logger.debug("generateX509Cert<<<<<<Finished: certBytes=" + SADKDebugger.dump(certBytes));
			}
			
			return certBytes;
		}
		catch(PKIException e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("generateX509Cert<<<<<<Failure", e);
			}
			
			throw e;
		}
		catch(Throwable e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("generateX509Cert<<<<<<Failure", e);
			}
		
			throw new PKIException("generateX509Cert Failure: " + e.getMessage(), e);
		}
	}

	private void generateSignature(PrivateKey privateKey, Session session) throws PKIException 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("generateSignature::>>>>>>Running: session=" + SADKDebugger.dump(session));
		}
		try
		{
			// Extensions are attached only when at least one was added, so a certificate without
			// any has no extensions field.
			if(extensionSet.size() > 0)
			{
				tbsCertGen.setExtensions(generaterExtensions());
			}
			
			// The same tbsCert object is both signed here and embedded later, so the signed bytes
			// and the embedded bytes come from one structure.
			tbsCert = tbsCertGen.generateTBSCertificate();
			
			byte[] bTBSCert = null;
			try
			{
				bTBSCert = ASN1Parser.parseDERObj2Bytes(tbsCert);
			}
			catch(Exception ex)
			{
				throw new PKIException(PKIException.TBSCERT_BYTES, PKIException.TBSCERT_BYTES_DES, ex);
			}
			byte[] signatureData = null;
			
			try
			{
				// The session signs the DER bytes of the TBS structure with the mechanism chosen
				// in setSignatureAlg. A null session or any sign error is reported with the SIGN
				// code.
				signatureData =  session.sign(mechanism, privateKey, bTBSCert);
			}
			catch(Exception ex)
			{
				throw new PKIException(PKIException.SIGN, PKIException.SIGN_DES, ex);
			}
			
			//ECDSA | SM2 签名值ASN1结构处理
			byte[] derSignature = null;
			// The output is re-encoded through ASN1SM2Signature when any one of four tests holds:
			// the key algorithm is SM2, the mechanism type contains SM2, or either the key or the
			// mechanism is ECDSA. For every other case the session output is used unchanged.
			if(   "SM2".equalsIgnoreCase(privateKey.getAlgorithm())
				  || this.mechanism.getMechanismType().toUpperCase().contains("SM2")
				  || Mechanisms.isECDSA(privateKey.getAlgorithm())
				  || Mechanisms.isECDSA(mechanism)
				)
			{
				ASN1SM2Signature asn1Value = new ASN1SM2Signature(signatureData);
				derSignature = asn1Value.getEncoded();
			}
			else
			{
				derSignature = signatureData;
			}
			// Wrapped as a bit string with zero unused bits, as the certificate's signatureValue
			// field.
			signature = new DERBitString(derSignature);
			if(logger.isDebugEnabled())
			{
				logger.debug("generateSignature::<<<<<<Finished: signatureData=" + SADKDebugger.dump(signatureData));
			}
		}
		catch(PKIException e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("generateSignature::<<<<<<Failure", e);
			}
			
			throw e;
		}
		catch(Throwable e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("generateSignature::<<<<<<Failure", e);
			}
		
			throw new PKIException("generateSignature Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * Assembles the final certificate, which is valid only after generateSignature has set tbsCert
	 * and signature.
	 */
	private byte[] constructCertificate() throws PKIException 
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("constructCertificate::>>>>>>Running");
		}
		
		try
		{
			ASN1EncodableVector v = new ASN1EncodableVector();
			// Field order is fixed: TBS certificate, signature algorithm, then signature value, as
			// an X.509 Certificate SEQUENCE needs.
			v.add(tbsCert);
			v.add(sigAlg);
			v.add(signature);
			
			DERSequence derSeq = new DERSequence(v);
			byte[] certData = null;
			try
			{
				// A DER encoding failure is reported with the CERT_BYTES code instead of the
				// generic wrapper below.
				certData = ASN1Parser.parseDERObj2Bytes(derSeq);
			}
			catch(Exception ex)
			{
				throw new PKIException(PKIException.CERT_BYTES, PKIException.CERT_BYTES_DES, ex);
			}
			
			if(logger.isDebugEnabled())
			{
				logger.debug("constructCertificate::<<<<<<Finished: certData=" + SADKDebugger.dump(certData));
			}
			
			return certData;
		}
		catch(PKIException e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("constructCertificate::<<<<<<Failure", e);
			}
			
			throw e;
		}
		catch(Throwable e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error("constructCertificate::<<<<<<Failure", e);
			}
		
			throw new PKIException("constructCertificate Failure: " + e.getMessage(), e);
		}
	}
}
