package cfca.sadk.x509.certificate;

import java.io.IOException;
import java.io.RandomAccessFile;

import cfca.sadk.algorithm.common.PKIException;

/** Where one DER element of a CRL lies: its absolute offset and whole length (header included). */
final class CRLTag {

    final int begin;
    final int length;
    final String name;

    CRLTag(int begin, int length, String name) {
        this.begin = begin;
        this.length = length;
        this.name = name;
    }

    /** The element's bytes, from its tag, out of the whole CRL encoding. */
    byte[] valueFrom(byte[] encoding) {
        // begin is absolute, so the copy needs the whole CRL encoding, not a slice.
        byte[] value = new byte[length];
        System.arraycopy(encoding, begin, value, 0, length);
        return value;
    }

    /** At most maxLength bytes of the element, read from position. */
    byte[] valueFrom(RandomAccessFile file, int position, int maxLength) throws IOException {
        // Capped at maxLength, so only what the caller needs is read. readFully throws
        // EOFException if the file ends first.
        byte[] value = new byte[Math.min(length, maxLength)];
        file.seek(position);
        file.readFully(value);
        return value;
    }

    void checkLengths(long maxLength) throws PKIException {
        // The long cast keeps begin + length from wrapping past int before the comparison.
        if (begin < 0 || length < 0 || (long) begin + length > maxLength) {
            throw new PKIException(name + " runs past the end of the CRL: begin=" + begin + ",length=" + length
                    + ",max=" + maxLength);
        }
    }

    @Override
    public String toString() {
        return name + "[begin=" + begin + ",length=" + length + "]";
    }
}
