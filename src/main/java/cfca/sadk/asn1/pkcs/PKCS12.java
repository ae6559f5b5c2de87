/*
 * Turns PFX bytes into a private key and an X509Cert chain through the platform's PKCS12 KeyStore,
 * and builds new PFX bytes from one key and one certificate. load (or the byte constructor) must
 * run first so pfxData is set. decrypt then reads the store with the password and fills privateKey
 * and certs; the getters return these, and both stay null until a decrypt succeeds.
 * generatePfxData is static and shares no state with any instance.
 */
package cfca.sadk.asn1.pkcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

/** A password-protected PKCS#12 PFX (RFC 7292) holding one private key and its certificates. */
public class PKCS12 {

    /**
     * DER bytes kept by load; decrypt parses them afresh on each call.
     */
    private byte[] pfxData;
    /**
     * Set together with certs, and only by a successful decrypt.
     */
    private PrivateKey privateKey;
    private X509Cert[] certs;

    public PKCS12() {
    }

    /** The raw bytes of a .pfx file (DER or Base64 text). */
    public PKCS12(byte[] pfxFileData) throws PKIException {
        load(pfxFileData);
    }

    public void load(byte[] data) throws PKIException {
        try {
            // Input that already parses as a DER SEQUENCE is kept unchanged; anything else is
            // taken as Base64 text, and a decoding failure becomes a PKIException.
            this.pfxData = ASN1Parser.isDERSequence(data) ? data : Base64.decode(data);
        } catch (Exception e) {
            throw new PKIException("PKCS12 Failure: neither DER nor Base64", e);
        }
    }

    /** Opens the PFX with the password: the first key entry and its certificate chain. */
    public PrivateKey decrypt(char[] password) throws PKIException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading checks the file against the password, so a wrong password fails here and is
            // reported by the catch below.
            store.load(new ByteArrayInputStream(pfxData), password);
            // Aliases are walked in the order the KeyStore gives them, and the first one holding a
            // private key wins; later keys are ignored.
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                // The store password also unlocks each entry; certificate-only entries yield null
                // and fail the instanceof test.
                Key key = store.getKey(alias, password);
                if (key instanceof PrivateKey) {
                    Certificate[] chain = store.getCertificateChain(alias);
                    // A key entry with no chain gives an empty array, not null.
                    X509Cert[] found = new X509Cert[chain == null ? 0 : chain.length];
                    for (int i = 0; i < found.length; i++) {
                        found[i] = new X509Cert(chain[i].getEncoded());
                    }
                    // Both fields are assigned only after every certificate has converted, so a
                    // conversion failure leaves the previous values in place.
                    this.privateKey = (PrivateKey) key;
                    this.certs = found;
                    return privateKey;
                }
            }
        } catch (Exception e) {
            throw new PKIException("PKCS12 Failure: decrypt the PFX (wrong password or damaged file)", e);
        }
        // Reached when the store opened but no alias held a private key, an empty store included.
        throw new PKIException("PKCS12 Failure: no private key in the PFX");
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Cert[] getCerts() {
        return certs;
    }

    /** A binary PFX holding the key and its certificate, protected by the password. */
    public static byte[] generatePfxData(X509Cert cert, PrivateKey key, String password) throws PKIException {
        try {
            // The X509Cert is re-parsed from its DER bytes because KeyStore entries need a
            // java.security.cert.Certificate.
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            KeyStore store = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty store; setKeyEntry fails on a store that was never
            // loaded.
            store.load(null, null);
            // A single entry under alias 1 with a one-certificate chain; the same password
            // protects the entry and, below, the whole file.
            store.setKeyEntry("1", key, password.toCharArray(), new Certificate[] {certificate});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, password.toCharArray());
            return out.toByteArray();
        } catch (Exception e) {
            throw new PKIException("PKCS12 Failure: generate the PFX", e);
        }
    }
}
