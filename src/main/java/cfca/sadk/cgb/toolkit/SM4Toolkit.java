package cfca.sadk.cgb.toolkit;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.crypto.engines.SM4Engine;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Title SM4 Toolkit<br>
 * SM4 in CBC mode with PKCS7 padding.
 */
public final class SM4Toolkit {

	/**
	 * Used only to report a failure to close the output file.
	 */
	static final Logger logger = LoggerFactory.getLogger(SM4Toolkit.class);

	/**
	 * Key and IV set by SM4Init
	 */
	private ParametersWithIV params = null;

	/**
	 * Sets the 16-byte key and 16-byte IV.
	 * 
	 * @param key
	 * @param iv
	 * @return true on success
	 * @throws PKIException
	 */
	public final boolean SM4Init(final byte[] key, final byte[] iv)
			throws PKIException {
		// SM4 works on 128-bit blocks, so both the key and the IV must be exactly 16 bytes.
		if (null == key || key.length != 16) {
			throw new IllegalArgumentException("null/length not allowed for key");
		}
		if (null == iv || iv.length != 16) {
			throw new IllegalArgumentException("null/length not allowed for iv");
		}
		// The key and IV are kept and reused by every later call until SM4Init is called again.
		params = new ParametersWithIV(new KeyParameter(key), iv);
		return true;
	}

	/**
	 * Encrypts data in memory.
	 * 
	 * @param data
	 * @return ciphertext
	 * @throws PKIException
	 */
	public final byte[] SM4EncryptData(final byte[] data) throws PKIException {
		return this.SM4Message(true, data);
	}

	/**
	 * Decrypts data in memory.
	 * 
	 * @param data
	 * @return plaintext
	 * @throws PKIException
	 */
	public final byte[] SM4DecryptData(final byte[] data) throws PKIException {

		return this.SM4Message(false, data);
	}

	/**
	 * Encrypts inFile into outFile.
	 * 
	 * @param inFile
	 * @param outFile
	 * @return true on success
	 * @throws PKIException
	 */
	public final boolean SM4EncryptFile(final String inFile,
			final String outFile) throws PKIException {

		return this.SM4File(true, inFile, outFile);

	}

	/**
	 * Decrypts inFile into outFile.
	 * 
	 * @param inFile
	 * @param outFile
	 * @return true on success
	 * @throws PKIException
	 */
	public final boolean SM4DecryptFile(final String inFile,
			final String outFile) throws PKIException {
		return this.SM4File(false, inFile, outFile);

	}

	/**
	 * Encrypts or decrypts a byte array.
	 * 
	 * @param isEncrypted true to encrypt, false to decrypt
	 * @param data
	 * @return result bytes
	 * @throws PKIException
	 */
	private final byte[] SM4Message(final boolean isEncrypted, final byte[] data)
			throws PKIException {
		if (null == data) {
			throw new IllegalArgumentException("null not allowed for data");
		}
		// SM4Init must succeed before any encryption or decryption.
		if (null == params) {
			throw new PKIException("params not inited");
		}

		try {

			PaddedBufferedBlockCipher engine = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());

			engine.init(isEncrypted, params);

			// getOutputSize is an upper bound; on decryption the padding removed makes the real
			// length shorter.
			int len = engine.getOutputSize(data.length);
			byte[] buffer = new byte[len];

			int dLength = engine.processBytes(data, 0, data.length, buffer, 0);
			int fLength = engine.doFinal(buffer, dLength);

			int rLength = dLength + fLength;
			// Trim only when the padding made the result shorter, e.g. 32 ciphertext bytes ending
			// in 16 bytes of padding decrypt to 16 bytes.
			if (rLength >= len) {
				return buffer;
			}
			byte[] out = new byte[rLength];
			System.arraycopy(buffer, 0, out, 0, rLength);
			return out;

		} catch (Exception e) {
			// Padding errors from decryption are also reported as this PKIException.
			throw new PKIException("SM4 operation failure", e);
		}

	}

	/**
	 * Encrypts or decrypts a file in 64 KB chunks.
	 * 
	 * @param isEncrypted true to encrypt, false to decrypt
	 * @param inFile
	 * @param outFile
	 * @return true on success
	 * @throws PKIException
	 */
	private final boolean SM4File(final boolean isEncrypted, final String inFile,
			final String outFile) throws PKIException {
		if (null == inFile) {
			throw new IllegalArgumentException("null not allowed for inFile");
		}

		if (null == outFile) {
			throw new IllegalArgumentException("null not allowed for outFile");
		}

		if (null == params) {
			throw new PKIException("params not inited");
		}

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);

			PaddedBufferedBlockCipher engine = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());

			// A new engine per call, so each file starts its CBC chain from the configured IV.
			engine.init(isEncrypted, params);

			byte[] inBytes = new byte[65536];
			// The 16 extra bytes hold a block buffered from the previous read that is released
			// with this chunk, so 65536 + 16 bytes always fit.
			byte[] ouBytes = new byte[16 + inBytes.length];

			int oLength = 0;
			int rLength;
			while ((rLength = in.read(inBytes, 0, inBytes.length)) != -1) {
				// Output is written at offset 0 every time because each chunk's output is written
				// out before the next read.
				oLength = engine.processBytes(inBytes, 0, rLength, ouBytes, 0);

				out.write(ouBytes, 0, oLength);
				out.flush();
			}
			// doFinal adds the padding when encrypting and removes it when decrypting; its output
			// fits in the 16 spare bytes.
			oLength = engine.doFinal(ouBytes, 0);

			if (oLength > 0) {
				out.write(ouBytes, 0, oLength);
				out.flush();
			}

			// On failure the output file may be left partly written.
			return true;

		} catch (FileNotFoundException e) {
			throw new PKIException("SM4 operation failure", e);
		} catch (Exception e) {
			throw new PKIException("SM4 operation failure", e);
		} finally {
			// Closing errors on the input are ignored; errors on the output are only logged and
			// never replace the result.
			if (null != in) {
				try {
					in.close();
					in = null;
				} catch (Exception e) {
				}
			}
			if (null != out) {
				try {
					out.close();
					out = null;
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error("SM4File closeFile failure",e);
					}
				}

			}
		}

	}

}
