package cfca.sadk.lib.crypto.jni;

import java.math.BigInteger;
import java.security.SecureRandom;

import cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import cfca.sadk.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the native SM2 of the vendor's JNI library (not available here): the same calls
 * on fixed 32-byte big-endian fields, computed with BouncyCastle. Ciphertext is raw C1||C2||C3
 * with C1 the 64-byte X||Y without the 0x04 byte.
 */
public class JNISM2 {

    private static final SecureRandom RANDOM = new SecureRandom();

    private JNISM2() {
    }

    private static void put32(BigInteger value, byte[] out) {
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, value), 0, out, 0, 32);
    }

    private static ECPoint point(byte[] x, byte[] y) {
        return SM2Params.sm2DomainParameters.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    public static boolean generateKeypair(byte[] d, byte[] x, byte[] y) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2Params.sm2DomainParameters, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        put32(((ECPrivateKeyParameters) pair.getPrivate()).getD(), d);
        put32(q.getAffineXCoord().toBigInteger(), x);
        put32(q.getAffineYCoord().toBigInteger(), y);
        return true;
    }

    public static boolean sign(byte[] hash, byte[] d, byte[] r, byte[] s) {
        BigInteger[] rs = SM2Params.sign(new BigInteger(1, d), hash, RANDOM);
        put32(rs[0], r);
        put32(rs[1], s);
        return true;
    }

    public static boolean verify(byte[] r, byte[] s, byte[] x, byte[] y, byte[] hash) {
        return SM2Params.verify(point(x, y), hash, new BigInteger(1, r), new BigInteger(1, s));
    }

    public static boolean encrypt(byte[] plain, byte[] x, byte[] y, byte[] out) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(point(x, y),
                SM2Params.sm2DomainParameters), RANDOM));
        byte[] encrypted = engine.processBlock(plain, 0, plain.length);
        System.arraycopy(encrypted, 1, out, 0, encrypted.length - 1);
        return true;
    }

    public static boolean decrypt(byte[] cipher, byte[] d, byte[] plain) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, d), SM2Params.sm2DomainParameters));
        byte[] input = Arrays.prepend(cipher, (byte) 0x04);
        byte[] decrypted = engine.processBlock(input, 0, input.length);
        System.arraycopy(decrypted, 0, plain, 0, decrypted.length);
        return true;
    }
}
