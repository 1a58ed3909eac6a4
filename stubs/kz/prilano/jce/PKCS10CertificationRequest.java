/*
 * Stand-in for the maker's PKCS10CertificationRequest (part of its BouncyCastle fork):
 * BouncyCastle's, signed through the GammaTech provider by default and knowing the signature name
 * "ECGOST34310".
 */
package kz.prilano.jce;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import kz.prilano.jce.provider.GammaTechProvider;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x509.X509Name;

public class PKCS10CertificationRequest
    extends org.bouncycastle.jce.PKCS10CertificationRequest
{
    public PKCS10CertificationRequest(byte[] bytes)
    {
        super(bytes);
    }

    public PKCS10CertificationRequest(String signatureAlgorithm, X509Name subject, PublicKey key, ASN1Set attributes,
                                      PrivateKey signingKey)
        throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException
    {
        super("ECGOST34310".equalsIgnoreCase(signatureAlgorithm) ? "GOST3411WITHECGOST3410" : signatureAlgorithm,
              subject, key, attributes, signingKey, GammaTechProvider.PROVIDER_NAME);
    }
}
