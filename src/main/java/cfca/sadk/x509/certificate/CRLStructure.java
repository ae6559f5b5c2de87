/*
 * Locates and decodes the three top-level parts of a DER-encoded CRL (the tbsCertList, the outer
 * signature algorithm and the signature bit string), reading either from an in-memory byte array
 * or, when that array is null, from a RandomAccessFile. The constructor first measures each part's
 * tag and length in turn, each starting where the previous part ended, and only then decodes the
 * parts. Within the tbsCertList, only the header fields are parsed. The revoked-certificates
 * sequence is recorded as a position and length (certsTag) and is not decoded here. The getters
 * read the decoded fields and return null when a field is absent.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1GeneralizedTime;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1UTCTime;
import cfca.sadk.org.bouncycastle.asn1.cms.Time;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x500.X500NameStyle;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * ASN.1 structure of a CRL, read from a file or from its encoding
 */
final class CRLStructure {

	final CRLSignType crlSignType = new CRLSignType();

	/**
	 * Start position and full length of the tbsCertList element. getTBSEncoded copies exactly this
	 * span, and the constructor uses it to find the next part.
	 */
	final CRLTag contextTag;

	final CRLTag algorithmTag;

	final CRLTag signatureTag;

	final CRLCertTag context;

	final AlgorithmIdentifier signatureAlgorithm;

	final byte[] signatureValue;

	CRLStructure(RandomAccessFile randomFile, int position, long fileLength, 
			byte[] encoding) throws PKIException {

		// crlTBSCertList
		int index = position;
		// Tag 48 is the DER SEQUENCE tag (0x30). Each part's length is added to index, so the next
		// tag is read directly after the previous element ends.
		this.contextTag = this.lengthsFrom(randomFile, 48, 
				fileLength, index, "tbsCertList", encoding);
		// signatureAlgorithm
		index += this.contextTag.length;
		this.algorithmTag = this.lengthsFrom(randomFile, 48,
				fileLength, index, "signatureAlgorithm", encoding);
		// signatureValue
		index += this.algorithmTag.length;
		// Tag 3 is the DER BIT STRING tag, which holds the signature.
		this.signatureTag = this.lengthsFrom(randomFile, 3, 
				fileLength, index, "signatureValue", encoding);

		// context setup
		this.context = this.decodeCRLTBSCertList(randomFile, this.contextTag, 
				fileLength, encoding);

		// signatureAlgorithm setup
		this.signatureAlgorithm = this.decodeSignatureAlgorithm(randomFile,
				this.algorithmTag, encoding);

		// signatureValue setup
		this.signatureValue = this.decodeSignatureValue(randomFile,
				this.signatureTag, encoding);
	}

	/**
	 * Wraps the issuer in a new X500Name built with the given style, so that toString formats the
	 * name in that style's notation.
	 */
	final String getIssuer(X500NameStyle style) {
		String value = null;
		if (this.context != null && this.context.issuer != null) {
            X500Name x500IssuerName = this.context.issuer;
            X500Name cfca_issuer = new X500Name(style, x500IssuerName);
            value = cfca_issuer.toString();
		} else {
			value = null;
		}
		return value;
	}

	final Date getThisUpdate() {
		Date value = null;
		if (this.context != null && this.context.thisUpdate != null) {
			value = this.context.thisUpdate.getDate();
		} else {
			value = null;
		}
		return value;
	}

	final Date getNextUpdate() {
		Date value = null;
		if (this.context != null && this.context.nextUpdate != null) {
			value = this.context.nextUpdate.getDate();
		} else {
			value = null;
		}
		return value;
	}

	final byte[] getSignature() {
		// Returns a copy, so changes made by a caller do not reach the stored signature.
		return this.signatureValue == null ? null : this.signatureValue.clone();
	}

	final String getSignatureAlgName() {
		String value = null;
		if (this.signatureAlgorithm != null) {
			value = Mechanism.getSignatureAlgName(this.signatureAlgorithm);
		}
		return value;
	}

	final String getSignatureAlgOID() {
		String value = null;
		if (this.signatureAlgorithm != null) {
			value = this.signatureAlgorithm.getAlgorithm().getId();
		}
		return value;
	}

