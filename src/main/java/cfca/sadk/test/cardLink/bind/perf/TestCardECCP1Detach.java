/*
 * Measures throughput of PKCS#1-style detached ECDSA signing and verification
 * (sha256WithECDSAEncryption) through the session from OperationParams. A key pair is generated on
 * the session and one message is signed up front as the verify input. Daemon worker threads then
 * loop sign and verify as enabled, updating the RPTThread counters, while main sleeps and prints
 * the total.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.Signature;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

/**
 * ecc card
 */
public final class TestCardECCP1Detach {

	/**
	 * main
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// The BouncyCastle provider is registered before any session or Signature use in this run.
		Security.addProvider(new BouncyCastleProvider());

		OperationParams params = new OperationParams(args);
		RPTThread report =
				new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
		report.setDaemon(true);
		report.start();
		final byte[] data = params.data;

		// KEYPAIR
		final Session session = params.session;
		KeyPair signKeypair = session.generateKeyPair(
				new Mechanism("sha256WithECDSAEncryption", new GenKeyAttribute(false, 51)), 0);
		PrivateKey signPrivateKey = signKeypair.getPrivate();
		PublicKey signPublicKey = signKeypair.getPublic();
		String signAlg = "sha256WithECDSAEncryption";

		// FOR TEST VERIFY
		final Signature signatureUtil = new Signature();
		// This single signature is the verify input for every thread and every pass.
		final byte[] base64SignedData =
				signatureUtil.p1SignMessage("sha256WithECDSAEncryption", data, signPrivateKey, session);

		// THREADS
		Thread[] testThreads = new Thread[params.numThread];
		for (int i = 0; i < testThreads.length; i++) {
			testThreads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean verifyResult = false;
					// This copies only the reference, so all threads verify the same signed bytes;
					// freshly signed output is discarded.
					byte[] base64SignedBytes = base64SignedData;
					while (true) {
						try {
							// SIGN.
							if (params.testSign) {
								signatureUtil.p1SignMessage("sha256WithECDSAEncryption", data, signPrivateKey, session);
							}

							// VERIFY
							if (params.testVerify) {
								verifyResult = signatureUtil.p1VerifyMessage(
										"sha256WithECDSAEncryption",
										data,
										base64SignedBytes,
										signPublicKey,
										session);
								// A failed verification increments failure, but the pass is still
								// counted in records and allNumb below.
								if (!verifyResult) {
									report.failure.incrementAndGet();
								}
							}

							// RECORD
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

		// WAIT
		Thread.sleep(5000 + params.seconds * 1000);
		// Printed after the run length plus a 5-second margin. allNumb includes passes whose
		// verification failed.
		TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding,
				report.allNumb.get()));
	}

}
