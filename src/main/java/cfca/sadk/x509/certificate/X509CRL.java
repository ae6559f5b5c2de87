/*
 * Keeps a whole DER CRL in memory. The constructor gives the bytes to CRLStructure, which finds
 * where the revoked list lies, and isRevoke streams just that slice through isListed, which reads
 * one entry at a time. verify instead decodes the full CRL with BouncyCastle. X509CRLFile also
 * calls isListed, on a file stream.
 */
package cfca.sadk.x509.certificate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.cert.X509CRLHolder;

/** A DER X.509 v2 CRL in memory, read through CRLStructure. */
public class X509CRL {

    private final byte[] encoding;
    private final CRLStructure structure;

    public X509CRL(byte[] crl) throws PKIException {
        this.encoding = crl;
        try {
            // The outer tag must be 48 (SEQUENCE), and the outer header length is where
            // tbsCertList starts: a CRL that begins 30 82 01 F4 gives 4.
            this.structure = new CRLStructure(null, CRLLengths.buildLengthsFrom(crl, 0, 48).headLength, crl.length, crl);
        } catch (RuntimeException e) {
            // A wrong tag or an index past the end of a short array arrives here as a runtime
            // exception.
            throw new PKIException("X509CRL Failure: not a CRL encoding", e);
        }
    }

    /** Whether the CRL names the issuer and its signature verifies with the issuer's key. */
    public boolean verify(X500Name issuer, PublicKey issuerKey) throws PKIException {
        try {
            X509CRLHolder holder = new X509CRLHolder(encoding);
            // The issuer is compared first, so a CRL from another issuer returns false with no
            // signature work.
            return holder.getIssuer().equals(issuer) && holder.isSignatureValid(X509Cert.verifierProvider(issuerKey));
        } catch (Exception e) {
            throw new PKIException("X509CRL Failure: verify the CRL signature", e);
        }
    }

    public boolean isRevoke(BigInteger serialNumber) throws PKIException {
        if (structure.isNoneCertTag()) {
            return false;
        }
        CRLTag certs = structure.context.certsTag;
        // The stream begins at the list's SEQUENCE tag and is limited to the list's whole length.
        return isListed(new ByteArrayInputStream(encoding, certs.begin, certs.length), serialNumber);
    }

    /**
     * Scans revokedCertificates, SEQUENCE OF SEQUENCE { userCertificate INTEGER, revocationDate
     * Time, crlEntryExtensions OPTIONAL }, entry by entry, for the serial number.
     */
    static boolean isListed(InputStream revokedCertificates, BigInteger serialNumber) throws PKIException {
        try {
            DataInputStream in = new DataInputStream(revokedCertificates);
            // The value length of the outer SEQUENCE is the byte count of all the entries
            // together.
            long remaining = readHeader(in, 0x30)[1];
            while (remaining > 0) {
                long[] entry = readHeader(in, 0x30);
                // Each entry is read whole; its content starts with the userCertificate INTEGER.
                byte[] content = new byte[(int) entry[1]];
                in.readFully(content);
                CRLLengths serial = CRLLengths.buildLengthsFrom(content, 0, 0x02);
                byte[] value = new byte[serial.valueLength];
                System.arraycopy(content, serial.headLength, value, 0, value.length);
                // BigInteger reads the bytes as two's complement, so 00 FF is 255 while FF alone
                // is -1; a match needs the same sign as the given serial.
                if (new BigInteger(value).equals(serialNumber)) {
                    return true;
                }
                // Both header and value are subtracted: an entry 30 0E ... removes 16 bytes. The
                // loop ends at zero, or at a negative count if the lengths disagree.
                remaining -= entry[0] + entry[1];
            }
            return false;
        } catch (IOException | RuntimeException e) {
            throw new PKIException("X509CRL Failure: read the revoked certificates", e);
        }
    }

    /** Reads a tag and its length octets: {header length, value length}. */
    private static long[] readHeader(DataInputStream in, int expectedTag) throws IOException {
        // Six bytes hold the tag, the first length octet and up to four more length octets.
        byte[] header = new byte[6];
        header[0] = in.readByte();
        header[1] = in.readByte();
        // The short form has no extra octets. A lone 0x80 gives 0 here, and buildLengthsFrom then
        // rejects it.
        int count = (header[1] & 0x80) == 0 ? 0 : header[1] & 0x7f;
        if (count > 4) {
            throw new IOException("unsupported length octets " + count);
        }
        in.readFully(header, 2, count);
        // buildLengthsFrom checks the tag and decodes the length: 30 81 C8 gives {3, 200}.
        CRLLengths lengths = CRLLengths.buildLengthsFrom(header, 0, expectedTag);
        return new long[] {lengths.headLength, lengths.valueLength};
    }
}
