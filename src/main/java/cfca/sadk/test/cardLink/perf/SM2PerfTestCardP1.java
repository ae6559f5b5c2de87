/*
 * Benchmarks SM2 signing, encryption, decryption and certificate-based verification on a hardware
 * device opened through JCrypto, from up to five positional arguments. main builds a signing pair
 * and a certificate for it on the device, runs one-off checks that print results from the device
 * session and the BCSoftLib software library, and then creates a separate encryption pair.
 * numThread daemon workers loop forever over the phases selected by a bit mask, sharing the
 * session, keys, certificate, data and a pre-made signature. Each worker times its phases, logs
 * slow iterations and updates the atomic counters of one RPTThread, whose run method is then
 * called on the main thread.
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
import cfca.sadk.util.Base64;
import cfca.sadk.util.HashUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class SM2PerfTestCardP1 {

    public static void main(String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600000;
        // Default payload is 48 bytes; the values follow the same wrapping 0..255 pattern produced
        // by the loop below.
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        final boolean testSign = (1 & operations) == 1;
        final boolean testEncrypt = (2 & operations) == 2;
        final boolean testDecrypt = (4 & operations) == 4;
        final boolean testVerify = (8 & operations) == 8;

        final byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        // Encoded only so the sign phase can decode it on every iteration.
        final byte[] base64 = Base64.encode(data);

        //生成证书
        String deviceName = "JCARD_LIB";
        JCrypto.getInstance().initialize("JCARD_LIB", "config/card-cfca.ini");
        Session session = JCrypto.getInstance().openSession("JCARD_LIB");

        KeyPair skp = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
        PrivateKey sprivateKey = skp.getPrivate();
        SM2PublicKey spublicKey = new SM2PublicKey(skp.getPublic().getEncoded());

        // Certificate built by TestExt for the signing pair through the session; its encoded bytes
        // are kept so workers can parse them again.
        final X509Cert x509Cert = TestExt.buildX509CertGenerator(skp.getPrivate(), skp.getPublic(), session);
        final byte[] encoding = x509Cert.getEncoded();


        final Mechanism smechanism = new Mechanism("sm3WithSM2Encryption");
        // Digest over the data with the default user id and the signing public key, computed once
        // for the ByHash calls.
        final byte[] hashValue = HashUtil.SM2HashMessageByBCWithZValue(SM2Params.getDefaultuserid(), data, spublicKey.getPubX_Int(), spublicKey.getPubY_Int());
        // Runs only when the low five bits are all set, such as 31; a mask of 15 skips it. Besides
        // signature cross-checks it encrypts with the signing public key in software and decrypts
        // on the device, then does a device-only round trip; both print under the same label, and
        // any Throwable is printed without stopping main.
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

                //测试不同库加解密
                Mechanism mechanism = new Mechanism("SM2");
                byte[] enmessage = BCSoftLib.INSTANCE().encrypt(mechanism, spublicKey, data);
                byte[] demessage = session.decrypt(mechanism, sprivateKey, enmessage);
                TestExt.err("HardEncryptResult: " + Arrays.equals(data, demessage));
                enmessage = session.encrypt(mechanism, spublicKey, data);
                demessage = session.decrypt(mechanism, sprivateKey, enmessage);
                TestExt.err("HardEncryptResult: " + Arrays.equals(data, demessage));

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
        // Made once; every worker verifies this value, while signatures produced inside the loop
        // are thrown away.
        final byte[] base64P1SignedData = signatureUtil.p1SignMessage(smechanism.getMechanismType(), data, sprivateKey, session);

        verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedData, spublicKey, session);
        TestExt.err("VerifyResult: " + verifyResult);

        // The same signature verified with the software library.
        verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedData, spublicKey, BCSoftLib.INSTANCE());
        TestExt.err("VerifyResult: " + verifyResult);

        // Encryption pair, separate from the signing pair, created with a three-argument
        // attribute.
        KeyPair kp = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 0);
        final PrivateKey privateKey = kp.getPrivate();
        final PublicKey publicKey = kp.getPublic();

        TestExt.err(spublicKey);
        TestExt.err(publicKey);

        final Mechanism emechanism = new Mechanism("SM2");
        enmessage = session.encrypt(emechanism, publicKey, data);
        demessage = session.decrypt(emechanism, privateKey, enmessage);
        TestExt.err("HardEncryptResult: " + Arrays.equals(data, demessage));

        // Software-encrypted, device-decrypted ciphertext that also seeds each worker's emessage.
        final byte[] softEncryptData = BCSoftLib.INSTANCE().encrypt(emechanism, publicKey, data);
        final byte[] hardDecryptData = session.decrypt(emechanism, privateKey, softEncryptData);
        TestExt.err("SoftEncryptResult: " + Arrays.equals(data, hardDecryptData));


        // failure, num and maxTime are shared by all workers and updated atomically.
        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);
        Thread[] testThreads = new Thread[numThread];

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Lets a decrypt-only run (mask 4) proceed without an encrypt step; with
                    // encrypt enabled, each iteration replaces it with fresh ciphertext.
                    byte[] emessage = softEncryptData;
                    byte[] dmessage = null;
                    boolean verifyResult = false;
                    long timer0, timer1, timer2, timer3, timer4, max;
                    byte[] base64P1SignedBytes = base64P1SignedData;
                    StringBuilder message;
                    while (true) {
                        try {
                            // A disabled phase adds about 0 ms, so max below is the whole
                            // iteration's time.
                            timer0 = System.currentTimeMillis();

                            if (testSign) {
                                // Decoded result is discarded; the decode time is counted in
                                // T1Sign.
                                Base64.decode(base64);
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
                                // Parses the stored encoding and discards the object, so parsing
                                // time lands in T4Verify; the key used below comes from the
                                // original x509Cert, not from this parse.
                                new X509Cert(encoding);
                                //验签方式二【证书】
                                verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedBytes, x509Cert.getPublicKey(), session);

                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            timer4 = System.currentTimeMillis();

                            max = timer4 - timer0;
                            // Atomic max, across all threads, of the longest single iteration.
                            reportThread.maxTime.accumulateAndGet(max, Math::max);
                            // Only iterations slower than delay ms are logged; with delay 4000, a
                            // 4500 ms iteration with 4300 ms of verify prints T4Verify=4300.
                            if (max > delay) {
                                message = new StringBuilder();
                                // New formatter per message because SimpleDateFormat is not
                                // thread-safe and workers log concurrently.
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

                            // Reached only when no phase threw, so num counts completed
                            // iterations.
                            reportThread.num.incrementAndGet();
                        } catch (Exception e) {
                            // An exception is counted as a failure and skips the num increment, so
                            // failure can rise while num stays flat.
                            reportThread.failure.incrementAndGet();
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Daemon threads let the JVM exit when main returns, although the loops never stop by
            // themselves.
            testThreads[i].setDaemon(true);
        }
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }
        // Invoked directly rather than through start, so main blocks here until run returns.
        reportThread.run();
    }
}
