package cfca.sadk.x509.certificate;

/** The tag and definite-length header of one DER element: header, value and whole lengths. */
final class CRLLengths {

    final int headLength;
    final int valueLength;
    final int asn1Length;

    private CRLLengths(int headLength, int valueLength) {
        this.headLength = headLength;
        this.valueLength = valueLength;
        this.asn1Length = headLength + valueLength;
    }

    /** expectedTag 0 takes any tag; otherwise a different tag fails. Lengths use up to 4 octets. */
    static CRLLengths buildLengthsFrom(byte[] data, int offset, int expectedTag) {
        // This reads at least two bytes from offset, so shorter input throws
        // ArrayIndexOutOfBoundsException.
        int tag = data[offset] & 0xff;
        if (expectedTag != 0 && tag != expectedTag) {
            throw new IllegalArgumentException("expected tag " + expectedTag + " but found " + tag + " at " + offset);
        }
        int first = data[offset + 1] & 0xff;
        // Short form is one octet: 0x45 gives head 2 and value 69.
        if (first < 0x80) {
            return new CRLLengths(2, first);
        }
        // Long form: 0x82 0x01 0x00 gives count 2, value 256 and head 4. Count 0, the indefinite
        // length, is rejected.
        int count = first & 0x7f;
        if (count == 0 || count > 4) {
            throw new IllegalArgumentException("unsupported length octets " + count + " at " + offset);
        }
        long length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (data[offset + 2 + i] & 0xff);
        }
        // The head is at most 2 + 4 = 6 bytes, so this margin keeps asn1Length within int.
        if (length > Integer.MAX_VALUE - 6) {
            throw new IllegalArgumentException("element too long at " + offset);
        }
        return new CRLLengths(2 + count, (int) length);
    }
}
