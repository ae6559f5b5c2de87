/*
 * Holds its key store, login flag and session counter in static fields, so all instances in the
 * JVM share one token, and init leaves the keys alone once they exist. openSession numbers
 * sessions upward from 101 and gives each session four slots, for sign, verify, encrypt and
 * decrypt. The Init methods put a handle and mechanism into a slot, and the matching operation
 * reads them back, throwing when that slot is empty. A handle is halved and split by four to find
 * its key, so handle 29 gives "00003/2", the public object.
 */
package cryptokit.jni;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.sadk.org.bouncycastle.crypto.ec.CustomNamedCurves;
import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.crypto.signers.ECDSASigner;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the crypto card's vendor PKCS#11 library (the card is not available here): a
 * software token in this JVM, with the calls the card layer makes, computed with BouncyCastle.
 * At init it holds SM2 signature (usage 2) and encryption (usage 1) key pairs for CKIDs 1 to 10,
 * prime256v1 pairs for CKIDs 51 to 55, and an internal protection key. The user PIN is the
 * token's factory PIN abcd1234. Signatures are raw r||s over a given 32-byte hash; ciphertext is
 * raw C1||C3||C2 without the 0x04 byte; the external mechanisms take this key's X||Y followed by
 * the data. An operation stays initialised on its session after use.
 */
public class JNIP11 {

    public final long CKU_USER = 1;

    private static final int CKR_OK = 0;
    private static final int CKR_KEY_HANDLE_INVALID = 0x60;
    private static final int CKR_KEY_TYPE_INCONSISTENT = 0x63;
    private static final int CKR_MECHANISM_INVALID = 0x70;
    private static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
    private static final int CKR_PIN_INCORRECT = 0xA0;
    private static final int CKR_SIGNATURE_INVALID = 0xC0;
    private static final int CKR_USER_NOT_LOGGED_IN = 0x101;

    private static final int CKM_SM2_SIGN_VERIFY = 0x00010002;
    private static final int CKM_SM2_EXTERNAL_VERIFY = 0x0001000C;
    private static final int CKM_SM2_EXTERNAL_ENCRYPT = 0x0001000D;
    private static final long INTERNAL_ENC_KEYHANDLE = -1040183278L;
    private static final int SLOT = 1;
    private static final String PIN = "abcd1234";

    private static final ECDomainParameters SM2 = SM2Params.sm2DomainParameters;
    private static final ECDomainParameters P256;

    static {
        X9ECParameters x9 = CustomNamedCurves.getByName("P-256");
        P256 = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A key pair on the token. */
    private static final class TokenKey {
        final ECDomainParameters domain;
        final BigInteger d;
        final ECPoint q;

        TokenKey(ECDomainParameters domain, BigInteger d, ECPoint q) {
            this.domain = domain;
            this.d = d;
            this.q = q.normalize();
        }

        boolean isSM2() {
            return domain == SM2;
        }
    }

    /** The operation initialised on a session: the key handle and mechanism. */
    private static final class Operation {
        final long keyHandle;
        final int mechanism;

        Operation(long keyHandle, int mechanism) {
            this.keyHandle = keyHandle;
            this.mechanism = mechanism;
        }
    }

    // the token, shared by every JNIP11 of this JVM as the card is by every process
    private static final Map<String, TokenKey> KEYS = new TreeMap<String, TokenKey>();
    private static TokenKey protectKey;
    private static volatile boolean loggedIn;
    private static final AtomicLong SESSIONS = new AtomicLong(100);
    private static final Map<Long, Operation[]> OPERATIONS = new ConcurrentHashMap<Long, Operation[]>();

    private static final int SIGN = 0, VERIFY = 1, ENCRYPT = 2, DECRYPT = 3;

    public JNIP11() {
    }

    private static TokenKey generate(ECDomainParameters domain) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        return new TokenKey(domain, ((ECPrivateKeyParameters) pair.getPrivate()).getD(),
                ((ECPublicKeyParameters) pair.getPublic()).getQ());
    }

    private static String name(int ckid, int keyUsage) {
        return String.format("%05d/%d", ckid, keyUsage);
    }

    public void loadLib(String p11LibPath) {
    }

    public void unloadLib() {
    }

    public synchronized void init() {
        synchronized (KEYS) {
            if (!KEYS.isEmpty()) {
                return;
            }
            for (int ckid = 1; ckid <= 10; ckid++) {
                KEYS.put(name(ckid, 2), generate(SM2));
                KEYS.put(name(ckid, 1), generate(SM2));
            }
            for (int ckid = 51; ckid <= 55; ckid++) {
                KEYS.put(name(ckid, 2), generate(P256));
            }
            protectKey = generate(SM2);
        }
    }

    public void uninit() {
        loggedIn = false;
    }

    public int getTokenList(int[] slots) {
        slots[0] = SLOT;
        return 1;
    }

    public String getTokenInfo(int slot) {
        return "software token (stand-in) slot=" + slot + " keys=" + KEYS.size();
    }

