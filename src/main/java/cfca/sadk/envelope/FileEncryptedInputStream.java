package cfca.sadk.envelope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.SymmetricHelper;

/** The symmetric ciphertext of a file, produced as it is read; its length is known in advance. */
public class FileEncryptedInputStream extends FilterInputStream {

    private final int encryptedLength;

    public FileEncryptedInputStream(boolean useJNI, File sourceFile, byte[] symmetricKey, Mechanism mechanism)
            throws PKIException, IOException {
        // The ciphertext is produced as this stream is read; nothing is encrypted in advance.
        super(SymmetricHelper.encryptStream(useJNI, mechanism, symmetricKey, new FileInputStream(sourceFile)));
        String type = mechanism.getMechanismType();
        long plain = sourceFile.length();
        if ("RC4".equals(type)) {
            // RC4 is a stream cipher without padding, so the ciphertext is exactly as long as the
            // file.
            encryptedLength = (int) plain;
        } else {
            // DESede uses 8-byte blocks; every other block cipher here is taken to use 16.
            int block = type.startsWith("DESede") ? 8 : 16;
            // PKCS#7 always adds 1 to block bytes: a 32-byte file with 16-byte blocks gives 48, a
            // 33-byte file also 48.
            encryptedLength = (int) ((plain / block + 1) * block);
        }
    }

    /** The length of the whole ciphertext (PKCS#7 padding included). */
    int getEncryptedLength() {
        return encryptedLength;
    }
}
