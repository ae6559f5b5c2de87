/*
 * Measures throughput of detached PKCS#7 signing and verifying and of digital-envelope encryption
 * and decryption on a crypto session, across several threads. main creates a 2048-bit RSA key
 * pair, a certificate for it, one reference detached signature and one reference envelope, then
 * starts the workers. Each worker runs the enabled steps in the order sign, encrypt, decrypt,
 * verify, feeding its own fresh outputs to the later steps. Failures and finished loops go to the
 * shared report counters until main's sleep ends and it prints the total.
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

public final class TestCardRSAP7Detach {
    public static void main(String args[]) throws java.lang.Exception {

        OperationParams params = new OperationParams(args);
        RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;
        final Session session = params.session;
        // Fresh 2048-bit pair each run; it signs, verifies and backs the recipient certificate.
        KeyPair keypair = session.generateKeyPair(new Mechanism("RSA"), 2048);
        final PrivateKey privateKey = keypair.getPrivate();
        final PublicKey publicKey = keypair.getPublic();

        String signAlg = "sha256WithRSAEncryption";
        final Signature signatureUtil = new Signature();
        String symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
        final X509Cert recipient = TestExt.buildX509CertGenerator(privateKey, publicKey,session);
        final X509Cert[] receivers = {recipient};

        // Reference outputs built once so verify and decrypt have input when sign or encrypt is
        // turned off.
        final byte[] base64SignedData = signatureUtil.p7SignMessageDetach(signAlg,data, privateKey, recipient, session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm, receivers, session);

        Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    boolean verifyResult = false;
                    // Per-thread copies, so a thread's new signature or envelope never reaches
                    // another thread.
                    byte[] base64SignedBytes = base64SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;
                    while (true) {
                        try {
                            if (params.testSign) {
                                // Overwrites this thread's signature, so a later verify in the
                                // same loop checks it.
                                base64SignedBytes = signatureUtil.p7SignMessageDetach(signAlg, data, privateKey, recipient, session);
                            }
                            if (params.testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm, receivers, session);
                            }
                            if (params.testDecrypt) {
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, privateKey, recipient, session);
                                // Decrypted bytes must match data exactly, or a failure is
                                // counted.
                                if (!Arrays.equals(decryptData, data)) {
                                    report.failure.incrementAndGet();
                                }
                            }
                            if (params.testVerify) {
                                // Detached form: the original data must be passed alongside the
                                // signature for the check.
                                verifyResult = signatureUtil.p7VerifyMessageDetach(data, base64SignedBytes, session);
                                if (!verifyResult) {
                                    report.failure.incrementAndGet();
                                }
                            }
                        } catch (Exception e) {
                            // A throwing loop skips both counters.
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
        // Example: seconds=10 sleeps 15000 ms, then main prints and the daemon threads end with
        // the JVM.
        Thread.sleep(5000 + params.seconds * 1000);

        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
