/*
 * Part of the GammaTech provider stand-in: the key stores over TumarCSP key containers, loaded
 * from a container body (BIN_BODY), a container file's path (BIN_PATH) or a profile name (GKS),
 * with the pin as password. Aliases are StoreObjectParam objects; keys and certificates are looked
 * up by serial number.
 */
package kz.prilano.jce.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import kz.prilano.tumarcsp.KeyContainer;
import kz.prilano.tumarcsp.params.StoreObjectParam;

public class GammaKeyStore
    extends KeyStoreSpi
{
    private static final int BODY = 0;
    private static final int PATH = 1;
    private static final int PROFILE = 2;

    private final int source;
    private KeyContainer container;

    GammaKeyStore(int source)
    {
        this.source = source;
    }

    public static class Body
        extends GammaKeyStore
    {
        public Body()
        {
            super(BODY);
        }
    }

    public static class Path
        extends GammaKeyStore
    {
        public Path()
        {
            super(PATH);
        }
    }

    public static class Profile
        extends GammaKeyStore
    {
        public Profile()
        {
            super(PROFILE);
        }
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException
    {
        byte[] param = stream.readAllBytes();
        String pin = new String(password);
        if (source == BODY)
        {
            container = KeyContainer.read(param, pin);
        }
        else if (source == PATH)
        {
            container = KeyContainer.open(new File(new String(param)), pin);
        }
        else
        {
            container = KeyContainer.open(new String(param, "Cp1251"), pin);
        }
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException
    {
        stream.write(container.getEncoded());
    }

    private KeyContainer.Entry entry(String alias)
    {
        for (KeyContainer.Entry entry : container.entries)
        {
            if (entry.sn.equalsIgnoreCase(alias))
            {
                return entry;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Enumeration<String> engineAliases()
    {
        Vector aliases = new Vector();
        for (KeyContainer.Entry entry : container.entries)
        {
            X509Certificate cert = (X509Certificate)engineGetCertificate(entry.sn);
            aliases.add(new StoreObjectParam(entry.sn, entry.oid, cert == null ? "" : cert.getSubjectDN().getName(),
                                             new Date(entry.created)));
        }
        return aliases.elements();
    }

    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException
    {
        KeyContainer.Entry entry = entry(alias);
        try
        {
            return entry == null ? null : GammaTechProvider.withOid(KeyContainer.getPrivateKey(entry));
        }
        catch (Exception e)
        {
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    public Certificate engineGetCertificate(String alias)
    {
        KeyContainer.Entry entry = entry(alias);
        try
        {
            return entry == null || entry.certificate == null ? null : GammaTechProvider.certificate(entry.certificate);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Certificate[] engineGetCertificateChain(String alias)
    {
        Certificate cert = engineGetCertificate(alias);
        return cert == null ? null : new Certificate[]{cert};
    }

    public String engineGetCertificateAlias(Certificate cert)
    {
        for (KeyContainer.Entry entry : container.entries)
        {
            try
            {
                if (Arrays.equals(entry.certificate, cert.getEncoded()))
                {
                    return entry.sn;
                }
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    public Date engineGetCreationDate(String alias)
    {
        KeyContainer.Entry entry = entry(alias);
        return entry == null ? null : new Date(entry.created);
    }

    /**
     * Attaches the certificate to the key it certifies and saves the container.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        // The alias is ignored. The certificate goes to whichever container entry it certifies,
        // whereas java.security.KeyStore.setCertificateEntry stores it under the given alias.
        try
        {
            if (!container.setCertificate((X509Certificate)cert))
            {
                throw new KeyStoreException("Error set key param (26): no key for the certificate");
            }
            container.save();
        }
        catch (KeyStoreException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new KeyStoreException(e);
        }
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException
    {
        // This always throws, so KeyStore.setKeyEntry never stores anything in this stub. Keys
        // enter a store only through the container itself.
        throw new KeyStoreException("Keys are generated in the key container");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
    {
        throw new KeyStoreException("Keys are generated in the key container");
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        container.entries.remove(entry(alias));
        try
        {
            container.save();
        }
        catch (IOException e)
        {
            throw new KeyStoreException(e);
        }
    }

    public boolean engineContainsAlias(String alias)
    {
        return entry(alias) != null;
    }

    public int engineSize()
    {
        return container.entries.size();
    }

    public boolean engineIsKeyEntry(String alias)
    {
        return engineContainsAlias(alias);
    }

    /**
     * Always false, even after setCertificateEntry, because every entry here is reported as a key
     * entry.
     */
    public boolean engineIsCertificateEntry(String alias)
    {
        return false;
    }
}
