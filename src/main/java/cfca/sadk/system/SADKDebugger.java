/*
 * Configures logback logging once from an external XML file, and provides overloaded static dump
 * helpers that turn crypto and I/O objects into short strings for log messages. setDebugger
 * creates the single instance lazily under double-checked locking, and only when the
 * CompatibleConfig autoload flag is set. Creating it runs loadLoggerResource, which resets the
 * logger context and tries three locations in a fixed order, stopping at the first that exists.
 * Every dump overload maps null to "none". Those that call into other objects catch Exception and
 * return a fixed failure label instead of throwing, so logging a value never interrupts the
 * caller.
 */
package cfca.sadk.system;

import cfca.ch.qos.logback.classic.LoggerContext;
import cfca.ch.qos.logback.classic.joran.JoranConfigurator;
import cfca.org.slf4j.ILoggerFactory;
import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.card.SM2Key;
import cfca.sadk.lib.crypto.card.c200.ECCCardPrivateKey;
import cfca.sadk.lib.crypto.card.c200.ECCCardPublicKey;
import cfca.sadk.lib.crypto.card.c200.SM2CardKey;
import cfca.sadk.lib.crypto.card.c200.SM2CardPrivateKey;
import cfca.sadk.lib.crypto.card.c200.SM2CardPublicKey;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.util.ASN1Dump;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;

public final class SADKDebugger {

    static final Logger logger = LoggerFactory.getLogger(SADKDebugger.class);

    /**
     * Byte-array dumps compare against this limit with a strict greater-than. A 10240-byte array
     * is still printed, as 20480 hex characters, while a 10241-byte array becomes "more than 10K".
     */
    final static int dumpLength = 10 * 1024;

    /**
     * Only setDebugger creates an instance. It holds no state; its existence only records that the
     * logging setup has already run.
     */
    private SADKDebugger() {
    }

    /**
     * Volatile is required for double-checked locking: a thread that sees a non-null value without
     * taking the lock is guaranteed to see a fully constructed object.
     */
    private static volatile SADKDebugger singleton;

    /**
     * Returns null when the autoload flag is false and no instance was created earlier. The second
     * null check inside the lock ensures loadLoggerResource runs at most once, even when several
     * threads call this at the same time.
     */
    public static SADKDebugger setDebugger() {
        // Reading the flag first means that when it is false, no locking happens and the logback
        // configuration is left untouched.
        boolean loadFlag = CompatibleConfig.LOGKACK_AUTOLOAD_SETTING;
        if (loadFlag && singleton == null) {
            synchronized (SADKDebugger.class) {
                if (singleton == null) {
                    SADKDebugger debugger = new SADKDebugger();
                    try {
                        debugger.loadLoggerResource();
                    } catch (Exception e) {
                        logger.error("loadLoggerResource Failure", e);
                        e.printStackTrace();
                    } catch (Throwable e) {
                        logger.error("loadLoggerResource Failure", e);
                        e.printStackTrace();
                    } finally {
                        // Assigned in finally so that a failed load still counts as done. Later
                        // calls return this instance and never retry the load.
                        singleton = debugger;
                    }
                }
            }
        }
        return singleton;
    }

