package cfca.sadk.org.bouncycastle.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * A primitive DER element (one tag byte) whose contents of known length are copied from a stream
 * when it is encoded, so a large value is never held in memory. It can be encoded once.
 */
public class DERStreamedPrimitive extends ASN1Primitive {

    private final int tag;
    private final InputStream contents;
    private final int length;

    /** tag is the whole identifier octet, e.g. 0x80 for [0] IMPLICIT primitive. */
    public DERStreamedPrimitive(int tag, InputStream contents, int length) {
        this.tag = tag;
        this.contents = contents;
        this.length = length;
    }

    @Override
    boolean isConstructed() {
        return false;
    }

    @Override
    int encodedLength() {
        // One tag byte, then the length octets, then the contents. For example, length 300 gives 1
        // + 3 + 300 = 304.
        return 1 + StreamUtil.calculateBodyLength(length) + length;
    }

    @Override
    void encode(ASN1OutputStream out, boolean withTag) throws IOException {
        if (withTag) {
            out.write(tag);
        }
        out.writeLength(length);
        byte[] buffer = new byte[64 * 1024];
        int remaining = length;
        while (remaining > 0) {
            // Never reads past length, so the stream may continue beyond the contents.
            int read = contents.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                // A short stream fails only after the tag and length have been written.
                throw new IOException("the stream ended " + remaining + " bytes early");
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        // The stream is closed after copying, so the element cannot be encoded a second time.
        contents.close();
    }

    @Override
    boolean asn1Equals(ASN1Primitive other) {
        // The contents are a one-shot stream that cannot be compared, so only the same instance is
        // equal. hashCode follows this.
        return other == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
