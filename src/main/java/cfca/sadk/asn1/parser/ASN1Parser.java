package cfca.sadk.asn1.parser;

import java.io.IOException;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.util.Base64;

/** Small in-memory DER helpers. */
public final class ASN1Parser {

    private ASN1Parser() {
    }

    /** True when the bytes are one whole DER SEQUENCE; false, not an exception, for text. */
    public static boolean isDERSequence(byte[] data) {
        // The 0x30 tag byte is checked first, so text fails fast without a full parse.
        if (data == null || data.length < 2 || data[0] != 0x30) {
            return false;
        }
        try {
            return ASN1Primitive.fromByteArray(data) instanceof ASN1Sequence;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] parseDERObj2Bytes(ASN1Encodable obj) throws IOException {
        return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    /** A SEQUENCE from DER, or from bare Base64 text of DER. */
    public static ASN1Sequence getDERSequenceFrom(byte[] data) throws IOException, PKIException {
        byte[] der = isDERSequence(data) ? data : Base64.decode(data);
        return ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
    }

    /** The SEQUENCE held in the octets of an OCTET STRING. */
    public static ASN1Sequence parseOCT2SEQ(ASN1OctetString oct) throws PKIException {
        try {
            // getInstance throws IllegalArgumentException when the octets hold another type. Both
            // failures become a PKIException.
            return ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(oct.getOctets()));
        } catch (IOException | IllegalArgumentException e) {
            throw new PKIException("the OCTET STRING holds no SEQUENCE", e);
        }
    }
}
