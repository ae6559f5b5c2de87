/*
 * Signs data and files into PKCS#7 structures, verifies them, and builds and opens CMS digital
 * envelopes, with one crypto session shared by every operation. The constructor initializes a
 * software algorithm library and opens that session. initCertAppContext then loads an RSA key
 * pair, an SM2 key pair or both into two fields, which signing and envelope decoding read. Each
 * signing entry point turns an algorithm name into a Mechanism, picks the key pair for it, signs
 * with the session and packages the result with the signer certificate. Verification loads Base64
 * PKCS#7 data and checks the signature only, not the certificate chain. Decoding an envelope finds
 * this holder's recipient entry, unwraps the symmetric key with the matching private key and
 * decrypts the content.
 */
package cfca.sadk.cgb.toolkit;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7SignedData;
import cfca.sadk.algorithm.common.PKCS7SignedFile;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.SymmetricHelper;
import cfca.sadk.algorithm.util.SymmetricParams;
import cfca.sadk.envelope.EnvelopeEncryptHelper;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.org.bouncycastle.cms.CMSException;
import cfca.sadk.system.CompatibleAlgorithm;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.util.Base64;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * 接口封装<br>
 * 本类面向多应用,提供基本的签名验签与信封加解密功能 <br>
 *
 * 所有签名信息,返回Base64格式,所有原文信息,默认原文编码为UTF-16LE <br>
 *
 * 不指定签名算法时使用SHA1WithRSA <br>
 *
 * 制作信封时，信封算法须与证书类型匹配：SM2证书使用SM4,RSA证书使用DESede或RC4 <br>
 */
public final class Castle {

    // 单次验签文件大小,超过则通过流进行验签
    public static final int SIGN_FILE_SIZE = CompatibleConfig.FILEANDBUFFER_SIGNED_FILE_MAXSIZE;

    /**
     * Package-visible and static. Within this class it only reports a failure to close the source
     * stream in verifyDetachedSignedFile.
     */
    static final Logger logger = LoggerFactory.getLogger(Castle.class);
    /**
     * Charset for every string-to-byte conversion in signing, detached verification, enveloping
     * and decoding, except verifyDetachedSignedDataAU. For example, "ab" becomes the four bytes 61
     * 00 62 00, and a signer that used another charset will not verify.
     */
    private static final String encoding = "UTF-16LE";

    /**
     * Stays null until initCertAppContext gets a non-null PFX path. It serves every signing
     * mechanism except SM2WithSM3 and every envelope whose cipher name lacks "SM4".
     */
    private SignerAlgorithmParameters rsaParams = null;
    /**
     * Stays null until initCertAppContext gets a non-null SM2 path. It serves SM2WithSM3 signing
     * and SM4 envelopes.
     */
    private SignerAlgorithmParameters sm2Params = null;
    /**
     * Opened once in the constructor and never replaced. Every sign, verify, envelope and decrypt
     * call runs through it, and decodeEnvelope also checks its concrete type.
     */
    private Session session = null;

    public Castle() throws PKIException {
        // Delegates to the named constructor, so the default is the JSOFT_LIB library.
        this("JSOFT_LIB");
    }

    /**
     * 设备枚举类型：软算法模式 <br>
     * 两种算法库：JSOFT_LIB（cfca.sadk.lib.crypto.JCrypto.JSOFT_LIB）/JNISOFT_LIB（cfca.sadk.lib.crypto.JCrypto.JNISOFT_LIB）
     *
     * @param deviceName  JNISOFT_LIB 时使用JNISOFT_LIB，其它值均使用JSOFT_LIB
     * @throws PKIException
     */
    public Castle(String deviceName) throws PKIException {
        // Only the exact string "JNISOFT_LIB" selects the native library. Null, other spellings or
        // different case all fall back to JSOFT_LIB, and calling equals on the literal keeps null
        // from throwing.
        String _deviceName = "JSOFT_LIB";
        if("JNISOFT_LIB".equals(deviceName)){
            _deviceName = "JNISOFT_LIB";
        }

        // The library has to be initialized under the device name before a session can be opened
        // with that same name.
        JCrypto.getInstance().initialize(_deviceName, null);
        session = JCrypto.getInstance().openSession(_deviceName);
    }

    /**
     * 设置sadk的兼容性配置：SM2签名是否不包含Z值 <br>
     *
     * @param compatibleSM2WithoutZ
     *            compatibleSM2WithoutZ
     */
    public final static void setCompatibleSM2WithoutZ(boolean compatibleSM2WithoutZ) {
        // The setter is static, so the choice is not tied to this Castle instance and applies
        // wherever CompatibleAlgorithm is consulted.
        CompatibleAlgorithm.setCompatibleSM2WithoutZ(compatibleSM2WithoutZ);
    }

