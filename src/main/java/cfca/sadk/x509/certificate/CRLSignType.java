package cfca.sadk.x509.certificate;

/** The signature type of a CRL; CRLStructure holds one, nothing reads it yet. */
final class CRLSignType {

    /**
     * Package-private, so only code in this package can build one.
     */
    CRLSignType() {
    }
}
