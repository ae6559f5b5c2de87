/*
 * Opens a JKS key store once with a password, then reads private keys and certificates by alias
 * and converts the certificates to X509Cert. The password is kept as a char array and reused for
 * every getKey call, so each key entry must use the store password.
 */
package cfca.sadk.entity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

/** A Java KeyStore (JKS) read with its password; keys are protected by the same password. */
public class JKSEntity {

    private final KeyStore keyStore;
    private final char[] password;

    public JKSEntity(String jksFilePath, String password) throws PKIException {
        // open turns a missing or unreadable file into a PKIException before the store is loaded.
        this(open(jksFilePath), password);
    }

    public JKSEntity(InputStream jksStream, String password) throws PKIException {
        this.password = password.toCharArray();
        try {
            this.keyStore = KeyStore.getInstance("JKS");
            // The password checks the store's integrity, so a wrong one fails here.
            keyStore.load(jksStream, this.password);
        } catch (Exception e) {
            throw new PKIException("JKSEntity Failure: load the key store", e);
        }
    }

    private static InputStream open(String path) throws PKIException {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            throw new PKIException("JKSEntity Failure: open " + path, e);
        }
    }

    public PrivateKey getPrivateKey(String alias) throws PKIException {
        try {
            // A missing alias or a certificate-only entry gives null; an entry holding some other
            // kind of key fails the cast and is wrapped below.
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
            if (key == null) {
                throw new PKIException("JKSEntity Failure: no private key under alias " + alias);
            }
            return key;
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("JKSEntity Failure: read the private key " + alias, e);
        }
    }

    public X509Cert getCert(String alias) throws PKIException {
        try {
            // For a key entry this is the first certificate of its chain.
            Certificate cert = keyStore.getCertificate(alias);
            if (cert == null) {
                throw new PKIException("JKSEntity Failure: no certificate under alias " + alias);
            }
            return new X509Cert(cert.getEncoded());
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("JKSEntity Failure: read the certificate " + alias, e);
        }
    }
}
