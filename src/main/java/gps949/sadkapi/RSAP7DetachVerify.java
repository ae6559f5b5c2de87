package gps949.sadkapi;

import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertVerifier;

/**
 * 非国密体系下 p7 detach 验签
 */
public class RSAP7DetachVerify {

  /**
   * p7 detach 模式下验签
   *
   * @param source       原文
   * @param p7SignedData p7 base64 签名信息
   * @param issuerCert   签发者证书数据
   */
  // ERROR CODE
  // 1 signature error
  // 2 signture cert cannot verify by trust cert
  // 3 signture cert time expired
  public static int doit(
      String source,
      String p7SignedData,
      String issuerCert) throws Exception {
    //device的名称
    String deviceName = "JSOFT_LIB";
    //初始化JCrypto实例对象
    JCrypto.getInstance().initialize(deviceName, null);
    //打开session
    Session session = JCrypto.getInstance().openSession(deviceName);
    //待校验P7签名的原数据
    byte[] sourceData = source.getBytes("UTF8");
    //base64编码的P7签名数据
    byte[] base64P7SignedData = p7SignedData.getBytes();

    //new一个Signature对象，用于对BASE64编码的数字信封进行
    //解密、签名验证等各项功能
    Signature signKit = new Signature();
    //使用Signature的P7验证签名明文数据的接口，第一个参数为待验证的签名原文，第二个参数为P7签名数据（经base64编码）
    boolean result = signKit.p7VerifyMessageDetach(sourceData, base64P7SignedData, session);
    // The first failing check decides the code, so a bad signature returns 1 whatever the
    // certificate's state.
    if (result == false) {
      return 1;
    }

    //通过签名者证书提取器，获取签名者证书（对该数字信封进行签名的证书）
    X509Cert signX509Cert = signKit.getSignerX509CertFromP7SignData(base64P7SignedData);
    byte[] issuerCertData = issuerCert.getBytes();
    //检查用于签名的证书是否由给定的签发者证书签发
    boolean verifyX509CertSign = signX509Cert.verify(new X509Cert(issuerCertData).getPublicKey());
    // The signer certificate is read from the p7 itself, so only this check ties it to the given
    // issuer.
    if (!verifyX509CertSign) {
      return 2;
    }
    //检查证书的有效期
    boolean verifyX509CertDate = X509CertVerifier.verifyCertDate(signX509Cert);
    // Reached only when the issuer check passed, so an expired certificate from another issuer
    // returns 2.
    if (!verifyX509CertDate) {
      return 3;
    }
    // 0 only when all three checks passed.
    return 0;
  }
}
