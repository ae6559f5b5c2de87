/*
 * Reads and writes the SM2 key file laid out in the class comment. load splits the file into
 * encryptionAlgorithm, encryptedContent and publicCerts. decrypt then checks the cipher, derives
 * the SM4 key from the password with sm4Key and decrypts the PKCS#8 key. When a certificate is
 * present it matches the key against the first one before caching it in privateKey. CombineSM2Data
 * is the static reverse path with a fresh IV; load must come before decrypt, and getPrivateKey()
 * without arguments stays null until a decrypt succeeds.
 */
package cfca.sadk.asn1.pkcs;

import java.security.PrivateKey;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.util.SymmetricHelper;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.gmt.GMTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * The .sm2 key file, DER (or its Base64 text):
 *
 * <pre>
 * SM2File ::= SEQUENCE {
 *   version             INTEGER (1),
 *   encryptedPrivateKey SEQUENCE {
 *     contentType          OBJECT IDENTIFIER (sm2Data),
 *     encryptionAlgorithm  AlgorithmIdentifier (SM4-CBC, parameters: the IV as OCTET STRING),
 *     encryptedContent     OCTET STRING },  -- the PKCS#8 SM2PrivateKey, SM4-CBC/PKCS7
 *   certificates        SEQUENCE OF Certificate }  -- [0] signing, [1] encryption; may be empty
 * </pre>
 *
 * The SM4 key is the first 16 bytes of SM3(password).
 */
public class PKCS12_SM2 {

    /**
     * The only encryption algorithm decrypt accepts, and the one CombineSM2Data writes.
     */
    private static final ASN1ObjectIdentifier SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

    private AlgorithmIdentifier encryptionAlgorithm;
    /**
     * SM4-CBC ciphertext of the PKCS#8 key, kept unparsed until decrypt.
     */
    private byte[] encryptedContent;
    /**
     * Certificates in file order; an empty array when the file lists none.
     */
    private X509Cert[] publicCerts;
    private SM2PrivateKey privateKey;

    public PKCS12_SM2() {
    }

    /** The raw bytes of an .sm2 file (DER or Base64 text). */
    public PKCS12_SM2(byte[] sm2FileData) throws PKIException {
        load(sm2FileData);
    }

    public void load(byte[] data) throws PKIException {
        try {
            // Same DER-or-Base64 choice as PKCS12.load; element 0, the version, is never read.
            ASN1Sequence file = ASN1Sequence.getInstance(ASN1Parser.isDERSequence(data) ? data : Base64.decode(data));
            ASN1Sequence encrypted = ASN1Sequence.getInstance(file.getObjectAt(1));
            // Only the content type is checked while loading; the cipher is checked later by
            // decrypt, so a file with another algorithm loads but cannot be opened.
            if (!GMTObjectIdentifiers.sm2Data.equals(encrypted.getObjectAt(0))) {
                throw new IllegalArgumentException("unknown content type " + encrypted.getObjectAt(0));
            }
            this.encryptionAlgorithm = AlgorithmIdentifier.getInstance(encrypted.getObjectAt(1));
            this.encryptedContent = ASN1OctetString.getInstance(encrypted.getObjectAt(2)).getOctets();
            // The certificate SEQUENCE must be present even when empty; a missing third element
            // throws and is wrapped below.
            ASN1Sequence certs = ASN1Sequence.getInstance(file.getObjectAt(2));
            this.publicCerts = new X509Cert[certs.size()];
            for (int i = 0; i < publicCerts.length; i++) {
                // Each certificate is re-encoded as DER before X509Cert parses it.
                publicCerts[i] = new X509Cert(certs.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
        } catch (Exception e) {
            // Every parse failure, the unknown content type included, ends in this one message.
            throw new PKIException("PKCS12_SM2 Failure: not an SM2 key file", e);
        }
    }

    private static Mechanism sm4(byte[] iv) {
        // PKCS7 padding adds 1 to 16 bytes, so a 32-byte plaintext becomes 48 bytes of ciphertext.
        return new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(iv));
    }

    private static byte[] sm4Key(String password) {
        SM3Digest digest = new SM3Digest();
        // getBytes() uses the platform default charset, so a password with non-ASCII characters
        // must encode to the same bytes where the file is written and where it is read.
        byte[] bytes = password.getBytes();
        digest.update(bytes, 0, bytes.length);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        // SM3 yields 32 bytes; bytes 0 to 15 form the 128-bit SM4 key and the rest are dropped.
        return Arrays.copyOf(hash, 16);
    }

    /** Opens the private key; a wrong password gives a PKIException. */
    public SM2PrivateKey decrypt(String password) throws PKIException {
        if (!SM4_CBC.equals(encryptionAlgorithm.getAlgorithm())) {
            throw new PKIException("PKCS12_SM2 Failure: unknown encryption " + encryptionAlgorithm.getAlgorithm());
        }
        // The algorithm parameters carry the IV, 16 bytes in files made by CombineSM2Data.
        byte[] iv = ASN1OctetString.getInstance(encryptionAlgorithm.getParameters()).getOctets();
        SM2PrivateKey key;
        try {
            // A wrong key usually shows up as bad padding or an unparsable PKCS#8 structure; both
            // become the same PKIException.
            key = new SM2PrivateKey(SymmetricHelper.dataDecrypt(false, sm4(iv), sm4Key(password), encryptedContent));
        } catch (Exception e) {
            throw new PKIException("PKCS12_SM2 Failure: wrong password or damaged file", e);
        }
        // Only the first certificate is compared. With no certificates the key is accepted
        // unchecked, and a mismatch leaves privateKey unchanged.
        if (publicCerts.length > 0 && !key.getSM2PublicKey().equals(publicCerts[0].getPublicKey())) {
            throw new PKIException("PKCS12_SM2 Failure: the private key does not match the certificate");
        }
        this.privateKey = key;
        return key;
    }

    /**
     * Same as decrypt, including the update of the cached key.
     */
    public SM2PrivateKey getPrivateKey(String password) throws PKIException {
        return decrypt(password);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Cert[] getPublicCert() {
        return publicCerts;
    }

    /** The binary .sm2 file for the SM2 key and its certificate (null for none). */
    public static byte[] CombineSM2Data(X509Cert cert, PrivateKey key, String password) throws PKIException {
        try {
            // A new random IV on each call, so two files made from the same key and password
            // differ.
            byte[] iv = SecureRandoms.getInstance().genBytes(16);
            byte[] encrypted = SymmetricHelper.dataEncrypt(false, sm4(iv), sm4Key(password),
                    new SM2PrivateKey(key.getEncoded()).getEncoded());
            ASN1EncodableVector certs = new ASN1EncodableVector();
            if (cert != null) {
                // With no certificate the SEQUENCE stays empty, which load accepts and decrypt
                // treats as nothing to match.
                certs.add(ASN1Sequence.getInstance(cert.getEncoded()));
            }
            ASN1EncodableVector file = new ASN1EncodableVector();
            file.add(new ASN1Integer(1));
            // The instance initializer adds the three fields in the order load reads them: content
            // type, algorithm with IV, then ciphertext.
            file.add(new DERSequence(new ASN1EncodableVector() {
                {
                    add(GMTObjectIdentifiers.sm2Data);
                    add(new AlgorithmIdentifier(SM4_CBC, new DEROctetString(iv)));
                    add(new DEROctetString(encrypted));
                }
            }));
            file.add(new DERSequence(certs));
            return new DERSequence(file).getEncoded(ASN1Encoding.DER);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("PKCS12_SM2 Failure: combine the SM2 key file", e);
        }
    }
}