    /**
     * 初始化用于签名和解密的证书 <br>
     * <p>
     * 解密包括国标与国际算法的解密,路径为null时跳过对应证书 <br>
     *
     * @param pfxFilePath
     *            RSA证书路径 <br>
     * @param pfxFilePassword
     *            RSA证书密码
     * @param sm2FilePath
     *            sm2FilePath <br>
     * @param sm2FilePassword
     *            sm2FilePassword
     * @throws PKIException
     */
    public void initCertAppContext(String pfxFilePath, String pfxFilePassword, String sm2FilePath, String sm2FilePassword) throws PKIException {

        // A null path leaves the field untouched, so calling this again with null keeps a key pair
        // loaded earlier rather than clearing it.
        if(pfxFilePath != null) {
            // The one password unlocks both the private key and the certificate read from the same
            // PFX file.
            PrivateKey privateKey = KeyUtil.getPrivateKeyFromPFX(pfxFilePath, pfxFilePassword);
            X509Cert cert = CertUtil.getCertFromPFX(pfxFilePath, pfxFilePassword);
            rsaParams = new SignerAlgorithmParameters(cert, privateKey);
        }

        if(sm2FilePath != null) {
            PrivateKey privateKey = KeyUtil.getPrivateKeyFromSM2(sm2FilePath, sm2FilePassword);
            // The certificate is read from the SM2 file without the password, which only the
            // private key needs.
            X509Cert cert = CertUtil.getCertFromSM2(sm2FilePath);
            sm2Params = new SignerAlgorithmParameters(cert, privateKey);
        }
    }

    /**
     * 通用签名方法(带原文)，使用SHA1WithRSA算法 <br>
     *
     * @param srcMessage
     *            需要签名的原文,编码格式为UTF-16LE <br>
     * @return
     *            带原文签名信息(Base64) <br>
     * @throws PKIException
     *            SIGN signAlg不支持或未初始化签名证书 <br>
     *            SIGN_DES 签名过程中出错<br>
     *            SIGN 创建B64签名时出错<br>
     */
    public String signData(String srcMessage) throws PKIException {
        // The fixed SHA1WithRSA mechanism means this overload fails with SIGN unless an RSA key
        // pair has been loaded.
        return signedMessage(true, Mechanisms.M_SHA1_RSA, srcMessage);
    }

    /**
     * 通用签名方法(带原文) <br>
     *
     * @param signAlg
     *            使用签名算法,请参照AlgorithmConstants.ALGO_ID_MAC_*
     *            如:AlgorithmConstants.ALGO_ID_MAC_MD5_RSA<br>
     * @param srcMessage
     *            需要签名的原文,编码格式为UTF-16LE <br>
     * @return
     *            带原文签名信息(Base64) <br>
     * @throws PKIException
     *            SIGN signAlg不支持或未初始化签名证书 <br>
     *            SIGN_DES 签名过程中出错<br>
     *            SIGN 创建B64签名时出错<br>
     */
    public String signData(String signAlg, String srcMessage) throws PKIException {
        // If the name lookup yields null, signedMessage rejects it with IllegalArgumentException,
        // not with a PKIException.
        return signedMessage(true, mechanismFrom(signAlg), srcMessage);
    }

    private Mechanism mechanismFrom(String signAlg) {
        return Mechanisms.signMechanismFrom(signAlg);
    }

    /**
     * 通用签名方法(不带原文)，使用SHA1WithRSA算法 <br>
     *
     * @param srcMessage
     *            需要签名的原文,编码格式为UTF-16LE <br>
     * @return
     *            不带原文签名信息(Base64) <br>
     * @throws PKIException
     *            SIGN signAlg不支持或未初始化签名证书 <br>
     *            SIGN_DES 签名过程中出错<br>
     *            SIGN 创建B64签名时出错<br>
     */
    public String signDataDetached(String srcMessage) throws PKIException {
        return signedMessage(false, Mechanisms.M_SHA1_RSA, srcMessage);
    }

    /**
     * 通用签名方法(不带原文) <br>
     *
     * @param signAlg
     *            使用签名算法,请参照AlgorithmConstants.ALGO_ID_MAC_*
     *            如:AlgorithmConstants.ALGO_ID_MAC_MD5_RSA<br>
     * @param srcMessage
     *            需要签名的原文,编码格式为UTF-16LE<br>
     * @return
     *            不带原文签名信息(Base64) <br>
     * @throws PKIException
     *            SIGN signAlg不支持或未初始化签名证书 <br>
     *            SIGN_DES 签名过程中出错<br>
     *            SIGN 创建B64签名时出错<br>
     */
    public String signDataDetached(String signAlg, String srcMessage) throws PKIException{
        return signedMessage(false, mechanismFrom(signAlg), srcMessage);
    }

