/*
 * Drives the configuration menu of one KOTH, Hill, through a single server session shared by every
 * test. createHill starts the session and creates Hill once. Each test opens Hill's configuration
 * through config, clicks slots and types chat lines, then reads single lines back with slot. Edits
 * made by one test stay in place for the next, so each test changes its own settings and asserts
 * only on those, whatever order the tests run in. stop closes the session after the last test.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration GUI of KOTH "Hill", all in one session (each test edits its own settings).
 *  Only one stand-in server can run at a time, so tests with their own session live in CreateTest. */
class ConfigGuiTest {
    /**
     * Set once in createHill and closed in stop, so no test may close or restart it.
     */
    private static Session s;

    @BeforeAll
    static void createHill(@TempDir Path dir) throws Exception {
        // The temporary directory serves the whole class; the session is kept as start() returns
        // it, and runs in every test go to it.
        s = new Session(dir).start();
        // Hill is created here only once; CreateTest expects these lines to create Hill and to set
        // its zone.
        s.run(Session.CREATE_HILL);
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** The line of SLOT in the last GUI opened in OUT ("" when absent). */
    static String slot(String out, int slot) {
        // lastIndexOf gives -1 when OUT opened no menu, and max(0, …) then keeps the whole text
        // instead of throwing. When OUT holds two menus, only the lines of the second are
        // searched.
        String gui = out.substring(Math.max(0, out.lastIndexOf("[Alice opens]")));
        // Menu lines start with two spaces, the slot number and ": ". Because the colon is part of
        // the prefix, slot 1 does not match "  11: ".
        return gui.lines().filter(l -> l.startsWith("  " + slot + ": ")).findFirst().orElse("");
    }

    /** Opens Hill's configuration, then runs the lines. */
    private static String config(String... lines) {
        // Slot 15 of the panel opens the KOTH list, and slot 10 of that list holds Hill, as
        // CreateTest shows. Each call therefore reopens the configuration from the panel instead
        // of relying on the menu a previous test left open.
        s.run("cmd Alice koth", "click Alice 15", "click Alice 10");
        return s.run(lines);
    }

    @Test
    void captureTimeStepsByTenNeverUnderTen() {
        // A new KOTH has a capture time of 60s (CreateTest's list shows it), and one left click on
        // slot 11 adds ten, giving 70s.
        assertTrue(slot(config("click Alice 11"), 11).contains("Time: 70s"), s.output());
        // Each right click takes ten away: 70, 60, 50, 40, 30, 20, then 10 after six clicks. The
        // seventh click would reach 0 but has to leave the time at 10.
        String out = s.run("click Alice 11 RIGHT", "click Alice 11 RIGHT", "click Alice 11 RIGHT", "click Alice 11 RIGHT",
            "click Alice 11 RIGHT", "click Alice 11 RIGHT", "click Alice 11 RIGHT");
        assertTrue(slot(out, 11).contains("Time: 10s"), out);
    }

    @Test
    void scheduleDaysTimesAndAutoStart() {
        // Slot 15 of the configuration opens the schedule, where slot 3 is Monday. A left click on
        // a day makes it Active, and each right click asks for one time in chat.
        String out = config("click Alice 15", "click Alice 3", "click Alice 3 RIGHT", "chat Alice 18:30",
            "click Alice 3 RIGHT", "chat Alice 20:15");
        assertTrue(out.contains("The time 20:15 has been added to MONDAY."), out);
        assertTrue(slot(out, 3).matches(".*ACACIA_HANGING_SIGN Monday \\| Status: Active .*18:30 .*20:15.*"), out);
        // SHIFT_RIGHT removes 20:15, the last time in Monday's list, and keeps 18:30.
        out = s.run("click Alice 3 SHIFT_RIGHT");
        assertTrue(out.contains("The time 20:15 has been removed from MONDAY."), out);
        assertFalse(slot(out, 3).contains("20:15"), out);
        // Slot 13 is Friday, and slot 22 adds one time to every enabled day: Monday and Friday
        // make two. Tuesday, in slot 5, was never enabled and must not get 07:00.
        out = s.run("click Alice 13", "click Alice 22", "chat Alice 07:00");
        assertTrue(out.contains("The time 07:00 has been added to 2 enabled day(s)."), out);
        assertTrue(slot(out, 13).contains("07:00") && !slot(out, 5).contains("07:00"), out);
        // Slot 0 makes all seven days Active and slot 8 makes them Inactive. A split yields one
        // piece more than the number of matches, hence the minus one.
        out = s.run("click Alice 0");
        assertEquals(7, out.split("HANGING_SIGN \\w+day \\| Status: Active").length - 1, out);
        out = s.run("click Alice 8");
        assertEquals(7, out.split("HANGING_SIGN \\w+day \\| Status: Inactive").length - 1, out);
        // Slot 18 turns auto start on.
        assertTrue(slot(s.run("click Alice 18"), 18).contains("LIME_DYE Auto Start System | Status: Active"), s.output());
    }

    @Test
    void scheduleRefusesBadTimes() {
        // Slot 16 is Sunday. An hour above 23 is refused, and so is the one-digit hour in 7:05;
        // 21:00 goes through.
        String out = config("click Alice 15", "click Alice 16 RIGHT", "chat Alice 25:00", "chat Alice 7:05", "chat Alice 21:00");
        assertTrue(out.contains("25:00 is not a valid time."), out);
        assertTrue(out.contains("7:05 is not a valid time."), out);
        assertTrue(out.contains("The time 21:00 has been added to SUNDAY."), out);
        // Slot 15 is Saturday (see ScheduleTest's DAY_SLOTS), which has been given no time, so
        // there is nothing to remove.
        assertTrue(s.run("click Alice 15 SHIFT_RIGHT").contains("This day has no times to remove."), s.output());
    }

    @Test
    void rewardsCommandsItemsAndActiveSlots() {
        // Slot 22 of the configuration opens the rewards. A right click on slot 21 takes a command
        // from chat, with %player% kept as typed. A left click opens that slot's item menu, where
        // three gold ingots are placed from the cursor before clicks on slots 0 and 49 lead back.
        String out = config("click Alice 22", "click Alice 21 RIGHT", "chat Alice eco give %player% 5", "click Alice 21",
            "cursor Alice GOLD_INGOT 3", "click Alice 0", "click Alice 49");
        assertTrue(out.contains("[Alice opens] Items - Slot 21 [Hill]"), out);
        assertTrue(slot(out, 21).contains("Commands: 1 / Items: 1 / Status: Active"), out);
        assertTrue(slot(out, 21).contains("1. eco give %player% 5") && slot(out, 21).contains("1. GOLD_INGOT"), out);
        // SHIFT_RIGHT asks for the number of the entry to remove; 1 removes the only command and
        // keeps the item.
        out = s.run("click Alice 21 SHIFT_RIGHT", "chat Alice 1");
        assertTrue(out.contains("The reward has been removed."), out);
        assertTrue(slot(out, 21).contains("Commands: 0 / Items: 1"), out);
        // A middle click toggles the slot's status.
        assertTrue(slot(s.run("click Alice 21 MIDDLE"), 21).contains("Status: Inactive"), s.output());
        // Slot 0 switches the mode to All Active Slots and slot 8 switches it to Random.
        assertTrue(slot(s.run("click Alice 0"), 0).contains("Mode: All Active Slots"), s.output());
        assertTrue(slot(s.run("click Alice 8"), 8).contains("Mode: Random"), s.output());
        // In Random mode, slot 4 takes a comma list of reward numbers. 1,3 turns on reward 1 (slot
        // 20) and reward 3 (slot 22), and turns off the others, such as 21, 23 and 41.
        out = s.run("click Alice 0", "click Alice 4", "chat Alice 1,3");
        assertTrue(out.contains("The active reward slots have been updated."), out);
        // Each pair is a reward slot followed by 1 for Active or 0 for Inactive.
        for (int[] slotActive : new int[][] {{20, 1}, {21, 0}, {22, 1}, {23, 0}, {41, 0}}) {
            String status = slotActive[1] == 1 ? "Status: Active" : "Status: Inactive";
            assertTrue(slot(out, slotActive[0]).contains(status), out);
        }
    }

    @Test
    void rewardsRefuseBadInput() {
        // Slot 24 has no command and no item yet, so the removal is refused.
        String out = config("click Alice 22", "click Alice 24 SHIFT_RIGHT");
        assertTrue(out.contains("This reward slot has no commands or items to remove."), out);
        // With one command in the slot, entry 2 lies outside the range 1 to 1.
        out = s.run("click Alice 24 RIGHT", "chat Alice say hi", "click Alice 24 SHIFT_RIGHT", "chat Alice 2");
        assertTrue(out.contains("That number is not in the list. Enter a number from 1 to 1."), out);
        // A word is refused before any range check.
        out = config("click Alice 22", "click Alice 24 SHIFT_RIGHT", "chat Alice one");
        assertTrue(out.contains("Please type a number."), out);
        // The click on slot 0 turns 'Execute All Rewards' on, and while it is on, slot 4 refuses
        // to take a list. The click on slot 0 at the next step turns it off again.
        out = config("click Alice 22", "click Alice 0", "click Alice 4");
        assertTrue(out.contains("Turn off 'Execute All Rewards' first"), out);
        out = s.run("click Alice 0", "click Alice 4", "chat Alice 2,x");
        assertTrue(out.contains("Invalid format."), out);
        // The command added above survives the refusals, and the malformed list 2,x must not
        // change which slots are active.
        out = config("click Alice 22");
        assertTrue(slot(out, 24).contains("Commands: 1") && slot(out, 24).contains("1. say hi"), out);
        assertTrue(slot(out, 20).contains("Status: Active"), "a refused list changed the active slots: " + out);
    }

    @Test
    void captureAlertToggleAndTime() {
        // One click on slot 33 leaves the capture alert Disabled. A right click opens the alert
        // time menu, where slot 12 marks 10 seconds as selected.
        assertTrue(slot(config("click Alice 33"), 33).contains("Status: Disabled"), s.output());
        String out = s.run("click Alice 33 RIGHT");
        assertTrue(out.contains("[Alice opens] Alert Time: Hill"), out);
        assertTrue(slot(out, 12).contains("10 seconds | Status: Currently Selected"), out);
        // Slot 16 of that menu picks 20 seconds and leads back to the configuration, whose slot 33
        // shows the new time.
        assertTrue(slot(s.run("click Alice 16"), 33).contains("Alert Time: 20s before capture"), s.output());
    }

    @Test
    void glowOutlineToggleAndColour() {
        // Slot 39 opens the glow menu, where slot 10 toggles the glow; the first click turns it
        // off.
        String out = config("click Alice 39", "click Alice 10");
        assertTrue(out.contains("The glow outline has been disabled."), out);
        assertTrue(slot(out, 10).contains("GRAY_DYE Glow Effect | Status: Disabled"), out);
        // The second click on slot 10 turns the glow back on. Slot 23 picks Aqua, and Red, in slot
        // 4, drops to Available.
        out = s.run("click Alice 10", "click Alice 23");
        assertTrue(out.contains("The outline color has been changed to Aqua."), out);
        assertTrue(slot(out, 23).contains("Aqua | Status: Selected") && slot(out, 4).contains("Red | Status: Available"), out);
        // Slot 18 of the glow menu leads back to the configuration, whose slot 39 sums up colour
        // and glow.
        assertTrue(slot(s.run("click Alice 18"), 39).contains("Current Color: AQUA / Glow Effect: Enabled"), s.output());
    }

    @Test
    void displayStyleCycles() {
        // config() without lines only opens the configuration. Each click on slot 29 moves to the
        // next style, and the loop fixes the order of the cycle. The trailing space keeps a style
        // from matching a longer style that begins with the same text.
        config();
        for (String style : new String[] {"MINIMALIST", "PROGRESS_BAR", "PARTICLES_ACTIONBAR", "ANIMATED"}) {
            String out = s.run("click Alice 29");
            assertTrue(slot(out, 29).contains("Style: " + style + " "), out);
        }
    }

    @Test
    void advanceAlertsListAddAndRemove() {
        // Slot 49 opens the advance alerts, and one click on slot 4 there leaves them Disabled.
        String out = config("click Alice 49", "click Alice 4");
        assertTrue(slot(out, 4).contains("Status: Disabled"), out);
        // A right click on slot 4 takes a comma list, which fills slots 9 and 10 in the order
        // typed. Slot 44 then adds a single value, which appears in slot 11.
        out = s.run("click Alice 4 RIGHT", "chat Alice 10,5");
        assertTrue(out.contains("The advance alerts have been updated."), out);
        assertTrue(slot(out, 9).contains("Alert 10 min before") && slot(out, 10).contains("Alert 5 min before"), out);
        out = s.run("click Alice 44", "chat Alice 30");
        assertTrue(out.contains("An alert 30 minute(s) before the start has been added."), out);
        assertTrue(slot(out, 11).contains("Alert 30 min before"), out);
        out = s.run("click Alice 9");
        assertTrue(out.contains("[Alice opens] Advance Alerts"), out);
        assertFalse(slot(out, 9).contains("Alert 5 min") || slot(out, 10).contains("Alert 5 min"), out);
        // Slot 0 leads back to the configuration, whose slot 49 lists the minutes still kept and
        // shows the alerts still Inactive.
        assertTrue(slot(s.run("click Alice 0"), 49).contains("Alert Minutes: [10, 30] / Status: Inactive"), s.output());
    }

    @Test
    void advanceAlertsRefuseBadInput() {
        // The list 15,abc is refused as a whole, so 15 must not be kept either; 2000 is above the
        // upper limit of 1440.
        String out = config("click Alice 49", "click Alice 4 RIGHT", "chat Alice 15,abc");
        assertTrue(out.contains("That is not a valid number."), out);
        out = config("click Alice 49", "click Alice 44", "chat Alice 2000");
        assertTrue(out.contains("The minutes must be between 1 and 1440."), out);
        out = config("click Alice 49", "click Alice 44", "chat Alice soon");
        assertTrue(out.contains("That is not a valid number."), out);
        // Takes the text between "Alert Minutes: " and the next " /" in slot 49. If the line has
        // no such part, replaceAll returns the whole line and the check still runs on it.
        String minutes = slot(config(), 49).replaceAll(".*Alert Minutes: ([^/]*) /.*", "$1");
        assertFalse(minutes.contains("15") || minutes.contains("2000"), s.output());
    }
}
