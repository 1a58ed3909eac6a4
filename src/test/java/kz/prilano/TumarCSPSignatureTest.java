/*
 * Runs the applet's signing, verification, certificate, revocation, key-export and conversion
 * calls against one profile, "user", that holds a GOST key and an RSA key. The results are checked
 * by independent means: BouncyCastle parses the CMS structures, the JDK's CertificateFactory and
 * KeyStore read certificates and keys, and the openssl command is run through CspFixture.openssl.
 * A failing applet call returns null or false and leaves its text in getLastError(), so the tests
 * read that right after the call that failed. Parameterized tests run once per key type, and the
 * gost flag picks the OID, subject and serial.
 */
package kz.prilano;

import static kz.prilano.CspFixture.GAMMA;
import static kz.prilano.CspFixture.GOST;
import static kz.prilano.CspFixture.PIN;
import static kz.prilano.CspFixture.RSA;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kz.prilano.functions.KeyStoreFunctions;
import kz.prilano.functions.PKCSFunctions;
import kz.prilano.functions.VerifyFunctions;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * CMS and raw signatures, certificate checks, revocation requests, key export and the converter, for
 * a GOST and an RSA key of one profile.
 */
class TumarCSPSignatureTest extends CspTest {
    /**
     * Used for the import, export and delete calls the applet object is not asked to make.
     */
    private final PKCSFunctions pkcs = new PKCSFunctions();

    /**
     * Maps the key-type flag to the serial-number string the applet uses to select that key.
     */
    private static String sn(boolean gost) {
        return gost ? gostSn : rsaSn;
    }