    /**
     * Checks its arguments, picks the key pair, encodes the text as UTF-16LE, signs the raw bytes
     * through the session, then wraps the signature and the single signer certificate into PKCS#7.
     * The attached flag decides whether the content is embedded. Signing errors carry SIGN_DES and
     * packaging errors carry SIGN, so callers can tell the two stages apart.
     */
    private final String signedMessage(boolean attached, Mechanism mechanism, String srcMessage) throws PKIException {

        if(mechanism == null) {
            throw new IllegalArgumentException("null not allowed for signAlg");
        }

        if(srcMessage == null) {
            throw new IllegalArgumentException("null not allowed for srcMessage");
        }

        // Fails before any encoding or signing if the mechanism is invalid or its key pair was
        // never loaded.
        SignerAlgorithmParameters params = buildAndCheckSignerAlgorithmParameters(mechanism);
        PKCS7SignedData p7 = new PKCS7SignedData(session);

        byte[] sourceData = null;
        byte[] signture = null;

        try {
            // The signature covers these exact bytes. For "Hi" that is 48 00 69 00, and a verifier
            // must reproduce the same four bytes.
            sourceData = srcMessage.getBytes(encoding);
            signture = session.sign(mechanism, params.privateKey, sourceData);
        } catch (PKIException e) {
            throw new PKIException(PKIException.SIGN_DES, "Failure on signedMessage", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.SIGN_DES, "Failure on signedMessage", e);
        }

        // In detached mode the content is dropped only from the package. The signature was already
        // computed over the full bytes, so a verifier must supply them again.
        sourceData = attached ? sourceData : null;

        try {
            // The Base64 output is ASCII, so turning it into a String with the default charset
            // keeps the text unchanged.
            return new String(Base64.encode(p7.packageSignedData(attached, null, sourceData, signture, mechanism, params.certs)));
        } catch (PKIException e) {
            throw new PKIException(PKIException.SIGN, "Failure on packageSignedData", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.SIGN, "Failure on packageSignedData", e);
        }
    }

    /**
     * 通用文件签名方法(带原文)，使用SHA1WithRSA算法 <br>
     *
     * @param srcFilePath
     *            需要签名的原文文件全路径 <br>
     * @return 带原文签名(p7s)文件的路径<br>
     * @throws PKIException
     *            SIGN signAlg不支持或未初始化签名证书 <br>
     *            SIGN_DES 签名过程中出错<br>
     *            SIGN 创建签名文件时出错<br>
     */
    public String signFile(String srcFilePath) throws PKIException {
        return signedFile(true, Mechanisms.M_SHA1_RSA, srcFilePath);
    }

    /**
     * 通用文件签名方法(带原文) <br>
     *
     * @param signAlg
     *            使用签名算法,请参照AlgorithmConstants.ALGO_ID_MAC_*
     *            如:AlgorithmConstants.ALGO_ID_MAC_MD5_RSA<br>
     * @param srcFilePath
     *            需要签名的原文文件全路径<br>
     * @return
     *            带原文签名(p7s)文件的路径 <br>
     * @throws PKIException
     *            SIGN signAlg不支持或未初始化签名证书 <br>
     *            SIGN_DES 签名过程中出错<br>
     *            SIGN 创建签名文件时出错<br>
     */
    public String signFile(String signAlg, String srcFilePath) throws PKIException{
        return signedFile(true, mechanismFrom(signAlg), srcFilePath);
    }

    /**
     * 通用文件签名方法(不带原文)，使用SHA1WithRSA算法 <br>
     *
     * @param srcFilePath
     *            需要签名的原文文件全路径<br>
     * @return
     *            不带原文签名信息(Base64) <br>
     * @throws PKIException
     *            SIGN signAlg不支持或未初始化签名证书 <br>
     *            SIGN_DES 签名过程中出错<br>
     *            SIGN 创建B64签名时出错<br>
     */
    public String signFileDetached(String srcFilePath) throws PKIException{
        return signedFile(false, Mechanisms.M_SHA1_RSA, srcFilePath);
    }

    /**
     * 通用文件签名方法(不带原文) <br>
     *
     * @param signAlg
     *            使用签名算法,请参照AlgorithmConstants.ALGO_ID_MAC_*
     *            如:AlgorithmConstants.ALGO_ID_MAC_MD5_RSA<br>
     * @param srcFilePath
     *            需要签名的原文文件全路径<br>
     * @return
     *            不带原文签名信息(Base64) <br>
     * @throws PKIException
     *            SIGN signAlg不支持或未初始化签名证书 <br>
     *            SIGN_DES 签名过程中出错<br>
     *            SIGN 创建B64签名时出错<br>
     */
    public String signFileDetached(String signAlg,String srcFilePath) throws PKIException{
        return signedFile(false, mechanismFrom(signAlg), srcFilePath);
    }

