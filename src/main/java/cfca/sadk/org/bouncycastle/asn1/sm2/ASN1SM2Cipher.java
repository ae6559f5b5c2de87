/*
 * Holds one SM2 ciphertext as its four parts and converts it between a DER SEQUENCE and two raw
 * byte layouts. The constructor splits the input into x, y, the hash and C2 according to the
 * format code. getEncryptedBytes joins the same parts in any of the three layouts, so a ciphertext
 * read in one layout can be written out in another. isASN1EncryptType tells a DER ciphertext from
 * raw bytes by trying a strict parse.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import java.io.IOException;
import java.math.BigInteger;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * An SM2 ciphertext: C1 (the point x, y), C3 (the 32-byte SM3 value) and C2 (as long as the
 * plaintext), in one of three layouts: 1 = SEQUENCE { INTEGER x, INTEGER y, OCTET STRING C3,
 * OCTET STRING C2 } (DER), 4 = raw C1||C3||C2, 16 = raw C1||C2||C3, where raw C1 is the 64-byte
 * X||Y without the 0x04 byte. Bad input fails with an unchecked exception.
 */
public class ASN1SM2Cipher extends ASN1Object {

    public static final int C1_C3_C2_WITH_ASN1 = 1;
    public static final int C1_C3_C2_WITHOUT_0x04 = 4;
    public static final int C1_C2_C3_WITHOUT_0x04 = 16;

    /**
     * The coordinates are kept as unsigned numbers, so leading zero bytes of the input are dropped
     * here and put back only when C1 is padded to 32 bytes on output.
     */
    private final BigInteger x;
    private final BigInteger y;
    private final byte[] hash;
    private final byte[] cipherText;

    public ASN1SM2Cipher(byte[] data, int format) {
        if (format == C1_C3_C2_WITH_ASN1) {
            ASN1Sequence sequence = ASN1Sequence.getInstance(data);
            // Only the element count is checked here; a wrong element type fails in the
            // getInstance calls below.
            if (sequence.size() != 4) {
                throw new IllegalArgumentException("not an SM2 ciphertext sequence");
            }
            x = ASN1Integer.getInstance(sequence.getObjectAt(0)).getPositiveValue();
            y = ASN1Integer.getInstance(sequence.getObjectAt(1)).getPositiveValue();
            hash = ASN1OctetString.getInstance(sequence.getObjectAt(2)).getOctets();
            cipherText = ASN1OctetString.getInstance(sequence.getObjectAt(3)).getOctets();
            // The raw layouts always cut exactly 32 bytes for the hash, so only the DER path needs
            // this length check.
            if (hash.length != 32) {
                throw new IllegalArgumentException("the SM2 ciphertext hash is not 32 bytes");
            }
            return;
        }
        // Any 96 bytes is enough, since 64 bytes of C1 plus 32 of C3 leaves C2 empty; 96 input
        // bytes therefore give a zero-length cipherText.
        if (data == null || data.length < 96) {
            throw new IllegalArgumentException("the SM2 ciphertext is shorter than 96 bytes");
        }
        // The signum 1 reads each 32-byte half as unsigned, so a first byte of 0x80 or above does
        // not yield a negative coordinate.
        x = new BigInteger(1, Arrays.copyOfRange(data, 0, 32));
        y = new BigInteger(1, Arrays.copyOfRange(data, 32, 64));
        if (format == C1_C3_C2_WITHOUT_0x04) {
            hash = Arrays.copyOfRange(data, 64, 96);
            cipherText = Arrays.copyOfRange(data, 96, data.length);
        } else if (format == C1_C2_C3_WITHOUT_0x04) {
            // C2 is whatever lies between C1 and the trailing hash. For a 100-byte input, C2 is
            // bytes 64 to 67 and the hash is bytes 68 to 99.
            cipherText = Arrays.copyOfRange(data, 64, data.length - 32);
            hash = Arrays.copyOfRange(data, data.length - 32, data.length);
        } else {
            throw new IllegalArgumentException("unknown SM2 ciphertext format: " + format);
        }
    }

    /** True when the bytes are the DER form of an SM2 ciphertext. */
    public static boolean isASN1EncryptType(byte[] data) {
        try {
            ASN1Primitive primitive = ASN1Primitive.fromByteArray(data);
            // Re-encoding and comparing rejects input that parses but is not the exact DER form,
            // such as a BER encoding of the same sequence.
            if (!(primitive instanceof ASN1Sequence) || !Arrays.areEqual(data, primitive.getEncoded(ASN1Encoding.DER))) {
                return false;
            }
            // The object is built only for its checks (four elements, a 32-byte hash); any
            // exception it throws is turned into false below.
            new ASN1SM2Cipher(data, C1_C3_C2_WITH_ASN1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] getEncryptedBytes(int format) {
        // Each coordinate is left-padded to 32 bytes, so a 31-byte x gets one leading zero. This
        // matches the fixed offsets the constructor reads.
        byte[] c1 = Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, x), BigIntegers.asUnsignedByteArray(32, y));
        switch (format) {
            case C1_C3_C2_WITH_ASN1:
                try {
                    // getEncoded builds its bytes from toASN1Primitive, so this is the DER
                    // SEQUENCE of x, y, hash and C2.
                    return getEncoded(ASN1Encoding.DER);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            case C1_C3_C2_WITHOUT_0x04:
                return Arrays.concatenate(c1, hash, cipherText);
            case C1_C2_C3_WITHOUT_0x04:
                return Arrays.concatenate(c1, cipherText, hash);
            default:
                throw new IllegalArgumentException("unknown SM2 ciphertext format: " + format);
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(new ASN1Integer(x));
        vector.add(new ASN1Integer(y));
        vector.add(new DEROctetString(hash));
        vector.add(new DEROctetString(cipherText));
        return new DERSequence(vector);
    }
}
