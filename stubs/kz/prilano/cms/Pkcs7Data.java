/*
 * Stand-in for the maker's Pkcs7Data (part of its BouncyCastle fork): CMS SignedData, attached or
 * with its detached content (a missing or empty content means attached), whose signatures are
 * checked through the GammaTech provider against the certificates it carries.
 */
package kz.prilano.cms;

import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import kz.prilano.jce.provider.GammaTechProvider;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class Pkcs7Data
{
    private final CMSSignedData signedData;

    public Pkcs7Data(byte[] pkcs7)
    {
        this(pkcs7, null);
    }

    public Pkcs7Data(byte[] pkcs7, byte[] content)
    {
        try
        {
            signedData = content == null || content.length == 0 ? new CMSSignedData(pkcs7)
                : new CMSSignedData(new CMSProcessableByteArray(content), pkcs7);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Bad PKCS7 data: " + e.getMessage(), e);
        }
    }

    public CertStore getCertStore() throws Exception
    {
        return signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
    }

    /**
     * True when there are signers and each signature checks with the signer's certificate.
     */
    public Boolean verify()
    {
        try
        {
            CertStore certs = getCertStore();
            Collection<?> signers = signedData.getSignerInfos().getSigners();
            for (Object object : signers)
            {
                SignerInformation signer = (SignerInformation)object;
                Iterator<?> cert = certs.getCertificates(signer.getSID()).iterator();
                if (!cert.hasNext() || !signer.verify((X509Certificate)cert.next(), GammaTechProvider.PROVIDER_NAME))
                {
                    return false;
                }
            }
            return !signers.isEmpty();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("PKCS7 verification failed: " + e.getMessage(), e);
        }
    }
}
