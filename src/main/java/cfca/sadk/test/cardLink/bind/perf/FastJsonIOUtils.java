package cfca.sadk.test.cardLink.bind.perf;

import com.alibaba.fastjson.util.IOUtils;

/** fastjson's Base64 decoder, in the Base64 comparison. */
final class FastJsonIOUtils {

    private FastJsonIOUtils() {
    }

    static byte[] decodeBase64(String text) {
        // This decoder takes a String, whereas the project decoder takes bytes.
        return IOUtils.decodeBase64(text);
    }
}
