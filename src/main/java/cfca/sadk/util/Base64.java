package cfca.sadk.util;

/** Standard Base64, handed on to BouncyCastle's encoder. */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return cfca.sadk.org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return cfca.sadk.org.bouncycastle.util.encoders.Base64.decode(data);
    }

    public static byte[] decode(String data) {
        return cfca.sadk.org.bouncycastle.util.encoders.Base64.decode(data);
    }

    public static String toBase64String(byte[] data) {
        return cfca.sadk.org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }
}
