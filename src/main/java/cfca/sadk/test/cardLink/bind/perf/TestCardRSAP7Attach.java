/*
 * Measures throughput of attached PKCS#7 signing and verifying and of digital-envelope encryption
 * and decryption on a crypto session, with several threads sharing one RSA key pair. main makes a
 * 2048-bit key pair, a certificate for it, one reference signed message and one reference
 * envelope, then starts the workers. Each worker loops over the enabled steps in the order sign,
 * encrypt, decrypt, verify. A step that produces output feeds it to the later step in the same
 * loop, and bad results raise the failure counter. main sleeps for the run length and prints the
 * total.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

public final class TestCardRSAP7Attach {

    public static void main(String args[]) throws java.lang.Exception {

        OperationParams params = new OperationParams(args);
        RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;
        final Session session = params.session;

        // One key pair signs, verifies and backs the recipient certificate, so decrypt can use the
        // same privateKey.
        KeyPair keypair = session.generateKeyPair(new Mechanism("RSA"), 2048);
        final PrivateKey privateKey = keypair.getPrivate();
        final PublicKey publicKey = keypair.getPublic();

        String signAlg = "sha1WithRSAEncryption";
        final Signature signatureUtil = new Signature();
        String symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
        final X509Cert recipient = TestExt.buildX509CertGenerator(privateKey, publicKey,
                session);
        final X509Cert[] receivers = new X509Cert[]{recipient};

        // Reference outputs made once so verify and decrypt still have input when sign or encrypt
        // is off.
        final byte[] base64SignedData = signatureUtil.p7SignMessageAttach(
                signAlg, data, privateKey, recipient, session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,
                symmetricAlgorithm, receivers, session);

        Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    boolean verifyResult = false;
                    // Thread-local copies: once this thread signs or encrypts, its own latest
                    // output replaces the shared reference for that thread only.
                    byte[] base64SignedBytes = base64SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;
                    while (true) {
                        try {
                            if (params.testSign) {
                                // Replaces the bytes checked by verify later in this loop, so with
                                // both flags on each thread verifies the signature it just made.
                                base64SignedBytes = signatureUtil
                                        .p7SignMessageAttach(signAlg, data,
                                                privateKey, recipient, session);
                            }
                            if (params.testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil
                                        .envelopeMessage(data,
                                                symmetricAlgorithm, receivers,
                                                session);
                            }
                            if (params.testDecrypt) {
                                decryptData = EnvelopeUtil.openEvelopedMessage(
                                        base64EnvelopeBytes, privateKey,
                                        recipient, session);
                                // Any decrypted output that differs from data counts as a failure.
                                if (!Arrays.equals(decryptData, data)) {
                                    report.failure.incrementAndGet();
                                }
                            }
                            if (params.testVerify) {
                                // Takes only the signed message, since in attached form the
                                // content travels inside it.
                                verifyResult = signatureUtil
                                        .p7VerifyMessageAttach(base64SignedBytes,
                                                session);
                                if (!verifyResult) {
                                    report.failure.incrementAndGet();
                                }
                            }

                        } catch (Exception e) {
                            // A throwing loop skips both counters and is not counted.
                            e.printStackTrace();
                            continue;
                        }
                        report.records.incrementAndGet();
                        report.allNumb.incrementAndGet();
                    }
                }
            });
            testThreads[i].setDaemon(true);
        }
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }
        // Example: seconds=20 sleeps 25000 ms before printing; the daemon workers end with the
        // JVM.
        Thread.sleep(5000 + params.seconds * 1000);

        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
