/*
 * Stand-in for the maker's XML signature initialiser: initialises Apache Santuario and registers
 * the GOST signature and digest URIs with the GammaTech provider's ECGOST34310 signature and
 * GOST 34.11 digest.
 */
package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

public class JCPXMLDSigInit
{
    public static final String URI_GOST_SIGN = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
    public static final String URI_GOST_DIGEST = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";

    private static boolean initialized = false;

    public static synchronized void init() throws Exception
    {
        if (!initialized)
        {
            // signed documents stay on their lines: no breaks inside the signature or its Base64
            System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
            org.apache.xml.security.Init.init();
            JCEMapper.register(URI_GOST_DIGEST, new JCEMapper.Algorithm("", "GOST3411", "MessageDigest"));
            JCEMapper.register(URI_GOST_SIGN, new JCEMapper.Algorithm("ECGOST3410", "ECGOST34310", "Signature"));
            SignatureAlgorithm.register(URI_GOST_SIGN, GostSignature.class);
            initialized = true;
        }
    }

    /**
     * The GOST signature algorithm of XML signatures, over java.security.Signature as Santuario's
     * RSA algorithms are.
     */
    public static class GostSignature
        extends SignatureBaseRSA
    {
        public GostSignature() throws XMLSignatureException
        {
            super();
        }

        public String engineGetURI()
        {
            return URI_GOST_SIGN;
        }
    }
}
