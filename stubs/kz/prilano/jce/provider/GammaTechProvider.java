/*
 * Stand-in for the maker's GammaTech JCE provider over the TumarCSP library: BouncyCastle 1.46's
 * services under this provider's name, plus the maker's own: the ECGOST34310 signature, key pair
 * generators that keep their keys in TumarCSP profiles, the TumarCSP key stores, and certificates
 * that name their signature algorithm the maker's way. Its keys answer getAlgorithm() with the OID
 * of their CSP algorithm.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.KeyContainer;
import kz.prilano.tumarcsp.TumarCspFunctions;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.JDKPKCS12KeyStore;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class GammaTechProvider
    extends Provider
{
    public static final String PROVIDER_NAME = "GammaTechProvider";

    public static final AlgUtil algUtil = new AlgUtil();

    public GammaTechProvider()
    {
        super(PROVIDER_NAME, "1.0", "GammaTech provider over TumarCSP (stand-in)");

        for (Map.Entry<Object, Object> entry : KeyContainer.BC.entrySet())
        {
            if (!entry.getKey().toString().startsWith("Provider."))
            {
                put(entry.getKey(), entry.getValue());
            }
        }
        put("Alg.Alias.Signature.ECGOST34310", "ECGOST3410");
        put("KeyPairGenerator.ECGOST34310", JDKKeyPairGenerator.ECGOST34310.class.getName());
        put("KeyPairGenerator.RSA", JDKKeyPairGenerator.RSA.class.getName());
        put("KeyStore.BIN_BODY", GammaKeyStore.Body.class.getName());
        put("KeyStore.BIN_PATH", GammaKeyStore.Path.class.getName());
        put("KeyStore.GKS", GammaKeyStore.Profile.class.getName());
        put("KeyStore.PKCS12_BODY", PKCS12Body.class.getName());
        put("KeyStore.PKCS12", PKCS12Path.class.getName());
        put("CertificateFactory.X.509", X509Factory.class.getName());
    }

    /**
     * The algorithms of the CSP's algorithm table.
     */
    public static class AlgUtil
    {
        /**
         * Algorithm OID to the key size its generator is initialised with.
         */
        public final Map<String, Integer> algKey = new HashMap<String, Integer>();

        AlgUtil()
        {
            Number oids = TumarCspFunctions.cpAcquireContext("", 0xF0000000, 0, null);
            Number sizes = TumarCspFunctions.cpAcquireContext("", 0xF0000000, 0, null);
            byte[] oid;
            for (int flags = 1; (oid = TumarCspFunctions.cpGetProvParamByte(oids, 52, flags, 4)) != null; flags = 0)
            {
                byte[] size = TumarCspFunctions.cpGetProvParamByte(sizes, 52, flags, 2);
                algKey.put(new String(oid), UtilCM.byteToInt(size, 0));
            }
            TumarCspFunctions.cpReleaseContext(oids, 0);
            TumarCspFunctions.cpReleaseContext(sizes, 0);
        }
    }

    /**
     * The key as this provider hands it out: it answers getAlgorithm() with the OID of its CSP
     * algorithm and does everything else as the BouncyCastle key does.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Key> T withOid(final T key)
    {
        // Any key whose algorithm is not exactly "RSA" is labelled with the GOST 34.310 OID.
        final String oid = "RSA".equals(key.getAlgorithm()) ? KeyContainer.RSA_OID
            : GammaObjectIndentifiers.gost34310.getId();
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        // The proxy implements every interface found up the key's class chain. Casts and
        // instanceof checks against interfaces such as RSAPrivateKey still succeed, but a cast to
        // a concrete BouncyCastle key class throws ClassCastException.
        for (Class<?> c = key.getClass(); c != null; c = c.getSuperclass())
        {
            Collections.addAll(interfaces, c.getInterfaces());
        }
        return (T)Proxy.newProxyInstance(GammaTechProvider.class.getClassLoader(),
            interfaces.toArray(new Class<?>[0]), (proxy, method, args) -> {
                if (method.getName().equals("getAlgorithm"))
                {
                    return oid;
                }
                try
                {
                    return method.invoke(key, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            });
    }

    public static X509Certificate certificate(byte[] encoded) throws CertificateException
    {
        return (X509Certificate)new X509Factory().engineGenerateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * X.509 certificates whose public keys answer their CSP algorithm OID and whose signature
     * algorithm is named "ECGOST34310" for GOST and "RSA" for RSA.
     */
    public static class X509Factory
        extends JDKX509CertificateFactory
    {
        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException
        {
            Certificate cert = super.engineGenerateCertificate(in);
            try
            {
                return cert == null ? null : new GammaCertificate(
                    X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
            }
            catch (IOException e)
            {
                throw new CertificateParsingException(e.toString());
            }
        }
    }

    public static class GammaCertificate
        extends X509CertificateObject
    {
        public GammaCertificate(X509CertificateStructure c) throws CertificateParsingException
        {
            super(c);
        }

        public PublicKey getPublicKey()
        {
            // BouncyCastle's certificate gives a key whose getAlgorithm() is a name such as "RSA".
            // This stub gives a withOid proxy that answers with the CSP algorithm OID instead.
            return withOid(super.getPublicKey());
        }

        public String getSigAlgName()
        {
            String name = super.getSigAlgName();
            // Renames BouncyCastle's answer. For example, "SHA1WITHRSA" becomes "RSA", and any
            // name containing "GOST" becomes "ECGOST34310". Other names pass through unchanged.
            return name.contains("GOST") ? "ECGOST34310" : name.endsWith("RSA") ? "RSA" : name;
        }
    }

    /**
     * The PKCS#12 key store loaded from its body; unlike BouncyCastle 1.46's, it reads GOST keys.
     */
    public static class PKCS12Body
        extends JDKPKCS12KeyStore.BCPKCS12KeyStore3DES
    {
        protected PrivateKey unwrapKey(AlgorithmIdentifier algId, byte[] data, char[] password, boolean wrongPKCS12Zero)
            throws IOException
        {
            try
            {
                String algorithm = algId.getObjectId().getId();
                PKCS12PBEParams params = new PKCS12PBEParams((ASN1Sequence)algId.getParameters());
                Cipher cipher = Cipher.getInstance(algorithm, KeyContainer.BC);
                cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(algorithm, KeyContainer.BC).generateSecret(new PBEKeySpec(password)),
                    new PBEParameterSpec(params.getIV(), params.getIterations().intValue()));
                byte[] key = cipher.doFinal(data);
                String keyAlgorithm = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key)).getAlgorithmId()
                    .getObjectId().getId();
                // The key factory is chosen by the decrypted PKCS#8 key's own algorithm OID rather
                // than by a fixed key type, so GOST keys reach BouncyCastle's matching factory.
                return KeyFactory.getInstance(keyAlgorithm, KeyContainer.BC).generatePrivate(new PKCS8EncodedKeySpec(key));
            }
            catch (GeneralSecurityException e)
            {
                throw new IOException("exception unwrapping private key - " + e, e);
            }
        }
    }

    /**
     * The PKCS#12 key store loaded from the path that the stream holds.
     */
    public static class PKCS12Path
        extends PKCS12Body
    {
        public void engineLoad(InputStream stream, char[] password) throws IOException
        {
            // Unlike BouncyCastle's PKCS#12 store, the stream carries a file path rather than the
            // store body. Its bytes are decoded with the platform charset.
            try (InputStream in = new FileInputStream(new String(stream.readAllBytes())))
            {
                super.engineLoad(in, password);
            }
        }
    }
}
