/*
 * Wraps an existing RSA public key for card code. The constructor rejects null and precomputes
 * three things: a DER SEQUENCE of the modulus and public exponent, the modulus length in bytes,
 * and the key's X.509 encoding. Algorithm, format, modulus and exponent queries go straight to the
 * wrapped key, while getEncoded returns the stored X.509 bytes. Equality and hashing use only the
 * DER bytes and the byte length.
 */
package cfca.sadk.lib.crypto.card.cavium;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Formatter;

final class CaviumRSAPublicKey implements RSAPublicKey {

	private static final long serialVersionUID = 4067087213271390746L;

	static final Logger logger = LoggerFactory.getLogger(CaviumRSAPublicKey.class);
	
	// 公钥引用对象
	private final RSAPublicKey publicKeyRef;

	// X509编码的字节
	private final byte[] x509EncodedBytes;

	// jni调用中编码的字节
	final byte[] jniEncodedBytes;

	// modulus所占的字节
	final int moduleBytesLength;

	public CaviumRSAPublicKey(RSAPublicKey publicKeyRef) throws CardException {
		if (publicKeyRef == null) {throw new CardParameterException("missing publicKeyRef");}

		this.publicKeyRef = publicKeyRef;
		// The DER form holds only the modulus and exponent, so any RSAPublicKey implementation
		// with the same values gives the same bytes. An encoding failure surfaces as
		// CardParameterException.
		this.jniEncodedBytes = buildEncodedBytes(publicKeyRef);
		// Rounds the bit length up to whole bytes: a 2048-bit modulus gives (7 + 2048) / 8 = 256,
		// and a 1025-bit modulus gives 1032 / 8 = 129.
		this.moduleBytesLength = (7 + publicKeyRef.getModulus().bitLength()) / 8;

		try {
			// A failure in the wrapped key's own encoding is rethrown as CardParameterException,
			// so construction fails instead of leaving the field unset.
			this.x509EncodedBytes = publicKeyRef.getEncoded();
		} catch (Exception e) {
			throw new CardParameterException("invalid publicKeyRef with x509EncodedBytes", e);
		}
	}

	@Override
	public String getAlgorithm() {
		return this.publicKeyRef.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return this.publicKeyRef.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return this.x509EncodedBytes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the same two fields that equals compares, so equal keys get equal hashes. The
		// wrapped key and its X.509 bytes play no part.
		result = prime * result + Arrays.hashCode(jniEncodedBytes);
		result = prime * result + moduleBytesLength;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {return true;}
		if (obj == null) {return false;}
		if (getClass() != obj.getClass()) {return false;}

		CaviumRSAPublicKey other = (CaviumRSAPublicKey) obj;
		if (!Arrays.equals(this.jniEncodedBytes, other.jniEncodedBytes)) {return false;}
		if (this.moduleBytesLength != other.moduleBytesLength) {return false;}
		return true;
	}

	@Override
	public String toString() {
		Formatter builder = new Formatter();
		builder.format("CaviumRSAPublicKey ");

		try {
			// If reading the modulus or exponent throws, the error is logged and a failure line is
			// written in its place. The encoded bytes and length are still appended below.
			builder.format("\n%8s%20s=0x%s", "", "Modulus", this.publicKeyRef.getModulus().toString(16));
			builder.format("\n%8s%20s=0x%s", "", "PublicExponent", this.publicKeyRef.getPublicExponent().toString(16));
		} catch (Exception e) {
			logger.error("CaviumRSAPublicKey dump detail invalid", e);
			builder.format("\n%8s%20s=0x%s", "", "k", "failure");
		}

		builder.format("\n%4s%20s=0x%s", "", "jniEncodedBytes", Hex.toHexString(jniEncodedBytes));
		builder.format("\n%4s%20s=%s", "", "moduleBytesLength", moduleBytesLength);

		String output = builder.toString();
		builder.close();
		return output;
	}

	private final byte[] buildEncodedBytes(RSAPublicKey publicKeyRef) throws CardException {
		byte[] jniEncodedBytes = null;

		try {
			ASN1EncodableVector vector = new ASN1EncodableVector();
			// Builds SEQUENCE { modulus INTEGER, publicExponent INTEGER }, the PKCS #1
			// RSAPublicKey layout, and stores it as jniEncodedBytes.
			vector.add(new ASN1Integer(publicKeyRef.getModulus()));
			vector.add(new ASN1Integer(publicKeyRef.getPublicExponent()));
			jniEncodedBytes = new DERSequence(vector).getEncoded();
		} catch (IOException e) {
			throw new CardParameterException("buildEncodedBytes failure", e);
		}

		return jniEncodedBytes;
	}

	@Override
	public BigInteger getModulus() {
		return this.publicKeyRef.getModulus();
	}

	@Override
	public BigInteger getPublicExponent() {
		return this.publicKeyRef.getPublicExponent();
	}

}
