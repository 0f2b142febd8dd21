/*
 * Checks that a KOTH scheduled for today at HH:MM in UTC first sends its advance alert and then
 * starts. An alert one minute ahead is set up, together with a start one minute later, and turning
 * on auto start must bring the alert but no start. Adding the current minute must then start Hill.
 * All the steps have to fall within one clock minute, which the wait and the final check take care
 * of.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduled start on an enabled day at HH:MM (settings.default-timezone) and its advance alert. */
class ScheduleTest {
    /** The schedule GUI's slots for MONDAY..SUNDAY. */
    private static final int[] DAY_SLOTS = {3, 5, 10, 11, 13, 15, 16};
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    @Test
    void alertsMinutesBeforeAndStartsAtTheScheduledTime(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.config("settings.default-timezone", "UTC").start().run(Session.CREATE_HILL);
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            // Skipped from 23:57 UTC on, because one minute later could fall on the next day.
            assumeTrue(now.toLocalTime().isBefore(LocalTime.of(23, 57)), "the schedule would cross midnight UTC");
            // Past second 45 the test waits for the next minute. 61 minus the second lands one
            // second into it; at 50, for example, it waits 11.
            if (now.getSecond() > 45) {
                // the lines below must run within the minute whose HH:MM they use
                s.run("wait " + (61 - now.getSecond()));
                now = ZonedDateTime.now(ZoneOffset.UTC);
            }
            String current = now.format(HH_MM);
            String inOne = now.plusMinutes(1).format(HH_MM);
            // getValue runs from 1 for Monday to 7 for Sunday, so minus one gives the index into
            // DAY_SLOTS.
            String day = "click Alice " + DAY_SLOTS[now.getDayOfWeek().getValue() - 1];

            // Sets a 1 minute advance alert (49, 44, chat 1, back with 0), then opens the
            // schedule, enables today and adds the time one minute ahead.
            s.run("cmd Alice koth", "click Alice 15", "click Alice 10",
                "click Alice 49", "click Alice 44", "chat Alice 1", "click Alice 0",
                "click Alice 15", day, day + " RIGHT", "chat Alice " + inOne);
            // Turning on auto start must bring the alert within a second, since the start is one
            // minute away, and Hill must not start yet.
            String alert = s.run("click Alice 18", "wait 1");
            assertTrue(alert.contains("[broadcast] ⚔ KothWars » KOTH Hill starts in 1 minute(s), at " + inOne + "!"), alert);
            assertFalse(alert.contains("has started"), alert);

            // Adding the current minute starts Hill right away.
            String start = s.run(day + " RIGHT", "chat Alice " + current, "wait 1");
            assertTrue(start.contains("[broadcast] ⚔ KothWars » KOTH Hill has started on schedule! Go and capture it!"),
                start);
            // If the minute changed in the meantime, the start could belong to the other time, so
            // the test fails.
            assertTrue(current.equals(ZonedDateTime.now(ZoneOffset.UTC).format(HH_MM)), "the minute changed meanwhile");
        }
    }
}
