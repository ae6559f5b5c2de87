/*
 * Compares random byte generation, through three sources, with SM2/SM4 enveloping, on concurrent
 * daemon threads. Setup makes two session key pairs and a recipient certificate. Each flag picks
 * one step: a SecureRandom shared by every thread, a per-thread SecureRandom, a new SecureRandom
 * from SecureRandoms in every round, or Envelope.envelopeMessage. Every completed round bumps the
 * shared report counters, and main prints the total after sleeping.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.test.TestExt;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.SecureRandom;

public final class TestFastRandom {

    public static void main(String[] args) throws Exception {
        final OperationParams params = new OperationParams(args);

        final RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final Session session = params.session;
        final byte[] data = params.data;

        // One instance for all workers, so the sign flag measures concurrent use of a single
        // generator.
        final SecureRandom sharedRandom = new SecureRandom();

        final KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
        final KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 0);

        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        // The certificate pairs the signing private key with the encryption public key; the keys
        // are not used elsewhere.
        final X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(), session);
        final X509Cert[] receivers = { recipient };
        final Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Created once per thread, so the encrypt flag measures generators that are
                    // not shared.
                    final SecureRandom random = new SecureRandom();
                    while (true) {
                        try {
                            if (params.testSign) {
                                // Every thread fills the same params.data array in place, so its
                                // contents change while other threads read or write it.
                                sharedRandom.nextBytes(data);
                            }

                            if (params.testEncrypt) {
                                random.nextBytes(data);
                            }

                            if (params.testDecrypt) {
                                // A new generator on every round, so its creation cost is part of
                                // each measured round.
                                SecureRandoms.getInstance().newSecureRandom().nextBytes(data);
                            }

                            if (params.testVerify) {
                                // The bytes enveloped are whatever random content the shared data
                                // array holds at that moment.
                                Envelope.envelopeMessage(data, symmetricAlgorithm, receivers, session);
                            }

                            // A round counts once however many of the four flags are set.
                            report.records.incrementAndGet();
                            report.allNumb.incrementAndGet();
                        } catch (Exception e) {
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

        Thread.sleep(5 * 1000 + params.seconds * 1000);

        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
