package cfca.sadk.system.global;

/** When true, SM2 signing hashes Z (from the signer's public key) before the message. */
public final class SM2ContextConfig {

    /**
     * This is on by default; the field is volatile, so readers see the current value.
     */
    private static volatile boolean useZValue = true;

    private SM2ContextConfig() {
    }

    public static boolean getUseZValue() {
        return useZValue;
    }
}
