package cfca.sadk.lib.crypto.card.c200;

import java.security.PublicKey;

import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.util.Arrays;

/** The public half of a card SM2 key, or a software SM2 public key the card has no match for. */
public class SM2CardPublicKey extends SM2CardKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private final SM2PublicKey publicKey;

    public SM2CardPublicKey(byte[] defaultZ, long keyHandle, byte[] pubX32, byte[] pubY32, String CKID,
            int keyUsage) {
        super(defaultZ, keyHandle, pubX32, pubY32, CKID, keyUsage, true);
        // Keeps a software copy of the point, so getEncoded works without the card.
        this.publicKey = new SM2PublicKey(pubX32, pubY32);
    }

    public SM2CardPublicKey(SM2PublicKey softKey) {
        // Handle 0, null CKID and usage 0 mark a software key. The card has no object for it.
        super(softKey.getDefaultZ(), 0, softKey.getPubXByBytes(), softKey.getPubYByBytes(), null, 0, false);
        this.publicKey = softKey;
    }

    /**
     * The input of the card's external verify and encrypt mechanisms: this key's 64-byte X||Y
     * followed by the data.
     */
    public byte[] buildExternalData(byte[] data) {
        // For example, a 32-byte hash yields 32 + 32 + 32 = 96 bytes.
        return Arrays.concatenate(pubX32, pubY32, data);
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    /** The X.509 SubjectPublicKeyInfo of the point. */
    @Override
    public byte[] getEncoded() {
        return publicKey.getEncoded();
    }
}
