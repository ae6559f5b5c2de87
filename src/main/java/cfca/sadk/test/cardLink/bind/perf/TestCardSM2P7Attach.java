/*
 * Measures throughput of attached SM2 signatures and SM2/SM4 envelopes under concurrent load
 * through one Session. Separate signing and encryption key pairs are generated in the session. A
 * signing certificate and a recipient certificate are built, and one signature and one envelope
 * are prepared before the workers start. Each daemon worker loops forever over the flagged steps
 * and reports each round through the shared RPTThread counters. main waits out the run, then
 * prints the count.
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
import java.util.Arrays;

public final class TestCardSM2P7Attach {

    public static void main(String[] args) throws Exception {
        final OperationParams params = new OperationParams(args);

        final RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;
        final Session session = params.session;

        // Both pairs come from session.generateKeyPair with size 0. Their GenKeyAttribute
        // arguments differ only by the third value given to the encryption pair.
        final KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
        final X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), signKeypair.getPublic(), session);
        final PrivateKey signPrivateKey = signKeypair.getPrivate();

        final String signAlg = "sm3WithSM2Encryption";
        final Signature signatureUtil = new Signature();

        final KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 0);
        final PrivateKey encxPrivateKey = encxKeypair.getPrivate();

        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        // This certificate pairs the signing private key with the encryption public key, so
        // envelopes must be opened with encxPrivateKey, not signPrivateKey.
        final X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(), session);
        final X509Cert[] receivers = { recipient };

        // Prepared so that decrypt and verify still have input when the sign or encrypt flag is
        // off.
        final byte[] base64SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);

        final Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean verifyResult = false;
                    // Per-thread copies. When the sign flag is on, each round verifies the
                    // signature it just made; otherwise it keeps verifying the prepared one. The
                    // envelope follows the same rule with the encrypt flag.
                    byte[] base64SignedBytes = base64SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;

                    byte[] decryptData = null;
                    while (true) {
                        try {
                            // Steps run in the order sign, encrypt, decrypt, verify, and each
                            // completed round counts once in records and allNumb.
                            if (params.testSign) {
                                base64SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
                            }

                            if (params.testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
                            }

                            if (params.testDecrypt) {
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, recipient, session);
                                if (!Arrays.equals(decryptData, data)) {
                                    report.failure.incrementAndGet();
                                }
                            }

                            if (params.testVerify) {
                                // Only the signed bytes and the session are passed, so everything
                                // checked must come from the attached message itself.
                                verifyResult = signatureUtil.p7VerifyMessageAttach(base64SignedBytes, session);
                                if (!verifyResult) {
                                    report.failure.incrementAndGet();
                                }
                            }

                            report.records.incrementAndGet();
                            report.allNumb.incrementAndGet();
                        } catch (Exception e) {
                            // Here an exception counts as a failure and skips the round's records
                            // and allNumb increments. As a result, failures can outnumber
                            // completed rounds.
                            report.failure.incrementAndGet();
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Daemon, so the endless loop ends when main returns.
            testThreads[i].setDaemon(true);
        }

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }

        Thread.sleep(5 * 1000 + params.seconds * 1000);

        // allNumb is read once at the end; %-3d pads process and binding to three characters.
        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
