/*
 * Stand-in for the maker's MSTemplate (part of its BouncyCastle fork): the certification request
 * attributes that ask for a certificate template, an extension request with the certificate
 * template name extension (1.3.6.1.4.1.311.20.2) holding the template text.
 */
package kz.prilano.asn1.cms;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;

public class MSTemplate
{
    private static final ASN1ObjectIdentifier certificateTemplateName = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2");

    public static ASN1Set getASN1Template(String template)
    {
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        extensions.addExtension(certificateTemplateName, false, new DERBMPString(template.trim()));
        return new DERSet(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                                        new DERSet(extensions.generate())));
    }
}
