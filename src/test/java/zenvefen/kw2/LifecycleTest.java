/*
 * Starts a server session and checks the startup output, the files the plugin writes, the main
 * panel and the message shown on stop. start is called separately from the constructor, so the
 * text it prints can be read through output().
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

    @Test
    void startOpensThePanelAndStops(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            String start = s.start().output();
            // \s+ accepts any padding between the label and its status.
            assertTrue(Pattern.compile("Database\\s+▸ CONNECTED").matcher(start).find(), start);
            assertTrue(start.contains("KothWars has been successfully loaded."), start);
            // Each of these files must exist under plugins/KothWars after startup.
            for (String file : new String[] {"kothwars.db", "config.yml", "messages.yml", "scoreboard.yml"}) {
                assertTrue(Files.exists(dir.resolve("plugins/KothWars/" + file)), file);
            }
            String panel = s.run("join Alice op", "cmd Alice koth");
            assertTrue(panel.contains("[Alice opens] KothWars Panel"), panel);
            assertTrue(panel.contains("11: STICK Create New KOTH"), panel);
            assertTrue(panel.contains("15: PAPER Manage Existing KOTHs"), panel);
            assertTrue(s.run("stop").contains("KothWars disabled!"));
        }
    }
}
