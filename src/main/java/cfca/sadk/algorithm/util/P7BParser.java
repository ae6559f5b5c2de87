/*
 * Reads and writes PKCS#7 certificate bundles. parseP7B accepts DER or Base64/PEM text, unwraps
 * ContentInfo to SignedData and rebuilds each certificate from its DER. encode builds the reverse
 * structure, and the file, stream and Base64 writers all share it.
 */
package cfca.sadk.algorithm.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.SignedData;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

/** A PKCS#7 certificate bundle (.p7b): a certs-only SignedData with no signers and no content. */
public final class P7BParser {

    private P7BParser() {
    }

    /** DER, Base64 or PEM text in. */
    public static X509Cert[] parseP7B(byte[] p7bData) throws PKIException {
        try {
            byte[] der = p7bData;
            // Anything that is not a whole DER SEQUENCE is treated as text. Lines starting with
            // "-----" (PEM armour) are dropped, and the rest are trimmed and joined into one
            // Base64 string. The bytes become text in the platform default charset.
            if (!ASN1Parser.isDERSequence(der)) {
                StringBuilder text = new StringBuilder();
                for (String line : new String(p7bData).split("\r?\n")) {
                    if (!line.startsWith("-----")) {
                        text.append(line.trim());
                    }
                }
                der = Base64.decode(text.toString());
            }
            SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(der).getContent());
            ASN1Set certificates = signedData.getCertificates();
            // A bundle with no certificates field yields an empty array rather than an error.
            X509Cert[] certs = new X509Cert[certificates == null ? 0 : certificates.size()];
            for (int i = 0; i < certs.length; i++) {
                // Each certificate is re-encoded in DER before X509Cert parses it.
                certs[i] = new X509Cert(certificates.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
            return certs;
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("parseP7B Failure: not a PKCS#7 certificate bundle", e);
        }
    }

    private static byte[] encode(X509Cert[] certs) throws IOException {
        ASN1EncodableVector certificates = new ASN1EncodableVector();
        for (X509Cert cert : certs) {
            certificates.add(ASN1Sequence.getInstance(cert.getEncoded()));
        }
        // Empty digest-algorithm and signer sets, a data content type with no content and no CRLs:
        // only the certificates carry information. An empty certs array still gives a bundle, with
        // an empty certificate set.
        SignedData signedData = new SignedData(new DERSet(), new ContentInfo(PKCSObjectIdentifiers.data, null),
                new DERSet(certificates), null, new DERSet());
        return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
    }

    public static void generateP7BFile(X509Cert[] certs, String outP7bFilePath) throws IOException {
        // The file stream is closed even when encoding or writing fails.
        try (OutputStream out = new FileOutputStream(outP7bFilePath)) {
            generateP7BFile(certs, out);
        }
    }

    /** Writes the DER bundle; the stream stays open. */
    public static void generateP7BFile(X509Cert[] certs, OutputStream out) throws IOException {
        out.write(encode(certs));
        out.flush();
    }

    /** The bundle as Base64 text. */
    public static byte[] generateP7BData(X509Cert[] certs) throws IOException {
        // Returns bare Base64 bytes without PEM armour lines, a form parseP7B reads back.
        return Base64.encode(encode(certs));
    }
}
