/*
 * Builds a Base64-encoded CMS enveloped-data message tagged with SM2 object identifiers. It
 * generates a symmetric key, encrypts the source data with it, and attaches one key-transport
 * recipient entry per receiver certificate. envelopeMessage drives the flow and calls
 * toRecipientInfo for each certificate.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.util.SymmetricHelper;
import cfca.sadk.algorithm.util.SymmetricParams;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.BEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

final class Envelope {

	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
			Session session) throws Exception {
		// 生成对称密钥
		SymmetricParams symmetricParams = SymmetricParams.generateSecretKey(symmetricAlgorithm);

		// Entries keep the order of receiverCerts; an empty array still yields a message, with an
		// empty recipient set.
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();

		// 针对每个接收方证书进行数字信封
		for (int i = 0; i < receiverCerts.length; i++) {
			recipientInfos.add(toRecipientInfo(receiverCerts[i], symmetricParams.symmetricKey, session, 0));
		}

		// Native encryption is chosen only for JNISoftLib or CardLib sessions; a null or other
		// session uses the Java path.
		boolean useJNI = false;
		if (session != null) {
			useJNI = session instanceof JNISoftLib
					|| session instanceof CardLib;
		}
		byte[] encryptedData = SymmetricHelper.dataEncrypt(useJNI, symmetricParams.mechanism,
				symmetricParams.symmetricKey, sourceData);

		ASN1OctetString encryptedOctet = new BEROctetString(encryptedData);

		AlgorithmIdentifier algId = symmetricParams.algorithmId;
		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(PKCSObjectIdentifiers.sm2Data, algId,
				encryptedOctet);
		// The originator info is null.
		EnvelopedData envData = new EnvelopedData(null, new DERSet(recipientInfos), encryptedContentInfo,
				ASN1Set.getInstance(null));

		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, envData);
		// The structure is DER-encoded and then Base64-encoded, so the returned bytes are Base64
		// text, not raw DER.
		byte[] envelopeMessage = ASN1Parser.parseDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());
		return Base64.encode(envelopeMessage);
	}

	private static RecipientInfo toRecipientInfo(X509Cert cert, byte[] symmetricKey, Session session,
			int recipientPolicy) throws Exception {

		// 固定长度的全零占位密文
		byte[] encryptedKey = new byte[138];
		ASN1OctetString encKey = new DEROctetString(encryptedKey);
		// The key-encryption algorithm is SM2 public-key encryption with NULL parameters.
		AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_pubKey_encrypt, DERNull.INSTANCE);
		// The recipient identifier comes from the certificate under the given policy;
		// envelopeMessage always passes 0.
		RecipientIdentifier recipientIdentifier = cert.generateRecipientIdentifier(recipientPolicy);
		KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier, keyEncAlg, encKey);
		return new RecipientInfo(ktr);
	}
}
