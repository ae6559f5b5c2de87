/*
 * Checks the library's core SM2 and algorithm-name rules without any device. It covers how
 * mechanism names are classified and mapped, how an SM2 signature moves between its 64-byte
 * r-then-s form and DER, how SM2 ciphertext moves between layouts and still decrypts, and how SM2
 * keys survive each encoding. The ciphertext and key tests share one source of keys: a
 * BouncyCastle SM2 pair from TestCerts, rewrapped as SM2PrivateKey, so both depend on that
 * encoding being accepted.
 */
package cfca.sadk.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.testutil.TestCerts;

public class CoreRulesTest {

    @Test
    public void mechanismsClassifySignatureAndKeyNames() {
        // Matching ignores case, and the bare key name SM2 counts as SM3 with SM2.
        assertTrue(Mechanisms.isSM2WithSM3(new Mechanism("SM3WITHSM2ENCRYPTION")));
        assertTrue(Mechanisms.isSM2WithSM3(new Mechanism("SM2")));
        // A null mechanism gives false rather than throwing.
        assertFalse(Mechanisms.isSM2WithSM3((Mechanism) null));
        assertFalse(Mechanisms.isSM2WithSM3(new Mechanism("sha256WithRSAEncryption")));
        assertTrue(Mechanisms.isValid(new Mechanism("SHA1withRSAEncryption")));
        // isValid accepts signature mechanisms in any case, but not a symmetric cipher transform.
        assertFalse(Mechanisms.isValid(new Mechanism("SM4/CBC/PKCS7Padding")));
        assertTrue(Mechanisms.isECDSA(new Mechanism("sha256WithECDSAEncryption")));
        // The String overload also takes the key algorithm name EC.
        assertTrue(Mechanisms.isECDSA("EC"));
        assertFalse(Mechanisms.isECDSA("sm3WithSM2Encryption"));
        // encryptMechanismFrom maps a signature mechanism to the key type of its signer, so each
        // result is classified by key family.
        assertTrue(Mechanisms.isRSAType(Mechanisms.encryptMechanismFrom(new Mechanism("sha256WithRSAEncryption"))));
        assertTrue(Mechanisms.isSM2Type(Mechanisms.encryptMechanismFrom(new Mechanism("sm3WithSM2Encryption"))));
        assertTrue(Mechanisms.isECDSA(Mechanisms.encryptMechanismFrom(new Mechanism("sha256WithECDSAEncryption"))));
        // An unknown name yields null, while a known one in any case comes back in its canonical
        // spelling.
        assertNull(Mechanisms.signMechanismFrom("sha512WithFoo"));
        assertEquals("sha256WithRSAEncryption", Mechanisms.signMechanismFrom("SHA256WITHRSAENCRYPTION").getMechanismType());
        // Name-to-OID lookup, then an AlgorithmIdentifier built from a name must map back to the
        // same name.
        assertEquals("1.2.840.113549.1.1.2", Mechanism.getObjectIdentifier("MD2withRSAEncryption").getId());
        assertEquals("sm3WithSM2Encryption",
                Mechanism.getSignatureAlgName(Mechanism.getAlgorithmIdentifier("sm3WithSM2Encryption")));
    }

