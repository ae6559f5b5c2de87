/*
 * Reads only the first bytes of a CRL file to find where tbsCertList starts, and lets CRLStructure
 * locate the revoked list through the open file. On each isRevoke call, the file is reopened,
 * positioned at that list and streamed through X509CRL.isListed with a 64 KiB buffer. Between
 * calls, only the path and the offsets found are kept.
 */
package cfca.sadk.x509.certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.Channels;

import cfca.sadk.algorithm.common.PKIException;

/** A CRL file, read through CRLStructure and scanned from disk without loading it whole. */
public class X509CRLFile {

    private final String crlPath;
    private final CRLStructure structure;

    /** The flag is kept for callers; the revoked list is always scanned from the file. */
    public X509CRLFile(String crlPath, boolean flag) throws PKIException {
        this.crlPath = crlPath;
        try (RandomAccessFile file = new RandomAccessFile(crlPath, "r")) {
            // Twenty bytes cover the tag plus the longest header buildLengthsFrom accepts; a
            // shorter file reads what it has, and a file of under two bytes fails in
            // buildLengthsFrom.
            byte[] header = new byte[(int) Math.min(20, file.length())];
            file.readFully(header);
            this.structure = new CRLStructure(file, CRLLengths.buildLengthsFrom(header, 0, 48).headLength,
                    file.length(), null);
        } catch (IOException | RuntimeException e) {
            throw new PKIException("X509CRLFile Failure: read " + crlPath, e);
        }
    }

    public boolean isRevoke(BigInteger serialNumber) throws PKIException {
        if (structure.isNoneCertTag()) {
            return false;
        }
        CRLTag certs = structure.context.certsTag;
        // Each call opens a new handle, so no file position is shared between calls.
        try (RandomAccessFile file = new RandomAccessFile(crlPath, "r")) {
            file.seek(certs.begin);
            // The channel stream starts at the position the seek set, and isListed stops after the
            // list's own length, so reading never goes past the list.
            InputStream in = new BufferedInputStream(Channels.newInputStream(file.getChannel()), 64 * 1024);
            return X509CRL.isListed(in, serialNumber);
        } catch (IOException e) {
            throw new PKIException("X509CRLFile Failure: read " + crlPath, e);
        }
    }
}
