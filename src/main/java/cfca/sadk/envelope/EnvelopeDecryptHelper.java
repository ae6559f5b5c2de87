/*
 * Opens CMS enveloped data for one recipient. The input is either a Base64 message in memory or an
 * enveloped file that EnvelopFileParser splits into ASN.1 nodes. Both entry points run the same
 * three steps. First, find the recipient's KeyTransRecipientInfo and unwrap the symmetric key with
 * the private key through the Session. Second, turn the content-encryption AlgorithmIdentifier
 * into SymmetricParams. Third, decrypt the content with SymmetricHelper. The ASN1Node overloads
 * only decode node bytes and delegate to the ASN1Set and AlgorithmIdentifier overloads. Every
 * failure leaves as a PKIException whose message is prefixed with the failing method's name.
 */
package cfca.sadk.envelope;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.SymmetricHelper;
import cfca.sadk.algorithm.util.SymmetricParams;
import cfca.sadk.asn1.parser.ASN1Node;
import cfca.sadk.asn1.parser.EnvelopFileParser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.PrivateKey;
import java.util.ArrayList;

/**
 * Stateless static helper: there are no fields, so calls share nothing except the Session each
 * caller passes in.
 */
public final class EnvelopeDecryptHelper {

    /**
     * Decrypts an enveloped file and writes the plaintext to outSourceFilePath, returning true on
     * success. It never returns false, because any failure after the argument checks throws. All
     * five arguments are required.
     */
    public static final boolean openEnvelopedFile(String inEnvelopedFilePath, String outSourceFilePath, PrivateKey recipientPrivateKey, X509Cert recipientCert, Session session) throws PKIException {
        if(inEnvelopedFilePath == null){
            throw new PKIException("openEnvelopedFile failed: missing inEnvelopedFilePath");
        }
        if(outSourceFilePath == null){
            throw new PKIException("openEnvelopedFile failed: missing outSourceFilePath");
        }
        if(recipientPrivateKey == null){
            throw new PKIException("openEnvelopedFile failed: missing recipientPrivateKey");
        }
        if(recipientCert == null){
            throw new PKIException("openEnvelopedFile failed: missing recipientCert");
        }
        if(session == null){
            throw new PKIException("openEnvelopedFile failed: missing session");
        }

        EnvelopFileParser parser = null;

        try {
            // The receiver and encrypted-content getters below are read only after parser() has
            // run on this file, and any parse error is wrapped with the cause kept.
            parser = new EnvelopFileParser(new File(inEnvelopedFilePath));
            parser.parser();
        } catch(Exception e){
            throw new PKIException("openEnvelopedFile failed: @parsed EnvelopFile failed" , e);
        }

        ASN1Node recipientNode = parser.getReceiver_node();
        if(recipientNode == null){
            throw new PKIException("openEnvelopedFile failed: missing recipientNode");
        }

        ASN1Node encryptedNode = parser.getEncrypted_node();
        if(encryptedNode == null){
            throw new PKIException("openEnvelopedFile failed: missing encryptedNode");
        }

        // Children of the encrypted-content node are used by position: index 1 holds the algorithm
        // identifier and index 2 the encrypted content, while index 0 is not read here.
        ArrayList encryptedChildNodes = encryptedNode.childNodes;
        if(encryptedChildNodes == null){
            throw new PKIException("openEnvelopedFile failed: missing encryptedChildNodes");
        }
        // At least three children are needed so that get(1) and get(2) below cannot go out of
        // range.
        if(encryptedChildNodes.size() < 3){
            throw new PKIException("openEnvelopedFile failed: encryptedChildNodes less 3-node");
        }

        try {
            ASN1Node symmetricEncryptedAlgorithmNode  = encryptedNode.childNodes.get(1);
            ASN1Node symmetricEncryptedContextNode = encryptedNode.childNodes.get(2);

            // The key must be unwrapped first because buildSymmetricEncryptedType stores it inside
            // the SymmetricParams used for content decryption.
            byte[] symmetricKey = decryptRecipientKey(recipientPrivateKey, recipientCert, recipientNode, session);

            SymmetricParams mechanismKey = buildSymmetricEncryptedType(symmetricEncryptedAlgorithmNode, symmetricKey);

            return decryptedContext(mechanismKey, symmetricEncryptedContextNode, outSourceFilePath, session);
        } catch (PKIException e){
            // Each failure type is rewrapped the same way, so nested prefixes accumulate, e.g.
            // "openEnvelopedFile failed: @decryptedContext->...".
            throw new PKIException("openEnvelopedFile failed: " + e.getMessage(), e);
        } catch (Exception e){
            throw new PKIException("openEnvelopedFile failed: "+e.getMessage(), e);
        } catch (Throwable e){
            throw new PKIException("openEnvelopedFile failed: "+e.getMessage(), e);
        }
    }

