/*
 * Reads and writes whole files or streams in one call, holding all the bytes in memory.
 */
package cfca.sadk.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import cfca.sadk.org.bouncycastle.util.io.Streams;

/** Whole-file and whole-stream read and write helpers. */
public final class FileHelper {

    private FileHelper() {
    }

    public static byte[] read(String filePath) throws IOException {
        // The file is read in full, so memory use grows with the file size.
        return Files.readAllBytes(new File(filePath).toPath());
    }

    public static byte[] read(InputStream in) throws IOException {
        return Streams.readAll(in);
    }

    public static void write(String filePath, byte[] data) throws IOException {
        Files.write(new File(filePath).toPath(), data);
    }

    /** Writes the bytes and closes the stream. */
    public static void writeBytesToFile(byte[] data, OutputStream out) throws IOException {
        // The finally block closes the stream even when the write throws, so the caller must not
        // use the stream afterwards.
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
