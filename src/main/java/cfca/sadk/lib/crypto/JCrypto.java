/*
 * Keeps one Session per device name for the whole process. initialize creates the session for one
 * of three known names, and openSession returns the stored one. initialize must run first; a
 * repeated call returns true and keeps the first session, ignoring its new param.
 */
package cfca.sadk.lib.crypto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;

/** Initialises named crypto devices once and hands out their sessions. */
public final class JCrypto {

    public static final String JSOFT_LIB = "JSOFT_LIB";

    public static final String JNISOFT_LIB = "JNISOFT_LIB";

    public static final String JCARD_LIB = "JCARD_LIB";

    private static final JCrypto INSTANCE = new JCrypto();

    /**
     * A concurrent map, so openSession can read without the lock that initialize holds.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private JCrypto() {
    }

    public static JCrypto getInstance() {
        return INSTANCE;
    }

    /** Initialises the device once; param is the device's configuration: the card ini path (or CardLibParams) for JCARD_LIB,
     * unused by JSOFT_LIB and JNISOFT_LIB. */
    public synchronized boolean initialize(String deviceName, Object param) throws PKIException {
        // ConcurrentHashMap rejects null keys, so String.valueOf maps a null name to the text
        // null; such a name matches no device and throws below.
        if (sessions.containsKey(String.valueOf(deviceName))) {
            return true;
        }
        if (JSOFT_LIB.equals(deviceName)) {
            // The session comes from the library's INSTANCE() rather than a new object.
            sessions.put(deviceName, BCSoftLib.INSTANCE());
        } else if (JNISOFT_LIB.equals(deviceName)) {
            sessions.put(deviceName, JNISoftLib.INSTANCE());
        } else if (JCARD_LIB.equals(deviceName)) {
            // Only the card device uses param.
            sessions.put(deviceName, new CardLib(param));
        } else {
            throw new PKIException("JCrypto initialize failure: unknown device " + deviceName);
        }
        return true;
    }

    public Session openSession(String deviceName) throws PKIException {
        // Same null-name mapping as in initialize, so a null name ends in the not-initialized
        // exception.
        Session session = sessions.get(String.valueOf(deviceName));
        if (session == null) {
            throw new PKIException("JCrypto openSession failure: device not initialized " + deviceName);
        }
        return session;
    }
}
