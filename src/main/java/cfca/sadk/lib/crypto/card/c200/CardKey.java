package cfca.sadk.lib.crypto.card.c200;

import cfca.sadk.org.bouncycastle.util.encoders.Hex;

/**
 * A key object on the card under a CKID (usage 1 encryption, 2 signature) with its public point
 * and Z; the P11 layer works with its object handle. With internal false it is a software key
 * the card has no match for.
 */
public abstract class CardKey {

    final byte[] defaultZ;
    /**
     * The handle is only meaningful when internal is true. Software keys carry 0.
     */
    final long keyHandle;
    final byte[] pubX32;
    /**
     * X and Y take 32 bytes each, and buildExternalData relies on that width.
     */
    final byte[] pubY32;
    /**
     * CKID is null, and keyUsage 0, for a software key.
     */
    final String CKID;
    final int keyUsage;
    final boolean internal;

    CardKey(byte[] defaultZ, long keyHandle, byte[] pubX32, byte[] pubY32, String CKID, int keyUsage,
            boolean internal) {
        this.defaultZ = defaultZ;
        this.keyHandle = keyHandle;
        this.pubX32 = pubX32;
        this.pubY32 = pubY32;
        this.CKID = CKID;
        this.keyUsage = keyUsage;
        this.internal = internal;
    }

    public long getKeyHandle() {
        return keyHandle;
    }

    public byte[] getDefaultZ() {
        return defaultZ;
    }

    @Override
    public String toString() {
        // For a software key, CKID shows null and the handle shows 0.
        return getClass().getSimpleName() + "[CKID=" + CKID + ",keyUsage=" + keyUsage + ",internal=" + internal
                + ",handle=" + keyHandle + ",pubX=" + Hex.toHexString(pubX32) + ",pubY=" + Hex.toHexString(pubY32) + "]";
    }
}
