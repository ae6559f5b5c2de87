/*
 * Supplies the algorithm hooks that BaseLib calls, computed in Java with BouncyCastle engines and
 * a private BouncyCastleProvider. One SecureRandom per instance feeds key generation, encryption
 * padding and signing. SM2 ciphertexts are converted between the engine's layout and the one
 * CompatibleConfig selects, and SM2 and ECDSA signatures are read either raw or as DER. The
 * symmetric hooks all go through SymmetricHelper, and the card key operations are not supported.
 * INSTANCE() hands out one shared object, while the public constructor still allows separate ones.
 */
package cfca.sadk.lib.crypto.bcsoft;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.util.HashEncoderUtil;
import cfca.sadk.algorithm.util.SymmetricHelper;
import cfca.sadk.lib.crypto.BaseLib;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.crypto.AsymmetricBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import cfca.sadk.org.bouncycastle.crypto.DataLengthException;
import cfca.sadk.org.bouncycastle.crypto.InvalidCipherTextException;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import cfca.sadk.org.bouncycastle.crypto.engines.RSABlindedEngine;
import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.crypto.signers.ECDSASigner;
import cfca.sadk.org.bouncycastle.crypto.util.PrivateKeyFactory;
import cfca.sadk.org.bouncycastle.crypto.util.PublicKeyFactory;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.util.HashUtil;

/**
 * The pure-Java session (device JSOFT_LIB): SM2 on sm2p256v1 with SM3, RSA PKCS#1 v1.5, ECDSA
 * and ECIES, SM4, DESede, AES and RC4, all with BouncyCastle.
 */
public final class BCSoftLib extends BaseLib {

    /**
     * The provider is passed to each getInstance call directly, so lookups do not depend on which
     * providers the JVM has installed.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /**
     * Curve domain used for every SM2 key, engine and key parameter built here.
     */
    private static final ECDomainParameters SM2 = SM2Params.sm2DomainParameters;

    /**
     * volatile, so a thread that reads a non-null value also sees the fully built object in the
     * double-checked INSTANCE below.
     */
    private static volatile Session singleton;

    /**
     * An instance field, so separately constructed BCSoftLib objects do not share a random source.
     */
    private final SecureRandom random = new SecureRandom();

    public BCSoftLib() {
    }

    public static Session INSTANCE() {
        // Checked once without the lock for speed and again inside it, so two racing threads
        // create only one object.
        if (singleton == null) {
            synchronized (BCSoftLib.class) {
                if (singleton == null) {
                    singleton = new BCSoftLib();
                }
            }
        }
        return singleton;
    }

    // SM2 ----------------------------------------------------------------

    @Override
    protected KeyPair SM2GenerateKeyPair() throws PKIException {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2, random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPublicKeyParameters publicKey = (ECPublicKeyParameters) pair.getPublic();
        // The private key object is given the public point as well as d.
        return new KeyPair(new SM2PublicKey(publicKey),
                new SM2PrivateKey((ECPrivateKeyParameters) pair.getPrivate(), publicKey));
    }

