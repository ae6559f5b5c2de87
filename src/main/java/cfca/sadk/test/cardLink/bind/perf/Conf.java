/*
 * Loads PKCS#11 card settings (library path, password and token number) from a properties-format
 * ini file. When no path is given it uses config/card-cfca.ini under the working directory if
 * present, otherwise /etc/card-cfca.ini, and it throws if neither exists.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.PKIException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

final class Conf {
	final String p11LibPath;
	final String p11Password;
	final int cardToken;

	Conf(String cardIniPath) throws Exception {
		File path = null;
		if (cardIniPath == null) {
			File config = new File("config/card-cfca.ini");
			if (config.exists() && config.isFile()) {
				path = config;
			} else {
				config = new File("/etc/card-cfca.ini");
				if (config.exists() && config.isFile()) {
						path = config;
				}else {
					throw new Exception("CardConf<<<<<<Failure: invalid cardIniPath");
				}
			}
		} else {
			path = new File(cardIniPath);
			// An explicit path must exist and must not be a directory.
			if (!path.exists() || path.isDirectory()) {
				throw new Exception("CardConf<<<<<<Failure: invalid cardIniPath=" + cardIniPath);
			}
		}
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
		// Missing keys fall back to built-in defaults.
		p11LibPath = properties.getProperty("cfca.sm2card.p11LibPath", "/lib64/libpkcs11_for_c200.so");
		p11Password = properties.getProperty("cfca.sm2card.p11Password", "abcd1234");
		cardToken = integerFrom(properties, "cfca.sm2card.cardToken", 1);
	}

	/**
	 * Integer.decode also accepts hex and octal, so "0x10" gives 16 and "010" gives 8; any parse
	 * failure becomes a PKIException naming the key.
	 */
	private final int integerFrom(Properties properties, String key, int defValue) throws PKIException {
		int value = defValue;
		try {
			value = Integer.decode(properties.getProperty(key, Integer.toString(defValue)));
		} catch (Exception e) {
			throw new PKIException("CardConf<<<<<<Load  " + key + " failure: " + e.getMessage(), e);
		}
		return value;
	}
}
