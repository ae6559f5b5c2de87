/*
 * Measures how many SM2 operations per second a native token library reached through JNIP11
 * sustains across several threads, using an external public key and fixed test vectors. main reads
 * the run options and starts the report thread. It then loads and initializes the library named in
 * the card configuration and logs a user in on one main session. It runs one verify and one
 * encrypt there before any worker starts. Each worker opens its own session on the same token and
 * loops over encrypt and/or verify, bumping the shared report counters, while main sleeps for the
 * run length and then prints the total.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.test.TestExt;
import cfca.sadk.util.Base64;

import cryptokit.jni.JNIP11;

public final class TestCardJNISM2WithInitExt {
    /**
     * Mechanism and flag values passed unchanged to encryptInit and verifyInit; CKM_SM2_WITH_Z
     * goes only in the last verifyInit argument.
     */
    static final int CKM_SM2_WITH_Z = 0x00000001;
    static final int CKM_SM2_SIGN_VERIFY = 0x00010002;
    static final int CKM_SM2_EXTERNAL_VERIFY = 0x0001000C;
    static final int CKM_SM2_EXTERNAL_ENCRYPT = 0x0001000D;

    public static void main(String args[]) throws java.lang.Exception {

        OperationParams params = new OperationParams(args);
        RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        // Daemon so the report thread never keeps the JVM alive after main returns.
        report.setDaemon(true);
        report.start();

        final byte[] data = params.data;

        Conf conf = new Conf("config/card-cfca.ini");

        JNIP11 jni = new JNIP11();
        jni.loadLib(conf.p11LibPath);
        jni.init();

        final byte[] password = conf.p11Password.getBytes("UTF8");
        int[] tokens = new int[16];
        int tokenNum = jni.getTokenList(tokens);
        // Queries info for each of the first tokenNum handles; the returned info is not kept.
        for (int i = 0; i < tokenNum; i++) {
            jni.getTokenInfo(tokens[i]);
        }

        final int token = conf.cardToken;
        long mainSessionHandle = jni.openSession(token);
        // Login is done once, on the main session only; worker sessions are opened later on the
        // same token without a login of their own.
        jni.login(mainSessionHandle, (int) jni.CKU_USER, password, password.length);
        jni.getCKIDList(mainSessionHandle);
        final byte[] pubXY = Base64.decode("Q/F4ZArt54C2OqI5Op1nzxAKner3LbQ/doGmjhnCnwLSkcLX8ZHcOWehGf0+ApK7GVZCkKhZwuCd4d4PFI3iTA==");
        byte[] hashValue = Base64.decode("jfAhbn6vtPgRR3qdjJXKOi3PLSuDIBgoRp6Ij5p7Al0=");
        byte[] signValue = Base64.decode("2fpVLVz4fhKSpF+WKz9hOQyqt0kNWS3Sya+o8vKbGTSG2ni1IloIHsBP/83btO+bbORUCVcDvYKLRG3rKPGlsw==");
        // Built once and shared read-only by every worker, so the verify input is the same on each
        // loop.
        final byte[] sourceExternaDataV = SM2KTest.buildExternalData(hashValue, pubXY);

        // One verify before timing starts, with the same inputs the workers use; its return value
        // is not checked here.
        jni.verifyInit(mainSessionHandle,0x00,CKM_SM2_EXTERNAL_VERIFY,CKM_SM2_WITH_Z);
        jni.verify(mainSessionHandle, sourceExternaDataV, signValue);

        final byte[] sourceExternaDataE = SM2KTest.buildExternalData(data, pubXY);
        // One output buffer sized from data.length, reused by the main encrypt and by every
        // worker's encrypt.
        final byte[] encryptData = new byte[96+data.length];

        // 外部密钥加密
        jni.encryptInit(mainSessionHandle, 0x00, CKM_SM2_EXTERNAL_ENCRYPT);
        jni.encryptMsg(mainSessionHandle,sourceExternaDataE,encryptData);

        Thread[] testThreads = new Thread[params.numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    long sessionHandle;
                    try {
                        // Each worker needs its own session; if opening fails the thread prints
                        // the error and ends, so the run goes on with fewer workers.
                        sessionHandle = jni.openSession(token);
                    }catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    while (true) {
                        try {
                            if (params.testEncrypt) {
                                jni.encryptInit(sessionHandle, 0x00, CKM_SM2_EXTERNAL_ENCRYPT);
                                jni.encryptMsg(sessionHandle,sourceExternaDataE,encryptData);
                            }

                            if (params.testVerify) {
                                jni.verifyInit(sessionHandle, 0x00, CKM_SM2_EXTERNAL_VERIFY, CKM_SM2_WITH_Z);

                                int returnValue = jni.verify(sessionHandle, sourceExternaDataV, signValue);

                                // A nonzero result counts as a failure, but the loop still falls
                                // through and is counted in records and allNumb.
                                if (returnValue != 0) {
                                    report.failure.incrementAndGet();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // An exception skips both counters, so a throwing iteration is never
                            // counted as done.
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
        // The 5 s on top of the run length gives the report thread time to finish; e.g. seconds=30
        // sleeps 35000 ms. When main returns, the daemon workers stop with the JVM.
        Thread.sleep(5000 + params.seconds * 1000);

        TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