    public long openSession(int slot) throws Exception {
        if (slot != SLOT) {
            throw new Exception("no token in slot " + slot);
        }
        long session = SESSIONS.incrementAndGet();
        OPERATIONS.put(session, new Operation[4]);
        return session;
    }

    public int login(long session, int userType, byte[] pin, int pinLength) {
        if (userType != CKU_USER || !PIN.equals(new String(pin, 0, pinLength, StandardCharsets.UTF_8))) {
            return CKR_PIN_INCORRECT;
        }
        loggedIn = true;
        return CKR_OK;
    }

    /** '|'-separated CKIDs; one repeated right after itself also has an encryption pair. */
    public String getCKIDList(long session) {
        StringBuilder list = new StringBuilder();
        synchronized (KEYS) {
            for (String key : KEYS.keySet()) {
                if (list.length() > 0) {
                    list.append('|');
                }
                list.append(Integer.parseInt(key.substring(0, 5)));
            }
        }
        return list.toString();
    }

    /** Handles: (CKID * 4 + usage) * 2 + 1 for the public object, + 0 for the private one. */
    public long getKeyHandle(long session, byte[] ckid, int keyUsage, boolean isPublic, boolean flag) {
        int id = Integer.parseInt(new String(ckid, StandardCharsets.UTF_8).trim());
        synchronized (KEYS) {
            if (!KEYS.containsKey(name(id, keyUsage))) {
                return 0;
            }
        }
        return ((long) id * 4 + keyUsage) * 2 + (isPublic ? 1 : 0);
    }

    private static TokenKey key(long handle) {
        synchronized (KEYS) {
            return KEYS.get(name((int) (handle / 2 / 4), (int) (handle / 2 % 4)));
        }
    }

    /**
     * Copies into and out of the callers' buffers are atomic with respect to each other, as a
     * native call's single memcpy is, so threads that share buffers read whole results.
     */
    private static final Object BUFFERS = new Object();

    private static byte[] read(byte[] buffer) {
        synchronized (BUFFERS) {
            return buffer.clone();
        }
    }

    private static void write(byte[] result, int from, byte[] buffer, int length) {
        synchronized (BUFFERS) {
            System.arraycopy(result, from, buffer, 0, length);
        }
    }