    /**
     * Decrypts an in-memory envelope and returns the plaintext bytes. base64EnvelopeMessage holds
     * the Base64 text of a DER CMS ContentInfo.
     */
    public static final byte[] openEnvelopedMessage(byte[] base64EnvelopeMessage, PrivateKey recipientPrivateKey, X509Cert recipientCert, Session session) throws PKIException {
        if(base64EnvelopeMessage == null){
            throw new PKIException("openEnvelopedMessage failed: missing base64EnvelopeMessage");
        }
        if(recipientPrivateKey == null){
            throw new PKIException("openEnvelopedMessage failed: missing recipientPrivateKey");
        }
        if(recipientCert == null){
            throw new PKIException("openEnvelopedMessage failed: missing recipientCert");
        }
        if(session == null){
            throw new PKIException("openEnvelopedMessage failed: missing session");
        }

        byte[] bEnvelop = null;
        try {
            // Decoding happens before any CMS parsing, so malformed Base64 is reported separately
            // from a malformed envelope.
            bEnvelop = Base64.decode(base64EnvelopeMessage);
        } catch (Exception e) {
            throw new PKIException("openEnvelopedMessage failed: @Base64EnvelopedMessage decode failed!", e);
        }

        EnvelopedData enData = null;
        try{
            // CMSEnvelopedData parses the outer ContentInfo, and its content is then re-read as
            // the EnvelopedData structure whose fields are used below.
            CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);
            ContentInfo info = cmsEnData.toASN1Structure();

            enData = EnvelopedData.getInstance(info.getContent());
        } catch (Exception e){
            throw new PKIException("openEnvelopedMessage failed: @EnvelopedData decode failed!", e);
        }

        byte[] symmetricEncryptedContextBytes;

