/*
 * Measures how many rounds of SM2 signing, enveloping, envelope opening and signature checking a
 * pool of daemon threads finishes in a set time, with each step switched on by a flag in
 * OperationParams. One software key pair, its certificate, one signature and one envelope are
 * prepared before any worker starts. Workers share these values and the report counters, and add
 * to the counters once per completed round. main sleeps through the run and then prints the total.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

public final class TestCardSM2P1External {

    public static void main(String[] args) throws Exception {
        final OperationParams params = new OperationParams(args);

        final RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        // Daemon, so the reporter cannot keep the JVM running once main returns.
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;
        final Session session = params.session;

        // Made by BCSoftLib directly rather than by session, with 256 passed as the size; every
        // later sign, envelope and verify call still goes through session.
        final KeyPair keypair = BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("SM2"), 256);
        final PrivateKey privateKey = keypair.getPrivate();
        final PublicKey publicKey = keypair.getPublic();

        final String signAlg = "sm3WithSM2Encryption";
        final Signature signatureUtil = new Signature();

        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        // The certificate carries this key pair's own public key, so privateKey can open envelopes
        // addressed to receivers.
        final X509Cert recipient = TestExt.buildX509CertGenerator(keypair.getPrivate(), keypair.getPublic(), session);
        final X509Cert[] receivers = { recipient };

        // Made once. The sign step in the loop discards its output, so verify always checks this
        // signature.
        final byte[] base64SignedData = signatureUtil.p1SignMessage(signAlg, data, privateKey, session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);

        final Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean verifyResult = false;
                    byte[] base64SignedBytes = base64SignedData;
                    // Replaced in each round when the encrypt flag is on, so decrypt then opens
                    // that round's envelope. With encrypt off, every round reopens the envelope
                    // prepared above.
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;

                    byte[] decryptData = null;
                    while (true) {
                        try {
                            // Steps run in the order sign, encrypt, decrypt, verify. A round adds
                            // one to records and allNumb however many flags are set, and a wrong
                            // decrypt plus a failed verify add two failures in one round.
                            if (params.testSign) {
                                signatureUtil.p1SignMessage(signAlg, data, privateKey, session);
                            }

                            if (params.testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
                            }

                            if (params.testDecrypt) {
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, privateKey, recipient, session);
                                if (!Arrays.equals(decryptData, data)) {
                                    report.failure.incrementAndGet();
                                }
                            }

                            if (params.testVerify) {
                                verifyResult = signatureUtil.p1VerifyMessage(signAlg, data, base64SignedBytes, publicKey, session);
                                if (!verifyResult) {
                                    report.failure.incrementAndGet();
                                }
                            }

                            report.records.incrementAndGet();
                            report.allNumb.incrementAndGet();
                        } catch (Exception e) {
                            // The round is dropped from every counter, failure included.
                            e.printStackTrace();
                        }
                    }
                }
            });
            testThreads[i].setDaemon(true);
        }

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }

        // Nothing else stops the workers. With seconds = 60 this waits 65000 ms, and then main
        // prints and returns; the daemon threads started here do not hold the JVM open.
        Thread.sleep(5 * 1000 + params.seconds * 1000);

        // %-3d left-aligns to width 3, so binding 7 prints as "7  ". allNumb is read once while
        // workers may still be adding to it.
        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