    /**
     * Turns a base64 certificate string from the applet into an X509Certificate, so that its
     * serial can be compared with decoded ASN.1 values.
     */
    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void messagesAreSignedAndVerified(boolean gost) throws Exception {
        // oid picks the signature algorithm, and part is the subject CN that selects the
        // certificate in the profile.
        String oid = gost ? GOST : RSA;
        String part = gost ? "GOST USER" : "RSA USER";
        // The trailing flag is false for a signature that carries its content and true for a
        // detached one, as the verify calls below show.
        String attached = applet.signString("Hello", part, "user", PIN, oid, false);
        String detached = applet.signString("Hello", part, "user", PIN, oid, true);
        // Both null and "" as content make verification use the content embedded in the signature.
        assertTrue(applet.verifyString(null, attached), applet.getLastError());
        assertTrue(applet.verifyString("", attached), applet.getLastError());
        assertTrue(applet.verifyString("Hello", detached), applet.getLastError());
        // assertNotEquals accepts either false or null, and the error text must then name the
        // message-digest attribute, so the failure comes from the content mismatch and not from a
        // parsing error.
        assertNotEquals(Boolean.TRUE, applet.verifyString("Hallo", detached));
        assertTrue(applet.getLastError().contains("message-digest"), applet.getLastError());
        // The certificate embedded in the signature must be the one stored under the key's serial,
        // which shows that selecting by CN found the same key.
        assertEquals(applet.getCertificate("user", PIN, sn(gost)), applet.getCertificateFromPKCS7(attached));

        // Cyrillic text written as UTF-8 makes the charset matter. Mode 1 tells createPKCS7 to
        // read the first argument as a file path.
        Path message = Files.writeString(csp.home.resolve("message.txt"), "Привет", StandardCharsets.UTF_8);
        String fromFile = applet.createPKCS7(message.toString(), 1, "", "CN=" + part + ",O=ORG", false, "user",
                PIN, oid, true);
        // The string is encoded with the given UTF-8 charset before hashing, so it only verifies
        // because the file was written in the same encoding.
        assertTrue(applet.verifyPKCS7("Привет", fromFile, "UTF-8"), applet.getLastError());
        // Stores the DER signature so that verifyPKCS7 can read both files (modes 1 and 1), and so
        // that openssl can check the same file below.
        Path signature = Files.write(csp.home.resolve("message.p7s"), Base64.decode(fromFile));
        assertTrue(applet.verifyPKCS7(message.toString(), 1, signature.toString(), 1, ""), applet.getLastError());

        // Mode 0 signs the string itself, and the windows-1251 charset decides which bytes get
        // signed and embedded.
        String bySerial = applet.createPKCS7("Привет", 0, "user", PIN, sn(gost), false, "windows-1251");
        assertTrue(applet.verifyPKCS7(null, 0, bySerial, 0, ""), applet.getLastError());
        // The embedded content must equal the windows-1251 bytes, not the UTF-8 ones.
        assertArrayEquals("Привет".getBytes("windows-1251"),
                (byte[]) new CMSSignedData(Base64.decode(bySerial)).getSignedContent().getContent());
        // The openssl checks run for the RSA key only.
        if (!gost) {
            Files.write(csp.home.resolve("attached.p7s"), Base64.decode(bySerial));
            // -noverify skips checking the certificate chain, so only the signature and content
            // are verified. -out pulls the embedded content out.
            assertTrue(CspFixture.openssl(csp.home, "cms", "-verify", "-noverify", "-inform", "DER", "-in",
                    "attached.p7s", "-out", "content.txt").contains("Verification successful"));
            // -binary stops openssl from converting line endings to canonical form, which would
            // change the digest of the detached content.
            assertTrue(CspFixture.openssl(csp.home, "cms", "-verify", "-noverify", "-inform", "DER", "-in",
                    "message.p7s", "-content", "message.txt", "-binary").contains("Verification successful"));
        }
        // An unknown OID makes signString return null, and the error quotes the OID.
        assertNull(applet.signString("Hello", part, "user", PIN, "1.2.3", false));
        assertEquals("Bad alg OID: \"1.2.3\"", applet.getLastError());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void rawSignaturesAreMadeAndChecked(boolean gost) {
        // generateSign and verifySign take the message as base64.
        String message = new String(Base64.encode("data".getBytes()));
        String signature = applet.generateSign(message, "user", PIN, sn(gost));
        String certificate = applet.getCertificate("user", PIN, sn(gost));
        assertTrue(applet.verifySign(message, signature, certificate), applet.getLastError());
        // A single changed byte ("data" to "date") gives false, not null.
        assertFalse(applet.verifySign(new String(Base64.encode("date".getBytes())), signature, certificate));
    }

    @Test
    void certificatesAreCheckedAgainstTheirIssuer() throws Exception {
        String gost = applet.getCertificate("user", PIN, gostSn);
        // root(true) is the GOST issuer and root(false) the RSA one. Each user certificate
        // verifies only against its own issuer.
        assertTrue(applet.verifyCertificate(gost, csp.root(true)), applet.getLastError());
        assertTrue(applet.verifyCertificate(applet.getCertificate("user", PIN, rsaSn), csp.root(false)));
        // A mismatched issuer gives null rather than false, and the error text is set.
        assertNull(applet.verifyCertificate(gost, csp.root(false)));
        assertFalse(applet.getLastError().isEmpty());
    }

    @Test
    void revocationRequestsNameTheCertificateAndReason() throws Exception {
        // Language 0 gives English names: "unspecified" (11) + "," (1) + "keyCompromise" (13)
        // makes the first 25 characters.
        assertEquals("unspecified,keyCompromise", applet.getRevokeReasons(0, ",").substring(0, 25));
        assertTrue(applet.getRevokeReasons(1, ",").startsWith("Не указана,Компрометация ключа"));
        assertTrue(applet.getRevokeReasons(2, ",").startsWith("KZ Не указана,"));
        assertEquals("0,1,2,3,4,5,6,8,9,10", applet.getRevokeReasons(0, 2, ","));
        assertTrue(applet.getRevokeReasons(1, 1, ",").endsWith("Компрометация аспектов атрибута органа по присвоению атрибутов"));

        String rsaCert = applet.getCertificate("user", PIN, rsaSn);
        // The three overloads name the certificate to revoke in different ways: by a second key
        // serial (signed by the GOST key), by the certificate text itself, or as the signing key's
        // own certificate.
        checkRevocation(applet.createRevCertRequest("user", PIN, gostSn, "user", PIN, rsaSn, 1), rsaCert, 1);
        checkRevocation(applet.createRevCertRequest("user", PIN, rsaSn, rsaCert, 4), rsaCert, 4);
        checkRevocation(applet.createRevCertRequest("user", PIN, gostSn, 0),
                applet.getCertificate("user", PIN, gostSn), 0);
        assertNull(applet.createRevCertRequest("user", PIN, gostSn, 7));
        assertEquals("Illegal revoke reason: 7", applet.getLastError());
    }

    /**
     * Checks that the request is CMS signed data, that its first signer verifies with the
     * certificate embedded for its SID, and that the content is a SEQUENCE of
     * IssuerAndSerialNumber (element 0) followed by CRLReason (element 1).
     */
    private static void checkRevocation(String request, String revoked, int reason) throws Exception {
        assertNotNull(request, applet.getLastError());
        CMSSignedData signed = new CMSSignedData(Base64.decode(request));
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        // The certificate store and signer verification use the provider named by GAMMA.
        X509Certificate signerCert = (X509Certificate) signed.getCertificatesAndCRLs("Collection", GAMMA)
                .getCertificates(signer.getSID()).iterator().next();
        assertTrue(signer.verify(signerCert, GAMMA));
        ASN1Sequence content = (ASN1Sequence) ASN1Object.fromByteArray((byte[]) signed.getSignedContent().getContent());
        assertEquals(certificate(revoked).getSerialNumber(),
                IssuerAndSerialNumber.getInstance(content.getObjectAt(0)).getSerialNumber().getValue());
        assertEquals(reason, CRLReason.getInstance(content.getObjectAt(1)).getValue().intValue());
    }

    @Test
    void converterTurnsEveryContainerIntoPkcs12() throws Exception {
        // Layout: dir/both.bin is a copy of the user container with both keys, and dir/sub holds
        // the "rsa" profile file, with the GOST key set deleted so only RSA remains. That makes
        // the two .bin files counted below.
        Path dir = csp.home.resolve("convert");
        Files.createDirectories(dir.resolve("sub"));
        Files.copy(Path.of(csp.keys(), "profile:user.bin"), dir.resolve("both.bin"));
        applet.createProfile("rsa", "file", PIN, dir.resolve("sub").toString());
        pkcs.importPKCS(Files.readAllBytes(dir.resolve("both.bin")), "rsa", PIN, "both.bin");
        pkcs.deleteKeySet("rsa", PIN, gostSn);

        // System.out is captured to read the converter's messages and is restored in finally, even
        // if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Without the password argument the converter prints its usage line; the second call,
            // with the password, does the conversion.
            KeyStoreConverter.main(new String[] {dir.toString(), "bin"});
            KeyStoreConverter.main(new String[] {dir.toString(), "bin", PIN});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("use: <directoryPath> <fileExtension> <password>"));
        assertTrue(printed.toString().contains("Files count: 2"));
        // Each output is written next to its source with the prefix "openssl_client_", including
        // the one in the subdirectory. -nodes makes openssl print the private key unencrypted.
        String info = CspFixture.openssl(dir.resolve("sub"), "pkcs12", "-info", "-in", "openssl_client_profile:rsa.bin",
                "-passin", "pass:" + PIN, "-nodes");
        assertTrue(info.contains("subject=CN = RSA USER, O = ORG") && info.contains("BEGIN PRIVATE KEY"), info);
        // The GOST output is read through KeyStoreFunctions, with the path passed as bytes, and
        // its certificate must match the stored one.
        KeyStore gost = new KeyStoreFunctions().loadKeyStore(
                dir.resolve("openssl_client_both.bin").toString().getBytes(), 4, PIN);
        String alias = gost.aliases().nextElement();
        assertNotNull(gost.getKey(alias, PIN.toCharArray()));
        assertEquals(applet.getCertificate("user", PIN, gostSn),
                new String(Base64.encode(gost.getCertificate(alias).getEncoded())));
    }