        try {

            ASN1Set receivers = enData.getRecipientInfos();
            // The set of recipient infos is searched for the entry matching recipientCert, and
            // that entry's wrapped key is decrypted.
            byte[] symmetricKey = decryptRecipientKey(recipientPrivateKey, recipientCert, receivers, session);
            EncryptedContentInfo data = enData.getEncryptedContentInfo();
            ASN1OctetString os = data.getEncryptedContent();
            AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();

            SymmetricParams mechanismKey = buildSymmetricEncryptedType(symmetricAlgId, symmetricKey);

            // If the EnvelopedData carries no encrypted content, os is null and this call throws,
            // which surfaces as an openEnvelopedMessage PKIException.
            symmetricEncryptedContextBytes = os.getOctets();

            byte[] sourceData = decryptedContext(mechanismKey, symmetricEncryptedContextBytes, session);

            return sourceData;

        } catch (PKIException e){
            throw new PKIException("openEnvelopedMessage failed: "+e.getMessage(), e);
        } catch (Exception e){
            throw new PKIException("openEnvelopedMessage failed: "+e.getMessage(), e);
        } catch (Throwable e){
            throw new PKIException("openEnvelopedMessage failed: "+e.getMessage(), e);
        }
    }
    
    /**
	 * 解密对称密钥
	 * 
	 * @param recipientPrivateKey
	 *            接收人私钥
	 * @param recipientCert
	 *            接收人证书
	 * @param receivers
	 *            接收人信息的集合
	 * @param session
	 *            解密时使用的会话
	 * @return 接收人的对称密钥
	 * @throws PKIException
	 */
    private static final byte[] decryptRecipientKey(PrivateKey recipientPrivateKey, X509Cert recipientCert, ASN1Set receivers, Session session) throws PKIException {
        if(recipientPrivateKey == null){
            throw new PKIException("@decryptRecipientKey->required recipientPrivateKey not null");
        }
        if(recipientCert == null){
            throw new PKIException("@decryptRecipientKey->required recipientCert not null");
        }
        if(receivers == null){
            throw new PKIException("@decryptRecipientKey->required receivers not null");
        }
        if(session == null){
            throw new PKIException("@decryptRecipientKey->required session not null");
        }

        // The serial number is read only to label error messages.
        String certSN = recipientCert.getStringSerialNumber();
        ASN1OctetString encryptedKey = null;
        AlgorithmIdentifier keyEncryptionAlgorithm = null;

        try{
            int size = receivers.size();

            RecipientInfo recip;
            KeyTransRecipientInfo inf;
            for(int i = 0; i < size; i++){
                recip = RecipientInfo.getInstance(receivers.getObjectAt(i));

                // Only key-transport entries are considered, so an envelope whose single matching
                // recipient uses another RecipientInfo form ends in "not find the receiver".
                if(recip.getInfo() instanceof KeyTransRecipientInfo){
                    inf = KeyTransRecipientInfo.getInstance(recip.getInfo());

                    if(recipientCert.isRecipent(inf)){
                        encryptedKey = inf.getEncryptedKey();
                        keyEncryptionAlgorithm = inf.getKeyEncryptionAlgorithm();

                        break;
                    }
                }
            }

        } catch (Exception e){
            throw new PKIException("@decryptRecipientKey->find the receiver failed for certSN=" + certSN, e);
        }


        // keyEncryptionAlgorithm is only checked for presence. The unwrap mechanism is chosen from
        // the certificate type, not from this identifier.
        if(encryptedKey != null && keyEncryptionAlgorithm != null){
            Mechanism contentEncryptionAlg = null;
            // An SM2 certificate selects SM2 decryption; any other certificate is treated as RSA
            // with PKCS#1 v1.5 padding.
            if(recipientCert.isSM2Cert()){
                contentEncryptionAlg = new Mechanism("SM2");
            } else{
                contentEncryptionAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
            }

            try {
                // The Session performs the private-key operation, so the same code serves software
                // and hardware-backed sessions.
                byte[] symmetricKey  = session.decrypt(contentEncryptionAlg, recipientPrivateKey, encryptedKey.getOctets());

                return symmetricKey;
            } catch (Exception e) {
                throw new PKIException("@decryptRecipientKey->open(decrypt) failed for certSN="+certSN);
            } 
        } else{
            throw new PKIException("@decryptRecipientKey-> not find the receiver for certSN="+certSN);
        }
    }

    
    /**
	 * 解密对称密钥
	 * @param recipientPrivateKey
	 *            接收人私钥
	 * @param recipientCert
	 *            接收人证书
	 * @param recipientNode
	 *            接收人信息节点
	 * @param session
	 *            解密时使用的会话
	 * @return 接收人的对称密钥
	 * @throws PKIException
	 */
    private static final byte[] decryptRecipientKey(PrivateKey recipientPrivateKey, X509Cert recipientCert, ASN1Node recipientNode, Session session) throws PKIException {
        if(recipientNode == null){
            throw new PKIException("@decryptRecipientKey->required recipientNode not null");
        }

        ASN1Set receivers = null;

        byte[] bRecipient = null;
        try {
            bRecipient = recipientNode.getData();
            receivers = ASN1Set.getInstance(bRecipient);
        } catch(Exception e){
            throw new PKIException("@decryptRecipientKey->decoded recipientNode failed!", e);
        }

        return decryptRecipientKey(recipientPrivateKey, recipientCert, receivers, session);
    }

    
    /**
	 * 构建对称加密类型 
	 * 
	 * @param symmetricEncryptedAlgorithm
	 *            对称加密算法标识(保存了 对称加密算法OID及对称加密算法Parameters)
	 * @param symmetricKey
	 *            对称加密密钥
	 * @return 对称加密参数
	 * @throws PKIException
	 */
    private static final SymmetricParams buildSymmetricEncryptedType(AlgorithmIdentifier symmetricEncryptedAlgorithm, byte[] symmetricKey) throws PKIException {
        if(symmetricEncryptedAlgorithm == null){
            throw new PKIException("@buildSymmetricEncryptedType->required symmetricEncryptedAlgorithm not null");
        }
        if(symmetricKey == null){
            throw new PKIException("@buildSymmetricEncryptedType->required symmetricKey not null");
        }

        String encryptionType = SymmetricParams.getSymmetricAlgorithmName(symmetricEncryptedAlgorithm.getAlgorithm());
        
        if(encryptionType == null){
            throw new PKIException("@buildSymmetricEncryptedType->do not support symmetricEncryptedAlgorithmOID=" + symmetricEncryptedAlgorithm.getAlgorithm());
        }

        byte[] iv = null;
        // An IV is taken only when the parameters are a DER OCTET STRING. Absent parameters or any
        // other encoding leave iv null.
        ASN1Encodable param = symmetricEncryptedAlgorithm.getParameters();
        if(param != null && param instanceof DEROctetString){
            DEROctetString doct = (DEROctetString)param;
            iv = doct.getOctets();
        }

        return new SymmetricParams(encryptionType, symmetricKey, iv);
    }

    /**
     * File variant: the algorithm node's bytes are decoded as a SEQUENCE into an
     * AlgorithmIdentifier before the shared conversion runs.
     */
    private static final SymmetricParams buildSymmetricEncryptedType(ASN1Node symmetricEncryptedAlgorithmNode, byte[] symmetricKey) throws PKIException {
        if(symmetricEncryptedAlgorithmNode == null){
            throw new PKIException("@buildSymmetricEncryptedType->required symmetricEncryptedAlgorithmNode not null");
        }

        AlgorithmIdentifier symmetricEncryptedAlgorithm;
        try {
            byte[] symmetricAlgBytes = symmetricEncryptedAlgorithmNode.getData();
            symmetricEncryptedAlgorithm = AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(symmetricAlgBytes));
        } catch(Exception e){
            throw new PKIException("@buildSymmetricEncryptedType->decoded symmetricEncryptedAlgorithm failed!", e);
        }

        return buildSymmetricEncryptedType(symmetricEncryptedAlgorithm, symmetricKey);
    }

    /**
     * Decrypts an in-memory ciphertext in a single SymmetricHelper call, using the mechanism name,
     * key and IV from mechanismKey.
     */
    private static byte[] decryptedContext(SymmetricParams mechanismKey, byte[] symmetricEncryptedContextBytes, Session session) throws PKIException {
        if(mechanismKey == null){
            throw new PKIException("@decryptedContext->required mechanismKey not null!");
        }
        if(mechanismKey.mechanismType == null){
            throw new PKIException("@decryptedContext->required mechanismType not null!");
        }
        if(mechanismKey.symmetricKey == null){
            throw new PKIException("@decryptedContext->required symmetricKey not null!");
        }

        String mechanismType = mechanismKey.mechanismType;
        byte[] symmetricKey = mechanismKey.symmetricKey;
        byte[] iv = mechanismKey.iv;
        
        // Both JNISoftLib and CardLib sessions select the native decryption path here, whereas the
        // file variant below checks only JNISoftLib.
        boolean forJNILib = session instanceof JNISoftLib || session instanceof CardLib;
        
        // A CBCParam is built even when iv is null, so every mechanism receives a parameter object
        // whatever its mode.
        Mechanism mechanism = new Mechanism(mechanismType, new CBCParam(iv));

        {
            byte[] sourceData = null;
            try {
                sourceData = SymmetricHelper.dataDecrypt(forJNILib, mechanism, symmetricKey, symmetricEncryptedContextBytes);

                return sourceData;

            } catch (PKIException e){
                throw new PKIException("@decryptedContext->" + e.getMessage(), e);
            } catch (Exception e) {
                throw new PKIException("@decryptedContext->" + e.getMessage(), e);
            } catch(Throwable e){
                throw new PKIException("@decryptedContext->" + e.getMessage(), e);
            }
        }
    }

    /**
     * Decrypts the encrypted-content node into outPlainFilePath. The node's child count decides
     * between a single-node path and a multi-node path that reads from the enveloped file.
     */
    private static boolean decryptedContext(SymmetricParams mechanismKey, ASN1Node symmetricEncryptedContextNode, String outPlainFilePath, Session session) throws PKIException {
        if(mechanismKey == null){
            throw new PKIException("@decryptedContext->required mechanismKey not null!");
        }
        if(mechanismKey.mechanismType == null){
            throw new PKIException("@decryptedContext->required mechanismType not null!");
        }
        if(mechanismKey.symmetricKey == null){
            throw new PKIException("@decryptedContext->required symmetricKey not null!");
        }

        String mechanismType = mechanismKey.mechanismType;
        int nidType = mechanismKey.nidType;
        // Only JNISoftLib enables the native path for files. Combined with a non-zero nidType
        // below, it routes decryption to the native helper.
        boolean forJNILib = session instanceof JNISoftLib;

        {
            File file = null;
            try {
                file = new File(outPlainFilePath);
                // A missing output file is created first, and the FileOutputStream below truncates
                // an existing one. The file is therefore emptied or created even when decryption
                // later fails or the mechanism is unsupported.
                if(!file.exists()){
                    file.createNewFile();
                }
            } catch(IOException e){
                throw new PKIException("@decryptedContext->createNewFile for outPlainFilePath failed!", e);
            }

            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(file);

                // With fewer than two children the content is handled as one node. Exactly one
                // child means the data sits in that child, so the code descends to it; zero
                // children means the node itself carries the data.
                if(symmetricEncryptedContextNode.childNodes.size() < 2){
                    if(symmetricEncryptedContextNode.childNodes.size() == 1){
                        symmetricEncryptedContextNode = symmetricEncryptedContextNode.childNodes.get(0);
                    }

                    // The native path is taken only for a JNISoftLib session with a non-zero
                    // nidType. Otherwise only RC4 and the listed SM4, DESede and AES PKCS7Padding
                    // modes are decrypted in software, passing false for the native flag.
                    if(forJNILib && nidType != 0){
                        SymmetricHelper.fileDecrypt(forJNILib, mechanismKey, symmetricEncryptedContextNode, outputStream);
                    } else if("RC4".equals(mechanismType)){
                        SymmetricHelper.fileDecrypt(false, mechanismKey, symmetricEncryptedContextNode, outputStream);
                    } else if("SM4/CBC/PKCS7Padding".equals(mechanismType) || "SM4/ECB/PKCS7Padding".equals(mechanismType)){
                        SymmetricHelper.fileDecrypt(false, mechanismKey, symmetricEncryptedContextNode, outputStream);
                    } else if("DESede/CBC/PKCS7Padding".equals(mechanismType) || "DESede/ECB/PKCS7Padding".equals(mechanismType)){
                        SymmetricHelper.fileDecrypt(false, mechanismKey, symmetricEncryptedContextNode, outputStream);
                    } else if("AES/CBC/PKCS7Padding".equals(mechanismType) || "AES/ECB/PKCS7Padding".equals(mechanismType)){
                        SymmetricHelper.fileDecrypt(false, mechanismKey, symmetricEncryptedContextNode, outputStream);
                    } else{
                        // Any other mechanism name is rejected here, after the output stream has
                        // already been opened.
                        throw new PKIException("@decryptedContext->not supported mechanismType: " + mechanismType);
                    }
                } else{
                    // Encrypted content split into several nodes: read them from the source file
                    RandomAccessFile sourceEncryptFile = null;

                    try{
                        // The file backing the node is opened read-only so the helper can read
                        // each content segment from it. It is closed in the finally block even if
                        // decryption throws, and close errors are ignored.
                        sourceEncryptFile = new RandomAccessFile(symmetricEncryptedContextNode.f, "r");
                        
                        // The same mechanism dispatch as the single-node branch, except that the
                        // open source file is also passed to the helper.
                        if(forJNILib && nidType != 0){
                            SymmetricHelper.fileDecrypt(forJNILib, mechanismKey, symmetricEncryptedContextNode, outputStream, sourceEncryptFile);
                        } else if("RC4".equals(mechanismType)){
                            SymmetricHelper.fileDecrypt(false, mechanismKey, symmetricEncryptedContextNode, outputStream, sourceEncryptFile);
                        } else if("SM4/CBC/PKCS7Padding".equals(mechanismType) || "SM4/ECB/PKCS7Padding".equals(mechanismType)){
                            SymmetricHelper.fileDecrypt(false, mechanismKey, symmetricEncryptedContextNode, outputStream, sourceEncryptFile);
                        } else if("DESede/CBC/PKCS7Padding".equals(mechanismType) || "DESede/ECB/PKCS7Padding".equals(mechanismType)){
                            SymmetricHelper.fileDecrypt(false, mechanismKey, symmetricEncryptedContextNode, outputStream, sourceEncryptFile);
                        } else if("AES/CBC/PKCS7Padding".equals(mechanismType) || "AES/ECB/PKCS7Padding".equals(mechanismType)){
                            SymmetricHelper.fileDecrypt(false, mechanismKey, symmetricEncryptedContextNode, outputStream, sourceEncryptFile);
                        } else{
                            throw new PKIException("@decryptedContext->not supported mechanismType: " + mechanismType);
                        }
                    } finally {
                        if(sourceEncryptFile != null){
                            try{
                                sourceEncryptFile.close();
                            } catch(IOException e){}
                        }
                    }
                }

                // Reaching this line means the helper wrote all plaintext without throwing, so the
                // result is always true.
                return true;
            } catch(FileNotFoundException e){
                throw new PKIException("@decryptedContext->" + e.getMessage(), e);
            } catch (PKIException e){
                throw new PKIException("@decryptedContext->" + e.getMessage(), e);
            } catch (Exception e) {
                throw new PKIException("@decryptedContext->" + e.getMessage(), e);
            } catch(Throwable e){
                throw new PKIException("@decryptedContext->" + e.getMessage(), e);
            } finally{
                // The output stream is closed on every path, success or failure, and a failing
                // close is ignored so it cannot replace the original exception.
                if(outputStream != null){
                    try {
                        outputStream.close();
                    } catch(IOException e){}
                }
            }
        }
    }
}
