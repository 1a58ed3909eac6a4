/*
 * Starts a JDK HttpServer and an UnboundID in-memory LDAP server on loopback, both on free ports,
 * once for all tests, and stops them together with the applet at the end. The HTTP handler writes
 * each request's method, body and Authorization header into the shared received field, which a
 * test reads after its synchronous send. The LDAP directory holds one entry whose attributes carry
 * seven DER objects made by the applet, one entry with only a certificate, and an
 * extended-operation handler that echoes its request. The tests drive NetworkSender and compare
 * the typed objects it decodes byte for byte with objects. The access-log messages feed the
 * disconnect check.
 */
package kz.prilano.network.sender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import kz.prilano.CspFixture;
import kz.prilano.TumarCSP;
import kz.prilano.asn1.ocsp.OCSPRequest;
import kz.prilano.jce.PKCS10CertificationRequest;
import kz.prilano.network.request.HTTPRequest;
import kz.prilano.network.request.HTTPResponse;
import kz.prilano.network.request.LDAPRequest;
import kz.prilano.network.request.LDAPResponse;
import kz.prilano.network.request.NetworkRequest;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryExtendedOperationHandler;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * HTTP requests against the JDK's HTTP server and LDAP searches and extended operations against
 * UnboundID's in-memory directory, both on loopback.
 */
class NetworkSenderTest {
    private static final String BASE = "dc=example,dc=com";
    /**
     * The only request OID the echo extended-operation handler answers to.
     */
    private static final String ECHO_OID = "1.3.6.1.4.1.99999.1";

    private static HttpServer http;
    private static InMemoryDirectoryServer ldap;
    private static TumarCSP applet;
    /** certificate, CA certificate, CRL, PKCS#10, OCSP and TSP requests, revocation request: DER */
    private static byte[][] objects;
    /**
     * Holds the last HTTP exchange as "METHOD body[ auth]". Each request overwrites it.
     */
    private static String received;
    private static final NetworkSender sender = new NetworkSender();
    /**
     * CopyOnWriteArrayList, because server threads add log messages while the test thread reads
     * them.
     */
    private static final List<String> access = new CopyOnWriteArrayList<String>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 uses
        // the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            received = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())
                    + (auth == null ? "" : " " + auth);
            // The two-line reply checks that the client keeps the newline. The echoed URI shows
            // which path was requested.
            byte[] reply = ("line one\nreply to " + exchange.getRequestURI()).getBytes();
            // Sends the exact length of the reply as the Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();

