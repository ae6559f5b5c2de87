/*
 * Maps each supported symmetric transformation name to the content-encryption OID that enveloped
 * data carries: SM4 and DESede in CBC and ECB mode with PKCS7 padding, AES in both modes under its
 * 128-bit OIDs, and RC4. The map is filled once when the class loads and cannot be changed
 * afterwards.
 */
package cfca.sadk.algorithm.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** The content-encryption algorithms of PKCS#7 / GM/T enveloped data. */
public final class PKCS7EnvelopedData {

    /** Symmetric mechanism name to its content-encryption OID. */
    public static final Map<String, ASN1ObjectIdentifier> MECH_OID;

    static {
        Map<String, ASN1ObjectIdentifier> map = new HashMap<String, ASN1ObjectIdentifier>();
        map.put("SM4/CBC/PKCS7Padding", GMObjectIdentifiers.sms4_cbc);
        map.put("SM4/ECB/PKCS7Padding", GMObjectIdentifiers.sms4_ecb);
        map.put("DESede/CBC/PKCS7Padding", PKCSObjectIdentifiers.des_EDE3_CBC);
        map.put("DESede/ECB/PKCS7Padding", OIWObjectIdentifiers.desEDE);
        map.put("AES/CBC/PKCS7Padding", NISTObjectIdentifiers.id_aes128_CBC);
        map.put("AES/ECB/PKCS7Padding", NISTObjectIdentifiers.id_aes128_ECB);
        map.put("RC4", PKCSObjectIdentifiers.rc4);
        // Wrapping makes any put by a caller throw UnsupportedOperationException. Lookups use the
        // exact name, so case and spelling must match, and an unknown name gives null.
        MECH_OID = Collections.unmodifiableMap(map);
    }

    private PKCS7EnvelopedData() {
    }
}