    private static void put32(BigInteger value, byte[] out, int offset) {
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, value), 0, out, offset, 32);
    }

    public int exportSM2PublicKey(long session, long publicKeyHandle, byte[] x, byte[] y) {
        TokenKey key = key(publicKeyHandle);
        if (key == null || publicKeyHandle % 2 != 1) {
            return CKR_KEY_HANDLE_INVALID;
        }
        put32(key.q.getAffineXCoord().toBigInteger(), x, 0);
        put32(key.q.getAffineYCoord().toBigInteger(), y, 0);
        return CKR_OK;
    }

    private int initialise(long session, int operation, long keyHandle, int mechanism, boolean privateKey) {
        Operation[] operations = OPERATIONS.get(session);
        if (operations == null) {
            return CKR_KEY_HANDLE_INVALID;
        }
        boolean external = mechanism == CKM_SM2_EXTERNAL_VERIFY || mechanism == CKM_SM2_EXTERNAL_ENCRYPT;
        if (!external && (key(keyHandle) == null || (keyHandle % 2 == 0) != privateKey)) {
            return CKR_KEY_HANDLE_INVALID;
        }
        if (privateKey && !loggedIn) {
            return CKR_USER_NOT_LOGGED_IN;
        }
        operations[operation] = new Operation(keyHandle, mechanism);
        return CKR_OK;
    }

    private static Operation operation(long session, int operation) throws Exception {
        Operation[] operations = OPERATIONS.get(session);
        if (operations == null || operations[operation] == null) {
            throw new Exception("CKR_OPERATION_NOT_INITIALIZED 0x" + Integer.toHexString(CKR_OPERATION_NOT_INITIALIZED));
        }
        return operations[operation];
    }

    public int signInit(long session, long privateKeyHandle, int mechanism, int param) {
        return mechanism == CKM_SM2_SIGN_VERIFY ? initialise(session, SIGN, privateKeyHandle, mechanism, true)
                : CKR_MECHANISM_INVALID;
    }

    /** Raw r||s over the 32-byte hash: SM2 for SM2 keys, ECDSA for prime256v1 keys; returns 64. */
    public int signHash(long session, byte[] hash, byte[] signature) throws Exception {
        TokenKey key = key(operation(session, SIGN).keyHandle);
        BigInteger[] rs;
        if (key.isSM2()) {
            rs = SM2Params.sign(key.d, hash, RANDOM);
        } else {
            ECDSASigner signer = new ECDSASigner();
            signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(key.d, key.domain), RANDOM));
            rs = signer.generateSignature(hash);
        }
        write(Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1])),
                0, signature, 64);
        return 64;
    }

    public int verifyInit(long session, long publicKeyHandle, int mechanism, int param) {
        if (mechanism != CKM_SM2_SIGN_VERIFY && mechanism != CKM_SM2_EXTERNAL_VERIFY) {
            return CKR_MECHANISM_INVALID;
        }
        return initialise(session, VERIFY, publicKeyHandle, mechanism, false);
    }

    /** 0 when the 64-byte r||s signature of the hash (or of the external data) is valid. */
    public int verify(long session, byte[] input, byte[] signatureInput) throws Exception {
        byte[] data = read(input);
        byte[] signature = read(signatureInput);
        Operation operation = operation(session, VERIFY);
        TokenKey key;
        byte[] hash = data;
        if (operation.mechanism == CKM_SM2_EXTERNAL_VERIFY) {
            key = external(data);
            hash = Arrays.copyOfRange(data, 64, data.length);
        } else {
            key = key(operation.keyHandle);
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        boolean valid;
        if (key.isSM2()) {
            valid = SM2Params.verify(key.q, hash, r, s);
        } else {
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(key.q, key.domain));
            valid = signer.verifySignature(hash, r, s);
        }
        return valid ? CKR_OK : CKR_SIGNATURE_INVALID;
    }

    /** The SM2 public key at the start of external data (X||Y). */
    private static TokenKey external(byte[] data) {
        ECPoint q = SM2.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(data, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(data, 32, 64)));
        return new TokenKey(SM2, null, q);
    }

    public int encryptInit(long session, long publicKeyHandle, int mechanism) {
        if (mechanism != 0 && mechanism != CKM_SM2_EXTERNAL_ENCRYPT) {
            return CKR_MECHANISM_INVALID;
        }
        if (mechanism == 0 && key(publicKeyHandle) != null && !key(publicKeyHandle).isSM2()) {
            return CKR_KEY_TYPE_INCONSISTENT;
        }
        return initialise(session, ENCRYPT, publicKeyHandle, mechanism, false);
    }

    /** Raw C1||C3||C2 without 0x04 into out; returns the bytes written. */
    public int encryptMsg(long session, byte[] input, byte[] out) throws Exception {
        byte[] data = read(input);
        Operation operation = operation(session, ENCRYPT);
        TokenKey key = key(operation.keyHandle);
        byte[] plain = data;
        if (operation.mechanism == CKM_SM2_EXTERNAL_ENCRYPT) {
            key = external(data);
            plain = Arrays.copyOfRange(data, 64, data.length);
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(key.q, SM2), RANDOM));
        byte[] encrypted = engine.processBlock(plain, 0, plain.length);
        write(encrypted, 1, out, encrypted.length - 1);
        return encrypted.length - 1;
    }

    public int decryptInit(long session, long privateKeyHandle) {
        if (key(privateKeyHandle) != null && !key(privateKeyHandle).isSM2()) {
            return CKR_KEY_TYPE_INCONSISTENT;
        }
        return initialise(session, DECRYPT, privateKeyHandle, 0, true);
    }

    public int decryptMsg(long session, byte[] in, byte[] out) throws Exception {
        byte[] plain = sm2Decrypt(key(operation(session, DECRYPT).keyHandle).d, read(in));
        write(plain, 0, out, plain.length);
        return plain.length;
    }

    private static byte[] sm2Decrypt(BigInteger d, byte[] c1c3c2) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, SM2));
        byte[] input = Arrays.prepend(c1c3c2, (byte) 0x04);
        return engine.processBlock(input, 0, input.length);
    }

    /** X||Y of the internal protection key, to which imported private keys are encrypted. */
    public int exportProtectKey(long session, long keyHandle, byte[] out) {
        if (keyHandle != INTERNAL_ENC_KEYHANDLE || protectKey == null) {
            return CKR_KEY_HANDLE_INVALID;
        }
        put32(protectKey.q.getAffineXCoord().toBigInteger(), out, 0);
        put32(protectKey.q.getAffineYCoord().toBigInteger(), out, 32);
        return CKR_OK;
    }

    /**
     * Imports a pair from the 192-byte blob: the 32-byte private key encrypted to the protection
     * key (raw C1||C3||C2, 128 bytes), then X and Y.
     */
    public int ImportSM2KeyPair(long session, int keyUsage, String ckid, byte[] encryptedKeyPair) throws Exception {
        if (!loggedIn) {
            return CKR_USER_NOT_LOGGED_IN;
        }
        BigInteger d = new BigInteger(1, sm2Decrypt(protectKey.d, Arrays.copyOfRange(encryptedKeyPair, 0, 128)));
        ECPoint q = SM2.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(encryptedKeyPair, 128, 160)),
                new BigInteger(1, Arrays.copyOfRange(encryptedKeyPair, 160, 192)));
        if (!SM2.getG().multiply(d).normalize().equals(q.normalize())) {
            return CKR_KEY_TYPE_INCONSISTENT;
        }
        synchronized (KEYS) {
            KEYS.put(name(Integer.parseInt(ckid.trim()), keyUsage), new TokenKey(SM2, d, q));
        }
        return CKR_OK;
    }
}
