/*
 * Builds CMS enveloped data for one receiver certificate. It can take an in-memory byte array and
 * return Base64 of the encoded structure, or read a source file and write the encoded structure to
 * a target file. Both paths first run checkAlgorithm, then generate a random symmetric key with
 * SymmetricParams and wrap that key for the receiver in toRecipientInfo. They then attach the
 * encrypted content and nest it in an EnvelopedData inside an outer ContentInfo. The SM2 flag
 * fixed at construction selects the GM or PKCS OIDs and must match the receiver certificate type.
 */
package cfca.sadk.envelope;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.SymmetricHelper;
import cfca.sadk.algorithm.util.SymmetricParams;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.hard.HardLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.BEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DEROutputStream;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.org.bouncycastle.gmt.GMTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.gmt.GMTPKCSObjectIdentifiers;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;

public final class EnvelopeEncryptHelper {

	/**
	 * 2000 * 1024 * 1024 = 2,097,152,000, which still fits below Integer.MAX_VALUE
	 * (2,147,483,647); envelopeFile rejects larger source files.
	 */
	public static final int MAX_ENVELOPE_SOURCE_FILE_LENGTH = 2000 * 1024 * 1024;

	//OID
	private final ASN1ObjectIdentifier oid_data;
	private final ASN1ObjectIdentifier oid_envelopedData;
	/**
	 * Only SM2 certificates use this OID in toRecipientInfo; RSA certificates take their
	 * key-encryption OID from the certificate itself.
	 */
	private final ASN1ObjectIdentifier oid_publicKeyEncrypt;

	//默认的接收者标识策略
	private static final int policy = 0;
	/**
	 * 是否生成SM2的国密版本信封，为true时使用国密信封的OID进行编码
	 */
	private final boolean isSM2Envelope;

	/**
	 * The flag decides the content-type, outer-type and SM2 key-encryption OIDs of every envelope
	 * this instance builds, and checkAlgorithm later rejects certificates of the other type.
	 */
	public EnvelopeEncryptHelper(boolean isSM2Envelope){
		if(isSM2Envelope) {
			this.oid_publicKeyEncrypt = GMTPKCSObjectIdentifiers.sm2Encryption;
			this.oid_data = GMTObjectIdentifiers.sm2Data;
			this.oid_envelopedData = GMTObjectIdentifiers.sm2EnvelopedData;
		}else {
			this.oid_publicKeyEncrypt = PKCSObjectIdentifiers.rsaEncryption;
			this.oid_data = PKCSObjectIdentifiers.data;
			this.oid_envelopedData = PKCSObjectIdentifiers.envelopedData;
		}
		this.isSM2Envelope= isSM2Envelope;
	}

