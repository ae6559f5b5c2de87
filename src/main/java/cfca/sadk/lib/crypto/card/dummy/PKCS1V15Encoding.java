/*
 * Maps sign, verify, encrypt and decrypt onto PKCS1Encoding block types: type 1, padded with 0xFF,
 * for private-key signing, and type 2, padded with random nonzero bytes, for public-key
 * encryption.
 */
package cfca.sadk.lib.crypto.card.dummy;

import cfca.sadk.lib.crypto.jni.PKCS1Encoding;

/** PKCS#1 v1.5 padding for the raw RSA of DummyRSACard (see PKCS1Encoding). */
final class PKCS1V15Encoding {

    private PKCS1V15Encoding() {
    }

    /**
     * For example, a 51-byte SHA-256 DigestInfo with a 256-byte modulus gets 256 - 51 - 3 = 202
     * bytes of 0xFF.
     */
    static byte[] encodeForPrivatekeySign(byte[] digestInfo, int moduleLength) {
        return PKCS1Encoding.encode(digestInfo, moduleLength, 1);
    }

    static byte[] decodeForPublicKeyVerify(byte[] block, int moduleLength) {
        return PKCS1Encoding.decode(block, 1);
    }

    static byte[] encodeForPublicKeyEncrypt(byte[] data, int moduleLength) {
        return PKCS1Encoding.encode(data, moduleLength, 2);
    }

    static byte[] decodeForPrivateKeyDecrypt(byte[] block, int moduleLength) {
        return PKCS1Encoding.decode(block, 2);
    }
}