	/**
	 * The encoding must be the same complete CRL array the structure was built from, because
	 * contextTag.begin is an absolute index into it. A null or too-short array causes an
	 * exception, which is rethrown as PKIException; a Throwable keeps only its message.
	 */
	final byte[] getTBSEncoded(byte[] encoding) throws PKIException {
		byte[] tbsEncodedData = null;
		try {
			tbsEncodedData = new byte[this.contextTag.length];
			System.arraycopy(encoding, this.contextTag.begin, tbsEncodedData, 0,
					tbsEncodedData.length);
		} catch (Exception e) {
			throw new PKIException(PKIException.TBSCRL_BYTES,
					(PKIException.TBSCRL_BYTES_DES), e);
		} catch (Throwable e) {
			throw new PKIException(PKIException.TBSCRL_BYTES,
					(PKIException.TBSCRL_BYTES_DES + "-->" + e.getMessage()));
		}
		return tbsEncodedData;
	}

	final boolean isNoneCertTag() {
		// True when the tbsCertList had no SEQUENCE after the update times, meaning no
		// revoked-certificates list was recorded.
		return (this.context == null || this.context.certsTag == null);
	}

	final StringBuffer dump(StringBuffer builder) {

		builder.append("\n\t contextTag=");
		builder.append(this.contextTag);
		builder.append(this.context);

		builder.append("\n\t algorithmTag=");
		builder.append(this.algorithmTag);
		if (this.signatureAlgorithm != null) {
			builder.append("\n\t\t oid=");
			builder.append(this.signatureAlgorithm.getAlgorithm());
			builder.append("(");
			builder.append(Mechanism.getSignatureAlgName(this.signatureAlgorithm));
			builder.append(")");
		}

		builder.append("\n\t signatureTag=");
		builder.append(this.signatureTag);
		if (this.signatureValue != null) {
			builder.append("\n\t\t value=0x");
			builder.append(new String(Hex.encode(this.signatureValue)));
		}
		return builder;
	}

	final AlgorithmIdentifier decodeSignatureAlgorithm(
			RandomAccessFile randomFile, CRLTag algorithmTag,
			byte[] encoding) throws PKIException {

		try {
			byte[] signatureAlgorithmBytes = null;
			if (encoding != null) {
				// From memory, the whole element is taken from the array. From the file, 1024 is
				// passed as the read limit starting at the tag.
				signatureAlgorithmBytes = algorithmTag.valueFrom(encoding);
			} else {
				signatureAlgorithmBytes = algorithmTag.valueFrom(randomFile,
						algorithmTag.begin, 1024);
			}
			AlgorithmIdentifier signatureAlgorithm = AlgorithmIdentifier
					.getInstance(signatureAlgorithmBytes);
			return signatureAlgorithm;
		} catch (Exception e) {
			throw new PKIException("Failure when decodeAlgorithm", e);
		}
	}

