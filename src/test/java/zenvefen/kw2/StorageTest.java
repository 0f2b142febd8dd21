/*
 * Sets up the KOTH Hill through scripted GUI clicks and chat, covering capture time, a weekly
 * schedule, reward slots, advance alerts and one kill. It then restarts the server on the same run
 * folder and checks that all of it reads back, once with the jar's default SQLite store and once
 * with MySQL. Both tests go through createRestartAndReadBack. The MySQL test also needs a database
 * at URL and empties it first. Afterwards it checks that a koths table without glow_enabled gets
 * the column back and saves without errors.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A KOTH with a schedule, rewards, advance alerts and stats survives a restart, on SQLite and on MySQL. */
class StorageTest {
    /**
     * The MySQL test drops koths, player_stats and koth_stats here before it runs, so nothing else
     * should keep data in this database.
     */
    private static final String URL = "jdbc:mysql://localhost:3306/kothwars_test";

    @Test
    void sqliteKeepsRewardSlotsScheduleAlertsAndStatsAfterRestart(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            // No config call precedes start, so the SQLITE line comes from the jar's own
            // config.yml.
            String start = s.start().output();
            assertTrue(start.contains("Database initialized successfully with SQLITE"), start);
            createRestartAndReadBack(s, true);
        }
    }

    @Test
    void mysqlKeepsRewardSlotsScheduleAlertsAndStatsAfterRestart(@TempDir Path dir) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "kothwars", "kothwars"); Statement st = c.createStatement()) {
            // Starts from no tables, so rows left by an earlier run cannot reach the read-back.
            st.execute("DROP TABLE IF EXISTS koths, player_stats, koth_stats");
        }
        try (Session s = new Session(dir)) {
            // Each call rewrites config.yml before start; port stays an Integer so YAML stores a
            // number.
            s.config("database.type", "mysql").config("database.host", "localhost").config("database.port", 3306)
                .config("database.database", "kothwars_test").config("database.username", "kothwars")
                .config("database.password", "kothwars");
            String start = s.start().output();
            assertTrue(start.contains("Database initialized successfully with MYSQL"), start);
            createRestartAndReadBack(s, false);

            // a koths table from before glow_enabled gets the column back on start, and saves work again
            s.close();
            try (Connection c = DriverManager.getConnection(URL, "kothwars", "kothwars"); Statement st = c.createStatement()) {
                st.execute("ALTER TABLE koths DROP COLUMN glow_enabled");
            }
            int from = s.output().length();
            // Clicks 15, 10 and 11 reopen Hill's settings and its capture-time slot, so the
            // plug-in writes Hill into the altered table.
            s.start().run("join Alice op", "cmd Alice koth", "click Alice 15", "click Alice 10", "click Alice 11", "wait 1");
            String again = s.output().substring(from);
            assertTrue(again.contains("Database initialized successfully with MYSQL"), again);
            // Fails on any line containing Error from the second boot or the clicks.
            assertFalse(again.contains("Error"), again);
        }
        // A TreeSet only sorts the failure message; equality with Set.of ignores order.
        Set<String> tables = new TreeSet<>();
        try (Connection c = DriverManager.getConnection(URL, "kothwars", "kothwars");
             ResultSet rs = c.createStatement().executeQuery("SHOW TABLES")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            assertTrue(c.createStatement().executeQuery("SHOW COLUMNS FROM koths LIKE 'glow_enabled'").next());
        }
        // Exactly these three: the plug-in creates no other table.
        assertEquals(Set.of("koth_stats", "koths", "player_stats"), tables);
    }

    /**
     * Configures Hill through the GUIs, makes stats, restarts on the same run folder and reads it all back;
     * with {@code capture}, a capture after the restart then runs slot [1]'s command and gives its item.
     */
    private static void createRestartAndReadBack(Session s, boolean capture) {
        s.run(Session.CREATE_HILL);
        s.run(Session.CAPTURE_TIME_10);
        s.run("cmd Alice koth", "click Alice 15", "click Alice 10",
            // schedule: Monday on, 18:30 on Monday, auto-start on
            "click Alice 15", "click Alice 3", "click Alice 3 RIGHT", "chat Alice 18:30", "click Alice 18",
            "click Alice 26",
            // rewards: a command and 3 gold ingots in slot [1], only [1] and [3] active
            "click Alice 22", "click Alice 20 RIGHT", "chat Alice give %player% diamond 1",
            "click Alice 20", "cursor Alice GOLD_INGOT 3", "click Alice 0", "click Alice 49",
            "click Alice 4", "chat Alice 1,3", "click Alice 49",
            // advance alerts 5 and 10
            "click Alice 49", "click Alice 4 RIGHT", "chat Alice 5,10", "close Alice",
            // stats: a kill in the active zone
            "join Bob", "cmd Alice koth start Hill", "move Alice 4 65 4", "move Bob 5 65 5", "kill Bob Alice");
        // Same run folder and buffer; only what the plug-in stored carries over, which is why
        // Alice joins again below.
        s.restart();

        // Reopens the same menus; their items print as slot, material, name, then lore joined by
        // slashes, which the checks below match.
        String back = s.run("join Alice op", "cmd Alice koth top kills", "cmd Alice koth", "click Alice 15",
            "click Alice 10", "click Alice 15", "click Alice 26", "click Alice 22", "click Alice 49", "click Alice 49");
        // The one kill from before the restart gives Alice 1 and Bob 0; lines sent to Alice carry
        // the [Alice] prefix.
        assertTrue(back.contains("#1 Alice » 1\n[Alice] #2 Bob » 0"), back);
        assertTrue(back.contains("11: CLOCK Capture Time | Current Setting / Time: 10s"), back);
        assertTrue(back.contains("3: ACACIA_HANGING_SIGN Monday | Status: Active /  / Configured Times: /   • 18:30"), back);
        assertTrue(back.contains("5: BIRCH_HANGING_SIGN Tuesday | Status: Inactive /  / No times configured"), back);
        assertTrue(back.contains("18: LIME_DYE Auto Start System | Status: Active"), back);
        // The lore lists one item entry without its count; the 3 is checked only after the
        // capture, as GOLD_INGOT x3.
        assertTrue(back.contains("20: CHEST Reward Slot [1] | SLOT INFORMATION / ID: 1 / Slot: 20 / Commands: 1 / Items: 1 "
            + "/ Status: Active /  / Commands: /   1. give %player% diamond 1 /  / Items: /   1. GOLD_INGOT"), back);
        // Slots [2] and [3] are both empty; only the list 1,3 makes [3] active and [2] not.
        assertTrue(back.contains("21: CHEST Reward Slot [2] | SLOT INFORMATION / ID: 2 / Slot: 21 / Commands: 0 / Items: 0 "
            + "/ Status: Inactive"), back);
        assertTrue(back.contains("22: CHEST Reward Slot [3] | SLOT INFORMATION / ID: 3 / Slot: 22 / Commands: 0 / Items: 0 "
            + "/ Status: Active"), back);
        assertTrue(back.contains("9: CLOCK Alert 5 min before"), back);
        assertTrue(back.contains("10: CLOCK Alert 10 min before"), back);

        if (capture) {
            // Alice stands at 4 65 4 through wait 12, against the 10 s capture time set by
            // CAPTURE_TIME_10.
            String out = s.run("close Alice", "cmd Alice koth start Hill", "move Alice 4 65 4", "wait 12", "inv Alice");
            // %player% has been filled with Alice's name and the command ran as the console.
            assertTrue(out.contains("[console ran] give Alice diamond 1"), out);
            assertTrue(out.contains("GOLD_INGOT x3"), out);
        }
    }
}
