/*
 * Reads the %kothwars_…% and %kothwarsglow_…% placeholders through papi at three points: before
 * Hill starts, four seconds into Alice's 10 second capture, and after the capture ends. The
 * schedule set first gives the time placeholders a start three hours ahead. Clan RED and the UTC
 * time zone are set so the expected values can be written out in full.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The %kothwars_…% and %kothwarsglow_…% placeholders before, during and after a capture. */
class PlaceholderTest {

    @Test
    void placeholdersFollowScheduleCaptureGlowStatsAndClan(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.config("settings.default-timezone", "UTC").config("clan.enabled", true).start().run(Session.CREATE_HILL);
            s.run(Session.CAPTURE_TIME_10);
            // every day at a time three hours from now, auto-start on
            String inThreeHours = ZonedDateTime.now(ZoneOffset.UTC).plusHours(3).format(DateTimeFormatter.ofPattern("HH:mm"));
            // Slot 15 opens the schedule, slot 0 enables all days, slot 22 adds the time to every
            // enabled day and slot 18 turns on auto start, as in ConfigGuiTest.
            s.run("cmd Alice koth", "click Alice 15", "click Alice 10", "click Alice 15", "click Alice 0", "click Alice 22",
                "chat Alice " + inThreeHours, "click Alice 18", "close Alice", "clan Alice RED");

            String before = s.run("papi Alice %kothwars_next_Hill% %kothwars_nextkoth_Hill% %kothwars_time_Hill% "
                + "%kothwars_time_hours_Hill%:%kothwars_time_minutes_Hill%:%kothwars_time_seconds_Hill% "
                + "| %kothwars_active_Hill% | %kothwars_active_Nowhere% | %kothwars_last_capturer_Hill% "
                + "| %kothwars_capturer_Hill% %kothwars_capturing_Hill% | %kothwars_clan_user% | %kothwars_stats_captures%");
            // The time left is just under three hours: 02:58 or 02:59 with any seconds, which
            // allows for the minute passing before the read.
            String time = "02:5[89]:\\d\\d";
            assertTrue(Pattern.compile("\\[Alice papi] " + time + " " + time + " " + time + " " + time
                + " \\| Inactive \\| KOTH not found \\| Nobody yet \\| None false \\| RED Alice \\| 0\n").matcher(before).find(),
                before);

            String during = s.run("cmd Alice koth start Hill", "move Alice 4 65 4", "wait 4",
                "papi Alice %kothwars_capturer_Hill% %kothwars_capturing_Hill% %kothwars_progress_Hill% %kothwars_active_Hill% "
                + "| %kothwars_glow_color% %kothwars_glow_hex% %kothwars_glow_hex_no_hash% "
                + "| %kothwarsglow_color% %kothwarsglow_hex% %kothwarsglow_hex_no_hash%");
            // Four seconds into the 10 second capture, progress is 1 to 9. Both placeholder
            // prefixes give Hill's red glow as &c and #FF5555.
            assertTrue(Pattern.compile("\\[Alice papi] Alice true [1-9] Active \\| &c #FF5555 FF5555 \\| &c #FF5555 FF5555\n")
                .matcher(during).find(), during);

            // Another 8 seconds, 12 after the start, ends the capture. Alice counts one capture
            // and one participation, and the glow falls back to white.
            String after = s.run("wait 8", "papi Alice %kothwars_stats_captures% %kothwars_stats_kills% %kothwars_stats_deaths% "
                + "%kothwars_stats_participated% | %kothwars_last_capturer_Hill% %kothwars_capturer_Hill% %kothwars_active_Hill% "
                + "| %kothwars_glow_color% %kothwarsglow_hex%");
            assertTrue(after.contains("[Alice papi] 1 0 0 1 | Alice None Inactive | &f #FFFFFF\n"), after);
        }
    }
}
