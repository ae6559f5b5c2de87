/*
 * Measures multithreaded throughput of PKCS#7 attached signing and digital envelopes, with the
 * work split between a software SM2 session and a card session. One software-generated key pair
 * both signs and receives envelopes. Signing and opening envelopes go through the software
 * library, while creating envelopes and verifying signatures go through the card library, so each
 * check crosses from one implementation to the other. Completed loops and failures are tallied in
 * an RPTThread and printed after main sleeps.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Arrays;

public final class CPUCoreSM2PerfTestCardP7AttachExternal {

    public static void main(String[] args) throws Exception {

        int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600000;
        int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;

        // Mask bits 1, 2, 4 and 8 select sign, encrypt, decrypt and verify; the default 1 only
        // signs.
        final boolean testSign = (1 & operations) == 1;
        final boolean testEncrypt = (2 & operations) == 2;
        final boolean testDecrypt = (4 & operations) == 4;
        final boolean testVerify = (8 & operations) == 8;

        final byte[] data = new byte[dataLength];

        // The cast wraps, so index 128 stores -128; the array is only read after this loop.
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        final String deviceName = "JCARD_LIB";
        final String deviceFineName = "config/card-cfca.ini";

        JCrypto.getInstance().initialize(deviceName, deviceFineName);
        final Session cardLib = JCrypto.getInstance().openSession(deviceName);

        // Key generation, signing and envelope opening use this software session; the card session
        // builds the certificate, creates envelopes and verifies.
        final Session javaLib = BCSoftLib.INSTANCE();

        final KeyPair keypair = javaLib.generateKeyPair(new Mechanism("SM2"), 256);
        // The certificate is signed by the same private key it certifies, and that one key pair
        // serves for both signing and decryption.
        final X509Cert cert = TestExt.buildX509CertGenerator(keypair.getPrivate(), keypair.getPublic(), cardLib);
        final PrivateKey signPrivateKey = keypair.getPrivate();

        final String signAlg = "sm3WithSM2Encryption";

        final Signature signatureUtil = new Signature();

        final PrivateKey encxPrivateKey = keypair.getPrivate();

        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";

        final X509Cert[] receivers = new X509Cert[] { cert };

        // These are precomputed so that verify-only or decrypt-only runs have input; each worker
        // starts from them and replaces them when it signs or encrypts.
        final byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, cert,
                javaLib);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, cardLib);

        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);

        Thread[] testThreads = new Thread[numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {

                    boolean verifyResult = false;
                    byte[] base64P7SignedBytes = base64P7SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;

                    while (true) {
                        try {

                            if (testSign) {
                                base64P7SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey,
                                        cert, javaLib);
                            }

                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers,
                                        cardLib);
                            }

                            if (testDecrypt) {
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, cert,
                                        javaLib);
                                // A mismatch counts as a failure, but the loop still adds to num
                                // below.
                                if (!Arrays.equals(decryptData, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            if (testVerify) {
                                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, cardLib);
                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            reportThread.num.incrementAndGet();

                        } catch (Exception e) {
                            // an error counts as a failure and the test loop keeps running
                            reportThread.failure.incrementAndGet();
                        }
                    }
                }
            });
            // Daemon threads let the JVM exit when main returns after the sleep, which is read in
            // milliseconds.
            testThreads[i].setDaemon(true);
        }

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }

        Thread.sleep(seconds);

        // reportThread.run is never called here, so num is never reset and this prints the total
        // loops over the whole run.
        TestExt.println(reportThread.num.get());
        TestExt.println("Failure=" + reportThread.failure.get());

    }

}