	final byte[] decodeSignatureValue(RandomAccessFile randomFile,
			CRLTag signatureTag, byte[] encoding) throws PKIException {
		try {
			byte[] signatureValueBytes = null;
			if (encoding != null) {
				signatureValueBytes = signatureTag.valueFrom(encoding);
			} else {
				signatureValueBytes = signatureTag.valueFrom(randomFile, 
						signatureTag.begin, 1024);
			}
			// Parses the BIT STRING header again so that headLength points at the unused-bits byte
			// that follows it.
			CRLLengths lengths = CRLLengths.buildLengthsFrom(signatureValueBytes, 0,
					3);
			byte[] signatureValue = null;
			// skip the leading unused-bits byte of the bit string
			if (signatureValueBytes[lengths.headLength] == 0x00
					&& lengths.valueLength % 64 != 0) {
				// Example: a 256-byte signature gives valueLength 257 (one unused-bits byte plus
				// 256 bytes); 257 % 64 is 1, so the 256 bytes after the zero byte are copied. If
				// the unused-bits byte is nonzero, or valueLength is a multiple of 64, the method
				// returns null.
				signatureValue = new byte[lengths.valueLength - 1];
				System.arraycopy(signatureValueBytes, lengths.headLength + 1,
						signatureValue, 0, signatureValue.length);
			}
			return signatureValue;
		} catch (Exception e) {
			throw new PKIException("Failure when decodeSignatureValue", e);
		}
	}
	final CRLCertTag decodeCRLTBSCertList(RandomAccessFile randomFile, 
			CRLTag contextTag, long fileLength, byte[] encoding) throws PKIException {
		// For file input the tbsCertList is loaded into a new array that starts at index 0. For
		// array input it is parsed in place from contextTag.begin. In both cases offset and end
		// index into whichever array is being parsed.
		int textLength = contextTag.length;
		int offset = 0;
		// offsets below are relative to the tbsCertList when it is read from the file
		final int base = encoding == null ? contextTag.begin : 0;

		if (encoding == null) {
			// The loaded buffer holds at most 64 KiB of the tbsCertList, and every header field
			// below is read from it.
			encoding = this.contentPartFrom(randomFile, contextTag, fileLength);
			offset = 0;
		} else {
			offset = contextTag.begin;
		}
		// the optional fields below are looked for only inside the tbsCertList
		final int end = offset + textLength;

		CRLLengths asn1Lengths;
		try {
			asn1Lengths = CRLLengths.buildLengthsFrom(encoding, offset, 48);
		} catch (Exception e) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " when readTBSCertList-Head", e);
		}
		// The length read here must match the length measured earlier by lengthsFrom; a mismatch
		// means the two reads of the same header disagree.
		if (asn1Lengths.asn1Length != textLength) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " with invalid asn1Length --> " + asn1Lengths.asn1Length);
		}

		offset += asn1Lengths.headLength;
		// version, which is optional
		byte[] value = null;
		ASN1Integer version = null;
		try {
			// Version is an optional INTEGER (0x02). When it is missing, version stays null and
			// offset is left at the signature algorithm.
			if (encoding[offset] == 0x02) {
				value = valueFrom(encoding, offset);
				version = ASN1Integer.getInstance(value);
				offset += value.length;
			}
		} catch (Exception e) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " when readVersion", e);

		}
		// signature algorithm
		AlgorithmIdentifier signature;
		try {
			// Each valueFrom call returns the complete element including its header, so adding its
			// length moves offset to the next field.
			value = valueFrom(encoding, offset);
			signature = AlgorithmIdentifier.getInstance(value);
			offset += value.length;
		} catch (Exception e) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " when readSignatureAlgorithm", e);
		}

		// issuer
		X500Name issuer;
		try {
			value = valueFrom(encoding, offset);
			issuer = X500Name.getInstance(value);
			offset += value.length;
		} catch (Exception e) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " when readIssuerDN", e);
		}

		// this update time
		Time thisUpdate = null;
		// thisUpdate is required: only GeneralizedTime (0x18) or UTCTime (0x17) is accepted, and
		// any other tag byte is reported in the exception.
		if (encoding[offset] != 0x18 && encoding[offset] != 0x17) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " when readThisUpdate with invalid thisUpdate --> "
					+ encoding[offset]);
		}

		try {
			value = valueFrom(encoding, offset);
			if (encoding[offset] == 0x18) {
				thisUpdate = cfca.sadk.org.bouncycastle.asn1.cms.Time
						.getInstance(ASN1GeneralizedTime.getInstance(value));
			} else {
				thisUpdate = cfca.sadk.org.bouncycastle.asn1.cms.Time
						.getInstance(ASN1UTCTime.getInstance(value));

			}
			offset += value.length;
		} catch (Exception e) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " when readThisUpdate", e);
		}

 		Time nextUpdate = null;
 		try {
 			// next update time
 			if (offset < end && (encoding[offset] == 0x18 || encoding[offset] == 0x17)) {
 				value = valueFrom(encoding, offset);
 				if (encoding[offset] == 0x18) {
 					nextUpdate = cfca.sadk.org.bouncycastle.asn1.cms.Time
 							.getInstance(ASN1GeneralizedTime.getInstance(value));
 				} else {
 					nextUpdate = cfca.sadk.org.bouncycastle.asn1.cms.Time
 							.getInstance(ASN1UTCTime.getInstance(value));
 				}
 				offset += value.length;
 			}
  		} catch (Exception e) {
 			throw new PKIException("Failure on decodeCRLTBSCertList "
 					+ " when readNextUpdate", e);
 		}
		CRLTag certsTag = null;
		try {
			// revocated certificates
			if (offset < end && encoding[offset] == 0x30) {
				CRLLengths lengths = CRLLengths
						.buildLengthsFrom(encoding, offset, 0);
				// certsTag is recorded as an absolute position: offset is already absolute for an
				// in-memory encoding, and relative to the tbsCertList start (base) for a file.
				certsTag = new CRLTag(base + offset,
						lengths.asn1Length, "CRLCertsTag");
				// offset is advanced past the list, although nothing further in the tbsCertList is
				// parsed.
				offset += lengths.asn1Length;
			}
		} catch (Exception e) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " when readRevokedCertificates", e);
		}
		return new CRLCertTag(version, signature, issuer, thisUpdate,
				nextUpdate, certsTag);
	}

	final byte[] contentPartFrom(RandomAccessFile randomFile,
			CRLTag contextTag, long fileLength) throws PKIException {
		int textLength = contextTag.length;
		try {
			randomFile.seek(contextTag.begin);
			// The buffer size is capped at 64 KiB. For example, a 200,000-byte tbsCertList yields
			// a 65,536-byte buffer holding its first 65,536 bytes.
			byte[] encoding = new byte[textLength < (64 * 1024) ? textLength
					: (64 * 1024)];

			int remain = encoding.length;
			int offset = 0;
			int length = 0;
			// Reads repeatedly because a single read may return fewer bytes than requested. The
			// loop stops when the buffer is full or the file has no more data; a partly filled
			// buffer is still returned.
			while ((length = randomFile.read(encoding, offset, encoding.length
					- offset)) > 0) {
				offset += length;
				remain -= length;
				if (offset == encoding.length) {
					break;
				} else if (remain <= 0) {
					break;
				}
			}
			return encoding;
		} catch (Exception e) {
			throw new PKIException("Failure on decodeCRLTBSCertList "
					+ " readFile", e);
		}
	}

	final byte[] valueFrom(RandomAccessFile randomFile, int position,
			int expectLength, byte[] encodings) throws PKIException {
		byte[] value = null;
		try {
			if (encodings == null) {
				// In the file case, up to min(expectLength, 64 KiB) bytes are read from position.
				// In the array case, the complete element at position is copied, with its size
				// taken from its own header.
				value = new byte[expectLength > (64 * 1024) ? (64 * 1024)
						: expectLength];
				randomFile.seek(position);
				int remain = value.length;
				int length = 0;
				while ((length = randomFile.read(value, length, value.length
						- length)) > 0) {
					remain -= length;
					if (remain > 0) {
						continue;
					} else {
						break;
					}
				}
			} else {
				CRLLengths lengths = CRLLengths.buildLengthsFrom(encodings,
						position, 0);

				value = new byte[lengths.asn1Length];
				System.arraycopy(encodings, position, value, 0, value.length);
			}
		} catch (Exception e) {
			throw new PKIException("asn1CRLTag - read block failure[position="
					+ position + ",expectLength" + expectLength + "]", e);
		} catch (Throwable e) {
			throw new PKIException("asn1CRLTag - read block failure[position="
					+ position + "]: " + e.getMessage());
		}
		return value;
	}

	final byte[] valueFrom(byte[] encodings, int position) throws PKIException {
		byte[] value = null;
		try {
			// Tag argument 0 is used here for fields of several different types. The copy spans
			// the element's full asn1Length, so a header that claims more bytes than the array
			// holds fails in arraycopy and is rethrown as PKIException.
			CRLLengths lengths = CRLLengths.buildLengthsFrom(encodings, position, 0);
			value = new byte[lengths.asn1Length];
			System.arraycopy(encodings, position, value, 0, value.length);
		} catch (Exception e) {
			throw new PKIException("asn1CRLTag - read block failure[position="
					+ position + "]", e);
		} catch (Throwable e) {
			throw new PKIException("asn1CRLTag - read block failure[position="
					+ position + "]: " + e.getMessage());
		}
		return value;
	}
	
	final CRLTag lengthsFrom(RandomAccessFile randomFile, int asn1Tag, 
			long fileLength, 
			int position, String name, byte[] derCRL) throws PKIException {

		CRLLengths lens;
		long maxLength = 0;
		try {
			// With no in-memory CRL, the method reads only the first 20 bytes at position and
			// parses the tag and length from that small buffer. The position recorded in the tag
			// stays the absolute file position.
			if (derCRL == null) {
				// Read asn1 tag from file
				maxLength = fileLength;
				byte[] header = new byte[20];
				randomFile.seek(position); 
				int remain = header.length;
				int length = 0;
				while ((length = randomFile.read(header,length,header.length-length)) > 0) {
					remain -= length;
					if (remain <= 0) {
						break;
					}
				}
			
				lens = CRLLengths.buildLengthsFrom(header, 0, asn1Tag);
			} else {
				maxLength = derCRL.length;
				lens = CRLLengths.buildLengthsFrom(derCRL, position, asn1Tag);
			}
		} catch (IOException e) {
			throw new PKIException("asn1Tag - read" + name + "Lengths failure", e);
		} catch (Exception e) {
			throw new PKIException("asn1Tag - read" + name + "Lengths failure", e);
		}
		// The resulting tag is checked by checkLengths against the size of its source (the file
		// length or the array length) before it is returned.
		CRLTag lengths = new CRLTag(position, lens.asn1Length, name);
		lengths.checkLengths(maxLength);
		return lengths;
	}
}
