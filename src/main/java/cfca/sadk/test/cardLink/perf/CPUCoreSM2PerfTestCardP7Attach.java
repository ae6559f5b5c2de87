/*
 * Measures multithreaded throughput of PKCS#7 attached signing and digital envelopes on one
 * card-backed session. Main initializes the device from its config file, creates a signing key
 * pair and an encryption key pair with certificates, and precomputes one signed message and one
 * envelope. Daemon workers then loop over the steps picked by a bit mask and add completed loops
 * and failed checks to the counters of an RPTThread. Main prints those totals after it sleeps.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Arrays;

public final class CPUCoreSM2PerfTestCardP7Attach {

    public static void main(String[] args) throws Exception {

        // Missing arguments fall back to defaults, and a non-numeric one makes parseInt throw
        // before any setup.
        int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        // This value is passed to Thread.sleep, so it is read as milliseconds; the default is ten
        // minutes.
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600000;
        int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;

        // Bits 1, 2, 4 and 8 enable sign, encrypt, decrypt and verify; for example 13 (1+4+8) runs
        // every step except encrypt.
        final boolean testSign = (1 & operations) == 1;
        final boolean testEncrypt = (2 & operations) == 2;
        final boolean testDecrypt = (4 & operations) == 4;
        final boolean testVerify = (8 & operations) == 8;

        final byte[] data = new byte[dataLength];

        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        final String deviceName = "JCARD_LIB";
        final String deviceFineName = "config/card-cfca.ini";

        JCrypto.getInstance().initialize(deviceName, deviceFineName);
        final Session session = JCrypto.getInstance().openSession(deviceName);

        final KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
        final X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), signKeypair.getPublic(),
                session);
        final PrivateKey signPrivateKey = signKeypair.getPrivate();

        final String signAlg = "sm3WithSM2Encryption";

        final Signature signatureUtil = new Signature();

        final KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 0);
        final PrivateKey encxPrivateKey = encxKeypair.getPrivate();

        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";

        // The recipient certificate carries the encryption public key but is signed with the
        // signing private key.
        final X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(),
                session);
        final X509Cert[] receivers = new X509Cert[] { recipient };

        // These are made once so that runs which skip signing or encrypting still have a message
        // to verify and an envelope to open.
        final byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert,
                session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);

        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);

        Thread[] testThreads = new Thread[numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {

                    boolean verifyResult = false;
                    // Each worker replaces these with its own output when it signs or encrypts, so
                    // its later steps use that loop's result.
                    byte[] base64P7SignedBytes = base64P7SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;

                    while (true) {
                        try {

                            if (testSign) {
                                base64P7SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey,
                                        signCert, session);
                            }

                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers,
                                        session);
                            }

                            if (testDecrypt) {
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey,
                                        recipient, session);
                                if (!Arrays.equals(decryptData, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            if (testVerify) {
                                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, session);
                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            // Reached only if no step threw; an exception is printed, and that
                            // loop counts neither as done nor as failed.
                            reportThread.num.incrementAndGet();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Daemon workers don't keep the JVM alive, so they end when main returns after the
            // sleep.
            testThreads[i].setDaemon(true);
        }

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }

        Thread.sleep(seconds);

        // Nothing here calls reportThread.run, which is the only code that resets num, so this
        // prints every loop completed during the sleep.
        TestExt.println(reportThread.num.get());
        TestExt.println("Failure=" + reportThread.failure.get());

    }

}
