package cfca.sadk.lib.crypto.card.c200;

import cfca.sadk.lib.crypto.card.SM2Key;

/** An SM2 key on the card, or a software SM2 key the card has no match for. */
public abstract class SM2CardKey extends CardKey implements SM2Key {

    SM2CardKey(byte[] defaultZ, long keyHandle, byte[] pubX32, byte[] pubY32, String CKID, int keyUsage,
            boolean internal) {
        super(defaultZ, keyHandle, pubX32, pubY32, CKID, keyUsage, internal);
    }

    /**
     * Card and software SM2 keys both report SM2, so the algorithm does not tell them apart.
     */
    public String getAlgorithm() {
        return "SM2";
    }
}
