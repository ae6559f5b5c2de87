/*
 * Pulls the messageDigest value out of a CMS authenticated-attributes set by scanning the
 * attributes in order and returning the octets of the first match. It returns null when the set is
 * null, when no such attribute exists, or when parsing fails, and a failure is only logged.
 */
package cfca.sadk.org.bouncycastle.asn1.pkcs;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.CMSAttributes;

import java.util.Enumeration;

public class AuthenticatedAttributesUtil {
	
	/**
	* 日志操作组件对象
	*/
	static final Logger logger = LoggerFactory.getLogger(AuthenticatedAttributesUtil.class);
	
	/**
	 * 读取authenticatedAttributes中messageDigest
	 * @return byte []
	 */
	public static byte[] getMessageDigest(final ASN1Set authAttributes) {
		byte[] hashValue = null;
		if (null != authAttributes) {
			try {
				Enumeration<?> authAttrEnumer = authAttributes.getObjects();
				while (authAttrEnumer.hasMoreElements()) {
					Attribute attribute = Attribute.getInstance(authAttrEnumer.nextElement());
					if (CMSAttributes.messageDigest.equals(attribute.getAttrType())) {
						ASN1Set values = attribute.getAttrValues();
						// 这里有多个摘要值时，只取第一个摘要值
						ASN1OctetString hash = DEROctetString.getInstance(values.getObjectAt(0));
						hashValue = hash.getOctets();
						// Stopping at the first messageDigest attribute means any later one is
						// ignored.
						break;
					}
				}
			} catch (Exception e) {
				// The exception is swallowed, so callers see null, the same as when no digest is
				// found.
				if (logger.isErrorEnabled()) {
					logger.error("getMessageDigest failure with exception: " + e.getMessage(), e);
				}
			}
		}
		return hashValue;
	}
	
}
