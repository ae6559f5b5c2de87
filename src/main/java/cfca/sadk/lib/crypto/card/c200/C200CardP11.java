/*
 * Drives a C200 card through a native PKCS#11 library, via the JNIP11 bridge, for SM2 and ECC
 * signing, verification, encryption and decryption. Construction runs a fixed sequence: load the
 * library, init, list tokens, open a pool of sessions, keep one of them as a dedicated session,
 * optionally log in, then load every key pair named in the card's CKID list into a cache. The
 * cache is keyed by the SM2 Z value of each public key. Sign, verify, encrypt and decrypt borrow a
 * session from the pool and give it back in a finally block. Key lookup, generation, export and
 * import use the dedicated session directly. HashKey lets card keys, SM2 software keys and
 * BouncyCastle EC keys find the same cached pair when their Z values match, and getInstance hands
 * out one shared instance.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.dummy.DummySM2Card;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.SADKDebugger;

import cryptokit.jni.JNIP11;

import java.io.File;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * C200的交互类
 */
public class C200CardP11 {

    static final Logger logger = LoggerFactory.getLogger(C200CardP11.class);

    /**
     * Flag passed as the last argument to signInit and verifyInit in every sign and verify path,
     * both for keys on the card and for external verification.
     */
    static final int CKM_SM2_WITH_Z = 0x00000001;

    /**
     * Mechanism given to signInit and verifyInit when the operation uses a key held on the card;
     * the external verify path passes CKM_SM2_EXTERNAL_VERIFY instead.
     */
    static final int CKM_SM2_SIGN_VERIFY = 0x00010002;

    /**
     * Mechanism for verifyInit in SM2CardExternalVerify, where the data verified is built by the
     * public key's buildExternalData rather than being the bare hash.
     */
    static final int CKM_SM2_EXTERNAL_VERIFY = 0x0001000C;

    /**
     * Mechanism for encryptInit in SM2CardExternalEncrypt; cardEncrypt passes 0 in the same
     * position.
     */
    static final int CKM_SM2_EXTERNAL_ENCRYPT = 0x0001000D;

    /**
     * Key handle handed to exportProtectKey by expoertEncPublicKey; the 64 bytes that call fills
     * become the coordinates of an SM2 public key.
     */
    static final long INTERNAL_ENC_KEYHANDLE = -1040183278L;

    static final int CKM_SM2_isDecrypt = 0x00000001;

    /**
     * Native bridge, assigned only as the last step of a successful constructor, so
     * cardUninitFinalize skips uninit and unloadLib for an object whose construction threw
     * earlier.
     */
    private JNIP11 sm2JNIP11;

    /**
     * Token ids reported by getTokenList, cut to the reported count; the session pool is opened on
     * info.cardToken, not on an entry taken from this array.
     */
    private int[] tokens;

    /**
     * Session pulled out of the pool during construction and kept for the object's lifetime.
     * Login, key loading, generateKeyPair, expoertEncPublicKey and importSM2KeyPair call the
     * native library on it directly without borrowing or returning it.
     */
    private long sessionHandle;

    /**
     * Seconds takeSessionHandle waits for a free pooled session. A negative configured value
     * becomes 120, while 0 is kept and makes the wait give up at once when the pool is empty.
     */
    private long sessionHandleTimeout;

    /**
     * CKID list text as read once during construction.
     */
    private String CKIDList;

    /**
     * Serialises the three native calls in cardInitKeyPair, the two getKeyHandle lookups and the
     * public key export; the pooled sign, verify, encrypt and decrypt paths do not take it.
     */
    final ReentrantLock cardLock = new ReentrantLock();

    /**
     * Pool of sessions for sign, verify, encrypt and decrypt. A caller takes one with
     * takeSessionHandle and must add it back in a finally block, otherwise the pool shrinks for
     * good and later callers wait and time out.
     */
    private LinkedBlockingQueue<Long> sessionHandles;

    /**
     * Key pairs found on the card, keyed by the Z value of the public key. Filled at construction,
     * extended by generateKeyPair and importSM2KeyPair, and read by the getKeyPair overloads.
     */
    private ConcurrentMap<HashKey, KeyPair> cardKeys;

    private final Object lock = new Object();

    /**
     * The single shared instance created lazily by getInstance.
     */
    private static C200CardP11 instance = null;

    /**
     * Lower bound of the inclusive CKID range that isECCKey treats as ECC keys; indexes outside
     * the range load as SM2 card keys.
     */
    private final int minECCIndex;

    private final int maxECCIndex;

    /**
     * Builds the instance once under the class monitor. Only the first call's info is used; later
     * calls return the same object whatever info they pass. A failed first construction leaves
     * instance null, so the next call tries again with its own info.
     */
    public static synchronized C200CardP11 getInstance(SM2CardInfo info)
            throws CardException {
        if (instance == null) {
            instance = new C200CardP11(info);
        }
        return instance;
    }

