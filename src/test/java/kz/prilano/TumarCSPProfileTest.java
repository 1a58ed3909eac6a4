/*
 * Exercises the applet's profile, key, certificate, CSP-information and file functions on the
 * applet CspTest starts, whose profile "user" holds a certified GOST key and a certified RSA key.
 * All tests share that applet, so the locale and any profiles a test creates stay for the others;
 * tests that compare error text set their locale first. Results are checked with BouncyCastle,
 * openssl and the file system, and one test answers a Swing file dialog from a second thread.
 */
package kz.prilano;

import static kz.prilano.CspFixture.GAMMA;
import static kz.prilano.CspFixture.GOST;
import static kz.prilano.CspFixture.PIN;
import static kz.prilano.CspFixture.RSA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import kz.prilano.functions.KeyStoreFunctions;
import kz.prilano.functions.PKCSFunctions;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

/**
 * Provider, profiles, key generation, certificate import, certificates, CSP information and files,
 * through the applet as init() joins it.
 */
class TumarCSPProfileTest extends CspTest {
    @Test
    void providerIsLoadedAndLocaleChoosesTheErrorLanguage() {
        // Locales 0, 1 and 2 are accepted; 5 is refused with an English message.
        assertTrue(applet.isProviderLoaded());
        assertTrue(applet.setAppletLocale(0));
        assertTrue(applet.setAppletLocale(2));
        assertNull(applet.setAppletLocale(5));
        assertEquals("Wrong locale type. Illegal argument: 5", applet.getLastError());

        assertTrue(applet.setAppletLocale(1));
        // Under locale 1 a wrong PIN gives a Russian message that still carries the underlying
        // error in parentheses.
        assertNull(applet.getCertificate("user", "wrong pin", gostSn));
        assertTrue(applet.getLastError().startsWith("Не удалось получить доступ к ключевому контейнеру"));
        assertTrue(applet.getLastError().contains("(Error load profile"), applet.getLastError());
    }

    @Test
    void profilesAreCreatedListedAndFound() {
        // The short form makes profile:first.bin in keys(); the long form takes its own file name
        // and extension, giving second.bin; both return the profile: name.
        assertEquals("profile:first", applet.createProfile("first", "file", PIN, csp.keys()));
        assertTrue(Files.exists(Path.of(csp.keys(), "profile:first.bin")));
        assertEquals("profile:second",
                applet.createProfile("second", "file", "second", PIN, csp.keys(), "bin", 41029, 43578));
        assertTrue(Files.exists(Path.of(csp.keys(), "second.bin")));

        List<String> names = Arrays.asList(applet.getProfileNames(",").split(","));
        // Profiles from other tests, such as user, show up too, so only containment is checked.
        assertTrue(names.containsAll(List.of("profile:first", "profile:second", "profile:user")), names.toString());
        assertTrue(applet.isProfileExists("first"));
        assertTrue(applet.isProfileExists("profile:second"));
        assertFalse(applet.isProfileExists("third"));
        // With true the extension is dropped and the prefix added; with false the name comes back
        // as given.
        assertEquals("profile:first", applet.getProfileName("first.bsc", true));
        assertEquals("profile:first.bfi", applet.getProfileName("profile:first.bfi", false));

        // Storage type picard gives null and a message.
        assertNull(applet.createProfile("third", "picard", PIN, csp.keys()));
        assertEquals("Profile creating for picard is not implemented", applet.getLastError());
    }

    @Test
    void keysAreGeneratedWithSignedRequests() throws Exception {
        // The DN is trimmed and upper-cased into the subject, CN=PETROV,O=ORG, and the GOST
        // request verifies with the Gamma provider.
        String gost = applet.genKeyAndGetPKCS10(" cn=Petrov, o=Org ", "UserTemplate", "fresh", PIN, GOST, "file",
                csp.keys());
        assertTrue(applet.isProfileExists("fresh"));
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(gost));
        assertTrue(request.verify(GAMMA));
        assertEquals("CN=PETROV,O=ORG", request.getCertificationRequestInfo().getSubject().toString());
        // The template name sits in the request attributes as UTF-16BE text.
        assertTrue(new String(request.getCertificationRequestInfo().getAttributes().getEncoded(), "UTF-16BE")
                .contains("UserTemplate"));

        String rsa = applet.genKeyAndGetPKCS10("CN=Petrov,O=Org", "", "fresh", PIN, RSA, "file", csp.keys());
        csp.pem("rsa.csr", "CERTIFICATE REQUEST", rsa);
        assertTrue(CspFixture.openssl(csp.home, "req", "-in", "rsa.csr", "-verify", "-noout").contains("verify OK"));
        assertEquals("CN=PETROV,O=ORG", applet.getPkcs10Info(rsa, 0, 0));
        // A Cyrillic DN, Kazakh letters included, comes back upper-cased.
        String cyrillic = applet.genKeyAndGetPKCS10("CN=Нұрлан Әбенов,O=Орда", "", "fresh", PIN, GOST, "file",
                csp.keys());
        assertEquals("CN=НҰРЛАН ӘБЕНОВ,O=ОРДА", applet.getPkcs10Info(cyrillic, 0, 0));

