package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.util.Base64;

/** The project's Base64 decoder, in the Base64 comparison. */
final class FastCfcaBase64 {

    private FastCfcaBase64() {
    }

    static byte[] decode(byte[] base64Bytes) throws Exception {
        // This decoder takes bytes, whereas the fastjson path takes a String.
        return Base64.decode(base64Bytes);
    }
}
