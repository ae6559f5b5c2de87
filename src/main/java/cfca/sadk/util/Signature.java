/*
 * Signs and verifies data through a Session, either as a bare signature value (P1 methods) or as
 * PKCS#7 SignedData (P7 methods). P1 signing re-encodes a 64-byte session result as a DER sequence
 * of r and s. Every byte[] result goes through outputSignResult, which Base64-encodes it when the
 * constructor flag is set. P1 verification first normalizes binary, DER or Base64 input through
 * GetP1SignatureValue. P7 verification parses the structure and copies the signer certificate,
 * digest algorithm, signature and sometimes source data into fields that the getters return. Those
 * getters therefore reflect the latest such call on this instance.
 */
package cfca.sadk.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7SignedData;
import cfca.sadk.algorithm.common.PKCS7SignedFile;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.BigIntegerUtil;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.cms.Attribute;
import cfca.sadk.org.bouncycastle.asn1.cms.AttributeTable;
import cfca.sadk.org.bouncycastle.asn1.cms.CMSAttributes;
import cfca.sadk.org.bouncycastle.asn1.cms.Time;
import cfca.sadk.org.bouncycastle.cms.CMSSignedDataParser;
import cfca.sadk.org.bouncycastle.cms.SignerInformation;
import cfca.sadk.org.bouncycastle.cms.SignerInformationStore;
import cfca.sadk.org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * 签名相关功能类
 * <p>该类提供<b>P1签名</b>、<b>P1验签</b>、<b>P7签名</b>、<b>P7验签</b>、<b>获取P7数据</b>以及<b>获取时间戳时间</b>功能。</p><br/>
 * <li>P1签名
 *    <ul>
 *      <li>{@link #p1SignMessage(String,byte[],PrivateKey,Session)} 以P1规范对明文数据签名</li>
 *      <li>{@link #p1SignFile(String,String,PrivateKey,Session)} 以P1规范对文件数据签名</li>
 *      <li>{@link #p1SignByHash(String,byte[],PrivateKey,Session)} 以P1规范对哈希数据签名</li>
 *    </ul>
 * </li>
 * <li>P1验签
 *     <ul>
 *      <li>{@link #p1VerifyMessage(String,byte[],byte[],PublicKey,Session)} 以P1规范对明文数据验签</li>
 *      <li>{@link #p1VerifyFile(String,String,byte[],PublicKey,Session)} 以P1规范对文件数据验签</li>
 *      <li>{@link #p1VerifyByHash(String,byte[],byte[],PublicKey,Session)} 以P1规范对哈希数据验签</li>
 *    </ul>
 * </li>
 * <li>P7签名
 *     <ul>
 *      <li>{@link #p7SignMessageAttach(String,byte[],PrivateKey,X509Cert,Session)} 以P7Attach规范对明文数据签名</li>
 *      <li>{@link #p7SignMessageDetach(String,byte[],PrivateKey,X509Cert,Session)} 以P7Detach规范对明文数据签名</li>
 *      <li>{@link #p7SignFileAttach(String,String,String,PrivateKey,X509Cert,Session)} 以P7Attach规范对文件数据签名</li>
 *      <li>{@link #p7SignFileDetach(String,String,PrivateKey,X509Cert,Session)} 以P7Detach规范对文件数据签名</li>
 *      <li>{@link #p7SignByHash(String,byte[],PrivateKey,X509Cert,Session)} 以P7规范对哈希数据签名</li>
 *    </ul>
 * </li>
 * <li>P7验签
 *     <ul>
 *      <li>{@link #p7VerifyMessageAttach(byte[],Session)} 以P7Attach规范对明文数据验签</li>
 *      <li>{@link #p7VerifyMessageDetach(byte[],byte[],Session)} 以P7Detach规范对明文数据验签</li>
 *      <li>{@link #p7VerifyFileAttach(String,String,Session)} 以P7Attach规范对文件数据验签</li>
 *      <li>{@link #p7VerifyFileDetach(String,byte[],Session)} 以P7Detach规范对文件数据验签</li>
 *      <li>{@link #p7VerifyByHash(byte[],byte[],Session)} 以P7规范对哈希数据验签</li>
 *    </ul>
 * </li>
 * <li>获取P7数据
 *     <ul>
 *      <li>{@link #getDigestAlgorithmFromP7SignData(byte[])} 获取P7数据中的摘要算法</li>
 *      <li>{@link #getSignerX509CertFromP7SignData(byte[])} 获取P7数据签名证书</li>
 *      <li>{@link #getContentFromP7SignData(byte[])} 获取P7数据的原文</li>
 *    </ul>
 * </li>
 * <li>获取时间戳时间
 *    <ul>
 *      <li>{@link #getTimeFromTimeStamp(byte[])} 从P7数据中获取签名时间</li>
 *    </ul>
 * </li>
 * <li>其他属性
 *     <ul>
 *      <li>{@link #getSignature()} 获取签名值</li>
 *      <li>{@link #getSignerCert()} 获取签名证书</li>
 *      <li>{@link #getDigestAlgorithm()} 获取摘要算法</li>
 *      <li>{@link #getSourceData()} 获取原文数据</li>
 *     </ul>
 * </li>
 * <br/>
 */

public class Signature {

    /**
     * Size limit, in bytes, for loading the extracted source file into sourceData after
     * p7VerifyFileAttach. The comparison is strict: a 10239-byte file is read into memory, while a
     * file of 10240 bytes or more is not. In that case sourceData keeps whatever value an earlier
     * call left there.
     */
    static final int sourceFileLoadLimitedLength = 10240;

    /**
     * Shared by all instances. Every method checks isDebugEnabled or isErrorEnabled before
     * building its message, so the SADKDebugger dumps of keys, certificates and data are only
     * computed when that level is on.
     */
    static final Logger logger = LoggerFactory.getLogger(Signature.class);
    /**
     * 签名证书
     */
    private X509Cert signCert = null;
    /**
     * 摘要算法标识
     */
    private String digestAlgorithm = null;
    /**
     * 签名值
     */
    private byte[] signature = null;
    /**
     * 原文数据
     */
    private byte[] sourceData = null;
    /**
     * 是否以BASE64格式输出签名值
     */
    private final boolean outputBase64SignResult;

    /**
     * 构造函数,签名结果以BASE64方式输出
     */
    public Signature() {
        // With this constructor, every method that returns a signature as byte[] hands back Base64
        // text bytes. p7SignFileAttach writes its result to a file and does not consult the flag.
        this.outputBase64SignResult = true;
    }

    /**
     * 构造函数
     *
     * @param outputBase64SignResult true:签名结果以BASE64方式输出;false:签名结果以二进制方式输出
     */
    public Signature(boolean outputBase64SignResult) {
        // Passing false makes outputSignResult return the DER or raw signature bytes untouched.
        // The flag is final, so one instance always produces one output form. The P1 verify
        // methods accept either form whatever this flag says.
        this.outputBase64SignResult = outputBase64SignResult;
    }

    /**
     * 获取P7数据中的签名证书
     *
     * @param p7SignedData P7签名数据字节数组,即经BASE64编码的PKCS#7数据
     * @return X509Cert 签名证书
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public X509Cert getSignerX509CertFromP7SignData(byte[] p7SignedData) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("getSignerX509CertFromP7SignData>>>>>>Running");
        }
        // Only PKIException and unchecked exceptions can leave this block, because GetPKCS7From
        // declares nothing else. Both catch branches log and rethrow the same exception object, so
        // callers see its original type and message.
        try {
            // A null session is passed because this call only parses and reads; nothing is
            // verified. Unlike the verify methods, the result is not stored through GetDataFrom,
            // so getSignerCert() keeps its previous value.
            PKCS7SignedData p7 = GetPKCS7From(p7SignedData, null);
            X509Cert signerX509Cert = p7.getSignerX509Cert();
            if (logger.isDebugEnabled()) {
                logger.debug("getSignerX509CertFromP7SignData<<<<<<Finished");
            }
            return signerX509Cert;
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("getSignerX509CertFromP7SignData<<<<Failure", e);
            }
            throw e;
        } catch (RuntimeException e) {
            if (logger.isErrorEnabled()) {
                logger.error("getSignerX509CertFromP7SignData<<<<Failure", e);
            }
            throw e;
        }
    }

    /**
     * 获取P7数据中的原文数据
     *
     * @param p7SignedData P7签名数据,即经BASE64编码的PKCS#7数据
     * @return 原文数据字节数组
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public byte[] getContentFromP7SignData(byte[] p7SignedData) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("getContentFromP7SignData>>>>>>Running");
        }
        try {
            // Parses without a session, like the other two P7 readers, and returns the source data
            // held by the parsed structure. The sourceData field read by getSourceData() is not
            // updated.
            PKCS7SignedData p7 = GetPKCS7From(p7SignedData, null);
            if (logger.isDebugEnabled()) {
                logger.debug("getContentFromP7SignData<<<<<<Finished");
            }
            return p7.getSourceData();
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("getContentFromP7SignData<<<<Failure", e);
            }
            throw e;
        } catch (RuntimeException e) {
            if (logger.isErrorEnabled()) {
                logger.error("getContentFromP7SignData<<<<Failure", e);
            }
            throw e;
        }
    }

    /**
     * 获取P7数据中的摘要算法标识
     *
     * @param p7SignedData P7签名数据字节数组,即经BASE64编码的PKCS#7数据
     * @return String 摘要算法标识
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public String getDigestAlgorithmFromP7SignData(byte[] p7SignedData) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("getDigestAlgorithmFromP7SignData>>>>>>Running");
        }
        try {
            // Returns the identifier as the parsed structure reports it, without storing it in the
            // digestAlgorithm field that getDigestAlgorithm() reads.
            PKCS7SignedData p7 = GetPKCS7From(p7SignedData, null);
            if (logger.isDebugEnabled()) {
                logger.debug("getDigestAlgorithmFromP7SignData<<<<<<Finished");
            }
            return p7.getDigestAlgorithm();
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("getDigestAlgorithmFromP7SignData<<<<Failure", e);
            }
            throw e;
        } catch (RuntimeException e) {
            if (logger.isErrorEnabled()) {
                logger.error("getDigestAlgorithmFromP7SignData<<<<Failure", e);
            }
            throw e;
        }
    }

    /**
     * 获取原文数据
     *
     * @return 原文数据字节数组
     */
    public byte[] getSourceData() {
        if (logger.isDebugEnabled()) {
            logger.debug("getSourceData<<<<<<Finished: sourceData=" + SADKDebugger.dump(sourceData));
        }
        // Returns the stored array itself, not a copy, so changes made by the caller show up in
        // later calls. It stays null until p7VerifyMessageAttach or p7VerifyFileAttach stores a
        // value. The detached and hash verifications leave it as it was.
        return sourceData;
    }

    /**
     * 获取签名值
     *
     * @return byte[] 签名值字节数组
     */
    public byte[] getSignature() {
        if (logger.isDebugEnabled()) {
            logger.debug("getSignature<<<<<<Finished: signature=" + SADKDebugger.dump(signature));
        }
        // Set only by GetDataFrom during P7 verification, never by the sign methods, which return
        // their results directly. It is null until the first P7 verification on this instance.
        return signature;
    }

    /**
     * 获取摘要算法
     *
     * @return String 摘要算法标识
     */
    public String getDigestAlgorithm() {
        if (logger.isDebugEnabled()) {
            logger.debug("getDigestAlgorithm<<<<<<Finished: digestAlgorithm=" + SADKDebugger.dump(digestAlgorithm));
        }
        // Holds the identifier copied from the last P7 structure passed through GetDataFrom, in
        // whatever form that structure reports it.
        return digestAlgorithm;
    }

    /**
     * 获取签名证书
     *
     * @return X509Cert 签名证书
     */
    public X509Cert getSignerCert() {
        if (logger.isDebugEnabled()) {
            logger.debug("getSignerCert<<<<<<Finished: signCert=" + SADKDebugger.dump(signCert));
        }
        // For the in-memory and detached P7 verifications, this is filled before the signature is
        // checked, so it also holds the signer of a structure whose verification returned false.
        return signCert;
    }

    /**
     * 将64字节的r、s签名值编码为ASN.1序列, 其他长度的数据原样返回
     *
     * @param signData 签名值
     * @return byte[] 编码后的签名值
     * @throws PKIException 编码失败
     */
    private final byte[] SM2RStoASN1(byte[] signData) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("SM2RStoASN1::>>>>>>Running: signData=" + SADKDebugger.dump(signData));
        }
        // Stays null only when signData is null: the else branch passes that null straight
        // through, and the 64-byte branch either sets a value or throws.
        byte[] outBytes = null;
        // 获取 R S 二进制。
        if (signData != null && signData.length == 64) {
            // The decision rests on length alone, not on the algorithm, so any 64-byte session
            // result is rewritten here. Other lengths, such as the 256-byte signature of a
            // 2048-bit RSA key, are left as they are.
            try {
                // The 64 bytes are read as r in the first 32 and s in the last 32, which is the
                // same fixed-width layout that SM2ASN1toRS builds.
                byte[] R32Bytes = new byte[32];
                byte[] S32Bytes = new byte[32];

                System.arraycopy(signData, 0, R32Bytes, 0, 32);
                System.arraycopy(signData, 32, S32Bytes, 0, 32);

                ASN1EncodableVector rsV = new ASN1EncodableVector();

                // fromUnsignedByteArray reads each half as a non-negative number, so a half
                // starting with 0x80 or above stays positive. DER then gives that INTEGER a
                // leading zero byte, making 33 content bytes. Leading zero bytes in a half are
                // dropped and shorten the INTEGER.
                rsV.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(R32Bytes, 0, 32)));
                rsV.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(S32Bytes, 0, 32)));

                // The SEQUENCE holds r and then s. In the worst case each INTEGER is 1 tag byte, 1
                // length byte and 33 content bytes, 35 in all. The whole encoding is then at most
                // 2 + 35 + 35 = 72 bytes, the bound GetP1SignatureValue uses to recognize binary
                // DER input.
                DERSequence rsSequence = new DERSequence(rsV);
                // getEncoded can throw IOException. It reaches the catch below like any other
                // failure in this block.
                outBytes = rsSequence.getEncoded();
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("SM2RStoASN1::<<<<<<Failure(SM2Signature Encoded Failure): signData="
                            + SADKDebugger.dump(signData), e);
                }
                // Any encoding error, checked or unchecked, surfaces as PKIException with the
                // cause attached, so sign callers see a single exception type.
                throw new PKIException("SM2Signature Encoded Failure", e);
            }
        } else {
            // 非64字节的数据原样输出。
            outBytes = signData;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SM2RStoASN1::<<<<<<Finished: outBytes=" + SADKDebugger.dump(outBytes));
        }
        return outBytes;
    }

    /**
     * 将ASN.1序列编码的签名值解码为64字节的r、s签名值
     *
     * @param asn1SM2RSValue ASN.1编码的签名值
     * @return byte[] 64字节的r、s签名值
     * @throws PKIException 解码失败
     */
    private final byte[] SM2ASN1toRS(byte[] asn1SM2RSValue) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("SM2ASN1toRS::>>>>>>Running: asn1SM2RSValue=" + SADKDebugger.dump(asn1SM2RSValue));
        }
        try {
            // getInstance parses the bytes as a DER SEQUENCE. Input that is not one throws, and
            // the catch below turns that into PKIException.
            ASN1Sequence sequence = ASN1Sequence.getInstance(asn1SM2RSValue);
            // A non-INTEGER element fails the cast with ClassCastException, which the catch below
            // wraps. Elements after the second are not read.
            ASN1Integer R = (ASN1Integer) sequence.getObjectAt(0);
            ASN1Integer S = (ASN1Integer) sequence.getObjectAt(1);

            // getPositiveValue reads each INTEGER as unsigned, so the DER sign byte does not carry
            // over. The arraycopy calls below copy 32 bytes from each result. If one held fewer,
            // arraycopy would throw IndexOutOfBoundsException and the catch would wrap it.
            byte[] R32Bytes = BigIntegerUtil.asUnsigned32ByteArray((R.getPositiveValue()));
            byte[] S32Bytes = BigIntegerUtil.asUnsigned32ByteArray((S.getPositiveValue()));

            byte[] SM2RS64Bytes = new byte[64];

            // r fills bytes 0 to 31 and s fills bytes 32 to 63, matching how SM2RStoASN1 splits
            // its input.
            System.arraycopy(R32Bytes, 0, SM2RS64Bytes, 0, 32);
            System.arraycopy(S32Bytes, 0, SM2RS64Bytes, 32, 32);

            if (logger.isDebugEnabled()) {
                logger.debug("SM2ASN1toRS::<<<<<<Finished: SM2RS64Bytes=" + SADKDebugger.dump(SM2RS64Bytes));
            }
            return SM2RS64Bytes;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2ASN1toRS::<<<<<<Failure(SM2Signature Decoded Failure): asn1SM2RSValue="
                        + SADKDebugger.dump(asn1SM2RSValue), e);
            }
            throw new PKIException("SM2Signature Decoded Failure", e);
        }
    }

    /**
     * 以P1规范对哈希数据签名
     *
     * @param signAlg    签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param hashValue  待签名的哈希数据
     * @param privateKey 签名私钥
     * @param session    会话
     * @return 签名结果, 如果构造函数的参数outputBase64SignResult=true, 则返回Base64编码后的签名结果, 否则返回二进制签名结果
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public byte[] p1SignByHash(String signAlg, byte[] hashValue, PrivateKey privateKey, Session session)
            throws PKIException {
        // The argument dump is built only under debug logging. The same dump is repeated in the
        // finally block at error level, so a failure still records the inputs when debug is off.
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1SignByHash>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n PrivateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;

        // isFailed is set only by the two catch branches, so the finally block's error dump runs
        // exactly when an exception leaves this method.
        try {
            // 原始签名值(二进制)
            byte[] binarySignValue = session.signByHash(new Mechanism(signAlg), privateKey, hashValue);
            // 64字节的r、s签名值需编码为ASN.1数据
            binarySignValue = SM2RStoASN1(binarySignValue);
            // SM2RStoASN1 ran just before this line. For a 64-byte session result, the value
            // encoded here is therefore the DER sequence, not the 64 raw bytes.
            byte[] base64SignValue = outputSignResult(binarySignValue);
            if (logger.isDebugEnabled()) {
                logger.debug("p1SignByHash<<<<<<Finished");
            }
            return base64SignValue;
        } catch (PKIException E) {
            // A PKIException from the session or from SM2RStoASN1 is rethrown as is, keeping its
            // original message.
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1SignByHash<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            // Anything else, including Errors and runtime exceptions from the session, is wrapped
            // in a PKIException with the cause kept, so callers only handle PKIException. The same
            // two-branch pattern recurs in every public sign and verify method below.
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1SignByHash<<<<<<Failure", E);
            }
            throw new PKIException("p1SignByHash Failure", E);
        } finally {
            // Runs on success too, but only logs when a catch branch has set isFailed. It does not
            // change the exception that is propagating.
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1SignByHash>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n hashValue: ");
                buffer.append(SADKDebugger.dump(hashValue));
                buffer.append("\n PrivateKey: ");
                buffer.append(SADKDebugger.dump(privateKey));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7规范对哈希数据签名
     *
     * @param signAlg    签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param hashValue  待签名的哈希数据
     * @param privateKey 签名私钥
     * @param signCert   签名证书
     * @param session    会话
     * @return 签名结果, 如果构造函数的参数outputBase64SignResult=true, 则返回Base64编码后的签名结果, 否则返回二进制签名结果
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public byte[] p7SignByHash(String signAlg, byte[] hashValue, PrivateKey privateKey, X509Cert signCert,
                               Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignByHash>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n PrivateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n signCert: ");
            buffer.append(SADKDebugger.dump(signCert));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;
        try {
            // The structure is bound to the caller's session, the same one that signs below.
            PKCS7SignedData p7 = new PKCS7SignedData(session);
            // Only the signer's certificate is handed to packageSignedData; no other certificates
            // are added here.
            X509Cert[] certs = new X509Cert[]{signCert};
            // This Mechanism is the one given to packageSignedData. The signByHash call on the
            // following lines gets a second instance built from the same signAlg.
            Mechanism mechanism = new Mechanism(signAlg);

            // 原始签名值(二进制)
            byte[] binarySignValue = session.signByHash(new Mechanism(signAlg), privateKey, hashValue);

            if (logger.isDebugEnabled()) {
                logger.debug("p7SignByHash::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
            }

            // false and two nulls package a structure with no embedded content around the raw
            // session signature. Unlike the P1 methods, SM2RStoASN1 is not applied, so the
            // signature reaches packageSignedData exactly as the session produced it.
            byte[] binaryP7SignedBytes = p7.packageSignedData(false, null, null, binarySignValue, mechanism, certs);
            // Base64 is applied to the whole PKCS#7 encoding, not to the signature alone.
            byte[] base64P7SignedBytes = outputSignResult(binaryP7SignedBytes);
            if (logger.isDebugEnabled()) {
                logger.debug("p7SignByHash<<<<<<Finished");
            }
            return base64P7SignedBytes;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignByHash<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignByHash<<<<<<Failure", E);
            }
            throw new PKIException("p7SignByHash Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignByHash>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n hashValue: ");
                buffer.append(SADKDebugger.dump(hashValue));
                buffer.append("\n PrivateKey: ");
                buffer.append(SADKDebugger.dump(privateKey));
                buffer.append("\n signCert: ");
                buffer.append(SADKDebugger.dump(signCert));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P1规范对哈希数据验签
     *
     * @param signAlg         签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param hashValue       待验签的哈希数据
     * @param base64P1SignedData 签名结果, 如果等于二进制签名值, 则跳过base64解码, 否则认为是base64编码的签名结果
     * @param publicKey       签名公钥
     * @param session         会话
     * @return 验签结果, 验签成功:true, 否则false
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public boolean p1VerifyByHash(
            String signAlg,
            byte[] hashValue,
            byte[] base64P1SignedData,
            PublicKey publicKey,
            Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1VerifyByHash>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n base64P1SignedData: ");
            buffer.append(SADKDebugger.dump(base64P1SignedData));
            buffer.append("\n publicKey: ");
            buffer.append(SADKDebugger.dump(publicKey));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;
        try {
            // GetP1SignatureValue uses signAlg, the key and the input length to decide whether the
            // input is binary, DER or Base64. For SM2 or ECDSA names it returns the 64-byte r||s
            // form. It also rejects a null key, a null signAlg or an empty signature before the
            // session is used.
            byte[] binarySignValue = this.GetP1SignatureValue(publicKey, signAlg, base64P1SignedData);

            if (logger.isDebugEnabled()) {
                logger.debug("p1VerifyByHash::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
            }

            // The session's boolean is returned as is. Only exceptions go through the catch
            // branches, which turn anything that is not already a PKIException into one.
            boolean verifyResult = session.verifyByHash(new Mechanism(signAlg), publicKey, hashValue, binarySignValue);
            if (logger.isDebugEnabled()) {
                logger.debug("p1VerifyByHash<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1VerifyByHash<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1VerifyByHash<<<<<<Failure", E);
            }
            throw new PKIException("p1VerifyByHash Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1VerifyByHash>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n hashValue: ");
                buffer.append(SADKDebugger.dump(hashValue));
                buffer.append("\n base64P1SignedData: ");
                buffer.append(SADKDebugger.dump(base64P1SignedData));
                buffer.append("\n publicKey: ");
                buffer.append(SADKDebugger.dump(publicKey));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7规范对哈希数据验签
     *
     * @param hashValue       待验签的哈希数据
     * @param base64P7SignedData PKCS#7数据
     * @param session         会话
     * @return 验签结果, 验签成功:true, 否则false
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public boolean p7VerifyByHash(byte[] hashValue, byte[] base64P7SignedData, Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyByHash>>>>>>Running");
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n base64P7SignedData: ");
            buffer.append(SADKDebugger.dump(base64P7SignedData));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }


        // 是否抛出异常开关。
        boolean isFailed = false;

        try {
            // Here the caller's session goes into the structure, since verifyP7SignedDataByHash
            // below runs on this same object.
            PKCS7SignedData pkcs7SignedData = GetPKCS7From(base64P7SignedData, session);
            // Called before verification, so the signer certificate, digest algorithm and
            // signature fields are overwritten even when the check below returns false or throws.
            // false leaves sourceData untouched, so getSourceData() may still return data from an
            // earlier call.
            GetDataFrom(pkcs7SignedData, false);

            boolean verifyResult = pkcs7SignedData.verifyP7SignedDataByHash(hashValue);
            if (logger.isDebugEnabled()) {
                logger.debug("p7VerifyByHash<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyByHash<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyByHash<<<<<<Failure", E);
            }
            throw new PKIException("p7VerifyByHash Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyByHash>>>>>>Running");
                buffer.append("\n hashValue: ");
                buffer.append(SADKDebugger.dump(hashValue));
                buffer.append("\n base64P7SignedData: ");
                buffer.append(SADKDebugger.dump(base64P7SignedData));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P1规范对明文数据签名
     *
     * @param signAlg    签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param sourceData 待签名数据
     * @param privateKey 签名私钥
     * @param session    会话
     * @return 签名结果, 如果构造函数的参数outputBase64SignResult=true, 则返回Base64编码后的签名结果, 否则返回二进制签名结果
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public byte[] p1SignMessage(
            String signAlg,
            byte[] sourceData,
            PrivateKey privateKey,
            Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1SignMessage>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            buffer.append("\n PrivateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;
        // The whole message is signed in memory by session.sign. As in p1SignByHash, a 64-byte
        // result is turned into a DER sequence before output, and other lengths pass through.
        try {
            // 原始签名值(二进制)
            byte[] binarySignValue = session.sign(new Mechanism(signAlg), privateKey, sourceData);
            // 64字节的r、s签名值需编码为ASN.1数据
            binarySignValue = SM2RStoASN1(binarySignValue);
            byte[] base64SignValue = outputSignResult(binarySignValue);
            if (logger.isDebugEnabled()) {
                logger.debug("p1SignMessage<<<<<<Finished");
            }
            return base64SignValue;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1SignMessage<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1SignMessage<<<<<<Failure", E);
            }
            throw new PKIException("p1SignMessage Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1SignMessage>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n sourceData: ");
                buffer.append(SADKDebugger.dump(sourceData));
                buffer.append("\n PrivateKey: ");
                buffer.append(SADKDebugger.dump(privateKey));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P1规范对文件数据签名
     *
     * @param signAlg        签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param sourceFilePath 待签名的原文文件路径
     * @param privateKey     签名私钥
     * @param session        会话
     * @return 签名结果, 如果构造函数的参数outputBase64SignResult=true, 则返回Base64编码后的签名结果, 否则返回二进制签名结果
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public byte[] p1SignFile(
            String signAlg,
            String sourceFilePath,
            PrivateKey privateKey,
            Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1SignFile>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n sourceFilePath: ");
            buffer.append(SADKDebugger.dump(sourceFilePath));
            buffer.append("\n PrivateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;

        // 源文件。
        InputStream fis = null;
        try {
            // A missing or unreadable path throws FileNotFoundException here, which the Throwable
            // branch wraps in PKIException. fis then stays null, so the finally block has nothing
            // to close.
            fis = new FileInputStream(sourceFilePath);
            // 原始签名值(二进制)
            byte[] binarySignValue = session.sign(new Mechanism(signAlg), privateKey, fis);
            // 64字节的r、s签名值需编码为ASN.1数据
            binarySignValue = SM2RStoASN1(binarySignValue);
            // The stream was consumed by session.sign as the data to sign. The signature then
            // takes the same SM2RStoASN1 and output steps as in p1SignMessage.
            byte[] base64SignValue = outputSignResult(binarySignValue);
            if (logger.isDebugEnabled()) {
                logger.debug("p1SignFile<<<<<<Finished");
            }
            return base64SignValue;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1SignFile<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1SignFile<<<<<<Failure", E);
            }
            throw new PKIException("p1SignFile Failure", E);
        } finally {
            // The stream is closed whether signing worked or not. If close itself fails, the
            // PKIException thrown from this finally block replaces the returned value or the
            // exception already in flight, and the error dump below is skipped.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    throw new PKIException("p1SignFile Failure", e);
                }
            }

            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1SignFile>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n sourceFilePath: ");
                buffer.append(SADKDebugger.dump(sourceFilePath));
                buffer.append("\n PrivateKey: ");
                buffer.append(SADKDebugger.dump(privateKey));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7Attach规范对明文数据签名
     *
     * @param signAlg    签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param sourceData 待签名数据
     * @param privateKey 签名私钥
     * @param signCert   签名证书
     * @param session    会话
     * @return 签名结果, 如果构造函数的参数outputBase64SignResult=true, 则返回Base64编码后的签名结果, 否则返回二进制签名结果
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public byte[] p7SignMessageAttach(
            String signAlg,
            byte[] sourceData,
            PrivateKey privateKey,
            X509Cert signCert,
            Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignMessageAttach>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n signCert: ");
            buffer.append(SADKDebugger.dump(signCert));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }
        // 是否抛出异常开关。
        boolean isFailed = false;

        try {

            PKCS7SignedData p7 = new PKCS7SignedData(session);

            // Only the signer's certificate goes into the list given to packageSignedData.
            X509Cert[] certs = new X509Cert[]{signCert};

            // Built once and shared by session.sign and packageSignedData, so both use the same
            // algorithm object.
            Mechanism mechanism = new Mechanism(signAlg);

            // 原始签名值(二进制)
            byte[] binarySignValue = session.sign(mechanism, privateKey, sourceData);

            if (logger.isDebugEnabled()) {
                logger.debug("p7SignMessageAttach::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
            }

            // true embeds sourceData in the structure, and p7VerifyMessageAttach later reads it
            // back into sourceData. The packaged value is the raw session signature, without the
            // SM2RStoASN1 step that the P1 methods apply.
            byte[] binary7SignedBytes = p7.packageSignedData(true, null, sourceData, binarySignValue, mechanism, certs);
            byte[] base64P7SignedBytes = outputSignResult(binary7SignedBytes);

            if (logger.isDebugEnabled()) {
                logger.debug("p7SignMessageAttach<<<<<<Finished");
            }
            return base64P7SignedBytes;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignMessageAttach<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignMessageAttach<<<<<<Failure", E);
            }
            throw new PKIException("p7SignMessageAttach Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignMessageAttach>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n sourceData: ");
                buffer.append(SADKDebugger.dump(sourceData));
                buffer.append("\n privateKey: ");
                buffer.append(SADKDebugger.dump(privateKey));
                buffer.append("\n signCert: ");
                buffer.append(SADKDebugger.dump(signCert));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7Detach规范对明文数据签名
     *
     * @param signAlg    签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param sourceData 待签名数据
     * @param privateKey 签名私钥
     * @param signCert   签名证书
     * @param session    会话
     * @return 签名结果, 如果构造函数的参数outputBase64SignResult=true, 则返回Base64编码后的签名结果, 否则返回二进制签名结果
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public byte[] p7SignMessageDetach(
            String signAlg,
            byte[] sourceData,
            PrivateKey privateKey,
            X509Cert signCert,
            Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignMessageDetach>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n signCert: ");
            buffer.append(SADKDebugger.dump(signCert));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }


        // 是否抛出异常开关。
        boolean isFailed = false;

        try {

            PKCS7SignedData p7 = new PKCS7SignedData(session);

            X509Cert[] certs = new X509Cert[]{signCert};

            Mechanism mechanism = new Mechanism(signAlg);

            // 原始签名值(二进制)
            byte[] binarySignValue = session.sign(mechanism, privateKey, sourceData);

            if (logger.isDebugEnabled()) {
                logger.debug("p7SignMessageAttach::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
            }

            // The only difference from p7SignMessageAttach is the false first flag. The verifier
            // must therefore supply the data itself, through p7VerifyMessageDetach.
            byte[] binary7SignedBytes = p7.packageSignedData(false, null, sourceData, binarySignValue, mechanism, certs);
            byte[] base64P7SignedBytes = outputSignResult(binary7SignedBytes);
            if (logger.isDebugEnabled()) {
                logger.debug("p7SignMessageAttach<<<<<<Finished");
            }
            return base64P7SignedBytes;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignMessageDetach<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignMessageDetach<<<<<<Failure", E);
            }
            throw new PKIException("p7SignMessageDetach Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignMessageDetach>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n sourceData: ");
                buffer.append(SADKDebugger.dump(sourceData));
                buffer.append("\n privateKey: ");
                buffer.append(SADKDebugger.dump(privateKey));
                buffer.append("\n signCert: ");
                buffer.append(SADKDebugger.dump(signCert));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7Attach规范对文件数据签名
     *
     * @param signAlg           签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param sourceFilePath    待签名的文件路径
     * @param outSignedFilePath 签名后的文件输出路径
     * @param privateKey        签名私钥
     * @param signCert          签名证书
     * @param session           会话
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public void p7SignFileAttach(String signAlg,
                                 String sourceFilePath,
                                 String outSignedFilePath,
                                 PrivateKey privateKey,
                                 X509Cert signCert, Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignFileAttach>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n sourceFilePath: ");
            buffer.append(SADKDebugger.dump(sourceFilePath));
            buffer.append("\n outSignedFilePath: ");
            buffer.append(SADKDebugger.dump(outSignedFilePath));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n signCert: ");
            buffer.append(SADKDebugger.dump(signCert));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;

        // 源文件。
        FileInputStream fis = null;


        // Checked before the try, so this PKIException skips both catch branches and the error
        // dump, and no file has been opened yet.
        if (signCert == null) {
            throw new PKIException("signCert is null");
        }

        try {
            // This stream feeds only session.sign. The packaging step below is given the source
            // path, not this stream.
            fis = new FileInputStream(sourceFilePath);

            // The file-oriented class writes its result to outSignedFilePath. This method
            // therefore returns nothing, and outputSignResult is never applied.
            PKCS7SignedFile p7 = new PKCS7SignedFile(session);

            X509Cert[] certs = new X509Cert[]{signCert};

            Mechanism mechanism = new Mechanism(signAlg);

            // 原始签名值(二进制)
            byte[] binarySignValue = session.sign(mechanism, privateKey, fis);

            if (logger.isDebugEnabled()) {
                logger.debug("p7SignFileAttach::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
            }

            // Takes both paths, the raw session signature and the one-certificate list. The signed
            // output is written to outSignedFilePath, so no Base64 encoding is done by this class
            // here.
            p7.packageSignedFile(sourceFilePath, outSignedFilePath, binarySignValue, mechanism, certs);
            if (logger.isDebugEnabled()) {
                logger.debug("p7SignFileAttach<<<<<<Finished: outSignedFilePath=" + SADKDebugger.dump(outSignedFilePath));
            }
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignFileAttach<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignFileAttach<<<<<<Failure", E);
            }
            throw new PKIException("p7SignFileAttach Failure", E);
        } finally {
            // As in p1SignFile, a close failure throws from finally and replaces any earlier
            // outcome.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    throw new PKIException("p7SignFileAttach Failure", e);
                }
            }

            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignFileAttach>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n sourceFilePath: ");
                buffer.append(SADKDebugger.dump(sourceFilePath));
                buffer.append("\n outSignedFilePath: ");
                buffer.append(SADKDebugger.dump(outSignedFilePath));
                buffer.append("\n privateKey: ");
                buffer.append(SADKDebugger.dump(privateKey));
                buffer.append("\n signCert: ");
                buffer.append(SADKDebugger.dump(signCert));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7Detach规范对文件数据签名
     *
     * @param signAlg        签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param sourceFilePath 待签名的原文文件路径
     * @param privateKey     签名私钥
     * @param signCert       签名证书
     * @param session        会话
     * @return 签名结果, 如果构造函数的参数outputBase64SignResult=true, 则返回Base64编码后的签名结果, 否则返回二进制签名结果
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public byte[] p7SignFileDetach(
            String signAlg,
            String sourceFilePath,
            PrivateKey privateKey,
            X509Cert signCert,
            Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignFileDetach>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(SADKDebugger.dump(signAlg));
            buffer.append("\n sourceFilePath: ");
            buffer.append(SADKDebugger.dump(sourceFilePath));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(privateKey));
            buffer.append("\n signCert: ");
            buffer.append(SADKDebugger.dump(signCert));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // Checked before the try, so no stream is opened and the failure is not logged by the
        // catch branches below.
        if (signCert == null) {
            throw new PKIException("signCert is null");
        }

        // 是否抛出异常开关。
        boolean isFailed = false;


        // The stream is opened only after the structure, certificate list and mechanism are built.
        // If the path is bad, the exception is wrapped and is stays null, so nothing is closed.
        InputStream is = null;
        try {
            PKCS7SignedData p7 = new PKCS7SignedData(session);

            X509Cert[] certs = new X509Cert[]{signCert};

            Mechanism mechanism = new Mechanism(signAlg);

            is = new FileInputStream(sourceFilePath);

            // 原始签名值(二进制)
            byte[] binarySignValue = session.sign(mechanism, privateKey, is);

            if (logger.isDebugEnabled()) {
                logger.debug("p7SignFileDetach::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
            }

            // Both content arguments are null because the file was only streamed into
            // session.sign. p7VerifyFileDetach must later be given the same file.
            byte[] binary7SignedBytes = p7.packageSignedData(false, null, null, binarySignValue, mechanism, certs);
            byte[] base64P7SignedBytes = outputSignResult(binary7SignedBytes);
            if (logger.isDebugEnabled()) {
                logger.debug("p7SignFileDetach<<<<<<Finished");
            }
            return base64P7SignedBytes;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignFileDetach<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7SignFileDetach<<<<<<Failure", E);
            }
            throw new PKIException("p7SignFileDetach Failure", E);
        } finally {
            // Closed before the error dump. A close failure throws a new PKIException from finally
            // and replaces the returned bytes.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    throw new PKIException("p7SignFileDetach Failure", e);
                }
            }

            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignFileDetach>>>>>>Running");
                buffer.append("\n signAlg: ");
                buffer.append(SADKDebugger.dump(signAlg));
                buffer.append("\n sourceFilePath: ");
                buffer.append(SADKDebugger.dump(sourceFilePath));
                buffer.append("\n privateKey: ");
                buffer.append(SADKDebugger.dump(privateKey));
                buffer.append("\n signCert: ");
                buffer.append(SADKDebugger.dump(signCert));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P1规范对明文数据验签
     *
     * @param signAlg            签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param sourceData         待验签数据
     * @param base64P1SignedData 签名结果, 如果等于二进制签名值, 则跳过base64解码, 否则认为是base64编码的签名结果
     * @param publicKey          签名公钥
     * @param session            会话
     * @return 验签结果, 验签成功:true, 否则false
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public boolean p1VerifyMessage(
            String signAlg,
            byte[] sourceData,
            byte[] base64P1SignedData,
            PublicKey publicKey,
            Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1VerifyMessage>>>>>>Running");
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            buffer.append("\n base64P1SignedData: ");
            buffer.append(SADKDebugger.dump(base64P1SignedData));
            buffer.append("\n publicKey: ");
            buffer.append(SADKDebugger.dump(publicKey));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;

        try {
            // The signature is normalized before session.verify. Input the parser cannot classify,
            // such as an SM2 value under 64 bytes, is rejected with PKIException rather than
            // returning false.
            byte[] binarySignValue = this.GetP1SignatureValue(publicKey, signAlg, base64P1SignedData);
            if (logger.isDebugEnabled()) {
                logger.debug("p1VerifyMessage::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
            }
            // The mechanism is built from the same signAlg string that GetP1SignatureValue used to
            // pick the signature format, so the two steps interpret the signature the same way.
            boolean verifyResult = session.verify(new Mechanism(signAlg), publicKey, sourceData, binarySignValue);

            if (logger.isDebugEnabled()) {
                logger.debug("p1VerifyMessage<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1VerifyMessage<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1VerifyMessage<<<<<<Failure", E);
            }
            throw new PKIException("p1VerifyMessage Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1VerifyMessage>>>>>>Running");
                buffer.append("\n sourceData: ");
                buffer.append(SADKDebugger.dump(sourceData));
                buffer.append("\n base64P1SignedData: ");
                buffer.append(SADKDebugger.dump(base64P1SignedData));
                buffer.append("\n publicKey: ");
                buffer.append(SADKDebugger.dump(publicKey));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P1规范对文件数据验签
     *
     * @param signAlg            签名算法 { @see cfca.sadk.algorithm.common.SignatureAlgorithm }
     * @param sourceFilePath     待验签的原文文件路径
     * @param base64P1SignedData 签名结果, 如果等于二进制签名值, 则跳过base64解码, 否则认为是base64编码的签名结果
     * @param publicKey          签名公钥
     * @param session            会话
     * @return 验签结果, 验签成功:true, 否则false
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public boolean p1VerifyFile(
            String signAlg,
            String sourceFilePath,
            byte[] base64P1SignedData,
            PublicKey publicKey,
            Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1VerifyMessage>>>>>>Running");
            buffer.append("\n sourceFilePath: ");
            buffer.append(SADKDebugger.dump(sourceFilePath));
            buffer.append("\n base64P1SignedData: ");
            buffer.append(SADKDebugger.dump(base64P1SignedData));
            buffer.append("\n publicKey: ");
            buffer.append(SADKDebugger.dump(publicKey));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;

        // 源文件。
        InputStream is = null;

        // The file is opened before the signature is normalized. A bad signature input therefore
        // still passes through the finally block that closes the stream.
        try {
            is = new FileInputStream(sourceFilePath);
            byte[] binarySignValue = this.GetP1SignatureValue(publicKey, signAlg, base64P1SignedData);
            if (logger.isDebugEnabled()) {
                logger.debug("p1VerifyFile::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
            }
            boolean verifyResult = session.verify(new Mechanism(signAlg), publicKey, is, binarySignValue);

            if (logger.isDebugEnabled()) {
                logger.debug("p1VerifyFile<<<<<<Finished: verifyResult=" + verifyResult);
            }

            return verifyResult;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1VerifyFile<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p1VerifyFile<<<<<<Failure", E);
            }
            throw new PKIException("p1VerifyFile Failure", E);
        } finally {
            // Closing happens before the error dump. A close failure throws from here and replaces
            // the verification result.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    throw new PKIException("p1VerifyFile Failure", e);
                }
            }

            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1VerifyMessage>>>>>>Running");
                buffer.append("\n sourceFilePath: ");
                buffer.append(SADKDebugger.dump(sourceFilePath));
                buffer.append("\n base64P1SignedData: ");
                buffer.append(SADKDebugger.dump(base64P1SignedData));
                buffer.append("\n publicKey: ");
                buffer.append(SADKDebugger.dump(publicKey));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7Attach规范对明文数据验签
     *
     * @param base64P7SignedData PKCS#7数据
     * @param session            会话
     * @return 验签结果, 验签成功:true, 否则false
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public boolean p7VerifyMessageAttach(byte[] base64P7SignedData, Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyMessageAttach>>>>>>Running");
            buffer.append("\n base64P7SignedData: ");
            buffer.append(SADKDebugger.dump(base64P7SignedData));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;

        try {
            PKCS7SignedData pkcs7SignedData = GetPKCS7From(base64P7SignedData, session);
            // true also copies the embedded content into sourceData, so after this call
            // getSourceData() returns the signed message. As in p7VerifyByHash, the fields are
            // updated before verification and keep their new values even when it fails.
            GetDataFrom(pkcs7SignedData, true);

            // No external data is passed; the check runs on the content embedded in the structure.
            boolean verifyResult = pkcs7SignedData.verifyP7SignedDataAttach();
            if (logger.isDebugEnabled()) {
                logger.debug("p7VerifyMessageAttach<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyMessageAttach<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyMessageAttach<<<<<<Failure", E);
            }
            throw new PKIException("p7VerifyMessageAttach Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyMessageAttach>>>>>>Running");
                buffer.append("\n base64P7SignedData: ");
                buffer.append(SADKDebugger.dump(base64P7SignedData));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7Detach规范对明文数据验签
     *
     * @param sourceData         原文数据
     * @param base64P7SignedData PKCS#7数据
     * @param session            会话
     * @return 验签结果, 验签成功:true, 否则false
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public boolean p7VerifyMessageDetach(byte[] sourceData, byte[] base64P7SignedData, Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyMessageDetach>>>>>>Running");
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            buffer.append("\n base64P7SignedData: ");
            buffer.append(SADKDebugger.dump(base64P7SignedData));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;

        try {
            PKCS7SignedData pkcs7SignedData = GetPKCS7From(base64P7SignedData, session);
            // false leaves sourceData untouched. The caller's sourceData argument is used only for
            // the check below and is never stored in the field.
            GetDataFrom(pkcs7SignedData, false);

            boolean verifyResult = pkcs7SignedData.verifyP7SignedData(sourceData);
            if (logger.isDebugEnabled()) {
                logger.debug("p7VerifyMessageDetach<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyMessageDetach<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyMessageDetach<<<<<<Failure", E);
            }
            throw new PKIException("p7VerifyMessageDetach Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyMessageDetach>>>>>>Running");
                buffer.append("\n sourceData: ");
                buffer.append(SADKDebugger.dump(sourceData));
                buffer.append("\n base64P7SignedData: ");
                buffer.append(SADKDebugger.dump(base64P7SignedData));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7Attach规范对文件数据验签
     *
     * @param signedFilePath    PKCS#7数据文件
     * @param outSourceFilePath 原文数据文件
     * @param session           会话
     * @return 验签结果, 验签成功:true, 否则false
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public boolean p7VerifyFileAttach(String signedFilePath,
                                      String outSourceFilePath,
                                      Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyFileAttach>>>>>>Running");
            buffer.append("\n signedFilePath: ");
            buffer.append(SADKDebugger.dump(signedFilePath));
            buffer.append("\n outSourceFilePath: ");
            buffer.append(SADKDebugger.dump(outSourceFilePath));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        // Unlike the other P7 verify methods, this one takes its PKCS#7 input by path. The session
        // therefore goes into the PKCS7SignedFile built below.
        boolean isFailed = false;
        try {
            PKCS7SignedFile pkcs7SignedFile = new PKCS7SignedFile(session);
            // Works from the two paths. GetDataFrom afterwards looks for the extracted content at
            // outSourceFilePath.
            boolean verifyResult = pkcs7SignedFile.verifyP7SignedFile(
                    signedFilePath,
                    outSourceFilePath
            );

            if (logger.isDebugEnabled()) {
                logger.debug("p7VerifyFileAttach:::::: verifyResult=" + verifyResult);
            }

            // Runs after verification, so when verifyP7SignedFile throws the fields keep their
            // previous values, while a false result still updates them. sourceData is loaded only
            // from an existing regular file under sourceFileLoadLimitedLength bytes; otherwise it
            // keeps an older value.
            GetDataFrom(pkcs7SignedFile, outSourceFilePath);

            if (logger.isDebugEnabled()) {
                logger.debug("p7VerifyFileAttach<<<<<<Finished: verifyResult=" + verifyResult);
            }

            return verifyResult;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyFileAttach<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyFileAttach<<<<<<Failure", E);
            }
            throw new PKIException("p7VerifyFileAttach Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyFileAttach>>>>>>Running");
                buffer.append("\n signedFilePath: ");
                buffer.append(SADKDebugger.dump(signedFilePath));
                buffer.append("\n outSourceFilePath: ");
                buffer.append(SADKDebugger.dump(outSourceFilePath));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 以P7Detach规范对文件数据验签
     *
     * @param sourceFilePath     原文数据文件
     * @param base64P7SignedData PKCS#7数据
     * @param session            会话
     * @return 验签结果, 验签成功:true, 否则false
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public boolean p7VerifyFileDetach(String sourceFilePath, byte[] base64P7SignedData, Session session) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyFileDetach>>>>>>Running");
            buffer.append("\n sourceFilePath: ");
            buffer.append(SADKDebugger.dump(sourceFilePath));
            buffer.append("\n base64P7SignedData: ");
            buffer.append(SADKDebugger.dump(base64P7SignedData));
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }

        //是否抛出异常开关。
        boolean isFailed = false;

        InputStream is = null;
        try {
            PKCS7SignedData pkcs7SignedData = GetPKCS7From(base64P7SignedData, session);
            // The fields are filled from the PKCS#7 data before the source file is opened. A
            // missing file still leaves this structure's signer certificate and digest algorithm
            // readable through the getters.
            GetDataFrom(pkcs7SignedData, false);

            is = new FileInputStream(sourceFilePath);

            // The signature is checked against the file content read through the stream, which the
            // finally block closes whatever the outcome.
            boolean verifyResult = pkcs7SignedData.verifyP7SignedData(is);
            if (logger.isDebugEnabled()) {
                logger.debug("p7VerifyFileDetach<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyFileDetach<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("p7VerifyFileDetach<<<<<<Failure", E);
            }
            throw new PKIException("p7VerifyFileDetach Failure", E);
        } finally {
            // Closed before the error dump. A close failure throws from finally and replaces the
            // verification result.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    throw new PKIException("p7VerifyFileDetach Failure", e);
                }
            }

            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyFileDetach>>>>>>Running");
                buffer.append("\n sourceFilePath: ");
                buffer.append(SADKDebugger.dump(sourceFilePath));
                buffer.append("\n base64P7SignedData: ");
                buffer.append(SADKDebugger.dump(base64P7SignedData));
                buffer.append("\n session: ");
                buffer.append(SADKDebugger.dump(session));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * 获取PKCS7签名数据中的签名时间
     *
     * @param base64P7SignedData PKCS#7数据
     * @return 签名数据中的时间
     * @throws PKIException 此方法执行异常,则抛出 PKIException
     */
    public String getTimeFromTimeStamp(byte[] base64P7SignedData) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getTimeFromTimeStamp>>>>>>Running");
            buffer.append("\n base64P7SignedData: ");
            buffer.append(SADKDebugger.dump(base64P7SignedData));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;
        try {
            // Placed inside the try so that this failure is logged by the catch branch like any
            // other.
            if (base64P7SignedData == null) {
                throw new PKIException("base64P7SignedData should not be null");
            }
            // A value that already parses as a DER SEQUENCE is used as binary; anything else is
            // treated as Base64 text and decoded. Both forms are accepted whatever
            // outputBase64SignResult says.
            boolean asn1Flag = ASN1Parser.isDERSequence(base64P7SignedData);
            logger.debug("getTimeFromTimeStamp::::::isDERSequence=" + asn1Flag);
            byte[] encoding = null;
            try {
                if (asn1Flag) {
                    encoding = base64P7SignedData;
                } else {
                    encoding = Base64.decode(base64P7SignedData);
                }
            } catch (Exception e2) {
                // A Base64 decoding failure becomes a PKIException with its own message, which the
                // outer PKIException branch rethrows unchanged.
                throw new PKIException("GetTimeStamp Failure: base64P7SignedData Invalid", e2);
            }
            logger.debug("getTimeFromTimeStamp::::::base64P7SignedData Invalid");
            CMSSignedDataParser sp;
            try {
                // The CMS parser reads the encoding as a stream and is constructed with a digest
                // calculator provider.
                sp = new CMSSignedDataParser(new BcDigestCalculatorProvider(), new ByteArrayInputStream(encoding));
            } catch (Exception e2) {
                // A construction failure, for example input that is not CMS SignedData, is
                // reported with the parsed failure message.
                throw new PKIException("GetTimeStamp Failure: base64P7SignedData parsed failure", e2);
            }
            logger.debug("getTimeFromTimeStamp::::::SignedData Invalid");

            // The inner try turns any signer or attribute error into a single PKIException
            // message. The outer catch then logs it and rethrows it unchanged.
            try {

                // attached content must be read past before the signer infos can be parsed
                if (sp.getSignedContent() != null) sp.getSignedContent().drain();
                //获取signerInfo
                SignerInformationStore signers = sp.getSignerInfos();

                // Every signer is visited, and each one overwrites signTimeText. The time of the
                // last signer in the store is returned, and a store with no signers returns null.
                Collection<?> c = signers.getSigners();

                Iterator<?> it = c.iterator();

                String signTimeText = null;
                while (it.hasNext()) {
                    SignerInformation signer = (SignerInformation) it.next();

                    // 签名属性表
                    AttributeTable attributeTable = signer.getSignedAttributes();

                    // 签名时间属性
                    Attribute signTimeAttri = attributeTable.get(CMSAttributes.signingTime);

                    // Only the first value of the signingTime attribute is used. A signer without
                    // signed attributes or without that attribute causes a NullPointerException,
                    // which the catch below turns into a PKIException with the Time parsed failure
                    // message.
                    Time time = Time.getInstance(signTimeAttri.getAttrValues().getObjectAt(0)
                            .toASN1Primitive());

                    // getDate converts the UTCTime or GeneralizedTime value to a Date. A value it
                    // cannot read raises an exception that the inner catch wraps.
                    Date signTimeDate = time.getDate();

                    // The pattern gives a four-digit year, month and day, then 24-hour hours,
                    // minutes and seconds. The formatter uses the JVM's default time zone, so the
                    // same signing time can print differently on machines set to different zones.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    signTimeText = format.format(signTimeDate);
                }

                sp.close();
                if (logger.isDebugEnabled()) {
                    logger.debug("getTimeFromTimeStamp<<<<<<Finished: signTimeText=" + signTimeText);
                }
                return signTimeText;
            } catch (Exception e) {
                // Any failure while reading signer infos or the time, checked or not, is reported
                // as a PKIException with the Time parsed failure message and the cause.
                throw new PKIException("GetTimeStamp Failure: Time parsed failure", e);
            }
        } catch (PKIException E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("getTimeFromTimeStamp<<<<<<Failure", E);
            }
            throw E;
        } catch (Throwable E) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("getTimeFromTimeStamp<<<<<<Failure", E);
            }
            throw new PKIException("getTimeFromTimeStamp Failure", E);
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("getTimeFromTimeStamp>>>>>>Running");
                buffer.append("\n base64P7SignedData: ");
                buffer.append(SADKDebugger.dump(base64P7SignedData));
                logger.error(buffer.toString());
            }
        }
    }

    /**
     * Turns a P1 signature given as raw bytes, DER or Base64 into the binary form the session
     * verifies. The algorithm name chooses the rules: RSA values are kept or Base64-decoded based
     * on their length, while SM2 and ECDSA values always end as 64 bytes of r followed by s. It is
     * shared by the three P1 verify methods, returns only on success and reports every failure as
     * PKIException.
     */
    private final byte[] GetP1SignatureValue(PublicKey publicKey, String signAlg, byte[] signedData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("GetP1SignatureValue::>>>>>>Running");
            buffer.append("\n signAlg: " + signAlg);
            buffer.append("\n signedData: ");
            buffer.append(SADKDebugger.dump(signedData));
            logger.debug(buffer.toString());
        }

        // 是否抛出异常开关。
        boolean isFailed = false;
        byte[] outSignatureBytes;
        try {
            // The three checks run inside the try, so their PKIExceptions are logged and rethrown
            // by the first catch branch.
            if (publicKey == null) {
                throw new PKIException("Required parameters publicKey");
            }
            if (signAlg == null) {
                throw new PKIException("Required parameters signAlg");
            }
            if (signedData == null || signedData.length == 0) {
                throw new PKIException("Required parameters signedData");
            }

            outSignatureBytes = null;

            // Matching is on substrings of the upper-cased name, and RSA is tested first. A name
            // containing both RSA and SM2 therefore follows the RSA rules.
            String algorithm = signAlg.toUpperCase();

            if (algorithm.indexOf("RSA") >= 0) {

                int baseLength;
                if (publicKey instanceof RSAPublicKey) {
                    // This is the byte length of the modulus, rounded up. A 2048-bit key gives (7
                    // + 2048) / 8 = 256, and a 1023-bit modulus gives 1030 / 8 = 128.
                    baseLength = (7 + ((RSAPublicKey) publicKey).getModulus().bitLength()) / 8;
                } else {
                    // Fallback when the key is not an RSAPublicKey; the length test below then
                    // uses 64 as its unit.
                    baseLength = 64;
                }

                // Length alone decides. With a 2048-bit key, a 256-byte or 512-byte input counts
                // as binary and is returned as is. The 344-character Base64 text of a 256-byte
                // signature leaves remainder 88 and is decoded.
                if (signedData.length % baseLength == 0) {
                    // signatureValue为二进制签名值
                    outSignatureBytes = signedData;
                } else {
                    // signatureValue为经Base64编码的签名值
                    outSignatureBytes = Base64.decode(signedData);
                }

            } else if (algorithm.indexOf("SM2") >= 0 || algorithm.indexOf("ECDSA") >= 0) {
                // SM2 and ECDSA inputs shorter than 64 bytes are refused before any decoding is
                // tried.
                if (signedData.length < 64) {
                    throw new PKIException(
                            "Invalid signatureValue:  signedData shortage="
                                    + SADKDebugger.dump(signedData)
                    );
                } else if (signedData.length == 64) {
                    // outSignatureBytes只有r和s
                    outSignatureBytes = signedData;
                } else {
                    // Input of 65 to 72 bytes that parses as a DER SEQUENCE is decoded to r||s; 72
                    // is the largest DER SEQUENCE of two INTEGERs with up to 33 content bytes
                    // each. Longer input, or input that does not parse, is taken as Base64.
                    if (signedData.length <= 72 && ASN1Parser.isDERSequence(signedData)) {
                        // outSignatureBytes按ASN1基本编码规则的二进制SM2签名值(r、s)
                        outSignatureBytes = SM2ASN1toRS(signedData);
                    } else {
                        // The Base64 text of 64 raw bytes is 88 characters, and that of a 72-byte
                        // DER value is 96 characters, so both forms reach this branch. Decoding
                        // errors fall into the generic Exception catch.
                        byte[] encoding = Base64.decode(signedData);
                        // A decoded length of exactly 64 means r||s. Otherwise the decoded bytes
                        // must parse as a DER SEQUENCE, which SM2ASN1toRS splits into r and s.
                        // Anything else is refused with the required binary or base64 message.
                        if (encoding.length == 64) {
                            // outSignatureBytes只有r和s
                            outSignatureBytes = encoding;
                        } else if (ASN1Parser.isDERSequence(encoding)) {
                            outSignatureBytes = SM2ASN1toRS(encoding);
                        } else {
                            throw new PKIException(
                                    "Invalid signatureValue: required binary or base64, signedData="
                                            + SADKDebugger.dump(signedData));
                        }
                    }
                }
            } else {
                // Names containing none of RSA, SM2 or ECDSA are rejected, so other algorithms
                // cannot use the P1 verify methods.
                throw new PKIException("Invalid signatureAlgorithm: " + signAlg);
            }
        } catch (PKIException e) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("GetP1SignatureValue::<<<<Failure", e);
            }
            throw e;
        } catch (Exception e) {
            // Other exceptions, such as a failure inside Base64.decode, are logged with their
            // cause here. The PKIException thrown to the caller carries only the message.
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("GetP1SignatureValue::<<<<Failure,Invalid base64SignatureValue="
                        + SADKDebugger.dump(signedData), e);
            }
            throw new PKIException("Invalid base64SignatureValue");
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("GetP1SignatureValue::>>>>>>Running");
                buffer.append("\n signAlg: " + signAlg);
                buffer.append("\n signedData: ");
                buffer.append(SADKDebugger.dump(signedData));
                logger.error(buffer.toString());
            }
        }
        // Reached only when no exception was thrown, so one of the branches above has set
        // outSignatureBytes.
        if (logger.isDebugEnabled()) {
            logger.debug("GetP1SignatureValue::<<<<<<Finished: outSignatureBytes="
                    + SADKDebugger.dump(outSignatureBytes));
        }
        return outSignatureBytes;
    }

    /**
     * Builds a PKCS7SignedData bound to the given session and loads the encoded bytes into it;
     * callers that only read fields pass null. Only PKIException is caught and logged here. A
     * runtime exception from the load passes through unlogged to the caller's own handlers.
     */
    private final PKCS7SignedData GetPKCS7From(byte[] p7SignedData, Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("GetPKCS7From::>>>>>>Running: p7SignedData="
                    + SADKDebugger.dump(p7SignedData));
        }

        // 是否抛出异常开关。
        boolean isFailed = false;
        try {
            PKCS7SignedData pkcs7SignedData = new PKCS7SignedData(session);
            // loadBase64 receives the bytes exactly as the caller passed them; any decoding and
            // ASN.1 parsing happen inside PKCS7SignedData.
            pkcs7SignedData.loadBase64(p7SignedData);

            if (logger.isDebugEnabled()) {
                logger.debug("GetPKCS7From::<<<<<<Finished");
            }
            return pkcs7SignedData;
        } catch (PKIException e) {
            isFailed = true;
            if (logger.isErrorEnabled()) {
                logger.error("GetPKCS7From::<<<<<<Failure: p7SignedData="
                        + SADKDebugger.dump(p7SignedData), e);
            }
            throw e;
        } finally {
            if (isFailed && logger.isErrorEnabled()) {
                logger.error("GetPKCS7From::>>>>>>Running: p7SignedData="
                        + SADKDebugger.dump(p7SignedData));
            }
        }
    }

    /**
     * Copies the signer certificate, digest algorithm and signature from a parsed structure into
     * this object's fields for the getters. When readSourceFlag is false, sourceData is left as it
     * was. After a detached or hash verification, getSourceData() may therefore return data from
     * an earlier call, or null.
     */
    private final void GetDataFrom(PKCS7SignedData pkcs7SignedData, boolean readSourceFlag) throws PKIException {

        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::>>>>>>Running");
        }

        // Each assignment overwrites the previous value, even with null if the structure reports
        // none. These three fields therefore always come from the same structure.
        signCert = pkcs7SignedData.getSignerX509Cert();
        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::::::::signCert=" + SADKDebugger.dump(signCert));
        }

        digestAlgorithm = pkcs7SignedData.getDigestAlgorithm();
        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::::::::digestAlgorithm="
                    + SADKDebugger.dump(digestAlgorithm));
        }

        signature = pkcs7SignedData.getSignature();
        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::::::::signature="
                    + SADKDebugger.dump(signature));
        }

        // true only in the call from p7VerifyMessageAttach, whose structure carries the content.
        if (readSourceFlag) {
            sourceData = pkcs7SignedData.getSourceData();
            if (logger.isDebugEnabled()) {
                logger.debug("GetDataFrom::::::::sourceData="
                        + SADKDebugger.dump(sourceData));
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::<<<<<<Finished");
        }
    }

    /**
     * Performs the same field copy as the other overload, but for the file-based structure, and
     * takes the source data from the extracted file on disk instead. No exception leaves the file
     * step: read errors are swallowed and sourceData stays unchanged.
     */
    private final void GetDataFrom(PKCS7SignedFile pkcs7SignedFile, String outSourceFilePath) {

        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::>>>>>>Running");
        }

        // Called only after verifyP7SignedFile has run on this object, so the values come from the
        // file it just processed.
        signCert = pkcs7SignedFile.getSignerX509Cert();
        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::::::::signCert=" + SADKDebugger.dump(signCert));
        }

        digestAlgorithm = pkcs7SignedFile.getDigestAlgorithm();
        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::::::::digestAlgorithm="
                    + SADKDebugger.dump(digestAlgorithm));
        }

        signature = pkcs7SignedFile.getSignature();
        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::::::::signature="
                    + SADKDebugger.dump(signature));
        }

        // 获取原文。
        try {
            // A null path, a missing path or a directory skips loading, leaving sourceData with
            // its earlier value.
            if (outSourceFilePath != null) {
                File sourceFilePath = new File(outSourceFilePath);
                if (sourceFilePath.exists() && sourceFilePath.isFile()) {
                    // Files of sourceFileLoadLimitedLength bytes or more are not loaded, which
                    // keeps large extracted files out of memory. For example, a 9216-byte file is
                    // read and a 20480-byte one is skipped.
                    long fileLength = sourceFilePath.length();
                    // 判断源文件长度。
                    if (fileLength < sourceFileLoadLimitedLength) {
                        // The file is read by absolute path. Any IOException or runtime failure
                        // here is caught below without logging.
                        sourceData = FileHelper.read(sourceFilePath.getAbsolutePath());
                        if (logger.isDebugEnabled()) {
                            logger.debug("GetDataFrom::::::::sourceData="
                                    + SADKDebugger.dump(sourceData));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 获取出错不处理。
        }

        if (logger.isDebugEnabled()) {
            logger.debug("GetDataFrom::<<<<<<Finished");
        }
    }

    /**
     * Applies the constructor's output choice to a finished signature or PKCS#7 encoding. It is
     * the single place in this class where sign results are Base64-encoded.
     */
    final byte[] outputSignResult(byte[] binarySignValue) {
        if (logger.isDebugEnabled()) {
            logger.debug("outputSignResult::>>>>>>Running: binarySignValue="
                    + SADKDebugger.dump(binarySignValue));
        }
        byte[] signValueResult = null;
        if (outputBase64SignResult) {
            // The Base64 encoding comes back as bytes, not a String. For example, a 72-byte DER
            // SM2 signature becomes 96 bytes of text.
            signValueResult = Base64.encode(binarySignValue);
            if (logger.isDebugEnabled()) {
                logger.debug("outputSignResult::<<<<<<Finished: base64SignValue="
                        + SADKDebugger.dumpBase64(signValueResult));
            }
        } else {
            // Binary mode returns the same array the caller passed, without copying it.
            signValueResult = binarySignValue;
            if (logger.isDebugEnabled()) {
                logger.debug("outputSignResult::<<<<<<Finished: binarySignValue="
                        + SADKDebugger.dump(signValueResult));
            }
        }
        return signValueResult;
    }
}
