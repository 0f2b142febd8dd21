/*
 * Drives /koth through scripted sessions and checks the replies as text. It covers the top
 * rankings, rename rules, an export carried into a fresh server folder and imported there, a
 * console reload of an edited messages.yml, and the denied, usage and players-only replies. Lines
 * starting "cmd <player>" run the command as that player, while "koth …" alone runs it from the
 * console, as the players-only case at the end shows.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /koth command: top, rename, export/import, reload and the error paths. */
class CommandTest {
    @Test
    void topListsPlayersByCapturesAndByKills(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run(Session.CREATE_HILL);
            s.run(Session.CAPTURE_TIME_10);
            // Alice kills Bob in the zone and then stays 12 s with a 10 s capture time. This gives
            // Alice one kill and one capture, and Bob neither.
            s.run("join Bob", "cmd Alice koth start Hill", "move Alice 4 65 4", "move Bob 5 65 5",
                "kill Bob Alice", "wait 12");
            String captures = s.run("cmd Alice koth top");
            // Both rankings list Alice first with 1 and Bob second with 0, numbered from #1.
            assertTrue(captures.contains("[Alice] ⚔ KothWars » Top players by captures:\n[Alice] #1 Alice » 1\n"
                + "[Alice] #2 Bob » 0"), captures);
            String kills = s.run("cmd Alice koth top kills");
            assertTrue(kills.contains("Top players by kills:\n[Alice] #1 Alice » 1\n[Alice] #2 Bob » 0"), kills);
        }
    }

    @Test
    void renameIsRefusedWhileActiveAndKeepsTheReward(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run(Session.CREATE_HILL);
            // Slot 22 and then a right-click on slot 20 add the reward command typed into chat, so
            // Hill has a reward before it is renamed.
            s.run("cmd Alice koth", "click Alice 15", "click Alice 10", "click Alice 22", "click Alice 20 RIGHT",
                "chat Alice say prize for %player%", "close Alice");
            // A rename attempted while the KOTH is running must be refused.
            String refused = s.run("cmd Alice koth start Hill", "cmd Alice koth rename Hill Peak");
            assertTrue(refused.contains("You cannot rename an active KOTH. Stop it first."), refused);
            // After the stop the rename succeeds. The KOTH list and the reward GUI must then show
            // only the new name, still with the same command, so the reward moves with the KOTH.
            String out = s.run("cmd Alice koth stop Hill", "cmd Alice koth rename Hill Peak", "cmd Alice koth",
                "click Alice 15");
            assertTrue(out.contains("KOTH Hill has been renamed to Peak."), out);
            assertTrue(out.contains("10: BEACON Peak |"), out);
            assertFalse(out.contains("BEACON Hill"), out);
            String rewards = s.run("click Alice 10", "click Alice 22");
            assertTrue(rewards.contains("[Alice opens] Rewards: Peak"), rewards);
            assertTrue(rewards.contains("Commands: 1 / Items: 0 / Status: Active /  / Commands: /   1. say prize for %player%"),
                rewards);
        }
    }

    @Test
    void exportAllThenImportInAFreshFolderBringsBackKothsAndStats(@TempDir Path dir) throws Exception {
        String file;
        try (Session s = new Session(dir.resolve("a"))) {
            s.start().run(Session.CREATE_HILL);
            s.run("join Bob", "cmd Alice koth start Hill", "move Alice 4 65 4", "move Bob 5 65 5", "kill Bob Alice");
            String out = s.run("cmd Alice koth export all", "wait 1");
            // The name is "kothwars-", a date, "-all-", eight word characters and ".tar.gz". The
            // captured group is kept to find the file in the first folder.
            Matcher m = Pattern.compile("Export complete: (kothwars-\\d{4}-\\d\\d-\\d\\d-all-\\w{8}\\.tar\\.gz) was written")
                .matcher(out);
            assertTrue(m.find(), out);
            file = m.group(1);
        }
        Path fresh = dir.resolve("b");
        try (Session s = new Session(fresh)) {
            // The file goes into the new server's KothWars folder, which the not-found message
            // below names as the place import reads from.
            Files.copy(dir.resolve("a/plugins/KothWars/" + file), fresh.resolve("plugins/KothWars/" + file));
            s.start().run("join Alice op");
            String first = s.run("cmd Alice koth import " + file, "wait 1");
            // One KOTH and two players are expected, because both Alice and Bob gained stats from
            // the kill.
            assertTrue(first.contains("Import complete: 1 KOTH(s) and 2 player(s) imported.\n"), first);
            String back = s.run("cmd Alice koth top kills", "cmd Alice koth", "click Alice 15");
            assertTrue(back.contains("#1 Alice » 1"), back);
            assertTrue(back.contains("10: BEACON Hill | World: world"), back);
            // Importing the same file again must skip Hill and name it as a conflict.
            String again = s.run("cmd Alice koth import " + file, "wait 1");
            assertTrue(again.contains("These KOTHs already existed and were skipped: Hill."), again);
            String missing = s.run("cmd Alice koth import nothing.tar.gz", "wait 1");
            assertTrue(missing.contains("That export file was not found in the KothWars folder."), missing);
        }
    }

    @Test
    void consoleReloadShowsAnEditedMessage(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run("join Alice op");
            Path messages = dir.resolve("plugins/KothWars/messages.yml");
            // The text is changed on disk while the server runs, so only the reload can bring it
            // into the loaded messages.
            Files.writeString(messages, Files.readString(messages)
                .replace("No player stats have been recorded yet.", "Nobody has played yet."));
            // Run from the console, the only place besides a player where the command allows
            // reload.
            String reload = s.run("koth reload");
            assertTrue(reload.contains("[KothWars] All configurations reloaded successfully!"), reload);
            assertTrue(reload.contains("All KothWars configuration files have been reloaded."), reload);
            String top = s.run("cmd Alice koth top");
            // The edited top-empty text is expected without the prefix, because top sends that
            // line with getMessageNoPrefix.
            assertTrue(top.contains("[Alice] Nobody has played yet."), top);
        }
    }

    @Test
    void errorPathsGiveNoPermissionUsageAndPlayersOnly(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run("join Alice op", "join Bob");
            // Bob is not op, so both the panel and reload are refused; the permission check comes
            // before reload.
            String denied = s.run("cmd Bob koth", "cmd Bob koth reload");
            assertEquals(2, count(denied, "[Bob] ⚔ KothWars » You do not have permission to use this command."), denied);
            // Five usage cases: an unknown subcommand, rename with one name, an unknown export
            // type, an unknown top ranking and import without a file name.
            String usage = s.run("cmd Alice koth fly", "cmd Alice koth rename Hill", "cmd Alice koth export everything",
                "cmd Alice koth top deaths", "cmd Alice koth import");
            assertEquals(5, count(usage, "[Alice] ⚔ KothWars » KothWars commands:\n/koth » open the KothWars panel"),
                usage);
            // From the console, both a non-reload subcommand and the bare command get the
            // players-only reply.
            String console = s.run("koth start Hill", "koth");
            assertEquals(2, count(console, "Only players can use this command. The console may only run /koth reload."),
                console);
        }
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so the piece count minus one equals the number of
        // occurrences even at the end: "aXbX" split on X gives "a", "b", "" and counts 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