    /**
     * Tries /etc/logback-cfca-sadk.xml, then config/logback-cfca-sadk.xml, then the same name on
     * the classpath. It returns as soon as one is configured. When none is found it logs an error
     * listing the three locations; by then the context has already been reset, and none of the
     * files has been applied.
     */
    private final void loadLoggerResource() {
        final String logbackFile = "logback-cfca-sadk.xml";
        final String title1 = "\nLoading " + logbackFile + " Running:";
        final String title2 = "\n 1. From AbsolutePath /etc/" + logbackFile;
        final String title3 = "\n 2. From RelativePath config/" + logbackFile;
        final String title4 = "\n 3. From jarFIle  *.jar/" + logbackFile;
        final StringBuffer sb = new StringBuffer();
        sb.append(title1).append(title2).append(title3).append(title4);
        logger.info(sb.toString());
        try {
            ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
            // The cast works only when the SLF4J binding in use is logback. Otherwise it throws
            // ClassCastException, which the catch below logs instead of propagating.
            LoggerContext lc = (LoggerContext) loggerFactory;
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(lc);
            // Resetting before doConfigure makes the chosen file replace the current configuration
            // rather than be merged on top of it, which could duplicate appenders.
            lc.reset();
            String message = null;
            File file = new File("/etc/" + logbackFile);
            // Both checks are needed: a directory with this name exists but is not a file, so it
            // is skipped and the next location is tried.
            if (file.exists() == true && file.isFile() == true) {
                message = "Loading " + logbackFile + " from AbsolutePath[have]: " + file.getAbsolutePath();
                logger.info(message);
                configurator.doConfigure(file);
                message = "Loading " + logbackFile + " Finished: " + file.getAbsolutePath();
                logger.info(message);
                return;
            } else {
                message = "Loading " + logbackFile + " from AbsolutePath[none]: " + file.getAbsolutePath();
                logger.info(message);
            }
            // This relative path resolves against the JVM working directory, so whether it is
            // found depends on where the process was started. The logged absolute path shows the
            // resolved location.
            file = new File("config/" + logbackFile);
            if (file.exists() == true && file.isFile() == true) {
                message = "Loading " + logbackFile + " from RelativePath[have]: " + file.getAbsolutePath();
                logger.info(message);
                configurator.doConfigure(file);
                message = "Loading " + logbackFile + " Finished: " + file.getAbsolutePath();
                logger.info(message);
                return;
            } else {
                message = "Loading " + logbackFile + " from AbsolutePath[none]: " + file.getAbsolutePath();
                logger.info(message);
            }
            message = "Loading " + logbackFile + " from "
                    + " *.jar/" + logbackFile;
            logger.info(message);
            // getResource searches the classpath visible to this class's loader, including jar
            // entries and directories, and returns null when nothing matches.
            final URL url = SADKDebugger.class.getClassLoader().getResource(logbackFile);
            if (url != null) {
                message = "Loading " + logbackFile + " from jarFile: " + url;
                logger.info(message);
                configurator.doConfigure(url);
                message = "Loading " + logbackFile + " Finished: " + url;
                logger.info(message);
                return;
            } else {
                message = "Loading " + logbackFile + " from jarFile[none]: " + url;
                logger.info(message);
            }
            // Reached only when all three lookups came up empty.
            final StringBuffer errorMessageBuffer = new StringBuffer();
            errorMessageBuffer.append("\nLoading " + logbackFile + " Failure: ").append(title2).append(title3).append(title4);
            logger.error(errorMessageBuffer.toString());
        } catch (Exception e) {
            logger.error("loadLoggerResource " + "logback-cfca.xm" + " Failure", e);
            e.printStackTrace();
        } catch (Throwable e) {
            logger.error("loadLoggerResource " + "logback-cfca.xm" + " Failure", e);
            e.printStackTrace();
        }
        return;
    }

    /**
     * toString(16) gives lowercase hex without leading zeros and with a minus sign for negatives.
     * For example, 255 gives "[hex]ff" and -16 gives "[hex]-10".
     */
    public static final String dump(final BigInteger value) {
        String message = null;
        if (value == null) {
            message = "none";
        } else {
            message = "[hex]" + value.toString(16);
        }
        return message;
    }

    /**
     * Only the implementing class name is shown; no session contents are read.
     */
    public static final String dump(final Session session) {
        String message = null;
        if (session == null) {
            message = "none";
        } else {
            message = "[session]" + session.getClass().getName();
        }
        return message;
    }

    /**
     * As with the Session overload, only the concrete stream class is named; no bytes are read, so
     * the stream's position is unchanged.
     */
    public static final String dump(final InputStream stream) {
        String message = null;
        if (stream == null) {
            message = "none";
        } else {
            message = "[stream]" + stream.getClass().getName();
        }
        return message;
    }

