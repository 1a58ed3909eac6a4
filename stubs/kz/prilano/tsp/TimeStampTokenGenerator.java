/*
 * Stand-in for the maker's TimeStampTokenGenerator (part of its BouncyCastle fork):
 * BouncyCastle's, signing through the GammaTech provider with its keys, ECGOST34310 for GOST keys
 * and SHA1WITHRSA for RSA keys.
 */
package kz.prilano.tsp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import kz.prilano.jce.provider.GammaTechProvider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class TimeStampTokenGenerator
    extends org.bouncycastle.tsp.TimeStampTokenGenerator
{
    public TimeStampTokenGenerator(PrivateKey key, X509Certificate cert, String digestOID, String tsaPolicyOID)
        throws Exception
    {
        super(signer(key, cert), new ASN1ObjectIdentifier(tsaPolicyOID));
    }

    private static SignerInfoGenerator signer(PrivateKey key, X509Certificate cert) throws Exception
    {
        String algorithm = key instanceof RSAPrivateKey ? "SHA1WITHRSA" : "GOST3411WITHECGOST3410";
        return new JcaSignerInfoGeneratorBuilder(
            new JcaDigestCalculatorProviderBuilder().setProvider(GammaTechProvider.PROVIDER_NAME).build())
            .build(new JcaContentSignerBuilder(algorithm).setProvider(GammaTechProvider.PROVIDER_NAME).build(key), cert);
    }
}
