package cfca.sadk.asn1.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * One TLV element of an ASN.1 file, read by its place in the file: the tag, where the element
 * and its value start, how long they are, and its children when it is constructed.
 */
public class ASN1Node {

    public final File f;
    public final int tag;
    /** Where the tag is. */
    public final long offset;
    /** Tag and length octets. */
    public final int headLength;
    /** The value's length (for an indefinite length, up to the end-of-contents octets). */
    public long valueLength;
    /** The whole element, end-of-contents octets included. */
    public long totalLength;
    public final ArrayList<ASN1Node> childNodes = new ArrayList<ASN1Node>();

    /**
     * valueLength and totalLength stay 0 until the parser sets them. For an indefinite length they
     * are known only at the end-of-contents octets.
     */
    ASN1Node(File f, int tag, long offset, int headLength) {
        this.f = f;
        this.tag = tag;
        this.offset = offset;
        this.headLength = headLength;
    }

    public long valueOffset() {
        // For example, a tag at 100 with the length octets 0x82 0x01 0x00 has a headLength of 4,
        // so the value starts at 104.
        return offset + headLength;
    }

    /** The whole TLV, read from the file. */
    public byte[] getData() throws IOException {
        // The file is opened on each call, and the whole element is held in memory.
        byte[] data = new byte[(int) totalLength];
        try (RandomAccessFile file = new RandomAccessFile(f, "r")) {
            file.seek(offset);
            file.readFully(data);
        }
        return data;
    }
}