    /**
     * Streams the file into session.sign, so signing does not need the whole file as a byte array.
     * Attached mode writes a PKCS#7 file beside the source and returns its path. Detached mode
     * returns Base64 text like signDataDetached. The argument checks and the error codes follow
     * signedMessage.
     */
    private final String signedFile(boolean attached, Mechanism mechanism, String srcFilePath) throws PKIException {

        if(mechanism == null) {
            throw new IllegalArgumentException("null not allowed for signAlg");
        }

        if(srcFilePath == null) {
            throw new IllegalArgumentException("null not allowed for srcFilePath");
        }

        SignerAlgorithmParameters params = buildAndCheckSignerAlgorithmParameters(mechanism);
        FileInputStream fis = null;
        byte[] signture = null;

        try {
            // The finally block closes the stream whether signing succeeds or throws. A failure to
            // close is ignored so it cannot mask the signing result.
            fis = new FileInputStream(srcFilePath);
            signture = session.sign(mechanism, params.privateKey, fis);
        } catch (PKIException e) {
            throw new PKIException(PKIException.SIGN_DES, "Failure on signedFile", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.SIGN_DES, "Failure on signedFile", e);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }

        if(attached) {

            PKCS7SignedFile p7 = new PKCS7SignedFile(session);
            // The output path is the source path plus a suffix: "/data/a.pdf" becomes
            // "/data/a.pdf.p7s".
            String p7sFile = srcFilePath + ".p7s";

            try {
                // The source file is read again here so its content can be embedded. The signature
                // passed in was computed in the earlier streaming pass.
                p7.packageSignedFile(srcFilePath, p7sFile, signture, mechanism, params.certs);
            } catch (PKIException e) {
                throw new PKIException(PKIException.SIGN, "Failure on packageSignedFile", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.SIGN, "Failure on packageSignedFile", e);
            }
            return p7sFile;
        } else {

            PKCS7SignedData p7 = new PKCS7SignedData(session);
            try {
                // With no content and attached set to false, the package holds only the signature
                // and the certificate.
                return new String(Base64.encode(p7.packageSignedData(false, null, null, signture, mechanism, params.certs)));
            } catch (PKIException e) {
                throw new PKIException(PKIException.SIGN, "Failure on packageSignedData", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.SIGN, "Failure on packageSignedData", e);
            }
        }
    }

    /**
     * 从消息签名信息中获取签名者证书信息 <br>
     *
     * @param signedMessage
     *            签名信息(Base64) <br>
     * @return
     *            签名证书(DER) <br>
     * @throws PKIException
     *            加载签名信息时出错<br>
     * @throws SecurityException
     *            签名信息中没有签名证书<br>
     * @throws IllegalArgumentException
     */
    public byte[] getCertificate(String signedMessage) throws PKIException {

        if(signedMessage == null) {
            throw new IllegalArgumentException("null not allowed for signedMessage");
        }

        // Unlike the verify methods, load failures here reach the caller as thrown by loadBase64,
        // without being rewrapped.
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        p7.loadBase64(signedMessage.getBytes());
        X509Cert cert = p7.getSignerX509Cert();
        if(cert == null) {
            // SecurityException is unchecked, so callers that catch only PKIException will not see
            // it.
            throw new SecurityException("signed certificate not found");
        }
        return cert.getEncoding();
    }

    /**
     * 验证带原文签名并取得原文(RSA/SM2)<br>
     *
     * 验签并获取原文请先调用getCertificate()以获取证书信息，再自己验证证书合法性 <br>
     *
     * 本方法不作证书信任链校验，使用请注意 <br>
     *
     * @param signedMessage
     *            待验签的签名信息(带原文)<br>
     * @return
     *            验签成功时返回原文(按UTF-16LE解码)，失败返回null <br>
     * @throws IllegalArgumentException <br>
     * @throws PKIException
     *             VERIFY_SIGN 加载签名信息或解码原文出错<br>
     *             VERIFY_SIGN_DES 验证签名时出错<br>
     */
    public String verifySignedData(String signedMessage) throws PKIException {
        // Passing null selects the attached branch of verifySignedMessage, which returns the
        // embedded text, or null when the signature fails.
        return verifySignedMessage(signedMessage, null);
    }

    /**
     * 使用原文验证分离式签名信息(RSA/SM2)<br>
     *
     * 验签前请先调用getCertificate()以获取证书信息，再自己验证证书合法性 <br>
     *
     * 本方法不作证书信任链校验，使用请注意 <br>
     *
     * @param signedMessage
     *            待验签的签名信息 <br>
     * @param srcMessage
     *            待验签的原文(原编码格式为UTF-16LE) <br>
     * @return
     *            验签结果(true/false)<br>
     * @throws IllegalArgumentException
     * @throws PKIException
     *             VERIFY_SIGN 加载签名信息或编码原文出错<br>
     *             VERIFY_SIGN_DES 验证签名时出错<br>
     */
    public boolean verifyDetachedSignedData(String signedMessage, String srcMessage) throws PKIException {

        // This null check runs before the one on signedMessage, so a null source text is reported
        // first.
        if(srcMessage == null) {
            throw new IllegalArgumentException("null not allowed for srcMessage");
        }

        byte[] message;

        try {
            // The bytes must match what was signed. "A" is 41 00 in UTF-16LE but 41 in UTF-8, so a
            // UTF-8 signer must use verifyDetachedSignedDataAU.
            message = srcMessage.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on encoding sourceData", e);
        }

        // Any non-null result from verifySignedMessage means success, and null means the signature
        // did not match.
        return verifySignedMessage(signedMessage, message) != null;
    }

    /**
     * 使用UTF-8编码原文，验证分离式签名信息(RSA/SM2)<br>
     *
     * 验签前请先调用getCertificate()以获取证书信息，再自己验证证书合法性 <br>
     *
     * 本方法不作证书信任链校验，使用请注意 <br>
     *
     * @param signedMessage
     *            待验签的签名信息 <br>
     * @param srcMessage
     *            待验签的原文(原编码格式为UTF-8) <br>
     * @return
     *            验签结果(true/false)<br>
     * @throws IllegalArgumentException
     * @throws PKIException
     *             VERIFY_SIGN 加载签名信息或编码原文出错<br>
     *             VERIFY_SIGN_DES 验证签名时出错<br>
     */
    public boolean verifyDetachedSignedDataAU(String signedMessage, String srcMessage) throws PKIException {

        if(srcMessage == null) {
            throw new IllegalArgumentException("null not allowed for srcMessage");
        }

        byte[] message;

        try {
            // Apart from UTF-8 replacing UTF-16LE here, this behaves exactly like
            // verifyDetachedSignedData.
            message = srcMessage.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on encoding sourceData", e);
        }

        return verifySignedMessage(signedMessage, message) != null;
    }

