/*
 * Maps a mechanism or digest name to SHA-256, SHA-1 or MD5, hashes streams with the matching
 * BouncyCastle digests, and DER-encodes a finished hash as a DigestInfo for that name.
 * digestAlgorithm is the one place names are recognised: newDigest and derEncoder both go through
 * it, so a name it rejects fails everywhere with the same PKIException.
 */
package cfca.sadk.algorithm.util;

import java.io.IOException;
import java.io.InputStream;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.DigestInfo;
import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.MD5Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA256Digest;

/** Wraps a hash in the DER DigestInfo of the mechanism's digest, for RSA PKCS#1 signatures. */
public final class HashEncoderUtil {

    private HashEncoderUtil() {
    }

    /**
     * The digest of an RSA signature name ("sha256WithRSAEncryption") or a plain digest name
     * ("SHA-256"): SHA-256, SHA-1 or MD5.
     */
    public static AlgorithmIdentifier digestAlgorithm(String mechanismType) throws PKIException {
        // Upper-casing and dropping hyphens reduces "sha256WithRSAEncryption", "SHA-256" and
        // "sha256" to a leading "SHA256". A null name becomes empty and falls through to the
        // exception. Only the prefix counts, so "SHA-384" becomes "SHA384" and matches nothing.
        String name = mechanismType == null ? "" : mechanismType.toUpperCase().replace("-", "");
        if (name.startsWith("SHA256")) {
            // Each identifier carries an explicit DER NULL parameter.
            return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        } else if (name.startsWith("SHA1")) {
            return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
        } else if (name.startsWith("MD5")) {
            return new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE);
        }
        throw new PKIException("not supported digest mechanism: " + mechanismType);
    }

    /** A fresh digest for the mechanism (see digestAlgorithm). */
    public static Digest newDigest(String mechanismType) throws PKIException {
        ASN1ObjectIdentifier oid = digestAlgorithm(mechanismType).getAlgorithm();
        if (NISTObjectIdentifiers.id_sha256.equals(oid)) {
            return new SHA256Digest();
        }
        // digestAlgorithm returns only these three OIDs, so anything that is neither SHA-256 nor
        // SHA-1 here is MD5.
        return OIWObjectIdentifiers.idSHA1.equals(oid) ? new SHA1Digest() : new MD5Digest();
    }

    /** Feeds the whole stream to each digest. */
    public static void update(InputStream in, Digest... digests) throws PKIException {
        byte[] buffer = new byte[8192];
        try {
            // Reads until read returns -1. Each chunk goes to every digest, so one pass hashes the
            // stream several ways. The stream is left open.
            for (int read; (read = in.read(buffer)) >= 0;) {
                for (Digest digest : digests) {
                    digest.update(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            throw new PKIException("hash the stream failure: " + e.getMessage(), e);
        }
    }

    /** The digest's hash. */
    public static byte[] doFinal(Digest digest) {
        byte[] hash = new byte[digest.getDigestSize()];
        // BouncyCastle's doFinal also resets the digest, so the same object can start a new hash.
        digest.doFinal(hash, 0);
        return hash;
    }

    /**
     * The hash is embedded as given; its length is not checked against the digest.
     */
    public static byte[] derEncoder(String mechanismType, byte[] hash) throws Exception {
        return new DigestInfo(digestAlgorithm(mechanismType), hash).getEncoded(ASN1Encoding.DER);
    }

    public static byte[] derEncoder(Mechanism mechanism, byte[] hash) throws Exception {
        // A null mechanism passes a null name, which digestAlgorithm rejects.
        return derEncoder(mechanism == null ? null : mechanism.getMechanismType(), hash);
    }
}
