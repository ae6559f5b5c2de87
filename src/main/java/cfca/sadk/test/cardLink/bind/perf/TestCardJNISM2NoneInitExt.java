/*
 * Measures SM2 verify and encrypt throughput using an external public key, so no key handles are
 * involved. Fixed public key coordinates, a hash and a signature are decoded from Base64.
 * SM2KTest.buildExternalData then combines the key with the hash for verify and with the test data
 * for encrypt. main logs in and runs each operation once. Each worker opens its own session,
 * initialises the enabled operations once with key handle 0L, and repeats them forever while
 * counting passes and failures.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.test.TestExt;
import cfca.sadk.util.Base64;

import cryptokit.jni.JNIP11;

/**
 * jni cmd
 */
public final class TestCardJNISM2NoneInitExt {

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
		jni.loadLib(conf.p11LibPath);
		jni.init();

		// USERPIN
		final byte[] password = conf.p11Password.getBytes("UTF8");

		// TRY TO GET TOKEN
		int[] tokens = new int[16];
		int tokenNum = jni.getTokenList(tokens);
		for (int i = 0; i < tokenNum; ++i) {
			jni.getTokenInfo(tokens[i]);
		}

		// SESSION
		final int token = conf.cardToken;
		final long mainSessionHandle = jni.openSession(token);
		jni.login(mainSessionHandle, (int) jni.CKU_USER, password, password.length);
		jni.getCKIDList(mainSessionHandle);

		// FOR TEST VERIFY/ENCRYPT
		final byte[] pubXY =
				Base64.decode("Q/F4ZArt54C2OqI5Op1nzxAKner3LbQ/doGmjhnCnwLSkcLX8ZHcOWehGf0+ApK7GVZCkKhZwuCd4d4PFI3iTA==");
		final byte[] hashValue = Base64.decode("jfAhbn6vtPgRR3qdjJXKOi3PLSuDIBgoRp6Ij5p7Al0=");
		final byte[] signValue = Base64.decode(
				"2fpVLVz4fhKSpF+WKz9hOQyqt0kNWS3Sya+o8vKbGTSG2ni1IloIHsBP/83btO+bbORUCVcDvYKLRG3rKPGlsw==");
		// Since the key handle is 0L, the public key has to travel inside the input itself,
		// combined with the hash.
		final byte[] sourceExternaDataV = SM2KTest.buildExternalData(hashValue, pubXY);

		// RUNNER
		jni.verifyInit(mainSessionHandle, 0L, CKM_SM2_EXTERNAL_VERIFY, CKM_SM2_WITH_Z);
		// This is a reference check of the fixed signature against the external verify input
		// before load starts.
		jni.verify(mainSessionHandle, sourceExternaDataV, signValue);

		// ENCRYPT
		final byte[] sourceExternaDataE = SM2KTest.buildExternalData(data, pubXY);
		final byte[] encryptData = new byte[96 + data.length];
		// Here the external mechanism is passed as encryptInit's third argument, whereas the
		// handle-based variants pass 0 there.
		jni.encryptInit(mainSessionHandle, 0L, CKM_SM2_EXTERNAL_ENCRYPT);
		jni.encryptMsg(mainSessionHandle, sourceExternaDataE, encryptData);

		// THREADS
		Thread[] testThreads = new Thread[params.numThread];
		for (int i = 0; i < testThreads.length; i++) {
			testThreads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					long sessionHandle = 0L;
					try {
						// SESSION
						sessionHandle = jni.openSession(token);

						// ENCRYPT
						if (params.testEncrypt) {
							// INIT
							jni.encryptInit(sessionHandle, 0L, CKM_SM2_EXTERNAL_ENCRYPT);
						}

						// VERIFY
						if (params.testVerify) {
							// INIT
							jni.verifyInit(sessionHandle, 0L, CKM_SM2_EXTERNAL_VERIFY, CKM_SM2_WITH_Z);
						}
					} catch (Exception e) {
						// A session or init failure ends only this worker.
						e.printStackTrace();
						return;
					}

					// INFINITE
					while (true) {
						try {
							// ENCRYPT
							if (params.testEncrypt) {
								// Output goes into the encryptData array shared by every thread
								// and is never read in the loop, so only the call's timing and
								// exceptions affect the counts.
								jni.encryptMsg(sessionHandle, sourceExternaDataE, encryptData);
							}

							// VERIFY
							if (params.testVerify) {
								int returnValue = jni.verify(sessionHandle, sourceExternaDataV, signValue);
								// A nonzero verify result counts as a failure, and the pass is
								// still recorded.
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
		// Printed after the run length plus a 5-second margin.
		TestExt.err(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding,
				report.allNumb.get()));
	}

}
