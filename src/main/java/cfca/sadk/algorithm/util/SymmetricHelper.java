/*
 * Runs the symmetric ciphers named by a Mechanism over byte arrays, streams and the encrypted
 * content of an enveloped file. Every path builds its cipher in newCipher and, except
 * encryptStream, wraps it in a cipher output stream from cipherStream. Closing that stream runs
 * the final block and padding, so each such method closes it before returning. Caller-supplied
 * output streams are wrapped by unclosing, so this close finishes the cipher without closing the
 * caller's stream. The file path reads the chunks recorded in ASN1Node trees, such as those
 * EnvelopFileParser builds, through one continuous decryption.
 */
package cfca.sadk.algorithm.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Node;
import cfca.sadk.org.bouncycastle.crypto.BlockCipher;
import cfca.sadk.org.bouncycastle.crypto.BufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.StreamCipher;
import cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import cfca.sadk.org.bouncycastle.crypto.engines.AESEngine;
import cfca.sadk.org.bouncycastle.crypto.engines.DESedeEngine;
import cfca.sadk.org.bouncycastle.crypto.engines.RC4Engine;
import cfca.sadk.org.bouncycastle.crypto.engines.SM4Engine;
import cfca.sadk.org.bouncycastle.crypto.io.CipherInputStream;
import cfca.sadk.org.bouncycastle.crypto.io.CipherOutputStream;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.org.bouncycastle.util.io.Streams;

/**
 * Symmetric encryption of bytes, streams and enveloped-file content: "SM4|DESede|AES/CBC|ECB/PKCS7Padding" (the CBC IV
 * in a CBCParam) and "RC4". No native cipher exists, so both values of useJNI run the
 * BouncyCastle cipher.
 */
public final class SymmetricHelper {

    private SymmetricHelper() {
    }

    public static byte[] dataEncrypt(boolean useJNI, Mechanism mechanism, byte[] key, byte[] data) throws PKIException {
        return crypt(true, mechanism, key, data);
    }

    public static byte[] dataDecrypt(boolean useJNI, Mechanism mechanism, byte[] key, byte[] data) throws PKIException {
        return crypt(false, mechanism, key, data);
    }

    public static void fileEncrypt(boolean useJNI, Mechanism mechanism, byte[] key, InputStream in, OutputStream out)
            throws PKIException {
        crypt(true, mechanism, key, in, out);
    }

    public static void fileDecrypt(boolean useJNI, Mechanism mechanism, byte[] key, InputStream in, OutputStream out)
            throws PKIException {
        crypt(false, mechanism, key, in, out);
    }

