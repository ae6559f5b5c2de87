/*
 * Checks X.509 certificates against a process-wide store of trusted issuer public keys. It
 * verifies signatures and validity dates, and checks revocation against a local CRL file or
 * against a CRL fetched from an LDAP directory. The updateTrustCertsMap overloads load the trusted
 * certificates: they filter each one by algorithm and put its public key twice into one shared
 * static map, under the subject name and under the hex subject key identifier. findTrustPublicKey
 * reads that map for both validateCertSign and verifyCertByLDAP, first by the hex authority key
 * identifier and then by issuer name, so trust certificates must be loaded before either is
 * called. All members are static, so every caller in the JVM shares the map.
 */
package cfca.sadk.x509.certificate;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.x509.CRLDistPoint;
import cfca.sadk.org.bouncycastle.asn1.x509.DistributionPoint;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.system.SADKDebugger;

import java.security.PublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Final with only static members, so it is used without instances and its trust map is global.
 */
public final class X509CertVerifier {
    static final Logger logger = LoggerFactory.getLogger(X509CertVerifier.class);

    /**
     * Maps either a subject name string or a hex key identifier to a public key, so the two key
     * spaces share one map and its size counts both entries of each certificate. ConcurrentHashMap
     * lets loading and verification run on different threads, and it rejects null keys and values
     * with NullPointerException, which the update methods catch and log.
     */
    private static Map<String, PublicKey> validTrustCerts = new ConcurrentHashMap<String, PublicKey>();

    /**
     * 信任证书映射允许的最大条目
     */
    private static final int maxTrustCerts = 20000;