    public static final String dump(final OutputStream stream) {
        String message = null;
        if (stream == null) {
            message = "none";
        } else {
            message = "[stream]" + stream.getClass().getName();
        }
        return message;
    }

    /**
     * The text starts with the mechanism type. An IV is appended only when the parameter is a
     * CBCParam; for example, IV bytes 0x01 0xAB add " iv=[hex]01ab". A null type string
     * concatenates as "null".
     */
    public static final String dump(final Mechanism mechanism) {
        String message = null;
        try {
            if (mechanism == null) {
                message = "none";
            } else {
                message = mechanism.getMechanismType();
                Object param = mechanism.getParam();
                if (param != null && param instanceof CBCParam) {
                    byte[] iv = ((CBCParam) param).getIv();
                    message += (" iv=" + (iv == null ? "none" : "[hex]" + Hex
                            .toHexString(iv)));
                }
            }
        } catch (Exception e) {
            message = "FailureMechanism";
        }
        return message;
    }

    public static final String dump(final String text) {
        String message = null;
        if (text == null) {
            message = "none";
        } else {
            message = text;
        }
        return message;
    }

    /**
     * Returns a StringBuffer, unlike most overloads. The key's toString is appended before the
     * encoding. If the encoding step throws, the buffer keeps that earlier text, and the failure
     * label is added after it.
     */
    public static final StringBuffer dump(final PublicKey publicKey) {
        StringBuffer message = new StringBuffer();
        try {
            if (publicKey == null) {
                message.append("none");
            } else {
                message.append(publicKey);
                message.append("\n PublicKeyEncoding: [hex]" + Hex
                        .toHexString(publicKey.getEncoded()));
            }
        } catch (Exception e) {
            message.append("FailurePublicKey");
        }
        return message;
    }

    /**
     * For RSA, only the public modulus is printed. For SM2, only the public point coordinates are
     * printed. Any other key shows just its algorithm. A null anywhere along the SM2 path raises
     * an exception that ends in "FailurePrivateKey".
     */
    public static final String dump(final PrivateKey privateKey) {
        String message = null;
        try {
            if (privateKey == null) {
                message = "none";
            } else if (privateKey instanceof RSAPrivateKey) {
                BigInteger modulus = ((RSAPrivateKey) privateKey).getModulus();
                // A null modulus yields empty text, so the message then ends with "modulus= ".
                String modulusText = modulus == null ? "" : modulus.toString(16);
                message = privateKey.getAlgorithm() + ":  modulus= " + modulusText;
            } else if (privateKey instanceof SM2PrivateKey) {
                SM2PublicKey pubKey = ((SM2PrivateKey) privateKey).getSM2PublicKey();
                BigInteger pubx = pubKey.getPubX_Int();
                BigInteger puby = pubKey.getPubY_Int();
                message = privateKey.getAlgorithm() + ":  pubx =" + pubx.toString(16) + " puby =" + puby.toString(16);
            } else {
                message = privateKey.getAlgorithm() + ":  hidden";
            }
        } catch (Exception e) {
            message = "FailurePrivateKey";
        }
        return message;
    }

    /**
     * The private half contributes only its algorithm name. The public key's toString is appended
     * right after the hex encoding with no separator. A null half raises an exception caught
     * below, leaving any text already appended in the buffer.
     */
    public static final StringBuffer dump(final KeyPair keypair) {
        StringBuffer message = new StringBuffer();
        try {
            if (keypair == null) {
                message.append("none");
            } else {
                message.append("\n PrivateKey: " + keypair.getPrivate().getAlgorithm() + ": hidden ");
                message.append("\n PublicKeyEncoding: [hex]" + Hex
                        .toHexString(keypair.getPublic().getEncoded()));
                message.append(keypair.getPublic());
            }
        } catch (Exception e) {
            message.append("FailureMechanism");
        }
        return message;
    }


