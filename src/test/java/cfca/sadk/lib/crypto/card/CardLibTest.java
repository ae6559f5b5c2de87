/*
 * Tests CardLib, a card session configured by an ini file, against the software session from
 * BCSoftLib.INSTANCE(). signs and sm2Works run SM2 signing, verification and encryption on card
 * keys, on exportable keys and on software keys, checking each result on the other session.
 * Further tests cover ECDSA, RSA and SM4 on the card, importing an SM2 key pair encrypted to the
 * card's protection key, a software SM2 card chosen through an ini override, and configuration
 * errors. ini() writes an extended copy of config/card-cfca.ini into the temporary folder, so
 * overrides never change the shared file.
 */
package cfca.sadk.lib.crypto.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PublicKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.CompatibleAlgorithm;
import cfca.sadk.testutil.Pieces;
import cfca.sadk.util.HashUtil;

public class CardLibTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] MESSAGE = "message for the card".getBytes();
    private static final Mechanism SM3_SM2 = new Mechanism("sm3WithSM2Encryption");
    private static final Mechanism SM2 = new Mechanism("SM2");
    /**
     * An instance field, so each test gets the software session when JUnit creates the test
     * object.
     */
    private final Session soft = BCSoftLib.INSTANCE();

    private static void signs(Session card, Session soft, KeyPair pair) throws Exception {
        byte[] signature = card.sign(SM3_SM2, pair.getPrivate(), MESSAGE);
        assertTrue(card.verify(SM3_SM2, pair.getPublic(), MESSAGE, signature));
        assertTrue(soft.verify(SM3_SM2, pair.getPublic(), MESSAGE, signature));
        try {
            // the software SM2 card reports a failed verification as an exception
            assertFalse(card.verify(SM3_SM2, pair.getPublic(), "other".getBytes(), signature));
        } catch (PKIException expected) {
        }
        assertTrue(card.verify(SM3_SM2, pair.getPublic(), new ByteArrayInputStream(MESSAGE),
                card.sign(SM3_SM2, pair.getPrivate(), new ByteArrayInputStream(MESSAGE))));
        // The hash is built from the default user id and the key's coordinates, the same input
        // sign uses internally, so signByHash and verifyByHash work on the same value.
        byte[] hash = HashUtil.SM2HashMessageByBCWithZValue(
                cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params.getDefaultuserid(), MESSAGE,
                new cfca.sadk.algorithm.sm2.SM2PublicKey(pair.getPublic().getEncoded()).getPubXByInt(),
                new cfca.sadk.algorithm.sm2.SM2PublicKey(pair.getPublic().getEncoded()).getPubYByInt());
        assertTrue(card.verifyByHash(SM3_SM2, pair.getPublic(), hash, card.signByHash(SM3_SM2, pair.getPrivate(), hash)));
    }

    /** SM2 on the card session: card keys, exportable keys, external verify and encrypt. */
    private void sm2Works(Session card) throws Exception {
        // Index 1 with and without a third argument of 1 gives two different card key pairs;
        // signPair is used for signing and encPair for encryption.
        KeyPair signPair = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 256);
        KeyPair encPair = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 256);
        signs(card, soft, signPair);
        // A pair generated with no GenKeyAttribute goes through the same signature checks.
        signs(card, soft, card.generateKeyPair(SM2, 256));

        KeyPair softPair = soft.generateKeyPair(SM2, 256);
        // A software-generated public key and signature must also verify on the card.
        assertTrue(card.verify(SM3_SM2, softPair.getPublic(), MESSAGE, soft.sign(SM3_SM2, softPair.getPrivate(), MESSAGE)));

        assertArrayEquals(MESSAGE, card.decrypt(SM2, encPair.getPrivate(), card.encrypt(SM2, encPair.getPublic(), MESSAGE)));
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        card.encrypt(SM2, encPair.getPublic(), Pieces.of(MESSAGE), encrypted);
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        card.decrypt(SM2, encPair.getPrivate(), Pieces.of(encrypted.toByteArray()), decrypted);
        assertArrayEquals(MESSAGE, decrypted.toByteArray());

        // a signature of the message hash without Z passes the stream check when that is allowed
        byte[] withoutZ = card.signByHash(SM3_SM2, signPair.getPrivate(), HashUtil.SM2HashMessageByBCWithoutZValue(MESSAGE));
        // setCompatibleSM2WithoutZ is a global switch, so the finally block puts it back to false
        // for the rest of the process.
        CompatibleAlgorithm.setCompatibleSM2WithoutZ(true);
        try {
            assertTrue(card.verify(SM3_SM2, signPair.getPublic(), new ByteArrayInputStream(MESSAGE), withoutZ));
        } finally {
            CompatibleAlgorithm.setCompatibleSM2WithoutZ(false);
        }
        // Encryption crosses sessions in both directions: software to card key, and card to
        // software key.
        assertArrayEquals(MESSAGE, card.decrypt(SM2, encPair.getPrivate(), soft.encrypt(SM2, encPair.getPublic(), MESSAGE)));
        assertArrayEquals(MESSAGE, soft.decrypt(SM2, softPair.getPrivate(), card.encrypt(SM2, softPair.getPublic(), MESSAGE)));
    }

    @Test
    public void cardSessionDoesSM2EccRsaAndSymmetricWork() throws Exception {
        // The ini path is relative to the working directory.
        JCrypto.getInstance().initialize("JCARD_LIB", "config/card-cfca.ini");
        Session card = JCrypto.getInstance().openSession("JCARD_LIB");
        sm2Works(card);

        // The ECC mechanism carries a GenKeyAttribute with index 51 and has its curve set to
        // prime256v1 before generation.
        Mechanism ecc = new Mechanism("ECC", new GenKeyAttribute(false, 51));
        ecc.setCurveName("prime256v1");
        KeyPair eccPair = card.generateKeyPair(ecc, 256);
        Mechanism ecdsa = new Mechanism("sha256WithECDSAEncryption");
        assertTrue(card.verify(ecdsa, eccPair.getPublic(), MESSAGE, card.sign(ecdsa, eccPair.getPrivate(), MESSAGE)));
        assertFalse(card.verify(ecdsa, eccPair.getPublic(), "x".getBytes(), card.sign(ecdsa, eccPair.getPrivate(), MESSAGE)));

        KeyPair rsa = card.generateKeyPair(new Mechanism("RSA"), 2048);
        Mechanism sha256Rsa = new Mechanism("sha256WithRSAEncryption");
        byte[] rsaSignature = card.sign(sha256Rsa, rsa.getPrivate(), MESSAGE);
        assertTrue(card.verify(sha256Rsa, rsa.getPublic(), MESSAGE, rsaSignature));
        assertTrue(soft.verify(sha256Rsa, rsa.getPublic(), MESSAGE, rsaSignature));
        Mechanism pkcs1 = new Mechanism("RSA/ECB/PKCS1PADDING");
        assertArrayEquals(MESSAGE, card.decrypt(pkcs1, rsa.getPrivate(), card.encrypt(pkcs1, rsa.getPublic(), MESSAGE)));

        // SM4 CBC with a 16-byte zero IV, using a key generated on the card.
        Mechanism sm4 = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(new byte[16]));
        java.security.Key key = card.generateKey(new Mechanism("SM4"));
        assertArrayEquals(MESSAGE, card.decrypt(sm4, key, card.encrypt(sm4, key, MESSAGE)));

        // a key pair imported under CKID 7, encrypted to the card's protection key
        PublicKey protect = card.exportEncPublicKey();
        KeyPair imported = soft.generateKeyPair(SM2, 256);
        SM2PrivateKey importedKey = (SM2PrivateKey) imported.getPrivate();
        // The private scalar d is encrypted under the card's protection key by the software
        // session, then turned by ASN1SM2Cipher into the byte layout sent to the card.
        byte[] encryptedD = new ASN1SM2Cipher(soft.encrypt(SM2, protect, importedKey.getDByBytes()), 1).getEncryptedBytes(4);
        // The import blob is the encrypted d followed by the public X and Y coordinates.
        byte[] blob = Arrays.concatenate(encryptedD, importedKey.getSM2PublicKey().getPubXByBytes(),
                importedKey.getSM2PublicKey().getPubYByBytes());
        assertTrue(card.importSM2KeyPair(blob, 7));
        byte[] otherKey = soft.generateKeyPair(SM2, 256).getPublic().getEncoded();
        try {
            // the public half of another key pair: the card refuses the import
            card.importSM2KeyPair(Arrays.concatenate(encryptedD, Arrays.copyOfRange(otherKey, otherKey.length - 64,
                    otherKey.length)), 8);
            fail("imported a key pair that does not match");
        } catch (PKIException expected) {
        }
        // Requesting index 7 with a third argument of 1 returns the imported pair, so its public
        // key must equal the software original.
        KeyPair onCard = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 7, 1)), 256);
        assertArrayEquals(imported.getPublic().getEncoded(), onCard.getPublic().getEncoded());
        assertArrayEquals(MESSAGE, card.decrypt(SM2, onCard.getPrivate(), soft.encrypt(SM2, imported.getPublic(), MESSAGE)));
    }

    private File ini(String... lines) throws Exception {
        File file = folder.newFile();
        // The base file's text and the new lines are joined with a newline and end with a final
        // newline, so each added line stands alone after the base content.
        Files.write(file.toPath(), (String.join("\n", new String(Files.readAllBytes(new File("config/card-cfca.ini").toPath())),
                String.join("\n", lines)) + "\n").getBytes());
        return file;
    }

    @Test
    public void theSoftwareSM2CardWorksTheSame() throws Exception {
        // Overriding ImplClass selects the software SM2 card. unloadLib at the end releases the
        // library.
        CardLib card = new CardLib(ini("cfca.sm2card.ImplClass=cfca.sadk.lib.crypto.card.dummy.DummySM2Card").getPath());
        KeyPair pair = card.generateKeyPair(SM2, 256);
        signs(card, soft, pair);
        assertArrayEquals(MESSAGE, card.decrypt(SM2, pair.getPrivate(), soft.encrypt(SM2, pair.getPublic(), MESSAGE)));
        assertArrayEquals(MESSAGE, soft.decrypt(SM2, pair.getPrivate(), card.encrypt(SM2, pair.getPublic(), MESSAGE)));
        card.unloadLib();
    }

    @Test
    public void badConfigurationAndInputsGiveAPKIException() throws Exception {
        // Each row gives an ini path and the text its PKIException message must contain: first a
        // missing file, then an ImplClass that cannot be loaded.
        String[][] cases = {{"no/such/card.ini", "invalid cardIniPath"},
                {ini("cfca.sm2card.ImplClass=no.such.SM2Card").getPath(), "no.such.SM2Card"}};
        for (String[] c : cases) {
            try {
                new CardLib(c[0]);
                fail("loaded " + c[0]);
            } catch (PKIException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
        CardLib card = new CardLib("config/card-cfca.ini");
        KeyPair pair = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 2)), 256);
        try {
            // 31 bytes is one short of SM3's 32-byte output, so signByHash has to refuse it.
            card.signByHash(SM3_SM2, pair.getPrivate(), new byte[31]);
            fail("signed a 31-byte hash");
        } catch (PKIException expected) {
        }
        card.unloadLib();
    }
}
