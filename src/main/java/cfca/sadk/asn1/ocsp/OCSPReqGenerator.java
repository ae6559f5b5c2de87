package cfca.sadk.asn1.ocsp;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.FastEncoding;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1InputStream;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.DERIA5String;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.ocsp.OCSPRequest;
import cfca.sadk.org.bouncycastle.asn1.ocsp.Request;
import cfca.sadk.org.bouncycastle.asn1.ocsp.Signature;
import cfca.sadk.org.bouncycastle.asn1.ocsp.TBSRequest;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.Extensions;
import cfca.sadk.org.bouncycastle.asn1.x509.GeneralName;
import cfca.sadk.org.bouncycastle.cert.ocsp.CertificateID;
import cfca.sadk.org.bouncycastle.cert.ocsp.OCSPReq;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds OCSP requests: single requests are queued with addRequest and encoded, in insertion
 * order, by each generateRequest call. The queue is never cleared, so repeated calls reuse the
 * same requests.
 */
public class OCSPReqGenerator {
	private ArrayList list = new ArrayList();

	private GeneralName requestorName = null;
	private Extensions requestExtensions = null;

	/**
	 * This flag is used to indicate that it is required to generate a requestorName with UriName type 
	 */
	public static final int URI_TYPE_NAME = GeneralName.uniformResourceIdentifier;
	
	/**
	 * This flag is used to indicate that it is required to generate a requestorName with DirectoryName type
	 */
	public static final int DN_TYPE_NAME  = GeneralName.directoryName;
	
	//Parses an ASN.1 object from its encoding
	private ASN1Object makeObj(byte[] encoding) throws IOException {
		// A null encoding yields null rather than an exception.
		if (encoding == null)
			return null;
		ASN1InputStream aIn = new ASN1InputStream(encoding);
		return aIn.readObject();
	}
	
	
	//Data model of certificate status check request
	private class RequestObject {
		CertificateID certId;
		Extensions extensions;

		public RequestObject(CertificateID certId, Extensions extensions) {
			this.certId = certId;
			this.extensions = extensions;
		}
		
		/**
		 * Extensions may be null; the single request is then encoded without them.
		 */
		public Request toRequest() throws Exception {
			return new Request(certId.toASN1Primitive(), extensions);
		}
	}

	/** 
	 * Adds a single request for the given certificate
	 * 
	 *  @param	certId	The certificate identifier
	 */
	public void addRequest(CertificateID certId) {
		list.add(new RequestObject(certId, null));
	}

	/** 
	 * Adds a single request for the given certificate with its own extensions
	 * 
	 * @param certId					The certificate identifier
	 * @param singleRequestExtensions	The single request extensions
	 */
	public void addRequest(CertificateID certId, Extensions singleRequestExtensions) {
		list.add(new RequestObject(certId, singleRequestExtensions));
	}
	
	
	/** 
	 * Sets the requestor name
	 * 
	 * @param name		The requestor name
	 * @param nameType	The name type: DirectoryName or UriName
	 */
	public void setRequestorName(String name, int nameType) {
		// Any nameType other than the two constants is ignored and leaves the previous
		// requestorName unchanged.
		if (nameType == GeneralName.directoryName) {
			X500Name x509DPName = new X500Name(name);
			this.requestorName = new GeneralName(x509DPName);
		} else if (nameType == GeneralName.uniformResourceIdentifier) {
			DERIA5String ia5Name = new DERIA5String(name);
			this.requestorName = new GeneralName(GeneralName.uniformResourceIdentifier, ia5Name);
		}
	}

	/** 
	 * Sets the requestor name
	 * @param requestorName		The requestor name
	 */
	public void setRequestorName(GeneralName requestorName) {
		this.requestorName = requestorName;
	}

	/** 
	 * Sets the request extensions
	 *
	 * @param requestExtensions		Request extensions
	 */
	public void setRequestExtensions(Extensions requestExtensions) {
		this.requestExtensions = requestExtensions;
	}

