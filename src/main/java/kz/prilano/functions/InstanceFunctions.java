/*
 * Turns encoded bytes into parsed certificate, CRL, PKCS#10, OCSP, time-stamp or revocation
 * request objects. getObject first decodes the input as raw DER or as Base64, then dispatches on
 * the object type to one of the typed factory methods, which can also be called directly with DER
 * bytes. Certificates and CRLs are parsed by a CertificateFactory bound to a named provider, and
 * the other kinds by their own constructors.
 */
package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import kz.prilano.asn1.cms.RevokeRequest;
import kz.prilano.asn1.ocsp.OCSPRequest;
import kz.prilano.jce.PKCS10CertificationRequest;
import kz.prilano.jce.provider.GammaTechProvider;
import org.bouncycastle.tsp.TimeStampRequest;
import kz.prilano.util.encoders.Base64;

public class InstanceFunctions {
	
	/**
	 * Input encodings for getObject. Only BYTES_DER and BYTES_BASE64 are handled there, and any
	 * other value throws before parsing starts.
	 */
	public static final int BYTES_DER = 0;
	public static final int BYTES_BASE64 = 1;
	public static final int FILE_DER = 2;
	public static final int FILE_BASE64 = 3;
	public static final int STRING_BASE64 = 4;
	
	/**
	 * Object kinds for getObject, each mapped to exactly one factory method; an unknown value
	 * throws.
	 */
	public static final int X509_CERTIFICATE = 0;
	public static final int X509_CRL = 1;
	public static final int PKCS10_CERT_REQUEST = 2;
	public static final int OCSP_REQUEST = 3;
	public static final int TIME_STAMP_REQUEST = 4;
	public static final int REVOKE_REQUEST = 5;
	
	public Object getObject(byte[] bytes, Integer parameterType, Integer objectType) throws Exception {
		ByteArrayInputStream in = null;
		try {
			byte[] encoded;
			switch (parameterType) {
			case BYTES_DER:
				encoded = bytes;
				break;
			case BYTES_BASE64:
				// Base64 text held as bytes is decoded to DER here, so every factory method below
				// receives DER.
				encoded = Base64.decode(bytes);
				break;
			default:
				throw new Exception("Bad parameter type: " + parameterType);
			}
			
			switch (objectType) {
			case X509_CERTIFICATE:
				return getX509CertificateInstance(encoded);
			case X509_CRL:
				return getX509CRLInstance(encoded);
			case PKCS10_CERT_REQUEST:
				return getPKCS10CertificationRequestInstance(encoded);
			case OCSP_REQUEST:	
				return getOCSPRequestInstance(encoded);
			case TIME_STAMP_REQUEST:
				return getTimeStampRequestInstance(encoded);
			case REVOKE_REQUEST:
				return getRevokeRequest(encoded);
			default:
				throw new Exception("Bad object type: " + objectType);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public X509Certificate getX509CertificateInstance(byte[] encoded) throws Exception {
		ByteArrayInputStream in = null;
		try {
			// Looking up a named provider throws NoSuchProviderException when that provider is not
			// registered. generateCertificate parses the first certificate found in the bytes.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);
			in = new ByteArrayInputStream(encoded);
			X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
			return cert;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public X509CRL getX509CRLInstance(byte[] encoded) throws Exception {
		ByteArrayInputStream in = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);
			in = new ByteArrayInputStream(encoded);
			// Uses the same provider lookup as the certificate path; the cast assumes the factory
			// returns an X509CRL.
			X509CRL crl = (X509CRL)cf.generateCRL(in);
			return crl;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public PKCS10CertificationRequest getPKCS10CertificationRequestInstance(byte[] encoded) throws Exception {
		// These pass the DER bytes straight to the type's own constructor with no Base64 step, so
		// callers holding Base64 input go through getObject.
		return new PKCS10CertificationRequest(encoded);
	}
	
	public OCSPRequest getOCSPRequestInstance(byte[] encoded) throws Exception {
		return new OCSPRequest(encoded);
	}
	
	public TimeStampRequest getTimeStampRequestInstance(byte[] encoded) throws Exception {
		return new TimeStampRequest(encoded);
	}
	
	public RevokeRequest getRevokeRequest(byte[] encoded) throws Exception {
		return new RevokeRequest(encoded);
	}

}
