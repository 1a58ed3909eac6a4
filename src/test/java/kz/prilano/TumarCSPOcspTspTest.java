/*
 * Checks the applet's OCSP and time-stamp functions against openssl and BouncyCastle, using the
 * GOST and RSA keys that CspTest puts in profile "user". An applet OCSP request is read back with
 * openssl, and an openssl responder answers a request of its own so the applet can read the
 * response status. Time-stamp tokens made by TSPFunctions are wrapped in a granted response and
 * fed to the applet's checks.
 */
package kz.prilano;

import static kz.prilano.CspFixture.PIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.functions.TSPFunctions;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * OCSP requests and response status, time-stamp requests, tokens and responses.
 */
class TumarCSPOcspTspTest extends CspTest {
    @Test
    void ocspRequestNamesTheCertificateAndItsStatusIsRead() throws Exception {
        String certificate = applet.getCertificate("user", PIN, rsaSn);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(certificate)));
        // openssl prints the request as text so the serial, requestor name and nonce can be found
        // in it.
        String request = applet.createOcspRequest(certificate, "requestor", "UTF-8");
        Files.write(csp.home.resolve("ocsp.req"), Base64.decode(request));
        String text = CspFixture.openssl(csp.home, "ocsp", "-reqin", "ocsp.req", "-req_text");
        assertTrue(text.contains("Issuer Name Hash: " + hex("CN=Test RSA CA".getBytes())), text);
        // The serial is compared as unsigned bytes in hex, as openssl prints it.
        assertTrue(text.contains("Serial Number: " + hex(BigIntegers.asUnsignedByteArray(cert.getSerialNumber()))), text);
        assertTrue(text.contains("URI:requestor") && text.contains("OCSP Nonce"), text);
        // (?s) lets .* cross lines, so only the word after Issuer Key Hash is kept; it must appear
        // in the CA's subjectKeyIdentifier with colons removed.
        String issuerKey = text.replaceAll("(?s).*Issuer Key Hash: (\\w+).*", "$1");
        assertTrue(CspFixture.openssl(csp.home, "x509", "-in", "ca.pem", "-noout", "-ext", "subjectKeyIdentifier")
                .replace(":", "").contains(issuerKey), issuerKey);

        // An empty certificate gives null and an error message.
        assertNull(applet.createOcspRequest("", "requestor", "UTF-8"));
        assertFalse(applet.getLastError().isEmpty());

        // openssl's responder needs an index file, and an empty one is enough; the request it
        // answers is built by openssl from the CA and user certificates.
        Files.writeString(csp.home.resolve("index.txt"), "");
        csp.pem("user.pem", "CERTIFICATE", certificate);
        CspFixture.openssl(csp.home, "ocsp", "-issuer", "ca.pem", "-cert", "user.pem", "-reqout", "sha1.req");
        CspFixture.openssl(csp.home, "ocsp", "-index", "index.txt", "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA",
                "ca.pem", "-reqin", "sha1.req", "-respout", "ocsp.resp");
        // The 0 read back is the status of openssl's successful response.
        assertEquals(0, applet.getOCSPStatus(new String(Base64.encode(Files.readAllBytes(csp.home.resolve("ocsp.resp"))))));
        // A response with status 6 and no body; the applet hands back the status as is.
        byte[] unauthorized = new OCSPResponse(new OCSPResponseStatus(6), null).getEncoded();
        assertEquals(6, applet.getOCSPStatus(new String(Base64.encode(unauthorized))));
    }

    private static String hex(byte[] bytes) {
        // Two uppercase hex digits per byte: bytes 0x0A,0xFF give format %04X and 0AFF.
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    @Test
    void timeStampRequestCarriesTheGostDigest() throws Exception {
        // In windows-1251 each letter of Привет is one byte, so length 6 below covers the whole
        // word.
        String request = applet.createTspRequest("Привет", "windows-1251");
        TimeStampRequest parsed = new TimeStampRequest(Base64.decode(request));
        byte[] digest = new byte[32];
        GammaGost3411Digest gost = new GammaGost3411Digest();
        gost.update("Привет".getBytes("windows-1251"), 0, 6);
        gost.doFinal(digest, 0);
        assertEquals(TSPAlgorithms.GOST3411, parsed.getMessageImprintAlgOID());
        assertArrayEquals(digest, parsed.getMessageImprintDigest());
        // 100 is what openssl prints as 0x64.
        assertEquals(BigInteger.valueOf(100), parsed.getNonce());
        Files.write(csp.home.resolve("ts.req"), Base64.decode(request));
        assertTrue(CspFixture.openssl(csp.home, "ts", "-query", "-in", "ts.req", "-text").contains("Nonce: 0x64"));
    }

    /**
     * Runs with the GOST key, then the RSA key, as the time-stamp authority.
     */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void timeStampResponsesAreCheckedAgainstTsaAndData(boolean gost) throws Exception {
        String sn = gost ? gostSn : rsaSn;
        TimeStampToken token = new TSPFunctions().createSignedRequest("user", PIN, sn, "Документ", "UTF-8");
        String response = new String(Base64.encode(new TimeStampResp(new PKIStatusInfo(PKIStatus.GRANTED),
                token.toCMSSignedData().getContentInfo()).getEncoded()));
        String tsa = applet.getCertificate("user", PIN, sn);
        assertTrue(applet.checkTSPResponce(response, tsa), applet.getLastError());
        // Checked against the other key's certificate, the response yields null and an error.
        assertNull(applet.checkTSPResponce(response, applet.getCertificate("user", PIN, gost ? rsaSn : gostSn)));
        assertFalse(applet.getLastError().isEmpty());
        assertEquals(token.getTimeStampInfo().getGenTime().toString(), applet.getTSPTime(response));
        assertTrue(applet.checkTSPData(response, "Документ", "UTF-8"));
        // windows-1251 gives other bytes than UTF-8 for this word, so the imprint no longer
        // matches.
        assertFalse(applet.checkTSPData(response, "Документ", "windows-1251"));
        // Two tokens for the same data carry different serial numbers.
        assertNotEquals(token.getTimeStampInfo().getSerialNumber(), new TSPFunctions()
                .createSignedRequest("user", PIN, sn, "Документ", "UTF-8").getTimeStampInfo().getSerialNumber());
    }
}
