/*
 * Stand-in for the maker's RevokeRequest (part of its BouncyCastle fork): a certificate revocation
 * request as CMS SignedData whose content is SEQUENCE { IssuerAndSerialNumber of the certificate,
 * CRLReason }, signed with the requester's key and carrying the requester's certificate.
 */
package kz.prilano.asn1.cms;

import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;

import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;
import kz.prilano.jce.provider.GammaTechProvider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

public class RevokeRequest
    extends CMSSignedData
{
    public RevokeRequest(byte[] encoded) throws CMSException
    {
        super(encoded);
    }

    /**
     * The unsigned request to revoke the certificate for the reason.
     */
    public RevokeRequest(X509Certificate certificate, int reason) throws Exception
    {
        super(new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(new DERSequence(new ASN1Encodable[]{
            new IssuerAndSerialNumber(X509Name.getInstance(certificate.getIssuerX500Principal().getEncoded()),
                                      certificate.getSerialNumber()),
            new CRLReason(reason)}).getEncoded()), true, GammaTechProvider.PROVIDER_NAME).getEncoded());
    }

    public byte[] getSignedRequest(PrivateKey key, X509Certificate certificate) throws Exception
    {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Keys from GammaTechProvider.withOid are proxies, but they still implement RSAPrivateKey
        // when the wrapped key does, so RSA keys get SHA-1 here and any other key gets the GOST
        // digest.
        generator.addSigner(key, certificate, key instanceof RSAPrivateKey ? CMSSignedDataGenerator.DIGEST_SHA1
            : CMSSignedDataGenerator.DIGEST_GOST3411G);
        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(Collections.singletonList(certificate)), GammaTechProvider.PROVIDER_NAME));
        return generator.generate(getSignedContent(), true, GammaTechProvider.PROVIDER_NAME).getEncoded();
    }

    public boolean verifyRevSignRequest(byte[] signedRequest)
    {
        return new Pkcs7Data(signedRequest).verify();
    }
}
