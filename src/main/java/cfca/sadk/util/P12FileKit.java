/*
 * Builds password-protected PKCS#12 key containers for SM2 and RSA keys, and reads them back.
 * There are three operations for each key type. One generates a key pair and packs it with a
 * self-signed certificate. One opens an existing container to produce a PKCS#10 certificate
 * request. One pairs the container's private key with a certificate supplied separately. Every
 * route that produces container bytes goes through SM2CombineP12Data or RSACombineP12Data, and the
 * file writers call these too. All session-bound work shares one lazily opened Session. Every
 * public method logs entry and exit at debug level, logs failures at error level, and surfaces
 * every failure as PKIException.
 */
package cfca.sadk.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.pkcs.PKCS10;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * P12文件工具
 */
public final class P12FileKit 
{
	/** 日志记录工具 */
    static final Logger logger = LoggerFactory.getLogger(P12FileKit.class);
    
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private P12FileKit(){}
    
    /**
     * SM2密钥对证书导出
     * @param   int             bitLength			密钥长度（固定使用 256）
     * @param   String          password      		加密口令
     * @return  String          Base64密钥+自签名证书的P12文件编码
     * @exception  PKIException PKI异常
     */
    public static final String SM2GenerateKeyPair(
            final int        bitLength,
            final String     password
    ) throws PKIException {

    	// bitLength is only logged here. Key generation below passes 256 no matter what is given,
    	// so SM2GenerateKeyPair(1024, pwd) still yields a 256-bit SM2 key.
    	if ( logger.isDebugEnabled() ) { logger.debug( "SM2GenerateKeyPair>>>>>>Running: bitLength=" + bitLength ); }
        // PKIExceptions from the inner steps are logged and rethrown unchanged. Any other
        // Throwable, including runtime errors, is logged and wrapped, so callers only ever see
        // PKIException.
        try {
            // Session         
            Session session = session();
            
            // KeyPair
            KeyPair keypair = null ;
            try {
	            // Each stage has its own try, so the wrapping message names which stage failed
	            // (generation, self-signing or packing) and keeps the original exception as the
	            // cause.
	            keypair = KeyUtil.generateKeyPair( new Mechanism("SM2"), 256, session );
	        }  catch ( final PKIException e ) { throw new PKIException("SM2 KeyPair generate failure:", e); }
            
            // Gennerate self-Sign Cert
            X509Cert cert = null;
            try {
	            // The self-signed certificate gives the container a certificate holding the new
	            // public key; its fields are fixed in SignedMyselfCert.
	            cert = SignedMyselfCert(session, keypair, "SM2");	            
	        }  catch ( final Exception e ) { throw new PKIException("SM2 KeyPair signed myself failure", e); }

            // P12        
            byte[] SM2Bytes = null;
            try {
            	// The container is encrypted under the caller's password. That same password is
            	// what SM2GenerateP10 and SM2CombineP12 later need to decrypt it.
            	SM2Bytes = SM2CombineP12Data(cert, keypair.getPrivate(), password);
            }  catch ( final Exception e ) { throw new PKIException("SM2 KeyPair failure", e); }
            // Binary container bytes are returned as Base64 text.
            String base64SM2Bytes = Base64.toBase64String(SM2Bytes);

            // At debug level the whole encoded container is written to the log.
            if ( logger.isDebugEnabled() ) { logger.debug( "SM2GenerateKeyPair<<<<<<Finished: base64SM2Bytes=" + base64SM2Bytes ); }
            return base64SM2Bytes;

        } catch ( PKIException e ) {
        	if ( logger.isErrorEnabled() ) {logger.error("SM2GenerateKeyPair<<<<<<Failure", e);}
            throw e;
        } catch ( Throwable t ) {
            if ( logger.isErrorEnabled() ) {logger.error("SM2GenerateKeyPair<<<<<<Failure", t);}
            throw new PKIException( "SM2GenerateKeyPair Failure", t );
        }
    }
    
