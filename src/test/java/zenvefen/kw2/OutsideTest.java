/*
 * Tests the plugin's HTTP alerts and its update check against servers on this machine: a receiver
 * that records the bodies posted to it, and an HTTPS server answering for api.modrinth.com. The
 * @BeforeAll method creates a keystore with a self-signed certificate for that host and makes it
 * the JVM's trust store. This has to happen before the JVM makes its first HTTPS call, which reads
 * these properties.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.WebStandIn;

/** The outside services, through their stand-ins on this machine: the alerts receiver and Modrinth's version API. */
class OutsideTest {

    /**
     * JUnit fills this static directory once for the class, so the keystore outlives each test.
     */
    @TempDir
    static Path certificates;
    static Path keystore;

    /** Makes the stand-in's certificate for api.modrinth.com trusted, before this JVM's first HTTPS call. */
    @BeforeAll
    static void trustTheStandIn() throws Exception {
        keystore = certificates.resolve("standin.p12");
        // keytool from the running JDK writes a key pair whose certificate names api.modrinth.com
        // as both CN and SAN, so the host name check passes. Any exit code but 0 fails the setup.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=api.modrinth.com",
            "-ext", "SAN=dns:api.modrinth.com", "-storetype", "PKCS12", "-keystore", keystore.toString(),
            "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The same keystore serves as trust store, so the certificate it contains is trusted.
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Test
    void alertsReachTheReceiverOnlyWhileEnabled(@TempDir Path dir) throws Exception {
        WebStandIn receiver = WebStandIn.start(null, null, null, 0, 0);
        try (Session s = new Session(dir)) {
            // The alerts URL uses the port the receiver reports, and both settings are made before
            // start.
            s.config("alerts.enabled", true).config("alerts.url", "http://localhost:" + receiver.httpPort() + "/kothwars");
            s.start().run(Session.CREATE_HILL);
            s.run(Session.CAPTURE_TIME_10);
            // Alice captures in 10 seconds, and progress is posted at 5 and at 10. After she
            // leaves the zone, a second start and a manual stop each post one event.
            s.run("cmd Alice koth start Hill", "move Alice 4 64 4", "wait 12", "move Alice 20 64 20",
                "cmd Alice koth start Hill",
                "cmd Alice koth stop Hill", "wait 1");
            // The bodies must arrive in exactly this order, with no other body in between.
            assertEquals(List.of(
                "{\"event\":\"koth_start\",\"koth\":\"Hill\"}",
                "{\"event\":\"player_capturing\",\"player\":\"Alice\",\"koth\":\"Hill\"}",
                "{\"event\":\"capture_progress\",\"player\":\"Alice\",\"koth\":\"Hill\",\"progress\":5,\"captureTime\":10}",
                "{\"event\":\"capture_progress\",\"player\":\"Alice\",\"koth\":\"Hill\",\"progress\":10,\"captureTime\":10}",
                "{\"event\":\"capture_complete\",\"player\":\"Alice\",\"koth\":\"Hill\",\"rewards\":0}",
                "{\"event\":\"koth_start\",\"koth\":\"Hill\"}",
                "{\"event\":\"koth_stop\",\"koth\":\"Hill\",\"reason\":\"manual\"}"), receiver.received());

            s.config("alerts.enabled", false);
            // With alerts disabled and reloaded, a start and a stop must post nothing, so the
            // count stays at the seven above.
            s.run("koth reload", "cmd Alice koth start Hill", "cmd Alice koth stop Hill", "wait 1");
            assertEquals(7, receiver.received().size(), receiver.received().toString());
        } finally {
            // The receiver is stopped even when the session or an assertion fails.
            receiver.stop();
        }
    }

    @Test
    void updateNoticeForANewerVersionOnly(@TempDir Path dir) throws Exception {
        Path versions = dir.resolve("versions.json");
        // The list puts 9.9.9 first, and 2.0.0 is the running version, as the update messages
        // show.
        Files.writeString(versions, "[{\"version_number\":\"9.9.9\",\"changelog\":\"Faster captures\","
            + "\"files\":[{\"url\":\"https://cdn.example/KothWars-9.9.9.jar\"}]},"
            + "{\"version_number\":\"2.0.0\",\"changelog\":\"First release\",\"files\":[]}]");
        WebStandIn modrinth = WebStandIn.start(versions, keystore, "changeit".toCharArray(), 443, 0);
        try (Session s = new Session(dir)) {
            s.start();
            // The wait gives the check on join time to answer.
            String join = s.run("join Alice op", "wait 3");
            assertTrue(join.contains("A new version is available! (9.9.9)"), join);
            assertTrue(join.contains("What's new: Faster captures"), join);
            String update = s.run("cmd Alice koth update", "wait 1");
            assertTrue(update.contains("New version available! (v2.0.0 → v9.9.9)"), update);

            // Now only 2.0.0, equal to the running version, is listed, so the command reports it
            // as latest and a later join gets no notice.
            Files.writeString(versions, "[{\"version_number\":\"2.0.0\",\"changelog\":\"First release\",\"files\":[]}]");
            update = s.run("cmd Alice koth update", "wait 1");
            assertTrue(update.contains("You are using the latest version: v2.0.0"), update);
            join = s.run("join Bob op", "wait 3");
            assertFalse(join.contains("new version"), join);
        } finally {
            modrinth.stop();
        }
    }
}
