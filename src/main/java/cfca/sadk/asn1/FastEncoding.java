package cfca.sadk.asn1;

import java.io.IOException;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;

/** An existing DER encoding (such as a certificate), embedded as it is in an enclosing structure. */
public class FastEncoding extends ASN1Object {

    private final ASN1Primitive primitive;

    public FastEncoding(byte[] derEncoding) throws PKIException {
        try {
            // The bytes are parsed once, here, so malformed input fails at construction rather
            // than when the enclosing structure is encoded.
            this.primitive = ASN1Primitive.fromByteArray(derEncoding);
        } catch (IOException e) {
            throw new PKIException("FastEncoding Failure: not a DER encoding", e);
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // The enclosing structure encodes this parsed primitive in place of building the element
        // again.
        return primitive;
    }
}