	/**
	 * Shortcut using the BCSoftLib software session and the default recipient policy 0.
	 */
	final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception{
		return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(),policy);
	}

	final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception{
		return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session,policy);
	}

	/**
	 * A null array or one with more than one certificate is rejected here, and checkAlgorithm
	 * rejects an empty one, so exactly one receiver is enveloped.
	 */
	public final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session,int recipientPolicy) throws Exception{

		if (receiverCerts == null) {
			throw new PKIException("missing receiverCerts!");
		}
		if (receiverCerts.length > 1){
			throw new PKIException("receiverCerts more than one cert!");
		}
		// Called only for its exceptions; the boolean result is ignored.
		checkAlgorithm(symmetricAlgorithm, receiverCerts);

		//1.随机生成对称算法密钥
		SymmetricParams symmetricParams= SymmetricParams.generateSecretKey(symmetricAlgorithm);
		ASN1EncodableVector recipientInfos=new ASN1EncodableVector();
		for(int i =0;i < receiverCerts.length;i++ ){
			//2.用接受者的证书公钥加密对称密钥
			recipientInfos.add(toRecipientInfo(receiverCerts[i],symmetricParams.symmetricKey,session,recipientPolicy));
		}
		//3.用对称密钥加密数据:是否使用jni
        boolean useJNI = false;
		// A null session or any session other than JNISoftLib or CardLib encrypts the content
		// without JNI.
		if (session != null) {
			useJNI = (session instanceof JNISoftLib || session instanceof CardLib);
		}
        byte[] encryptedData= SymmetricHelper.dataEncrypt(useJNI, symmetricParams, sourceData);

		// The ciphertext is wrapped whole as the encrypted content octet string.
		ASN1OctetString encryptedOctet=new BEROctetString(encryptedData);
		//4.组织SM7Enveloped结构
		AlgorithmIdentifier algId=symmetricParams.algorithmId;
		EncryptedContentInfo encryptedContentInfo=new EncryptedContentInfo(oid_data,algId , encryptedOctet);
		// No originator info and no unprotected attributes are included.
		EnvelopedData envData=new EnvelopedData(null,new DERSet(recipientInfos),encryptedContentInfo,ASN1Set.getInstance(null));
		//5.加上外层
		ContentInfo contentInfo =new ContentInfo(oid_envelopedData,envData );

		// The ContentInfo is wrapped in CMSEnvelopedData, converted back to its ASN.1 structure,
		// serialised to bytes and then Base64-encoded for the caller.
		byte[] cmsEnvelopedData= ASN1Parser.parseDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());
		return Base64.encode(cmsEnvelopedData);
	}

	final void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception{
		envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(),policy);
	}

	final void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception{
		envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts, session,policy);
	}

	/**
	 * Same certificate and algorithm checks as envelopeMessage, plus the source must be an
	 * existing regular file no larger than the limit; any exception raised inside the try,
	 * including these checks, is rethrown wrapped as "envelopeFile failed:".
	 */
	public final void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session,int recipientPolicy) throws Exception{
		if (sourceFilePath == null) {
			throw new PKIException("sourceFilePath is null");
		}
		if (receiverCerts == null) {
			throw new PKIException("missing receiverCerts!");
		}
		if (receiverCerts.length > 1){
			throw new PKIException("receiverCerts more than one cert!");
		}
		checkAlgorithm(symmetricAlgorithm, receiverCerts);

		DEROutputStream dos = null;
		try {
			File sourceFile = new File(sourceFilePath);
			if (!sourceFile.exists()) {
				throw new PKIException("sourceFile is not exists");
			}
			if (!sourceFile.isFile()) {
				throw new PKIException("sourceFile is not file");
			}
			// The file length is a long and is compared against the int limit widened to long.
			int maxLength = MAX_ENVELOPE_SOURCE_FILE_LENGTH;
			if (sourceFile.length() > maxLength) {
				throw new PKIException("MEncryptedInputStream@sourceFileLength more than "+MAX_ENVELOPE_SOURCE_FILE_LENGTH);
			}

			//1.随机生成对称算法密钥
			SymmetricParams symmetricParams= SymmetricParams.generateSecretKey(symmetricAlgorithm);

			ASN1EncodableVector recipientInfos=new ASN1EncodableVector();
			for(int i=0;i<receiverCerts.length;i++){
				//2.用接受者的证书公钥加密对称密钥
				recipientInfos.add(toRecipientInfo(receiverCerts[i],symmetricParams.symmetricKey,session,recipientPolicy));
			}

			//4.组织SM7Enveloped结构
			AlgorithmIdentifier algId=symmetricParams.algorithmId;


			boolean useJNIFlag = false;
			if(session != null) {
				useJNIFlag = (session instanceof JNISoftLib || session instanceof CardLib);
			}

			// No ciphertext is produced here; the file, key and mechanism go to
			// FileEncryptedInputStream, and the file-backed content info carries that stream
			// instead of an octet string.
			FileEncryptedInputStream encryptStream = new FileEncryptedInputStream(useJNIFlag,sourceFile,symmetricParams.symmetricKey,symmetricParams.mechanism);

			FileEncryptedContentInfo eci = new FileEncryptedContentInfo(oid_data,algId,encryptStream);
			FileEnvelopedData enData = new FileEnvelopedData(null,new DERSet(recipientInfos),eci,null);
			//5.加上外层
			ContentInfo contentInfo =new ContentInfo(oid_envelopedData,enData );

			// A missing target is created; an existing one is truncated by FileOutputStream.
			File envelopedFile = new File(envelopedFilePath);
			if (!envelopedFile.exists()) {
				envelopedFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(envelopedFile);
			dos= new DEROutputStream(fos);

			// The whole envelope, including the encrypted content, is emitted by this single
			// write.
			dos.writeObject(contentInfo);
		}catch (Exception e) {
			throw new Exception("envelopeFile failed:",e);
		}finally {
			// The output stream is closed in finally; an exception from close replaces any
			// exception already being thrown.
			if(dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					throw new Exception("envelopeFile failed:",e);
				}
			}
		}
	}

	/**
	 * Encrypts the symmetric key with the certificate's public key and wraps it in a key-transport
	 * RecipientInfo.
	 */
	private RecipientInfo toRecipientInfo(X509Cert cert,byte[] symmetricKey,Session session,int recipientPolicy) throws Exception {
		AlgorithmIdentifier keyEncAlg;
		byte[] encryptedKey=null;

		//SM2与RSA密钥的OID以及填充模式不一致，需要单独设置
		Mechanism mechanism ;
		// SM2 and RSA differ in both padding mechanism and key-encryption OID, so each type gets
		// its own pair.
		if(cert.isSM2Cert()) {
			mechanism=new Mechanism("SM2");
			// SM2的keyEncAlg设定为oid_publicKeyEncrypt
			keyEncAlg= new AlgorithmIdentifier(oid_publicKeyEncrypt, DERNull.INSTANCE);
		}else{
			mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
			//rsa算法的OID取自证书公钥算法
	        keyEncAlg=new AlgorithmIdentifier(new ASN1ObjectIdentifier(cert.getPublicKeyAlgorithmOID()),DERNull.INSTANCE );
		}
		//使用指定的公钥加密对称密钥
		if(session != null) {
			// CardLib and JNISoftLib always use the given session. HardLib uses it only when
			// CompatibleConfig.SM2EnvelopeEncryptMode equals the JHARDSESSION type, and that test
			// applies to RSA certificates too. Every other session, and a null one, falls back to
			// BCSoftLib.
			if(session instanceof CardLib) {
				//卡接口或JNI库使用作为入参的session进行加密
				encryptedKey = session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
			} else if(session instanceof JNISoftLib) {
				encryptedKey=session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
			}else if(session instanceof HardLib) {
				//Java硬件库：按配置决定使用session还是BCSoft加密
				if(CompatibleConfig.SM2EnvelopeEncryptMode == SessionEncryptMode.JHARDSESSION.sessionType){
	    			encryptedKey=session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
	            }else{
		            encryptedKey=BCSoftLib.INSTANCE().encrypt(mechanism, cert.getPublicKey(), symmetricKey);
	            }
			}else {
				encryptedKey=BCSoftLib.INSTANCE().encrypt(mechanism, cert.getPublicKey(), symmetricKey);
			}
		}else{
			//没有指定任何方式时默认使用BCSoft加密
			encryptedKey=BCSoftLib.INSTANCE().encrypt(mechanism, cert.getPublicKey(), symmetricKey);
		}
		ASN1OctetString encKey=new DEROctetString(encryptedKey);

		// The policy passed by the caller (default 0) decides which identifier form the
		// certificate produces.
		RecipientIdentifier recipientIdentifier = cert.generateRecipientIdentifier(recipientPolicy);

		KeyTransRecipientInfo ktr=new KeyTransRecipientInfo(recipientIdentifier, keyEncAlg, encKey);

		return new RecipientInfo(ktr);
	}

	/**
	 * Requires at least one certificate. The first must match the instance's SM2 flag, and later
	 * non-null entries must match the first; null entries after index 0 are skipped. It returns
	 * true or throws.
	 */
	private final boolean checkAlgorithm(String symmetricAlgorithm, X509Cert[] receiverCerts) throws PKIException {
		if(receiverCerts == null || receiverCerts.length < 1) {
			throw new PKIException("receiverCerts is null!");
		}
		boolean isSM2Cert = receiverCerts[0].isSM2Cert();
		if(isSM2Envelope && !isSM2Cert){
			throw new PKIException("receiverCerts[0] required SM2!");
		}
		if(!isSM2Envelope && isSM2Cert){
			throw new PKIException("receiverCerts[0] required RSA!");
		}

		String certType = isSM2Cert ? "SM2" : "RSA";
		for (int i = 1; i < receiverCerts.length; i++) {
			if(receiverCerts[i] != null && isSM2Cert != receiverCerts[i].isSM2Cert()){
				throw new PKIException("receiverCerts[" + i + "] required " + certType);
			}
		}

		return checkSymmetricAlgorithm(symmetricAlgorithm, isSM2Cert);
	}

	/**
	 * Case-insensitive substring test; for example "sm4/cbc/pkcs7padding" uppercases to contain
	 * "SM4" and passes only for SM2 certificates, while "DESede/CBC/PKCS7Padding" passes only for
	 * RSA.
	 */
	private final boolean checkSymmetricAlgorithm(String symmetricAlgorithm, boolean isSM2Cert) throws PKIException {
		if(symmetricAlgorithm == null) {
			throw new PKIException("symmetricAlgorithm is null!");
		}

		String contentEncryptionAlg = symmetricAlgorithm.toUpperCase();
		boolean isSM4 = contentEncryptionAlg.indexOf("SM4") >= 0;
		if(isSM2Cert && !isSM4){
			throw new PKIException("symmetricAlgorithm required SM4!");
		}
		if(!isSM2Cert && isSM4){
			throw new PKIException("symmetricAlgorithm required not SM4!");
		}
		return true;
	}
}