    /**
     * SM2 P10
     * @param   String          base64EncryptedKeyData    Base64密钥编码
     * @param   String          password                 加密口令
     * @return  String          Base64P10信息的编码
     * @exception  PKIException PKI异常
     */
    public static final String SM2GenerateP10(
            final String     base64EncryptedKeyData,
            final String     password
    ) throws PKIException {

    	if ( logger.isDebugEnabled() ) { logger.debug( "SM2GenerateP10>>>>>>Running: base64EncryptedKeyData=" + base64EncryptedKeyData ); }
    	// Set only inside the catch blocks. The finally block uses it to add a second error line
    	// naming the input with the key data shown as "hidden", and it stays silent on success.
    	boolean isFailed = false;
    	try {
	        // Both null checks run before session(), so a missing argument fails with a specific
	        // message without opening the device session.
	        if( base64EncryptedKeyData==null ) {
	           throw new PKIException( "SM2 P10 base64EncryptedKeyData should not be null" );
	        }
	
	        if( password==null ) {
	            throw new PKIException("SM2 P10 password should not be null");
	        }           
	
	        // Session         
	        Session session = session();
	
	        // Load P10Data
	        PKCS12_SM2 P10 = null;
	        try {
	            // load runs before decrypt. Malformed data or a wrong password throws inside this
	            // try and is reported uniformly as a loading failure, with the cause attached.
	            P10 = new PKCS12_SM2();
	            P10.load(base64EncryptedKeyData.getBytes());
	            P10.decrypt(password);
	        } catch ( final Exception e ) { throw new PKIException("SM2 P10 loading failure ", e); }
	
	        // PrivateKey
	        PrivateKey privateKey = P10.getPrivateKey();
	        try {
	        	privateKey = P10.getPrivateKey();
	        } catch ( final Exception e ) { throw new PKIException("SM2 P10 Fatched PrivateKey failure", e); }
	
	        // PublicKey
	        PublicKey publicKey;
	        try {
	        	// The public key comes from the first certificate in the container, so the request
	        	// is for the key pair stored there. If there is no certificate, the index or null
	        	// access throws and is reported as a public-key failure.
	        	publicKey = P10.getPublicCert()[0].getPublicKey();
	        } catch ( final Exception e ) { throw new PKIException("SM2 P10 Fatched PublicKey failure", e); }
	
	        // P10Request
	        X500Name subject = new X500Name( "CN=certRequisition,O=CFCA SM2 AGENT,C=CN" );
	        PKCS10 p10R = new PKCS10( session );
	        byte[] base64p10 = null;
	        try {
	        	// The request is signed with the container's private key using
	        	// sm3WithSM2Encryption, which pairs with the SM2 public key taken above.
	        	base64p10 = p10R.generatePKCS10Request( new Mechanism("sm3WithSM2Encryption"), subject, null, publicKey, privateKey, session );
	        } catch ( final PKIException e ) { throw new PKIException("SM2 P10 Generated PKCS10 failure ", e); }
	
	        
	        // The returned bytes are turned into text with the platform default charset.
	        String base64SM2P10Text = new String( base64p10 );
	        
	        if ( logger.isDebugEnabled() ) { logger.debug( "SM2GenerateP10<<<<<<Finished: base64SM2P10Text=" + base64SM2P10Text ); }
	        return base64SM2P10Text;
    	
    	} catch ( PKIException e ) {
    		isFailed = true;
    		if ( logger.isErrorEnabled() ) {logger.error("SM2GenerateP10<<<<<<Failure", e);}
            throw e;
        } catch ( Throwable t ) {
        	isFailed = true;
            if ( logger.isErrorEnabled() ) {logger.error("SM2GenerateP10<<<<<<Failure", t);}
            throw new PKIException( "SM2GenerateP10 Failure", t );
        } finally {
        	// Runs only after a failure; the debug-level entry log may be off, so this records
        	// which call failed without repeating the key data.
        	if ( isFailed ) {
        		if ( logger.isErrorEnabled() ) { logger.error( "SM2GenerateP10>>>>>>Running: base64EncryptedKeyData=hidden" ); }
        	}
        }
    }
    
