/*
 * Measures throughput of SM2 PKCS#1 signing and verifying and of SM4 digital-envelope encryption
 * and decryption on a crypto session, across several threads. main makes two SM2 key pairs, one
 * for signing and one for encryption, and a recipient certificate. It also makes one reference
 * signature and one reference envelope, then starts the workers. Each worker loops over the
 * enabled steps, counting mismatches and failed verifies as failures and finished loops in the
 * report counters. main sleeps for the run length and prints the total.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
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

public final class TestCardSM2P1Detach {
    public static void main(String args[]) throws java.lang.Exception {
        OperationParams params = new OperationParams(args);
        RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();
        final byte[] data = params.data;
        final Session session = params.session;
        // The signing pair: its private key signs and its public key verifies.
        KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false,
                1)), 0);
        final PrivateKey signPrivateKey = signKeypair.getPrivate();
        final PublicKey signPublicKey = signKeypair.getPublic();

        String signAlg = "sm3WithSM2Encryption";
        final Signature signatureUtil = new Signature();

        // A second pair with different key attributes; only its private key opens envelopes.
        KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false,
                1, 1)), 0);
        final PrivateKey encxPrivateKey = encxKeypair.getPrivate();

        String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        // The certificate is built from the signing private key and the encryption public key, so
        // envelopes made for receivers must be opened with encxPrivateKey, not the signing key.
        final X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(),session);
        final X509Cert[] receivers = new X509Cert[]{recipient};

        // Reference outputs made once so verify and decrypt have input when sign or encrypt is
        // off.
        final byte[] base64SignedData = signatureUtil.p1SignMessage(signAlg, data, signPrivateKey, session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm, receivers, session);
        Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    boolean verifyResult = false;
                    byte[] base64SignedBytes = base64SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;
                    while (true) {
                        try {
                            if (params.testSign) {
                                // The new signature is not kept, so verify always checks
                                // base64SignedData from before the threads started.
                                signatureUtil.p1SignMessage(signAlg, data, signPrivateKey, session);
                            }
                            if (params.testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm, receivers, session);
                            }
                            if (params.testDecrypt) {
                                // Opens this thread's latest envelope, or the shared reference if
                                // testEncrypt is off; output must equal data.
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey,recipient, session);
                                if (!Arrays.equals(decryptData, data)) {
                                    report.failure.incrementAndGet();
                                }
                            }
                            if (params.testVerify) {
                                verifyResult = signatureUtil.p1VerifyMessage(signAlg, data, base64SignedBytes,signPublicKey, session);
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
        // Example: seconds=60 sleeps 65000 ms before printing; the daemon workers stop with the
        // JVM.
        Thread.sleep(5000 + params.seconds * 1000);
        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
