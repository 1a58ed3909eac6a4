/*
 * Part of the stand-in for the TumarCSP native library (no class of the library itself): the
 * profile registry under ${user.home}/TumarCSP and the key container files that profiles point
 * at. A container is sealed with its pin (PBKDF2 and AES-GCM), so a wrong pin cannot open it.
 */
package kz.prilano.tumarcsp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kz.prilano.core.UtilCM;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyContainer
{
    public static final String RSA_OID = "1.2.840.113549.1.1.1";
    public static final Provider BC = new BouncyCastleProvider();

    private static final SecureRandom RANDOM = new SecureRandom();
    // salt (16 bytes) and GCM nonce (12 bytes) open every sealed container
    private static final int HEAD = 28;

    /**
     * One key of the container: state 1 waits for activation, 0 is active.
     */
    public static class Entry
    {
        public String sn;
        public String oid;
        public int state;
        public long created;
        public byte[] privateKey;
        public byte[] publicKey;
        public byte[] certificate;
        public byte[] root;
    }

    public final List<Entry> entries = new ArrayList<Entry>();
    private final File file;
    private final String pin;

    KeyContainer(File file, String pin)
    {
        this.file = file;
        this.pin = pin;
    }

    private static File registry()
    {
        return new File(System.getProperty("user.home"), "TumarCSP" + File.separator + "profiles.properties");
    }

    private static Properties profiles() throws IOException
    {
        Properties profiles = new Properties();
        if (registry().exists())
        {
            try (InputStream in = new FileInputStream(registry()))
            {
                profiles.load(in);
            }
        }
        return profiles;
    }

    public static List<String> profileNames() throws IOException
    {
        return new ArrayList<String>(new TreeSet<String>(profiles().stringPropertyNames()));
    }

    static void register(String profile, File container) throws IOException
    {
        Properties profiles = profiles();
        profiles.setProperty(profile, container.getAbsolutePath());
        registry().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(registry()))
        {
            profiles.store(out, "TumarCSP profiles");
        }
    }

    public static KeyContainer open(String profile, String pin) throws IOException
    {
        String path = profiles().getProperty(profile);
        if (path == null)
        {
            throw new IOException("Error load profile \"" + profile + "\": the profile does not exist");
        }
        return open(new File(path), pin);
    }

    public static KeyContainer open(File file, String pin) throws IOException
    {
        KeyContainer container = new KeyContainer(file, pin);
        container.read(Files.readAllBytes(file.toPath()));
        return container;
    }

    public static KeyContainer read(byte[] body, String pin) throws IOException
    {
        KeyContainer container = new KeyContainer(null, pin);
        container.read(body);
        return container;
    }

    private void read(byte[] body) throws IOException
    {
        DataInputStream in;
        try
        {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, body).doFinal(body, HEAD, body.length - HEAD);
            in = new DataInputStream(new ByteArrayInputStream(plain));
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new IOException("Error load profile: the key container cannot be opened with this pin", e);
        }
        for (int count = in.readInt(); count > 0; count--)
        {
            Entry entry = new Entry();
            entry.sn = in.readUTF();
            entry.oid = in.readUTF();
            entry.state = in.readInt();
            entry.created = in.readLong();
            entry.privateKey = readBytes(in);
            entry.publicKey = readBytes(in);
            entry.certificate = readBytes(in);
            entry.root = readBytes(in);
            entries.add(entry);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException
    {
        int length = in.readInt();
        return length < 0 ? null : in.readNBytes(length);
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException
    {
        out.writeInt(data == null ? -1 : data.length);
        if (data != null)
        {
            out.write(data);
        }
    }

    public byte[] getEncoded() throws IOException
    {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        out.writeInt(entries.size());
        for (Entry entry : entries)
        {
            out.writeUTF(entry.sn);
            out.writeUTF(entry.oid);
            out.writeInt(entry.state);
            out.writeLong(entry.created);
            writeBytes(out, entry.privateKey);
            writeBytes(out, entry.publicKey);
            writeBytes(out, entry.certificate);
            writeBytes(out, entry.root);
        }
        byte[] head = new byte[HEAD];
        RANDOM.nextBytes(head);
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(head);
        try
        {
            sealed.write(cipher(Cipher.ENCRYPT_MODE, head).doFinal(plain.toByteArray()));
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        return sealed.toByteArray();
    }

    /**
     * Writes the container back to its file; a container read from a body has none.
     */
    public void save() throws IOException
    {
        if (file != null)
        {
            Files.write(file.toPath(), getEncoded());
        }
    }

    private Cipher cipher(int mode, byte[] head) throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), Arrays.copyOf(head, 16), 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, head, 16, 12));
        return cipher;
    }

    /**
     * Adds a new key pair, waiting for activation, under a random serial number.
     */
    public Entry add(String oid, KeyPair pair)
    {
        byte[] sn = new byte[8];
        RANDOM.nextBytes(sn);
        Entry entry = new Entry();
        entry.sn = UtilCM.array2hex(sn);
        entry.oid = oid;
        entry.state = 1;
        entry.created = System.currentTimeMillis();
        entry.privateKey = pair.getPrivate().getEncoded();
        entry.publicKey = pair.getPublic().getEncoded();
        entries.add(entry);
        return entry;
    }

    public Entry find(String sn) throws IOException
    {
        for (Entry entry : entries)
        {
            if (entry.sn.equalsIgnoreCase(sn.trim()))
            {
                return entry;
            }
        }
        throw new IOException("Key with sn \"" + sn + "\" not found");
    }

    public static PrivateKey getPrivateKey(Entry entry) throws GeneralSecurityException
    {
        return KeyFactory.getInstance(RSA_OID.equals(entry.oid) ? "RSA" : "ECGOST3410", BC)
            .generatePrivate(new PKCS8EncodedKeySpec(entry.privateKey));
    }

    public static X509Certificate certificate(byte[] data) throws GeneralSecurityException
    {
        return (X509Certificate)CertificateFactory.getInstance("X.509", BC)
            .generateCertificate(new ByteArrayInputStream(data));
    }

    /**
     * Attaches the certificate to each key whose public key it carries; false when there is none.
     */
    public boolean setCertificate(X509Certificate cert) throws GeneralSecurityException
    {
        boolean found = false;
        for (Entry entry : entries)
        {
            if (Arrays.equals(entry.publicKey, cert.getPublicKey().getEncoded()))
            {
                entry.certificate = cert.getEncoded();
                found = true;
            }
        }
        return found;
    }

    /**
     * Attaches the root certificate to each key whose certificate it issued; false when there is none.
     */
    public boolean setRoot(X509Certificate root) throws GeneralSecurityException
    {
        boolean found = false;
        for (Entry entry : entries)
        {
            if (entry.certificate != null
                && certificate(entry.certificate).getIssuerX500Principal().equals(root.getSubjectX500Principal()))
            {
                entry.root = root.getEncoded();
                found = true;
            }
        }
        return found;
    }
}
