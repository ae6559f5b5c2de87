/*
 * Static helpers that read X.509 certificates from SM2 dual-certificate containers, PFX (PKCS#12)
 * files, JKS key stores and PKCS#7 chains, write such chains back out, and pull extension data
 * from a certificate. Path and stream overloads only load raw bytes, capping streams at 1,024,000
 * bytes, and then hand them to the byte-array overload, which does the parsing through the library
 * classes. Most methods share one shape: an optional debug dump of the arguments, null checks, the
 * delegated call, and catches that log the error and rethrow a PKIException, wrapping any other
 * throwable. getCertExtensionsData instead fails with an unchecked SecurityException, and the two
 * boolean checks simply answer false for null. The class holds no state beyond its logger, so
 * calls need no particular order.
 */
package cfca.sadk.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.P7BParser;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.entity.JKSEntity;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.Extensions;
import cfca.sadk.org.bouncycastle.util.io.Streams;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 提供如下工具类方法：
 * <li>获取证书的自定义扩展项数据</li>
 * <li>解析SM2双证文件或证书，以获取证书对象</li>
 * <li>解析PFX证书文件，以获取证书对象</li>
 * <li>解析JKS证书文件，以获取证书对象</li>
 * <li>解析P7B证书文件，以获取证书对象数组</li>
 * <li>生成P7B证书文件，以便获取相应文件</li>
 */
public class CertUtil
{
	/**
	 * Every method shares this logger, and each use is guarded by isDebugEnabled or
	 * isErrorEnabled, so the dump strings are built only when that level is on.
	 */
	static final Logger logger = LoggerFactory.getLogger(CertUtil.class);
	
	/**
	 * 获取证书对象扩展项数据
	 * @param x509Cert
	 *        证书对象
	 * @param oid
	 *        扩展项对象标识号
	 * @return
	 *        自定义扩展项的字节数据
	 * @throws PKIException
	 */
	public static byte[] getCertExtensionData(X509Cert x509Cert, String oid) throws PKIException {

		// The argument dump is assembled only when debug logging is enabled, which keeps the
		// SADKDebugger.dump work off the normal path.
		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertExtensionData>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            buffer.append("\n oid: ");
            buffer.append(SADKDebugger.dump(oid));
            logger.debug(buffer.toString());
        }

		// Null arguments throw IllegalArgumentException here rather than PKIException, but the
		// outer Throwable catch turns it into a PKIException whose message repeats the text, so
		// callers still see only PKIException.
		try {
			if (x509Cert == null) {
				throw new IllegalArgumentException(
						("getCertExtensionData Failure: x509Cert should not be null"));
			}
			if (oid == null) {
				throw new IllegalArgumentException(
						("getCertExtensionData Failure: oid should not be null"));
			}
			
			// BouncyCastle获取证书自定义扩展项数据方法
			try {
				// A malformed oid string makes the ASN1ObjectIdentifier constructor throw, and the
				// inner Exception catch wraps that as a GetExtension failure. A null result from
				// the lookup is returned as null, not as an empty array.
				byte[] extension = x509Cert.getExtensionByteData(new ASN1ObjectIdentifier(oid));
				if(extension == null) {
					return null;
				}
				// The returned encoding starts with a tag byte and a DER length, and bit 0x80 of
				// the byte at index 1 tells whether the length is in short form. The tag at index
				// 0 is not checked, and an encoding shorter than two bytes throws an index error
				// that the inner catch wraps.
				boolean isShortForm = ((extension[1] & 0x80) == 0x00);
				if (isShortForm) {
					// Short form means the length sits in that one byte, so the value begins at
					// index 2; for 04 03 AA BB CC the copy is 5 − 2 = 3 bytes, AA BB CC.
					byte[] ret = new byte[extension.length - 2];
					System.arraycopy(extension, 2, ret, 0, extension.length - 2);
					return ret;
				}else {
					// Long form means the low seven bits give how many length bytes follow, so the
					// header is 2 + blen bytes. For 04 81 C8 followed by 200 bytes, blen is 1, the
					// copy skips 3 bytes and returns 203 − 3 = 200 bytes. The declared length
					// itself is never read; the copy takes everything after the header.
					int blen = extension[1] & 0x7F;
					byte[] ret = new byte[extension.length - 2 - blen];
					System.arraycopy(extension, 2 + blen, ret, 0, extension.length - 2 - blen);
					return ret;
				}
			} catch (PKIException e) {
				// It is rethrown as is, so a PKIException from the lookup keeps its own message
				// instead of the generic GetExtension one.
				throw e;
			} catch (Exception e) {
				throw new PKIException(("getCertExtensionData Failure: GetExtension failure"), e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertExtensionData<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertExtensionData<<<<<<Failure", e);
            }
			throw new PKIException(("getCertExtensionData Failure: " + e.getMessage()), e);
		}
	}

	
	/**
	 *
	 * 获取证书对象所有的扩展项数据
	 * @param x509Cert
	 *          证书对象
	 * @return
	 *          扩展项数据
	 */
	public static Extensions getCertExtensionsData(X509Cert x509Cert) {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertExtensionsData>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            logger.debug(buffer.toString());
        }

