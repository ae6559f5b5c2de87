/*
 * Reads SM2 and RSA card settings from a Java Properties file and keeps them in final fields for
 * the perf tests. The constructor first picks the file. With no path given it tries
 * config/card-cfca.ini under the working directory, then /etc/card-cfca.ini. It then loads the
 * file and reads each key, using a built-in default when the key is absent. Integer keys go
 * through integerFrom, and getSM2CardInfo hands the six SM2 values to an SM2CardInfo.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.card.c200.SM2CardInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * conf
 */
final class TestCardConf {

	/**
	 * Every field is assigned exactly once in the constructor, so an instance cannot change after
	 * it is built.
	 */
	final String sm2P11LibPath;// p11驱动文件路径。如果不填写,将默认使用/lib64/libpkcs11_for_c200.so；
	final String sm2P11Password;// p11密码
	final int sm2CardType;// 设备发卡器类型
	final int sm2CardToken;// slot id
	final int sm2CardSessionNumb;// session数目
	final int sm2CardSessionTimeout;// session超时
	final String sm2cardImplClass;// FOR SM2 Card, 默认为
									// cfca.sadk.lib.crypto.card.SM2Card
	final String rsacardImplClass;// FOR RSA CARD

	/**
	 * conf
	 *
	 * @param cardIniPath
	 * @throws PKIException
	 */
	TestCardConf(String cardIniPath) throws PKIException {
		// PREPARE
		File path = null;
		// A null path starts a fallback search in which the first existing regular file wins. The
		// relative config file is tried before the one under /etc, and if neither exists
		// construction fails.
		if (cardIniPath == null) {
			File config = new File("config/card-cfca.ini");
			if (config.exists() && config.isFile()) {
				path = config;
			} else {

				config = new File("/etc/card-cfca.ini");
				if (config.exists() && config.isFile()) {
					path = config;
				} else {
					throw new PKIException("CardConf<<<<<<Failure: invalid cardIniPath");
				}
			}
		} else {
			// path
			path = new File(cardIniPath);
			// An explicit path is rejected only if it is missing or a directory. Any other
			// non-regular file gets as far as the stream and fails there as a load failure.
			if (!path.exists() || path.isDirectory()) {
				throw new PKIException("CardConf<<<<<<Failure: invalid cardIniPath=" + cardIniPath);
			}
		}

		// properties
		Properties properties = new Properties();
		try {
			// The try-with-resources closes the stream even when load throws. Both catch branches
			// wrap the error in a PKIException that keeps the original message and cause.
			try (FileInputStream in = new FileInputStream(path)) {
				properties.load(in);
			}
		} catch (FileNotFoundException e) {
			throw new PKIException("CardConf<<<<<<Load failure: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new PKIException("CardConf<<<<<<Load failure: " + e.getMessage(), e);
		}

		// p11LibPath/p11Password
		try {
			// Absent keys fall back to defaults, so an empty file still yields a complete
			// configuration.
			this.sm2P11LibPath = properties.getProperty("cfca.sm2card.p11LibPath", "/lib64/libpkcs11_for_c200.so");
			this.sm2P11Password = properties.getProperty("cfca.sm2card.p11Password", "abcd1234");
		} catch (Exception e) {
			throw new PKIException("CardConf<<<<<<Load p11LibPath/p11Password failure:  " + e.getMessage(), e);
		}

		// sm2CardType/sm2CardToken/sm2CardSessionNumb/sm2CardSessionTimeout
		this.sm2CardType = integerFrom(properties, "cfca.sm2card.cardType", 0);
		// The integer defaults are card type 0, token 1, 60 sessions and a timeout of 60. A key
		// that is present but malformed aborts construction.
		this.sm2CardToken = integerFrom(properties, "cfca.sm2card.cardToken", 1);
		this.sm2CardSessionNumb = integerFrom(properties, "cfca.sm2card.cardSessionNumb", 60);
		this.sm2CardSessionTimeout = integerFrom(properties, "cfca.sm2card.cardSessionTimeout", 60);

		// sm2cardImplClass/rsacardImplClass
		this.sm2cardImplClass = properties.getProperty("cfca.sm2card.ImplClass", "cfca.sadk.lib.crypto.card.SM2Card");
		// The two implementation class names are stored only as strings here; getSM2CardInfo does
		// not pass them on.
		this.rsacardImplClass =
				properties.getProperty("cfca.rsacard.ImplClass", "cfca.sadk.lib.crypto.card.cavium.CaviumRSACard");
	}

	/**
	 * integer
	 *
	 * @param properties
	 * @param key
	 * @param defValue
	 * @return
	 * @throws PKIException
	 */
	private final int integerFrom(Properties properties, String key, int defValue) throws PKIException {
		int value = defValue;
		try {
			// A missing key decodes the default's own string, giving back defValue. Integer.decode
			// also accepts hex and octal, so "0x10" gives 16 and "010" gives 8. An empty or
			// non-numeric value such as "abc" throws, and the wrapped PKIException names the
			// offending key.
			value = Integer.decode(properties.getProperty(key, Integer.toString(defValue)));
		} catch (Exception e) {
			throw new PKIException("CardConf<<<<<<Load  " + key + " failure: " + e.getMessage(), e);
		}
		return value;
	}

	/**
	 * sm2 card info
	 *
	 * @return
	 */
	final SM2CardInfo getSM2CardInfo() {
		// Each call builds a new SM2CardInfo from the SM2 fields, in the order of path, password,
		// type, token, session count, timeout.
		return new SM2CardInfo(this.sm2P11LibPath,
				this.sm2P11Password,
				this.sm2CardType,
				this.sm2CardToken,
				this.sm2CardSessionNumb,
				this.sm2CardSessionTimeout);
	}

	@Override
	public String toString() {
		// Lists every field in declaration order, with the password printed as stored.
		StringBuilder builder = new StringBuilder();
		builder.append("CardConf [p11LibPath=");
		builder.append(sm2P11LibPath);
		builder.append(", p11Password=");
		builder.append(sm2P11Password);
		builder.append(", cardType=");
		builder.append(sm2CardType);
		builder.append(", cardToken=");
		builder.append(sm2CardToken);
		builder.append(", cardSessionNumb=");
		builder.append(sm2CardSessionNumb);
		builder.append(", sm2CardSessionTimeout=");
		builder.append(sm2CardSessionTimeout);
		builder.append(", sm2cardImplClass=");
		builder.append(sm2cardImplClass);
		builder.append(", rsacardImplClass=");
		builder.append(rsacardImplClass);
		builder.append("]");
		return builder.toString();
	}

}
