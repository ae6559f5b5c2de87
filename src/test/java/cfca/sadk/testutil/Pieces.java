package cfca.sadk.testutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

/** Streams that hand their data over in two pieces, as network and archive streams do. */
public final class Pieces {

    private Pieces() {
    }

    /** The first half is all that available() and a single read give. */
    public static InputStream of(byte[] data) {
        // With an odd length the extra byte goes to the second piece, so 5 bytes split 2 and 3. An
        // empty array gives two empty pieces.
        int half = data.length / 2;
        return new SequenceInputStream(new ByteArrayInputStream(data, 0, half),
                new ByteArrayInputStream(data, half, data.length - half));
    }
}