    private static byte[] crypt(boolean encrypt, Mechanism mechanism, byte[] key, byte[] data) throws PKIException {
        // Sized for the input plus one padding block of up to 16 bytes, which PKCS7 padding adds
        // on encryption; the buffer grows if needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        OutputStream cipherOut = cipherStream(encrypt, mechanism, key, out);
        try {
            cipherOut.write(data);
            // close() runs the cipher's final step. On encryption it writes the last padded block;
            // on decryption it strips the padding. Padding failures therefore show up at close,
            // not at write.
            cipherOut.close();
        } catch (IOException e) {
            throw new PKIException(mechanism + (encrypt ? " encrypt" : " decrypt") + " failure: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static void crypt(boolean encrypt, Mechanism mechanism, byte[] key, InputStream in, OutputStream out)
            throws PKIException {
        // The cipher stream can be closed without closing the caller's stream. The input stream is
        // not closed either.
        OutputStream cipherOut = cipherStream(encrypt, mechanism, key, unclosing(out));
        try {
            Streams.pipeAll(in, cipherOut);
            cipherOut.close();
        } catch (IOException e) {
            throw new PKIException(mechanism + (encrypt ? " encrypt" : " decrypt") + " failure: " + e.getMessage(), e);
        }
    }

    /** The caller's stream, flushed but not closed by close(). */
    private static OutputStream unclosing(OutputStream out) {
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Without this override FilterOutputStream would write the array one byte at a
                // time.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // Only flushes, because the caller owns the stream and closes it.
                flush();
            }
        };
    }

    public static byte[] dataEncrypt(boolean useJNI, SymmetricParams params, byte[] data) throws PKIException {
        return dataEncrypt(useJNI, params.mechanism, params.symmetricKey, data);
    }

    /** Decrypts the value of the encrypted-content node, read from its file. */
    public static void fileDecrypt(boolean useJNI, SymmetricParams params, ASN1Node encryptedContentNode,
            OutputStream out) throws PKIException {
        // The node records the file it came from. That file is opened read-only for this call and
        // closed afterwards.
        try (RandomAccessFile sourceFile = new RandomAccessFile(encryptedContentNode.f, "r")) {
            fileDecrypt(useJNI, params, encryptedContentNode, out, sourceFile);
        } catch (IOException e) {
            throw new PKIException("read " + encryptedContentNode.f + " failure: " + e.getMessage(), e);
        }
    }

    /** Decrypts the node's value, or the values of its chunks in order, read from sourceFile. */
    public static void fileDecrypt(boolean useJNI, SymmetricParams params, ASN1Node encryptedContentNode,
            OutputStream out, RandomAccessFile sourceFile) throws PKIException {
        // A node without children is decrypted from its own value. A constructed node, such as BER
        // content split into OCTET STRING chunks, is decrypted from its children's values in
        // order, skipping their headers.
        List<ASN1Node> parts = encryptedContentNode.childNodes.isEmpty()
                ? Collections.singletonList(encryptedContentNode) : encryptedContentNode.childNodes;
        // One cipher spans all chunks, since chunk boundaries need not fall on block boundaries;
        // only the final close strips padding.
        OutputStream plain = cipherStream(false, params.mechanism, params.symmetricKey, unclosing(out));
        byte[] buffer = new byte[64 * 1024];
        try {
            for (ASN1Node part : parts) {
                sourceFile.seek(part.valueOffset());
                for (long remaining = part.valueLength; remaining > 0;) {
                    // The cast is safe because the count never exceeds the 64 KiB buffer. For
                    // example, a 100000-byte value is read as 65536 and then 34464 bytes.
                    int read = sourceFile.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // A file shorter than the node's recorded length is an error, not a silent
                    // truncation.
                    if (read < 0) {
                        throw new IOException("the encrypted content ends early");
                    }
                    plain.write(buffer, 0, read);
                    remaining -= read;
                }
            }
            plain.close();
        } catch (IOException e) {
            throw new PKIException(params.mechanismType + " decrypt failure: " + e.getMessage(), e);
        }
    }

    /** The ciphertext of the stream, produced as it is read. */
    public static InputStream encryptStream(boolean useJNI, Mechanism mechanism, byte[] key, InputStream in)
            throws PKIException {
        // Encryption happens as the caller reads; padding is added once the source stream ends.
        Object cipher = newCipher(true, mechanism, key);
        return cipher instanceof StreamCipher ? new CipherInputStream(in, (StreamCipher) cipher)
                : new CipherInputStream(in, (BufferedBlockCipher) cipher);
    }

    private static OutputStream cipherStream(boolean encrypt, Mechanism mechanism, byte[] key, OutputStream out)
            throws PKIException {
        Object cipher = newCipher(encrypt, mechanism, key);
        return cipher instanceof StreamCipher ? new CipherOutputStream(out, (StreamCipher) cipher)
                : new CipherOutputStream(out, (BufferedBlockCipher) cipher);
    }

    /** An initialised StreamCipher (RC4) or BufferedBlockCipher. */
    private static Object newCipher(boolean encrypt, Mechanism mechanism, byte[] key) throws PKIException {
        // Names are matched case-sensitively: "RC4" exactly, or three slash-separated parts such
        // as "AES/CBC/PKCS7Padding", which split into engine, mode and padding.
        if (mechanism == null || key == null) {
            throw new PKIException("symmetric cipher failure with missing mechanism or key");
        }
        String type = mechanism.getMechanismType();
        if ("RC4".equals(type)) {
            RC4Engine rc4 = new RC4Engine();
            // RC4 takes the key alone, with no IV or padding.
            rc4.init(encrypt, new KeyParameter(key));
            return rc4;
        }
        String[] parts = type == null ? new String[0] : type.split("/");
        // A two-part name such as "SM4/CBC", or one with any padding other than PKCS7Padding, is
        // rejected before an engine is made.
        if (parts.length != 3 || !"PKCS7Padding".equals(parts[2])) {
            throw new PKIException("not supported symmetric mechanism: " + type);
        }
        BlockCipher engine;
        if ("SM4".equals(parts[0])) {
            engine = new SM4Engine();
        } else if ("DESede".equals(parts[0])) {
            engine = new DESedeEngine();
        } else if ("AES".equals(parts[0])) {
            engine = new AESEngine();
        } else {
            throw new PKIException("not supported symmetric mechanism: " + type);
        }
        CipherParameters parameters = new KeyParameter(key);
        if ("CBC".equals(parts[1])) {
            Object param = mechanism.getParam();
            // CBC needs its IV from a CBCParam. A missing parameter or a null IV fails here rather
            // than at init.
            byte[] iv = param instanceof CBCParam ? ((CBCParam) param).getIv() : null;
            if (iv == null) {
                throw new PKIException("missing IV for " + type);
            }
            engine = new CBCBlockCipher(engine);
            parameters = new ParametersWithIV(parameters, iv);
        } else if (!"ECB".equals(parts[1])) {
            throw new PKIException("not supported symmetric mechanism: " + type);
        }
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
        try {
            cipher.init(encrypt, parameters);
        } catch (IllegalArgumentException e) {
            throw new PKIException(type + " init failure: " + e.getMessage(), e);
        }
        return cipher;
    }
}
