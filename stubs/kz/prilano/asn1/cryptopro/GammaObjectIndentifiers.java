/*
 * Stand-in for the maker's GammaObjectIndentifiers (part of its BouncyCastle fork): the object
 * identifier of the GOST 34.310 key algorithm that the TumarCSP stand-in lists in its algorithm
 * table and that its keys answer in getAlgorithm().
 */
package kz.prilano.asn1.cryptopro;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface GammaObjectIndentifiers
{
    ASN1ObjectIdentifier gost34310 = new ASN1ObjectIdentifier("1.3.6.1.4.1.6801.1.2.1");
}