    /**
     * Steps run in a fixed order, each needing the one before: load library, init, list tokens,
     * open sessions, pull the dedicated session, log in if configured, then read the CKID list and
     * load key pairs. sm2JNIP11 is assigned only after all of them succeed.
     */
    C200CardP11(SM2CardInfo info) throws CardException {
        synchronized (lock) {
            if (logger.isDebugEnabled())
                logger.debug("C200CardP11>>>>>>Running: info=" + info);

            JNIP11 sm2JNIP11 = new JNIP11();

            try {
                // The existence check reports only through the log, since its CardException is
                // caught just below; the path is finally judged by the loadLib call that follows.
                File p11File = new File(info.p11LibPath);
                if (!p11File.exists()) {
                    throw new CardException("C200CardP11<<<<<<loadLib Failure: "
                            + info.p11LibPath + " is not exists!");
                }
            } catch (Exception e) {
                if (logger.isErrorEnabled())
                    logger.error("C200CardP11<<<<<<loadLib Failure: "
                            + e.getMessage(), e);
            }

            try {
                // Both Exception and Throwable are caught so that errors raised while linking the
                // native library also come out as CardException rather than as an Error.
                sm2JNIP11.loadLib(info.p11LibPath);
                if (logger.isDebugEnabled())
                    logger.debug("C200CardP11::::::loadLib successfully");
            } catch (Exception e) {
                if (logger.isErrorEnabled())
                    logger.error("C200CardP11<<<<<<loadLib Failure: "
                            + e.getMessage(), e);
                throw new CardException("C200CardP11 loadLib failure: "
                        + e.getMessage(), e);
            } catch (Throwable e) {
                if (logger.isErrorEnabled())
                    logger.error("C200CardP11<<<<<<loadLib Failure: "
                            + e.getMessage(), e);
                throw new CardException("C200CardP11 loadLib failure: "
                        + e.getMessage(), e);
            }

            try {
                // Must follow loadLib; any failure, including an Error, becomes a CardException
                // and stops construction.
                sm2JNIP11.init();
                if (logger.isDebugEnabled())
                    logger.debug("C200CardP11::::::init successfully");
            } catch (Exception e) {
                if (logger.isErrorEnabled())
                    logger.error(
                            "C200CardP11<<<<<<init Failure: " + e.getMessage(),
                            e);
                throw new CardException("C200CardP11 init failure: "
                        + e.getMessage(), e);
            } catch (Throwable e) {
                if (logger.isErrorEnabled())
                    logger.error(
                            "C200CardP11<<<<<<init Failure: " + e.getMessage(),
                            e);
                throw new CardException("C200CardP11 init failure: "
                        + e.getMessage(), e);
            }

            // Throws when the library reports no tokens, which aborts construction before any
            // session is opened.
            this.tokens = cardInitGetTokens(sm2JNIP11);

            int token = info.cardToken;
            // Opens info.cardSessionNumb sessions on the configured token. Example: a value of 4
            // opens four sessions; the poll below removes one as the dedicated session and leaves
            // three for pooled operations. With a value of 1 the pool ends empty, and every
            // takeSessionHandle times out.
            this.sessionHandles = cardInitOpenSession(sm2JNIP11, token,
                    info.cardSessionNumb);

            // poll returns null when no session was opened, as with a cardSessionNumb of 0 or
            // less, and that case is rejected next.
            Long sessionHandle = this.sessionHandles.poll();

            if (sessionHandle == null) {
                throw new CardException(
                        "C200CardP11 init failure with invalid sessionHandle");
            }

            if (logger.isDebugEnabled())
                logger.debug("C200CardP11<<<<<<sessionHandle: " + sessionHandle);

            // Login runs only when the global CompatibleConfig.C200CARDLOGIN switch is on. A login
            // failure is logged and construction carries on with a session that is not logged in.
            if (CompatibleConfig.C200CARDLOGIN) {
                if (logger.isInfoEnabled())
                    logger.info("C200CardP11<<<<<< Login: " + sessionHandle);
                try {
                    cardInitLogin(sm2JNIP11, sessionHandle, info.p11Password);
                } catch (Exception e) {
                    logger.error("C200CardP11<<<<<<cardInitLogin failed: ", e);
                }
            } else {
                if (logger.isInfoEnabled())
                    logger.info("C200CardP11<<<<<< not Login: " + sessionHandle);
            }

            this.sessionHandle = sessionHandle.longValue();
            // Example: a configured -1 gives 120 seconds, and 30 stays 30.
            this.sessionHandleTimeout = info.cardSessionTimeout < 0 ? 120
                    : info.cardSessionTimeout;
            // The ECC range must be set before cardInitAllKeyPairs runs, because isECCKey reads it
            // to choose the key class for each CKID.
            this.minECCIndex = info.getMinECCIndex();
            this.maxECCIndex = info.getMaxECCIndex();

            // The list text is read here and read again inside cardInitAllKeyPairs, which parses
            // its own copy.
            this.CKIDList = cardInitGetCKIDList(sm2JNIP11, sessionHandle);

            // A failure to load a single CKID is logged and skipped there, so the cache can hold
            // fewer pairs than the list names.
            this.cardKeys = cardInitAllKeyPairs(sm2JNIP11, sessionHandle);

            // Assigned last, so the field stays null if any earlier step threw.
            this.sm2JNIP11 = sm2JNIP11;

            if (logger.isDebugEnabled()) {
                logger.debug("C200CardP11<<<<<<Successfully");
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The superclass finalizer runs before the native library is released.
        super.finalize();
        cardUninitFinalize();
    }

    /**
     * Calls uninit and then unloadLib. Each failure is logged and does not stop the next step, so
     * unloadLib is still tried when uninit throws. Does nothing when the bridge was never
     * assigned.
     */
    final void cardUninitFinalize() {
        if (logger.isDebugEnabled())
            logger.debug("cardUninitFinalize>>>>>>Running");
        if (this.sm2JNIP11 != null) {
            try {
                sm2JNIP11.uninit();
            } catch (Exception e) {
                if (logger.isErrorEnabled())
                    logger.error("cardUninitFinalize<<<<<<uninit Failure: "
                            + e.getMessage(), e);
            } catch (Throwable e) {
                if (logger.isErrorEnabled())
                    logger.error("cardUninitFinalize<<<<<<uninit Failure: "
                            + e.getMessage(), e);
            }
            try {
                sm2JNIP11.unloadLib();
            } catch (Exception e) {
                if (logger.isErrorEnabled())
                    logger.error("cardUninitFinalize<<<<<<unloadLib Failure: "
                            + e.getMessage(), e);
            } catch (Throwable e) {
                if (logger.isErrorEnabled())
                    logger.error("cardUninitFinalize<<<<<<unloadLib Failure: "
                            + e.getMessage(), e);
            }
        }
        if (logger.isDebugEnabled())
            logger.debug("cardInitGetTokens<<<<<<Successfully");
    }

    /**
     * Copies the first returnValue ids out of the fixed buffer. Example: a count of 2 yields a
     * two-element array holding buffer[0] and buffer[1]. A count above 16 makes arraycopy throw
     * ArrayIndexOutOfBoundsException, which is not wrapped here.
     */
    private final int[] cardInitGetTokens(JNIP11 sm2JNIP11)
            throws CardException {
        if (logger.isDebugEnabled())
            logger.debug("cardInitGetTokens::>>>>>>Running");

        int returnValue;
        // Room for 16 token ids; only the first returnValue entries are copied out. A count of 0
        // or less aborts initialisation.
        int[] buffer = new int[16];
        try {
            returnValue = sm2JNIP11.getTokenList(buffer);
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitGetTokens::<<<<<<Failure: "
                        + e.getMessage(), e);
            throw new CardException(
                    "cardInitGetTokens::<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitGetTokens::<<<<<<Failure: "
                        + e.getMessage(), e);
            throw new CardException(
                    "cardInitGetTokens::<<<<<<Failure: " + e.getMessage(), e);
        }

        if (returnValue <= 0) {
            throw new CardException(
                    "cardInitGetTokens::<<<<<<Failure with retrunValue="
                            + returnValue);
        }
        int[] tokens = new int[returnValue];
        System.arraycopy(buffer, 0, tokens, 0, tokens.length);

        // Token info is fetched only to be logged. Apart from logging, the loop's only effect is
        // to throw if any listed token cannot be queried.
        for (int i = 0; i < tokens.length; i++) {
            String tokenInfo = null;
            try {
                tokenInfo = sm2JNIP11.getTokenInfo(tokens[i]);
            } catch (Throwable e) {
                String message = "cardInitGetTokens::<<<<<<getTokenInfo("
                        + tokens[i] + ") Failure: " + e.getMessage();
                if (logger.isErrorEnabled()) {
                    logger.error(message, e);
                }
                throw new CardException(message, e);
            }

            if (logger.isDebugEnabled())
                logger.debug("cardInitGetTokens::<<<<<<getTokenInfo("
                        + tokens[i] + ") : " + tokenInfo);
        }

        if (logger.isDebugEnabled())
            logger.debug("cardInitGetTokens::<<<<<<Successfully");

        return tokens;
    }

    /**
     * Opens numSessionHandles sessions on one token, one after another, into an unbounded queue.
     * If any openSession fails the whole call throws, and sessions already opened are not closed
     * here. A count of 0 or less returns an empty queue.
     */
    private final LinkedBlockingQueue<Long> cardInitOpenSession(
            JNIP11 sm2JNIP11, int token, int numSessionHandles)
            throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitOpenSession::>>>>>>Running");
        }

