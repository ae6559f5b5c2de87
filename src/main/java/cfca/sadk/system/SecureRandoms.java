/*
 * Keeps one process-wide SecureRandom for random byte arrays and hands out separate SecureRandom
 * objects on request.
 */
package cfca.sadk.system;

import java.security.SecureRandom;

/** A shared source of random bytes and of new SecureRandom instances. */
public final class SecureRandoms {

    private static final SecureRandoms INSTANCE = new SecureRandoms();

    /**
     * This single generator serves every genBytes call through the shared instance.
     */
    private final SecureRandom random = new SecureRandom();

    private SecureRandoms() {
    }

    public static SecureRandoms getInstance() {
        return INSTANCE;
    }

    public byte[] genBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Returns a new generator on each call instead of the shared one.
     */
    public SecureRandom newSecureRandom() {
        return new SecureRandom();
    }
}
