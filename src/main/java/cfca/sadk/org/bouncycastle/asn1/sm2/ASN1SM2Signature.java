/*
 * Wraps an SM2 or ECDSA signature value as the two integers r and s, read from either DER or raw
 * bytes. The constructor tries the strict DER test first and falls back to a 64-byte r||s split.
 * The value can then be written out as raw r||s through getRSRaw64Bytes, or as a DER SEQUENCE
 * through toASN1Primitive.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import java.math.BigInteger;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

/** An SM2/ECDSA signature value: raw 64-byte r||s or DER SEQUENCE { INTEGER r, INTEGER s }. */
public class ASN1SM2Signature extends ASN1Object {

    private final ASN1Integer r;
    private final ASN1Integer s;

    /** Accepts the DER form, or the raw 64-byte r||s. */
    public ASN1SM2Signature(byte[] signature) {
        // The DER test runs first, so a 64-byte input that is also the exact DER of two INTEGERs
        // is read as DER, not split in half.
        if (isASN1SignType(signature)) {
            ASN1Sequence sequence = ASN1Sequence.getInstance(signature);
            this.r = ASN1Integer.getInstance(sequence.getObjectAt(0));
            this.s = ASN1Integer.getInstance(sequence.getObjectAt(1));
        } else if (signature != null && signature.length == 64) {
            // Each 32-byte half is read as an unsigned number, so r and s are never negative here.
            this.r = new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)));
            this.s = new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)));
        } else {
            throw new IllegalArgumentException("not an SM2 signature value");
        }
    }

    /** True for the exact DER encoding of SEQUENCE { INTEGER, INTEGER }. */
    public static boolean isASN1SignType(byte[] signature) {
        try {
            ASN1Primitive primitive = ASN1Primitive.fromByteArray(signature);
            if (!(primitive instanceof ASN1Sequence)) {
                return false;
            }
            ASN1Sequence sequence = (ASN1Sequence) primitive;
            // All four conditions must hold. The final comparison rejects BER or other non-DER
            // encodings of the same two integers.
            return sequence.size() == 2
                    && sequence.getObjectAt(0) instanceof ASN1Integer
                    && sequence.getObjectAt(1) instanceof ASN1Integer
                    && Arrays.areEqual(signature, sequence.getEncoded(ASN1Encoding.DER));
        } catch (Exception e) {
            return false;
        }
    }

    public ASN1Integer getR() {
        return r;
    }

    public ASN1Integer getS() {
        return s;
    }

    /** r||s, each left-padded to 32 bytes. */
    public byte[] getRSRaw64Bytes() {
        // Each integer is treated as unsigned and left-padded, so an r of 31 bytes gets one
        // leading zero and the result is always 64 bytes long.
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r.getPositiveValue()),
                BigIntegers.asUnsignedByteArray(32, s.getPositiveValue()));
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(r);
        vector.add(s);
        return new DERSequence(vector);
    }
}
