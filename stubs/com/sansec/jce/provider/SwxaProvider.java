package com.sansec.jce.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.Arrays;

/**
 * Stand-in for the hardware security module's JCE provider (the device is not available here):
 * the names HardLib asks for, with the work handed on to BouncyCastle. Key pairs generated with
 * initialize(keyNum << 16 [| 0x80000000 for the encryption pair]) are kept by index, as the
 * device keeps its non-exportable keys. "SM2" signs a given hash (DER output, no Z); the "SM2"
 * cipher writes raw C1||C2||C3 without the 0x04 byte.
 */
public final class SwxaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** The device's stored key pairs, by algorithm and index code. */
    private static final Map<String, KeyPair> STORED = new ConcurrentHashMap<String, KeyPair>();

    public SwxaProvider() {
        super("SwxaJCE", 1.0, "stand-in for the SwxaJCE hardware provider");
        service("KeyPairGenerator", "SM2", () -> new IndexedKeyPairGenerator("SM2"));
        service("KeyPairGenerator", "RSA", () -> new IndexedKeyPairGenerator("RSA"));
        service("KeyFactory", "SM2", () -> new DelegatingKeyFactory());
        service("Signature", "SM2", () -> new SM2HashSignature());
        service("Signature", "sm3WithSM2Encryption", () -> new DelegatingSignature("SM3withSM2"));
        service("Signature", "sha1WithRSAEncryption", () -> new DelegatingSignature("SHA1withRSA"));
        service("Signature", "sha256WithRSAEncryption", () -> new DelegatingSignature("SHA256withRSA"));
        service("Signature", "md5WithRSAEncryption", () -> new DelegatingSignature("MD5withRSA"));
        service("Signature", "sha256WithECDSAEncryption", () -> new DelegatingSignature("SHA256withECDSA"));
        service("Cipher", "SM2", () -> new SM2Cipher());
        service("Cipher", "RSA/ECB/PKCS1PADDING", () -> new RSACipher());
        service("Cipher", "RSA", () -> new RSACipher());
    }

    private interface Factory {
        Object create() throws Exception;
    }

    private void service(String type, String algorithm, Factory factory) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) throws java.security.NoSuchAlgorithmException {
                try {
                    return factory.create();
                } catch (Exception e) {
                    throw new java.security.NoSuchAlgorithmException(algorithm, e);
                }
            }
        });
    }

    /** Exportable pairs for a key length, stored pairs for an index code. */
    static final class IndexedKeyPairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private int code;
        private SecureRandom random = new SecureRandom();

        IndexedKeyPairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            this.code = keysize;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a key length or an index code");
        }

        private KeyPair generate(int keysize) {
            try {
                if ("SM2".equals(algorithm)) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
                    generator.initialize(new ECGenParameterSpec(SM2Params.CURVE_NAME), random);
                    return generator.generateKeyPair();
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
                generator.initialize(keysize, random);
                return generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            boolean indexed = code < 0 || (code >>> 16) != 0;
            if (!indexed) {
                return generate(code);
            }
            return STORED.computeIfAbsent(algorithm + ":" + code, key -> generate(2048));
        }
    }

    static final class DelegatingKeyFactory extends KeyFactorySpi {
        private final KeyFactory ec;

        DelegatingKeyFactory() throws Exception {
            ec = KeyFactory.getInstance("EC", BC);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws java.security.spec.InvalidKeySpecException {
            return ec.generatePublic(keySpec);
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws java.security.spec.InvalidKeySpecException {
            return ec.generatePrivate(keySpec);
        }

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
                throws java.security.spec.InvalidKeySpecException {
            return ec.getKeySpec(key, keySpec);
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            return ec.translateKey(key);
        }
    }

    /** A signature without parameters. */
    abstract static class PlainSignature extends SignatureSpi {
        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    /** Whole-message signatures, handed on to BouncyCastle. */
    static final class DelegatingSignature extends PlainSignature {
        private final java.security.Signature signature;

        DelegatingSignature(String bcName) throws Exception {
            signature = java.security.Signature.getInstance(bcName, BC);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            signature.initSign(privateKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }
    }

    /** SM2 over the given 32-byte hash (no Z); the signature is DER SEQUENCE { r, s }. */
    static final class SM2HashSignature extends PlainSignature {
        private final java.io.ByteArrayOutputStream hash = new java.io.ByteArrayOutputStream();
        private ECPrivateKey privateKey;
        private ECPublicKey publicKey;

        @Override
        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            publicKey = (ECPublicKey) translate(key);
            hash.reset();
        }

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            privateKey = (ECPrivateKey) translate(key);
            hash.reset();
        }

        @Override
        protected void engineUpdate(byte b) {
            hash.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            hash.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            BigInteger[] rs = SM2Params.sign(privateKey.getD(), hash.toByteArray(), new SecureRandom());
            hash.reset();
            try {
                return new DERSequence(new ASN1Integer[] {new ASN1Integer(rs[0]), new ASN1Integer(rs[1])}).getEncoded();
            } catch (java.io.IOException e) {
                throw new SignatureException(e);
            }
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            try {
                ASN1Sequence sequence = ASN1Sequence.getInstance(sigBytes);
                return SM2Params.verify(publicKey.getQ(), hash.toByteArray(),
                        ASN1Integer.getInstance(sequence.getObjectAt(0)).getPositiveValue(),
                        ASN1Integer.getInstance(sequence.getObjectAt(1)).getPositiveValue());
            } catch (RuntimeException e) {
                throw new SignatureException("not a DER SM2 signature", e);
            } finally {
                hash.reset();
            }
        }
    }

    /** BouncyCastle's view of an EC key of any class. */
    static Key translate(Key key) throws InvalidKeyException {
        try {
            return KeyFactory.getInstance("EC", BC).translateKey(key);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e);
        }
    }

    /** A cipher that collects its input and works on it at doFinal. */
    abstract static class OneShotCipher extends CipherSpi {
        final java.io.ByteArrayOutputStream input = new java.io.ByteArrayOutputStream();
        int mode;
        Key key;
        SecureRandom random;

        abstract byte[] process(byte[] data) throws Exception;

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return input.size() + inputLen + 1024;
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            this.mode = opmode;
            this.key = key;
            this.random = random == null ? new SecureRandom() : random;
            input.reset();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] in, int off, int len) {
            input.write(in, off, len);
            return new byte[0];
        }

        @Override
        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
            input.write(in, off, len);
            return 0;
        }

        @Override
        protected byte[] engineDoFinal(byte[] in, int off, int len) throws javax.crypto.IllegalBlockSizeException {
            if (in != null) {
                input.write(in, off, len);
            }
            try {
                return process(input.toByteArray());
            } catch (Exception e) {
                javax.crypto.IllegalBlockSizeException failure = new javax.crypto.IllegalBlockSizeException(e.getMessage());
                failure.initCause(e);
                throw failure;
            } finally {
                input.reset();
            }
        }

        @Override
        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws javax.crypto.IllegalBlockSizeException {
            byte[] result = engineDoFinal(in, off, len);
            System.arraycopy(result, 0, out, outOff, result.length);
            return result.length;
        }
    }

    /** SM2 encryption: raw C1||C2||C3 without the 0x04 byte. */
    static final class SM2Cipher extends OneShotCipher {
        @Override
        byte[] process(byte[] data) throws Exception {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
            if (mode == Cipher.ENCRYPT_MODE) {
                ECPublicKey publicKey = (ECPublicKey) translate(key);
                engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey.getQ(),
                        SM2Params.sm2DomainParameters), random));
                byte[] encrypted = engine.processBlock(data, 0, data.length);
                return Arrays.copyOfRange(encrypted, 1, encrypted.length);
            }
            ECPrivateKey privateKey = (ECPrivateKey) translate(key);
            engine.init(false, new ECPrivateKeyParameters(privateKey.getD(), SM2Params.sm2DomainParameters));
            byte[] withPrefix = Arrays.prepend(data, (byte) 0x04);
            return engine.processBlock(withPrefix, 0, withPrefix.length);
        }
    }

    /** RSA PKCS#1 v1.5: type 2 with a public key, type 1 with a private key when encrypting. */
    static final class RSACipher extends OneShotCipher {
        @Override
        byte[] process(byte[] data) throws Exception {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            cipher.init(mode, key, random);
            return cipher.doFinal(data);
        }
    }
}
