/*
 * Describes a CMS EncryptedContentInfo whose ciphertext is read from a FileEncryptedInputStream
 * while the structure is encoded, rather than held in memory. The length the stream reports is
 * written as the DER length before any content byte. It must therefore equal the number of bytes
 * the stream actually yields.
 */
package cfca.sadk.envelope;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.DERStreamedPrimitive;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType, contentEncryptionAlgorithm, [0] IMPLICIT
 * encryptedContent }, the encrypted content streamed from a file when it is DER-encoded.
 */
public class FileEncryptedContentInfo extends ASN1Object {

    private final ASN1ObjectIdentifier contentType;
    private final AlgorithmIdentifier contentEncryptionAlgorithm;
    private final DERStreamedPrimitive encryptedContent;

    public FileEncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier contentEncryptionAlgorithm,
            FileEncryptedInputStream encryptedContent) {
        this.contentType = contentType;
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
        // 0x80 is the DER tag byte for a context-specific, primitive [0], which gives the IMPLICIT
        // tagging named in the class comment.
        this.encryptedContent = new DERStreamedPrimitive(0x80, encryptedContent, encryptedContent.getEncryptedLength());
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // Elements are added in the order the SEQUENCE defines them.
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(contentType);
        vector.add(contentEncryptionAlgorithm);
        vector.add(encryptedContent);
        return new DERSequence(vector);
    }
}