    /**
     * Java picks an overload from the argument's declared type at compile time. A variable
     * declared as PrivateKey goes to dump(PrivateKey), while one declared as Key comes here. Here
     * any key that is not a PrivateKey is printed as its getEncoded bytes in hex.
     */
    public static final String dump(final Key key) {
        String message = null;
        try {
            if (key == null) {
                message = "none";
            } else if (key instanceof PrivateKey) {
                message = key.getAlgorithm() + ": hidden ";
            } else {
                message = key.getAlgorithm() + "[hex]" + Hex.toHexString(key
                        .getEncoded());
            }
        } catch (Exception e) {
            message = "FailureKey";
        }
        return message;
    }

    /**
     * A missing IV gives "null", which differs from the "none" returned for a missing parameter
     * object.
     */
    public static final String dump(final CBCParam param) {
        String message = null;
        try {
            if (param == null) {
                message = "none";
            } else {
                message = param.getIv() == null ? "null" : "[hex]" + Hex
                        .toHexString(param.getIv());
            }
        } catch (Exception e) {
            message = "FailureCBCParam";
        }
        return message;
    }


    /**
     * ASN1Dump in verbose mode prints the full structure tree, including the contents of string
     * and octet values.
     */
    public static final String dump(final ASN1Encodable obj) {
        String message = null;
        try {
            if (obj == null) {
                message = "none";
            } else {
                message = ASN1Dump.dumpAsString(obj, true);
            }
        } catch (Exception e) {
            message = "FailureASN1Encodable";
        }
        return message;
    }

    /**
     * Produces the same text as the ASN1Encodable overload; only the failure label differs. A
     * variable declared as ASN1Primitive is routed here.
     */
    public static final String dump(final ASN1Primitive obj) {
        String message = null;
        try {
            if (obj == null) {
                message = "none";
            } else {
                message = ASN1Dump.dumpAsString(obj, true);
            }
        } catch (Exception e) {
            message = "FailureASN1Primitive";
        }
        return message;
    }

    public static final String dump(final X509Cert cert) {
        String message = null;
        try {
            if (cert == null) {
                message = "none";
            } else {
                message = cert.toString();
            }
        } catch (Exception e) {
            message = "FailureX509Cert";
        }
        return message;
    }

