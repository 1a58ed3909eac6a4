/*
 * Stand-in for the Java binding of the TumarCSP native library, a device driver that cannot be had
 * here: a pure-Java CSP that keeps profiles and key containers in files (KeyContainer). Tokens are
 * not emulated; their profiles keep containers in files like "file" ones. GOST is BouncyCastle's
 * GOST R 34.10-2001 with GOST R 34.11-94.
 */
package kz.prilano.tumarcsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;

public class TumarCspFunctions
{
    private static final int VERSION = 0x310;
    private static final int NO_CONTAINER = 0xF0000000;
    private static final int DELETE_KEYSET = 16;
    private static final String PBE = "PBEWithSHA1AndDESede";

    /**
     * The algorithm table, one row per algorithm: code, id, secret bits, public bits, OID, name,
     * type (2 - EC, 3 - RSA), maximal level.
     */
    private static final Object[][] ALGORITHMS = {
        {0xAA3A, 1, 256, 512, GammaObjectIndentifiers.gost34310.getId(), "GOST 34.310-2004", 2, 4},
        {0x2400, 2, 2048, 2048, KeyContainer.RSA_OID, "RSA", 3, 4}
    };

    /**
     * Key storage devices whose profiles this CSP creates.
     */
    private static final String[] DEVICES = {"file", "kztoken", "j-token"};

    private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private static class Context
    {
        KeyContainer container;
        String pin;
        String sn;
        // position of the running enumeration
        int next;
    }

    private static Number handle(Object object)
    {
        long handle = lastHandle.incrementAndGet();
        handles.put(handle, object);
        return handle;
    }

    private static Context context(Number hProv)
    {
        return (Context)handles.get(hProv.longValue());
    }

    static KeyContainer container(Number hProv)
    {
        return context(hProv).container;
    }