    /**
     * SM2 base64EncryptedKeyData+base64CertData = base64EncryptedP12Data
     * @param   String          base64EncryptedKeyData 	Base64密钥编码
     * @param   String          base64CertData      Base64证书编码
     * @param   String          password      		加密口令
     * @return  String          Base64P12文件编码
     * @exception  PKIException PKI异常
     */
    public static final String SM2CombineP12(
            final String    base64EncryptedKeyData,
            final String    base64CertData,
            final String    password
    ) throws PKIException {

    	// Both inputs are dumped only when debug is on; the failure path below repeats just the
    	// certificate.
    	if ( logger.isDebugEnabled() ) {
            StringBuffer buffer = new StringBuffer();
            buffer.append( "SM2CombineP12>>>>>>Running" );
            buffer.append("\n base64EncryptedKeyData: ").append( SADKDebugger.dump( base64EncryptedKeyData ) );
            buffer.append("\n base64CertData: ").append( SADKDebugger.dump( base64CertData ) );
            logger.debug( buffer.toString() );
        }
    	boolean isFailed = false;
    	try {	       
	        // Load P10Data
	        PKCS12_SM2 P10 = null;
	        try {
	            P10 = new PKCS12_SM2();
	            // There is no explicit null check here. A null key string throws
	            // NullPointerException inside this try and is reported as a loading failure.
	            P10.load(base64EncryptedKeyData.getBytes());
	            P10.decrypt(password);
	        } catch ( final Exception e ) { throw new PKIException("SM2 Combine loading base64EncryptedKeyData failure ", e); }
	
	        // PrivateKey
	        PrivateKey privateKey = P10.getPrivateKey();
	        try {
	        	privateKey = P10.getPrivateKey();
	        } catch ( final Exception e ) { throw new PKIException("SM2 Combine Fatched PrivateKey failure", e); }
	
	        // Load Cert Data
	        X509Cert cert;
	       	try {
	       		// The certificate is decoded independently of the container. This method does not
	       		// compare its public key with the private key. A null string raises
	       		// NullPointerException, which is not caught here, so the outer catch wraps it as
	       		// "SM2CombineP12 Failure".
	       		cert = new X509Cert(base64CertData.getBytes());
	       	} catch( PKIException e ) { throw new PKIException("SM2 Combine Fatched base64CertData failure", e); }

	        // P12
	       	byte[] SM2Bytes = null;
            try {
            	// The new container is encrypted with the same password that opened the input, so
            	// one password serves both.
            	SM2Bytes = SM2CombineP12Data(cert, privateKey, password);
            }  catch ( final Exception e ) { throw new PKIException("SM2 Combine failure", e); }
            // Base64 of the rebuilt binary container.
            String base64SM2P12Text = Base64.toBase64String(SM2Bytes);

	        if ( logger.isDebugEnabled() ) { logger.debug( "SM2CombineP12<<<<<<Finished: base64SM2P12Text=" + base64SM2P12Text ); }
	        return base64SM2P12Text;
    	
		} catch ( PKIException e ) {
			isFailed = true;
			if ( logger.isErrorEnabled() ) {logger.error("SM2CombineP12<<<<<<Failure", e);}
		    throw e;
		} catch ( Throwable t ) {
			isFailed = true;
		    if ( logger.isErrorEnabled() ) {logger.error("SM2CombineP12<<<<<<Failure", t);}
		    throw new PKIException( "SM2CombineP12 Failure", t );
		} finally {
			// After any failure the error log lists the certificate input but replaces the
			// encrypted key data with "hidden".
			if ( isFailed ) {
				if ( logger.isErrorEnabled() ) {
		            StringBuffer buffer = new StringBuffer();
		            buffer.append( "SM2CombineP12>>>>>>Running" );
		            buffer.append("\n base64EncryptedKeyData: hidden");
		            buffer.append("\n base64CertData: ").append( SADKDebugger.dump( base64CertData ) );
		            logger.error( buffer.toString() );
		        }
			}
		}
    }
    
	/**
     * 生成 SM2 P12 文件
     * @param   X509Cert 		证书实例
     * @param   PrivateKey      密钥
     * @param   String      	密码
     * @param   String      	文件名
     * @return  String      	返回文件名
     * @exception PKIException PKI异常
     */
    public static String SM2CombineP12File(X509Cert x509Cert, PrivateKey priKey, String passWord, String sm2FileName) throws PKIException 
    {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CombineP12File>>>>>>Running");
            buffer.append("\n x509Cert: ").append(SADKDebugger.dump(x509Cert));
            buffer.append("\n fileName: ").append(SADKDebugger.dump(sm2FileName) );
            logger.debug(buffer.toString());
        }
 
