package kz.prilano;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the applet tests: a started applet whose profile "user" holds a GOST key and an RSA key,
 * each with a time-stamping certificate and its CA's.
 */
abstract class CspTest {
    static CspFixture csp;
    static TumarCSP applet;
    static String gostSn;
    static String rsaSn;

    @BeforeAll
    static void start() throws Exception {
        csp = new CspFixture();
        applet = csp.applet;
        gostSn = csp.certifiedKey("user", "CN=Gost User,O=Org", true);
        rsaSn = csp.certifiedKey("user", "CN=Rsa User,O=Org", false);
    }

    @AfterAll
    static void stop() {
        applet.destroy();
    }
}
