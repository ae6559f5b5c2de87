package cfca.sadk.lib.crypto.jni;

import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

/**
 * PKCS#1 v1.5 block padding for raw RSA done natively: block type 1 (private-key signing) and
 * block type 2 (public-key encryption), EM = 00 || BT || PS || 00 || M.
 */
public final class PKCS1Encoding {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PKCS1Encoding() {
    }

    /** Block type 2 to the key's modulus length. */
    public static byte[] addPKCS1Padding(byte[] message, RSAPublicKey key) {
        // Modulus length in bytes, rounded up: 2048 bits gives 256.
        return encode(message, (key.getModulus().bitLength() + 7) / 8, 2);
    }

    /** Removes block type 2 padding. */
    public static byte[] delPKCS1Padding(byte[] block) {
        return decode(block, 2);
    }

    /** The padded block of the given type (1 or 2) and length. */
    public static byte[] encode(byte[] message, int blockLength, int blockType) {
        // The 11 bytes are 00, BT, at least 8 padding bytes and the 00 separator. A 256-byte block
        // therefore holds at most 245 bytes of message.
        if (message.length > blockLength - 11) {
            throw new IllegalArgumentException("message too long for PKCS#1 v1.5 padding");
        }
        // block[0] stays 0, which keeps the value below the modulus.
        byte[] block = new byte[blockLength];
        block[1] = (byte) blockType;
        // padEnd is the index of the 00 separator. For a 256-byte block and a 36-byte message,
        // padding fills 2..218, the separator is at 219 and the message fills 220..255.
        int padEnd = blockLength - message.length - 1;
        for (int i = 2; i < padEnd; i++) {
            if (blockType == 1) {
                block[i] = (byte) 0xff;
            } else {
                do {
                    // A zero is redrawn, since on decode a zero would end the padding early.
                    block[i] = (byte) RANDOM.nextInt(256);
                } while (block[i] == 0);
            }
        }
        System.arraycopy(message, 0, block, padEnd + 1, message.length);
        return block;
    }

    /** The message of a padded block of the given type; fails on bad padding. */
    public static byte[] decode(byte[] block, int blockType) {
        int start = block.length > 0 && block[0] == 0 ? 1 : 0; // a leading zero may have been stripped
        // After the optional leading 00, at least 11 bytes must remain, starting with the expected
        // block type.
        if (block.length - start < 11 || block[start] != blockType) {
            throw new IllegalArgumentException("bad PKCS#1 v1.5 block");
        }
        int i = start + 1;
        for (; i < block.length && block[i] != 0; i++) {
            // Type 1 padding must be all 0xff. Type 2 accepts any nonzero byte.
            if (blockType == 1 && block[i] != (byte) 0xff) {
                throw new IllegalArgumentException("bad PKCS#1 v1.5 type 1 padding");
            }
        }
        // A separator is required, and i - start - 1 counts the padding bytes, which must be at
        // least 8. A separator in the last byte gives an empty message.
        if (i >= block.length || i - start - 1 < 8) {
            throw new IllegalArgumentException("bad PKCS#1 v1.5 padding length");
        }
        byte[] message = new byte[block.length - i - 1];
        System.arraycopy(block, i + 1, message, 0, message.length);
        return message;
    }
}
