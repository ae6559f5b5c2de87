/*
 * Runs a multi-threaded SM2 load test on a card device session using detached P7 signatures, whose
 * verification takes the original data alongside the signature. After reading its arguments and
 * creating a signing key pair, it can optionally check detached message and file signatures
 * against both the session and BCSoftLib. It then creates the enveloping key pair and can
 * optionally check envelope round trips. Every worker signs, envelopes, opens and verifies the
 * same fixed data buffer in an endless loop, and all workers share the report object's counters
 * for failures, iterations and the largest iteration time.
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

public final class SM2PerfTestCardP7Detach {
    public static void main(String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        // Arguments are positional, with defaults of 64 threads, 48-byte data, operations 1
        // (signing only) and a 4000 ms threshold.
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        //运行最大秒数
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600000;
        //运行压测数据大小
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        //选择执行测试的功能
        int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        //单次耗时超过多少ms时打印
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        // With the default operations of 1, workers only sign; without the verify bit, the
        // signatures they produce are never checked.
        final boolean testSign = (0x01 & operations) == 0x01;
        final boolean testEncrypt = (0x02 & operations) == 0x02;
        final boolean testDecrypt = (0x04 & operations) == 0x04;
        final boolean testVerify = (0x08 & operations) == 0x08;

        // 待签名/数字信封数据
        final byte[] data = new byte[dataLength];
        // With the default size this holds 0 through 47; the buffer is never changed afterward, so
        // every phase in every thread works on these same bytes.
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        // ***************参数配置****************
        String deviceName = "JCARD_LIB";
        // 导入库和设备，获取Session
        JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        Session session = JCrypto.getInstance().openSession(deviceName);

        // 签名证书参数
        KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2",
                new GenKeyAttribute(false, 1)), 0);
        X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(),
                signKeypair.getPublic(), session);
        final PrivateKey signPrivateKey = signKeypair.getPrivate();
        final String signAlg = "sm3WithSM2Encryption";

        final Signature signatureUtil = new Signature();

        // ****************正确性验证***************
        if ((operations & (0x01 | 0x02 | 0x04 | 0x08 | 0x10)) == 31) {

            byte[] base64P7SignedData = null;
            boolean verifyResult = false;
            // The signature checks are wrapped in a catch of Throwable, so a failing check prints
            // a trace and the run continues; the envelope checks below have no such guard, and an
            // exception there ends main.
            try {

                base64P7SignedData = signatureUtil.p7SignMessageDetach(signAlg, data,
                        signPrivateKey, signCert, session);

                verifyResult = signatureUtil.p7VerifyMessageDetach(data, base64P7SignedData, session);
                TestExt.err("VerifyResult: " + verifyResult);

                // Checks the device-made signature with BCSoftLib.INSTANCE() in place of the
                // session.
                verifyResult =  signatureUtil.p7VerifyMessageDetach(data,base64P7SignedData,BCSoftLib.INSTANCE());
                TestExt.err("VerifyResult: " + verifyResult);

                //use file Signature and verify
                String sourceFilePath = "/tmp/sign.dat";
                FileHelper.write(sourceFilePath, data);

                // Signs /tmp/sign.dat as a file; the resulting detached signature is then verified
                // against the file with both libraries.
                base64P7SignedData = signatureUtil.p7SignFileDetach(signAlg, sourceFilePath,
                        signPrivateKey, signCert, session);

                verifyResult = signatureUtil.p7VerifyFileDetach(sourceFilePath, base64P7SignedData, session);
                TestExt.err("verifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyFileDetach(sourceFilePath, base64P7SignedData,BCSoftLib.INSTANCE());
                TestExt.err("verifyResult: " + verifyResult);

                // Verifies the file signature against the in-memory data, which matches because
                // the file was written from data.
                verifyResult = signatureUtil.p7VerifyMessageDetach(data, base64P7SignedData, session);
                TestExt.err("verifyResult: " + verifyResult);

                TestExt.err("verifyResult: Successfully");
            } catch (Exception e) {
                e.printStackTrace();
            }catch (Throwable e) {
                e.printStackTrace();
            }
        }

        //数字信封参数
        KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2",
                new GenKeyAttribute(false, 1, 1)), 0);
        PrivateKey encxPrivateKey = encxKeypair.getPrivate();
        String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";

        // The recipient certificate carries the enveloping public key, and the envelopes below are
        // opened with encxPrivateKey.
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

            // BCSoftLib.INSTANCE() makes this envelope while the device session opens it.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm,receivers,BCSoftLib.INSTANCE());
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage,encxPrivateKey,recipient,session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm,receivers,session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage,encxPrivateKey,recipient,session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            //Envelope File :
            String sourceFilePath = "/tmp/data.dat";
            String outEncryptFilePath = "/tmp/data.env";
            String outDecryptFilePath = "/tmp/data.dev";

            // The file round trip writes data.env and data.dev under /tmp; the source is rewritten
            // before the second round, which overwrites both outputs.
            FileHelper.write("/tmp/data.dat", data);

            EnvelopeUtil.envelopeFile(sourceFilePath,outEncryptFilePath,symmetricAlgorithm, receivers, session);//encrypt
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath,outDecryptFilePath, encxPrivateKey,recipient,session);//decrypt
            decryptData =  FileHelper.read(outDecryptFilePath);

            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            FileHelper.write("/tmp/data.dat", data);
            EnvelopeUtil.envelopeFile(sourceFilePath,outEncryptFilePath,symmetricAlgorithm, receivers, BCSoftLib.INSTANCE());//encrypt
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath,outDecryptFilePath, encxPrivateKey,recipient,session);//decrypt
            decryptData =  FileHelper.read(outDecryptFilePath);

            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));


        }

        // ****************性能测试***************
        byte[] base64P7SignedData = signatureUtil.p7SignMessageDetach(signAlg, data, signPrivateKey, signCert, session);
        // The seed signature and envelope are computed once, and workers use them whenever their
        // own sign or encrypt phase is off.
        final byte[] sharedBase64P7SignedData = base64P7SignedData;
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm,receivers,session);
        final byte[] sharedBase64EnvelopeMessage = base64EnvelopeMessage;

        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);

        Thread[] testThreads = new Thread[numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean verifyResult = false;
                    // Workers take the shared arrays by reference without copying; the loop only
                    // reassigns these locals and never writes into the arrays.
                    byte[] base64P7SignedData = sharedBase64P7SignedData;
                    byte[] base64EnvelopeMessage = sharedBase64EnvelopeMessage;

                    byte[] decryptData = null;

                    while (true) {
                        try {
                            // Timestamps bracket each phase, and a disabled phase adds roughly
                            // zero to its difference.
                            long timer0 = System.currentTimeMillis();
                            if (testSign) {
                                base64P7SignedData = signatureUtil.p7SignMessageDetach(signAlg, data, signPrivateKey, signCert, session);
                            }

                            long timer1 = System.currentTimeMillis();
                            if (testEncrypt) {
                                base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data,symmetricAlgorithm,receivers,session);
                            }

                            long timer2 = System.currentTimeMillis();
                            if (testDecrypt) {
                                // Both the seed envelope and any fresh one are made from data, so
                                // the comparison is always against data.
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage,encxPrivateKey,recipient,session);
                                if (!Arrays.equals(decryptData, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            long timer3 = System.currentTimeMillis();
                            if (testVerify) {
                                // The detached form needs the original data passed alongside the
                                // signature.
                                verifyResult = signatureUtil.p7VerifyMessageDetach(data, base64P7SignedData, session);
                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            long timer4 = System.currentTimeMillis();
                            // The whole iteration time; for example 4001 ms exceeds the default
                            // 4000 and prints each phase's share.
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
                            // Counted only when no exception was thrown, so mismatched iterations
                            // still count as completed.
                            reportThread.num.incrementAndGet();
                        } catch (Exception e) {
                            // Exceptions are only printed here and are not added to failure, so
                            // thrown errors appear in the log but not in the failure count.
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

        // Calls run directly on the main thread, so main stays here while the workers loop.
        reportThread.run();
    }
}
