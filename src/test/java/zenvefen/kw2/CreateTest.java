/*
 * Covers creating, listing, relocating, teleporting to and deleting a KOTH. Each test gets a fresh
 * server session in its own temporary directory, closed by try-with-resources. openConfig looks up
 * a KOTH's slot in the list by its name and clicks it, so no test depends on where a KOTH sits in
 * the list. Two tests restart the session and join again to check that what was created or deleted
 * is still there afterwards.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvefen.kw2.ConfigGuiTest.slot;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Creating, listing, relocating, teleporting to and deleting a KOTH, each in its own session. */
class CreateTest {

    /** Opens the KOTH list and clicks NAME's beacon; returns the output. */
    private static String openConfig(Session s, String name) {
        // Slot 15 of the panel opens the list of KOTHs.
        String list = s.run("cmd Alice koth", "click Alice 15");
        // NAME must be followed by a space, so "Hill" does not match an entry that only begins
        // with it.
        Matcher m = Pattern.compile("  (\\d+): BEACON " + name + " ").matcher(list);
        assertTrue(m.find(), list);
        // The list output comes first, so callers can assert on both the list and the
        // configuration that opened.
        return list + s.run("click Alice " + m.group(1));
    }

    @Test
    void createsKothAndSetsItsZone(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir).start()) {
            String out = s.run(Session.CREATE_HILL);
            // CREATE_HILL is expected to pass the name check, the confirm menu, the handing out of
            // the zone selector and the setting of the zone.
            assertTrue(out.contains("The name Hill is free. Confirm the creation in the menu."), out);
            assertTrue(out.contains("[Alice opens] Confirm Creation"), out);
            assertTrue(out.contains("You received the zone selector."), out);
            assertTrue(out.contains("The zone of KOTH Hill has been set."), out);
            // Once the zone is set, the selector (a blaze rod) must no longer be in the inventory.
            assertFalse(s.run("inv Alice").contains("BLAZE_ROD"), s.output());
            // After the restart Alice has to join again, and Hill must still be listed with its
            // world.
            s.restart();
            out = s.run("join Alice op", "cmd Alice koth", "click Alice 15");
            assertTrue(out.contains("10: BEACON Hill | World: world"), out);
        }
    }

    @Test
    void createRefusesTakenNameAndCancels(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir).start()) {
            // Hill is confirmed with slot 11, and sneaking while right-clicking a block cancels
            // the zone selection. Only the inventory printed after the cancel is checked for the
            // rod.
            String out = s.run("join Alice op", "cmd Alice koth", "click Alice 11", "chat Alice Hill", "click Alice 11",
                "sneak Alice on", "interact Alice RIGHT_CLICK_BLOCK 8 66 8", "sneak Alice off", "inv Alice");
            assertTrue(out.contains("The zone selection has been cancelled."), out);
            assertFalse(out.substring(out.lastIndexOf("[Alice inv]")).contains("BLAZE_ROD"), out);
            // Hill already exists from the steps above, so its name is taken and no confirm menu
            // opens.
            out = s.run("cmd Alice koth", "click Alice 11", "chat Alice Hill");
            assertTrue(out.contains("A KOTH with that name already exists."), out);
            assertFalse(out.contains("Confirm Creation"), out);
            // Slot 15 of Dune's confirm menu cancels, so Dune is never created.
            out = s.run("cmd Alice koth", "click Alice 11", "chat Alice Dune", "click Alice 15");
            assertTrue(out.contains("The creation of the KOTH has been cancelled."), out);
            out = s.run("cmd Alice koth", "click Alice 15");
            assertTrue(out.contains("BEACON Hill | World: Not defined") && !out.contains("Dune"), out);
        }
    }

    @Test
    void listOpensTheClickedKothsConfiguration(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir).start()) {
            s.run("join Alice op", "cmd Alice koth", "click Alice 11", "chat Alice Hill", "click Alice 11",
                "cmd Alice koth", "click Alice 11", "chat Alice Mesa", "click Alice 11");
            String out = openConfig(s, "Mesa");
            // Hill was confirmed but never given a zone, so its world reads Not defined; a new
            // KOTH starts Inactive with a 60s capture time.
            assertTrue(out.contains("BEACON Hill | World: Not defined / Status: Inactive / Capture Time: 60s"), out);
            // The configuration title carries spaces on both sides of the text.
            assertTrue(out.contains("[Alice opens]  Configuration: Mesa "), out);
            assertTrue(slot(out, 4).contains("Name: Mesa"), out);
        }
    }

    @Test
    void relocateMovesTheZone(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir).start()) {
            s.run(Session.CREATE_HILL);
            // Slot 41 of the configuration opens Confirm Relocation, and slot 15 leads back. The
            // configuration's slot 47 shows Hill's current centre at 4.5, 65.5, 4.5.
            String out = openConfig(s, "Hill") + s.run("click Alice 41", "click Alice 15");
            assertTrue(out.contains("[Alice opens] Confirm Relocation"), out);
            assertTrue(slot(out, 47).contains("X: 4.5 / Y: 65.5 / Z: 4.5"), out);
            // Slot 11 confirms the relocation, and the corners 20,63,20 and 24,65,24 are then
            // clicked. The wait gives the new zone time to be set before the check.
            out = s.run("click Alice 41", "click Alice 11", "interact Alice LEFT_CLICK_BLOCK 20 63 20",
                "interact Alice RIGHT_CLICK_BLOCK 24 65 24", "wait 4");
            assertTrue(out.contains("The zone of KOTH Hill has been set."), out);
            assertTrue(slot(openConfig(s, "Hill"), 47).contains("X: 22.5 / Y: 65.0 / Z: 22.5"), s.output());
        }
    }

    @Test
    void teleportGoesToTheCentre(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir).start()) {
            s.run(Session.CREATE_HILL);
            // Slot 47 teleports Alice, and who prints her world and position, which must equal the
            // centre shown in the configuration.
            String out = openConfig(s, "Hill") + s.run("click Alice 47", "who Alice");
            assertTrue(out.contains("You have been teleported to the center of KOTH Hill."), out);
            assertTrue(out.contains("[Alice who] world=world x=4.50 y=65.50 z=4.50"), out);
        }
    }

    @Test
    void deleteIsRefusedWhileActive(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir).start()) {
            s.run(Session.CREATE_HILL);
            s.run("cmd Alice koth start Hill");
            // Slot 51 deletes the KOTH. The first click is refused while Hill is running; after
            // the stop the same click deletes it.
            String out = openConfig(s, "Hill") + s.run("click Alice 51");
            assertTrue(out.contains("You cannot delete an active KOTH. Stop it first."), out);
            s.run("cmd Alice koth stop Hill");
            out = openConfig(s, "Hill") + s.run("click Alice 51");
            assertTrue(out.contains("KOTH Hill has been deleted."), out);
            // After the restart the list must be empty and contain no beacon.
            s.restart();
            out = s.run("join Alice op", "cmd Alice koth", "click Alice 15");
            assertTrue(out.contains("No KOTHs Found") && !out.contains("BEACON"), out);
        }
    }
}
