/*
 * End-to-end test of the public API from outside the plugin. It writes a second plug-in jar into
 * the server's plugins folder and runs a scripted session. It then checks the log to confirm that
 * the second plug-in obtained the KothAPI service and heard the expected sequence of KothEvents.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvefen.api.koth.KothAPI;
import zenvefen.api.koth.KothEvent;

class ApiTest {

    /** Another plug-in: gets the KothAPI service and logs each KOTH event it hears. */
    public static class ListenerPlugin extends JavaPlugin implements Listener {
        @Override
        public void onEnable() {
            // The logged boolean is what the test asserts on. It is true only if the services
            // manager returned a KothAPI when this plug-in enabled.
            getLogger().info("KothAPI service: " + (getServer().getServicesManager().load(KothAPI.class) != null));
            getServer().getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void onKothEvent(KothEvent e) {
            // Writes one log line per event in the form "kind koth player progress/captureTime
            // rewards reason", with "-" for a null player. The test compares exactly this text.
            getLogger().info("event " + e.getKind() + " " + e.getKothName() + " "
                + (e.getPlayer() == null ? "-" : e.getPlayer().getName()) + " " + e.getProgress() + "/"
                + e.getCaptureTime() + " " + e.getTotalRewards() + " " + e.getReason());
        }
    }

    @Test
    void anotherPluginGetsTheServiceAndTheLifecycleEvents(@TempDir Path dir) throws Exception {
        Session s = new Session(dir);
        // getName of a nested class gives its binary name with "$", so this resolves to the
        // ApiTest$ListenerPlugin.class file on the test classpath.
        String cls = ListenerPlugin.class.getName().replace('.', '/') + ".class";
        try (OutputStream file = Files.newOutputStream(dir.resolve("plugins/AKothListener.jar"));
             JarOutputStream jar = new JarOutputStream(file);
             InputStream in = ApiTest.class.getClassLoader().getResourceAsStream(cls)) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            // Declaring depend on KothWars makes the server enable KothWars first, so the service
            // is already registered when onEnable looks it up.
            jar.write(("name: KothListener\nversion: '1'\ndepend: [KothWars]\nmain: "
                + ListenerPlugin.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(cls));
            in.transferTo(jar);
        }
        try (s) {
            assertTrue(s.start().output().contains("[KothListener] KothAPI service: true"), s.output());
            s.run(Session.CREATE_HILL);
            s.run(Session.CAPTURE_TIME_10);
            // With a 10 s capture time, 12 s in the zone completes the capture. Alice then leaves,
            // starts Hill again and stops it, and the expected list records that stop with the
            // reason "manual".
            s.run("cmd Alice koth start Hill", "move Alice 4 64 4", "wait 12", "move Alice 20 64 20",
                "cmd Alice koth start Hill",
                "cmd Alice koth stop Hill");
            // PLAYER_LEAVE lines are dropped, so the assertion doesn't depend on whether or when
            // leaving the zone is reported.
            List<String> events = Arrays.stream(s.output().split("\n"))
                .filter(l -> l.startsWith("[KothListener] event ") && !l.contains("PLAYER_LEAVE"))
                .map(l -> l.substring("[KothListener] event ".length()))
                .collect(Collectors.toList());
            // Progress events are expected only at 5 and 10 of the 10 seconds. A second KOTH_START
            // is expected after CAPTURE_COMPLETE, which requires the completed capture to have
            // ended the first run.
            assertEquals(List.of(
                "KOTH_CREATED Hill Alice 0/0 0 null",
                "KOTH_START Hill Alice 0/0 0 null",
                "CAPTURE_START Hill Alice 0/0 0 null",
                "CAPTURE_PROGRESS Hill Alice 5/10 0 null",
                "CAPTURE_PROGRESS Hill Alice 10/10 0 null",
                "CAPTURE_COMPLETE Hill Alice 0/0 0 null",
                "KOTH_START Hill Alice 0/0 0 null",
                "KOTH_STOP Hill Alice 0/0 0 manual"), events, s.output());
        }
    }
}
