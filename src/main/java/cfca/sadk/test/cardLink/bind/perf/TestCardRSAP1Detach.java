/*
 * Measures throughput of RSA PKCS#1 signing and verifying and of digital-envelope encryption and
 * decryption on a crypto session, with one shared key pair and several threads. main makes a
 * 2048-bit RSA key pair, a certificate for it, one reference signature and one reference envelope,
 * then starts the workers. Each worker loops over whichever of sign, encrypt, decrypt and verify
 * the options enable. It counts wrong results as failures and finished loops in the report
 * counters. main sleeps for the run length and prints the total.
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

public final class TestCardRSAP1Detach {

    public static void main(String args[]) throws java.lang.Exception {

        OperationParams params = new OperationParams(args);
        RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;
        final Session session = params.session;

        // A fresh key pair is made on every run; the same pair serves signing, verifying and the
        // recipient certificate.
        KeyPair keypair = session.generateKeyPair(new Mechanism("RSA"), 2048);
        final PrivateKey privateKey = keypair.getPrivate();
        final PublicKey publicKey = keypair.getPublic();

        String signAlg = "sha256WithRSAEncryption";
        final Signature signatureUtil = new Signature();
        String symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
        // Recipient certificate built from this key pair, so envelopes made for receivers can be
        // opened with privateKey.
        final X509Cert recipient = TestExt.buildX509CertGenerator(privateKey, publicKey,
                session);
        final X509Cert[] receivers = new X509Cert[]{recipient};

        // Made before the threads start so verify and decrypt have inputs even when sign or
        // encrypt is turned off.
        final byte[] base64SignedData = signatureUtil.p1SignMessage(signAlg,
                data, privateKey, session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,
                symmetricAlgorithm, receivers, session);

        Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    boolean verifyResult = false;
                    // Per-thread copies start from the shared references; with testEncrypt on,
                    // each thread decrypts the envelope it has just made.
                    byte[] base64SignedBytes = base64SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;
                    while (true) {
                        try {
                            if (params.testSign) {
                                // The new signature is not kept, so verify always checks
                                // base64SignedData made before the threads started.
                                signatureUtil.p1SignMessage(signAlg, data,
                                        privateKey, session);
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
                                // Decryption must give back exactly the original data; any other
                                // output counts as a failure.
                                if (!Arrays.equals(decryptData, data)) {
                                    report.failure.incrementAndGet();
                                }
                            }
                            if (params.testVerify) {
                                verifyResult = signatureUtil.p1VerifyMessage(
                                        signAlg, data, base64SignedBytes,
                                        publicKey, session);
                                if (!verifyResult) {
                                    report.failure.incrementAndGet();
                                }
                            }
                        } catch (Exception e) {
                            // An exception skips both counters, so that loop is not counted at
                            // all.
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
        // Example: seconds=60 sleeps 65000 ms; the extra 5 s lets the report thread finish before
        // main prints and the daemon workers end.
        Thread.sleep(5000 + params.seconds * 1000);

        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
