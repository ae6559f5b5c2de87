/*
 * Issues self-signed test certificates from freshly generated SM2 and RSA key pairs and prints
 * each to standard error, and also offers print helpers that send messages to standard output or
 * standard error. main creates each key pair through the software session and passes it to
 * buildX509CertGenerator. That method fills a generator with fixed names, validity and serial,
 * picks the signature algorithm from the key type, optionally adds key-identifier extensions, then
 * signs and parses the result. The extensions are computed by the nested SHA-1 calculator, whose
 * buffer is shared by every identifier it produces.
 */
package cfca.sadk.test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.cert.X509ExtensionUtils;
import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;
import cfca.sadk.org.bouncycastle.operator.DigestCalculator;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

public final class TestExt {

	private TestExt() {}

	public static void main(String[] args) throws Exception {
		// The same session both generates the keys and signs each certificate.
		Session session = BCSoftLib.INSTANCE();
		KeyPair keypair = session.generateKeyPair(new Mechanism("SM2"), 256);
		PrivateKey privateKey = keypair.getPrivate();
		X509Cert recvCert = buildX509CertGenerator(privateKey, keypair.getPublic(), session);
		System.err.println(recvCert);
		// ------------------RSA------------------------
		keypair = session.generateKeyPair(new Mechanism("RSA"), 2048);
		privateKey = keypair.getPrivate();
		recvCert = buildX509CertGenerator(privateKey, keypair.getPublic(), session);
		System.err.println(recvCert);
	}

	/**
	 * Overload that always adds the authority and subject key-identifier extensions.
	 */
	public static final X509Cert buildX509CertGenerator(PrivateKey signKey, PublicKey publicKey, Session session)
			throws Exception {
		return buildX509CertGenerator(signKey, publicKey, session, true);
	}

	public static final X509Cert buildX509CertGenerator(PrivateKey signKey, PublicKey publicKey, Session session,
			boolean addKeyIdentifier) throws Exception {
		// Issuer and subject are the same string, so each certificate names itself as its issuer.
		String DN1 = "CN = QA,O = CFCA, C = CN";
		String DN2 = "CN = QA,O = CFCA, C = CN";
		// The patterns are parsed in the JVM's default time zone, so the exact validity instants
		// depend on where the code runs.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date notBefore = formatter.parse("2010/12/18 12:34:56");
		Date notAfter = formatter.parse("2030/12/31 12:34:56");
		X509CertGenerator gen = new X509CertGenerator();
		gen.setIssuer(DN1);
		gen.setNotBefore(notBefore);
		gen.setNotAfter(notAfter);
		gen.setPublicKey(publicKey);
		// The serial is fixed at 1, so every certificate built here shares it.
		gen.setSerialNumber(new BigInteger("1"));
		// RSA keys get SHA-256 with RSA; every other key type, not just SM2, is given SM3 with
		// SM2.
		if (publicKey instanceof RSAPublicKey) {
			gen.setSignatureAlg("sha256WithRSAEncryption");
		} else {
			gen.setSignatureAlg("sm3WithSM2Encryption");
		}
		gen.setSubject(DN2);
		SubjectKeyIdentifier subjectKeyIdentifier = null;
		if (addKeyIdentifier) {
			X509ExtensionUtils extFact = new X509ExtensionUtils(new SHA1DigestCalculator());
			// The authority key identifier is derived from the subject's own public key, which
			// identifies the signer only when signKey pairs with publicKey, as it does in main;
			// both extensions are marked non-critical.
			gen.addExtension(new Extension(Extension.authorityKeyIdentifier, false, extFact
					.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded())).getEncoded()));
			gen.addExtension(new Extension(Extension.subjectKeyIdentifier, false,
					extFact.createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()))
							.getEncoded()));
			// A third identifier is computed for the later check; the calculator's reset keeps
			// this digest from covering the bytes of the two earlier calls.
			subjectKeyIdentifier = extFact
					.createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
		}
		byte[] certBytes = gen.generateX509Cert(signKey, session);
		X509Cert cert = new X509Cert(certBytes);
		// A mismatch with the identifier read back from the parsed certificate is only printed,
		// and the certificate is still returned; no check runs when addKeyIdentifier is false.
		if (subjectKeyIdentifier != null && !subjectKeyIdentifier.equals(cert.getSubjectKeyIdentifier())) {
			TestExt.err("subjectKeyIdentifier: failure");
		}
		return cert;
	}

	/**
	 * X509ExtensionUtils writes the encoded key into getOutputStream and then calls getDigest, so
	 * one instance can serve several identifier requests in turn.
	 */
	private static class SHA1DigestCalculator implements DigestCalculator {

		private ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
		}

		public OutputStream getOutputStream() {
			return bOut;
		}

		/**
		 * Resetting the buffer after copying it means the next identifier hashes only its own key
		 * bytes; without it the second and third digests would cover every key written so far.
		 */
		public byte[] getDigest() {
			byte[] bytes = bOut.toByteArray();
			bOut.reset();
			Digest sha1 = new SHA1Digest();
			sha1.update(bytes, 0, bytes.length);
			byte[] digest = new byte[sha1.getDigestSize()];
			sha1.doFinal(digest, 0);
			return digest;
		}
	}

	/**
	 * Each println and err overload passes its argument to the stream's println, so objects print
	 * through their toString.
	 */
	public static final void println(Formatter message) {
		System.out.println(message);
	}

	public static void println(String message) {
		System.out.println(message);
	}

	public static void println() {
		System.out.println();
	}

	public static void println(long message) {
		System.out.println(message);
	}

	public static final void err(StringBuilder message) {
		System.err.println(message);
	}

	public static final void err(Formatter message) {
		System.err.println(message);
	}

	public static void err(String message) {
		System.err.println(message);
	}

	public static void err() {
		System.err.println();
	}

	public static void err(long message) {
		System.err.println(message);
	}

	public static void err(List<String> message) {
		System.err.println(message);
	}

	public static void err(boolean message) {
		System.err.println(message);
	}

	public static void err(Key message) {
		System.err.println(message);
	}
}
