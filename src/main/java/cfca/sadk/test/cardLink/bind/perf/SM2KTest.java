package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.org.bouncycastle.util.Arrays;

/** The input of the card's external SM2 verify and encrypt, as SM2CardPublicKey builds it. */
final class SM2KTest {

    private SM2KTest() {
    }

    /** The 64-byte X||Y of the public key followed by the data. */
    static byte[] buildExternalData(byte[] data, byte[] pubXY) {
        // The key comes first, so the result is data.length + 64 bytes, with the data starting at
        // offset 64.
        return Arrays.concatenate(pubXY, data);
    }
}
