/*
 * Reads the card ini once, in the constructor, into final fields: it picks the file, loads it as
 * Properties, then reads each key with a fallback default, so a missing key never fails but a
 * present malformed integer does. getSM2CardInfo passes the six P11 values on to SM2CardInfo,
 * while the three implementation class names stay in package-visible fields.
 */
package cfca.sadk.lib.crypto.card;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.card.c200.SM2CardInfo;

/**
 * The card ini (java.util.Properties): the P11 settings of the SM2 card and the SM2, ECC and RSA
 * implementation classes. With no path, config/card-cfca.ini, then /etc/card-cfca.ini is read.
 */
final class CardConf {

    final String p11LibPath;
    final String p11Password;
    final int cardType;
    final int cardToken;
    final int cardSessionNumb;
    final int cardSessionTimeout;
    final String sm2cardImplClass;
    final String ecccardImplClass;
    final String rsacardImplClass;

    CardConf(String cardIniPath) throws PKIException {
        File path;
        // With no path, config/card-cfca.ini relative to the working directory is preferred, and
        // /etc/card-cfca.ini is tried only when the first is not a regular file.
        if (cardIniPath == null) {
            path = new File("config/card-cfca.ini");
            if (!path.isFile()) {
                path = new File("/etc/card-cfca.ini");
            }
            if (!path.isFile()) {
                throw new PKIException("CardConf<<<<<<Failure: invalid cardIniPath");
            }
        } else {
            path = new File(cardIniPath);
            // A given path only has to exist and not be a directory, so any non-directory file
            // passes this check.
            if (!path.exists() || path.isDirectory()) {
                throw new PKIException("CardConf<<<<<<Failure: invalid cardIniPath=" + cardIniPath);
            }
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (Exception e) {
            throw new PKIException("CardConf<<<<<<Load failure: " + e.getMessage(), e);
        }
        this.p11LibPath = properties.getProperty("cfca.sm2card.p11LibPath", "/lib64/libpkcs11_for_c200.so");
        this.p11Password = properties.getProperty("cfca.sm2card.p11Password", "abcd1234");
        // The four numeric settings go through integerFrom, so hex values such as 0x3C are
        // accepted.
        this.cardType = integerFrom(properties, "cfca.sm2card.cardType", 0);
        this.cardToken = integerFrom(properties, "cfca.sm2card.cardToken", 1);
        this.cardSessionNumb = integerFrom(properties, "cfca.sm2card.cardSessionNumb", 60);
        this.cardSessionTimeout = integerFrom(properties, "cfca.sm2card.cardSessionTimeout", 60);
        this.sm2cardImplClass = properties.getProperty("cfca.sm2card.ImplClass",
                "cfca.sadk.lib.crypto.card.c200.C200SM2Card");
        this.ecccardImplClass = properties.getProperty("cfca.ecccard.ImplClass",
                "cfca.sadk.lib.crypto.card.c200.C200ECCCard");
        this.rsacardImplClass = properties.getProperty("cfca.rsacard.ImplClass",
                "cfca.sadk.lib.crypto.card.dummy.DummyRSACard");
    }

    /** Integer.decode of the value; a malformed value fails. */
    private static int integerFrom(Properties properties, String key, int defValue) throws PKIException {
        // The default is turned into a string and decoded again, so absent and present keys take
        // the same path, and trim drops surrounding spaces; "0x10" gives 16, "010" gives 8 because
        // Integer.decode reads a leading zero as octal, and "abc" fails with the key name in the
        // message.
        try {
            return Integer.decode(properties.getProperty(key, Integer.toString(defValue)).trim());
        } catch (Exception e) {
            throw new PKIException("CardConf<<<<<<Load " + key + " failure: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a new SM2CardInfo from the loaded values on every call.
     */
    SM2CardInfo getSM2CardInfo() {
        return new SM2CardInfo(p11LibPath, p11Password, cardType, cardToken, cardSessionNumb, cardSessionTimeout);
    }
}