	/** 
	 * Generates an unsigned request
	 *
	 * @return	OCSPReq			The unsigned request
	 * @throws	PKIException	If building the request list fails
	 */
	public OCSPReq generateRequest() throws PKIException {
		Iterator it = list.iterator();
		ASN1EncodableVector requests = new ASN1EncodableVector();
		while (it.hasNext()) {
			try {
				// A failure on any queued request aborts the whole request; no partial list is
				// produced.
				requests.add(((RequestObject) it.next()).toRequest());
			} catch (Exception e) {
				throw new PKIException("850800", "\u6784\u9020\u8bf7\u6c42\u5217\u8868\u5931\u8d25", e);
			}
		}
		
		// A null requestorName or requestExtensions is passed through as absent; an empty queue
		// still yields an empty request list.
		TBSRequest tbsReq = new TBSRequest(requestorName, new DERSequence(requests), requestExtensions);

		// A null signature makes this an unsigned request.
		return new OCSPReq(new OCSPRequest(tbsReq, null));
	}

	/**
	 * Generates a signed request
	 *
	 * @param signingAlgorithm		The signature algorithm
	 * @param priKey				The signature algorithm corresponding private key
	 * @param session				The crypto session
	 * @return						The signed requests
	 * @throws PKIException			If building or signing the request fails
	 */
	public OCSPReq generateRequest(String signingAlgorithm, PrivateKey priKey, Session session)
			throws PKIException {
		return generateRequest(signingAlgorithm, priKey, null, session);
	}

	/** 
	 * Generates a signed request (this method will add signature certificate chain)
	 * 
	 * @param signingAlgorithm		The signature algorithm
	 * @param priKey				The signature algorithm corresponding private key
	 * @param chain					The signature certificate chain
	 * @param session				The crypto session
	 * @return						The signed requests
	 * @throws PKIException			If building or signing the request fails
	 */
	public OCSPReq generateRequest(String signingAlgorithm, PrivateKey priKey, X509Cert[] chain,
			Session session) throws PKIException {
		// The OID is resolved before the name check, so an unsupported name still reaches this
		// lookup first.
		ASN1ObjectIdentifier sigAlgOID = Mechanism.getObjectIdentifier(signingAlgorithm);
		Iterator it = list.iterator();

		ASN1EncodableVector requests = new ASN1EncodableVector();
		while (it.hasNext()) {
			try {
				requests.add(((RequestObject) it.next()).toRequest());
			} catch (Exception e) {
				throw new PKIException("850800", "\u6784\u9020\u8bf7\u6c42\u5217\u8868\u5931\u8d25", e);
			}
		}
		TBSRequest tbsReq = new TBSRequest(requestorName, new DERSequence(requests), requestExtensions);

		byte[] sigValue = null;
		// Only these four RSA digest combinations are accepted (case-insensitive); any other name
		// is rejected after the request list has already been built.
		if (signingAlgorithm.equalsIgnoreCase("MD2withRSAEncryption")
				|| signingAlgorithm.equalsIgnoreCase("MD5withRSAEncryption")
				|| signingAlgorithm.equalsIgnoreCase("SHA1withRSAEncryption")
				|| signingAlgorithm.equalsIgnoreCase("SHA256withRSAEncryption")) {
			try {
				// The signature covers the DER encoding of the TBSRequest, so the request must not
				// change after this point.
				sigValue = session.sign(new Mechanism(signingAlgorithm), priKey, tbsReq.getEncoded());
			} catch (IOException ex) {
				throw new PKIException("850812",
						"OCSP TBSReq\u7f16\u7801\u5931\u8d25", ex);
			} catch (PKIException ex) {
				throw new PKIException("05", "\u7b7e\u540d\u64cd\u4f5c\u5931\u8d25", ex);
			}

		} else {
			throw new PKIException("850400", "\u4e0d\u652f\u6301\u7684\u7b7e\u540d\u7b97\u6cd5");
		}

		DERBitString bitSig = new DERBitString(sigValue);
		// The algorithm parameters are always an explicit NULL, which matches the RSA algorithms
		// accepted above.
		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(sigAlgOID,DERNull.INSTANCE);
		Signature signature = null;
		// A null or empty chain yields a signature without a certificate list.
		if (chain != null && chain.length > 0) {
			ASN1EncodableVector certs = new ASN1EncodableVector();
			for (int i = 0; i != chain.length; i++) {
				// Each certificate is embedded from its existing encoding, in the order given by
				// the chain array.
				certs.add(new FastEncoding(chain[i].getEncoding()));
			}
			signature = new Signature(sigAlgId, bitSig, new DERSequence(certs));
		} else {
			signature = new Signature(sigAlgId, bitSig);
		}
		return new OCSPReq(new OCSPRequest(tbsReq, signature));
	}
}