        CspFixture csp = new CspFixture();
        applet = csp.applet;
        // Each element of objects is made in the order the javadoc above gives, and the entry
        // below stores them by index, so the two must stay aligned.
        String sn = csp.certifiedKey("ldap", "CN=Ldap User,O=Org", true);
        String cert = applet.getCertificate("ldap", CspFixture.PIN, sn);
        objects = new byte[][] {Base64.decode(cert), Base64.decode(csp.root(true)), csp.crl(),
            Base64.decode(applet.genKeyAndGetPKCS10("CN=Next", "", "ldap", CspFixture.PIN, CspFixture.GOST, "file",
                    csp.keys())),
            Base64.decode(applet.createOcspRequest(cert, "nonce", "UTF-8")),
            Base64.decode(applet.createTspRequest("data", "UTF-8")),
            Base64.decode(applet.createRevCertRequest("ldap", CspFixture.PIN, sn, 1))};
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking, which lets the directory accept these attribute
        // names and object classes together.
        config.setSchema(null);
        // The bind DN and password that search() uses.
        config.addAdditionalBindCredentials("cn=Manager", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0,
                null));
        config.setAccessLogHandler(new Handler() {
            public void publish(LogRecord record) {
                access.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // Replies with "echo " plus the request value, under the same OID.
        config.addExtendedOperationHandler(new InMemoryExtendedOperationHandler() {
            public String getExtendedOperationHandlerName() {
                return "echo";
            }

            public List<String> getSupportedExtendedRequestOIDs() {
                return List.of(ECHO_OID);
            }

            public ExtendedResult processExtendedOperation(InMemoryRequestHandler handler, int messageID,
                    ExtendedRequest request) {
                return new ExtendedResult(messageID, ResultCode.SUCCESS, null, null, null, ECHO_OID,
                        new ASN1OctetString("echo " + request.getValue().stringValue()), null);
            }
        });
        ldap = new InMemoryDirectoryServer(config);
        // The base entry must exist before entries can be added under it.
        ldap.add(BASE, new Attribute("objectClass", "domain"), new Attribute("dc", "example"));
        // userTemplate reuses the CA certificate, which is why getCertTemplatesOverLdap below
        // expects objects[1].
        ldap.add("cn=one," + BASE, new Attribute("objectClass", "device"), new Attribute("cn", "one"),
                new Attribute("userCertificate", objects[0]), new Attribute("cACertificate", objects[1]),
                new Attribute("userTemplate", objects[1]),
                new Attribute("certificateRevocationList", objects[2]),
                new Attribute("reqvestCertificate", objects[3]), new Attribute("reqvestOCSP", objects[4]),
                new Attribute("reqvestTSP", objects[5]), new Attribute("revokeCertificate", objects[6]));
        // A second entry holding only a certificate is why an unfiltered certificate search
        // returns two.
        ldap.add("cn=two," + BASE, new Attribute("objectClass", "device"), new Attribute("cn", "two"),
                new Attribute("userCertificate", objects[1]));
        ldap.startListening();
    }

    @AfterAll
    static void stop() {
        http.stop(0);
        // shutDown(true) also closes any client connections still open.
        ldap.shutDown(true);
        applet.destroy();
    }

    private static String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/ca";
    }

    @Test
    void httpRequestsPostFetchAndAuthenticate() throws Exception {
        // The CGI type posts the data form-encoded under the given field name: "a b&c" becomes
        // "req=a+b%26c" (space to '+', '&' to "%26").
        HTTPRequest cgi = sender.createHTTPRequest("a b&c".getBytes(), HTTPRequest.CGI, NetworkRequest.AUTH_NONE, url(),
                "", "", "req");
        HTTPResponse reply = (HTTPResponse) sender.sendHTTPRequest(cgi);
        assertEquals("POST req=a+b%26c", received);
        assertEquals("line one\nreply to /ca", new String(reply.getData()));

        Path file = Files.writeString(Files.createTempFile("request", ".txt"), "from file");
        // The string overload reads the request body from the named file.
        sender.sendRequest(sender.createHTTPRequest(file.toString(), HTTPRequest.CGI, NetworkRequest.AUTH_NONE, url(),
                "", "", "data"));
        assertEquals("POST data=from+file", received);

        // DATA with an empty body is sent as GET, and the empty body leaves two spaces before
        // "Basic". The credentials are encoded in Cp1251 before base64.
        sender.sendRequest(sender.createHTTPRequest(new byte[0], HTTPRequest.DATA, NetworkRequest.AUTH_BASIC, url(),
                "Иван", "пароль", ""));
        assertEquals("GET  Basic " + new String(Base64.encode("Иван:пароль".getBytes("Cp1251"))), received);

        // Digest authentication is refused with an exception that names the type's value.
        Exception digest = assertThrows(Exception.class, () -> sender.sendHTTPRequest(sender.createHTTPRequest(
                new byte[0], HTTPRequest.DATA, NetworkRequest.AUTH_DIGEST_MD5, url(), "a", "b", "")));
        assertEquals("Bad HTTP authentication type: 2", digest.getMessage());
    }

    /**
     * Every search binds as cn=Manager with "secret" and searches under BASE.
     */
    private static LDAPRequest search(int authType, String filter) {
        return sender.createLDAPRequest(new byte[0], "", authType, "ldap://localhost:" + ldap.getListenPort(), "manager",
                "secret", "cn=Manager", LDAPRequest.LDAP_SEARCH, "", filter, BASE);
    }

    @Test
    void ldapSearchesReturnTypedObjects() throws Exception {
        // An empty filter matches both entries, so both user certificates come back.
        assertEquals(2, sender.getCertsOverLdap(search(NetworkRequest.AUTH_NONE, "")).size());
        List<X509Certificate> two = sender.getCertsOverLdap(search(NetworkRequest.AUTH_BASIC, "(cn=two)"));
        assertEquals(1, two.size());
        assertArrayEquals(objects[1], two.get(0).getEncoded());
        assertArrayEquals(objects[1],
                sender.getCACertsOverLdap(search(NetworkRequest.AUTH_BASIC, "")).get(0).getEncoded());
        assertArrayEquals(objects[1],
                sender.getCertTemplatesOverLdap(search(NetworkRequest.AUTH_NONE, "")).get(0).getEncoded());
        List<X509CRL> crls = sender.getCRLsOverLdap(search(NetworkRequest.AUTH_NONE, ""));
        assertArrayEquals(objects[2], crls.get(0).getEncoded());
        List<PKCS10CertificationRequest> requests = sender.getCertRequestsOverLdap(search(NetworkRequest.AUTH_NONE, ""));
        assertArrayEquals(objects[3], requests.get(0).getEncoded());
        List<OCSPRequest> ocsp = sender.getOCSPRequestsOverLdap(search(NetworkRequest.AUTH_NONE, ""));
        assertArrayEquals(objects[4], ocsp.get(0).getEncoded());
        List<TimeStampRequest> tsp = sender.getTSPRequestsOverLdap(search(NetworkRequest.AUTH_NONE, ""));
        assertArrayEquals(objects[5], tsp.get(0).getEncoded());
        List<CMSSignedData> revocations = sender.getRevCertRequestsOverLdap(search(NetworkRequest.AUTH_NONE, ""));
        assertArrayEquals(objects[6], revocations.get(0).getEncoded());

        // A search for the attribute "mail" is refused with an exception when it is sent.
        LDAPRequest bad = sender.createLDAPRequest(new byte[0], "", NetworkRequest.AUTH_NONE,
                "ldap://localhost:" + ldap.getListenPort(), "", "", "", LDAPRequest.LDAP_SEARCH, "mail", "", BASE);
        assertEquals("Bad attribute: mail", assertThrows(Exception.class, () -> sender.sendRequest(bad)).getMessage());
    }

    @Test
    void ldapExtendedOperationReturnsTheServerReply() throws Exception {
        // Clearing the log first keeps an earlier test's DISCONNECT from satisfying the check.
        access.clear();
        LDAPResponse reply = (LDAPResponse) sender.sendRequest(sender.createLDAPRequest("ping".getBytes(), ECHO_OID,
                NetworkRequest.AUTH_NONE, "ldap://localhost:" + ldap.getListenPort(), "", ""));
        assertEquals("echo ping", new String(reply.getEncodedValue()));
        assertEquals(ECHO_OID, reply.getID());
        // The server logs the disconnect asynchronously, so this polls up to 50 × 100 ms = 5 s for
        // the sender to close the connection.
        for (int i = 0; i < 50 && access.stream().noneMatch(m -> m.contains("DISCONNECT")); i++) {
            Thread.sleep(100);
        }
        assertTrue(access.stream().anyMatch(m -> m.contains("DISCONNECT")), access.toString());
    }
}
