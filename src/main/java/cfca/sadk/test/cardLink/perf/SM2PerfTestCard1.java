/*
 * Measures multithreaded throughput of raw SM2 operations on one card-backed session: signing and
 * verifying a hash of the payload, and encrypting and decrypting the payload directly. Main
 * generates one key pair and checks a single sign/verify and encrypt/decrypt round trip. It then
 * starts daemon workers that run the steps picked by a bit mask, time each step, and log any loop
 * slower than the delay argument. Main runs the report loop itself, so the process ends when that
 * loop returns after the configured seconds.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.HashUtil;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class SM2PerfTestCard1 {

    public static void main(String[] args) throws Exception {

        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]" + "Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");

        int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 6000;
        int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 4096;
        int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        // The delay is in milliseconds and is compared with each measured loop time below; here
        // seconds bounds the report loop and is counted in seconds.
        int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        final boolean testSign = (1 & operations) == 1;
        final boolean testEncrypt = (2 & operations) == 2;
        final boolean testDecrypt = (4 & operations) == 4;
        final boolean testVerify = (8 & operations) == 8;

        final byte[] data = new byte[dataLength];

        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }

        // This hash is only for the warm-up check; workers recompute it inside their sign and
        // verify steps, so hashing is part of each timed loop.
        byte[] hashValue = HashUtil.SM2HashMessageByBCWithoutZValue(data);

        final String deviceName = "JCARD_LIB";
        final String deviceFineName = "config/card-cfca.ini";

        JCrypto.getInstance().initialize(deviceName, deviceFineName);
        final Session session = JCrypto.getInstance().openSession(deviceName);

        final KeyPair keypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
        final PrivateKey privateKey = keypair.getPrivate();
        final PublicKey publicKey = keypair.getPublic();

        final Mechanism smechanism = new Mechanism("sm3WithSM2Encryption");
        final Mechanism emechanism = new Mechanism("SM2");

        // This round trip runs once before the load, and its results are only printed, so a failed
        // check doesn't stop the run.
        byte[] signature = session.signByHash(smechanism, privateKey, hashValue);
        boolean verifyResult = session.verifyByHash(smechanism, publicKey, hashValue, signature);
        TestExt.err("VerifyResult: " + verifyResult);
        // The signature is copied to a final variable so the worker closures can capture it.
        final byte[] sharedSignature = signature;

        byte[] enmessage = session.encrypt(emechanism, publicKey, data);
        byte[] demessage = session.decrypt(emechanism, privateKey, enmessage);
        TestExt.err("DecryptResult: " + Arrays.equals(data, demessage));

        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);

        Thread[] testThreads = new Thread[numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {

                    // Each worker starts with its own copy of the first data.length + 96 bytes of
                    // the ciphertext above, so decrypt-only runs have input.
                    byte[] emessage = new byte[data.length + 96];
                    System.arraycopy(enmessage, 0, emessage, 0, emessage.length);

                    // Verify-only runs check the signature made above.
                    byte[] signature = sharedSignature;
                    byte[] dmessage = null;
                    boolean verifyResult = false;

                    while (true) {
                        try {

                            long timer0 = System.currentTimeMillis();

                            if (testSign) {
                                byte[] hash = HashUtil.SM2HashMessageByBCWithoutZValue(data);
                                // When signing is on, this replaces the thread's signature, so the
                                // verify step later in the same loop checks the fresh one.
                                signature = session.signByHash(smechanism, privateKey, hash);
                            }

                            long timer1 = System.currentTimeMillis();

                            if (testEncrypt) {
                                emessage = session.encrypt(emechanism, publicKey, data);
                            }

                            long timer2 = System.currentTimeMillis();

                            if (testDecrypt) {
                                dmessage = session.decrypt(emechanism, privateKey, emessage);
                                if (!Arrays.equals(dmessage, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            long timer3 = System.currentTimeMillis();

                            if (testVerify) {
                                byte[] hash = HashUtil.SM2HashMessageByBCWithoutZValue(data);
                                verifyResult = session.verifyByHash(smechanism, publicKey, hash, signature);
                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            long timer4 = System.currentTimeMillis();

                            // The longest loop time seen across all threads is kept in the report
                            // thread.
                            long max = timer4 - timer0;
                            reportThread.maxTime.accumulateAndGet(max, Math::max);

                            // For example, timer0 = 1000 and timer4 = 5200 give a 4200 ms loop,
                            // which is above the default 4000 delay, so one line with each step's
                            // time goes to stderr.
                            if (max > delay) {
                                StringBuilder message = new StringBuilder();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max).append("(").append(", T1Sign=").append(timer1 - timer0)
                                        .append(", T2Encrypt=").append(timer2 - timer1).append(", T3Decrypt=").append(timer3 - timer2)
                                        .append(", T4Verify=").append(timer4 - timer3).append(", TxFailure=").append(reportThread.failure).append(")");
                                TestExt.err(message);
                            }

                            // Only loops that didn't throw are counted; an exception is printed
                            // and that loop is skipped.
                            reportThread.num.incrementAndGet();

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

        // run is called directly, not through start, so main blocks here; once it returns, main
        // ends and the daemon workers don't keep the JVM alive.
        reportThread.run();

    }

}
