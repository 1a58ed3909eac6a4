/*
 * Stand-in for the maker's CMSSignedDataGenerator (part of its BouncyCastle fork): BouncyCastle's
 * generator that also signs with the GammaTech provider's GOST keys, whose getAlgorithm() is the
 * GOST 34.310 OID.
 */
package kz.prilano.cms;

import java.security.PrivateKey;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;

public class CMSSignedDataGenerator
    extends org.bouncycastle.cms.CMSSignedDataGenerator
{
    /**
     * GOST 34.311, for which BouncyCastle's GOST R 34.11-94 stands in.
     */
    public static final String DIGEST_GOST3411G = DIGEST_GOST3411;

    protected String getEncOID(PrivateKey key, String digestOID)
    {
        return GammaObjectIndentifiers.gost34310.getId().equals(key.getAlgorithm()) ? ENCRYPTION_ECGOST3410
            : super.getEncOID(key, digestOID);
    }
}
