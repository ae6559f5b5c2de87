/*
 * Measures SHA-256 hashing throughput across several threads, counting each loop in the shared
 * report counters. The hash path depends on the session type from the options: the JNI path when
 * it is a JNISoftLib, otherwise the BC path. main starts the report thread and the workers, sleeps
 * for the run length plus 5 s, then prints the total.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.HashUtil;

public final class TestCardSHA256 {

    public static void main(String args[]) throws java.lang.Exception {

        OperationParams params = new OperationParams(args);
        RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;
        final Session session = params.session;
        final Mechanism mechanism = new Mechanism("SHA-256");
        // Decided once before the threads start, so every worker uses the same hash path for the
        // whole run.
        final boolean jniFlag = (session instanceof JNISoftLib);
        Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            // Only testSign turns hashing on; with it off, workers still count
                            // loops that do no hashing.
                            if (params.testSign) {
                                if (jniFlag) {
                                    HashUtil.RSAHashMessageByJNI(data, mechanism, false);
                                } else {
                                    HashUtil.RSAHashMessageByBC(data, mechanism, false);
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
        // Example: seconds=30 sleeps 35000 ms; the daemon workers end when main returns.
        Thread.sleep(5000 + params.seconds * 1000);

        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
