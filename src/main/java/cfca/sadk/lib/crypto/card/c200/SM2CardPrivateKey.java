package cfca.sadk.lib.crypto.card.c200;

import java.security.PrivateKey;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;

/**
 * A handle to an SM2 private key on the card, or a software SM2 private key the card has no
 * match for. A key on the card has no encoding.
 */
public class SM2CardPrivateKey extends SM2CardKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final SM2PrivateKey privateKey;

    public SM2CardPrivateKey(byte[] defaultZ, long keyHandle, byte[] pubX32, byte[] pubY32, String CKID,
            int keyUsage) {
        super(defaultZ, keyHandle, pubX32, pubY32, CKID, keyUsage, true);
        // With no software key, getFormat and getEncoded return null.
        this.privateKey = null;
    }

    public SM2CardPrivateKey(SM2PrivateKey softKey) {
        // Z and the point come from the software key's public half. Handle 0 and a null CKID mark
        // it as not on the card.
        super(softKey.getDefaultZ(), 0, softKey.getSM2PublicKey().getPubXByBytes(),
                softKey.getSM2PublicKey().getPubYByBytes(), null, 0, false);
        this.privateKey = softKey;
    }

    @Override
    public String getFormat() {
        return privateKey == null ? null : privateKey.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return privateKey == null ? null : privateKey.getEncoded();
    }
}
