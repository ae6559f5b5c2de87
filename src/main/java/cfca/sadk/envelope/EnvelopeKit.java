/*
 * Creates a random key and, for CBC modes, an IV for a named symmetric algorithm. It returns them
 * in KeyParameters together with the Mechanism used for encryption and the AlgorithmIdentifier
 * that describes the cipher in the envelope.
 */
package cfca.sadk.envelope;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.system.SecureRandoms;

import java.security.SecureRandom;

public final class EnvelopeKit {

    
	public static final KeyParameters generateSecretKey(String symmetricAlgorithm) throws PKIException{
		

	    if (symmetricAlgorithm == null) {
	      throw new PKIException("required symmetricAlgorithm");
	    }
	    // The name must first be an exact, case-sensitive key in MECH_OID; the family tests below
	    // are case-insensitive.
	    ASN1ObjectIdentifier tOID = PKCS7EnvelopedData.MECH_OID.get(symmetricAlgorithm);
	    if (tOID == null) {
	      throw new PKIException("invalid [PKCS7Enveloped]symmetricAlgorithm: " + symmetricAlgorithm);
	    }
	    String contentEncryptionAlg = symmetricAlgorithm.toUpperCase();
	    int ivLength = 0;
	    int keyLength = 0;
	    // Checked in order: RC4 uses a 16-byte key and no IV, SM4 a 16-byte key, DESEDE a 24-byte
	    // key; SM4 and DESEDE get a 16- or 8-byte IV only when the name contains CBC.
	    if (contentEncryptionAlg.indexOf("RC4") != -1) {
	      ivLength = 0;
	      keyLength = 16;
	    } else if (contentEncryptionAlg.indexOf("SM4") != -1) {
	      ivLength = contentEncryptionAlg.indexOf("CBC") == -1 ? 0 : 16;
	      keyLength = 16;
	    } else if (contentEncryptionAlg.indexOf("DESEDE") != -1) {
	      ivLength = contentEncryptionAlg.indexOf("CBC") == -1 ? 0 : 8;
	      keyLength = 24;
	    } else {
	      throw new PKIException("invalid symmetricAlgorithm: " + symmetricAlgorithm);
	    }
	    // One random draw is split, so SM4 CBC draws 32 bytes, with bytes 0–15 as the key and
	    // 16–31 as the IV.
	    byte[] buffer = new byte[ivLength + keyLength];
	    SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
	    random.nextBytes(buffer);
	    byte[] key = new byte[keyLength];
	    System.arraycopy(buffer, 0, key, 0, key.length);
	    byte[] iv = new byte[ivLength];
	    Mechanism mechanism;
	    AlgorithmIdentifier algorithmIdentifier;
	    // With an IV the parameters are its octet string; without one they are NULL and iv stays a
	    // zero-length array, not null.
	    if (ivLength > 0) {
	      System.arraycopy(buffer, key.length, iv, 0, iv.length);
	      mechanism = new Mechanism(symmetricAlgorithm, new CBCParam(iv));
	      algorithmIdentifier = new AlgorithmIdentifier(tOID, new DEROctetString(iv));
	    } else {
	      mechanism = new Mechanism(symmetricAlgorithm);
	      algorithmIdentifier = new AlgorithmIdentifier(tOID, DERNull.INSTANCE);
	    }
	    return new KeyParameters(mechanism, algorithmIdentifier, key, iv);
	  }
	
	/**
	 * Holds the key and IV arrays as given, without copies.
	 */
	public static final class KeyParameters
	{
	    public final Mechanism mechanism;
	    public final AlgorithmIdentifier algorithmId;
	    public final byte[] key;
	    public final byte[] iv;

	    KeyParameters(Mechanism mechanism, AlgorithmIdentifier algorithmIdentifier, byte[] key, byte[] iv)
	    {
	      this.mechanism = mechanism;
	      this.algorithmId = algorithmIdentifier;
	      this.key = key;
	      this.iv = iv;
	    }
	}
}
