package cfca.sadk.system;

/**
 * When on, an SM2 verification that fails on the hash with the Z value is retried on the hash of
 * the message alone.
 */
public final class CompatibleAlgorithm {

    /**
     * The field is volatile, so other threads see a change on their next read; it is off by
     * default.
     */
    private static volatile boolean compatibleSM2WithoutZ = false;

    private CompatibleAlgorithm() {
    }

    public static boolean isCompatibleSM2WithoutZ() {
        return compatibleSM2WithoutZ;
    }

    public static void setCompatibleSM2WithoutZ(boolean compatible) {
        compatibleSM2WithoutZ = compatible;
    }
}
