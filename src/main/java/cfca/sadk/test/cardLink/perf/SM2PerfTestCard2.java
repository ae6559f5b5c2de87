/*
 * Measures SM2 throughput on a hardware crypto device opened through JCrypto. main reads up to
 * five positional arguments and generates a signing key pair and an encryption key pair on the
 * device. It runs one-off sign/verify and encrypt/decrypt checks, printing results from both the
 * device session and the BCSoftLib software library. It then starts numThread daemon workers that
 * loop forever over the operations selected by a bit mask, sharing one session, the keys, the data
 * and a signature made before the loop. Workers report through the counters of one RPTThread,
 * whose run method is called on the main thread.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.HashUtil;
import cfca.sadk.util.Signature;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class SM2PerfTestCard2 {

    public static void main(String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        // Arguments are positional, so a later one can only be given along with all earlier ones;
        // missing ones take the defaults here, and a non-numeric value makes parseInt throw before
        // the device is touched.
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600000;
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 4096;
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        // Each operation is one bit of the mask: for example 13 = 1+4+8 enables sign, decrypt and
        // verify but not encrypt.
        final boolean testSign = (1 & operations) == 1;
        final boolean testEncrypt = (2 & operations) == 2;
        final boolean testDecrypt = (4 & operations) == 4;
        final boolean testVerify = (8 & operations) == 8;

        final byte[] data = new byte[dataLength];
        // The cast wraps, so index 200 stores -56 and index 256 stores 0 again, giving a repeating
        // 256-byte pattern.
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        String deviceName = "JCARD_LIB";
        // initialize must run before openSession with the same device name; the one session opened
        // here is used by every worker thread.
        JCrypto.getInstance().initialize("JCARD_LIB", "config/card-cfca.ini");
        Session session = JCrypto.getInstance().openSession("JCARD_LIB");

        // Signing pair; the public key is rewrapped as SM2PublicKey so its X and Y coordinates can
        // feed the hash below.
        KeyPair skp = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
        PrivateKey sprivateKey = skp.getPrivate();
        SM2PublicKey spublicKey = new SM2PublicKey(skp.getPublic().getEncoded());

        final Mechanism smechanism = new Mechanism("sm3WithSM2Encryption");
        
        // Digest over the data with the default user id and the signing public key, computed once
        // for the ByHash sign and verify calls.
        final byte[] hashValue = HashUtil.SM2HashMessageByBCWithZValue(SM2Params.getDefaultuserid(), data, spublicKey.getPubX_Int(), spublicKey.getPubY_Int());
        // Runs only when the low five bits are all set, such as 31; a mask of 15, selecting all
        // four operations, skips it. Each signature is checked both by message and by hash and by
        // the software library; results are only printed, and any Throwable is printed without
        // stopping main.
        if ((operations & 31) == 31) {
            try {
                byte[] signedData1;
                boolean verifyResult;

                signedData1 = session.sign(smechanism, sprivateKey, data);
                TestExt.err("VerifyResult1: " + signedData1.length);
                verifyResult = session.verify(smechanism, spublicKey, data, signedData1);
                TestExt.err("VerifyResult1: " + verifyResult);

                verifyResult = session.verifyByHash(smechanism, spublicKey, hashValue, signedData1);
                TestExt.err("VerifyResult1: " + verifyResult);

                verifyResult = BCSoftLib.INSTANCE().verify(smechanism, spublicKey, data, signedData1);
                TestExt.err("VerifyResult1: " + verifyResult);

                signedData1 = session.signByHash(smechanism, sprivateKey, hashValue);
                TestExt.err("VerifyResult2: " + signedData1.length);
                verifyResult = session.verifyByHash(smechanism, spublicKey, hashValue, signedData1);
                TestExt.err("VerifyResult2: " + verifyResult);
                verifyResult = session.verify(smechanism, spublicKey, data, signedData1);
                TestExt.err("VerifyResult2: " + verifyResult);

                verifyResult = BCSoftLib.INSTANCE().verifyByHash(smechanism, spublicKey, hashValue, signedData1);
                TestExt.err("VerifyResult2: " + verifyResult);
                verifyResult = BCSoftLib.INSTANCE().verify(smechanism, spublicKey, data, signedData1);
                TestExt.err("VerifyResult2: " + verifyResult);

            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        //【密钥加解密方式 】
        byte[] signedData1;
        boolean verifyResult;
        byte[] enmessage, demessage;
        //第一步：签名
        signedData1 = session.signByHash(smechanism, sprivateKey, hashValue);
        verifyResult = session.verifyByHash(smechanism, spublicKey, hashValue, signedData1);
        TestExt.err("VerifyResult: " + verifyResult);

        //【证书加解密方式 】
        final Signature signatureUtil = new Signature();
        // Signed once; workers verify this same value every iteration, while the signatures they
        // produce themselves are discarded.
        final byte[] base64P1SignedData = signatureUtil.p1SignMessage(smechanism.getMechanismType(), data, sprivateKey, session);

        verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedData, spublicKey, session);
        TestExt.err("VerifyResult: " + verifyResult);

        // Checks the same device-made signature with the software library.
        verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedData, spublicKey, BCSoftLib.INSTANCE());
        TestExt.err("VerifyResult: " + verifyResult);



        // Second device pair, used only for encryption and decryption, generated with a
        // three-argument attribute.
        KeyPair kp = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 0);
        final PrivateKey privateKey = kp.getPrivate();
        final PublicKey publicKey = kp.getPublic();

        TestExt.err(spublicKey);
        TestExt.err(publicKey);

        final Mechanism emechanism = new Mechanism("SM2");
        enmessage = session.encrypt(emechanism, publicKey, data);
        demessage = session.decrypt(emechanism, privateKey, enmessage);
        TestExt.err("HardEncryptResult: " + Arrays.equals(data, demessage));


        // Software encryption followed by device decryption; workers also start from this
        // ciphertext.
        final byte[] softEncryptData = BCSoftLib.INSTANCE().encrypt(emechanism, publicKey, data);
        final byte[] hardDecryptData = session.decrypt(emechanism, privateKey, softEncryptData);
        TestExt.err("SoftEncryptResult: " + Arrays.equals(data, hardDecryptData));

        // failure, num and maxTime are updated by all workers through atomic operations.
        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);
        Thread[] testThreads = new Thread[numThread];

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starting from the prepared ciphertext lets a decrypt-only run (mask 4) work
                    // without encrypting; with encrypt enabled each iteration decrypts its own
                    // fresh ciphertext.
                    byte[] emessage = softEncryptData;
                    byte[] dmessage = null;
                    boolean verifyResult = false;
                    long timer0, timer1, timer2, timer3, timer4, max;
                    byte[] base64P1SignedBytes = base64P1SignedData;
                    StringBuilder message;
                    while (true) {
                        try {
                            // Timestamps bracket each phase; a disabled phase adds about 0 ms, so
                            // max is the whole iteration's time.
                            timer0 = System.currentTimeMillis();

                            if (testSign) {
                                //签名方式二【证书】
                                signatureUtil.p1SignMessage(smechanism.getMechanismType(), data, sprivateKey, session);
                            }
                            timer1 = System.currentTimeMillis();

                            if (testEncrypt) {
                                emessage = session.encrypt(emechanism, publicKey, data);
                            }
                            timer2 = System.currentTimeMillis();

                            if (testDecrypt) {
                                dmessage = session.decrypt(emechanism, privateKey, emessage);
                                if (!Arrays.equals(dmessage, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            timer3 = System.currentTimeMillis();

                            if (testVerify) {
                                //验签方式二【证书】
                                verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedBytes, spublicKey, session);

                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            timer4 = System.currentTimeMillis();

                            max = timer4 - timer0;
                            // Atomic max across all threads of the longest single iteration.
                            reportThread.maxTime.accumulateAndGet(max, Math::max);
                            // Logs a per-phase breakdown only for an iteration slower than delay
                            // ms; with delay 4000, a 4200 ms iteration whose decrypt took 4100 ms
                            // prints T3Decrypt=4100.
                            if (max > delay) {
                                message = new StringBuilder();
                                // A fresh SimpleDateFormat per message, since that class is not
                                // thread-safe and several workers may log at once.
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(", T1Sign=").append(timer1 - timer0);
                                message.append(", T2Encrypt=").append(timer2 - timer1);
                                message.append(", T3Decrypt=").append(timer3 - timer2);
                                message.append(", T4Verify=").append(timer4 - timer3);
                                message.append(", TxFailure=").append(reportThread.failure);
                                message.append(")");
                                TestExt.err(message);
                            }

                            // Counted only for a completed iteration; an exception skips it and
                            // here is printed without raising failure.
                            reportThread.num.incrementAndGet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Daemon threads let the JVM exit once main returns, even though these loops never
            // end.
            testThreads[i].setDaemon(true);
        }
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }
        // Called directly, not through start, so main blocks here until run returns.
        reportThread.run();
    }
}