    /**
     * Serves both modes. With message bytes it runs a detached check and returns the marker "Okay"
     * or null. With null it runs an attached check and returns the embedded content decoded as
     * UTF-16LE, or null. Load errors carry VERIFY_SIGN and verification errors carry
     * VERIFY_SIGN_DES.
     */
    private final String verifySignedMessage(String signedMessage, byte[] message) throws PKIException {

        if(signedMessage == null) {
            throw new IllegalArgumentException("null not allowed for signedMessage");
        }

        PKCS7SignedData p7 = new PKCS7SignedData(session);

        // The Base64 text is converted to bytes with the platform default charset before loading.
        byte[] signData = signedMessage.getBytes();

        try {
            p7.loadBase64(signData);
        } catch (PKIException e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
        }

        boolean verifyResult = false;

        // The presence of message bytes, not a flag, is what chooses between the detached and the
        // attached checks.
        if(message != null) {

            try {
                verifyResult = p7.verifyP7SignedData(message);
            } catch (PKIException e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedData", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedData", e);
            }

            if(verifyResult) {
                // The sentinel only has to be non-null. Callers compare it with null and never
                // read its text.
                return "Okay";
            }
        } else {

            try {
                verifyResult = p7.verifyP7SignedDataAttach();
            } catch (PKIException e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedDataAttach", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedDataAttach", e);
            }