    private static RuntimeException error(Exception e)
    {
        return e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage(), e);
    }

    private static byte[] intToByte(int value)
    {
        return new byte[]{(byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24)};
    }

    /**
     * Opens a context. NO_CONTAINER opens none; otherwise the location from cpUrlToNewUrl names
     * the profile, the pin and optionally one key, and DELETE_KEYSET deletes that key or, without
     * one, every key of the profile.
     */
    public static Number cpAcquireContext(String location, int flags, int provType, Object reserved)
    {
        final Context context = new Context();
        if (flags != NO_CONTAINER)
        {
            String[] parts = location.split("\u0000", -1);
            try
            {
                context.container = KeyContainer.open(parts[0], parts[1]);
                context.pin = parts[1];
                context.sn = parts.length > 2 ? parts[2] : null;
                if (flags == DELETE_KEYSET)
                {
                    context.container.entries.removeIf(e -> context.sn == null || e.sn.equalsIgnoreCase(context.sn));
                    context.container.save();
                }
            }
            catch (Exception e)
            {
                throw error(e);
            }
        }
        return handle(context);
    }

    public static void cpReleaseContext(Number hProv, int flags)
    {
        handles.remove(hProv.longValue());
    }

    /**
     * Mode 0 gives the location of a profile opened with a pin, mode 1 the location of one key of
     * such a location.
     */
    public static String cpUrlToNewUrl(String url, String value, int mode, Number hProv)
    {
        return url + "\u0000" + value;
    }

    /**
     * Enumerations start with flags 1 and go on with flags 0 until null: 57 the profile names, 52
     * and 51 one column of the algorithm table, 44 the storage devices, 5 the version (one item).
     */
    public static byte[] cpGetProvParamByte(Number hProv, int param, int flags, int paramType)
    {
        Context context = context(hProv);
        if (flags == 1)
        {
            context.next = 0;
        }
        try
        {
            switch (param)
            {
            case 5:
                return context.next++ == 0 ? intToByte(VERSION) : null;
            case 57:
                List<String> names = KeyContainer.profileNames();
                return context.next < names.size() ? names.get(context.next++).getBytes("UTF-8") : null;
            case 51:
            case 52:
                if (context.next >= ALGORITHMS.length)
                {
                    return null;
                }
                Object value = ALGORITHMS[context.next++][paramType];
                return value instanceof String ? ((String)value).getBytes("Cp1251") : intToByte((Integer)value);
            case 44:
                return context.next < DEVICES.length ? DEVICES[context.next++].getBytes("Cp1251") : null;
            default:
                return null;
            }
        }
        catch (Exception e)
        {
            throw error(e);
        }
    }

    /**
     * Parameter 62 activates the key whose serial number the data holds.
     */
    public static void cpSetProvParam(Number hProv, int param, byte[] data, int flags)
    {
        if (param != 62)
        {
            throw new IllegalArgumentException("Bad provider parameter: " + param);
        }
        try
        {
            container(hProv).find(new String(data)).state = 0;
            container(hProv).save();
        }
        catch (Exception e)
        {
            throw error(e);
        }
    }

    /**
     * Registers the profile; its container is the file optName/drv.driverSpecific, created empty
     * under the pin when it does not exist yet.
     */
    public static String cpCreateProfile(String profile, String dev, String drv, String pin, String optName,
                                         String driverSpecific, int algExch, int algSign, Number hProv)
    {
        File file = new File(optName, drv + "." + driverSpecific);
        try
        {
            if (!file.exists())
            {
                new KeyContainer(file, pin).save();
            }
            KeyContainer.register(profile, file);
        }
        catch (Exception e)
        {
            throw error(e);
        }
        return profile;
    }

    /**
     * The key of a key location, or all keys of a profile location.
     */
    public static Number cpGetUserKey(Number hProv, int keySpec)
    {
        Context context = context(hProv);
        try
        {
            return handle(context.sn == null ? context.container : context.container.find(context.sn));
        }
        catch (Exception e)
        {
            throw error(e);
        }
    }

    public static void cpDestroyKey(Number hProv, Number hKey)
    {
        handles.remove(hKey.longValue());
    }

    private static KeyContainer.Entry entry(Number hKey)
    {
        Object key = handles.get(hKey.longValue());
        if (!(key instanceof KeyContainer.Entry))
        {
            throw new IllegalArgumentException("The location names no key");
        }
        return (KeyContainer.Entry)key;
    }

    /**
     * Parameter 26 attaches a user certificate to the key it certifies, 68 a root certificate to
     * the keys whose certificates it issued.
     */
    public static void cpSetKeyParam(Number hProv, Number hKey, int param, byte[] data, int flags)
    {
        boolean set;
        try
        {
            X509Certificate cert = KeyContainer.certificate(data);
            set = (param == 26 && container(hProv).setCertificate(cert))
                || (param == 68 && container(hProv).setRoot(cert));
            container(hProv).save();
        }
        catch (Exception e)
        {
            set = false;
        }
        if (!set)
        {
            throw new RuntimeException("Error set key param (" + param + ")");
        }
    }

    private static List<Certificate> chain(KeyContainer.Entry entry) throws Exception
    {
        if (entry.certificate == null)
        {
            throw new IllegalStateException("Key with sn \"" + entry.sn + "\" has no certificate");
        }
        List<Certificate> chain = new ArrayList<Certificate>();
        chain.add(KeyContainer.certificate(entry.certificate));
        if (entry.root != null)
        {
            chain.add(KeyContainer.certificate(entry.root));
        }
        return chain;
    }

    /**
     * Parameter 69 gives the key's certificate chain as PKCS#7.
     */
    public static byte[] cpGetKeyParamData(Number hProv, Number hKey, int param, int flags)
    {
        if (param != 69)
        {
            throw new IllegalArgumentException("Bad key parameter: " + param);
        }
        try
        {
            return CertificateFactory.getInstance("X.509").generateCertPath(chain(entry(hKey))).getEncoded("PKCS7");
        }
        catch (Exception e)
        {
            throw error(e);
        }
    }

    /**
     * Type 48 exports the private key as encrypted PKCS#8, 49 the key and its certificates as
     * PKCS#12, both under the password.
     */
    public static byte[] cpExportKeyData(Number hProv, Number hKey, byte[] password, int type, int flags)
    {
        KeyContainer.Entry entry = entry(hKey);
        char[] pass = new String(password).toCharArray();
        try
        {
            PrivateKey key = KeyContainer.getPrivateKey(entry);
            if (type == 48)
            {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                Cipher cipher = Cipher.getInstance(PBE);
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(PBE).generateSecret(new PBEKeySpec(pass)),
                            new PBEParameterSpec(salt, 10000));
                return new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded())).getEncoded();
            }
            if (type == 49)
            {
                KeyStore pkcs12 = KeyStore.getInstance("PKCS12-3DES-3DES", KeyContainer.BC);
                pkcs12.load(null, null);
                pkcs12.setKeyEntry(entry.sn, key, pass, chain(entry).toArray(new Certificate[0]));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                pkcs12.store(out, pass);
                return out.toByteArray();
            }
        }
        catch (Exception e)
        {
            throw error(e);
        }
        throw new IllegalArgumentException("Bad export type: " + type);
    }

    /**
     * Imports the keys of a container body, opened with the context's pin, into its container.
     */
    public static void cpImportKey(Number hProv, byte[] keyData, int length, byte[] name, int flags)
    {
        Context context = context(hProv);
        try
        {
            context.container.entries.addAll(KeyContainer.read(Arrays.copyOf(keyData, length), context.pin).entries);
            context.container.save();
        }
        catch (Exception e)
        {
            throw error(e);
        }
    }

    public static byte[] cpGetTumarCspBuild()
    {
        return (((VERSION >> 8) & 0xF) + ", " + ((VERSION >> 4) & 0xF) + ", " + (VERSION & 0xF))
            .getBytes(Charset.defaultCharset());
    }

    /**
     * The bitness of the running core: this stand-in runs in the JVM.
     */
    public static Integer cpGetTumarCspBit()
    {
        return Integer.valueOf(System.getProperty("sun.arch.data.model"));
    }
}
