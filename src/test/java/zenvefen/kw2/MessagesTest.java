/*
 * Checks the translation of colour codes and, each in a session of its own, the sidebar shown near
 * an active KOTH and the sharing of rewards inside a clan. The helpers found and lines are taken
 * from CaptureTest.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvefen.kw2.CaptureTest.found;
import static zenvefen.kw2.CaptureTest.lines;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

    @Test
    void translateColorsTurnsHexAndAmpersandCodesIntoSectionCodes() {
        // &#RRGGBB becomes §x followed by each of the six digits behind its own §, keeping their
        // case. &a and &l become §a and §l, and a lone & followed by a space stays as it is.
        assertEquals("§x§F§F§B§7§0§3Gold §x§0§6§d§6§a§0mint §aGreen §lbold & rest",
            KothWars.translateColors("&#FFB703Gold &#06d6a0mint &aGreen &lbold & rest"));
    }

    @Test
    void sidebarOfScoreboardYmlNearAnActiveKoth(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run(Session.CREATE_HILL);
            // Bob stands in the zone at 4, 64, 4 and is shown as capturer, while Carol, far away
            // at 100, 64, 100, must get no board.
            String out = s.run("join Bob", "join Carol", "move Carol 100 64 100", "cmd Alice koth start Hill",
                "move Bob 4 64 4", "wait 2.5", "board Alice", "board Carol");
            assertTrue(found("^\\[Alice board\\] ⚔ KothWars ⚔\\n.*\\n  KOTH: Hill\\n  Capturer: Bob\\n", out), out);
            // After 2.5 seconds the progress may read anything from 0 to 2 out of 60.
            assertTrue(found("^  Progress: [0-2]/60s$", out) && out.contains("[Carol board] none"), out);
            // Once Hill is stopped and a moment has passed, Alice's board must be gone.
            out = s.run("cmd Alice koth stop Hill", "wait 1.1", "board Alice");
            assertTrue(out.contains("[Alice board] none"), out);
        }
    }

    @Test
    void clanMembersShareTheRewardsAndCaptureLinesShowTheClan(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            // Alice and Bob are in clan RED and Carol is in BLUE. Bob alone stands in the zone and
            // captures after the 10 second capture time.
            s.config("clan.enabled", true).start().run(lines(Session.CREATE_HILL, CaptureTest.OPEN_CONFIG,
                CaptureTest.TEN_SECONDS, CaptureTest.REWARDS, new String[] {"join Bob", "join Carol",
                    "clan Alice RED", "clan Bob RED", "clan Carol BLUE", "cmd Alice koth start Hill", "move Bob 4 64 4"}));
            String out = s.run("wait 12", "inv Alice", "inv Carol", "papi Bob %kothwars_clan_user%");
            // The rewards go to each member of the capturer's clan, Alice included even though she
            // stood outside, and not to Carol.
            assertTrue(out.contains("[console ran] give Bob diamond 1") && out.contains("[console ran] give Alice diamond 1"), out);
            assertFalse(out.contains("give Carol"), out);
            assertTrue(found("^\\[Alice inv\\]\\n(  .*\\n)*  \\d+: GOLD_INGOT x3$", out), out);
            // The lookahead checks only the first line after Carol's inventory header, which must
            // not be a gold ingot.
            assertTrue(found("^\\[Carol inv\\]\\n(?!  \\d+: GOLD_INGOT)", out), out);
            // capture-head-lines is a list: each of its lines is a chat line of its own, %clan% filled
            for (String line : new String[] {"The warrior Bob has claimed", "control over Hill!", "⚑ Clan: RED",
                "⚡ Control time: 10 seconds", "✦ Rewards earned: 2"}) {
                // Each line must end a chat line of its own, after Carol's prefix and two spaces.
                assertTrue(found("^\\[Carol\\] .*  " + Pattern.quote(line) + "$", out), line + "\n" + out);
            }
            assertTrue(out.contains("[Bob papi] RED Bob"), out);
        }
    }
}
