/*
 * Runs a multi-threaded SM2 load test against a card device session. It reads the thread count,
 * run length, data size, an operation bitmask and a slow-iteration threshold, then generates a
 * signing key pair and an enveloping key pair with certificates, and can optionally check envelope
 * round trips. Next it signs and envelopes one random buffer, which seeds every worker. It then
 * starts numThread daemon workers that loop forever over attached P7 signing, SM4 enveloping,
 * opening and verifying, and hands the main thread to the report object. All workers share that
 * report object's counters for failures, completed iterations and the largest iteration time.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.system.FileHelper;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public final class SM2PerfTestCardP7AttachRandom {

    public static void main(String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        // Arguments are positional and each falls back to its default when absent, so setting the
        // data size means giving the thread count and seconds as well; with no arguments the run
        // uses 64 threads, 1024-byte data, all four operations and a 4000 ms threshold.
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        //运行最大秒数
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600000;
        //运行压测数据大小
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 1024;
        //选择执行测试的功能(1签名2加密4解密8验签)
        int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1 | 2 | 4 | 8;
        //单次耗时超过多少ms时打印
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;
        // Each bit of operations turns on one phase on its own; for example 5 (1|4) signs and
        // decrypts, and decryption then opens the seeded envelope because encryption is off.
        final boolean testSign = (0x01 & operations) == 0x01;
        final boolean testEncrypt = (0x02 & operations) == 0x02;
        final boolean testDecrypt = (0x04 & operations) == 0x04;
        final boolean testVerify = (0x08 & operations) == 0x08;

        // 待签名/数字信封数据
        final byte[] data = new byte[dataLength];
        // The cast wraps every 256 bytes, so index 128 holds -128 and index 256 holds 0 again;
        // this pattern is used only by the correctness block and the first sign and envelope
        // before it is overwritten with random bytes.
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        // ***************参数配置****************
        String deviceName = "JCARD_LIB";
        // 导入库和设备，获取Session
        JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        // This one session is used by main and by every worker thread.
        Session session = JCrypto.getInstance().openSession(deviceName);

        // 签名证书参数
        KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2",
                new GenKeyAttribute(false, 1)), 0);
        X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(),
                signKeypair.getPublic(), session);
        final PrivateKey signPrivateKey = signKeypair.getPrivate();
        final String signAlg = "sm3WithSM2Encryption";

        final Signature signatureUtil = new Signature();

        //数字信封参数
        KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2",
                new GenKeyAttribute(false, 1, 1)), 0);
        PrivateKey encxPrivateKey = encxKeypair.getPrivate();
        String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";

        // The recipient certificate is built around the enveloping public key, and envelopes
        // addressed to it are opened with encxPrivateKey.
        X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(), session);

        final X509Cert[] receivers = { recipient };

        // 按照上述参数配置所有项后，测试代码开始，其他参数不用必须修改
        // ****************正确性验证***************
        if ((operations & (0x01 | 0x02 | 0x04 | 0x08 | 0x10)) == 31) {

            byte[] base64EnvelopeMessage = null;

            byte[] decryptData = null;

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm,receivers,session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage,encxPrivateKey,recipient,session);
            //解密完成后，比较解密结果和原文的结果打印
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            // Same round trip, but a BCSoftLib instance makes the envelope while the device
            // session still opens it.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm,receivers,new BCSoftLib());
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage,encxPrivateKey,recipient,session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm,receivers,session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage,encxPrivateKey,recipient,session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            //Envelope File :
            String sourceFilePath = "/tmp/data.dat";
            String outEncryptFilePath = "/tmp/data.env";
            String outDecryptFilePath = "/tmp/data.dev";

            FileHelper.write("/tmp/data.dat", data);

            // File round trip: envelopes /tmp/data.dat into data.env, opens that into data.dev,
            // then reads data.dev back for comparison.
            EnvelopeUtil.envelopeFile(sourceFilePath,outEncryptFilePath,symmetricAlgorithm, receivers, session);//encrypt
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath,outDecryptFilePath, encxPrivateKey,recipient,session);//decrypt
            decryptData =  FileHelper.read(outDecryptFilePath);

            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            // The source file is rewritten before the software-library round, which reuses the
            // same /tmp paths and overwrites the earlier .env and .dev outputs.
            FileHelper.write("/tmp/data.dat", data);
            EnvelopeUtil.envelopeFile(sourceFilePath,outEncryptFilePath,symmetricAlgorithm, receivers, new BCSoftLib());//encrypt
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath,outDecryptFilePath, encxPrivateKey,recipient,session);//decrypt
            decryptData =  FileHelper.read(outDecryptFilePath);

            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));


        }

        // ****************性能测试***************
        byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
        byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm,receivers,session);

        boolean verifyResult = false;
        byte[] decryptData = null;
        //生成随机发送数据
        Random random = new Random();

        // Overwrites the shared pattern bytes with random ones, signed and enveloped again below.
        random.nextBytes(data);

        // Signs and envelopes the random bytes again; these results are what each worker clones as
        // its starting signature and envelope.
        base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
        base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
        final byte[] sharedBase64P7SignedData = base64P7SignedData;
        final byte[] sharedBase64EnvelopeMessage = base64EnvelopeMessage;

        // One decrypt and one verify run on main before any worker starts.
        decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);

        // Created before the checks below so that their mismatches can go into its failure
        // counter, which may therefore be nonzero when reporting begins.
        final RPTThread reportThread = new RPTThread(numThread,args, seconds, dataLength, operations);

        if (!Arrays.equals(decryptData, data)) {
            reportThread.failure.incrementAndGet();
        }

        verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, session);
        if (!verifyResult) {
            reportThread.failure.incrementAndGet();
        }

        Thread[] testThreads = new Thread[numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean verifyResult;
                    // Each worker works on its own copies, so reassigning or refilling them never
                    // touches another thread's buffers. They start as the signature and envelope of
                    // data.
                    byte[] base64P7SignedData = sharedBase64P7SignedData.clone();
                    byte[] base64EnvelopeMessage = sharedBase64EnvelopeMessage.clone();

                    byte[] decryptData = null;

                    // A per-thread copy of the random data; signing refills only this copy, so the
                    // shared data keeps matching the seeded envelope.
                    byte[] sourceData = data.clone();
                    //生成随机发送数据
                    Random random = new Random();

                    while (true) {
                        try {
                            // Timestamps bracket each phase, and a disabled phase adds roughly
                            // zero to its difference.
                            long timer0 = System.currentTimeMillis();
                            if (testSign) {
                                //重写随机发送数据
                                random.nextBytes(sourceData);
                                base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, sourceData, signPrivateKey, signCert, session);
                            }

                            long timer1 = System.currentTimeMillis();
                            if (testEncrypt) {
                                // Envelopes whatever sourceData holds, which is the freshly signed
                                // bytes when signing is on and otherwise the unchanged copy of
                                // data.
                                base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receivers, session);
                            }

                            long timer2 = System.currentTimeMillis();
                            if (testDecrypt) {
                                // When encryption is off, this opens the envelope cloned at start,
                                // which holds data.
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
                                // The expected plaintext follows the same rule: operations 6
                                // envelopes and opens sourceData each round, while 4 opens the
                                // seeded envelope and must match data.
                                if (!Arrays.equals(decryptData, testEncrypt ? sourceData : data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            long timer3 = System.currentTimeMillis();
                            if (testVerify) {
                                // With signing off, this verifies the cloned seed signature every
                                // time; the attached form carries its content, so no original data
                                // is passed.
                                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, session);

                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            long timer4 = System.currentTimeMillis();
                            // max is the whole iteration time; for example phases of 3900 ms and
                            // 200 ms give 4100, which exceeds the default 4000 and logs the
                            // breakdown per phase.
                            long max = timer4 - timer0;
                            // Atomically keeps the largest iteration time any worker has recorded.
                            reportThread.maxTime.accumulateAndGet(max, Math::max);
                            if (max > delay) {
                                StringBuilder message = new StringBuilder();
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
                            // Reached only when the iteration finishes without throwing, so
                            // iterations with mismatches are counted here but iterations that
                            // threw are not.
                            reportThread.num.incrementAndGet();
                        } catch (Exception e) {
                            // A thrown exception counts as one failure and the loop goes on; the
                            // while(true) has no exit, so workers run until the JVM ends.
                            reportThread.failure.incrementAndGet();
                            e.printStackTrace();
                        }
                    }
                }
            });
            // As daemons, these workers do not keep the JVM alive once main returns.
            testThreads[i].setDaemon(true);
        }
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }

        // Calls run directly on the main thread instead of starting a new thread, so main stays
        // here while the workers loop.
        reportThread.run();
    }
}