    @Override
    protected byte[] SM2EncryptMessage(SM2PublicKey pkey, byte[] plainTextBuf) throws PKIException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // The random source supplies the ephemeral scalar, so each encryption of the same message
        // differs.
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(pkey.getQ(), SM2), random));
        try {
            // The engine writes C1 as 0x04||x||y (65 bytes), then the 32-byte C3, then C2 as long
            // as the message; a 16-byte message gives 113 bytes, 112 once the marker is cut,
            // before conversion to the configured output layout.
            byte[] encrypted = engine.processBlock(plainTextBuf, 0, plainTextBuf.length);
            // without the 0x04 byte of C1
            return new ASN1SM2Cipher(Arrays.copyOfRange(encrypted, 1, encrypted.length), ASN1SM2Cipher.C1_C3_C2_WITHOUT_0x04)
                    .getEncryptedBytes(CompatibleConfig.SM2OutputFormatEncryptedBytes);
        } catch (InvalidCipherTextException e) {
            throw new PKIException("SM2EncryptMessage failure: " + e.getMessage(), e);
        }
    }

    /** Accepts the layouts 1 (ASN.1), 4 (C1C3C2) and 16 (C1C2C3). */
    @Override
    protected byte[] SM2DecryptMessage(SM2PrivateKey skey, byte[] cipherTextBuf) throws PKIException {
        // ASN.1 input is decoded only as ASN.1. Raw input is tried first as C1C3C2 and then as
        // C1C2C3, because the bytes alone do not tell the two apart.
        int[] layouts = ASN1SM2Cipher.isASN1EncryptType(cipherTextBuf) ? new int[] {ASN1SM2Cipher.C1_C3_C2_WITH_ASN1}
                : new int[] {ASN1SM2Cipher.C1_C3_C2_WITHOUT_0x04, ASN1SM2Cipher.C1_C2_C3_WITHOUT_0x04};
        Exception failure = null;
        for (int layout : layouts) {
            try {
                // Every accepted layout is normalised to C1C3C2 without the 0x04 byte, the only
                // form the engine below is set up for.
                byte[] raw = new ASN1SM2Cipher(cipherTextBuf, layout).getEncryptedBytes(ASN1SM2Cipher.C1_C3_C2_WITHOUT_0x04);
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(false, new ECPrivateKeyParameters(skey.getD(), SM2));
                // The engine expects C1 with its 0x04 marker, so the marker is put back before
                // decrypting.
                byte[] input = Arrays.prepend(raw, (byte) 0x04);
                // A wrong layout or key fails the engine's C3 check and the loop moves on; the
                // first layout that decrypts wins.
                return engine.processBlock(input, 0, input.length);
            } catch (Exception e) {
                failure = e;
            }
        }
        // failure is set here, since the layouts array always has an entry and each pass that
        // falls through caught an exception; the message is that of the last layout tried.
        throw new PKIException("SM2DecryptMessage failure: " + failure.getMessage(), failure);
    }

    /** SM2 signature of e = hashBuf: raw 64-byte r||s. */
    @Override
    protected byte[] SM2SignHash(SM2PrivateKey skey, byte[] hashBuf) throws PKIException {
        // hashBuf is used directly as e; any Z prefix must already be inside it, as SM2HashMessage
        // produces when asked.
        BigInteger[] rs = SM2Params.sign(skey.getD(), hashBuf, random);
        // Each value is left-padded to exactly 32 bytes, so an r with 31 significant bytes gains a
        // leading zero and the output length stays fixed.
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
    }

    /** Accepts raw r||s or DER; false for a signature that does not match. */
    @Override
    protected boolean SM2VerifyHash(SM2PublicKey pkey, byte[] hashBuf, byte[] sigBuf) throws PKIException {
        ASN1SM2Signature signature;
        try {
            // Bytes in neither form make the parser throw, which counts as a failed verification
            // rather than an error.
            signature = new ASN1SM2Signature(sigBuf);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // r and s are read as non-negative numbers, so a DER integer with a sign byte and a raw
        // 32-byte value give the same number.
        return SM2Params.verify(pkey.getQ(), hashBuf, signature.getR().getPositiveValue(),
                signature.getS().getPositiveValue());
    }

    /**
     * Returns an SM3 digest already primed with the key's default Z value when useZValue is set,
     * so callers only add the message.
     */
    private static SM3Digest sm3(SM2PublicKey pkey, boolean useZValue) {
        SM3Digest digest = new SM3Digest();
        if (useZValue) {
            byte[] z = pkey.getDefaultZ();
            digest.update(z, 0, z.length);
        }
        return digest;
    }

    @Override
    protected byte[] SM2HashMessage(SM2PublicKey pkey, byte[] dataBuf, boolean useZValue) throws PKIException {
        SM3Digest digest = sm3(pkey, useZValue);
        digest.update(dataBuf, 0, dataBuf.length);
        return HashEncoderUtil.doFinal(digest);
    }

    @Override
    protected byte[] SM2HashFile(SM2PublicKey pkey, InputStream dataStream, boolean useZValue) throws PKIException {
        SM3Digest digest = sm3(pkey, useZValue);
        HashEncoderUtil.update(dataStream, digest);
        return HashEncoderUtil.doFinal(digest);
    }

    /** Fills digest with SM3(Z||M), and digest2 with SM3(M) when useZValue (the compatibility flag) is on. */
    @Override
    protected void SM2HashFile(SM2PublicKey pkey, boolean useZValue, InputStream dataStream, byte[] digest,
            byte[] digest2) throws PKIException {
        // digest always receives SM3(Z||M), whatever the flag.
        SM3Digest withZ = sm3(pkey, true);
        if (useZValue) {
            SM3Digest withoutZ = new SM3Digest();
            // Both digests are fed in one pass, so the stream is read only once even when two
            // results are needed.
            HashEncoderUtil.update(dataStream, withZ, withoutZ);
            // digest2 needs room for 32 bytes when the flag is on; it is left untouched when the
            // flag is off.
            withoutZ.doFinal(digest2, 0);
        } else {
            HashEncoderUtil.update(dataStream, withZ);
        }
        // Finished last, after either branch has consumed the stream; digest also needs room for
        // 32 bytes.
        withZ.doFinal(digest, 0);
    }

    // RSA ----------------------------------------------------------------

    /** The bit length must be a multiple of 512, at most 4096. */
    @Override
    protected KeyPair RSAGenerateKeyPair(int bitLength) throws PKIException {
        // For example 512, 1024, 2048 and 4096 pass, while 0, 1000 and 4608 are rejected before
        // any key work starts.
        if (bitLength <= 0 || bitLength > 4096 || bitLength % 512 != 0) {
            throw new PKIException("RSAGenerateKeyPair failure with invalid bitLength=" + bitLength);
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
            // The instance random source drives prime generation.
            generator.initialize(bitLength, random);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new PKIException("RSAGenerateKeyPair failure: " + e.getMessage(), e);
        }
    }

    private byte[] rsa(boolean encrypt, Key key, byte[] data) throws PKIException {
        try {
            // A private key's encoding is read as PKCS#8 and a public key's as
            // SubjectPublicKeyInfo; an encoding these factories cannot read fails with
            // IOException.
            CipherParameters parameters = key instanceof PrivateKey
                    ? PrivateKeyFactory.createKey(key.getEncoded())
                    : PublicKeyFactory.createKey(key.getEncoded());
            // PKCS1Encoding chooses the padding from the key: with a private key it writes block
            // type 1, as for signatures, and with a public key block type 2 with random bytes.
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
            // The random source also feeds the blinding in RSABlindedEngine.
            cipher.init(encrypt, new ParametersWithRandom(parameters, random));
            return cipher.processBlock(data, 0, data.length);
        } catch (IOException e) {
            throw new PKIException("RSA key not supported: " + e.getMessage(), e);
        } catch (InvalidCipherTextException e) {
            // Bad padding on decrypt arrives here; RSAVerifyHash looks for this cause in order to
            // answer false.
            throw new PKIException("RSA " + (encrypt ? "encrypt" : "decrypt") + " failure: " + e.getMessage(), e);
        }
    }

    @Override
    protected byte[] RSAEncryptMessage(PublicKey pkey, byte[] plainTextBuf) throws PKIException {
        return rsa(true, pkey, plainTextBuf);
    }

    @Override
    protected byte[] RSADecryptMessage(PrivateKey skey, byte[] cipherTextBuf) throws PKIException {
        return rsa(false, skey, cipherTextBuf);
    }

    /** PKCS#1 v1.5 signature (block type 1) of a DER DigestInfo. */
    @Override
    protected byte[] RSASignHash(PrivateKey skey, byte[] hashBuf) throws PKIException {
        return rsa(true, skey, hashBuf);
    }

    @Override
    protected boolean RSAVerifyHash(PublicKey pkey, byte[] hashBuf, byte[] sigBuf) throws PKIException {
        try {
            // Decrypting the signature with the public key recovers the signed block, which must
            // equal hashBuf byte for byte, in the same form (DigestInfo or bare digest) used at
            // signing; the comparison takes the same time wherever the first difference lies.
            return Arrays.constantTimeAreEqual(hashBuf, rsa(false, pkey, sigBuf));
        } catch (PKIException e) {
            // Only a padding failure means a bad signature; an unsupported key or any other fault
            // is rethrown.
            if (e.getCause() instanceof InvalidCipherTextException) {
                return false;
            }
            throw e;
        } catch (DataLengthException e) { // the signature is not below the key's modulus
            return false;
        }
    }

    @Override
    protected byte[] RSAHashMessage(Mechanism params, byte[] dataBuf) throws PKIException {
        // Defaults to the DER DigestInfo form that RSASignHash and RSAVerifyHash work on.
        return RSAHashMessage(params, dataBuf, true);
    }

    /** The mechanism's digest of the data; as a DER DigestInfo when impact is true. */
    @Override
    protected byte[] RSAHashMessage(Mechanism params, byte[] dataBuf, boolean impact) throws PKIException {
        return HashUtil.RSAHashMessageByBC(dataBuf, params, impact);
    }

    @Override
    protected byte[] RSAHashFile(Mechanism params, InputStream dataStream) throws PKIException {
        // Defaults to the DigestInfo form, as RSAHashMessage does.
        return RSAHashFile(params, dataStream, true);
    }

    /** HashUtil's stream digest, which runs on BouncyCastle (no native digest is named for RSA). */
    @Override
    protected byte[] RSAHashFile(Mechanism params, InputStream dataStream, boolean impact) throws PKIException {
        return HashUtil.RSAHashFileByJNI(dataStream, params, impact);
    }

    // ECDSA and ECC ------------------------------------------------------

    /** The mechanism's curve, prime256v1 when none is set. */
    @Override
    protected KeyPair ECCGenerateKeyPair(Mechanism param) throws PKIException {
        // Any name other than the default must be one the BouncyCastle provider knows, or
        // generation fails below.
        String curveName = param.getCurveName() == null ? "prime256v1" : param.getCurveName();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PROVIDER);
            generator.initialize(new ECGenParameterSpec(curveName), random);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new PKIException("ECCGenerateKeyPair failure with curveName=" + curveName, e);
        }
    }

    /** DER SEQUENCE { r, s }. */
    @Override
    protected byte[] ECDSASignHash(PrivateKey skey, byte[] hashBuf, Mechanism params) throws PKIException {
        try {
            ECDSASigner signer = new ECDSASigner();
            // The random source supplies the per-signature nonce k.
            signer.init(true, new ParametersWithRandom(PrivateKeyFactory.createKey(skey.getEncoded()), random));
            BigInteger[] rs = signer.generateSignature(hashBuf);
            // params is not consulted; r and s are written as DER INTEGERs, so the signature
            // length varies with their values.
            return new DERSequence(new ASN1Integer[] {new ASN1Integer(rs[0]), new ASN1Integer(rs[1])}).getEncoded();
        } catch (IOException e) {
            throw new PKIException("ECDSASignHash failure: " + e.getMessage(), e);
        }
    }

    /** Accepts DER or raw r||s. */
    @Override
    protected boolean ECDSAVerifyHash(PublicKey pkey, byte[] hashBuf, byte[] sigBuf, Mechanism mechanism)
            throws PKIException {
        ASN1SM2Signature signature;
        try {
            // The SM2 signature parser serves here too, since an ECDSA signature is also an r, s
            // pair.
            signature = new ASN1SM2Signature(sigBuf);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            ECDSASigner signer = new ECDSASigner();
            // The curve comes from the public key's encoding; mechanism is not consulted.
            signer.init(false, PublicKeyFactory.createKey(pkey.getEncoded()));
            return signer.verifySignature(hashBuf, signature.getR().getPositiveValue(), signature.getS().getPositiveValue());
        } catch (IOException e) {
            throw new PKIException("ECDSAVerifyHash failure: " + e.getMessage(), e);
        }
    }

    private byte[] ecies(int mode, Key key, byte[] data) throws PKIException {
        try {
            // A new Cipher on each call, so no cipher state carries over between calls.
            Cipher cipher = Cipher.getInstance("ECIES", PROVIDER);
            // mode decides the key's role: a public key for ENCRYPT_MODE and a private key for
            // DECRYPT_MODE, as the two callers below pass.
            cipher.init(mode, key, random);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new PKIException("ECC " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failure: "
                    + e.getMessage(), e);
        }
    }

    @Override
    protected byte[] ECCEncryptMessage(PublicKey pkey, byte[] plainTextBuf) throws PKIException {
        return ecies(Cipher.ENCRYPT_MODE, pkey, plainTextBuf);
    }

    @Override
    protected byte[] ECCDecryptMessage(PrivateKey skey, byte[] cipherTextBuf) throws PKIException {
        return ecies(Cipher.DECRYPT_MODE, skey, cipherTextBuf);
    }

    // Symmetric ----------------------------------------------------------

    @Override
    protected byte[] SM4EncryptMessage(Mechanism params, Key key, byte[] plainTextBuf) throws PKIException {
        // Each symmetric hook takes this path: the Mechanism's transformation and parameters
        // select the cipher, mode and IV, and key.getEncoded() supplies the raw key bytes.
        return SymmetricHelper.dataEncrypt(false, params, key.getEncoded(), plainTextBuf);
    }

    @Override
    protected byte[] SM4DecryptMessage(Mechanism params, Key key, byte[] cipherTextBuf) throws PKIException {
        return SymmetricHelper.dataDecrypt(false, params, key.getEncoded(), cipherTextBuf);
    }

    @Override
    protected byte[] RC4EncryptMessage(Mechanism params, Key key, byte[] plainTextBuf) throws PKIException {
        // Same helper call as SM4; only the Mechanism differs.
        return SymmetricHelper.dataEncrypt(false, params, key.getEncoded(), plainTextBuf);
    }

    @Override
    protected byte[] RC4DecryptMessage(Mechanism params, Key key, byte[] cipherTextBuf) throws PKIException {
        return SymmetricHelper.dataDecrypt(false, params, key.getEncoded(), cipherTextBuf);
    }

    @Override
    protected byte[] DESedeEncryptMessage(Mechanism params, Key key, byte[] plainTextBuf) throws PKIException {
        return SymmetricHelper.dataEncrypt(false, params, key.getEncoded(), plainTextBuf);
    }

    @Override
    protected byte[] DESedeDecryptMessage(Mechanism params, Key key, byte[] cipherTextBuf) throws PKIException {
        return SymmetricHelper.dataDecrypt(false, params, key.getEncoded(), cipherTextBuf);
    }

    @Override
    protected byte[] AESEncryptMessage(Mechanism params, Key key, byte[] plainTextBuf) throws PKIException {
        return SymmetricHelper.dataEncrypt(false, params, key.getEncoded(), plainTextBuf);
    }

    @Override
    protected byte[] AESDecryptMessage(Mechanism params, Key key, byte[] cipherTextBuf) throws PKIException {
        return SymmetricHelper.dataDecrypt(false, params, key.getEncoded(), cipherTextBuf);
    }

    // Card key export and import ------------------------------------------

    @Override
    public PublicKey exportEncPublicKey() throws Exception {
        // Always throws, so this session never produces the declared return value.
        throw new PKIException("exportEncPublicKey failure: BCSoftLib not supported!");
    }

    @Override
    public boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws Exception {
        // Also always throws; CKID and the key data are ignored.
        throw new PKIException("importSM2KeyPair failure: BCSoftLib not supported!");
    }
}
