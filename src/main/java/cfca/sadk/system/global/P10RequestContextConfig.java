package cfca.sadk.system.global;

/** When true, PKCS10.load verifies the signature of the request it reads. */
public final class P10RequestContextConfig {

    /**
     * This is on by default, and this class has no setter.
     */
    private static volatile boolean verifyState = true;

    private P10RequestContextConfig() {
    }

    public static boolean getP10RequestVerifyState() {
        return verifyState;
    }
}
