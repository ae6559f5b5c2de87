package cfca.sadk.x509.certificate;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.TBSCertList;
import cfca.sadk.org.bouncycastle.asn1.x509.Time;
import cfca.sadk.org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import cfca.sadk.org.bouncycastle.asn1.x509.X509Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.X509Extensions;
import cfca.sadk.org.bouncycastle.asn1.x509.X509Name;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.system.SADKDebugger;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>X509CRLGenerator class</p>
 */
public class X509CRLGenerator {

    static final Logger logger = LoggerFactory.getLogger(X509CRLGenerator.class);

    /**
     * the reason code is undetermined
     */
    public static final int UNSPECIFIED = 0;
    /**
     * the certificate (subject and associated keys) need to be revoked by the CA as a result of a key compromise
     */
    public static final int KEY_COMPROMISE = 1;
    /**
     * the CA certificate and the associated key need to be revoked by the CA as a result of a key compromise
     */
    public static final int CA_COMPROMISE = 2;
    /**
     * the certificate (subject name and other information) has been changed but the original private key still remains valid
     */
    public static final int AFFILIATION_CHANGED = 3;
    /**
     * the certificate has been superseded by another certificate
     */
    public static final int SUPERSEDED = 4;
    /**
     * the certificate is no longer used since the site is decommissioned prior to certificate expiration
     */
    public static final int CESSATION_OF_OPERATION = 5;
    /**
     * the certificate is temporarily put on hold
     */
    public static final int CERTIFICATE_HOLD = 6;
    /**
     * the certificate is removed from hold
     */
    public static final int REMOVE_FROM_CRL = 8;
    /**
     * the appropriate rights granted by the certificate have been withdrawn
     */
    public static final int PRIVILEGE_WITHDRAWN = 9;
    /**
     * the attribute certificate (instead of the identity certificate) has been compromised
     */
    public static final int AA_COMPROMISE = 10;

    private Mechanism mechanism = null;
    private V2TBSCertListGenerator tbsCRLGen = null;
    private AlgorithmIdentifier sigAlg = null;
    /**
     * tbsCRL and signature are filled by generateSignature on each generateCRL call and are
     * overwritten when it is called again.
     */
    private TBSCertList tbsCRL = null;
    private DERBitString signature = null;
    private String issuerName = null;
    private Date thisUpdate = null;
    private Hashtable extensionSet = null;

    /**
     * <p>
     * Constructor for X509CRLGenerator.
     * </p>
     */
    public X509CRLGenerator() {
        // One generator lives for the whole object, so revoked entries accumulate across calls.
        // Calling generateCRL again re-signs every entry added so far.
        this.tbsCRLGen = new V2TBSCertListGenerator();
        this.extensionSet = new Hashtable();
    }

    /**
     * <p>
     * addRevokeCert.
     * </p>
     *
     * @param serialNumber a {@link java.lang.String} object.
     * @param revokeTime   a {@link java.util.Date} object.
     */
    public void addRevokeCert(String serialNumber, Date revokeTime) {
        // The serial number string is read as hexadecimal, so "1A" becomes serial 26. A non-hex
        // string throws NumberFormatException, and a null string throws NullPointerException.
        BigInteger bigIntSN = new BigInteger(serialNumber, 16);
        // This overload always records reason UNSPECIFIED (0).
        this.tbsCRLGen.addCRLEntry(new ASN1Integer(bigIntSN), new Time(revokeTime), UNSPECIFIED);
    }

    /**
     * <p>
     * addRevokeCert.
     * </p>
     *
     * @param serialNumber a {@link java.lang.String} object.
     * @param revokeTime   a {@link java.util.Date} object.
     * @param revokeReason a int.
     */
    public void addRevokeCert(String serialNumber, Date revokeTime, int revokeReason) {
        // As in the two-argument overload, the serial is parsed as hex. revokeReason is passed
        // through unchecked, so callers should use the reason constants above.
        BigInteger bigIntSN = new BigInteger(serialNumber, 16);
        this.tbsCRLGen.addCRLEntry(new ASN1Integer(bigIntSN), new Time(revokeTime), revokeReason);
    }

