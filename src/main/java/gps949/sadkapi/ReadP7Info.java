package gps949.sadkapi;

import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * 读取 P7 多种模式下签名的证书信息
 *
 */
public class ReadP7Info {

  /**
   * 获取 证书序列号
   *
   * @param p7SignedData 含有证书的p7 base64 签名明文
   * @return 证书序列号
   */
  public static String getSN(String p7SignedData) throws Exception {
    //base64编码的P7签名数据
    byte[] base64P7SignedData = p7SignedData.getBytes();

    //new一个Signature对象，用于对BASE64编码的数字信封进行
    //解密、签名验证等各项功能
    Signature signKit = new Signature();
    //通过签名者证书提取器，获取签名者证书（对该数字信封进行签名的证书）
    X509Cert signX509Cert = signKit.getSignerX509CertFromP7SignData(base64P7SignedData);
    // The signer certificate is taken from the p7 without checking the signature, so this serial
    // is whatever the data claims.
    return signX509Cert.getStringSerialNumber();
  }
}
