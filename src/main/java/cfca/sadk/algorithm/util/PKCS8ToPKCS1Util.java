package cfca.sadk.algorithm.util;

import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/** The PKCS#1 DER encodings of RSA keys, as the native RSA calls take them. */
public final class PKCS8ToPKCS1Util {

    private PKCS8ToPKCS1Util() {
    }

    /** RSAPublicKey ::= SEQUENCE { modulus, publicExponent }. */
    public static byte[] RSAP8ToP1PubKey(RSAPublicKey key) throws IOException {
        // Built from the modulus and the exponent alone, so any JCA RSAPublicKey works, whatever
        // its own encoding is.
        return new cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey(key.getModulus(), key.getPublicExponent())
                .getEncoded(ASN1Encoding.DER);
    }

    /** The full PKCS#1 RSAPrivateKey held in the PKCS#8 encoding. */
    public static byte[] RSAP8ToP1PriKey(RSAPrivateKey key) throws IOException {
        // getEncoded() must give a PKCS#8 PrivateKeyInfo. The key it holds is the PKCS#1
        // RSAPrivateKey, CRT fields included.
        return PrivateKeyInfo.getInstance(key.getEncoded()).parsePrivateKey().toASN1Primitive()
                .getEncoded(ASN1Encoding.DER);
    }
}