        long session;
        LinkedBlockingQueue<Long> sessionHandles = new LinkedBlockingQueue<Long>();
        try {
            int i = 0;
            while (i < numSessionHandles) {
                ++i;
                session = sm2JNIP11.openSession(token);

                if (logger.isDebugEnabled())
                    logger.debug("cardInitOpenSession::<<<<<<session#" + i
                            + "=" + session);

                sessionHandles.add(Long.valueOf(session));
            }
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitOpenSession::<<<<<<openSession Failure: "
                        + e.getMessage(), e);
            throw new CardException(
                    "cardInitOpenSession openSession failure: "
                            + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitOpenSession::<<<<<<openSession Failure: "
                        + e.getMessage(), e);
            throw new CardException(
                    "cardInitOpenSession openSession failure: "
                            + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("cardInitOpenSession::<<<<<<Successfully!");
        }

        return sessionHandles;
    }

    private final void cardInitLogin(JNIP11 sm2JNIP11, long sessionHandle,
            String password) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitLogin::>>>>>>Running");
        }

        try {
            // A null password raises NullPointerException here, which the handlers below wrap as
            // CardException.
            byte[] pinBytes = password.getBytes("UTF8");
            // Logs in as the CKU_USER user type with the UTF-8 bytes of the password and their
            // length.
            long returnValue = sm2JNIP11.login(sessionHandle,
                    (int) sm2JNIP11.CKU_USER, pinBytes, pinBytes.length);

            if (logger.isDebugEnabled())
                logger.debug("cardInitLogin::<<<<<<returnValue="
                        + returnValue);

            // The CardException thrown for a nonzero code is caught by the Exception handler below
            // and wrapped in a second CardException.
            if (returnValue != 0) {
                throw new CardException(
                        "cardInitLogin::<<<<<<Failure: returnValue="
                                + returnValue);
            }
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitLogin::<<<<<<Failure: " + e.getMessage(),
                        e);
            throw new CardException(
                    "cardInitLogin failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitLogin::<<<<<<Failure: " + e.getMessage(),
                        e);
            throw new CardException(
                    "cardInitLogin failure: " + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("cardInitLogin::<<<<<<Successfully!");
        }
    }

    /**
     * Returns the text getCKIDList gives, which may be null; cardInitAllKeyPairs treats null as a
     * card with no keys.
     */
    private final String cardInitGetCKIDList(JNIP11 sm2JNIP11,
            long sessionHandle) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitGetCKIDList::>>>>>>Running");
        }

        String CKIDText = null;

        try {
            CKIDText = sm2JNIP11.getCKIDList(sessionHandle);
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitGetCKIDList::<<<<<< Failure: "
                        + e.getMessage(), e);
            throw new CardException("cardInitGetCKIDList failure: "
                    + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitGetCKIDList<<<<<<Failure: "
                        + e.getMessage(), e);
            throw new CardException("cardInitGetCKIDList failure: "
                    + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("cardInitGetCKIDList::::::Successfully: CKIDText=" + CKIDText);
        }
        return CKIDText;
    }

    /**
     * Parses the "|"-separated CKID list and loads one key pair per entry. A CKID equal to the
     * last signature CKID is loaded with usage 0x1 (encryption), and every other entry with 0x2
     * (signature). Example: "1|1|2" loads 1 as signature, 1 as encryption, then 2 as signature.
     * Pairs are stored under the Z value of their public key, so a later pair with the same public
     * key replaces an earlier one.
     */
    protected final ConcurrentMap<HashKey, KeyPair> cardInitAllKeyPairs(
            JNIP11 sm2JNIP11, long sessionHandle) throws CardException {

        if (logger.isDebugEnabled())
            logger.debug("cardInitCacheKeyPairs::>>>>>>Running");

        String CKIDText = cardInitGetCKIDList(sm2JNIP11, sessionHandle);
        ConcurrentMap<HashKey, KeyPair> cardKeys = new ConcurrentHashMap<HashKey, KeyPair>();
        final String delimiter = "|";

        if (CKIDText != null) {

            StringTokenizer tokenizer = new StringTokenizer(CKIDText, delimiter);
            KeyPair keypair = null;
            HashKey hashKey = null;
            String CKIDLast = null;

            while (tokenizer.hasMoreTokens()) {
                // Tokens are trimmed, so blank pieces such as the middle one in "1| |2" are
                // skipped by the check below.
                String CKID = tokenizer.nextToken().trim();

                if (CKID.length() == 0) {
                    continue;
                }

                // A repeated CKID right after its first occurrence is the encryption key
                if ((CKIDLast != null) && (CKID.equals(CKIDLast))) {
                    try {
                        if (logger.isDebugEnabled())
                            logger.debug("cardInitAllKeyPairs::::>>>>>>Running: addEncryptKey-->CKID="
                                    + CKID);

                        // CKIDLast is not updated in this branch, so with "1|1|1" the third entry
                        // is also loaded as an encryption key.
                        keypair = cardInitKeyPair(sm2JNIP11, sessionHandle,
                                CKID, 0x1);

                        if (keypair != null) {

                            // The cast matches the class cardInitKeyPair chose for the same CKID,
                            // since both decide with isECCKey.
                            if (isECCKey(CKID)) {
                                hashKey = new HashKey(
                                        (ECCCardPublicKey) keypair.getPublic());
                            } else {
                                hashKey = new HashKey(
                                        (SM2CardPublicKey) keypair.getPublic());
                            }

                            cardKeys.put(hashKey, keypair);
                            if (logger.isDebugEnabled()) {
                                logger.debug("cardInitAllKeyPairs::::<<<<<<Finished: addEncryptKey--> "
                                        + hashKey);
                                logger.debug("cardInitAllKeyPairs::::<<<<<<"
                                        + keypair.getPublic());
                                logger.debug("cardInitAllKeyPairs::::<<<<<<"
                                        + keypair.getPrivate());
                            }

                        }

                    } catch (Exception e) {
                        if (logger.isErrorEnabled()) {
                            logger.error(
                                    "cardInitAllKeyPairs::::<<<<<<Failure: addEncryptKey-->CKID="
                                            + CKID, e);
                        }
                        // A failed encryption key is logged and skipped; the loop moves on to the
                        // next CKID.
                        continue;
                    }
                } else {
                    try {
                        if (logger.isDebugEnabled())
                            logger.debug("cardInitAllKeyPairs::::>>>>>>Running: addSignatureKey--> CKID="
                                    + CKID);
                        // Usage 0x2 marks the signature key of this CKID.
                        keypair = cardInitKeyPair(sm2JNIP11, sessionHandle,
                                CKID, 0x2);

                        if (keypair != null) {

                            if (isECCKey(CKID)) {
                                hashKey = new HashKey(
                                        (ECCCardPublicKey) keypair.getPublic());
                            } else {
                                hashKey = new HashKey(
                                        (SM2CardPublicKey) keypair.getPublic());
                            }

                            cardKeys.put(hashKey, keypair);
                            if (logger.isDebugEnabled()) {
                                logger.debug("cardInitAllKeyPairs::::<<<<<<Finished: addSignatureKey--> "
                                        + hashKey);
                                logger.debug("cardInitAllKeyPairs::::<<<<<<"
                                        + keypair.getPublic());
                                logger.debug("cardInitAllKeyPairs::::<<<<<<"
                                        + keypair.getPrivate());
                            }
                        }

                    } catch (Exception e) {
                        // A failed signature key is only logged. CKIDLast is still updated below,
                        // so a repeat that follows is still tried as the encryption key.
                        if (logger.isErrorEnabled()) {
                            logger.error(
                                    "cardInitAllKeyPairs::::<<<<<<Failure: addSignatureKey-->CKID="
                                            + CKID, e);
                        }
                    }
                    CKIDLast = CKID;
                }

            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitCacheKeyPairs::<<<<<<Successfully: cardKeys="
                    + cardKeys.size());
        }

        return cardKeys;
    }

    /**
     * Builds key objects for one CKID and usage. It looks up the public and private object
     * handles, exports the 32-byte X and Y coordinates through the public handle, and derives the
     * default Z from them. Both returned keys carry the same coordinates, Z, CKID and usage, and
     * differ only in the handle. A non-numeric CKID makes isECCKey throw NumberFormatException
     * after the native calls.
     */
    protected final KeyPair cardInitKeyPair(JNIP11 sm2JNIP11,
            long sessionHandle, String CKIDText, int keyUsage)
            throws CardException {
        if (logger.isDebugEnabled())
            logger.debug("cardInitKeyPair::>>>>>>Running: CKID=" + CKIDText
                    + ",keyUsage=" + keyUsage);

        int returnValue;
        long publicKeyHandle;
        long privateKeyHandle;

        byte[] pubKeyX = new byte[32];
        byte[] pubKeyY = new byte[32];
        byte[] CKID = null;

        try {
            // The UTF-8 bytes of the decimal CKID text are the identifier getKeyHandle searches
            // by.
            CKID = CKIDText.getBytes("UTF8");
        } catch (Exception e) {
            throw new CardException(
                    "cardInitKeyPair::<<<<<<failure with invalid CKID: "
                            + e.getMessage(), e);
        }

        try {
            // Held across both handle lookups and the export so that concurrent key loads do not
            // interleave these native calls; the finally block releases it on every path.
            this.cardLock.lock();

            // The same CKID and usage give the public handle when the fourth argument is true and
            // the private handle when it is false.
            publicKeyHandle = sm2JNIP11.getKeyHandle(sessionHandle, CKID,
                    keyUsage, true, true);
            privateKeyHandle = sm2JNIP11.getKeyHandle(sessionHandle, CKID,
                    keyUsage, false, true);
            returnValue = sm2JNIP11.exportSM2PublicKey(sessionHandle,
                    publicKeyHandle, pubKeyX, pubKeyY);
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitKeyPair::<<<<<<Failure", e);
            throw new CardException(
                    "cardInitKeyPair::<<<<<<failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled())
                logger.error("cardInitKeyPair::<<<<<<Failure", e);
            throw new CardException(
                    "cardInitKeyPair::<<<<<<failure: " + e.getMessage(), e);
        } finally {
            this.cardLock.unlock();
        }

        // The export code is checked only after the lock has been released.
        if (returnValue != 0) {
            throw new CardException(
                    "cardInitKeyPair::<<<<<<failure when export PublicKey with"
                            + "returnValue=" + returnValue);
        }

        // Z computed from the exported coordinates; HashKey uses it as the cache identity for this
        // pair.
        byte[] defaultZ = SM2Params.calcZ(pubKeyX, pubKeyY);
        KeyPair keypair = null;
        // The CKID's position in the ECC index range decides whether ECC or SM2 card key classes
        // are built.
        if (isECCKey(CKIDText)) {
            ECCCardPublicKey publicKey = new ECCCardPublicKey(defaultZ,
                    publicKeyHandle, pubKeyX, pubKeyY, CKIDText, keyUsage);
            ECCCardPrivateKey privateKey = new ECCCardPrivateKey(defaultZ,
                    privateKeyHandle, pubKeyX, pubKeyY, CKIDText, keyUsage);

            keypair = new KeyPair(publicKey, privateKey);
        } else {
            SM2CardPublicKey publicKey = new SM2CardPublicKey(defaultZ,
                    publicKeyHandle, pubKeyX, pubKeyY, CKIDText, keyUsage);
            SM2CardPrivateKey privateKey = new SM2CardPrivateKey(defaultZ,
                    privateKeyHandle, pubKeyX, pubKeyY, CKIDText, keyUsage);

            keypair = new KeyPair(publicKey, privateKey);
        }

        if (logger.isDebugEnabled())
            logger.debug("cardInitKeyPair::<<<<<<Successfully");
        return keypair;
    }

    /**
     * Waits up to sessionHandleTimeout seconds for a free pooled session and throws CardException
     * on timeout. An interrupt during the wait propagates as InterruptedException. Example: with a
     * timeout of 120 and every session busy, the call fails after two minutes.
     */
    protected final Long takeSessionHandle() throws InterruptedException,
            CardException {
        Long sessionHandle = this.sessionHandles.poll(this.sessionHandleTimeout,
                TimeUnit.SECONDS);
        if (sessionHandle == null) {
            throw new CardException("TakeSessionHandle timeout in "
                    + this.sessionHandleTimeout + " seconds");
        }

        return sessionHandle;
    }

    /**
     * Logs in on the dedicated session and returns the native code as it is. Unlike cardInitLogin,
     * a nonzero code is not turned into an exception, so the caller has to check it.
     */
    public long loginSM2Card(String password) throws CardException {
        try {
            int cku_user = (int) this.sm2JNIP11.CKU_USER;
            byte[] pinBytes = password.getBytes("UTF8");
            long returnValue = sm2JNIP11.login(this.sessionHandle,
                    (int) this.sm2JNIP11.CKU_USER, pinBytes, pinBytes.length);

            if (logger.isInfoEnabled())
                logger.info("SM2CardLogin::<<<<<<cku_user=" + cku_user
                        + " +returnValue=" + returnValue);

            return returnValue;
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("SM2CardLogin::<<<<<<Failure: ", e);
            throw new CardException("SM2CardLogin failure: ", e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled())
                logger.error("SM2CardLogin::<<<<<<Failure: ", e);
            throw new CardException("SM2CardLogin failure: ", e);
        }
    }

    /**
     * With isExport set, a software pair comes from DummySM2Card, and neither the card nor the
     * cache is touched. Otherwise no key is created: the existing key at index keyNum with the
     * given usage is loaded from the card through cardInitKeyPair and cached under its Z value.
     */
    final KeyPair generateKeyPair(GenKeyAttribute attr) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("GenerateKeyPair>>>>>>running: " + attr);
        }
        KeyPair keypair = null;

        if (attr.isExport) {
            keypair = DummySM2Card.dummy.generateKeyPair(true, 0, 0);
        } else {

            int keyIndex = attr.keyNum;
            int keyUsage = attr.keyUsage;

            String CKID;
            try {
                // The index becomes its decimal text, so 3 becomes "3", the same form the CKID
                // list uses.
                CKID = Integer.toString(keyIndex);
            } catch (Exception e) {
                throw new CardException(
                        "GenerateKeyPair failure with invalid keyIndex="
                                + keyIndex, e);
            }

            // Runs on the dedicated session, not on a pooled one.
            keypair = cardInitKeyPair(this.sm2JNIP11, this.sessionHandle,
                    CKID, keyUsage);

            if (logger.isDebugEnabled()) {
                logger.debug("GenerateKeyPair<<<<<<Successfully");
                logger.debug("GenerateKeyPair<<<<<<" + keypair.getPublic());
                logger.debug("GenerateKeyPair<<<<<<" + keypair.getPrivate());
            }

            HashKey hashKey = null;
            if (isECCKey(CKID)) {
                hashKey = new HashKey((ECCCardPublicKey) keypair.getPublic());
            } else {
                hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());
            }

            // An entry already cached under the same Z is kept, and the freshly loaded pair is
            // still returned to the caller.
            if (this.cardKeys.containsKey(hashKey)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("GenerateKeyPair<<<<<<HashKey: contains-->"
                            + hashKey);
                }
            } else {
                this.cardKeys.put(hashKey, keypair);
                if (logger.isDebugEnabled()) {
                    logger.debug("GenerateKeyPair<<<<<<HashKey: add--> "
                            + hashKey);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("GenerateKeyPair<<<<<<Finished: cardKeys="
                    + cardKeys.size());
        }
        return keypair;
    }

    /**
     * Signs a prepared hash with a card key on a borrowed session, calling signInit and then
     * signHash into a 64-byte buffer. signHash must report exactly 64 bytes or the call throws.
     * The session goes back to the pool in the finally block on every path.
     */
    final byte[] cardSign(CardKey cardKey, byte[] hashValue) throws CardException {
        byte[] cardSignData = new byte[64];
        long keyHandle = cardKey.getKeyHandle();

        int returnValue;
        Long sessionHandle = null;

        try {
            sessionHandle = this.takeSessionHandle();
            if (logger.isDebugEnabled()) {
                logger.debug("C200CardSign<<<<<<sessionHandle: "
                        + sessionHandle + ",keyHandle=" + keyHandle);
            }

            returnValue = this.sm2JNIP11.signInit(sessionHandle, keyHandle,
                    CKM_SM2_SIGN_VERIFY, CKM_SM2_WITH_Z);
            if (logger.isDebugEnabled()) {
                logger.debug("C200CardSign::::::signInit: retrunValue="
                        + returnValue);
            }

            if (returnValue != 0) {
                throw new CardException(
                        "C200CardSign<<<<<<Failure with signInit returnValue="
                                + returnValue);
            }

            returnValue = this.sm2JNIP11.signHash(sessionHandle, hashValue,
                    cardSignData);

            // Anything other than a full 64-byte result, including a negative error code, is
            // treated as a failure.
            if (returnValue != cardSignData.length) {
                throw new CardException(
                        "C200CardSign<<<<<<Failure with signHash returnValue="
                                + returnValue);
            }

        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error("C200CardSign#1<<<<<<sessionHandle="
                        + sessionHandle + "hashValue=0x"
                        + new String(Hex.encode(hashValue)), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("C200CardSign#2<<<<<<sessionHandle="
                        + sessionHandle + "hashValue=0x"
                        + new String(Hex.encode(hashValue)), e);
            }
            throw new CardException(
                    "C200CardSign<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("C200CardSign#3<<<<<<sessionHandle="
                        + sessionHandle + "hashValue=0x"
                        + new String(Hex.encode(hashValue)), e);
            }
            throw new CardException(
                    "C200CardSign<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            // Null only when takeSessionHandle itself failed, in which case nothing was borrowed
            // and nothing is returned to the pool.
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("C200CardSign::<<<<<<Finished: cardSignData="
                    + SADKDebugger.dump(cardSignData));
        }

        return cardSignData;
    }

    /**
     * Accepts a signature either as 64 raw bytes or in ASN.1 form, which ASN1SM2Signature converts
     * to the 64-byte form. A null signValue throws NullPointerException inside the try and comes
     * out as CardException. A signature that does not match returns false; only bad input, setup
     * failures or native failures throw.
     */
    final boolean cardVerify(CardKey cardKey, byte[] hashValue, byte[] signValue)
            throws CardException {
        byte[] cardSignValue = null;
        try {
            // Any 64-byte value is taken as raw and is not checked for ASN.1; every other length
            // must parse as ASN.1.
            if (signValue.length == 64) {
                cardSignValue = signValue;
            } else {
                if (!ASN1SM2Signature.isASN1SignType(signValue)) {
                    throw new CardException(
                            "C200CardVerify<<<<<<Failure with invalid signValue(Required 64 or asn1)!!!");
                }
                cardSignValue = new ASN1SM2Signature(signValue)
                        .getRSRaw64Bytes();
            }
        } catch (CardException e) {
            throw e;
        } catch (Exception e) {
            throw new CardException(
                    "C200CardVerify<<<<<<Failure with invalid signValue: "
                            + e.getMessage(), e);
        } catch (Throwable e) {
            throw new CardException(
                    "C200CardVerify<<<<<<Failure  with invalid signValue: "
                            + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("C200CardVerify::::::cardSignValue=" + SADKDebugger.dump(cardSignValue));
        }

        long keyHandle = cardKey.getKeyHandle();

        boolean verifyResult = false;

        int returnValue;
        Long sessionHandle = null;

        try {
            sessionHandle = this.takeSessionHandle();
            if (logger.isDebugEnabled()) {
                logger.debug("C200CardVerify<<<<<<sessionHandle: "
                        + sessionHandle + ",keyHandle=" + keyHandle);
            }

            // Uses the card-key mechanism, so keyHandle must refer to a key held on the card.
            returnValue = this.sm2JNIP11.verifyInit(sessionHandle, keyHandle,
                    CKM_SM2_SIGN_VERIFY, CKM_SM2_WITH_Z);
            if (logger.isDebugEnabled())
                logger.debug("C200CardVerify::::::verifyInit: retrunValue="
                        + returnValue);

            if (returnValue != 0) {
                throw new CardException(
                        "C200CardVerify<<<<<<Failure with verifyInit returnValue="
                                + returnValue);
            }

            returnValue = this.sm2JNIP11.verify(sessionHandle, hashValue,
                    cardSignValue);
            // Return code 0 means the signature matched; any other code is read as a mismatch
            // rather than as an error.
            if (returnValue == 0) {
                verifyResult = true;
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("C200CardVerify<<<<<<Failure with verifyHash returnValue: "
                            + returnValue);
                verifyResult = false;
            }

        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error(
                        "C200CardVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error(
                        "C200CardVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException(
                    "C200CardVerify<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error(
                        "C200CardVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException(
                    "C200CardVerify<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            // Returned on success, mismatch and failure alike, so the pool keeps its size.
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("C200CardVerify<<<<<<Finished: verifyResult="
                    + verifyResult);
        }

        return verifyResult;
    }

    /**
     * Encrypts with a card key on a borrowed session. The output buffer is the input length plus
     * 96, and encryptMsg must fill exactly that much or the call throws. Example: 20 bytes of
     * input give a 116-byte buffer that must come back full. Null or empty input throws before any
     * session is borrowed.
     */
    final byte[] cardEncrypt(CardKey cardKey, byte[] sourceData)
            throws CardException {
        if ((sourceData != null) && (sourceData.length != 0)) {

            byte[] encryptData = new byte[sourceData.length + 96];
            long keyHandle = cardKey.getKeyHandle();

            int returnValue;
            int encLength = 0;
            Long sessionHandle = null;

            try {
                sessionHandle = this.takeSessionHandle();
                if (logger.isDebugEnabled()) {
                    logger.debug("C200CardEncrypt<<<<<<sessionHandle: "
                            + sessionHandle + ",keyHandle=" + keyHandle);
                }

                // Mechanism 0 here, where the external path passes CKM_SM2_EXTERNAL_ENCRYPT.
                returnValue = this.sm2JNIP11.encryptInit(sessionHandle,
                        keyHandle, 0);

                if (returnValue != 0) {
                    throw new CardException(
                            "C200CardEncrypt<<<<<<Failure with decryptInit returnValue="
                                    + returnValue);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("C200CardEncrypt::::::encryptInit: retrunValue="
                            + returnValue);
                }

                encLength = this.sm2JNIP11.encryptMsg(sessionHandle,
                        sourceData, encryptData);

                // A length that differs from the fixed size, shorter or negative, throws, so the
                // result always holds exactly input length plus 96 bytes.
                if (encryptData.length != encLength) {
                    throw new CardException(
                            "C200CardEncrypt<<<<<<Failure with encryptMsg returnValue="
                                    + returnValue
                                    + ", requiredLength="
                                    + encryptData.length);
                }
            } catch (CardException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(
                            "C200CardEncrypt<<<<<<Failure: " + e.getMessage(),
                            e);
                }
                throw e;
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error(
                            "C200CardEncrypt<<<<<<Failure: " + e.getMessage(),
                            e);
                }
                throw new CardException("C200CardEncrypt<<<<<<Failure: "
                        + e.getMessage(), e);
            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error(
                            "C200CardEncrypt<<<<<<Failure: " + e.getMessage(),
                            e);
                }
                throw new CardException("C200CardEncrypt<<<<<<Failure: "
                        + e.getMessage(), e);
            } finally {
                if (sessionHandle != null) {
                    this.sessionHandles.add(sessionHandle);
                }
            }

            byte[] cardEncryptData;

            if (encLength < encryptData.length) {
                cardEncryptData = new byte[encLength];
                System.arraycopy(encryptData, 0, cardEncryptData, 0,
                        cardEncryptData.length);
            } else {
                cardEncryptData = encryptData;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("C200CardEncrypt<<<<<<Finished: cardEncryptData="
                        + SADKDebugger.dump(cardEncryptData));
            }
            return cardEncryptData;
        }
        throw new CardException(
                "C200CardEncrypt Failure with invalid sourceData(Required > 0)!");
    }

    /**
     * Mirrors cardEncrypt. Input must be longer than 96 bytes, and decryptMsg must return exactly
     * the input length minus 96. Example: 116 bytes in must yield 20 bytes out. Null input, or
     * input of 96 bytes or fewer, throws before any session is borrowed.
     */
    final byte[] cardDecrypt(CardKey cardKey, byte[] encryptData)
            throws CardException {
        if ((encryptData != null)
                && (encryptData.length > 96)) {

            byte[] decryptData = new byte[encryptData.length - 96];
            long keyHandle = cardKey.getKeyHandle();

            int returnValue;
            int decLength = 0;
            Long sessionHandle = null;

            try {
                sessionHandle = this.takeSessionHandle();
                if (logger.isDebugEnabled()) {
                    logger.debug("CardDecrypt<<<<<<sessionHandle: "
                            + sessionHandle + ",keyHandle=" + keyHandle);
                }

                // No mechanism argument here, unlike encryptInit in the encrypt paths.
                returnValue = this.sm2JNIP11.decryptInit(sessionHandle,
                        keyHandle);
                if (returnValue != 0) {
                    throw new CardException(
                            "CardDecrypt<<<<<<Failure with decryptInit returnValue="
                                    + returnValue);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("CardDecrypt::::::decryptInit: retrunValue="
                            + returnValue);
                }

                decLength = this.sm2JNIP11.decryptMsg(sessionHandle,
                        encryptData, decryptData);

                // Any length other than input minus 96 throws, so a result of a different size
                // never reaches the caller.
                if (decryptData.length != decLength) {
                    throw new CardException(
                            "CardDecrypt<<<<<<Failure with encryptMsg returnValue="
                                    + returnValue
                                    + ", requiredLength="
                                    + decryptData.length);
                }
            } catch (CardException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(
                            "CardDecrypt<<<<<<Failure: " + e.getMessage(), e);
                }
                throw e;
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error(
                            "C200CardEncrypt<<<<<<Failure: " + e.getMessage(),
                            e);
                }
                throw new CardException("CardDecrypt<<<<<<Failure: "
                        + e.getMessage(), e);
            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error(
                            "CardDecrypt<<<<<<Failure: " + e.getMessage(), e);
                }
                throw new CardException("CardDecrypt<<<<<<Failure: "
                        + e.getMessage(), e);
            } finally {
                if (sessionHandle != null) {
                    this.sessionHandles.add(sessionHandle);
                }
            }

            byte[] cardDecryptData;

            if (decLength < decryptData.length) {
                cardDecryptData = new byte[decLength];
                System.arraycopy(decryptData, 0, cardDecryptData, 0,
                        cardDecryptData.length);
            } else {
                cardDecryptData = decryptData;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("CardDecrypt::<<<<<<Finished: cardDecryptData="
                        + SADKDebugger.dump(cardDecryptData));
            }
            return cardDecryptData;
        }
        throw new CardException(
                "CardDecrypt<<<<<<Failure with invalid encryptData(Required > 96)!");
    }

    /**
     * Verifies with the external-verify mechanism through the handle of cardKey. Input is checked
     * first: a non-null key, a hash of exactly 32 bytes, and a non-null signature in raw 64-byte
     * or ASN.1 form. The hash passes through cardKey.buildExternalData before verify. As in
     * cardVerify, a mismatch returns false.
     */
    final boolean SM2CardExternalVerify(SM2CardPublicKey cardKey,
            byte[] hashValue, byte[] signValue) throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CardExternalVerify>>>>>>Running");
            buffer.append("\n cardKey: " + SADKDebugger.dump(cardKey));
            buffer.append("\n hashValue: " + SADKDebugger.dump(hashValue));
            buffer.append("\n signValue: " + SADKDebugger.dump(signValue));
            logger.debug(buffer.toString());
        }

        if (cardKey == null) {
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure with invalid SM2CardPublicKey");
        }

        // Example: a 20-byte or a 48-byte hash is rejected; only 32 bytes pass.
        if ((hashValue == null) || (hashValue.length != 32)) {
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure with invalid hashValue(Required 32)!");
        }

        if (signValue == null) {
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure with invalid signValue!");
        }

        byte[] cardSignValue = null;
        try {
            if (signValue.length == 64) {
                cardSignValue = signValue;
            } else {
                if (!ASN1SM2Signature.isASN1SignType(signValue)) {
                    throw new CardException(
                            "SM2CardExternalVerify<<<<<<Failure with invalid signValue(Required 64 or asn1)!!!");
                }
                cardSignValue = new ASN1SM2Signature(signValue)
                        .getRSRaw64Bytes();
            }
        } catch (CardException e) {
            throw e;
        } catch (Exception e) {
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure with invalid signValue: "
                            + e.getMessage(), e);
        } catch (Throwable e) {
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure  with invalid signValue: "
                            + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardExternalVerify::::::cardSignValue=" + SADKDebugger.dump(cardSignValue));
        }

        // The data verified is what buildExternalData makes from the hash, not the hash on its
        // own.
        byte[] sourceExternaData = cardKey.buildExternalData(hashValue);
        long keyHandle = cardKey.getKeyHandle();

        boolean verifyResult = false;

        int returnValue;
        Long sessionHandle = null;

        try {
            sessionHandle = this.takeSessionHandle();

            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardExternalVerify<<<<<<sessionHandle: "
                        + sessionHandle + ",keyHandle=" + keyHandle);
            }

            returnValue = this.sm2JNIP11.verifyInit(sessionHandle, keyHandle,
                    CKM_SM2_EXTERNAL_VERIFY, CKM_SM2_WITH_Z);

            if (logger.isDebugEnabled())
                logger.debug("SM2CardExternalVerify::::::verifyInit: retrunValue="
                        + returnValue);

            if (returnValue != 0) {
                throw new CardException(
                        "SM2CardExternalVerify<<<<<<Failure with verifyInit returnValue="
                                + returnValue);
            }

            // Return code 0 means the signature matched; any other code is read as a mismatch.
            returnValue = this.sm2JNIP11.verify(sessionHandle,
                    sourceExternaData, cardSignValue);

            if (returnValue == 0) {
                verifyResult = true;
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("SM2CardExternalVerify<<<<<<Failure with verifyHash returnValue: "
                            + returnValue);
                verifyResult = false;
            }
        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalVerify<<<<<<Failure: "
                        + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalVerify<<<<<<Failure: "
                        + e.getMessage(), e);
            }
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalVerify<<<<<<Failure: "
                        + e.getMessage(), e);
            }
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardExternalVerify<<<<<<Finished: verifyResult="
                    + verifyResult);
        }
        return verifyResult;
    }

    /**
     * Encrypts with the external-encrypt mechanism. sourceData passes through
     * cardKey.buildExternalData, while the output buffer is sized from the original sourceData
     * length plus 96, and encryptMsg must fill it exactly. A null key throws first; null or empty
     * data throws after that check, before any session is borrowed.
     */
    final byte[] SM2CardExternalEncrypt(SM2CardPublicKey cardKey,
            byte[] sourceData) throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CardExternalEncrypt>>>>>>Running");
            buffer.append("\n cardKey: " + SADKDebugger.dump(cardKey));
            buffer.append("\n sourceData: " + SADKDebugger.dump(sourceData));
            logger.debug(buffer.toString());
        }
        if (cardKey == null) {
            throw new CardException(
                    "SM2CardExternalEncrypt<<<<<<Failure with invalid SM2CardPublicKey");
        }

        if ((sourceData != null) && (sourceData.length != 0)) {

            byte[] encryptData = new byte[sourceData.length + 96];
            // The buffer above is sized from sourceData, not from this built data, so encryptMsg's
            // output must match the original input length plus 96.
            byte[] sourceExternaData = cardKey.buildExternalData(sourceData);
            long keyHandle = cardKey.getKeyHandle();

            int returnValue;
            int encLength = 0;
            Long sessionHandle = null;

            try {
                sessionHandle = this.takeSessionHandle();
                if (logger.isDebugEnabled()) {
                    logger.debug("SM2CardExternalEncrypt<<<<<<sessionHandle: "
                            + sessionHandle + ",keyHandle=" + keyHandle);
                }

                returnValue = this.sm2JNIP11.encryptInit(sessionHandle,
                        keyHandle, CKM_SM2_EXTERNAL_ENCRYPT);

                if (returnValue != 0) {
                    throw new CardException(
                            "SM2CardExternalEncrypt<<<<<<Failure with decryptInit returnValue="
                                    + returnValue);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("SM2CardExternalEncrypt::::::encryptInit: retrunValue="
                            + returnValue);
                }
                encLength = this.sm2JNIP11.encryptMsg(sessionHandle,
                        sourceExternaData, encryptData);

                // Any other length throws, so the copy that follows is handed the full buffer.
                if (encryptData.length != encLength) {
                    throw new CardException(
                            "SM2CardExternalEncrypt<<<<<<Failure with encryptMsg returnValue="
                                    + returnValue
                                    + ", requiredLength="
                                    + encryptData.length);
                }
            } catch (CardException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("SM2CardExternalEncrypt<<<<<<Failure: "
                            + e.getMessage(), e);
                }
                throw e;
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("SM2CardExternalEncrypt<<<<<<Failure: "
                            + e.getMessage(), e);
                }
                throw new CardException(
                        "SM2CardExternalEncrypt<<<<<<Failure: "
                                + e.getMessage(), e);
            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("SM2CardExternalEncrypt<<<<<<Failure: "
                            + e.getMessage(), e);
                }
                throw new CardException(
                        "SM2CardExternalEncrypt<<<<<<Failure: "
                                + e.getMessage(), e);
            } finally {
                if (sessionHandle != null) {
                    this.sessionHandles.add(sessionHandle);
                }
            }

            byte[] cardEncryptData;

            if (encLength < encryptData.length) {
                cardEncryptData = new byte[encLength];
                System.arraycopy(encryptData, 0, cardEncryptData, 0,
                        cardEncryptData.length);
            } else {
                cardEncryptData = encryptData;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardExternalEncrypt<<<<<<Finished: cardEncryptData="
                        + SADKDebugger.dump(cardEncryptData));
            }
            return cardEncryptData;
        }
        throw new CardException(
                "SM2CardExternalEncrypt Failure with invalid sourceData(Required > 0)!");
    }

    /**
     * Map key for cardKeys. Equality rests on the byte content of the Z value plus the owning
     * C200CardP11 object. Separate constructors let card keys, SM2 software keys and BouncyCastle
     * EC keys be looked up in the same map.
     */
    public final class HashKey {

        /**
         * Compared and hashed by content with Arrays.equals and Arrays.hashCode, not by array
         * reference.
         */
        final byte[] defaultZ;

        public HashKey(SM2PublicKey sm2Key) {
            this.defaultZ = sm2Key.getDefaultZ();
        }

        public HashKey(SM2CardPublicKey sm2Key) {
            this.defaultZ = sm2Key.getDefaultZ();
        }

        public HashKey(ECCCardPublicKey eccKey) {
            this.defaultZ = eccKey.getDefaultZ();
        }

        public HashKey(BCECPublicKey eccKey) {
            // Z comes from SM2Params.calcZ on the affine coordinates, the same computation
            // cardInitKeyPair applies to exported card coordinates, so a BouncyCastle key with
            // those coordinates finds the card's pair.
            this.defaultZ = SM2Params.calcZ(eccKey.getQ().getAffineXCoord().getEncoded(),
                    eccKey.getQ().getAffineYCoord().getEncoded());
        }

        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            // Mixing in the outer object means keys built by different C200CardP11 objects never
            // compare equal, even for the same public key.
            result = 31 * result + getOuterType().hashCode();
            result = 31 * result + Arrays.hashCode(this.defaultZ);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class match, so a subclass instance is never equal to a plain HashKey.
            if (getClass() != obj.getClass()) {
                return false;
            }
            HashKey other = (HashKey) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (!Arrays.equals(this.defaultZ, other.defaultZ)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("HashKey [defaultZ=");
            builder.append(Hex.toHexString(defaultZ));
            builder.append("]");
            return builder.toString();
        }

        private C200CardP11 getOuterType() {
            return C200CardP11.this;
        }
    }

    /**
     * Looks up by the Z of a BouncyCastle EC key; returns null when no cached pair has that public
     * key.
     */
    final KeyPair getKeyPair(BCECPublicKey pubKey) {
        return this.cardKeys.get(new HashKey(pubKey));
    }

    /**
     * Looks up by the Z the SM2PublicKey reports; returns null when nothing matches.
     */
    final KeyPair getKeyPair(SM2PublicKey pubKey) {
        return this.cardKeys.get(new HashKey(pubKey));
    }

    /**
     * Exports 64 bytes for INTERNAL_ENC_KEYHANDLE on the dedicated session. A nonzero code throws,
     * and that CardException is caught by the handler below and wrapped again. The key is returned
     * to the caller and is not added to cardKeys.
     */
    final PublicKey expoertEncPublicKey() throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("expoertEncPublicKey>>>>>>Running");
        }
        byte[] keyData = new byte[64];
        SM2PublicKey pubKey = null;
        try {

            int returnValue = this.sm2JNIP11.exportProtectKey(this.sessionHandle,
                    INTERNAL_ENC_KEYHANDLE, keyData);
            if (returnValue != 0) {
                throw new CardException(
                        "expoertEncPublicKey<<<<<<Failure with returnValue="
                                + returnValue);
            }
            byte[] tempPublicKeyX = new byte[32];
            byte[] tempPublicKeyY = new byte[32];

            // Bytes 0 to 31 become X and bytes 32 to 63 become Y of the returned SM2 key.
            System.arraycopy(keyData, 0, tempPublicKeyX, 0,
                    32);
            System.arraycopy(keyData, 32,
                    tempPublicKeyY, 0, 32);
            pubKey = new SM2PublicKey(tempPublicKeyX, tempPublicKeyY);

        } catch (Exception e) {
            throw new CardException("expoertEncPublicKey<<<<<<Failure: "
                    + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("expoertEncPublicKey<<<<<<Finished: SM2PublicKey="
                    + SADKDebugger.dump(pubKey));
        }

        return pubKey;
    }

    /**
     * Imports an encrypted SM2 key pair under the decimal CKID with usage 0x1, then reloads it
     * from the card and caches it under its Z. The reloaded pair replaces any cached pair with the
     * same Z. CKIDs inside the ECC range are rejected before any native call. Returns true on
     * success; every failure throws.
     */
    final boolean importSM2KeyPair(byte[] encryptKeyData, int CKID)
            throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("importSM2KeyPair>>>>>>Running");
            buffer.append("\n encryptKeyData: "
                    + SADKDebugger.dump(encryptKeyData));
            buffer.append("\n CKID: " + SADKDebugger.dump(String.valueOf(CKID)));
            logger.debug(buffer.toString());
        }

        String CKIDString = String.valueOf(CKID);
        // Usage 0x1 matches the usage cardInitAllKeyPairs gives to encryption keys.
        int keyUsage = 0x1;

        try {
            if (isECCKey(CKIDString)) {
                throw new CardException(
                        "importSM2KeyPair<<<<<<Failure ECC key is not support");
            } else {
                // Runs on the dedicated session; a nonzero code throws below, and the key is not
                // reloaded.
                int returnValue = this.sm2JNIP11.ImportSM2KeyPair(
                        this.sessionHandle, keyUsage, CKIDString, encryptKeyData);
                if (logger.isInfoEnabled()) {
                    logger.info("importSM2KeyPair::::<<<<<<Finished: returnValue--> "
                            + returnValue);
                }
                if (returnValue != 0) {
                    throw new CardException(
                            "importSM2KeyPair<<<<<<Failure with returnValue="
                                    + returnValue);
                }

                // Reloading takes the public coordinates and handles from the card itself, so the
                // cache reflects what the import actually stored.
                KeyPair keypair = this.cardInitKeyPair(this.sm2JNIP11,
                        this.sessionHandle, CKIDString, keyUsage);

                if (keypair != null) {
                    HashKey hashKey = null;
                    if (isECCKey(CKIDString)) {
                        hashKey = new HashKey(
                                (ECCCardPublicKey) keypair.getPublic());
                    } else {
                        hashKey = new HashKey(
                                (SM2CardPublicKey) keypair.getPublic());
                    }

                    this.cardKeys.put(hashKey, keypair);
                    if (logger.isDebugEnabled()) {
                        logger.debug("importSM2KeyPair::::<<<<<<Finished: updateEncryptKey--> "
                                + hashKey);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            // Logs the inputs and wraps every failure, including the method's own CardExceptions,
            // in a new CardException.
            StringBuffer buffer = new StringBuffer();
            buffer.append("C200 importSM2KeyPair failed: ");
            buffer.append("\n encryptKeyData: "
                    + SADKDebugger.dump(encryptKeyData));
            buffer.append("\n CKID: " + SADKDebugger.dump(CKIDString));
            logger.error(buffer.toString());
            throw new CardException("importSM2KeyPair<<<<<<Failure: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Inclusive range test on the decimal CKID text. Example with a range of 100 to 199: "150" is
     * ECC, while "99" and "200" are not. Non-numeric text throws NumberFormatException, which the
     * key-loading loop logs and skips.
     */
    private boolean isECCKey(String CKID) {
        boolean isecc = false;
        int intCKID = Integer.parseInt(CKID);
        if (intCKID >= this.minECCIndex && intCKID <= this.maxECCIndex) {
            isecc = true;
        }
        return isecc;
    }

    /**
     * Same inclusive range test for a CKID that is already an int.
     */
    protected boolean isECCKey(int intCKID) {
        boolean isecc = false;
        if (intCKID >= this.minECCIndex && intCKID <= this.maxECCIndex) {
            isecc = true;
        }
        return isecc;
    }
}
