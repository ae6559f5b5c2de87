/*
 * Drives the PKCS#11 library directly through JNIP11 to measure SM2 sign, verify, encrypt and
 * decrypt throughput. main loads the library named in the config, logs in on one session and looks
 * up key handles. It then runs each operation once on that session to produce a reference
 * signature and ciphertext. Each worker opens its own session on the same token and initialises
 * the enabled operations once before its loop. Inside the loop it calls only signHash, encryptMsg,
 * decryptMsg and verify, counting failures and passes in RPTThread.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.test.TestExt;
import cfca.sadk.util.Base64;

import cryptokit.jni.JNIP11;

import java.util.Arrays;

/**
 * jni cmd
 */
public final class TestCardJNISM2NoneInit {

	/**
	 * The first two constants are passed as the mechanism and flag to signInit and verifyInit.
	 */
	static final int CKM_SM2_WITH_Z = 0x00000001;
	static final int CKM_SM2_SIGN_VERIFY = 0x00010002;
	static final int CKM_SM2_EXTERNAL_VERIFY = 0x0001000C;
	static final int CKM_SM2_EXTERNAL_ENCRYPT = 0x0001000D;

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

		// CONF
		final Conf conf = new Conf("config/card-cfca.ini");

		// LOAD
		final JNIP11 jni = new JNIP11();
		// The library path, PIN and token number come from config/card-cfca.ini via Conf, and the
		// library must be loaded and initialised before any other call.
		jni.loadLib(conf.p11LibPath);
		jni.init();

		// USERPIN
		final byte[] password = conf.p11Password.getBytes("UTF8");

		// TRY TO GET TOKEN
		int[] tokens = new int[16];
		// The buffer holds up to 16 slot ids, and info is queried for each listed one.
		int tokenNum = jni.getTokenList(tokens);
		for (int i = 0; i < tokenNum; ++i) {
			jni.getTokenInfo(tokens[i]);
		}

		// SESSION
		final int token = conf.cardToken;
		final long mainSessionHandle = jni.openSession(token);
		// Only the main session logs in. Worker sessions opened later on the same token use the
		// key handles found here.
		jni.login(mainSessionHandle, (int) jni.CKU_USER, password, password.length);
		jni.getCKIDList(mainSessionHandle);
		byte[] keypairID = "1".getBytes("UTF8");
		// Both pairs use ID "1": index 1 is the encryption pair and index 2 the signing pair. The
		// fourth argument is the only difference between the two lookups within a pair.
		final long encxPBKHandle = jni.getKeyHandle(mainSessionHandle, keypairID, 1, true, true);
		final long encxPVKHandle = jni.getKeyHandle(mainSessionHandle, keypairID, 1, false, true);

		final long signPBKHandle = jni.getKeyHandle(mainSessionHandle, keypairID, 2, true, true);
		final long signPVKHandle = jni.getKeyHandle(mainSessionHandle, keypairID, 2, false, true);

		// FOR TEST SIGN/VERIFY/DECRYPT
		final byte[] hashValue = Base64.decode("jfAhbn6vtPgRR3qdjJXKOi3PLSuDIBgoRp6Ij5p7Al0=");
		// Signing fills this 64-byte buffer in place; each thread signs into and verifies a copy.
		final byte[] signValue = new byte[64];

		// RUNNER
		jni.signInit(mainSessionHandle, signPVKHandle, CKM_SM2_SIGN_VERIFY, CKM_SM2_WITH_Z);
		// The main session signs once and verifies that signature, so the buffer holds a signature
		// the threads can start from.
		jni.signHash(mainSessionHandle, hashValue, signValue);

		jni.verifyInit(mainSessionHandle, signPBKHandle, CKM_SM2_SIGN_VERIFY, CKM_SM2_WITH_Z);
		jni.verify(mainSessionHandle, hashValue, signValue);

		// The ciphertext buffer is 96 bytes larger than the plaintext, so 1024 bytes of data get a
		// 1120-byte buffer.
		final byte[] encryptData = new byte[96 + data.length];
		jni.encryptInit(mainSessionHandle, encxPBKHandle, 0);
		jni.encryptMsg(mainSessionHandle, data, encryptData);

		final byte[] decryptData = new byte[data.length];
		jni.decryptInit(mainSessionHandle, encxPVKHandle);
		// This reference decrypt checks the round trip before load starts; its result is not
		// compared.
		jni.decryptMsg(mainSessionHandle, encryptData, decryptData);

		// THREADS
		Thread[] testThreads = new Thread[params.numThread];
		for (int i = 0; i < testThreads.length; i++) {
			testThreads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each thread opens its own session and runs each init once only, so every
					// later call in the loop depends on the device keeping the operation active.
					// Each thread signs, encrypts and decrypts into buffers of its own, starting from
					// the signature and ciphertext made above.
					final byte[] threadSignValue = signValue.clone();
					final byte[] threadEncryptData = encryptData.clone();
					final byte[] threadDecryptData = new byte[data.length];
					long sessionHandle = 0L;
					try {
						// If opening the session or any init throws, this thread prints the error
						// and ends, so fewer workers than numThread may run.
						sessionHandle = jni.openSession(token);

						// SIGN.
						if (params.testSign) {
							// INIT
							jni.signInit(sessionHandle, signPVKHandle, CKM_SM2_SIGN_VERIFY, CKM_SM2_WITH_Z);
						}

						// ENCRYPT
						if (params.testEncrypt) {
							// INIT
							jni.encryptInit(sessionHandle, encxPBKHandle, 0);
						}

						// DECRYPT.
						if (params.testDecrypt) {
							// INIT
							jni.decryptInit(sessionHandle, encxPVKHandle);
						}

						// VERIFY
						if (params.testVerify) {
							// INIT
							jni.verifyInit(sessionHandle, signPBKHandle, CKM_SM2_SIGN_VERIFY, CKM_SM2_WITH_Z);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					// INFINITE
					while (true) {
						try {
							// SIGN.
							if (params.testSign) {
								// The signature is overwritten each pass, so when signing is
								// enabled the verify step later in the same pass checks the fresh
								// signature.
								jni.signHash(sessionHandle, hashValue, threadSignValue);
							}

							// ENCRYPT
							if (params.testEncrypt) {
								jni.encryptMsg(sessionHandle, data, threadEncryptData);
							}

							// DECRYPT.
							if (params.testDecrypt) {
								// This decrypts the ciphertext this thread wrote in the same pass,
								// or the reference copy when encryption is off.
								jni.decryptMsg(sessionHandle, threadEncryptData, threadDecryptData);
								// A plaintext mismatch counts as a failure but the pass is still
								// recorded.
								if (!Arrays.equals(threadDecryptData, data)) {
									report.failure.incrementAndGet();
								}
							}

							// VERIFY
							if (params.testVerify) {
								int returnValue = jni.verify(sessionHandle, hashValue, threadSignValue);
								// Any nonzero return from verify counts as a failure.
								if (returnValue != 0) {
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
		// Printed after sleeping seconds*1000 plus 5000 ms; the daemon workers stop when main
		// returns.
		TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding,
				report.allNumb.get()));
	}

}