    /**
     * <p>
     * addRevokeCert.
     * </p>
     *
     * @param serialNumber a {@link java.math.BigInteger} object.
     * @param revokeTime   a {@link java.util.Date} object.
     */
    public void addRevokeCert(BigInteger serialNumber, Date revokeTime) {
        this.tbsCRLGen.addCRLEntry(new ASN1Integer(serialNumber), new Time(revokeTime), UNSPECIFIED);
    }

    /**
     * <p>
     * addRevokeCert.
     * </p>
     *
     * @param serialNumber a {@link java.math.BigInteger} object.
     * @param revokeTime   a {@link java.util.Date} object.
     * @param revokeReason a int.
     */
    public void addRevokeCert(BigInteger serialNumber, Date revokeTime, int revokeReason) {

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("addRevokeCert>>>>>>Running");
            buffer.append("\n serialNumber: ").append(SADKDebugger.dump(serialNumber));
            buffer.append("\n revokeTime: ").append(revokeTime);
            buffer.append("\n revokeReason: ").append(revokeReason);
            logger.debug(buffer.toString());
        }

        this.tbsCRLGen.addCRLEntry(new ASN1Integer(serialNumber), new Time(revokeTime), revokeReason);

        if (logger.isDebugEnabled()) {
            logger.debug("addRevokeCert<<<<<<Finished");
        }

    }

    /**
     * <p>
     * setIssuer.
     * </p>
     *
     * @param issuerDN a {@link java.lang.String} object.
     */
    public void setIssuer(String issuerDN) {
        if (logger.isDebugEnabled()) {
            logger.debug("setIssuer>>>>>>Running: issuerDN=" + issuerDN);
        }

        // The raw DN string is kept only for the emptiness check in generateCRL. The parsed
        // X509Name is what goes into the CRL.
        this.issuerName = issuerDN;
        X509Name x509Issuer = new X509Name(issuerDN);
        this.tbsCRLGen.setIssuer(x509Issuer);

        if (logger.isDebugEnabled()) {
            logger.debug("setIssuer<<<<<<Finished");
        }
    }

    /**
     * <p>
     * setThisUpdate.
     * </p>
     *
     * @param thisUpdate a {@link java.util.Date} object.
     */
    public void setThisUpdate(Date thisUpdate) {

        if (logger.isDebugEnabled()) {
            logger.debug("setNextUpdate>>>>>>Running: thisUpdate=" + thisUpdate);
        }

        // thisUpdate is also kept in this field so that generateCRL can reject a CRL whose
        // thisUpdate was never set.
        this.thisUpdate = thisUpdate;
        this.tbsCRLGen.setThisUpdate(new Time(thisUpdate));

        if (logger.isDebugEnabled()) {
            logger.debug("setNextUpdate<<<<<<Finished");
        }
    }

    /**
     * <p>
     * setNextUpdate.
     * </p>
     *
     * @param nextUpdate a {@link java.util.Date} object.
     */
    public void setNextUpdate(Date nextUpdate) {

        if (logger.isDebugEnabled()) {
            logger.debug("setNextUpdate>>>>>>Running: nextUpdate=" + nextUpdate);
        }

        // A null nextUpdate is ignored rather than clearing the field, so a value set by an
        // earlier call remains in the CRL.
        if (nextUpdate != null) {
            this.tbsCRLGen.setNextUpdate(new Time(nextUpdate));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("setNextUpdate<<<<<<Finished");
        }
    }

    /**
     * <p>
     * setSignatureAlg.
     * </p>
     *
     * @param signatureAlgorithm a {@link java.lang.String} object.
     * @throws cfca.sadk.algorithm.common.PKIException if any.
     */
    public void setSignatureAlg(String signatureAlgorithm)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            logger.debug("setSignatureAlg>>>>>>Running: signatureAlgorithm=" + signatureAlgorithm);
        }

        try {
            if (signatureAlgorithm == null) {
                throw new PKIException(PKIException.SIG_ALG_NULL, PKIException.SIG_ALG_NULL_DES);
            }

            // Conversion from the algorithm name to a mechanism happens first. An unknown name
            // yields null and is reported as NONSUPPORT_SIGALG, before any OID lookup.
            this.mechanism = Mechanisms.signMechanismFrom(signatureAlgorithm);
            if (mechanism == null) {
                throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + signatureAlgorithm);
            }

            ASN1ObjectIdentifier oid = Mechanism.getObjectIdentifier(signatureAlgorithm);
            this.sigAlg = new AlgorithmIdentifier(oid);
            // The same AlgorithmIdentifier instance goes into the TBS signature field and, in
            // constructCRL, into the outer signatureAlgorithm field. This keeps the two identical,
            // as the X.509 CRL structure requires.
            this.tbsCRLGen.setSignature(sigAlg);

            if (logger.isDebugEnabled()) {
                logger.debug("setSignatureAlg<<<<<<Finished");
            }
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("setSignatureAlg<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("setSignatureAlg<<<<<<Failure", e);
            }
            throw new PKIException("setSignatureAlg Failure: " + e.getMessage(), e);
        }
    }

    /**
     * <p>
     * addExtensions.
     * </p>
     *
     * @param extensions a {@link java.util.Vector} object.
     * @throws cfca.sadk.algorithm.common.PKIException if any.
     */
    public void addExtensions(Vector extensions) throws PKIException {

        if (logger.isDebugEnabled()) {
            logger.debug("addExtensions>>>>>>Running: extension=" + extensions);
        }

        // A null vector throws before anything is added. If an element is not an Extension, the
        // extensions before it stay added and the rest are skipped.
        int size = extensions.size();
        for (int i = 0; i < size; i++) {
            Extension extension = (Extension) extensions.get(i);
            addExtension(extension);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("addExtension<<<<<<Finished");
        }
    }

    /**
     * <p>
     * addExtension.
     * </p>
     *
     * @param extension a {@link cfca.sadk.org.bouncycastle.asn1.x509.Extension} object.
     * @throws cfca.sadk.algorithm.common.PKIException if any.
     */
    public void addExtension(Extension extension) throws PKIException {

        if (logger.isDebugEnabled()) {
            logger.debug("addExtension>>>>>>Running: extension=" + SADKDebugger.dump(extension));
        }

        ASN1ObjectIdentifier derOID = extension.getExtnId();
        boolean critical = extension.isCritical();
        // The cast assumes the extension value is a DEROctetString. Any other ASN1OctetString
        // subtype throws ClassCastException.
        DEROctetString derOctet = (DEROctetString) extension.getExtnValue();

        // The Hashtable is keyed by extension OID, so adding a second extension with the same OID
        // replaces the first. A null extension fails earlier, on getExtnId.
        this.extensionSet.put(derOID, new X509Extension(critical, derOctet));

        if (logger.isDebugEnabled()) {
            logger.debug("addExtension<<<<<<Finished");
        }
    }

    /**
     * <p>
     * generateCRL.
     * </p>
     *
     * @param privateKey a {@link java.security.PrivateKey} object.
     * @param session a {@link cfca.sadk.lib.crypto.Session} object.
     * @return an array of byte.
     * @throws cfca.sadk.algorithm.common.PKIException if any.
     */
    public byte[] generateCRL(PrivateKey privateKey, Session session)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            logger.debug("generateCRL>>>>>>Running: session=" + SADKDebugger.dump(session));
        }

        try {
            // Only the issuer, thisUpdate and the signature algorithm are required here.
            // nextUpdate, revoked entries and extensions may all be absent.
            if (this.issuerName == null || this.issuerName.equals("")) {
                throw new PKIException(PKIException.ISSUER_NULL, PKIException.ISSUER_NULL_DES);
            }
            if (this.thisUpdate == null) {
                throw new PKIException(PKIException.THIS_UPDATE_NULL, PKIException.THIS_UPDATE_NULL_DES);
            }
            if (this.sigAlg == null) {
                throw new PKIException(PKIException.SIG_ALG_NULL, PKIException.SIG_ALG_NULL_DES);
            }

            // generateSignature must run before constructCRL because it fills tbsCRL and
            // signature, which constructCRL reads.
            generateSignature(privateKey, session);

            byte[] crlBytes = constructCRL();

            if (logger.isDebugEnabled()) {
                logger.debug("generateCRL<<<<<<Finished: crlBytes=" + SADKDebugger.dump(crlBytes));
            }

            return crlBytes;
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("generateCRL<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("generateCRL<<<<<<Failure", e);
            }
            throw new PKIException("generateCRL Failure: " + e.getMessage(), e);
        }
    }

    private void generateSignature(PrivateKey privateKey, Session session)
            throws PKIException {

        if (logger.isDebugEnabled()) {
            logger.debug("generateSignature::>>>>>>Running: session=" + SADKDebugger.dump(session));
        }

        try {
            // Extensions are copied into the TBS generator only at signing time, and only when at
            // least one exists. With none added, the CRL carries no crlExtensions field.
            if (this.extensionSet.size() > 0)
                this.tbsCRLGen.setExtensions(new X509Extensions(this.extensionSet));

            // The TBS structure is built only here, after any extensions have been applied. The
            // bytes that get signed come from this same tbsCRL object, which constructCRL later
            // embeds, so the signed content and the emitted content always match.
            this.tbsCRL = this.tbsCRLGen.generateTBSCertList();

            byte[] bTBSCRL = null;
            try {
                bTBSCRL = ASN1Parser.parseDERObj2Bytes(this.tbsCRL.toASN1Primitive());
            } catch (Exception ex) {
                throw new PKIException(PKIException.TBSCRL_BYTES, PKIException.TBSCRL_BYTES_DES, ex);
            }

            byte[] signatureData = null;
            try {
                signatureData = session.sign(mechanism, privateKey, bTBSCRL);
            } catch (Exception ex) {
                throw new PKIException(PKIException.SIGN, PKIException.SIGN_DES, ex);
            }

            // SM2 signatures are wrapped in their ASN.1 structure before being stored
            byte[] signatureBytes = null;
            // The SM2 branch runs when either the key's algorithm is SM2 or the mechanism type
            // contains SM2. In that case the bytes from session.sign are re-encoded through
            // ASN1SM2Signature before going into the BIT STRING. Every other algorithm's output is
            // stored exactly as returned.
            if ("SM2".equalsIgnoreCase(privateKey.getAlgorithm()) || this.mechanism.getMechanismType().toUpperCase().contains("SM2")) {
                ASN1SM2Signature asn1Value = new ASN1SM2Signature(signatureData);
                signatureBytes = asn1Value.getEncoded();
            } else {
                signatureBytes = signatureData;
            }
            // The signature is stored as a BIT STRING with no unused bits, as the outer CRL
            // structure expects.
            this.signature = new DERBitString(signatureBytes);

            if (logger.isDebugEnabled()) {
                logger.debug("generateSignature::<<<<<<Finished: signatureData=" + SADKDebugger.dump(signatureData));
            }
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("generateSignature::<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("generateSignature::<<<<<<Failure", e);
            }
            throw new PKIException("generateSignature Failure: " + e.getMessage(), e);
        }
    }

    private byte[] constructCRL()
            throws PKIException {

        if (logger.isDebugEnabled()) {
            logger.debug("constructCRL::>>>>>>Running");
        }

        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            // The CertificateList order is tbsCertList, then signatureAlgorithm, then
            // signatureValue. Both tbsCRL and signature are null until generateSignature has run.
            v.add(this.tbsCRL);
            v.add(this.sigAlg);
            v.add(this.signature);
            DERSequence derSeq = new DERSequence(v);

            byte[] crlData = null;
            try {
                crlData = ASN1Parser.parseDERObj2Bytes(derSeq.toASN1Primitive());
            } catch (Exception ex) {
                throw new PKIException(PKIException.CRL_BYTES, PKIException.CRL_BYTES_DES, ex);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("constructCRL::<<<<<<Finished: crlData=" + SADKDebugger.dump(crlData));
            }

            return crlData;
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("constructCRL::<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("constructCRL::<<<<<<Failure", e);
            }
            throw new PKIException("constructCRL Failure: " + e.getMessage(), e);
        }
    }

}
