/*
 * Writes and reads the attached SignedData of PKCS7SignedData with its content coming from or
 * going to a file. Packaging asks PKCS7SignedData.build for the same structure with empty content
 * and encodes every part except the content. It then computes each enclosing definite length from
 * the file size and writes the headers, the piped file bytes and the trailing parts in order.
 * Verification streams the content out through a CMSSignedDataParser into a file and rebuilds a
 * content-less SignedData from the parser's certificates and signers. It loads that into the
 * wrapped PKCS7SignedData and verifies against the saved file.
 */
package cfca.sadk.algorithm.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.DERTaggedObject;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.SignedData;
import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.cms.CMSSignedDataParser;
import cfca.sadk.org.bouncycastle.cms.SignerInformation;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import cfca.sadk.org.bouncycastle.util.io.Streams;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * The attached SignedData of PKCS7SignedData kept in a file: written and read with the content
 * streamed, never held whole in memory.
 */
public class PKCS7SignedFile {

    /**
     * Holds all parsing and verification state; the getters report what the last
     * verifyP7SignedFile loaded.
     */
    private final PKCS7SignedData signedData;

    public PKCS7SignedFile(Session session) {
        this.signedData = new PKCS7SignedData(session);
    }

    /** Writes the DER SignedData with the source file as its content (definite lengths). */
    public void packageSignedFile(String sourceFilePath, String outSignedFilePath, byte[] signature,
            Mechanism mechanism, X509Cert[] certs) throws PKIException {
        File source = new File(sourceFilePath);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outSignedFilePath));
                InputStream in = new FileInputStream(source)) {
            // the same structure with empty content: every part but the content is small
            ContentInfo empty = PKCS7SignedData.build(new DEROctetString(new byte[0]), null, signature, mechanism, certs[0]);
            SignedData parts = SignedData.getInstance(empty.getContent());
            // head is version plus digestAlgorithms, which come before encapContentInfo. tail is
            // the certificates as [0] IMPLICIT plus the signerInfos, which come after it. No CRLs
            // are written.
            byte[] head = concat(parts.getVersion(), parts.getDigestAlgorithms());
            byte[] tail = concat(new DERTaggedObject(false, 0, parts.getCertificates()), parts.getSignerInfos());
            byte[] contentType = parts.getEncapContentInfo().getContentType().getEncoded(ASN1Encoding.DER);

            // Each length wraps the previous one from the inside out: OCTET STRING, explicit [0],
            // encapsulated ContentInfo SEQUENCE, SignedData SEQUENCE, then the outer ContentInfo
            // body. For a 300-byte file, octets = 4 + 300 = 304 and explicitContent = 4 + 304 =
            // 308.
            long contentLength = source.length();
            long octets = header(0x04, contentLength).length + contentLength;
            long explicitContent = header(0xA0, octets).length + octets;
            long encapsulated = contentType.length + explicitContent;
            long encapsulatedSeq = header(0x30, encapsulated).length + encapsulated;
            long body = head.length + encapsulatedSeq + tail.length;
            long signedDataSeq = header(0x30, body).length + body;
            byte[] outerType = empty.getContentType().getEncoded(ASN1Encoding.DER);
            long outer = outerType.length + header(0xA0, signedDataSeq).length + signedDataSeq;

            // The writes must follow exactly the nesting used for the lengths above, because each
            // header already commits to the size of everything inside it.
            out.write(header(0x30, outer));
            out.write(outerType);
            out.write(header(0xA0, signedDataSeq));
            out.write(header(0x30, body));
            out.write(head);
            out.write(header(0x30, encapsulated));
            out.write(contentType);
            out.write(header(0xA0, octets));
            out.write(header(0x04, contentLength));
            // The content is copied in pieces, never held whole. The file must keep the size read
            // from source.length() until this copy ends, or the written lengths no longer match.
            Streams.pipeAll(in, out);
            out.write(tail);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("packageSignedFile failure: " + e.getMessage(), e);
        }
    }

    /**
     * Concatenates the DER encodings of the given parts in order.
     */
    private static byte[] concat(cfca.sadk.org.bouncycastle.asn1.ASN1Encodable... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (cfca.sadk.org.bouncycastle.asn1.ASN1Encodable part : parts) {
            out.write(part.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        }
        return out.toByteArray();
    }

    /** A DER tag with its definite length. */
    private static byte[] header(int tag, long length) {
        // Lengths below 128 use the short form of one length byte. Longer ones use 0x80 plus the
        // byte count, then the length big-endian. For example, 300 needs 9 bits, so count = (9 +
        // 7) / 8 = 2 and the header is tag, 0x82, 0x01, 0x2C.
        if (length < 0x80) {
            return new byte[] {(byte) tag, (byte) length};
        }
        int count = (64 - Long.numberOfLeadingZeros(length) + 7) / 8;
        byte[] header = new byte[2 + count];
        header[0] = (byte) tag;
        header[1] = (byte) (0x80 | count);
        for (int i = 0; i < count; i++) {
            header[2 + i] = (byte) (length >>> (8 * (count - 1 - i)));
        }
        return header;
    }

    /**
     * Verifies the signed file and writes its content to outSourceFilePath (to a temporary file
     * that is removed again when that is null or blank).
     */
    public boolean verifyP7SignedFile(String signedFilePath, String outSourceFilePath) throws PKIException {
        // A null or blank path means the content is only needed for verification, so it goes to a
        // temporary file.
        boolean keep = outSourceFilePath != null && outSourceFilePath.trim().length() > 0;
        File content = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(signedFilePath))) {
            content = keep ? new File(outSourceFilePath) : File.createTempFile("p7content", ".tmp");
            CMSSignedDataParser parser = new CMSSignedDataParser(
                    new JcaDigestCalculatorProviderBuilder().setProvider(new BouncyCastleProvider()).build(), in);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(content))) {
                // The parser reads its input once, so the signed content has to be drained fully
                // before certificates and signer infos can be read.
                Streams.pipeAll(parser.getSignedContent().getContentStream(), out);
            }
            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (Object holder : parser.getCertificates().getMatches(null)) {
                certs.add(ASN1Sequence.getInstance(((X509CertificateHolder) holder).getEncoded()));
            }
            ASN1EncodableVector signers = new ASN1EncodableVector();
            for (SignerInformation signer : parser.getSignerInfos().getSigners()) {
                signers.add(signer.toASN1Structure());
            }
            // The rebuilt SignedData has no digest algorithms and no eContent. load therefore sets
            // sourceData to null, and the content is read back from the saved file instead.
            signedData.load(new SignedData(new DERSet(), new ContentInfo(parser.getSignedContentTypeOID() == null
                    ? null : new cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier(parser.getSignedContentTypeOID()), null),
                    new DERSet(certs), null, new DERSet(signers)));
            try (InputStream source = new BufferedInputStream(new FileInputStream(content))) {
                return signedData.verifyP7SignedData(source);
            }
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("verifyP7SignedFile failure: " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike, so a temporary file never outlives the call; a
            // caller-given path is kept.
            if (!keep && content != null) {
                content.delete();
            }
        }
    }

    public X509Cert getSignerX509Cert() {
        return signedData.getSignerX509Cert();
    }

    public String getDigestAlgorithm() {
        return signedData.getDigestAlgorithm();
    }

    public byte[] getSignature() {
        return signedData.getSignature();
    }
}
