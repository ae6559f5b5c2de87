package cfca.sadk.system;

/** Library-wide compatibility and format settings, with the defaults the library runs on. */
public final class CompatibleConfig {

    /**
     * The settings are plain mutable static fields, read wherever they are used; changing one
     * affects every later operation in the process.
     */
    private CompatibleConfig() {
    }

    /** Whether SADKDebugger.setDebugger() loads logback-cfca-sadk.xml. */
    public static boolean LOGKACK_AUTOLOAD_SETTING = true;

    /** Attached signed files up to this size are verified in memory, larger ones as a stream. */
    public static int FILEANDBUFFER_SIGNED_FILE_MAXSIZE = 10 * 1024 * 1024;

    /** SM2/ECDSA signature format in P10 requests: 2 = raw 64-byte r||s, anything else DER. */
    public static int P10RequestFormatSignedBytes = 1;

    /**
     * SM2 ciphertext layout the sessions return: 1 = C1C3C2 in ASN.1, 4 = raw C1C3C2, 16 = raw
     * C1C2C3 (the raw layouts without the 0x04 byte of C1).
     */
    public static int SM2OutputFormatEncryptedBytes = 1;

    /** Probe the hardware provider's own SM2 ciphertext layout when HardLib is built. */
    public static boolean SM2CheckHardLibOriginEncryptOutFormat = true;

    /** The hardware provider's SM2 ciphertext layout when it is not probed (same codes). */
    public static int SM2HardLibOriginEncryptOutFormat = 1;

    /** Who encrypts the SM2 envelope key on a HardLib session (see SessionEncryptMode). */
    public static int SM2EnvelopeEncryptMode = 1;

    /** Log in to the C200 card session when it is initialised. */
    public static boolean C200CARDLOGIN = true;
}
