/*
 * Stand-in for the maker's OCSPRequest (part of its BouncyCastle fork): BouncyCastle's with the
 * maker's constructor from DER bytes.
 */
package kz.prilano.asn1.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.Signature;
import org.bouncycastle.asn1.ocsp.TBSRequest;

public class OCSPRequest
    extends org.bouncycastle.asn1.ocsp.OCSPRequest
{
    public OCSPRequest(TBSRequest tbsRequest, Signature optionalSignature)
    {
        super(tbsRequest, optionalSignature);
    }

    public OCSPRequest(byte[] encoded) throws IOException
    {
        super((ASN1Sequence)ASN1Object.fromByteArray(encoded));
    }
}
