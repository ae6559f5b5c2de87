/*
 * Measures DESede-CBC encrypt and decrypt throughput on the session taken from OperationParams. A
 * daemon RPTThread reports progress while it runs. One random key and IV are generated and shared
 * by all workers, and one reference encryption gives the decrypt input. Each worker loops forever
 * doing the enabled operations, then bumps the reporter's counters. The main thread sleeps through
 * the run and prints the total, and since all threads are daemons the JVM exits when main returns.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.test.TestExt;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * DESede card
 */
public final class TestCardDESede {

	/**
	 * main
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		OperationParams params = new OperationParams(args);
		RPTThread report =
				new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
		report.setDaemon(true);
		report.start();
		final byte[] data = params.data;

		// SESSION
		final Session session = params.session;

		// SECRETKEY
		final byte[] iv = SecureRandoms.getInstance().genBytes(8);
		// Twenty-four random bytes make a three-key DESede key, and the 8-byte IV above matches
		// the DES block size.
		final byte[] keyBytes = SecureRandoms.getInstance().genBytes(24);
		final Mechanism mechanism = new Mechanism("DESede/CBC/PKCS7Padding", new CBCParam(iv));
		final Key key = new SecretKeySpec(keyBytes, "DESede");

		// FOR TEST DECRYPT
		final byte[] base64EncryptData = session.encrypt(mechanism, key, data);

		// THREADS
		Thread[] testThreads = new Thread[params.numThread];
		for (int i = 0; i < testThreads.length; i++) {
			testThreads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							// ENCRYPT.
							if (params.testEncrypt) {
								session.encrypt(mechanism, key, data);
							}

							// DECRYPT.
							if (params.testDecrypt) {
								// Every pass decrypts the same ciphertext, which was produced once
								// before the threads started.
								session.decrypt(mechanism, key, base64EncryptData);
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
		// Printed after sleeping seconds*1000 plus 5000 ms, for example 65000 ms when seconds is
		// 60. allNumb is the sum of finished passes across all threads.
		TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding,
				report.allNumb.get()));
	}

}
