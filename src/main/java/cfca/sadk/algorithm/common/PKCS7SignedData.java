/*
 * Builds and checks a one-signer PKCS#7 SignedData around a signature a Session already produced.
 * Packaging goes through the static build, which picks SM2 or RSA identifiers from the Mechanism.
 * Loading goes through load, which fills the fields every verify method reads: digest OID, SM2
 * flag, stored signature, signed attributes, embedded content and signer certificate. Verification
 * turns the stored signature back into the session's format. It then either checks the content
 * directly or, when signed attributes exist, matches their messageDigest against the content hash
 * and checks the signature over the attributes. So load or loadBase64 must run before any getter
 * or verify call.
 */
package cfca.sadk.algorithm.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;

import cfca.sadk.algorithm.util.HashEncoderUtil;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.cms.SignedData;
import cfca.sadk.org.bouncycastle.asn1.cms.SignerIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.SignerInfo;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.pkcs.AuthenticatedAttributesUtil;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.gmt.GMTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * A PKCS#7 SignedData with one signer and its certificate, built around a signature that a
 * session already made (GM/T 0010 content types for SM2, PKCS#7 ones for RSA), parsed from DER or
 * Base64, and verified through the session: attached, detached (bytes or stream) or by hash. SM2
 * signature values are stored as DER SEQUENCE { r, s }. Signed attributes of P7 data made
 * elsewhere are verified as CMS does: the signature covers them and their messageDigest the
 * content.
 */
public class PKCS7SignedData {

    /**
     * SM3 as the digest of a loaded signer is what marks its signature as SM2.
     */
    private static final ASN1ObjectIdentifier SM3 = GMObjectIdentifiers.sm3;
    private static final ASN1ObjectIdentifier SM2_SIGN = GMObjectIdentifiers.sm2sign;

    /**
     * Used only by the verify methods. When it is null, signerKey throws before any verification
     * takes place.
     */
    private final Session session;

    /**
     * Only load fills these fields; until then they are null or false.
     */
    private X509Cert signerCert;
    private ASN1ObjectIdentifier digestOid;
    private boolean sm2;
    private byte[] signature;
    private ASN1Set authenticatedAttributes;
    private byte[] sourceData;

    public PKCS7SignedData(Session session) {
        this.session = session;
    }

    /**
     * The DER ContentInfo; the content is embedded only when attach is true. The signature is the
     * session's output (raw r||s for SM2).
     */
    public byte[] packageSignedData(boolean attach, ASN1Set unauthenticatedAttributes, byte[] sourceData,
            byte[] signature, Mechanism mechanism, X509Cert[] certs) throws PKIException {
        try {
            // Only certs[0] is used, as the signer's certificate. With attach false the
            // encapsulated content is left absent, which gives a detached signature. A null or
            // empty certs array fails here and is wrapped as a PKIException.
            return build(attach ? new DEROctetString(sourceData) : null, unauthenticatedAttributes, signature,
                    mechanism, certs[0]).getEncoded(ASN1Encoding.DER);
        } catch (PKIException e) {
            // Rethrown unchanged so its message is not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new PKIException("packageSignedData failure: " + e.getMessage(), e);
        }
    }

    /** The ContentInfo of a SignedData whose content is the given octets (or none). */
    static ContentInfo build(ASN1OctetString content, ASN1Set unauthenticatedAttributes, byte[] signature,
            Mechanism mechanism, X509Cert cert) throws PKIException, IOException {
        // SM2 is checked first. Any other mechanism must be in Mechanism's signature table and not
        // ECDSA, which leaves the RSA names in that table. Everything else is rejected.
        boolean isSM2 = Mechanisms.isSM2WithSM3(mechanism);
        AlgorithmIdentifier digestAlgorithm;
        AlgorithmIdentifier encryptionAlgorithm;
        byte[] storedSignature = signature;
        if (isSM2) {
            digestAlgorithm = new AlgorithmIdentifier(SM3);
            encryptionAlgorithm = new AlgorithmIdentifier(SM2_SIGN);
            // The session returns an SM2 signature as raw r||s, but the SignerInfo stores DER
            // SEQUENCE { r, s }. sessionSignature undoes this conversion on verify.
            storedSignature = new ASN1SM2Signature(signature).getEncoded(ASN1Encoding.DER);
        } else if (Mechanism.isValid(mechanism) && !Mechanisms.isECDSA(mechanism)) {
            // For RSA the digest identifier is derived from the mechanism name by HashEncoderUtil.
            // The signature algorithm is plain rsaEncryption with NULL parameters.
            digestAlgorithm = HashEncoderUtil.digestAlgorithm(mechanism.getMechanismType());
            encryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        } else {
            throw new PKIException("packageSignedData failure: not supported mechanism " + mechanism);
        }
        // Signed attributes are always null here, so the signature passed in must cover the
        // content itself. The signer is named by the issuer and serial number of its certificate.
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(
                cert.getIssuerX500Name(), cert.getSerialNumber())), digestAlgorithm, (ASN1Set) null,
                encryptionAlgorithm, new DEROctetString(storedSignature), unauthenticatedAttributes);
        // SM2 uses the GM/T sm2Data and sm2SignedData types, RSA the PKCS#7 data and signedData
        // types. Null content leaves eContent absent.
        ContentInfo encapsulated = new ContentInfo(isSM2 ? GMTObjectIdentifiers.sm2Data : PKCSObjectIdentifiers.data,
                content);
        // Only the signer's certificate is embedded, and no CRLs. digestAlgorithms holds the
        // single digest that was used.
        SignedData signedData = new SignedData(new DERSet(digestAlgorithm), encapsulated,
                new DERSet(ASN1Sequence.getInstance(cert.getEncoded())), null, new DERSet(signerInfo));
        return new ContentInfo(isSM2 ? GMTObjectIdentifiers.sm2SignedData : PKCSObjectIdentifiers.signedData,
                signedData);
    }

    /** Accepts Base64 text or DER. */
    public void loadBase64(byte[] p7) throws PKIException {
        try {
            // Input that already is a DER SEQUENCE is used directly; anything else is
            // Base64-decoded first.
            byte[] der = ASN1Parser.isDERSequence(p7) ? p7 : Base64.decode(p7);
            load(SignedData.getInstance(ContentInfo.getInstance(der).getContent()));
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("loadBase64 failure: not a PKCS#7 SignedData", e);
        }
    }

    /** Reads the first signer, its certificate and the embedded content. */
    void load(SignedData signedData) throws Exception {
        // Only the first SignerInfo is read; any further signers are ignored.
        SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        this.digestOid = signerInfo.getDigestAlgorithm().getAlgorithm();
        this.sm2 = SM3.equals(digestOid);
        this.signature = signerInfo.getEncryptedDigest().getOctets();
        this.authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
        // When eContent is absent, sourceData stays null and verifyP7SignedDataAttach refuses to
        // run.
        ASN1OctetString content = (ASN1OctetString) signedData.getEncapContentInfo().getContent();
        this.sourceData = content == null ? null : content.getOctets();
        IssuerAndSerialNumber sid = IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId());
        ASN1Set certificates = signedData.getCertificates();
        for (int i = 0; certificates != null && i < certificates.size(); i++) {
            X509Cert cert = new X509Cert(certificates.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
            // The first certificate becomes the fallback signer, and any later one whose serial
            // number and issuer match the SignerIdentifier replaces it. For example, with
            // certificates [CA, signer] the CA is taken first and then replaced by the signer.
            if (signerCert == null || (cert.getSerialNumber().equals(sid.getSerialNumber().getValue())
                    && cert.getIssuerX500Name().equals(sid.getName()))) {
                this.signerCert = cert;
            }
        }
    }

    public X509Cert getSignerX509Cert() {
        return signerCert;
    }

    /** SM3, SHA1, SHA256 or MD5. */
    public String getDigestAlgorithm() {
        if (digestOid == null) {
            return null;
        }
        if (sm2) {
            return "SM3";
        }
        if (NISTObjectIdentifiers.id_sha256.equals(digestOid)) {
            return "SHA256";
        }
        // For a non-SM2 signer, any digest OID other than SHA-256 and SHA-1 is reported as "MD5".
        return OIWObjectIdentifiers.idSHA1.equals(digestOid) ? "SHA1" : "MD5";
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getSourceData() {
        return sourceData;
    }

    private Mechanism mechanism() {
        // Rebuilds the signature name from the digest, for example SHA256 gives
        // "sha256WithRSAEncryption". Mechanism's table matches it ignoring case.
        return new Mechanism(sm2 ? "sm3WithSM2Encryption" : getDigestAlgorithm().toLowerCase() + "WithRSAEncryption");
    }

    /** What the session verifies: raw r||s for SM2. */
    private byte[] sessionSignature() {
        // Inverse of the DER encoding in build: the stored SEQUENCE { r, s } becomes the 64-byte
        // r||s the session verifies.
        return sm2 ? new ASN1SM2Signature(signature).getRSRaw64Bytes() : signature;
    }

    private PublicKey signerKey() throws PKIException {
        if (session == null || signerCert == null) {
            throw new PKIException("verify failure: missing session or signer certificate");
        }
        return signerCert.getPublicKey();
    }

    public boolean verifyP7SignedDataAttach() throws PKIException {
        if (sourceData == null) {
            throw new PKIException("verifyP7SignedDataAttach failure: no content attached");
        }
        return verifyP7SignedData(sourceData);
    }

    public boolean verifyP7SignedData(byte[] sourceData) throws PKIException {
        return verifyP7SignedData(new ByteArrayInputStream(sourceData));
    }

    public boolean verifyP7SignedData(InputStream source) throws PKIException {
        PublicKey key = signerKey();
        if (authenticatedAttributes == null) {
            // Without signed attributes the signature covers the content, so the session hashes
            // and verifies the stream in one call.
            return session.verify(mechanism(), key, source, sessionSignature());
        }
        // With signed attributes, the content is hashed here with the signer's digest and must
        // equal the messageDigest attribute. Only then does the short-circuit && check the
        // signature over the attributes. A digest mismatch returns false instead of throwing.
        Digest digest = sm2 ? new SM3Digest() : HashEncoderUtil.newDigest(getDigestAlgorithm());
        HashEncoderUtil.update(source, digest);
        byte[] hash = HashEncoderUtil.doFinal(digest);
        return Arrays.areEqual(hash, AuthenticatedAttributesUtil.getMessageDigest(authenticatedAttributes))
                && verifyAuthenticatedAttributes(key);
    }

    private boolean verifyAuthenticatedAttributes(PublicKey key) throws PKIException {
        try {
            // The attributes are verified over their DER SET encoding, as CMS signs them, not over
            // the implicitly tagged form inside the SignerInfo.
            return session.verify(mechanism(), key, authenticatedAttributes.getEncoded(ASN1Encoding.DER), sessionSignature());
        } catch (IOException e) {
            throw new PKIException("verify failure: encode the signed attributes", e);
        }
    }

    /** The hash the signature was made over (for SM2, SM3 with Z). */
    public boolean verifyP7SignedDataByHash(byte[] hash) throws PKIException {
        // The hash goes straight to the session, so it must already be the final digest the
        // signature covers. Signed attributes are not consulted on this path.
        return session.verifyByHash(mechanism(), signerKey(), hash, sessionSignature());
    }
}
