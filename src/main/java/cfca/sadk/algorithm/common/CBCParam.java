package cfca.sadk.algorithm.common;

/** The IV of a CBC-mode symmetric mechanism; null for ECB and stream ciphers. */
public class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        // The IV is copied on the way in and on the way out, so no caller can change the array
        // this holds.
        this.iv = iv == null ? null : iv.clone();
    }

    public byte[] getIv() {
        return iv == null ? null : iv.clone();
    }
}
