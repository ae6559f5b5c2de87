/*
 * Benchmarks SM2 PKCS#7 attached signing and SM4 envelopes across two libraries: a card session
 * and the BCSoftLib software library. One software-generated SM2 key pair and its card-built
 * certificate serve as both the signer and the only envelope recipient. Each operation runs on a
 * fixed side: signing and decryption on the software library, encryption and verification on the
 * card. This checks that each side accepts the other's output. Optional one-off round trips run
 * first, then daemon workers loop over the mask-selected operations, sharing the RPTThread
 * counters while the main thread runs rpt.run().
 */
package cfca.sadk.test.cardLink.perf;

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

public final class SM2PerfTestCardP7AttachExternal {
    public static void main(String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        // -------- Config
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        // The default here is 10*60*1000 = 600000, which is passed unchanged to RPTThread as
        // seconds.
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 10 * 60 * 1000;
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;
        // The mask bits are the same as in the usage line: 1 sign, 2 encrypt, 4 decrypt, 8 verify.
        // For example, 6 times envelope sealing and opening only.
        final boolean testSign = (1 & operations) == 1;
        final boolean testEncrypt = (2 & operations) == 2;
        final boolean testDecrypt = (4 & operations) == 4;
        final boolean testVerify = (8 & operations) == 8;

        final byte[] origin = new byte[dataLength];

        // Byte n holds n truncated to 8 bits, so a 48-byte payload is 0..47.
        for (int n = 0; n < origin.length; n++) {
            origin[n] = (byte) n;
        }

        // -------- Init SADK
        String libPath = "config/card-cfca.ini";
        String DEVICE_NAME = "JCARD_LIB";
        // The device must be initialized under this name before openSession below can open it.
        JCrypto.getInstance().initialize(DEVICE_NAME, libPath); // config with the provider's ini files

        final Session cardLib = JCrypto.getInstance().openSession(DEVICE_NAME);
        // The software library is a shared INSTANCE. All workers use it together with the single
        // card session.
        final Session javaLib = BCSoftLib.INSTANCE();

        // ---------------------- SM2 Sign and Verify ----------------------
        // -------- SM2 Generate Signature KeyPair And Build Cert
        final KeyPair keypair = javaLib.generateKeyPair(new Mechanism("SM2"), 256);
        final X509Cert cert = TestExt.buildX509CertGenerator(keypair.getPrivate(), keypair.getPublic(), cardLib);

        // This one private key both signs and, below, opens envelopes.
        final PrivateKey signPrivateKey = keypair.getPrivate();
        final String signAlg = "sm3WithSM2Encryption";

        final Signature signatureUtil = new Signature();

        // The checks run only when the low five mask bits are all set, for example 31 or 63, but
        // not 15.
        if ((operations & 0x1F) == 31) {
            try {
                byte[] base64P7SignedData = null;

                // The message is signed in software, then verified on both libraries. The file
                // pass below repeats this through /tmp paths that each run overwrites.
                base64P7SignedData = signatureUtil.p7SignMessageAttach("sm3WithSM2Encryption", origin, signPrivateKey, cert, javaLib);

                boolean verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, javaLib);
                TestExt.err("VerifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, cardLib);
                TestExt.err("VerifyResult: " + verifyResult);


                String sourceFilePath = "/tmp/data.dat";
                String outSignedFilePath = "/tmp/sign.p7b";
                String outSourceFilePath = "/tmp/sign.verifyResult";

                FileHelper.write(sourceFilePath, origin);
                signatureUtil.p7SignFileAttach("sm3WithSM2Encryption", sourceFilePath, outSignedFilePath, signPrivateKey, cert, javaLib);
                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath, outSourceFilePath, javaLib);
                TestExt.err("verifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath, outSourceFilePath, cardLib);
                TestExt.err("verifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, cardLib);
                TestExt.err("verifyResult: " + verifyResult);

                TestExt.err("verifyResult: Successfully");
            } catch (Exception ex) {
                // Failures in the signature checks are printed, and setup continues.
                ex.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // ---------------------- ENVELOP ----------------------
        // -------- Reuse the signature keypair and cert for the envelope

        final PrivateKey encxPrivateKey = keypair.getPrivate();

        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        // The only receiver is the signing certificate, so envelopes are sealed to the same key
        // that signs.
        X509Cert receivers[] = {cert};

        if ((operations & 0x1F) == 31) {
            byte base64EnvelopeMessage[] = null;
            byte decryptData[] = null;


            // Both message round trips seal on the card and open in software. Each result is
            // compared byte for byte with the payload.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, cardLib);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, cert, javaLib);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, origin));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, cardLib);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, cert, javaLib);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, origin));


            String sourceFilePath = "/tmp/data.dat";
            String outEncryptFilePath = "/tmp/data.env";
            String outDecryptFilePath = "/tmp/data.dev";

            // The file round trip also seals on the card and opens in software, writing
            // /tmp/data.env and /tmp/data.dev.
            FileHelper.write(sourceFilePath, origin);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers, cardLib);
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey, cert, javaLib);
            decryptData = FileHelper.read(outDecryptFilePath);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, origin));
        }