            if(verifyResult) {
                try {
                    // Embedded bytes 48 00 69 00 decode to "Hi". Content signed in another charset
                    // decodes to different text without raising an error.
                    return new String(p7.getSourceData(), encoding);
                } catch (UnsupportedEncodingException e) {
                    throw new PKIException(PKIException.VERIFY_SIGN, "Failure on encoding sourceData", e);
                }
            }
        }

        return null;
    }

    /**
     * 带原文签名文件,直接验签 <br>
     *
     * 验签前请先调用getCertificate()以获取证书信息，再自己验证证书合法性 <br>
     *
     * 本方法不作证书信任链校验，使用请注意 <br>
     *
     * @param signedFilePath
     *            带原文签名文件路径 <br>
     * @param srcFilePath
     *            原文输出文件路径 <br>
     * @return
     *            验签结果(true/false)<br>
     * @throws IllegalArgumentException
     * @throws SecurityException
     *             签名文件不存在<br>
     * @throws PKIException
     *             VERIFY_SIGN 带原文文件读取或原文写出时出错 <br>
     *             VERIFY_SIGN_DES 验证签名时出错<br>
     */
    public boolean verifySignedFile(String signedFilePath, String srcFilePath) throws PKIException {

        // Verifies an attached signature file and, on success, optionally writes the embedded
        // content to srcFilePath. Which checker runs depends on the file size.
        if(signedFilePath == null) {
            throw new IllegalArgumentException("null not allowed for signedFilePath");
        }

        File file = new File(signedFilePath);

        if(!file.exists()){
            // A missing file raises the unchecked SecurityException instead of a PKIException.
            throw new SecurityException("signedFilePath invalid");
        }

        // Files up to SIGN_FILE_SIZE bytes are read whole and parsed as Base64 PKCS#7. Larger ones
        // go to PKCS7SignedFile, which works on the path, so big files are never loaded into one
        // array here.
        if(file.length() <= SIGN_FILE_SIZE) {

            PKCS7SignedData p7 = new PKCS7SignedData(session);

            try {
                p7.loadBase64(FileHelper.read(signedFilePath));
            } catch (PKIException e) {
                throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
            }

            // The initial true is always overwritten by the attached check, or the method throws
            // before this value is returned.
            boolean verifyResult = true;

            try {
                verifyResult = p7.verifyP7SignedDataAttach();
            } catch (PKIException e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedDataAttach", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedDataAttach", e);
            }
            // Content is written only after a successful check and only when the path is
            // non-blank. A null or "  " path just verifies.
            if(verifyResult && srcFilePath != null && !"".equals(srcFilePath.trim())) {
                try {
                    FileHelper.writeBytesToFile(p7.getSourceData(), new FileOutputStream(srcFilePath));
                } catch (FileNotFoundException e) {
                    throw new PKIException(PKIException.VERIFY_SIGN, "Failure on write srcFilePath", e);
                } catch (Exception e) {
                    throw new PKIException(PKIException.VERIFY_SIGN, "Failure on write srcFilePath", e);
                }
            }
            return verifyResult;
        } else {

            boolean verifyResult = true;
            PKCS7SignedFile p7 = new PKCS7SignedFile(session);

            try {
                // Every failure in this branch, including read errors, is reported as
                // VERIFY_SIGN_DES. The small-file branch reports load and write errors as
                // VERIFY_SIGN.
                verifyResult = p7.verifyP7SignedFile(signedFilePath, srcFilePath);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedFile", e);
            }

            return verifyResult;
        }
    }

    /**
     * 使用原文文件验证分离式签名信息(RSA/SM2)<br>
     *
     * 验签前请先调用getCertificate()以获取证书信息，再自己验证证书合法性 <br>
     *
     * 本方法不作证书信任链校验，使用请注意 <br>
     *
     * @param signedResult
     *            待验签的签名信息(Base64) <br>
     * @param srcFilePath
     *            待验签的原文文件路径 <br>
     * @return
     *            验签结果(true/false)<br>
     * @throws IllegalArgumentException
     * @throws PKIException
     *             VERIFY_SIGN 加载签名信息出错<br>
     *             VERIFY_SIGN_DES 验证签名时出错<br>
     */
    public boolean verifyDetachedSignedFile(String signedResult, String srcFilePath) throws PKIException {

        // Both arguments are required, because this path has no attached mode to fall back on.
        if(signedResult == null) {
            throw new IllegalArgumentException("null not allowed for signedResult");
        }

        if(srcFilePath == null) {
            throw new IllegalArgumentException("null not allowed for srcFilePath");
        }

        PKCS7SignedData p7 = new PKCS7SignedData(session);
        FileInputStream fis;
        try {
            // Load errors are mapped to VERIFY_SIGN before the source file is opened, so a bad
            // signature string never opens the file.
            p7.loadBase64(signedResult.getBytes());
        } catch (PKIException e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
        }

        fis = null;

        try {
            fis = new FileInputStream(srcFilePath);
            // The source file is streamed into the detached check, so it is never held whole in
            // memory.
            return p7.verifyP7SignedData(fis);
        } catch (PKIException e) {
            throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedData", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedData", e);
        } finally {
            // A close failure is only logged. The verification result, or the exception already in
            // flight, still reaches the caller.
            if(fis != null) {

                try {
                    fis.close();
                } catch (Exception e) {
                    if(logger.isErrorEnabled()) {
                        logger.error("verifyDetachedSignedFile closeFile failure", e);
                    }
                }
            }
        }
    }

    /**
     * 创建数字信封 <br>
     *
     * 信封算法须与加密证书类型匹配：SM2证书可用SM4/CBC/PKCS7Padding或SM4/ECB/PKCS7Padding, <br>
     * RSA证书可用DESede/CBC/PKCS7Padding、DESede/ECB/PKCS7Padding或RC4 <br>
     *
     * 填写参考AlgorithmConstants.DES_CBC_PKCS7PADDING<br>
     *
     * @param srcMessage
     *            待加密原文，编码格式为UTF-16LE <br>
     * @param encryptAlg
     *            信封算法<br>
     * @param certBytes
     *            加密证书 <br>
     * @return
     *            数字信封 <br>
     * @throws PKIException
     *            ENCRYPT 加密证书非法<br>
     *            不支持的信封算法<br>
     *            ENCRYPT_DES 信封加密出错<br>
     * @throws IllegalArgumentException
     */
    public String generateEnvelope(String srcMessage, String encryptAlg, byte[]
            certBytes) throws PKIException {

        // Checks the arguments, parses the recipient certificate, confirms the cipher suits the
        // certificate type, then encrypts the UTF-16LE bytes for that single recipient.
        if(srcMessage == null) {
            throw new IllegalArgumentException("null not allowed for srcMessage");
        }

        if(encryptAlg == null) {
            throw new IllegalArgumentException("null not allowed for encryptAlg");
        }

        if(certBytes == null) {
            throw new IllegalArgumentException("null not allowed for certBytes");
        }
        X509Cert encryptCert = null;
        X509Cert[] receiverCerts = null;
        boolean sm2Type = false;
        try {
            // Any parse error, whatever its type, becomes an ENCRYPT PKIException stating that the
            // certificate is invalid.
            encryptCert = new X509Cert(certBytes);
            receiverCerts = new X509Cert[]{encryptCert};
            sm2Type = encryptCert.isSM2Cert();
        } catch (Exception e) {
            throw new PKIException(PKIException.ENCRYPT, "invalid encrypt certificate", e);
        }

        // The cipher must match the certificate. An SM2 certificate accepts only the two SM4
        // names, and any other certificate accepts only the two DESede names or "RC4".
        // "SM4/CBC/PKCS7Padding" with an RSA certificate therefore fails with NOT_SUP_DES.
        if(sm2Type) {

            if(!"SM4/CBC/PKCS7Padding".equals(encryptAlg) && !"SM4/ECB/PKCS7Padding".equals(encryptAlg)) {
                throw new PKIException(PKIException.NOT_SUP_DES + ",SM2 cert:" + encryptAlg);
            }
        } else {
            if(!"DESede/CBC/PKCS7Padding".equals(encryptAlg) && !"DESede/ECB/PKCS7Padding".equals(encryptAlg) && !"RC4".equals(encryptAlg)) {
                throw new PKIException(PKIException.NOT_SUP_DES + ",RSA cert:" + encryptAlg);
            }
        }

        try {
            int policy = 0;
            EnvelopeEncryptHelper envelopeUtil = new EnvelopeEncryptHelper(sm2Type);
            // decodeEnvelope Base64-decodes its input, so a round trip between the two methods
            // relies on this string being the Base64 text of the envelope.
            return new String(envelopeUtil.envelopeMessage(srcMessage.getBytes(encoding), encryptAlg, receiverCerts, session, policy));
        } catch (UnsupportedEncodingException e) {
            throw new PKIException(PKIException.ENCRYPT_DES, "failure on envelopeMessage", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.ENCRYPT_DES, "failure on envelopeMessage", e);
        }
    }

    /**
     * 解码信封信息，SM4信封使用SM2私钥，其它使用RSA私钥 <br>
     *
     * 根据SUBJECT_KEY_IDENTIFIER或颁发者与序列号匹配接收者 <br>
     *
     * @param envelopedMessage
     *            信封信息
     * @return
     *            解码数据原文，编码格式为UTF-16LE <br>
     * @throws PKIException
     *             DECRYPT 加载数字信封失败<br>
     *             未初始化解密证书/密钥、没有对应接收者或解密出错<br>
     * @throws IllegalArgumentException
     */
    public String decodeEnvelope(String envelopedMessage) throws PKIException {

        // Parses the Base64 CMS envelope, derives the cipher from its algorithm identifier,
        // unwraps the content key with this holder's private key and decrypts. The result is
        // decoded as UTF-16LE.
        if(envelopedMessage == null) {
            throw new IllegalArgumentException("null not allowed for envelopedMessage");
        }

        CMSEnvelopedData cmsEnData;
        try {
            // Only a CMSException is mapped to DECRYPT here. Other exceptions from Base64 decoding
            // reach the caller unwrapped.
            cmsEnData = new CMSEnvelopedData(Base64.decode(envelopedMessage));
        } catch (CMSException e) {
            throw new PKIException(PKIException.DECRYPT, "load EnvelopedData failure", e);
        }

        try {

            ContentInfo info = cmsEnData.toASN1Structure();
            EnvelopedData enData = EnvelopedData.getInstance(info.getContent());
            ASN1Set receivers = enData.getRecipientInfos();
            EncryptedContentInfo data = enData.getEncryptedContentInfo();
            ASN1OctetString os = data.getEncryptedContent();
            AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();
            // Needs the IV from the algorithm parameters for CBC ciphers, so it must run before
            // decryption.
            Mechanism mechanism = buildMechanism(symmetricAlgId);

            // A mechanism name containing "SM4" selects the SM2 key pair. DESede and RC4 select
            // the RSA key pair.
            boolean isSM2Type = mechanism.getMechanismType().indexOf("SM4") >= 0;
            byte[] symmetricKey = decodedSymmetricKey(isSM2Type, receivers);
            // Tells SymmetricHelper which implementation to use, matching the library chosen in
            // the constructor.
            boolean jniFlag = session instanceof JNISoftLib;
            byte[] encryptedData = os.getOctets();

            byte[] decryptedData = SymmetricHelper.dataDecrypt(jniFlag, mechanism, symmetricKey, encryptedData);

            return new String(decryptedData, encoding);
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure after parsing is rewrapped under this one code, including a missing
            // key pair or recipient from decodedSymmetricKey. The specific reason survives only as
            // the cause.
            throw new PKIException("850935", "解析消息数字信封失败", e);
        }
    }

    /**
     * Finds the recipient entry for the loaded certificate and decrypts its wrapped content key
     * with the matching private key. It fails if that key pair was never loaded or if no entry
     * matches.
     */
    private final byte[] decodedSymmetricKey(boolean isSM2Type, ASN1Set receivers) throws PKIException {

        SignerAlgorithmParameters params = isSM2Type ? sm2Params : rsaParams;

        if(params == null) {
            throw new PKIException("recipient' certificate/privatekey not  initial");
        }

        X500Name recipientIssuer = params.cert.getIssuerX500Name();
        BigInteger recipientSN = params.cert.getSerialNumber();
        SubjectKeyIdentifier subjectKeyIdentifier = params.cert.getSubjectKeyIdentifier();
        // A certificate without the subject key identifier extension gives null here. Matching
        // then depends on issuer and serial number alone.
        byte[] subjectPubKeyID = subjectKeyIdentifier == null ? null : subjectKeyIdentifier.getKeyIdentifier();

        if(receivers == null) {
            throw new PKIException("the receiver is null!!!");
        }

        ASN1OctetString encryptKey = null;
        int len = receivers.size();
        // The loop stops at the first key-transport entry that matches. Entries of other recipient
        // types are skipped, so an envelope holding only those fails with "can not find the
        // receiver".
        for(int i = 0; i < len; i++) {

            RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
            if(recip.getInfo() instanceof KeyTransRecipientInfo) {

                KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
                if(hasRecipient(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {

                    encryptKey = inf.getEncryptedKey();
                    break;
                }
            }
        }

        if(encryptKey == null) {
            throw new PKIException("can not find the receiver!!!");
        }

        // The content key is unwrapped with SM2 for SM4 envelopes and with RSA PKCS#1 v1.5
        // otherwise, always under the key pair chosen above.
        Mechanism contentEncryptionAlg = isSM2Type ? new Mechanism("SM2") : new Mechanism("RSA/ECB/PKCS1PADDING");
        return session.decrypt(contentEncryptionAlg, params.privateKey, encryptKey.getOctets());
    }

    /**
     * Matches either identifier form a recipient entry can carry: a subject key identifier,
     * compared as an octet string, or an issuer and serial number pair. When subjectPubKeyID is
     * null, the first comparison is against null and is therefore false.
     */
    private static boolean hasRecipient(KeyTransRecipientInfo inf, byte[] subjectPubKeyID, X500Name recipientIssuer, BigInteger recipientSN) {

        RecipientIdentifier id = inf.getRecipientIdentifier();
        DEROctetString oct = subjectPubKeyID == null ? null : new DEROctetString(subjectPubKeyID);
        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(recipientIssuer, recipientSN);

        return id.getId().toASN1Primitive().equals(oct)
                || id.getId().toASN1Primitive().equals(issuerAndSerialNumber.toASN1Primitive());
    }

    /**
     * Maps the envelope's content-encryption algorithm identifier to a Mechanism. Only the two
     * DESede and two SM4 padding modes and RC4 are accepted, and the CBC ones carry their IV.
     */
    private final Mechanism buildMechanism(AlgorithmIdentifier symmetricAlgId) throws PKIException {

        if(symmetricAlgId != null && symmetricAlgId.getAlgorithm() != null) {

            // A null name means the algorithm identifier is not known to SymmetricParams, which is
            // reported as an unsupported algorithm.
            String encryptionAlgorithm = SymmetricParams.getSymmetricAlgorithmName(symmetricAlgId.getAlgorithm());

            if(encryptionAlgorithm == null) {
                throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "invalid AlgorithmIdentifier: " + symmetricAlgId.getAlgorithm());
            }

            Mechanism mechanism = null;

            if(encryptionAlgorithm.indexOf("CBC") != -1) {

                // CBC requires the parameters to be an octet string holding the IV. Parameters of
                // any other ASN.1 type fail the cast, and decodeEnvelope rewraps that error.
                DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
                if(doct == null || doct.getOctets() == null) {
                    throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "missing cbc-param");
                }

                CBCParam cbcParam = new CBCParam(doct.getOctets());
                // A CBC name other than these two leaves mechanism null, which is rejected below.
                if(encryptionAlgorithm.equals("DESede/CBC/PKCS7Padding")) {
                    mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
                } else if(encryptionAlgorithm.equals("SM4/CBC/PKCS7Padding")) {
                    mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
                }
            } else if(encryptionAlgorithm.indexOf("ECB") != -1) {

                if(encryptionAlgorithm.equals("DESede/ECB/PKCS7Padding")) {
                    mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
                } else if(encryptionAlgorithm.equals("SM4/ECB/PKCS7Padding")) {
                    mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
                }
            } else if(encryptionAlgorithm.indexOf("RC4") != -1) {
                // RC4 is a stream cipher and needs no IV parameter.
                mechanism = new Mechanism("RC4");
            }

            if(mechanism == null) {
                throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES + "Algorithm" + " is:" + encryptionAlgorithm);
            }
            return mechanism;

        }

        // Reached only when the identifier or its algorithm is null.
        throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "invalid AlgorithmIdentifier");
    }

    /**
     * Rejects invalid mechanisms. It then returns the SM2 key pair for SM2WithSM3 and the RSA key
     * pair for every other mechanism, such as MD5WithRSA, and throws SIGN if the needed pair is
     * not loaded.
     */
    private final SignerAlgorithmParameters buildAndCheckSignerAlgorithmParameters(Mechanism signAlg) throws PKIException {

        if(!Mechanism.isValid(signAlg)) {
            throw new PKIException(PKIException.SIGN, PKIException.SIGN_DES + " " + PKIException.NOT_SUP_DES + " " + signAlg);
        }

        SignerAlgorithmParameters params = null;

        if(Mechanisms.isSM2WithSM3(signAlg)) {

            if(sm2Params == null) {
                throw new PKIException(PKIException.SIGN, "null not allowed for sm2Cert/sm2PriKey " + "when signAlg as " + signAlg);
            }

            params = sm2Params;
        } else {

            if(rsaParams == null) {
                throw new PKIException(PKIException.SIGN, "null not allowed for rsaCert/rsaPriKey " + "when signAlg as " + signAlg);
            }

            params = rsaParams;
        }

        return params;
    }

    /**
     * Holds one loaded key pair. cert supplies the issuer, serial number and key identifier used
     * to find the recipient entry, and certs is the one-element chain passed to PKCS#7 packaging.
     */
    final static class SignerAlgorithmParameters {

        final PrivateKey privateKey;
        final X509Cert[] certs;
        final X509Cert cert;

        SignerAlgorithmParameters(X509Cert cert, PrivateKey privateKey) {

            this.cert = cert;
            // Built once here, so each signing call reuses the same array instead of allocating a
            // new one.
            this.certs = new X509Cert[]{cert};
            this.privateKey = privateKey;
        }

    }
}
