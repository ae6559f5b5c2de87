/*
 * Seals and opens digital envelopes for messages and files through the envelope helpers, with no
 * state kept between calls. Sealing builds an encrypt helper whose SM2 or non-SM2 form is chosen
 * from the first receiver's certificate, then passes policy 0 so recipients are named by issuer
 * and serial number. Opening goes straight to the static methods of the decrypt helper.
 */
package cfca.sadk.util;

import java.security.PrivateKey;

import cfca.sadk.envelope.EnvelopeDecryptHelper;
import cfca.sadk.envelope.EnvelopeEncryptHelper;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * Digital envelopes of messages (Base64) and files: SM2 (GM/T types) or RSA (PKCS#7 types), as
 * the recipient certificate is, recipients named by issuer and serial number.
 */
public final class EnvelopeUtil {

    /**
     * Policy 0 makes X509Cert.generateRecipientIdentifier name each recipient by issuer and serial
     * number, never by subject key identifier.
     */
    private static final int RECIPIENT_POLICY = 0;

    private EnvelopeUtil() {
    }

    /**
     * Only the first receiver decides the form, so [SM2 cert, RSA cert] takes the SM2 path for
     * both; a null or empty array passes false, the non-SM2 form.
     */
    private static EnvelopeEncryptHelper helperFor(X509Cert[] receivers) {
        return new EnvelopeEncryptHelper(receivers != null && receivers.length > 0 && receivers[0].isSM2Cert());
    }

    public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receivers,
            Session session) throws Exception {
        return helperFor(receivers).envelopeMessage(sourceData, symmetricAlgorithm, receivers, session, RECIPIENT_POLICY);
    }

    public static byte[] openEvelopedMessage(byte[] base64Envelope, PrivateKey privateKey, X509Cert recipient,
            Session session) throws Exception {
        return EnvelopeDecryptHelper.openEnvelopedMessage(base64Envelope, privateKey, recipient, session);
    }

    public static void envelopeFile(String sourceFilePath, String outEnvelopedFilePath, String symmetricAlgorithm,
            X509Cert[] receivers, Session session) throws Exception {
        helperFor(receivers).envelopeFile(sourceFilePath, outEnvelopedFilePath, symmetricAlgorithm, receivers, session,
                RECIPIENT_POLICY);
    }

    public static boolean openEnvelopedFile(String envelopedFilePath, String outPlainFilePath, PrivateKey privateKey,
            X509Cert recipient, Session session) throws Exception {
        return EnvelopeDecryptHelper.openEnvelopedFile(envelopedFilePath, outPlainFilePath, privateKey, recipient, session);
    }
}