    @Test
    public void sm2SignatureConvertsBetweenRawAndDer() throws Exception {
        // The raw form is r then s, each a 32-byte unsigned big-endian number.
        byte[] raw = new byte[64];
        raw[31] = 5; // r = 5, s has its high bit set
        raw[32] = (byte) 0x80;
        // A 64-byte input is read as raw r then s.
        byte[] der = new ASN1SM2Signature(raw).getEncoded();
        // The expected DER is built independently. Reading s with sign 1 keeps it positive, so its
        // INTEGER gains a leading zero byte before the 0x80.
        assertArrayEquals(new DERSequence(new ASN1Integer[] {new ASN1Integer(5),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)))}).getEncoded(), der);
        // isASN1SignType tells DER from raw by content, since both are plain byte arrays.
        assertTrue(ASN1SM2Signature.isASN1SignType(der));
        assertFalse(ASN1SM2Signature.isASN1SignType(raw));
        // Going back to raw, r is left-padded again to 32 bytes, so 5 becomes 31 zero bytes and
        // then 05.
        assertArrayEquals(raw, new ASN1SM2Signature(der).getRSRaw64Bytes());
        assertArrayEquals(raw, SM2OutputFormat.sm2FormatSigned64Bytes(der));
        assertArrayEquals(der, SM2OutputFormat.sm2FormatSignedBytes(raw));
        // getR gives r as an integer object whose positive value is 5.
        assertEquals(BigInteger.valueOf(5), new ASN1SM2Signature(der).getR().getPositiveValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void sm2SignatureRejectsOtherLengths() {
        // 63 bytes is neither the 64-byte raw form nor DER, so construction must fail.
        new ASN1SM2Signature(new byte[63]);
    }

    @Test
    public void sm2CiphertextConvertsBetweenLayoutsAndDecrypts() throws Exception {
        // The BouncyCastle pair's PKCS#8 encoding is rewrapped so that its d and public point are
        // reachable.
        SM2PrivateKey key = new SM2PrivateKey(TestCerts.sm2KeyPair().getPrivate().getEncoded());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Encryption uses the public point and a fresh random per call, so the ciphertext differs
        // from run to run; that is why the test only compares lengths and round trips.
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(key.getSM2PublicKey().getQ(),
                SM2Params.sm2DomainParameters), new SecureRandom()));
        byte[] message = "message".getBytes();
        // The engine's output starts with the 0x04 marker of an uncompressed C1 point.
        byte[] c1c3c2 = engine.processBlock(message, 0, message.length);
        byte[] raw4 = Arrays.copyOfRange(c1c3c2, 1, c1c3c2.length); // without 0x04

        // The second argument names the layout of the input or of the wanted output. Here 4 goes
        // with C1C3C2 without 0x04, 1 with DER, and 16 with what the C1C2C3 engine decrypts once
        // 0x04 is prepended.
        byte[] der = new ASN1SM2Cipher(raw4, 4).getEncryptedBytes(1);
        assertTrue(ASN1SM2Cipher.isASN1EncryptType(der));
        assertFalse(ASN1SM2Cipher.isASN1EncryptType(raw4));
        byte[] raw16 = new ASN1SM2Cipher(der, 1).getEncryptedBytes(16);
        // C1 takes 64 bytes and the SM3 digest C3 takes 32, so the seven message bytes give 103.
        assertEquals(message.length + 96, raw16.length);
        // Converting back from layout 16 to layout 4 restores the exact starting bytes.
        assertArrayEquals(raw4, new ASN1SM2Cipher(raw16, 16).getEncryptedBytes(4));

        SM2Engine decrypt = new SM2Engine(SM2Engine.Mode.C1C2C3);
        decrypt.init(false, new ECPrivateKeyParameters(key.getD(), SM2Params.sm2DomainParameters));
        // The C1C2C3 engine expects the 0x04 prefix that raw16 lacks.
        byte[] c1c2c3 = Arrays.prepend(raw16, (byte) 0x04);
        assertArrayEquals(message, decrypt.processBlock(c1c2c3, 0, c1c2c3.length));
    }

    @Test(expected = IllegalArgumentException.class)
    public void sm2CiphertextRejectsShortRawData() {
        // 95 bytes is one short of the 96 that C1 and C3 need before any C2.
        new ASN1SM2Cipher(new byte[95], 4);
    }

    @Test
    public void sm2KeyEncodingsRoundTrip() throws Exception {
        SM2PrivateKey key = new SM2PrivateKey(TestCerts.sm2KeyPair().getPrivate().getEncoded());
        SM2PublicKey publicKey = key.getSM2PublicKey();
        // Re-reading the key's own encoding keeps both d and the public point.
        SM2PrivateKey again = new SM2PrivateKey(key.getEncoded());
        assertEquals(key.getD(), again.getD());
        assertEquals(publicKey, again.getSM2PublicKey());
        assertEquals(publicKey, new SM2PublicKey(publicKey.getEncoded()));
        // The uncompressed point encoding and the separate coordinates each rebuild an equal
        // public key.
        assertEquals(publicKey, new SM2PublicKey(publicKey.getQ().getEncoded(false)));
        assertEquals(publicKey, new SM2PublicKey(publicKey.getPubXByBytes(), publicKey.getPubYByBytes()));
        // without the public part the point is computed from d
        assertEquals(publicKey, new SM2PrivateKey(key.getD(), null, null).getSM2PublicKey());
        // getDefaultZ equals calcZ computed over this key's public coordinates.
        assertArrayEquals(SM2Params.calcZ(publicKey.getPubXByBytes(), publicKey.getPubYByBytes()), key.getDefaultZ());
        // d comes out as exactly 32 bytes.
        assertEquals(32, key.getDByBytes().length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void sm2PublicKeyRejectsAPointOffTheCurve() {
        // Coordinates that are not a point on the curve are refused when the key is built, not
        // later when it is used.
        new SM2PublicKey(new byte[32], new byte[32]);
    }
}
