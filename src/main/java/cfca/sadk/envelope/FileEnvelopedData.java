/*
 * Wraps recipient infos and a FileEncryptedContentInfo into a CMS EnvelopedData, so the envelope
 * can be DER-encoded while its content streams from a file. Nothing is checked at construction;
 * the version and the optional fields are settled each time toASN1Primitive runs.
 */
package cfca.sadk.envelope;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.DERTaggedObject;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * EnvelopedData ::= SEQUENCE { version, originatorInfo [0] OPTIONAL, recipientInfos,
 * encryptedContentInfo, unprotectedAttrs [1] OPTIONAL }, with the encrypted content streamed from
 * a file (see FileEncryptedContentInfo).
 */
public class FileEnvelopedData extends ASN1Object {

    private final OriginatorInfo originatorInfo;
    private final ASN1Set recipientInfos;
    private final FileEncryptedContentInfo encryptedContentInfo;
    private final ASN1Set unprotectedAttrs;

    public FileEnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
            FileEncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
        this.originatorInfo = originatorInfo;
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
        this.unprotectedAttrs = unprotectedAttrs;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // The version is derived from the optional parts and the recipient infos by BouncyCastle's
        // EnvelopedData rules, so it follows whatever was passed to the constructor.
        vector.add(new ASN1Integer(EnvelopedData.calculateVersion(originatorInfo, recipientInfos, unprotectedAttrs)));
        if (originatorInfo != null) {
            // Tagged IMPLICIT, since explicit is false, and left out entirely when null.
            vector.add(new DERTaggedObject(false, 0, originatorInfo));
        }
        vector.add(recipientInfos);
        // The recipient infos must come before the content, as the SEQUENCE defines.
        vector.add(encryptedContentInfo);
        if (unprotectedAttrs != null) {
            // Unprotected attributes go last as IMPLICIT [1], and only when present.
            vector.add(new DERTaggedObject(false, 1, unprotectedAttrs));
        }
        return new DERSequence(vector);
    }
}