        boolean isFailed = false;
    	try {
	        // Only the file name is checked here; the certificate, key and password are left to
	        // SM2CombineP12Data.
	        if( sm2FileName==null ) {
	            throw new PKIException( "SM2File fileName should not be null" );
	        }
	 
	        // A failure inside SM2CombineP12Data is logged there and then caught and logged again
	        // by this method's own handlers.
	        byte[] encoding = SM2CombineP12Data(x509Cert, priKey, passWord);
	 
	        try {
	            // Only IOException is wrapped with the write-specific message; anything else
	            // thrown here reaches the generic Throwable handler.
	            FileHelper.write(sm2FileName, encoding);
	        } catch (IOException e) {
	            throw new PKIException("SM2File write failure with IOException", e);
	        }
	 
	        if (logger.isDebugEnabled()) {
	            logger.debug("SM2CombineP12File<<<<<<Finished: sm2FileName=" + sm2FileName);
	        }
	        // The same name passed in is returned once the bytes have been written.
	        return sm2FileName;
        } catch (PKIException e) {
        	isFailed = true;
            if (logger.isErrorEnabled()) { logger.error("SM2CombineP12File<<<<<<Failure", e); }
            throw e;
        } catch (Throwable e) {
        	isFailed = true;
            if (logger.isErrorEnabled()) { logger.error("SM2CombineP12File<<<<<<Failure", e); }
            throw new PKIException("SM2CombineP12File Failure", e);
        } finally {
        	if ( isFailed ) {
        		if ( logger.isErrorEnabled() ) { 
        			StringBuffer buffer = new StringBuffer(); 
        			buffer.append( "SM2CombineP12File>>>>>>Running" );
        			buffer.append("\n x509Cert: ").append( SADKDebugger.dump( x509Cert ) );
        			buffer.append("\n fileName: ").append( SADKDebugger.dump( sm2FileName ) );
        			logger.error(buffer.toString()); 
        		}
        	}
        }
    }
     
    /**
     * 生成 SM2 P12 Data
     * @param   X509Cert        证书实例
     * @param   PrivateKey      	密钥
     * @param   String      	密码
     * @return  byte[]      	返回P12 bytes
     * @exception PKIException PKI异常
     */
    public static byte[] SM2CombineP12Data(X509Cert x509Cert, PrivateKey priKey, String password) throws PKIException 
    {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CombineP12Data>>>>>>Running");
            buffer.append("\n x509Cert: ").append(SADKDebugger.dump(x509Cert));
            logger.debug(buffer.toString());
        }
 
        boolean isFailed = false;
        try {
	        // All SM2 packing in this class ends in this call; this method only adds logging and
	        // normalises exceptions to PKIException.
	        byte[] binaryP12Data = PKCS12_SM2.CombineSM2Data(x509Cert, priKey, password);
	 
	        if (logger.isDebugEnabled()) {
	            // The dump of the finished container bytes is built only when debug logging is on.
	            logger.debug("SM2CombineP12Data<<<<<<Finished: binaryP12Data=" + SADKDebugger.dump(binaryP12Data));
	        }
	        return binaryP12Data;
        } catch (PKIException e) {
        	isFailed = true;
            if (logger.isErrorEnabled()) { logger.error("SM2CombineP12Data<<<<<<Failure", e); }
            throw e;
        } catch (Throwable e) {
        	isFailed = true;
            if (logger.isErrorEnabled()) { logger.error("SM2CombineP12Data<<<<<<Failure", e); }
            throw new PKIException("SM2CombineP12Data Failure", e);
        } finally {
        	if ( isFailed ) {
	            if (logger.isErrorEnabled()) {
	                StringBuffer buffer = new StringBuffer();
	                buffer.append("SM2CombineP12Data>>>>>>Running");
	                buffer.append("\n x509Cert: ").append(SADKDebugger.dump(x509Cert));
	                logger.error(buffer.toString());
	            }
        	}
        }
    }
    
    //==========================================RSA pfx===================================================

    /**
     * RSA 密钥对证书导出
     * @param   int             bitLength      密钥长度 1024/2048
     * @param   String          password      	加密口令
     * @return  String          Base64密钥+自签名证书的PFX文件编码
     * @exception  PKIException	PKI异常
     */
    public static final String RSAGenerateKeyPair(
            final int        bitLength,
            final String     password
    ) throws PKIException {

    	// Unlike the SM2 variant, bitLength is both validated and used.
    	if ( logger.isDebugEnabled() ) { logger.debug( "RSAGenerateKeyPair>>>>>>Running: bitLength=" + bitLength ); }
        try {
            // Session         
            Session session = session();
            
            // Only 1024 and 2048 pass. For example, 4096 throws here, and the outer PKIException
            // handler logs it and rethrows it unchanged.
            if( bitLength!=1024 && bitLength!=2048 ) {
            	throw new PKIException( "PFX KeyPair Invalid bitLength=" + bitLength );
            }
            
            // KeyPair
            KeyPair keypair = null ;
            try {
	            // The requested size goes straight to key generation on the shared session.
	            keypair = KeyUtil.generateKeyPair( new Mechanism("RSA"), bitLength, session );
	        }  catch ( final PKIException e ) { throw new PKIException("PFX KeyPair generate failure:", e); }
            
            // Gennerate self-Sign Cert
            X509Cert cert = null;
            try {
	            // "RSA" makes SignedMyselfCert pick sha256WithRSAEncryption.
	            cert = SignedMyselfCert(session, keypair, "RSA");	            
	        }  catch ( final Exception e ) { throw new PKIException("PFX KeyPair signed myself failure", e); }

            // PFX        
            byte[] pfxBytes = null;
            try {
                // Packing and encryption under the password are delegated to RSACombineP12Data.
                pfxBytes = RSACombineP12Data(cert, keypair.getPrivate(), password);
            }  catch ( final Exception e ) { throw new PKIException("PFX KeyPair failure", e); }
            // Base64 text of the binary PFX, mirroring the SM2 generator.
            String base64P12Text = Base64.toBase64String(pfxBytes);

            if ( logger.isDebugEnabled() ) { logger.debug( "RSAGenerateKeyPair<<<<<<Finished: base64P12Text=" + base64P12Text ); }
            return base64P12Text;

        } catch ( PKIException e ) {
        	if ( logger.isErrorEnabled() ) {logger.error("RSAGenerateKeyPair<<<<<<Failure", e);}
            throw e;
        } catch ( Throwable t ) {
            if ( logger.isErrorEnabled() ) {logger.error("RSAGenerateKeyPair<<<<<<Failure", t);}
            throw new PKIException( "RSAGenerateKeyPair Failure", t );
        }
    }
    
    /**
     * RSA P10
     * @param   String          base64EncryptedKeyData    Base64密钥编码
     * @param   String          password                 加密口令
     * @return  String          Base64P10信息的编码
     * @exception  PKIException PKI异常
     */
    public static final String RSAGenerateP10(
            final String     base64EncryptedKeyData,
            final String     password
    ) throws PKIException {

    	if ( logger.isDebugEnabled() ) { logger.debug( "RSAGenerateP10>>>>>>Running: base64EncryptedKeyData=" + base64EncryptedKeyData ); }
    	// Same failure-only flag pattern as the SM2 request method.
    	boolean isFailed = false;
    	try {
	        // Nulls are rejected before the session is opened, as in SM2GenerateP10.
	        if( base64EncryptedKeyData==null ) {
	           throw new PKIException( "PFX P10 base64EncryptedKeyData should not be null" );
	        }
	
	        if( password==null ) {
	            throw new PKIException("PFX P10 password should not be null");
	        }           
	
	        // Session         
	        Session session = session();
	
	        // Load P10Data
	        PKCS12 P10 = null;
	        try {
	            P10 = new PKCS12();
	            P10.load(base64EncryptedKeyData.getBytes());
	            // PKCS12.decrypt takes a char array, unlike PKCS12_SM2.decrypt, so the password is
	            // converted; the null check above keeps toCharArray from failing here.
	            P10.decrypt(password.toCharArray());
	        } catch ( final Exception e ) { throw new PKIException("PFX P10 loading failure ", e); }
	
	        // PrivateKey
	        PrivateKey privateKey = P10.getPrivateKey();
	        try {
	        	privateKey = P10.getPrivateKey();
	        } catch ( final Exception e ) { throw new PKIException("PFX P10 Fatched PrivateKey failure", e); }
	
	        // PublicKey
	        PublicKey publicKey;
	        try {
	        	// The first stored certificate supplies the public key; an empty or missing
	        	// certificate list is reported as a public-key failure.
	        	publicKey = P10.getCerts()[0].getPublicKey();
	        } catch ( final Exception e ) { throw new PKIException("PFX P10 Fatched PublicKey failure", e); }
	
	        // P10Request
	        X500Name subject = new X500Name( "CN=certRequisition,O=CFCA RSA AGENT,C=CN" );
	        PKCS10 p10R = new PKCS10( session );
	        byte[] base64p10 = null;
	        try {
	        	// Signed with sha256WithRSAEncryption using the container's private key, matching
	        	// the RSA public key from the first certificate.
	        	base64p10 = p10R.generatePKCS10Request( new Mechanism("sha256WithRSAEncryption"), subject, null, publicKey, privateKey, session );
	        } catch ( final PKIException e ) { throw new PKIException("PFX P10 Generated PKCS10 failure ", e); }
	
	        
	        // Converted with the platform default charset, as in the SM2 request method.
	        String base64RSAP10Text = new String( base64p10 );
	        
	        if ( logger.isDebugEnabled() ) { logger.debug( "RSAGenerateP10<<<<<<Finished: base64RSAP10Text=" + base64RSAP10Text ); }
	        return base64RSAP10Text;
    	
    	} catch ( PKIException e ) {
    		isFailed = true;
    		if ( logger.isErrorEnabled() ) {logger.error("RSAGenerateP10<<<<<<Failure", e);}
            throw e;
        } catch ( Throwable t ) {
        	isFailed = true;
            if ( logger.isErrorEnabled() ) {logger.error("RSAGenerateP10<<<<<<Failure", t);}
            throw new PKIException( "RSAGenerateP10 Failure", t );
        } finally {
        	if ( isFailed ) {
        		if ( logger.isErrorEnabled() ) { logger.error( "RSAGenerateP10>>>>>>Running: base64EncryptedKeyData=hidden" ); }
        	}
        }
    }
    
    /**
     * RSA base64EncryptedKeyData + base64CertData = base64EncryptedP12Data
     * @param   String          base64EncryptedKeyData 	Base64密钥编码
     * @param   String          base64CertData      	Base64证书编码
     * @param   String          password      			加密口令
     * @return  String          Base64P12文件编码
     * @exception  PKIException PKI异常
     */
    public static final String RSACombineP12(
            final String    base64EncryptedKeyData,
            final String    base64CertData,
            final String    password
    ) throws PKIException {

    	if ( logger.isDebugEnabled() ) {
            StringBuffer buffer = new StringBuffer();
            buffer.append( "RSACombineP12>>>>>>Running" );
            buffer.append("\n base64EncryptedKeyData: ").append( SADKDebugger.dump( base64EncryptedKeyData ) );
            buffer.append("\n base64CertData: ").append( SADKDebugger.dump( base64CertData ) );
            logger.debug( buffer.toString() );
        }
    	// Marks failure so the finally block can log the certificate input with the key data
    	// hidden.
    	boolean isFailed = false;
    	try {	       
	        // Load P10Data
	        PKCS12 P10 = null;
	        try {
	            P10 = new PKCS12();
	            P10.load(base64EncryptedKeyData.getBytes());
	            // A null password throws NullPointerException at toCharArray inside this try and
	            // is reported as a loading failure; a null key string fails the same way at
	            // getBytes.
	            P10.decrypt(password.toCharArray());
	        } catch ( final Exception e ) { throw new PKIException("PFX Combine loading base64EncryptedKeyData failure ", e); }
	
	        // PrivateKey
	        PrivateKey privateKey = P10.getPrivateKey();
	        try {
	        	privateKey = P10.getPrivateKey();
	        } catch ( final Exception e ) { throw new PKIException("PFX Combine Fatched PrivateKey failure", e); }
	
	        // Load Cert Data
	        X509Cert cert;
	       	try {
	       		// Only PKIException is wrapped with this message. A null certificate string causes
	       		// NullPointerException, which falls through to the outer Throwable handler.
	       		cert = new X509Cert(base64CertData.getBytes());
	       	} catch( PKIException e ) { throw new PKIException("PFX Combine Decoded base64CertData failure", e); }

	        // PFX
	       	byte[] RSABytes = null;
            try {
            	// Repacked under the same password that decrypted the input container.
            	RSABytes = RSACombineP12Data(cert, privateKey, password);
            }  catch ( final Exception e ) { throw new PKIException("PFX Combine failure", e); }
            String base64RSAP12Text = Base64.toBase64String(RSABytes);

	        if ( logger.isDebugEnabled() ) { logger.debug( "SM2CombineP12<<<<<<Finished: base64RSAP12Text=" + base64RSAP12Text ); }
	        return base64RSAP12Text;
    	
		} catch ( PKIException e ) {
			isFailed = true;
			if ( logger.isErrorEnabled() ) {logger.error("RSACombineP12<<<<<<Failure", e);}
		    throw e;
		} catch ( Throwable t ) {
			isFailed = true;
		    if ( logger.isErrorEnabled() ) {logger.error("RSACombineP12<<<<<<Failure", t);}
		    throw new PKIException( "RSACombineP12 Failure", t );
		} finally {
			if ( isFailed ) {
				// The error-level summary mirrors the SM2 combine method: the certificate dump is
				// shown and the key data is replaced by "hidden".
				if ( logger.isErrorEnabled() ) {
		            StringBuffer buffer = new StringBuffer();
		            buffer.append( "RSACombineP12>>>>>>Running" );
		            buffer.append("\n base64EncryptedKeyData: hidden");
		            buffer.append("\n base64CertData: ").append( SADKDebugger.dump( base64CertData ) );
		            logger.error( buffer.toString() );
		        }
			}
		}
    }
    
    /**
     * 生成 RSA PFX文件
     * @param   X509Cert        证书实例
     * @param   PrivateKey      密钥
     * @param   String      	密码
     * @param   String      	文件名
     * @return  String      	返回文件名
     * @exception PKIException PKI异常
     */
    public static String RSACombineP12File(X509Cert x509Cert, PrivateKey priKey, String password, String p12FileName) throws PKIException 
    {
        if ( logger.isDebugEnabled() ) {
            StringBuffer buffer = new StringBuffer();
            buffer.append( "RSACombineP12File>>>>>>Running" );
            buffer.append("\n x509Cert: ").append( SADKDebugger.dump( x509Cert ) );
            logger.debug( buffer.toString() );
        }
 
        boolean isFailed = false;
    	try {
	        // A null name is rejected before any packing work is done.
	        if( p12FileName==null ) {
	        	throw new PKIException( "PFXFile fileName should not be null" );
	        }
	 
	        // Failures here are logged inside RSACombineP12Data and again by this method's
	        // handlers.
	        byte[] encoding = RSACombineP12Data(x509Cert, priKey, password);
	 
	        try {
	            // Any Exception from the write, not only IOException, is wrapped with the
	            // write-failure message.
	            FileHelper.write(p12FileName, encoding);
	        } catch ( final Exception e ) {
	        	throw new PKIException( "PFXFile write failure", e );
	        }
	 
	        if ( logger.isDebugEnabled() ) {
	            logger.debug( "RSACombineP12File<<<<<<Finished: p12FileName=" + p12FileName );
	        }
	        // Returns the given file name unchanged after writing.
	        return p12FileName;
        } catch ( PKIException e ) {
        	isFailed = true;
            if ( logger.isErrorEnabled() ) { logger.error( "RSACombineP12File<<<<<<Failure", e ); }
            throw e;
        } catch ( Throwable e ) {
        	isFailed = true;
            if ( logger.isErrorEnabled() ) { logger.error( "RSACombineP12File<<<<<<Failure", e ); }
            throw new PKIException( "RSACombineP12File Failure", e );
        } finally {
        	if ( isFailed ) {
        		if ( logger.isErrorEnabled() ) { 
        			StringBuffer buffer = new StringBuffer(); 
        			buffer.append( "RSACombineP12File>>>>>>Running" );
        			buffer.append("\n x509Cert: ").append( SADKDebugger.dump( x509Cert ) );
        			logger.error( buffer.toString() ); 
        		}
        	}
        }
    }
    
    /**
     * 生成 RSA PFX Data
     * @param   X509Cert        证书实例
     * @param   PrivateKey      密钥
     * @param   String      	密码
     * @return  byte[]      	返回PFX bytes
     * @exception PKIException PKI异常
     */
    public static byte[] RSACombineP12Data(X509Cert x509Cert, PrivateKey priKey, String password) throws PKIException 
    {
        if ( logger.isDebugEnabled() ) {
            StringBuffer buffer = new StringBuffer();
            buffer.append( "RSACombineP12Data>>>>>>Running" );
            buffer.append( "\n x509Cert: ").append( SADKDebugger.dump( x509Cert ) );
            logger.debug( buffer.toString() );
        }
 
        boolean isFailed = false;
        try {
	        // generatePfxData does the encoding and encryption; this wrapper adds logging and
	        // converts other throwables into PKIException.
	        byte[] binaryP12Data = PKCS12.generatePfxData( x509Cert, priKey, password );
	        if ( logger.isDebugEnabled() ) {
	            logger.debug( "RSACombineP12Data<<<<<<Finished: binaryP12Data=" + SADKDebugger.dump(binaryP12Data) );
	        }
	        return binaryP12Data;
        } catch (PKIException e) {
        	isFailed = true;
            if ( logger.isErrorEnabled() ) { logger.error( "RSACombineP12Data<<<<<<Failure", e ); }
            throw e;
        } catch ( Throwable e ) {
        	isFailed = true;
            if ( logger.isErrorEnabled() ) { logger.error( "RSACombineP12Data<<<<<<Failure", e ); }
            throw new PKIException( "RSACombineP12Data Failure", e );
        } finally {
        	if ( isFailed ) {
	            if (logger.isErrorEnabled()) {
	                StringBuffer buffer = new StringBuffer();
	                buffer.append( "RSACombineP12Data>>>>>>Running" );
	                buffer.append( "\n x509Cert: ").append( SADKDebugger.dump( x509Cert ) );
	                logger.error( buffer.toString() );
	            }
        	}
        }
    }
    
    //=========================================================P12共用方法==========================================================
    
    /** Session   实例*/
    static volatile Session session = null;
    
    /**
     * 获取 Session 实例
     */
    private static final Session session() throws PKIException
    {
        // Double-checked lazy initialisation. The volatile field lets other threads see a
        // published session without locking. The second check inside the lock stops two threads
        // that both saw null from opening two sessions.
        if ( session==null ) {
            // The lock is Session.class, so this initialisation is serialised with any other code
            // that synchronises on that class object.
            synchronized ( Session.class ) {
                if ( session==null ) {
                    try {
                    	// The device is initialised first and then opened under the same name;
                    	// openSession relies on that earlier initialize call.
                    	String deviceName = "JSOFT_LIB";
                    	JCrypto.getInstance().initialize(deviceName, null);
                        // The field is assigned only after openSession returns, so if either call
                        // throws it stays null and the next call tries again.
                        session = JCrypto.getInstance().openSession(deviceName);
                    } catch( PKIException e ) {
                        // Only the message text of the original exception is carried into the new
                        // one.
                        throw new PKIException( "Open session failure: "+e.getMessage() );
                    }
                }
            }
        }
        // Every caller in the JVM receives this same Session instance.
        return session;
    }
    
    /**
     * 生成自签名证书
     * @param   Session        会话实例
     * @param   KeyPair      	密钥实例
     * @param   String      	算法
     * @return  X509Cert      	返回证书实例
     * @exception  Exception 异常
     */
    private static final X509Cert SignedMyselfCert(
    		Session session, KeyPair keypair, String keyType
    ) throws Exception {
    	
    	if ( logger.isDebugEnabled() ) {
            StringBuffer buffer = new StringBuffer();
            buffer.append( "SignedMyselfCert::>>>>>>Running" );
            buffer.append("\n session: ").append( SADKDebugger.dump( session ) );
            buffer.append("\n keyType: ").append( SADKDebugger.dump( keyType ) );
            logger.debug( buffer.toString() );
        }
    	  	
		try {
	        // SelfSign Cert
	        X509CertGenerator gen = new X509CertGenerator();
	        
	        // Only the exact string "RSA" selects sha256WithRSAEncryption; any other keyType, null
	        // included, selects sm3WithSM2Encryption. Calling equals on the literal keeps a null
	        // keyType from throwing.
	        String algorithm = "RSA".equals(keyType)? "sha256WithRSAEncryption" : "sm3WithSM2Encryption";
	        
	        // keyType goes into the CN, for example "SM2" gives "CN=SM2 P10 AGENT,...". Issuer and
	        // subject share this name, which matches the self-signature below.
	        String TESTDN = "CN=" + keyType + " P10 AGENT,OU=CFCA SADK P10 RSA ,O=CFCA TEST,C=CN";
	        gen.setIssuer(TESTDN);
	        gen.setSubject(TESTDN);
	        // The serial is fixed at 1, so every certificate built here carries the same serial
	        // number.
	        gen.setSerialNumber(BigInteger.valueOf(1));
	        // Both validity bounds are the moment of creation, so the period spans no time beyond
	        // generation.
	        gen.setNotAfter(new Date());
	        gen.setNotBefore(new Date());	        
	        // The certificate carries the pair's public key; the same pair's private key signs it
	        // below.
	        gen.setPublicKey(keypair.getPublic());
	        gen.setSignatureAlg(algorithm);
	        
	        // Gennerate Cert DER
	        byte[] encoding = gen.generateX509Cert(keypair.getPrivate(), session);
	        // The DER is parsed back into X509Cert, the type SM2CombineP12Data and
	        // RSACombineP12Data accept.
	        X509Cert x509Cert = new X509Cert(encoding);

	        if (logger.isDebugEnabled()) { logger.debug("SignedMyselfCert<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert));}
	        return x509Cert;
		
	    } catch ( PKIException e ) {
	        if ( logger.isErrorEnabled() ) {logger.error("SignedMyselfCert::<<<<<<Failure", e);}
	        // PKIException passes through unchanged, while other throwables are wrapped, so
	        // callers catching Exception see a PKIException with the cause kept.
	        throw e;
	    } catch ( Throwable t ) {
	        if ( logger.isErrorEnabled() ) {logger.error("SignedMyselfCert::<<<<<<Failure", t);}
	        throw new PKIException( "SignedMyselfCert Failure", t );
	    }
    }
    
    
}