    /**
     * 设置用于签名验证的信任证书
     *
     * @param trustCertPath 信任证书路径
     * @throws PKIException 验证信任证书数据失败时抛出异常
     */
    public static void updateTrustCertsMap(String trustCertPath) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMap[trustCertPath]>>>>>>Running: trustCert="
                    + validTrustCerts.size() + ", trustCerPath=" + trustCertPath);
        }
        X509Cert trustCert = null;
        try {
            trustCert = new X509Cert(trustCertPath);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("updateTrustCertsMap[trustCertPath]<<<<<<Failure: trustCertPath="
                        + trustCertPath);
            }
            // Any parsing failure is replaced by a PKIException that carries only the path,
            // without the original cause attached.
            throw new PKIException("updateTrustCertsMap Failure with invalid content trustCertPath=" + trustCertPath);
        }
        // The finally logs the map size whether registration succeeds or throws on the size limit.
        try {
            updateTrustCertsMap(trustCert);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("updateTrustCertsMap[trustCertPath]<<<<<<Finished: trustCert="
                        + validTrustCerts.size());
            }
        }
    }

    /**
     * 设置用于签名验证的信任证书
     *
     * @param trustCerts 信任证书
     * @throws PKIException 验证信任证书数据失败时抛出异常
     */
    public static void updateTrustCertsMap(X509Cert[] trustCerts) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMap[X509Certs]>>>>>>Running: trustCert="
                    + validTrustCerts.size());
        }
        // A null array is a no-op. Certificates are registered in order, and a size-limit
        // exception stops the loop, leaving the earlier ones in the map.
        if (trustCerts != null) {
            for (int i = 0; i < trustCerts.length; i++) {
                updateTrustCertsMap(trustCerts[i]);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMap[X509Certs]<<<<<<Finished: trustCert="
                    + validTrustCerts.size());
        }
    }

    /**
     * 设置用于签名验证的信任证书
     *
     * @param trustCert 信任证书
     * @throws PKIException 验证信任证书数据失败时抛出异常
     */
    public static void updateTrustCertsMap(X509Cert trustCert) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("updateTrustCertsMap[X509Cert]>>>>>>Running: trustCert="
                    + validTrustCerts.size());
            buffer.append(SADKDebugger.dump(trustCert));
        }
        // Certificates that fail the algorithm check are skipped with no exception, so this method
        // does not tell the caller whether anything was added.
        if (isValidAlgorithm(trustCert)) {
            // Both entries are written so a lookup succeeds whether the checked certificate
            // carries an authority key identifier or only an issuer name. Either put can fail on
            // its own and is only logged.
            updateTrustCertsMapBySubjectName(trustCert);
            updateTrustCertsMapByKeyIdentifier(trustCert);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMap[X509Cert]<<<<<<Finished: trustCerts="
                    + validTrustCerts.size());
        }
    }

    /**
     * 清理信任证书
     */
    public static void clearTrustCertsMap() {
        if (logger.isDebugEnabled()) {
            logger.debug("clearTrustCertsMap>>>>>>Running: trustCerts="
                    + validTrustCerts.size());
        }
        // Removes every key, so later verifications find no issuer key until trust certificates
        // are loaded again.
        validTrustCerts.clear();
        if (logger.isDebugEnabled()) {
            logger.debug("clearTrustCertsMap<<<<<<Finished: trustCerts="
                    + validTrustCerts.size());
        }
    }

    /**
     * 证书签名验证
     *
     * @param cert 待验证的证书
     * @return 如果签名有效返回true, 否则返回false
     * @throws PKIException 验证证书签名失败时抛出异常
     */
    public static boolean validateCertSign(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateCertSign>>>>>>Running: cert=" + cert);
        }

        try {
            // check parameter
            if (cert == null) {
                // Thrown inside the try, so it goes through the PKIException branch below and is
                // logged before being rethrown.
                throw new PKIException("validateCertSign Failure: null not allowed for parameter@cert");
            }
            // 查找公钥
            PublicKey pubKey = findTrustPublicKey(cert);
            // A missing issuer key is an exception rather than false, so a false result means only
            // that the signature did not verify.
            if (pubKey == null) {
                throw new PKIException("validateCertSign Failure: can not get the user issuer's cert");
            }
            //校验签名
            boolean verifyResult = cert.verify(pubKey);
            if (logger.isDebugEnabled()) {
                logger.debug("validateCertSign<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("validateCertSign<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("validateCertSign<<<<<<Failure", e);
            }
            throw new PKIException("validateCertSign Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 证书有效期校验
     *
     * @param cert 待验证的证书
     * @return 如果当前时间在证书有效期内返回true, 否则返回false
     */
    public static boolean verifyCertDate(X509Cert cert) {
        if (logger.isDebugEnabled()) {
            logger.debug("verifyCertDate>>>>>>Running: cert=" + cert);
        }
        boolean okay = true;
        // check parameter
        if (cert == null) {
            // Unlike the other checks, a null certificate here raises an unchecked
            // SecurityException.
            throw new SecurityException(
                    "verifyCertDate Failure: null not allowed for parameter@cert");
        }

        Date current = new Date();
        // Both bounds are inclusive: a current time equal to notBefore or notAfter is neither
        // before nor after it, so okay stays true. The clock is read once, when the method is
        // called.
        if (current.before(cert.getNotBefore())
                || current.after(cert.getNotAfter())) {
            okay = false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("verifyCertDate<<<<<<Finished: okay=" + okay);
        }
        return okay;
    }

    /**
     * 离线吊销证书列表(Certificate Revocation Lists)校验
     *
     * @param cert    待校验的证书
     * @param crlPath 吊销证书列表文件路径
     * @return 如果证书未被吊销返回true,否则返回false
     * @throws PKIException 校验证书失败时抛错
     */

    public static boolean verifyCertByCRLOutLine(X509Cert cert, String crlPath) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("verifyCertByCRLOutLine>>>>>>Running: crlPath="
                    + crlPath + ",cert=" + cert);
        }
        boolean isValid = false;

        // 参数校验
        if (cert == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("verifyCertByCRLOutLine<<<<<<Finished: Required parameter cert");
            }
            // Thrown before any file is read; crlPath itself is passed to X509CRLFile unchecked.
            throw new PKIException(
                    "verifyCertByCRLOutLine Failure: Required parameter cert");
        }

        try {

            // A new X509CRLFile is built from crlPath on every call, and only the certificate's
            // serial number is looked up in it.
            X509CRLFile crlFile = new X509CRLFile(crlPath, false);
            if (crlFile.isRevoke(cert.getSerialNumber())) {
                isValid = false;
            } else {
                isValid = true;
            }

        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("verifyCertByCRLOutLine<<<<<<Failure: decodedX509CRLFile ",
                        e);
            }

            // Any failure, including a missing or unparseable file, becomes a PKIException that
            // keeps the cause.
            throw new PKIException(
                    "verifyCertByCRLOutLine Failure when decoded X509CRLFile: "
                            + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("verifyCertByCRLOutLine<<<<<<Finished: isValid="
                    + isValid);
        }
        return isValid;
    }

    /**
     * 获取证书CRL目录名
     *
     * @param cert 用户证书
     * @return CRL目录名
     * @throws PKIException 证书中没有LDAP形式的CRL发布点或读取失败时抛错
     */
    public static String getCRLPointName(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("getCRLPointName>>>>>>Running: cert=" + cert);
        }
        String crl = null;

        try {
            CRLDistPoint crlDistExt = cert.getCRLDistributionPoints();
            // A certificate without the extension, or with no distribution points, fails with the
            // first 850904 error.
            if (crlDistExt == null || crlDistExt.getDistributionPoints() == null) {
                throw new PKIException("850904", "用户证书中没有CRL颁发点信息");
            }
            int crlDistCount = crlDistExt.getDistributionPoints().length;
            for (int i = 0; i < crlDistCount; i++) {
                DistributionPoint crlName = crlDistExt.getDistributionPoints()[i];
                String crlPointName = crlName.getDistributionPoint().toString();
                if (crlPointName.indexOf("ldap://") != -1) {
                    crl = crlPointName;
                }
            }

            // No LDAP point yields the second 850904 error, so the method never returns null.
            if (crl == null) {
                throw new PKIException("850904", "用户证书中没有CRL的目录信息");
            }
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("getCRLPointName<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("getCRLPointName<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new PKIException("getCRLPointName Failure: " + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("getCRLPointName<<<<<<Finished: crl=" + crl);
        }
        return crl;
    }

    /**
     * 验证用户证书是否被吊销
     *
     * @param cert 用户证书
     * @return 如果证书未被吊销返回true,否则返回false
     * @throws PKIException 连接服务器获取CRL或CRL验证失败抛错(CRL须由信任证书中的颁发者签发)
     */
    public static boolean verifyCertByLDAP(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("verifyCertByLDAP>>>>>>Running: cert=" + cert);
        }
        try {

            //获取证书CRL发布点
            String crlPointName = getCRLPointName(cert);
            if (crlPointName == null) {
                throw new PKIException("850904", "用户证书中没有CRL颁发点信息");
            }
            //获取ldap
            int ldapIndex = crlPointName.indexOf("ldap://");
            crlPointName = crlPointName.substring(ldapIndex + 7,
                    crlPointName.length());
            //获取ip, 没有端口号时使用默认端口389
            ldapIndex = crlPointName.indexOf(":");
            // A colon that appears only after the first slash, as inside a DN value, counts as no
            // port, so ':389' is inserted before that slash.
            if (ldapIndex == -1 || ldapIndex > crlPointName.indexOf("/")) {
                crlPointName = crlPointName.replaceFirst("/", ":389/");
                ldapIndex = crlPointName.indexOf(":");
            }
            String ip = crlPointName.substring(0, ldapIndex);
            //获取端口号
            crlPointName = crlPointName.substring(ldapIndex + 1,
                    crlPointName.length());
            ldapIndex = crlPointName.indexOf("/");
            String port = crlPointName.substring(0, ldapIndex);
            //获取dn
            crlPointName = crlPointName.substring(ldapIndex + 1,
                    crlPointName.length());
            ldapIndex = crlPointName.indexOf("?");
            // dn stops at the first '?', and cn runs from the first '=' to the first ','. Text
            // lacking '?' or ',' makes substring throw, and the outer catch wraps that into a
            // PKIException.
            String dn = crlPointName.substring(0, ldapIndex);
            //获取cn
            String cn = crlPointName.substring(crlPointName.indexOf("=") + 1,
                    crlPointName.indexOf(","));

            //获取CRL信息
            X509CRL x509Crl = null;
            try {
                // Any download failure, including connection and parse errors, is reported as
                // 850905 with the cause attached.
                x509Crl = downloadCRL(ip, port, dn, cn);
            } catch (Throwable ex) {
                throw new PKIException("850905", "从目录服务器下载CRL失败", ex);
            }

            //校验CRL
            if (x509Crl == null) {
                throw new PKIException("850905", "从目录服务器下载CRL失败");
            }
            PublicKey issuerKey = findTrustPublicKey(cert);
            // The CRL must verify, given the certificate's issuer name, against the same trusted
            // key used for certificate signatures. If it does not, or no key is found, the check
            // throws instead of returning false.
            if (issuerKey == null || !x509Crl.verify(cert.getIssuerX500Name(), issuerKey)) {
                throw new PKIException("850905", "目录服务器的CRL不是证书颁发者签发的");
            }

            // true means the serial number is absent from the verified CRL.
            boolean passed = !x509Crl.isRevoke(cert.getSerialNumber());
            if (logger.isDebugEnabled()) {
                logger.debug("verifyCertByLDAP<<<<<<Finished: passed=" + passed);
            }
            return passed;
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("verifyCertByLDAP<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("verifyCertByLDAP<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new PKIException("verifyCertByLDAP Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 获取CRL证书吊销列表文件
     *
     * @param ip   LDAP服务器IP地址
     * @param port LDAP服务器端口号
     * @param dn   LDAP所在目录
     * @param cn   过滤条件
     * @return X509CRL
     * @throws Exception
     */
    private static X509CRL downloadCRL(String ip, String port, String dn, String cn) throws Exception {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("downloadCRL::>>>>>>Running");
            buffer.append("\n ip: " + ip);
            buffer.append("\n port: " + port);
            buffer.append("\n dn: " + dn);
            buffer.append("\n cn: " + cn);
            logger.debug(buffer.toString());
        }

        X509CRL crl = null;
        // The URL carries only the host and port; dn is applied as the search base below.
        String ldapUrl = "ldap://" + ip + ":" + port;
        if (logger.isDebugEnabled()) {
            logger.debug("downloadCRL::::::::ldapUrl="
                    + ldapUrl);
        }

        try {
            DirContext ctx = null;
            Hashtable env = new Hashtable();

            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldapUrl);
            // Marks certificateRevocationList as a binary attribute so the JNDI LDAP provider
            // returns its value as byte[], which the cast below relies on.
            env.put("java.naming.ldap.attributes.binary",
                    "certificateRevocationList");
            try {
                ctx = new InitialDirContext(env);
            } catch (NamingException e) {
                throw new Exception("downloadCRL Failure when InitialDirContext: "
                        + e.getMessage(), e);
            }

            SearchControls tConstraints = new SearchControls();
            // Subtree scope searches the dn entry and everything beneath it.
            tConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration tResults = null;
            // cn is escaped so characters such as '*' or ')' in the point name are matched
            // literally rather than changing the filter.
            String filter = "(&(objectclass=cRLDistributionPoint)(cn=" + escapeFilterValue(cn)
                    + "))";
            String[] attrs = {"certificateRevocationList;binary"};
            X509CRL crl1 = null;
            try {
                tResults = ctx.search(dn, filter, attrs, tConstraints);
                if (tResults != null) {
                    if (tResults.hasMore()) {
                        // Each result overwrites crl1, so with several matching entries the last
                        // one returned by the server is used. An empty result leaves null, which
                        // verifyCertByLDAP turns into an 850905 error.
                        while (tResults.hasMore()) {
                            SearchResult tSearchRel = (SearchResult) tResults.next();
                            Attributes allAttrs = tSearchRel.getAttributes();
                            Attribute attCRL = allAttrs
                                    .get("certificateRevocationList;binary");
                            // Only the first value of the attribute is read. An entry lacking the
                            // attribute makes attCRL null, and the resulting exception is wrapped
                            // below.
                            byte[] bCRL = (byte[]) attCRL.get(0);
                            crl1 = new X509CRL(bCRL);
                            bCRL = null;
                            attCRL = null;
                        }
                    } else {
                        crl1 = null;
                    }
                }
                ctx.close();
                crl = crl1;
            } catch (Throwable e) {
                // Search, cast and CRL parsing failures are all rethrown as a plain Exception that
                // keeps the cause.
                throw new Exception("downloadCRL Failure when download: " + e.getMessage(), e);
            }
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("downloadCRL::::::::ldapUrl="
                        + ldapUrl);
            }
        }
        return crl;
    }

    /**
     * 转义LDAP过滤条件值中的特殊字符
     */
    private static String escapeFilterValue(String value) {
        // Each of the five filter-special characters becomes a backslash and its two-digit hex
        // code, and other characters are copied as they are. For example 'a*(b)' becomes
        // 'a\2a\28b\29'. A null value throws NullPointerException.
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Accepts the certificate when its signature algorithm OID equals the first constant or its
     * public key algorithm OID equals the second. A null certificate, or an exception while
     * reading the OIDs, yields false, so updateTrustCertsMap skips the certificate.
     */
    private static boolean isValidAlgorithm(X509Cert trustCert) {
        if (logger.isDebugEnabled()) {
            logger.debug("isValidAlgorithm::>>>>>>Running: trustCert="
                    + SADKDebugger.dump(trustCert));
        }
        String signAlgorithmId = "1.2.156.10197.1.501";
        String keyTypeAlgorithmId = "1.2.840.113549.1.1.1";
        boolean isValid = false;
        if (trustCert != null) {
            try {
                isValid = signAlgorithmId.equals(trustCert
                        .getSignatureAlgorithmOID())
                        || keyTypeAlgorithmId.equals(trustCert
                        .getPublicKeyAlgorithmOID());
            } catch (Exception e) {
                isValid = false;
                if (logger.isErrorEnabled()) {
                    logger.error("isValidAlgorithm::<<<<<<Failure: "
                            + SADKDebugger.dump(trustCert), e);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("isValidAlgorithm::<<<<<<Finished: isValid="
                    + isValid);
        }
        return isValid;
    }

    private static void updateTrustCertsMapBySubjectName(X509Cert trustCert) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMapBySubjectName::>>>>>>Running: trustCerts="
                    + validTrustCerts.size());
        }
        if (trustCert != null) {
            // The limit check sits before the put and outside the try, so this exception reaches
            // the caller, while errors reading the certificate do not.
            if (validTrustCerts.size() > maxTrustCerts) {
                if (logger.isErrorEnabled()) {
                    logger.error("updateTrustCertsMapBySubjectName::<<<<<<Failure: validTrustCerts exceed maxTrustCerts="
                            + maxTrustCerts);
                }
                throw new PKIException("updateTrustCertsMap Failure with validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
            }

            try {
                // Keyed by the subject string so findTrustPublicKey can match it against a
                // certificate's getIssuer(); a later certificate with the same subject replaces
                // the earlier key. Failures are logged and swallowed, so registration goes on to
                // the key identifier entry.
                validTrustCerts.put(trustCert.getSubject(),
                        trustCert.getPublicKey());
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("updateTrustCertsMapBySubjectName::<<<<<<Failure: "
                            + SADKDebugger.dump(trustCert), e);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMapBySubjectName::<<<<<<Finished: trustCert="
                    + validTrustCerts.size());
        }
    }

    private static void updateTrustCertsMapByKeyIdentifier(X509Cert trustCert) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMapByKeyIdentifier::>>>>>>Running: trustCerts="
                    + validTrustCerts.size());
        }
        if (trustCert != null) {
            if (validTrustCerts.size() > maxTrustCerts) {
                if (logger.isErrorEnabled()) {
                    logger.error("updateTrustCertsMapByKeyIdentifier::<<<<<<Failure: validTrustCerts exceed maxTrustCerts="
                            + maxTrustCerts);
                }
                throw new PKIException("updateTrustCertsMap Failure with validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
            }
            try {
                SubjectKeyIdentifier subjectKey = trustCert
                        .getSubjectKeyIdentifier();
                // Certificates without a subject key identifier get only the subject name entry.
                if (subjectKey != null) {
                    // Hex-encoding the identifier bytes gives the same string form that
                    // findTrustPublicKey builds from an authority key identifier, so equal bytes
                    // produce equal keys.
                    String id = Hex.toHexString(subjectKey.getKeyIdentifier());
                    validTrustCerts.put(id, trustCert.getPublicKey());
                }
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("updateTrustCertsMapByKeyIdentifier::<<<<<<Failure: "
                            + SADKDebugger.dump(trustCert), e);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMapByKeyIdentifier::<<<<<<Finished: trustCert="
                    + validTrustCerts.size());
        }
    }

    private static PublicKey findTrustPublicKey(X509Cert cert) {
        if (logger.isDebugEnabled()) {
            logger.debug("findTrustPublicKey::>>>>>>Running: cert="
                    + SADKDebugger.dump(cert));
        }
        PublicKey pubKey = null;
        try {
            // The authority key identifier is tried first. A certificate without one, or an error
            // while reading it, falls back to the issuer name.
            if (cert.getAuthorityKeyIdentifier() != null) {
                String id = Hex.toHexString(cert.getAuthorityKeyIdentifier()
                        .getKeyIdentifier());
                pubKey = validTrustCerts.get(id);
            }
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("findTrustPublicKey::<<<<<<Failure find AuthorityKeyIdentifier: "
                        + SADKDebugger.dump(cert), e);
            }
        }

        if (pubKey == null) {
            // Runs only when the identifier lookup found nothing. It sits outside the try, so a
            // null cert throws NullPointerException to the caller.
            pubKey = validTrustCerts.get(cert.getIssuer());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("findTrustPublicKey::<<<<<<Finished: PublicKey="
                    + SADKDebugger.dump(pubKey));
        }
        return pubKey;
    }
}
