/*
 * Measures SM4/CBC throughput of session.encrypt and session.decrypt on concurrent daemon threads.
 * A random key and IV are made once and shared by all workers through one Mechanism and one Key. A
 * ciphertext is prepared up front so that decryption can run even with the encrypt flag off. Each
 * round bumps the shared RPTThread counters, and main prints the total after sleeping.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.test.TestExt;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * Load driver for SM4/CBC; the encrypt flag measures encryption and the decrypt flag decryption.
 */
public final class TestCardSM4 {

    public static void main(String[] args) throws Exception {
        final OperationParams params = new OperationParams(args);

        final RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;
        final Session session = params.session;

        // 16 bytes matches the SM4 block size for the IV, and 16 bytes is the 128-bit SM4 key
        // length.
        final byte[] iv = SecureRandoms.getInstance().genBytes(16);
        final byte[] keyBytes = SecureRandoms.getInstance().genBytes(16);

        final Mechanism mechanism = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(iv));
        final Key key = new SecretKeySpec(keyBytes, "SM4");

        // Every decrypt round reuses this one ciphertext.
        final byte[] base64EncryptData = session.encrypt(mechanism, key, data);
        final Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            if (params.testEncrypt) {
                                // The result is discarded, so decryption never sees ciphertext
                                // made inside the loop.
                                session.encrypt(mechanism, key, data);
                            }

                            if (params.testDecrypt) {
                                // The plaintext is not compared with data, so only exceptions
                                // reveal a bad decryption.
                                session.decrypt(mechanism, key, base64EncryptData);
                            }

                            // A round counts once whether one or both flags are set.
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

        // For example, seconds = 10 gives a 15000 ms wait before printing.
        Thread.sleep(5 * 1000 + params.seconds * 1000);

        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
