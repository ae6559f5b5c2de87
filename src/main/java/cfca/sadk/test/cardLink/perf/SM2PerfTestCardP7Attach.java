/*
 * Measures throughput and latency of SM2 PKCS#7 attached signing and SM4 digital envelopes on a
 * card-backed crypto session under many threads. It reads settings from the command line, opens
 * one session on an ini-configured device, and generates a signing key pair and an encryption key
 * pair with certificates. When the operation mask has its low five bits set, it first runs one-off
 * round-trip checks against both the session and the BCSoftLib software library. It then
 * precomputes one signed message and one envelope. Daemon worker threads loop over the selected
 * operations, sharing the session, the keys and the RPTThread counters, while the main thread runs
 * rpt.run().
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

public final class SM2PerfTestCardP7Attach {
    public static void main(String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        // -------- Config
        final int numThread  = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        // Each missing argument falls back to a default: 64 threads, 15 seconds, 48 payload bytes,
        // mask 1 (sign only) and a 4000 ms slow-pass threshold. A non-numeric argument makes
        // parseInt throw before any device work starts.
        final int seconds    = args.length > 1 ? Integer.parseInt(args[1]) : 15;
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        final int delay      = args.length > 4 ? Integer.parseInt(args[4]) : 4000;
        // Each flag tests one bit of the mask. For example, operations=13 (binary 1101) enables
        // sign, decrypt and verify but not encrypt.
        final boolean testSign     = (1 & operations) == 1;
        final boolean testEncrypt  = (2 & operations) == 2;
        final boolean testDecrypt  = (4 & operations) == 4;
        final boolean testVerify   = (8 & operations) == 8;

        // The payload is deterministic: byte n holds n truncated to 8 bits, so 48 bytes hold 0..47
        // and index 128 would wrap to -128. A dataLength of 0 gives an empty payload.
        final byte[] origin = new byte[dataLength];
        for (int n = 0; n < origin.length; n++) {
            origin[n] = (byte) n;
        }

        // -------- Init SADK
        String libPath = "config/card-cfca.ini";
        String DEVICE_NAME = "JCARD_LIB";
        // The device must be initialized under the same name before openSession. The single
        // session opened here is used by the setup checks and by every worker thread.
        JCrypto.getInstance().initialize(DEVICE_NAME, libPath); // config with the provider's ini files
        final Session session = JCrypto.getInstance().openSession(DEVICE_NAME);
        // ---------------------- SM2 Sign and Verify ----------------------
        // -------- SM2 Generate Signature KeyPair And Build Cert
        KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 0x00000001)), 256);

        // The signing certificate is built from the signing pair through the card session and is
        // embedded in every attached signature made below.
        X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), signKeypair.getPublic(), session);

        final PrivateKey signPrivateKey = signKeypair.getPrivate();
        final String signAlg = "sm3WithSM2Encryption";

        // One Signature instance is shared by the checks, the precomputed data and all worker
        // threads at the same time.
        final Signature signatureUtil = new Signature();

        // The checks run only when bits 1, 2, 4, 8 and 16 are all set. For example, 31 or 63
        // qualify, while 15, which enables all four timed operations, skips them.
        if ((operations & 0x1F) == 31) {
            try {
                byte[] base64P7SignedData = null;

                // The message is signed on the card session, then the same blob is verified on the
                // session and on the software library, to show that both accept it.
                base64P7SignedData = signatureUtil.p7SignMessageAttach("sm3WithSM2Encryption", origin, signPrivateKey, signCert, session);

                boolean verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, session);
                TestExt.err("VerifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, BCSoftLib.INSTANCE());
                TestExt.err("VerifyResult: " + verifyResult);


                // These are fixed paths under /tmp, so each run overwrites them and concurrent
                // runs share them.
                String sourceFilePath = "/tmp/data.dat";
                String outSignedFilePath = "/tmp/sign.p7b";
                String outSourceFilePath = "/tmp/sign.verifyResult";

                FileHelper.write(sourceFilePath, origin);
                signatureUtil.p7SignFileAttach("sm3WithSM2Encryption", sourceFilePath, outSignedFilePath, signPrivateKey, signCert, session);
                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath, outSourceFilePath, session);
                TestExt.err("verifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath, outSourceFilePath, BCSoftLib.INSTANCE());
                TestExt.err("verifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, session);
                TestExt.err("verifyResult: " + verifyResult);

                TestExt.err("verifyResult: Successfully");
            } catch (Exception ex)
            {
                // Any failure in the signature checks is only printed, and setup continues with
                // the envelope key pair.
                ex.printStackTrace();
            } catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }
        // ---------------------- ENVELOP ----------------------
        // -------- SM2 Generate Encrypt Keypair And Build Cert

        KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 0x00000001, 0x00000001)), 256);
        final PrivateKey encxPrivateKey = encxKeypair.getPrivate();

        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        // This certificate carries the encryption public key and is built with the signing private
        // key. It is the only receiver and is also the identity passed when opening envelopes, so
        // decryption must use encxPrivateKey.
        X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(), session);
        X509Cert receivers[] = { recipient };

        if ((operations & 0x1F) == 31) {
            byte base64EnvelopeMessage[] = null;
            byte decryptData[] = null;


            // There are three message round trips: sealed on the session, sealed in software, then
            // sealed on the session again. Each is opened with the session key and compared byte
            // for byte with the payload.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, origin));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, BCSoftLib.INSTANCE());
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, origin));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, origin));


            String sourceFilePath = "/tmp/data.dat";
            String outEncryptFilePath = "/tmp/data.env";
            String outDecryptFilePath = "/tmp/data.dev";

            // The file round trip rewrites the source, seals it to /tmp/data.env and opens it into
            // /tmp/data.dev. The second pass seals with the software library and still opens on
            // the session.
            FileHelper.write(sourceFilePath, origin);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers, session);
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey, recipient, session);
            decryptData = FileHelper.read(outDecryptFilePath);
            TestExt.err("Envelope: " +  Arrays.equals(decryptData, origin));

            FileHelper.write(sourceFilePath, origin);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers, BCSoftLib.INSTANCE());
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey, recipient, session);
            decryptData = FileHelper.read(outDecryptFilePath);
            TestExt.err("Envelope: " +  Arrays.equals(decryptData, origin));
        }


        // -------- Init data
        // Sign
        final byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, origin, signPrivateKey, signCert, session);

        // Encrypt
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, session);

        // -------- Define thread work
        final RPTThread rpt = new RPTThread(numThread, args, seconds, dataLength, operations);
        // One thread is created per requested worker. A numThread of 0 creates none, so only the
        // report runs.
        Thread[] testThreads = new Thread[numThread];
        for (int n = 0; n < testThreads.length; n++) {
            testThreads[n] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Verify init
                    boolean verify = false;
                    // When signing is off, the worker verifies the precomputed signature on every
                    // pass. When encryption is off, it decrypts the precomputed envelope. This
                    // lets each timed operation run on its own.
                    byte[] base64P7SignedBytes = base64P7SignedData;

                    // Decrypt init
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte decryptBytes[]        = null;

                    // The loop has no exit condition. Workers stop only when the JVM exits, which
                    // their daemon status allows once the main thread finishes.
                    while (true) {
                        try {
                            // Four timestamps split each pass into phases, and a disabled phase
                            // measures as roughly 0 ms. For example, with mask 9 only T1Sign and
                            // T4Verify carry time.
                            final long timer0 = System.currentTimeMillis();

                            // TxSign
                            if (testSign) {
                                base64P7SignedBytes =signatureUtil.p7SignMessageAttach(signAlg, origin, signPrivateKey, signCert, session);
                            }

                            final long timer1 = System.currentTimeMillis();

                            // Encrypt
                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(origin, symmetricAlgorithm, receivers, session);
                            }

                            final long timer2 = System.currentTimeMillis();

                            // Decrypt
                            if (testDecrypt) {
                                // A decrypted result that differs from the payload counts as a
                                // failure. An exception thrown here does not, and goes to the
                                // catch below instead.
                                decryptBytes = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, recipient, session);
                                // Check
                                if (!Arrays.equals(decryptBytes, origin)) {
                                    rpt.failure.incrementAndGet();
                                }
                            }

                            final long timer3 = System.currentTimeMillis();

                            // TxVerify
                            if (testVerify) {
                                verify = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, session);
                                if (!verify) {
                                    rpt.failure.incrementAndGet();
                                }
                            }

                            final long timer4 = System.currentTimeMillis();
                            // 单次最大耗时
                            final long max = timer4 - timer0;
                            // maxTime atomically keeps the longest pass seen by any thread. A pass
                            // of 350 ms leaves a stored 500 unchanged.
                            rpt.maxTime.accumulateAndGet(max, Math::max);
                            // Only passes slower than delay are logged. For example, sign 3000 ms
                            // plus verify 1500 ms gives 4500, which exceeds the default 4000 and
                            // prints one line with the per-phase split.
                            if (max > delay) {
                                final StringBuilder message = new StringBuilder();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(", T1Sign=").append(timer1 - timer0);
                                message.append(", T2Encrypt=").append(timer2 - timer1);
                                message.append(", T3Decrypt=").append(timer3 - timer2);
                                message.append(", T4Verify=").append(timer4 - timer3);
                                // The shared failure counter is appended through its string form,
                                // so the line shows the running total across all threads, not this
                                // pass's count.
                                message.append(", TxFailure=").append(rpt.failure);
                                message.append(")");
                                TestExt.err(message);
                            }

                            // A pass is counted only if it finishes without an exception. An
                            // exception skips this increment, prints its stack trace and starts
                            // the next pass.
                            rpt.num.incrementAndGet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Daemon status means these endless loops do not keep the JVM alive after main
            // returns.
            testThreads[n].setDaemon(true);
        }
        // -------- Start threads
        for (int n = 0; n < testThreads.length; n++) {
            // All threads are built before any starts. The main thread then runs the report itself
            // instead of starting rpt as a thread.
            testThreads[n].start();
        }
        // -------- Report result
        rpt.run();
    }
}