    /**
     * Treats an empty array like null and returns "none". Otherwise, each certificate's toString
     * is joined with no separator, and a null element appears as "null".
     */
    public static final String dump(final X509Cert[] certs) {
        String message = null;
        try {
            if (certs == null || certs.length == 0) {
                message = "none";
            } else {
                final StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < certs.length; i++) {
                    buffer.append(certs[i]);
                }
                message = buffer.toString();
            }
        } catch (Exception e) {
            message = "FailureX509Cert";
        }
        return message;
    }

    /**
     * For example, bytes 0x0A 0xFF give "[hex]0aff". Arrays over dumpLength are summarised instead
     * of printed.
     */
    public static final String dump(final byte[] data) {
        String message = null;
        try {
            if (data == null) {
                message = "none";
            } else {
                if (data.length > SADKDebugger.dumpLength) {
                    message = "more than 10K";
                } else {
                    message = "[hex]" + Hex.toHexString(data);
                }
            }
        } catch (Exception e) {
            message = "FailureData";
        }
        return message;
    }

    /**
     * Expects the bytes to already hold Base64 characters. It only decodes them with the platform
     * default charset and adds the prefix; it performs no encoding itself.
     */
    public static final String dumpBase64(final byte[] data) {
        String message = null;
        try {
            if (data == null) {
                message = "none";
            } else {
                if (data.length > SADKDebugger.dumpLength) {
                    message = "more than 10K";
                } else {
                    message = "[base64]" + new String(data);
                }
            }
        } catch (Exception e) {
            message = "FailureData";
        }
        return message;
    }

    /**
     * Shows only the key's default Z value, in hex, or "noneZ" when that value is absent.
     */
    public static String dump(final SM2Key cardKey) {
        String message = null;
        try {
            if (cardKey == null) {
                message = "none";
            } else {
                message = cardKey.getDefaultZ() == null ? "noneZ" : Hex.toHexString(cardKey.getDefaultZ());
            }
        } catch (Exception e) {
            message = "failureSM2CardKey";
        }
        return message;
    }

    /**
     * This and the following card-key overloads rely on each class's own toString. Each has a
     * distinct failure label, so a log line shows which type failed.
     */
    public static String dump(final SM2CardKey cardKey) {
        String message = null;
        try {
            if (cardKey == null) {
                message = "none";
            } else {
                message = cardKey.toString();
            }
        } catch (Exception e) {
            message = "failureSM2CardKey";
        }
        return message;
    }

    /**
     * Output content depends entirely on SM2CardPrivateKey.toString.
     */
    public static String dump(final SM2CardPrivateKey cardKey) {
        String message = null;
        try {
            if (cardKey == null) {
                message = "none";
            } else {
                message = cardKey.toString();
            }
        } catch (Exception e) {
            message = "failureSM2CardPrivateKey";
        }
        return message;
    }

    /**
     * Output content depends entirely on SM2CardPublicKey.toString.
     */
    public static String dump(final SM2CardPublicKey cardKey) {
        String message = null;
        try {
            if (cardKey == null) {
                message = "none";
            } else {
                message = cardKey.toString();
            }
        } catch (Exception e) {
            message = "failureSM2CardPublicKey";
        }
        return message;
    }

    /**
     * Output content depends entirely on ECCCardPrivateKey.toString.
     */
    public static String dump(final ECCCardPrivateKey cardKey) {
        String message = null;
        try {
            if (cardKey == null) {
                message = "none";
            } else {
                message = cardKey.toString();
            }
        } catch (Exception e) {
            message = "failureECCCardPrivateKey";
        }
        return message;
    }

    /**
     * Output content depends entirely on ECCCardPublicKey.toString.
     */
    public static String dump(final ECCCardPublicKey cardKey) {
        String message = null;
        try {
            if (cardKey == null) {
                message = "none";
            } else {
                message = cardKey.toString();
            }
        } catch (Exception e) {
            message = "failureECCCardPublicKey";
        }
        return message;
    }

    /**
     * Output content depends entirely on GenKeyAttribute.toString.
     */
    public static String dump(final GenKeyAttribute genKeyAttribute) {
        String message = null;
        try {
            if (genKeyAttribute == null) {
                message = "none";
            } else {
                message = genKeyAttribute.toString();
            }
        } catch (Exception e) {
            message = "failureGenKeyAttribute";
        }
        return message;
    }
    /**
     * Same layout and partial-text behaviour as the PublicKey overload: the toString text first,
     * then the hex encoding.
     */
    public static final StringBuffer dump(final SM2PublicKey publicKey) {
        StringBuffer message = new StringBuffer();
        try {
            if (publicKey == null) {
                message.append("none");
            } else {
                message.append(publicKey);
                message.append("\n PublicKeyEncoding: [hex]" + Hex
                        .toHexString(publicKey.getEncoded()));
            }
        } catch (Exception e) {
            message.append("FailurePublicKey");
        }
        return message;
    }

    /**
     * An argument declared as SM2PrivateKey lands here and shows only its algorithm followed by
     * "hidden". No coordinates are printed, unlike the SM2 branch of dump(PrivateKey).
     */
    public static final String dump(final SM2PrivateKey privateKey) {
        String message = null;
        try {
            if (privateKey == null) {
                message = "none";
            } else {
                message = privateKey.getAlgorithm() + ": " +
                        "hidden";
            }
        } catch (Exception e) {
            message = "FailurePrivateKey";
        }
        return message;
    }
}