		// Failures here leave as an unchecked SecurityException, so the signature declares no
		// checked exception; the null check's PKIException exists only to be wrapped by the first
		// catch.
		try {
			if (x509Cert == null) {
				throw new PKIException(
						("getCertExtensionsData Failure: x509Cert should not be null"));
			}

			// The extensions object reported by the certificate is handed back by this method
			// without any further checks.
			return x509Cert.getExtensionsData();
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertExtensionsData<<<<<<Failure", e);
            }
			// With the PKIException as its cause, the SecurityException message is that
			// exception's string form, not a "Failure:" text.
			throw new SecurityException(e);
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("getCertExtensionsData<<<<<<Failure", e);
			}
			throw new SecurityException(("getCertExtensionsData Failure: "
					+ e.getMessage()), e);
		}
	}
	
	/**
	 * 从SM2双证文件中获取证书
	 * @param sm2FilePath
	 *        SM2双证文件路径
	 * @return
	 *        获取到的签名证书或加密证书对象
	 * @throws PKIException
	 */
	public static X509Cert getCertFromSM2(String sm2FilePath) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromSM2>>>>>>Running");
            buffer.append("\n sm2FilePath: ");
            buffer.append(SADKDebugger.dump(sm2FilePath));
            logger.debug(buffer.toString());
        }

		// The whole file is read and then parsed by the byte-array overload. A failure there is
		// logged in that overload and logged again by the catches here before being rethrown
		// unchanged.
		try {
			if (sm2FilePath == null) {
				throw new PKIException(
						("getCertFromSM2 Failure: SM2File sm2FilePath should not be null"));
			}
			
			byte[] encoding = null;
			try {
				// Any failure reading the path, whatever its type, is reported as an SM2 read
				// failure with the cause attached.
				encoding = FileHelper.read(sm2FilePath);
			} catch (Exception e) {
				throw new PKIException(("getCertFromSM2 Failure: SM2File read failure"), e);
			}
			
			X509Cert x509Cert = getCertFromSM2(encoding);
			if (logger.isDebugEnabled()) {
                logger.debug(("getCertFromSM2<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert)));
            }
			return x509Cert;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromSM2<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromSM2<<<<<<Failure", e);
            }
			throw new PKIException(("getCertFromSM2 Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 从SM2双证文件中获取证书
	 * @param sm2FileInputStream
	 *        SM2双证文件的输入流
	 * @return
	 *        获取到的签名证书或加密证书对象
	 * @throws PKIException
	 */
	public static X509Cert getCertFromSM2(InputStream sm2FileInputStream) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromSM2>>>>>>Running");
            buffer.append("\n sm2FileInputStream: ");
            buffer.append(SADKDebugger.dump(sm2FileInputStream));
            logger.debug(buffer.toString());
        }

		// The stream is read from its current position, and no close call appears here, so the
		// caller keeps ownership of it.
		try {
			if (sm2FileInputStream == null) {
				throw new PKIException(
						("getCertFromSM2 Failure: SM2File sm2FileInputStream should not be null"));
			}
			
			byte[] encoding = null;
			int dataLength = 0;
			
			//判断文件流的字节长度
			try {
				// available() only counts bytes readable without blocking and may understate the
				// real length, so it serves just as an early rejection before any read.
				dataLength = sm2FileInputStream.available();
			} catch (IOException e) {
				throw new PKIException(("getCertFromSM2 Failure: SM2File sm2FileInputStream invalid"), e);
			}
			// The limit is 1024 * 1000 = 1,024,000 bytes. A larger reported size is rejected
			// before anything is read, a longer stream when it is read.
			if(dataLength > 1024 * 1000) {
				//大于1M 抛出异常
				throw new PKIException(("getCertFromSM2 Failure: SM2File sm2FileInputStream too large"));
			}
			try {
				// The stream is read to its end; an empty one is passed on, and the byte-array
				// overload then reports the parse failure.
				encoding = Streams.readAllLimited(sm2FileInputStream, 1024 * 1000);
			} catch (Exception e) {
				throw new PKIException(("getCertFromSM2 Failure: SM2File sm2FileInputStream read failure"), e);
			}
			
			// From here on, the stream overload behaves like the path overload: parsing and its
			// errors belong to the byte-array overload.
			X509Cert x509Cert = getCertFromSM2(encoding);
			if (logger.isDebugEnabled()) {
                logger.debug(("getCertFromSM2<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert)));
            }
			return x509Cert;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromSM2<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromSM2<<<<<<Failure", e);
            }
			throw new PKIException(("getCertFromSM2 Failure: " + e.getMessage()), e);
		}
	}

	/**
	 * 从SM2双证的字节数据中获取证书
	 * @param sm2FileData
	 *        SM2双证的字节数据
	 * @return
	 *        获取到的签名证书或加密证书对象
	 * @throws PKIException
	 */
	public static X509Cert getCertFromSM2(byte[] sm2FileData) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromSM2>>>>>>Running");
            buffer.append("\n sm2FileData: ");
            buffer.append(SADKDebugger.dump(sm2FileData));
            logger.debug(buffer.toString());
        }

		// No password is involved; the data goes to PKCS12_SM2 as is and only the first public
		// certificate is taken. If getPublicCert returns an empty array, the index 0 access
		// throws, and the Throwable catch wraps that into a PKIException.
		try {
			if (sm2FileData == null) {
				throw new PKIException(
						("getCertFromSM2 Failure: SM2File sm2FileData should not be null"));
			}
			
			// 读取SM2双证文件数据
			PKCS12_SM2 p12 = new PKCS12_SM2(sm2FileData);
			// p12.getPublicCert()[0] 获取签名证书
			// p12.getPublicCert()[1] 获取加密证书
			X509Cert x509Cert = p12.getPublicCert()[0];
			
			if (logger.isDebugEnabled()) {
                logger.debug(("getCertFromSM2<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert)));
            }
			return x509Cert;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromSM2<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromSM2<<<<<<Failure", e);
            }
			throw new PKIException(("getCertFromSM2 Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 从PFX文件路径中获取证书
	 * @param pfxFilePath
	 *        PFX文件路径
	 * @param pfxFilePwd
	 *        PFX文件密码
	 * @return
	 *        PFX证书
	 * @throws PKIException
	 */
	public static X509Cert getCertFromPFX(String pfxFilePath, String pfxFilePwd) throws PKIException {
		
		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromPFX>>>>>>Running");
            buffer.append("\n pfxFilePath: ");
            buffer.append(SADKDebugger.dump(pfxFilePath));
            buffer.append("\n pfxFilePwd: hidden");
            logger.debug(buffer.toString());
        }

		// The password is not checked here. A null password is rejected only by the byte-array
		// overload, after the file has already been read.
		try {
			if (pfxFilePath == null) {
				throw new PKIException(
						("getCertFromPFX Failure: PFXFile pfxFilePath should not be null"));
			}
			
			byte[] encoding = null;
			try {
				encoding = FileHelper.read(pfxFilePath);
			} catch (Exception e) {
				throw new PKIException(("getCertFromPFX Failure: PFXFile read failure"), e);
			}
			
			X509Cert x509Cert = getCertFromPFX(encoding, pfxFilePwd);
			if (logger.isDebugEnabled()) {
                logger.debug(("getCertFromPFX<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert)));
            }
			return x509Cert;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromPFX<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromPFX<<<<<<Failure", e);
            }
			throw new PKIException(("getCertFromPFX Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 从PFX文件流中获取证书
	 * @param pfxFileInputStream
	 *        PFX文件流
	 * @param pfxFilePwd
	 *        PFX文件密码
	 * @return
	 *        PFX证书
	 * @throws PKIException
	 */
	public static X509Cert getCertFromPFX(InputStream pfxFileInputStream, String pfxFilePwd) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromPFX>>>>>>Running");
            buffer.append("\n pfxFileInputStream: ");
            buffer.append(SADKDebugger.dump(pfxFileInputStream));
            buffer.append("\n pfxFilePwd: hidden");
            logger.debug(buffer.toString());
        }

		// This follows the SM2 stream overload step for step: a size estimate, a limited read,
		// then parsing by the byte-array overload with the same password.
		try {
			if (pfxFileInputStream == null) {
				throw new PKIException(
						("getCertFromPFX Failure: PFXFile pfxFileInputStream should not be null"));
			}
			
			byte[] encoding = null;
			int dataLength = 0;
			
			// 判断文件流的字节长度
			try {
				dataLength = pfxFileInputStream.available();
			} catch (IOException e) {
				throw new PKIException(("getCertFromPFX Failure: PFXFile pfxFileInputStream invalid"), e);
			}
			// Same 1,024,000-byte cap as the SM2 stream overload.
			if(dataLength > 1024 * 1000) {
				// 大于1M 抛出异常
				throw new PKIException(("getCertFromPFX Failure: PFXFile pfxFileInputStream too large"));
			}
			
			// 读取文件流的字节数据
			try {
				// A stream longer than the cap makes readAllLimited throw, and that is reported
				// here as a read failure rather than as too large.
				encoding = Streams.readAllLimited(pfxFileInputStream, 1024 * 1000);
			} catch (Exception e) {
				throw new PKIException(("getCertFromPFX Failure: PFXFile pfxFileInputStream read failure"), e);
			}
			
			X509Cert x509Cert = getCertFromPFX(encoding, pfxFilePwd);
			if (logger.isDebugEnabled()) {
                logger.debug(("getCertFromPFX<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert)));
            }
			return x509Cert;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromPFX<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromPFX<<<<<<Failure", e);
            }
			throw new PKIException(("getCertFromPFX Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 从PFX文件的字节数据中获取证书
	 * @param pfxFileData
	 *        PFX文件的字节数据
	 * @param pfxFilePwd
	 *        PFX文件密码
	 * @return
	 * 		  PFX证书
	 * @throws PKIException
	 */
	public static X509Cert getCertFromPFX(byte[] pfxFileData, String pfxFilePwd) throws PKIException {
		
		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromPFX>>>>>>Running");
            buffer.append("\n pfxFileData: ");
            buffer.append(SADKDebugger.dump(pfxFileData));
            buffer.append("\n pfxFilePwd: hidden");
            logger.debug(buffer.toString());
        }

		// The data is checked before the password, so when both are null the data message is the
		// one reported.
		try {
			if (pfxFileData == null) {
				throw new PKIException(
						("getCertFromPFX Failure: PFXFile pfxFileData should not be null"));
			}
			if (pfxFilePwd == null) {
				throw new PKIException(
						("getCertFromPFX Failure: PFXFile pfxFilePwd should not be null"));
			}
			
			// 读取pfx的文件数据
			PKCS12 p12 = new PKCS12(pfxFileData);
			// Parsing happens in the PKCS12 constructor above, outside this try, so malformed data
			// surfaces with the library's own message. Only a failure inside decrypt gets the
			// decrypting-failure message.
			try {
				// 解析PFX文件 汇出证书信息
				p12.decrypt(pfxFilePwd.toCharArray());
			} catch (Exception e) {
				throw new PKIException(("getCertFromPFX Failure: PFXFile pfxFileData decrypting failure"), e);
			}

			// Only the first entry of getCerts is returned, read after decrypt has run. An empty
			// result throws an index error that the Throwable catch wraps into a PKIException.
			X509Cert x509Cert = p12.getCerts()[0];
			if (logger.isDebugEnabled()) {
                logger.debug(("getCertFromPFX<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert)));
            }
			
			return x509Cert;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromPFX<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromPFX<<<<<<Failure", e);
            }
			throw new PKIException(("getCertFromPFX Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 解析JKS文件路径中指定别名的证书
	 * @param jksFilePath
	 *        JKS文件路径
	 * @param jksFilePwd
	 *        JKS文件密码
	 * @param alias
	 *        别名
	 * @return
	 *        指定别名的证书
	 * @throws PKIException
	 */
	public static X509Cert getCertFromJKS(String jksFilePath, String jksFilePwd, String alias) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromJKS>>>>>>Running");
            buffer.append("\n jksFilePath: ");
            buffer.append(SADKDebugger.dump(jksFilePath));
            buffer.append("\n jksFilePwd: hidden");
            buffer.append("\n alias: ");
            buffer.append(SADKDebugger.dump(alias));
            logger.debug(buffer.toString());
        }

		// All three arguments must be non-null. Unlike the other readers, JKSEntity opens the
		// store from the path itself, so there is no byte-array step here.
		try {
			if (jksFilePath == null) {
				throw new PKIException(
						("getCertFromJKS Failure: JKSFile jksFilePath should not be null"));
			}
			if (jksFilePwd == null) {
				throw new PKIException(
						("getCertFromJKS Failure: JKSFile jksFilePwd should not be null"));
			}
			if (alias == null) {
				throw new PKIException(
						("getCertFromJKS Failure: JKSFile alias should not be null"));
			}
			
			// 读取JKS证书
			try {
				// Any exception from opening the store or fetching the alias, PKIException
				// included, is rewrapped as a parsed failure, so the library's own message
				// survives only as the cause.
				JKSEntity jks = new JKSEntity(jksFilePath, jksFilePwd);
				X509Cert x509Cert = jks.getCert(alias);
				if (logger.isDebugEnabled()) {
                    logger.debug(("getCertFromJKS<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert)));
                }
				return x509Cert;
			} catch (Exception e) {
				throw new PKIException(("getCertFromJKS Failure: JKSFile parsed failure"), e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromJKS<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("getCertFromJKS<<<<<<Failure", e);
            }
			throw new PKIException(("getCertFromJKS Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 解析pkcs7格式的证书链的文件，返回证书数组
	 * @param p7bFilePath
	 *        pkcs7格式的证书链的文件路径
	 * @return
	 *        证书数组
	 * @throws PKIException
	 */
	public static X509Cert[] parseP7B(String p7bFilePath) throws PKIException {
		
		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("parseP7B>>>>>>Running");
            buffer.append("\n p7bFilePath: ");
            buffer.append(SADKDebugger.dump(p7bFilePath));
            logger.debug(buffer.toString());
        }

		// The file is loaded and passed to the byte-array overload, so the returned array is
		// exactly what P7BParser produced.
		try {
			if (p7bFilePath == null) {
				throw new PKIException(
						("parseP7B Failure: P7BFile p7bFilePath should not be null"));
			}
			
			byte[] encoding = null;
			try {
				encoding = FileHelper.read(p7bFilePath);
			} catch (Exception e) {
				throw new PKIException(("parseP7B Failure: P7BFile read failure"), e);
			}
			
			X509Cert[] x509Certs = parseP7B(encoding);
			if (logger.isDebugEnabled()) {
                logger.debug(("parseP7B<<<<<<Finished: X509Certs=" + SADKDebugger.dump(x509Certs)));
            }
			return x509Certs;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("parseP7B<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("parseP7B<<<<<<Failure", e);
            }
			throw new PKIException(("parseP7B Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 解析pkcs7格式的证书链的字节数组，返回证书数组
	 * @param p7bData
	 *        pkcs7格式的证书链的字节数组
	 * @return
	 *        证书数组
	 * @throws PKIException
	 */
	public static X509Cert[] parseP7B(byte[] p7bData) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("parseP7B>>>>>>Running");
            buffer.append("\n p7bData: ");
            buffer.append(SADKDebugger.dump(p7bData));
            logger.debug(buffer.toString());
        }

		try {
			if (p7bData == null) {
				throw new PKIException(
						("parseP7B Failure: P7BFile p7bData should not be null"));
			}
			
			try {
				// Every exception from P7BParser, PKIException included, is replaced by a
				// parsed-failure PKIException that carries it as the cause.
				X509Cert[] x509Certs = P7BParser.parseP7B(p7bData);
				if (logger.isDebugEnabled()) {
                    logger.debug(("parseP7B<<<<<<Finished: X509Certs=" + SADKDebugger.dump(x509Certs)));
                }
				return x509Certs;
			} catch (Exception e) {
				throw new PKIException(("parseP7B Failure: P7BFile parsed failure"), e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("parseP7B<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("parseP7B<<<<<<Failure", e);
            }
			throw new PKIException(("parseP7B Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 根据证书链生成p7b文件
	 * @param certs
	 *        证书数组
	 * @param outP7bFilePath
	 *        转换后的输出文件路径
	 * @throws PKIException
	 */
	public static void generateP7BFile(X509Cert[] certs, String outP7bFilePath) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("generateP7BFile>>>>>>Running");
            buffer.append("\n certs: ");
            buffer.append(SADKDebugger.dump(certs));
            buffer.append("\n outP7bFilePath: ");
            buffer.append(SADKDebugger.dump(outP7bFilePath));
            logger.debug(buffer.toString());
        }

		// Only null is checked up front. An empty certs array or null elements reach P7BParser,
		// and whatever it throws becomes a generated failure.
		try {
			if (certs == null) {
				throw new PKIException(
						("generateP7BFile Failure: P7BFile certs should not be null"));
			}
			if (outP7bFilePath == null) {
				throw new PKIException(
						("generateP7BFile Failure: P7BFile outP7bFilePath should not be null"));
			}
			
			// P7BParser writes the file at the path. This method returns nothing and reports
			// success only through the debug log.
			try {
				// 生成p7b文件
				P7BParser.generateP7BFile(certs, outP7bFilePath);
				if (logger.isDebugEnabled()) {
                    logger.debug(("generateP7BFile<<<<<<Finished: outP7bFilePath=" + SADKDebugger.dump(outP7bFilePath)));
                }
			} catch (Exception e) {
				throw new PKIException(("generateP7BFile Failure: P7BFile Generated failure"), e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("generateP7BFile<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("generateP7BFile<<<<<<Failure", e);
            }
			throw new PKIException(("generateP7BFile Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 根据证书链生成p7b文件
	 * @param certs
	 *        证书数组
	 * @param out
	 *        转换后的输出文件流
	 * @throws PKIException
	 */
	public static void generateP7BFile(X509Cert[] certs, OutputStream out) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("generateP7BFile>>>>>>Running");
            buffer.append("\n certs: ");
            buffer.append(SADKDebugger.dump(certs));
            buffer.append("\n out: ");
            buffer.append(SADKDebugger.dump(out));
            logger.debug(buffer.toString());
        }

		// The stream goes straight to P7BParser, and no close or flush call appears here, so the
		// caller still owns it.
		try {
			if (certs == null) {
				throw new PKIException(
						("generateP7BFile Failure: P7BFile certs should not be null"));
			}
			if (out == null) {
				throw new PKIException(
						("generateP7BFile Failure: P7BFile OutputStream should not be null"));
			}
			
			try {
				// 生成p7b文件
				P7BParser.generateP7BFile(certs, out);
				if (logger.isDebugEnabled()) {
                    logger.debug(("generateP7BFile<<<<<<Finished: outP7bStream=" + SADKDebugger.dump(out)));
                }
			} catch (Exception e) {
				throw new PKIException(("generateP7BFile Failure: P7BFile Generated failure"), e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("generateP7BFile<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("generateP7BFile<<<<<<Failure", e);
            }
			throw new PKIException(("generateP7BFile Failure: " + e.getMessage()), e);
		}
	}
	
	/**
	 * 根据证书链生成p7b的字节数组
	 * @param certs
	 *        证书数组
	 * @return
	 *        p7b的字节数组
	 * @throws PKIException
	 */
	public static byte[] generateP7BData(X509Cert[] certs) throws PKIException {

		if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("generateP7BData>>>>>>Running");
            buffer.append("\n certs: ");
            buffer.append(SADKDebugger.dump(certs));
            logger.debug(buffer.toString());
        }

		// P7BParser's bytes are returned unchanged. As with the file variants, only a null array
		// is rejected up front.
		try {
			if (certs == null) {
				throw new PKIException(
						("generateP7BData Failure: P7BFile certs should not be null"));
			}
			
			try {
				// 生成p7b文件
				byte[] base64P7BData = P7BParser.generateP7BData(certs);
				if (logger.isDebugEnabled()) {
                    logger.debug(("generateP7BData<<<<<<Finished: base64P7BData=" + SADKDebugger.dump(base64P7BData)));
                }
				return base64P7BData;
			} catch (Exception e) {
				throw new PKIException(("generateP7BData Failure: P7BFile Generated failure"), e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
                logger.error("generateP7BData<<<<<<Failure", e);
            }
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
                logger.error("generateP7BData<<<<<<Failure", e);
            }
			throw new PKIException(("generateP7BData Failure: " + e.getMessage()), e);
		}
	}

	/**
	 * Null gives false instead of an exception; otherwise the answer is the certificate's own
	 * isSM2Cert.
	 */
	public static boolean isSM2Cert(X509Cert x509Cert) {
		return x509Cert != null && x509Cert.isSM2Cert();
	}

	/**
	 * Null is handled as in isSM2Cert, but the certificate's isCACert may throw PKIException,
	 * which passes through here unlogged and unwrapped.
	 */
	public static boolean isCACert(X509Cert x509Cert) throws PKIException {
		return x509Cert != null && x509Cert.isCACert();
	}
}
