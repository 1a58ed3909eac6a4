/*
 * Sets up a throwaway world for the applet tests. A temporary directory becomes user.home, a
 * TumarCSP applet is started there, and two test authorities issue certificates for the keys the
 * applet makes. The GOST authority is built in memory with BouncyCastle generators over the Gamma
 * provider. The RSA authority is an openssl key and certificate kept as ca.key and ca.pem in the
 * home directory. certifiedKey joins the pieces: the applet makes a key and a PKCS#10 request,
 * issue signs it with the matching authority, and both certificates go back into the profile.
 */
package kz.prilano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.jce.provider.GammaTechProvider;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * A TumarCSP applet started on a fresh user.home, with two test CAs: a GOST one on BouncyCastle and
 * an RSA one on openssl.
 */
public class CspFixture {
    /**
     * One PIN for every profile and key the tests create.
     */
    public static final String PIN = "123456";
    public static final String GOST = GammaObjectIndentifiers.gost34310.getId();
    static final String RSA = "1.2.840.113549.1.1.1";
    static final String GAMMA = GammaTechProvider.PROVIDER_NAME;

    /**
     * Temporary directory that serves as user.home; openssl runs in it and writes its files here.
     */
    final Path home;
    public final TumarCSP applet;
    private KeyPair gostCaKeys;
    private X509Certificate gostCa;

    public CspFixture() throws Exception {
        home = Files.createTempDirectory("tumarcsp");
        // user.home is set before the applet is built and started, so paths the applet derives
        // from it, such as getUserHomePath and getSecondKeysPath, fall inside the temporary
        // directory; the property changes for the whole JVM.
        System.setProperty("user.home", home.toString());
        applet = new TumarCSP();
        applet.init();
    }

    public String keys() {
        return home.resolve("keys").toString();
    }

    /**
     * Merges stderr into the output and reads it to the end before waitFor; a non-zero exit fails
     * the test with that output as the message.
     */
    static String openssl(Path dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * The regex adds a newline after each run of 64 characters, so 130 Base64 characters become
     * lines of 64, 64 and 2.
     */
    Path pem(String name, String type, String base64) throws Exception {
        return Files.writeString(home.resolve(name),
                "-----BEGIN " + type + "-----\n" + base64.replaceAll("(.{64})", "$1\n") + "\n-----END " + type + "-----\n");
    }

    /** The CA certificate, Base64: the GOST CA's or the RSA one's. */
    public String root(boolean gost) throws Exception {
        if (gost) {
            // The GOST authority is made once per fixture and cached; its certificate is
            // self-signed, since subject and issuer are the same name.
            if (gostCa == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", GAMMA);
                generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
                gostCaKeys = generator.generateKeyPair();
                X509Name name = new X509Name("CN=Test GOST CA");
                gostCa = sign(name, name, gostCaKeys, true);
            }
            return new String(Base64.encode(gostCa.getEncoded()));
        }
        // openssl only runs when ca.pem is missing, so one home keeps one RSA authority.
        if (!Files.exists(home.resolve("ca.pem"))) {
            openssl(home, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
                    "-subj", "/CN=Test RSA CA", "-days", "30");
        }
        // Strips the BEGIN and END lines and all whitespace, leaving bare Base64.
        return Files.readString(home.resolve("ca.pem")).replaceAll("-----[^-]+-----|\\s", "");
    }

    /**
     * Takes only the public key from keys and always signs with the GOST authority's private key,
     * so gostCaKeys must exist; an end-entity certificate also needs gostCa for its key
     * identifier.
     */
    private X509Certificate sign(X509Name subject, X509Name issuer, KeyPair keys, boolean ca)
            throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(issuer);
        generator.setSubjectDN(subject);
        // Valid from one minute back to 30 days ahead; the long literal keeps 86400000 × 30 =
        // 2592000000 from overflowing int, whose limit is 2147483647.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 30));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("GOST3411WITHECGOST3410");
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
        // End-entity certificates get the same authority key identifier and critical timeStamping
        // usage that ext.cnf gives the RSA ones.
        if (!ca) {
            generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                    new AuthorityKeyIdentifierStructure(gostCa));
            generator.addExtension(X509Extensions.ExtendedKeyUsage, true,
                    new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        return generator.generate(gostCaKeys.getPrivate(), GAMMA);
    }

    /** A CRL of the GOST CA that lists the serial numbers, DER. */
    public byte[] crl(BigInteger... revoked) throws Exception {
        // Makes sure the authority's keys exist before they sign the list; the issuer name matches
        // the one root uses.
        root(true);
        X509V2CRLGenerator generator = new X509V2CRLGenerator();
        generator.setIssuerDN(new X509Name("CN=Test GOST CA"));
        generator.setThisUpdate(new Date(System.currentTimeMillis() - 60000));
        generator.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        generator.setSignatureAlgorithm("GOST3411WITHECGOST3410");
        for (BigInteger serial : revoked) {
            generator.addCRLEntry(serial, new Date(), CRLReason.keyCompromise);
        }
        return generator.generate(gostCaKeys.getPrivate(), GAMMA).getEncoded();
    }

    /**
     * Issues a certificate for the Base64 PKCS#10 request, with an authority key identifier and the
     * critical timeStamping extended key usage; returns it Base64.
     */
    String issue(String request, boolean gost) throws Exception {
        root(gost);
        if (gost) {
            PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(Base64.decode(request));
            // The private half is null because sign uses the authority's key.
            KeyPair keys = new KeyPair(pkcs10.getPublicKey(GAMMA), null);
            X509Certificate cert = sign(pkcs10.getCertificationRequestInfo().getSubject(),
                    new X509Name("CN=Test GOST CA"), keys, false);
            return new String(Base64.encode(cert.getEncoded()));
        }
        // Request, extension file and certificate are rewritten on each call.
        pem("req.pem", "CERTIFICATE REQUEST", request);
        Files.writeString(home.resolve("ext.cnf"), "authorityKeyIdentifier=keyid\nextendedKeyUsage=critical,timeStamping\n");
        openssl(home, "x509", "-req", "-in", "req.pem", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial",
                String.valueOf(System.nanoTime()), "-days", "30", "-extfile", "ext.cnf", "-out", "cert.pem");
        return Files.readString(home.resolve("cert.pem")).replaceAll("-----[^-]+-----|\\s", "");
    }

    /**
     * Generates a key for the DN in the profile, imports its certificate and the CA's, and returns
     * the key's serial number.
     */
    public String certifiedKey(String profile, String dn, boolean gost) throws Exception {
        // Each assertion shows the applet's last error if it fails.
        String request = applet.genKeyAndGetPKCS10(dn, "", profile, PIN, gost ? GOST : RSA, "file", keys());
        assertNotNull(request, applet.getLastError());
        assertTrue(applet.importPKCS7(issue(request, gost), profile, PIN), applet.getLastError());
        // The authority's certificate is imported with the extra argument 68, unlike the user
        // certificate above.
        assertTrue(applet.importPKCS7(root(gost), profile, PIN, 68), applet.getLastError());
        // The DN is upper-cased to match how the applet stores subjects; the lookup must yield one
        // uppercase hex serial.
        String sn = applet.getCertificatesInfo(profile, PIN, 2, dn.toUpperCase(), false, true, ",");
        assertTrue(sn != null && sn.matches("[0-9A-F]+"), sn + " " + applet.getLastError());
        return sn;
    }
}
