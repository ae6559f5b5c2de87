/*
 * The checked exception of the library, carrying either a plain message or an error code joined to
 * a description. Each code constant is meant to go with its *_DES description into the two- or
 * three-argument code constructors. For example, new PKIException(SIGN, SIGN_DES) has the message
 * "8400: sign failure". A cause, when given, stays reachable through getCause.
 */
package cfca.sadk.algorithm.common;

/**
 * The single checked error type of the library: an optional error code, a description and an
 * optional cause. The message is "code: description" when a code is given.
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The four-digit codes are grouped by their leading digits: 81 device initialisation, 82
     * parsing and public-key building, 83 encryption and decryption, 84 signing and verification,
     * 85 certificate and CRL fields and encoding, 86 P10 requests.
     */
    public static final String INIT = "8100";
    public static final String INIT_DES = "initialize the crypto device failure";
    public static final String PARSER = "8200";
    public static final String KEY_SPKI = "01";
    public static final String KEY_SPKI_DES = "parse the SubjectPublicKeyInfo failure";
    public static final String SPKI_KEY = "8201";
    public static final String SPKI_KEY_DES = "build the public key from the SubjectPublicKeyInfo failure";
    public static final String ENCRYPT = "8300";
    public static final String ENCRYPT_DES = "encrypt failure";
    public static final String DECRYPT = "8301";
    public static final String NOT_SUP_DES = "not supported algorithm";
    public static final String SIGN = "8400";
    public static final String SIGN_DES = "sign failure";
    public static final String VERIFY_SIGN = "8401";
    public static final String VERIFY_SIGN_DES = "verify the signature failure";
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR = "8402";
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES = "not supported symmetric algorithm for the envelope";
    public static final String NONSUPPORT_SIGALG = "8403";
    public static final String NONSUPPORT_SIGALG_DES = "not supported signature algorithm";
    public static final String SIG_ALG_NULL = "8404";
    public static final String SIG_ALG_NULL_DES = "the signature algorithm is null";
    public static final String SN_NULL = "8500";
    public static final String SN_NULL_DES = "the serial number is null";
    public static final String ISSUER_NULL = "8501";
    public static final String ISSUER_NULL_DES = "the issuer is null";
    public static final String SUBJECT_NULL = "8502";
    public static final String SUBJECT_NULL_DES = "the subject is null";
    public static final String NOT_BEFORE_NULL = "8503";
    public static final String NOT_BEFORE_NULL_DES = "the notBefore date is null";
    public static final String NOT_AFTER_NULL = "8504";
    public static final String NOT_AFTER_NULL_DES = "the notAfter date is null";
    public static final String PUB_KEY_NULL = "8505";
    public static final String PUB_KEY_NULL_DES = "the public key is null";
    public static final String THIS_UPDATE_NULL = "8506";
    public static final String THIS_UPDATE_NULL_DES = "the thisUpdate date is null";
    public static final String TBSCERT_BYTES = "8507";
    public static final String TBSCERT_BYTES_DES = "encode the TBSCertificate failure";
    public static final String CERT_BYTES = "8508";
    public static final String CERT_BYTES_DES = "encode the certificate failure";
    public static final String TBSCRL_BYTES = "8509";
    public static final String TBSCRL_BYTES_DES = "encode the TBSCertList failure";
    public static final String CRL_BYTES = "8510";
    public static final String CRL_BYTES_DES = "encode the CRL failure";
    public static final String GEN_P10_ERR = "8600";
    public static final String GEN_P10_ERR_DES = "generate the P10 request failure";
    public static final String PARSE_P10_ERR = "8601";
    public static final String PARSE_P10_ERR_DES = "parse the P10 request failure";
    public static final String PARSE_P10_ERR_VERIFY_SIG_DES = "verify the signature of the P10 request failure";
    public static final String PARSE_P10_ERR_ATTRI_ID = "unknown attribute in the P10 request";

    /**
     * Plain message with no code, for errors that no constant describes.
     */
    public PKIException(String message) {
        super(message);
    }

    /**
     * Keeps the cause for getCause while the message stays exactly as given.
     */
    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Joins code and description with ": "; this constructor never records a cause.
     */
    public PKIException(String code, String description) {
        super(code + ": " + description);
    }

    /**
     * Appends the cause's message in parentheses. For example, SIGN, SIGN_DES and a cause with
     * message "bad key" give "8400: sign failure (bad key)", while a null cause adds nothing.
     */
    public PKIException(String code, String description, Throwable cause) {
        super(code + ": " + description + (cause == null ? "" : " (" + cause.getMessage() + ")"), cause);
    }
}
