/*
 * Walks an enveloped-data file header by header, recording each element's tag, offset and lengths
 * and recursing into constructed elements of both definite and indefinite length. parser() must
 * run once before the getters: it parses the whole file, then picks the recipientInfos SET and the
 * encryptedContentInfo SEQUENCE from the EnvelopedData's direct children. The getters return null
 * until then, and also when such a child is absent.
 */
package cfca.sadk.asn1.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads an EnvelopedData file, DER or BER, into nodes that keep their place in the file:
 * ContentInfo { contentType, [0] EnvelopedData { version, [0] originatorInfo OPTIONAL,
 * recipientInfos SET, encryptedContentInfo SEQUENCE, ... } }. Primitive values are not read.
 */
public class EnvelopFileParser {

    private final File file;
    private ASN1Node receiverNode;
    private ASN1Node encryptedNode;

    public EnvelopFileParser(File envelopedFile) {
        this.file = envelopedFile;
    }

    public void parser() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            ASN1Node contentInfo = parse(in, 0, in.length());
            // Child 1 of ContentInfo is the [0] wrapper, and its first child is the EnvelopedData.
            // A file with fewer elements throws IndexOutOfBoundsException, which becomes an
            // IOException below.
            ASN1Node envelopedData = contentInfo.childNodes.get(1).childNodes.get(0);
            for (ASN1Node child : envelopedData.childNodes) {
                // The first SET is recipientInfos, and the first SEQUENCE after it is
                // encryptedContentInfo. version (INTEGER) and originatorInfo ([0]) have other
                // tags, so neither is picked.
                if (child.tag == 0x31 && receiverNode == null) {
                    receiverNode = child;
                } else if (child.tag == 0x30 && receiverNode != null && encryptedNode == null) {
                    encryptedNode = child;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("not an EnvelopedData file", e);
        }
    }

    /** The element at offset, its constructed children parsed too. */
    private ASN1Node parse(RandomAccessFile in, long offset, long limit) throws IOException {
        // Six bytes cover a one-byte tag, the first length byte and up to four more length bytes.
        // The read stops at limit, so bytes past the parent are never taken as header.
        byte[] header = new byte[6];
        in.seek(offset);
        int read = in.read(header, 0, (int) Math.min(header.length, limit - offset));
        if (read < 2) {
            throw new IOException("truncated element at " + offset);
        }
        int tag = header[0] & 0xff;
        // When the low five tag bits are all set, the tag continues in further bytes, which this
        // reader does not decode.
        if ((tag & 0x1f) == 0x1f) {
            throw new IOException("multi-byte tags are not supported, at " + offset);
        }
        int first = header[1] & 0xff;
        long length;
        int headLength;
        // In the short form, 0x05 means length 5. 0x80 marks indefinite length, kept as -1. In the
        // long form, 0x82 0x01 0x00 gives count 2, length 256 and a four-byte header.
        if (first < 0x80) {
            length = first;
            headLength = 2;
        } else if (first == 0x80) {
            length = -1;
            headLength = 2;
        } else {
            int count = first & 0x7f;
            // The header is rejected when it gives more than four length bytes or fewer bytes were
            // read than the count needs. Four bytes keep the length below 2^32.
            if (count > 4 || read < 2 + count) {
                throw new IOException("bad length at " + offset);
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (header[2 + i] & 0xff);
            }
            headLength = 2 + count;
        }
        ASN1Node node = new ASN1Node(file, tag, offset, headLength);
        long position = node.valueOffset();
        if ((tag & 0x20) != 0) {
            // An indefinite-length element may run up to its parent's end; its real end is found
            // by its end-of-contents octets.
            long end = length < 0 ? limit : position + length;
            while (position < end) {
                // Two zero bytes where a child would start end an indefinite value. valueLength
                // excludes them, while totalLength counts them.
                if (length < 0 && isEndOfContents(in, position)) {
                    node.valueLength = position - node.valueOffset();
                    node.totalLength = headLength + node.valueLength + 2;
                    return node;
                }
                // Each child is bounded by this element's end, so a child that overruns its parent
                // fails its own check.
                ASN1Node child = parse(in, position, end);
                node.childNodes.add(child);
                position += child.totalLength;
            }
            if (length < 0) {
                throw new IOException("missing end-of-contents for the element at " + offset);
            }
        } else if (length < 0) {
            throw new IOException("indefinite length of a primitive element at " + offset);
        }
        // A primitive value is skipped, not read. This checks that the declared length fits inside
        // the parent, or inside the file for the outermost element.
        if (position - node.valueOffset() > length || node.valueOffset() + length > limit) {
            throw new IOException("the element at " + offset + " runs past its parent");
        }
        node.valueLength = length;
        node.totalLength = headLength + length;
        return node;
    }

    private static boolean isEndOfContents(RandomAccessFile in, long position) throws IOException {
        in.seek(position);
        // At end of file read returns -1, so a truncated file is not mistaken for end-of-contents.
        // The second byte is read only when the first is zero.
        return in.read() == 0 && in.read() == 0;
    }

    public ASN1Node getReceiver_node() {
        return receiverNode;
    }

    public ASN1Node getEncrypted_node() {
        return encryptedNode;
    }
}