        // -------- Init data
        // Sign
        final byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, origin, signPrivateKey, cert, javaLib);

        // Encrypt
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, cardLib);

        // -------- Define thread work
        final RPTThread rpt = new RPTThread(numThread, args, seconds, dataLength, operations);
        Thread[] testThreads = new Thread[numThread];
        for (int n = 0; n < testThreads.length; n++) {
            testThreads[n] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Verify init
                    boolean verify = false;
                    // With signing off, verification reuses this precomputed signature. With
                    // encryption off, decryption reuses the precomputed envelope. This lets each
                    // operation be timed alone.
                    byte[] base64P7SignedBytes = base64P7SignedData;

                    // Decrypt init
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte decryptBytes[]       = null;

                    // The loop never exits by itself. The daemon workers end only when the JVM
                    // exits.
                    while (true) {
                        try {
                            final long timer0 = System.currentTimeMillis();

                            // TxSign
                            if (testSign) {
                                // Each operation has a fixed library: sign uses javaLib, encrypt
                                // uses cardLib, decrypt uses javaLib and verify uses cardLib.
                                // Changing a session here changes which side is measured.
                                base64P7SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, origin, signPrivateKey, cert, javaLib);
                            }

                            final long timer1 = System.currentTimeMillis();

                            // Encrypt
                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, cardLib);
                            }

                            final long timer2 = System.currentTimeMillis();

                            // Decrypt
                            if (testDecrypt) {
                                decryptBytes = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, cert, javaLib);
                                // Check
                                if (!Arrays.equals(decryptBytes, origin)) {
                                    // A mismatch counts as a failure. An exception is only printed
                                    // by the catch below and is not counted.
                                    rpt.failure.incrementAndGet();
                                }
                            }

                            final long timer3 = System.currentTimeMillis();

                            // TxVerify
                            if (testVerify) {
                                verify = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, cardLib);
                                if (!verify) {
                                    rpt.failure.incrementAndGet();
                                }
                            }

                            final long timer4 = System.currentTimeMillis();
                            // 单次最大耗时
                            final long max = timer4 - timer0;
                            // maxTime keeps the largest pass duration across all threads, updated
                            // atomically.
                            rpt.maxTime.accumulateAndGet(max, Math::max);
                            // Only passes over delay ms are logged. With the default 4000, a 4200
                            // ms pass prints its phase split and the running failure total.
                            if (max > delay) {
                                final StringBuilder message = new StringBuilder();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(", T1Sign=").append(timer1 - timer0);
                                message.append(", T2Encrypt=").append(timer2 - timer1);
                                message.append(", T3Decrypt=").append(timer3 - timer2);
                                message.append(", T4Verify=").append(timer4 - timer3);
                                message.append(", TxFailure=").append(rpt.failure);
                                message.append(")");
                                TestExt.err(message);
                            }

                            // A pass is counted only when no exception occurred in it.
                            rpt.num.incrementAndGet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Daemon status lets the JVM exit after main finishes, despite the endless loops.
            testThreads[n].setDaemon(true);
        }
        // -------- Start threads
        for (int n = 0; n < testThreads.length; n++) {
            // Threads start only after all are constructed. The report then runs on the main
            // thread.
            testThreads[n].start();
        }
        // -------- Report result
        rpt.run();
    }
}
