/*
 * Signs one small XML document with each key through three applet entry points: by subject DN,
 * through signXmlDS, and by serial from a file or a string. Each signed result is verified,
 * tampered with, and has its signer certificate extracted. The windows-1251 cases check that the
 * declared encoding and the Cyrillic text survive the round trip from file bytes to signed string.
 * A second test shows that an unsigned document and an unknown DN give null, with an exact error
 * text.
 */
package kz.prilano;

import static kz.prilano.CspFixture.GOST;
import static kz.prilano.CspFixture.PIN;
import static kz.prilano.CspFixture.RSA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import kz.prilano.xmldsig.JCPXMLDSigInit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Enveloped XML signatures with a GOST and an RSA key, through the applet.
 */
class TumarCSPXmlTest extends CspTest {
    /**
     * The Cyrillic name and the sum give the tamper checks something to change, and XML_1251
     * differs only in the encoding declaration.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><name>Иванов</name><sum>100</sum></doc>";
    private static final String XML_1251 = XML.replace("UTF-8", "windows-1251");

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void documentsAreSignedVerifiedAndCarryTheSigner(boolean gost) throws Exception {
        String part = gost ? "GOST USER" : "RSA USER";
        String oid = gost ? GOST : RSA;
        String sn = gost ? gostSn : rsaSn;
        String certificate = applet.getCertificate("user", PIN, sn);

        // The algorithm and digest URIs in the output must match the key type: the GOST constants,
        // or RSA-SHA1 with SHA1.
        String byDn = applet.createXMLDSig(XML, "UTF-8", part, true, "user", PIN, oid);
        assertTrue(byDn.contains(gost ? JCPXMLDSigInit.URI_GOST_SIGN : "xmldsig#rsa-sha1"), byDn);
        assertTrue(byDn.contains(gost ? JCPXMLDSigInit.URI_GOST_DIGEST : "xmldsig#sha1"), byDn);
        // The signed output is expected on a single line, with no newlines.
        assertFalse(byDn.contains("\n"), byDn);
        assertTrue(applet.verifyXmlDS(byDn), applet.getLastError());
        // Changing the signed sum breaks the digest, and verification returns false.
        assertFalse(applet.verifyXmlDS(byDn.replace("<sum>100", "<sum>900")));
        assertEquals(certificate, applet.getCertificateFromXmlDs(byDn));

        String utf8 = applet.signXmlDS(XML, part, "user", PIN, oid);
        assertTrue(applet.verifyXMLDSig(utf8, "UTF-8"), applet.getLastError());

        // The file holds windows-1251 bytes, and mode 1 tells createXMLDSig to read the first
        // argument as a path.
        Path file = Files.write(csp.home.resolve("doc.xml"), XML_1251.getBytes("windows-1251"));
        String fromFile = applet.createXMLDSig(file.toString(), 1, "windows-1251", "user", PIN, sn);
        // The result keeps the declared encoding and comes back as readable Cyrillic text.
        assertTrue(fromFile.contains("encoding=\"windows-1251\"") && fromFile.contains("Иванов"), fromFile);
        assertTrue(applet.verifyXMLDSig(fromFile, "windows-1251"), applet.getLastError());
        assertFalse(applet.verifyXMLDSig(fromFile.replace("Иванов", "Петров"), "windows-1251"));
        assertEquals(certificate, applet.getCertificateFromXMLDSig(fromFile, "windows-1251"));
        // Mode 0 signs the given text itself.
        String fromString = applet.createXMLDSig(XML_1251, 0, "windows-1251", "user", PIN, sn);
        assertTrue(applet.verifyXMLDSig(fromString, "windows-1251"), applet.getLastError());
    }

    @Test
    void unsignedDocumentHasNoSignatureOrCertificate() {
        // A document with no Signature element gives null, not false.
        assertNull(applet.verifyXmlDS(XML));
        assertEquals("XML signature is not found in the document", applet.getLastError());
        assertNull(applet.getCertificateFromXMLDSig(XML, "UTF-8"));
        // An unknown DN fails before signing, with the DN quoted in the error.
        assertNull(applet.createXMLDSig(XML, "UTF-8", "NOBODY", true, "user", PIN, RSA));
        assertEquals("Certificate with dn \"NOBODY\" not found", applet.getLastError());
    }
}