        assertNull(applet.genKeyAndGetPKCS10("CN=Petrov", "", "fresh", PIN, "1.2.3", "file", csp.keys()));
        assertEquals("Bad alg OID: \"1.2.3\"", applet.getLastError());
        // Locale 0 gives the English text this check looks for.
        applet.setAppletLocale(0);
        assertNull(applet.genKeyAndGetPKCS10("CN=Petrov", "", "fresh", "wrong pin", RSA, "file", csp.keys()));
        assertTrue(applet.getLastError().contains("Error generate key: Error load profile"), applet.getLastError());
    }

    @Test
    void certificatesAreImportedOnlyForTheirKeys() throws Exception {
        assertTrue(applet.setKeysActiveState("user", PIN));
        applet.setAppletLocale(1);
        // The GOST authority's certificate is refused as a user certificate in user, with a
        // Russian message under locale 1.
        assertFalse(applet.importPKCS7(csp.root(true), "user", PIN));
        assertTrue(applet.getLastError().startsWith("Не удалось установить пользовательский сертификат"));
        // With the extra argument 68 into fresh, it returns null and an error naming that
        // argument.
        assertNull(applet.importPKCS7(csp.root(true), "fresh", PIN, 68));
        assertTrue(applet.getLastError().endsWith("(Error set key param (68))"), applet.getLastError());
    }

    @Test
    void certificatesAreReadBySerialAndDn() throws Exception {
        // One certificate is found by serial, partial DN, full DN and the short form while the OID
        // is GOST; the RSA OID finds nothing.
        String gost = applet.getCertificate("user", PIN, gostSn);
        assertEquals(gost, applet.getCertificate("user", PIN, "GOST USER", true, GOST));
        assertEquals(gost, applet.getCertificate("user", PIN, "CN=GOST USER,O=ORG", false, GOST));
        assertEquals(gost, applet.getCertificate("user", PIN, "GOST", GOST));
        assertNull(applet.getCertificate("user", PIN, "GOST USER", RSA));

        // Each type lists one value per certificate, joined by ';' in profile order: 0 subjects, 2
        // serials, 4 pairs joined by ' - ', 5 algorithm names, 6 issuers, 7 Base64 certificates; 8
        // and 9 give only the GOST and only the RSA serial.
        assertEquals("CN=GOST USER,O=ORG;CN=RSA USER,O=ORG", info(0));
        assertEquals(gostSn + ";" + rsaSn, info(2));
        assertTrue(info(4).matches(".+ - .+;.+ - .+"), info(4));
        assertEquals("ECGOST34310;RSA", info(5));
        assertEquals("CN=Test GOST CA;CN=Test RSA CA", info(6));
        assertEquals(gost, info(7).split(";")[0]);
        assertEquals(gostSn, info(8));
        assertEquals(rsaSn, info(9));
        assertEquals(rsaSn, applet.getCertificatesInfo("user", PIN, 2, "RSA", true, true, ";"));
        // A Cyrillic profile name and DN work through certifiedKey, certificate reading and
        // KeyStoreFunctions.
        String cyrillicSn = csp.certifiedKey("ключи", "CN=Ключ,O=Org", true);
        assertEquals("CN=КЛЮЧ,O=ORG", applet.getCertificatesInfo("ключи", PIN, 0, "", true, false, ";"));
        assertTrue(applet.getCertificate("ключи", PIN, cyrillicSn).startsWith("MII"), applet.getLastError());
        assertTrue(new KeyStoreFunctions().getPrivateKey("ключи", PIN, cyrillicSn) != null);
        assertNull(applet.getCertificatesInfo("user", PIN, 3, "", true, false, ";"));
        assertEquals("Bad information type: 3", applet.getLastError());
    }

    private String info(int type) {
        return applet.getCertificatesInfo("user", PIN, type, "", true, false, ";");
    }

    @Test
    void keyStoresOpenInEachStoreType() throws Exception {
        // Store type 0 takes the container's bytes, 1 its path, 2 the profile name, 3 PKCS#12
        // bytes and 4 a PKCS#12 file path; user holds two entries.
        KeyStoreFunctions stores = new KeyStoreFunctions();
        Path container = Path.of(csp.keys(), "profile:user.bin");
        assertEquals(2, stores.loadKeyStore(Files.readAllBytes(container), 0, PIN).size());
        assertEquals(2, stores.loadKeyStore(container.toString().getBytes(), 1, PIN).size());
        assertEquals(2, stores.loadKeyStore("user".getBytes(), 2, PIN).size());

        // The RSA key exported under password export yields one key entry.
        byte[] pkcs12 = new PKCSFunctions().exportPKCS12("user", PIN, rsaSn, "export", false);
        KeyStore body = stores.loadKeyStore(pkcs12, 3, "export");
        assertTrue(body.isKeyEntry(body.aliases().nextElement()));
        Path file = Files.write(csp.home.resolve("user.p12"), pkcs12);
        assertEquals(1, stores.loadKeyStore(file.toString().getBytes(), 4, "export").size());
    }

    @Test
    void cspInformationComesFromTheAlgorithmTable() {
        assertTrue(applet.getTumarCSPVersion().matches("\\d+\\.\\d+\\.\\d+"));
        assertEquals(applet.getTumarCSPVersion(), applet.getTumarCspBuild());
        assertTrue(List.of(32, 64).contains(applet.getTumarCspBit()));
        // The expected OIDs, name and list 2,3 come from the CSP's algorithm table for these
        // arguments.
        assertEquals(GOST, applet.getAlgorithmsInfo(52, 2, 4, ","));
        assertEquals(RSA, applet.getAlgorithmsInfo(51, 3, 4, ","));
        assertEquals("GOST 34.310-2004", applet.getAlgorithmsInfo(52, 2, 5, ","));
        assertEquals(GOST + "," + RSA, applet.getCspInfo(52, 4, ","));
        assertEquals("2,3", applet.getCspInfo(52, 6, ","));
    }

    @Test
    void filesAreCreatedFoundAndChosen() throws Exception {
        Path dir = csp.home.resolve("a/b/c");
        // createFile makes nested directories and refuses a path that is a regular file.
        assertTrue(applet.createFile(dir.toString()));
        assertTrue(applet.isFileExists(dir.toString()));
        assertFalse(applet.isFileExists(dir.resolve("d").toString()));
        Path file = Files.writeString(dir.resolve("key.p12"), "");
        assertNull(applet.createFile(file.toString()));
        assertTrue(applet.getLastError().endsWith("is exists and not a directory"));
        // Returns the directories holding name.extension, or an empty string when none match or
        // the start is a file; spaces and brackets match as written.
        assertEquals(dir.toString(), applet.findFileAndGetPaths(csp.home.toString(), "key", "p12", ";"));
        assertEquals("", applet.findFileAndGetPaths(csp.home.toString(), "key", "p1", ";"));
        assertEquals("", applet.findFileAndGetPaths(file.toString(), "key", "p12", ";"));
        Files.writeString(dir.resolve("ivanov.auth (1).p12"), "");
        assertEquals(dir.toString(), applet.findFileAndGetPaths(csp.home.toString(), "ivanov.auth (1)", "p12", ";"));

        // These follow user.home, which CspFixture points at its temporary directory.
        assertEquals(csp.home.toString(), applet.getUserHomePath());
        assertEquals(csp.home.resolve("TumarCSP").toString(), applet.getSecondKeysPath());
        assertTrue(applet.getDefaultFileaAbPath().endsWith("TumarCSP"));
        assertTrue(applet.getAvailableCharsetNames(",").contains("windows-1251"));

        // The dialog returns the canonical path; cancelling gives null and an error.
        assertEquals(dir.toFile().getCanonicalPath(), chooseDirectory(dir));
        assertNull(chooseDirectory(null));
        assertEquals("Directory is not selected", applet.getLastError());
    }

    /** Runs selectDirectory and answers its dialog: approves the directory, or cancels for null. */
    private static String chooseDirectory(Path dir) throws Exception {
        // selectDirectory blocks until its dialog closes, so it runs on another thread while this
        // one answers it.
        CompletableFuture<String> chosen = CompletableFuture.supplyAsync(applet::selectDirectory);
        JFileChooser[] chooser = new JFileChooser[1];
        // Polls every 100 ms on the event thread for a showing window holding a JFileChooser; the
        // one-element array lets the lambda hand it out.
        while (chooser[0] == null) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && chooser[0] == null) {
                        chooser[0] = find(window);
                    }
                }
            });
        }
        // Approving or cancelling also runs on the event thread; get then waits for
        // selectDirectory's result.
        SwingUtilities.invokeAndWait(() -> {
            if (dir == null) {
                chooser[0].cancelSelection();
            } else {
                chooser[0].setSelectedFile(dir.toFile());
                chooser[0].approveSelection();
            }
        });
        return chosen.get();
    }

    private static JFileChooser find(Component component) {
        // Depth-first search; returns the first chooser found, or null.
        if (component instanceof JFileChooser) {
            return (JFileChooser) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JFileChooser chooser = find(child);
                if (chooser != null) {
                    return chooser;
                }
            }
        }
        return null;
    }
}
