/*
 * Builds OCSP requests for one certificate and reads the status code out of an OCSP response. The
 * createRequest overloads chain from a file path to bytes, from DER or Base64 bytes to an
 * X509Certificate, and then to the request itself. That last step builds a CertID, wraps it in a
 * single Request, and adds a requestor URI and a nonce extension. getOCSPStatus parses only the
 * outer response status.
 */
package kz.prilano.functions;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import kz.prilano.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.util.encoders.Base64;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

public class OCSPFunctions {

	private InstanceFunctions instanceFunctions = null;
	private FileSystemFunctions fileSystemFunctions = null;
	
	public OCSPFunctions() {
		this.instanceFunctions = new InstanceFunctions();
		this.fileSystemFunctions = new FileSystemFunctions();
	}

	/**
	 * Builds an unsigned request for a single certificate. The requestor name is sent as an IA5
	 * URI. The nonce extension comes from createNonceExtensions. A blank
	 * encodeName uses the platform charset.
	 */
	public OCSPRequest createRequest(X509Certificate cert, String requestorName, 
			String encodeName) throws Exception {

		CertID id = buildCertId(cert, encodeName);

		// The single request carries no extensions of its own. The nonce is attached at the
		// TBSRequest level.
		Request request = new Request(id, null);

		DERSequence reqSequence = new DERSequence(new ASN1Encodable[]{request});
		byte[] requestorNameBytes;
		if(encodeName == null || encodeName.trim().equals("")) {
			requestorNameBytes = requestorName.getBytes();
		} else {
			requestorNameBytes = requestorName.getBytes(encodeName);
		}
		GeneralName requestName = new GeneralName(GeneralName.uniformResourceIdentifier, 
				new DERIA5String(requestorNameBytes));

		X509Extensions nonceExtensions = createNonceExtensions();
		TBSRequest tbsRequest = new TBSRequest(requestName, reqSequence, nonceExtensions);

		return new OCSPRequest(tbsRequest, null);
	}

	/**
	 * certType picks the decoding. Base64 input is decoded to DER first, and any other value
	 * throws IllegalArgumentException. A null certType fails on unboxing.
	 */
	public OCSPRequest createRequest(byte[] cert, Integer certType, 
			String requestorName, String encodeName)throws Exception {
		X509Certificate x509 = null;
	
		switch(certType) {
			case InstanceFunctions.BYTES_DER:
				x509 = instanceFunctions.
					getX509CertificateInstance(cert);
				break;
			case InstanceFunctions.BYTES_BASE64:
				cert = Base64.decode(cert);
				x509 = instanceFunctions.
					getX509CertificateInstance(cert);
				break;
			default:
				throw new IllegalArgumentException("Bad encoding type: "+certType);
		}
	
		return createRequest(x509, requestorName, encodeName);
	}

	public OCSPRequest createRequest(String certFileName, Integer certType, 
			String requestorName, String encodeName) throws Exception {
		// The file's raw bytes are interpreted according to certType, exactly as in the byte-array
		// overload.
		byte[] cert = fileSystemFunctions.readData(certFileName);
		return createRequest(cert, certType, requestorName, encodeName);
	}

	/**
	 * No digest is computed here. The issuer-name field carries the encoded issuer DN string and
	 * the key field carries the certificate's authority key identifier. The algorithm identifier
	 * is given NULL parameters.
	 */
	public CertID buildCertId(X509Certificate cert, String encodeName) throws Exception {
		AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(
				new DERObjectIdentifier("1.3.6.1.4.1.6801.1.1.1"), DERNull.INSTANCE);

		// getName() returns the issuer DN in RFC 2253 string form. encodeName chooses how it is
		// encoded into bytes, as for the requestor name.
		String dn = cert.getIssuerX500Principal().getName();
		byte[] nameBytes;
		if(encodeName == null || encodeName.trim().equals("")) {
			nameBytes = dn.getBytes();
		} else {
			nameBytes = dn.getBytes(encodeName);
		}
		
		DEROctetString issuerNameOCTETSTRING = new DEROctetString(nameBytes);

		// The certificate must carry an authority key identifier extension with a key identifier.
		byte[] authExt = this.getAuthorityKeyId(cert);
		
		DEROctetString issuerKeyOCTETSTRING = new DEROctetString(authExt);
		DERInteger serialNumber = new DERInteger(cert.getSerialNumber());

		return new CertID(digestAlgorithm, issuerNameOCTETSTRING,
				issuerKeyOCTETSTRING, serialNumber);
	}
	
	public X509Extensions createNonceExtensions() {

		// The nonce is the current time in milliseconds. For example, a time of 1000 gives
		// toByteArray() = {0x03, 0xE8}, and two requests built in the same millisecond share a
		// nonce.
		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());

		Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();

		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// The nonce extension is marked non-critical.
		values.add(new X509Extension(false, new DEROctetString(nonce
				.toByteArray())));

		return new X509Extensions(oids, values);

	}
	
	public byte[] getAuthorityKeyId(X509Certificate certificate) throws IOException{
		// getExtensionValue returns the extension wrapped in a DER OCTET STRING, and
		// AuthorityKeyIdentifierStructure unwraps it before the key identifier is read.
		byte[] extensionValue = certificate.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
		AuthorityKeyIdentifierStructure akidStr = new AuthorityKeyIdentifierStructure(extensionValue);
		return akidStr.getKeyIdentifier();
	}
	
	public Integer getOCSPStatus(byte[] responseData) throws Exception {
		// Only the first ASN.1 object is read, and it must be a SEQUENCE. The returned value is
		// the response status enumeration, where 0 means successful per the OCSP standard.
		ASN1Sequence sequence = (ASN1Sequence) new ASN1InputStream(responseData).
			readObject();
		OCSPResponse ocspResponse = new OCSPResponse(sequence);
		return ocspResponse.getResponseStatus().getValue().intValue();
	}
}
