/*
 * Compares two Base64 decoders on concurrent daemon threads: FastCfcaBase64 on bytes when the sign
 * flag is set, and FastJsonIOUtils on a String when the encrypt flag is set. The input is made
 * once by encoding params.data, and each round adds to the shared report counters.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.test.TestExt;
import cfca.sadk.util.Base64;

public final class TestFastBase64 {

    public static void main(String[] args) throws Exception {
        final OperationParams params = new OperationParams(args);

        final RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;

        // Encoded once, so every round decodes the same input.
        final byte[] base64Bytes = Base64.encode(data);
        // Converted with the platform default charset to feed the String-based decoder.
        final String base64Text = new String(base64Bytes);

        final Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            if (params.testSign) {
                                // The decoded result is not compared with data.
                                FastCfcaBase64.decode(base64Bytes);
                            }

                            if (params.testEncrypt) {
                                FastJsonIOUtils.decodeBase64(base64Text);
                            }

                            // With both flags set, one round covers both decoders.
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