    @Test
    void keysAreExportedImportedAndDeleted() throws Exception {
        // The PKCS#8 export is wrapped as PEM and must decrypt under openssl with the same export
        // password, "secret".
        csp.pem("key.p8", "ENCRYPTED PRIVATE KEY",
                new String(Base64.encode(pkcs.exportPKCS8("user", PIN, rsaSn, "secret"))));
        assertTrue(CspFixture.openssl(csp.home, "pkcs8", "-in", "key.p8", "-passin", "pass:secret")
                .contains("BEGIN PRIVATE KEY"));
        // The PKCS#12 export of the GOST key opens with "secret" and yields a key under its first
        // alias.
        KeyStore pkcs12 = new KeyStoreFunctions().loadKeyStore(pkcs.exportPKCS12("user", PIN, gostSn, "secret", true),
                3, "secret");
        assertNotNull(pkcs12.getKey(pkcs12.aliases().nextElement(), "secret".toCharArray()));
        // The exported PKCS#7 chain for the RSA key holds two certificates.
        assertEquals(2, CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pkcs.exportPKCS7CertChain("user", PIN, rsaSn))).size());

        // A second profile in the same key directory receives a copy of the user container, so
        // deleting from it leaves "user" as it was.
        applet.createProfile("copy", "file", PIN, csp.keys());
        assertTrue(pkcs.importPKCS(Files.readAllBytes(Path.of(csp.keys(), "profile:user.bin")), "copy", PIN, "x"));
        assertNotNull(applet.createPKCS7("copied", 0, "copy", PIN, gostSn, false, ""), applet.getLastError());
        assertTrue(pkcs.deleteKeySet("copy", PIN, gostSn));
        // After the GOST set is deleted, only the RSA serial is listed.
        assertEquals(rsaSn, applet.getCertificatesInfo("copy", PIN, 2, "", true, false, ","));
        // An empty serial throws instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> pkcs.deleteKeySet("copy", PIN, ""));
        assertTrue(pkcs.deleteAllKeySets("copy", PIN));
        assertEquals("", applet.getCertificatesInfo("copy", PIN, 2, "", true, false, ","));
    }

    @Test
    void certificatesAndCrlsAreVerified() throws Exception {
        VerifyFunctions verify = new VerifyFunctions();
        String gost = applet.getCertificate("user", PIN, gostSn);
        BigInteger serial = certificate(gost).getSerialNumber();
        assertTrue(verify.checkCertificateValidity(gost.getBytes()));
        // crl(...) builds a CRL that lists the given serials, so the certificate counts as revoked
        // only when its own serial is listed.
        assertTrue(verify.checkCertificateSnInCRL(Base64.decode(gost), csp.crl(BigInteger.ONE, serial)));
        assertFalse(verify.checkCertificateSnInCRL(Base64.decode(gost), csp.crl(BigInteger.ONE)));
        // checkCRLValidity and checkCRLSign take the CRL as base64 bytes.
        byte[] crl = Base64.encode(csp.crl());
        assertTrue(verify.checkCRLValidity(crl));
        assertTrue(verify.checkCRLSign(crl, csp.root(true).getBytes()));
        // A user certificate cannot check the CRL's signature, and that case throws rather than
        // returning false.
        assertThrows(Exception.class, () -> verify.checkCRLSign(crl, gost.getBytes()));

        assertTrue(verify.isBase64(gost.getBytes()));
        assertFalse(verify.isBase64("not base64!".getBytes()));
        assertTrue(verify.isPemCert(pem("TRUSTED CERTIFICATE")));
        assertFalse(verify.isPemCert(pem("X509 CRL")));
        assertTrue(verify.isPemCrl(pem("X509 CRL")));
        assertTrue(verify.isPemCertRequest(pem("NEW CERTIFICATE REQUEST")));
        assertTrue(verify.isPemEncryptedKey(pem("ENCRYPTED PRIVATE KEY")));
        assertTrue(verify.isPemKey(pem("PRIVATE KEY")));
        assertTrue(verify.isPemRsaKey(pem("RSA PRIVATE KEY")));
        assertFalse(verify.isPemRsaKey(pem("PRIVATE KEY")));
        // ';' counts as an illegal DN character, while a space does not.
        assertTrue(verify.isHaveIncorrectChar("CN=A;B"));
        assertFalse(verify.isHaveIncorrectChar("CN=A B"));
    }

    /**
     * Builds a minimal PEM block with a short base64 body, so that only the BEGIN/END label
     * differs between the detector calls.
     */
    private static ByteArrayInputStream pem(String type) {
        return new ByteArrayInputStream(("-----BEGIN " + type + "-----\nAAAA\n-----END " + type + "-----\n").getBytes());
    }
}
