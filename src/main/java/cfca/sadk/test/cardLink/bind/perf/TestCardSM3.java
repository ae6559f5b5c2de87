/*
 * Measures SM3 hashing throughput for SM2 use, with and without the Z value, on concurrent daemon
 * threads. It picks the JNI or the BouncyCastle-based HashUtil path depending on whether the
 * session is a JNISoftLib. The key pair serves only to supply public-key coordinates and the
 * default user ID for the Z value. Each round runs the flagged hash steps, discards their output
 * and bumps the shared report counters.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.HashUtil;

import java.security.KeyPair;

public final class TestCardSM3 {

    public static void main(String[] args) throws Exception {
        final OperationParams params = new OperationParams(args);

        final RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;
        final Session session = params.session;

        // Only the public half is used, as input to the Z value.
        final KeyPair keypair = session.generateKeyPair(new Mechanism("SM2"), 256);
        final SM2PublicKey publicKey = (SM2PublicKey) keypair.getPublic();

        final byte[] userId = SM2Params.getDefaultuserid();
        // Decided once before the workers start, so all threads use the same hashing path for the
        // whole run.
        final boolean jniFlag = (session instanceof JNISoftLib);

        final Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // The sign flag selects hashing without the Z value.
                            if (params.testSign) {
                                if (jniFlag) HashUtil.SM2HashMessageByJNIWithoutZValue(data);
                                else HashUtil.SM2HashMessageByBCWithoutZValue(data);
                            }

                            // The encrypt flag selects hashing with the Z value built from userId
                            // and the public key. Each path gets the coordinates through the
                            // accessor form it takes.
                            if (params.testEncrypt) {
                                if (jniFlag) {
                                    HashUtil.SM2HashMessageByJNIWithZValue(userId, data, publicKey.getPubX(), publicKey.getPubY());
                                } else {
                                    HashUtil.SM2HashMessageByBCWithZValue(userId, data, publicKey.getPubX_Int(), publicKey.getPubYByInt());
                                }
                            }

                            // A round counts once even when both flags are set, so the count mixes
                            // the two hash kinds.
                            report.records.incrementAndGet();
                            report.allNumb.incrementAndGet();
                        } catch (Exception e) {
                            // An exception skips the round's counters.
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

        // For example, seconds = 30 gives a 35000 ms wait.
        Thread.sleep(5 * 1000 + params.seconds * 1000);

        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
