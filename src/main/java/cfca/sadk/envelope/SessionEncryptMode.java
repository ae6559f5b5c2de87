package cfca.sadk.envelope;

/**
 * Who encrypts the symmetric key of an SM2 envelope on a HardLib session (compared with
 * CompatibleConfig.SM2EnvelopeEncryptMode): JHARDSESSION the hardware session itself; any other
 * value the BouncyCastle soft library.
 */
public enum SessionEncryptMode {

    /**
     * The only constant; its sessionType is the number 1.
     */
    JHARDSESSION(1);

    public final int sessionType;

    SessionEncryptMode(int sessionType) {
        this.sessionType = sessionType;
    }
}
