/*
 * Scripted-session tests of the capture cycle. They cover starting and stopping by command and by
 * GUI slot, the boss bar, glow, alert titles and rewards, and hand-over between capturers with
 * kill, death and assist stats. They also cover auto-suspension of an empty KOTH and banned items.
 * The static arrays are reusable script fragments, joined with lines and fed to Session.run; the
 * tests search the returned output with contains or with found.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureTest {
    /**
     * Opens the /koth panel, then the KOTH list, then the configuration GUI of the KOTH in slot
     * 10, where Hill is listed.
     */
    static final String[] OPEN_CONFIG = {"cmd Alice koth", "click Alice 15", "click Alice 10"};
    /** In the configuration GUI: capture time 60 s down to the minimum of 10 s. */
    static final String[] TEN_SECONDS = {"click Alice 11 RIGHT", "click Alice 11 RIGHT", "click Alice 11 RIGHT",
        "click Alice 11 RIGHT", "click Alice 11 RIGHT"};
    /** From the configuration GUI: reward slot 1 (the one used while "execute all" is off) gets a command and 3 gold ingots. */
    static final String[] REWARDS = {"click Alice 22", "click Alice 20 RIGHT", "chat Alice give %player% diamond 1",
        "cmd Alice koth", "click Alice 15", "click Alice 10", "click Alice 22", "click Alice 20",
        "cursor Alice GOLD_INGOT 3", "click Alice 0", "click Alice 49", "close Alice"};

    /**
     * Flattens the fragments in order: lines({"a"}, {"b", "c"}) gives {"a", "b", "c"}.
     */
    static String[] lines(String[]... parts) {
        return Stream.of(parts).flatMap(Stream::of).toArray(String[]::new);
    }

    static boolean found(String regex, String out) {
        // MULTILINE makes ^ and $ match at each line break, so a pattern can pin down a whole line
        // of the session output.
        return Pattern.compile(regex, Pattern.MULTILINE).matcher(out).find();
    }

    @Test
    void startAndStopByCommandAndConfigSlot(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run(Session.CREATE_HILL);
            // Covers three start outcomes in one run: an unknown name, a first start, and a
            // repeated start of an active KOTH. "bars" then shows the boss bar waiting for a
            // capturer.
            String out = s.run("cmd Alice koth start Nope", "cmd Alice koth start Hill", "cmd Alice koth start Hill", "bars");
            assertTrue(out.contains("That KOTH does not exist."), out);
            assertTrue(out.contains("[Alice] ⚔ KothWars » KOTH Hill has started! Go and capture it!"), out);
            assertTrue(out.contains("This KOTH is already active."), out);
            assertTrue(out.contains("Hill is waiting for a capturer"), out);
            // Stopping twice gives the stop message and then not-active. Afterwards no bar remains
            // and the placeholder reports Inactive.
            out = s.run("cmd Alice koth stop Hill", "cmd Alice koth stop Hill", "bars", "papi Alice %kothwars_active_Hill%");
            assertTrue(out.contains("KOTH Hill has been stopped."), out);
            assertTrue(out.contains("That KOTH is not active."), out);
            assertTrue(out.contains("[bars] none") && out.contains("[Alice papi] Inactive"), out);
            // Slot 40 of the configuration GUI starts the inactive KOTH, and the GUI then shows it
            // as Running.
            out = s.run(lines(OPEN_CONFIG, new String[] {"click Alice 40", "wait 0.5", "papi Alice %kothwars_active_Hill%"}));
            assertTrue(out.contains("KOTH Hill has started!") && out.contains("Current: Running"), out);
            assertTrue(out.contains("[Alice papi] Active"), out);
            // A second click on slot 40 stops the KOTH, giving both the broadcast and a personal
            // confirmation to Alice.
            out = s.run("click Alice 40", "bars");
            assertTrue(out.contains("KOTH Hill has been stopped.") && out.contains("You stopped KOTH Hill."), out);
            assertTrue(out.contains("[bars] none"), out);
        }
    }

    @Test
    void captureShowsProgressGlowAlertAndGivesRewards(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run(lines(Session.CREATE_HILL, OPEN_CONFIG, TEN_SECONDS,
                new String[] {"click Alice 33 RIGHT", "click Alice 10"}, REWARDS,
                new String[] {"join Bob", "cmd Alice koth start Hill", "move Bob 4 64 4"}));
            // After 3 of 10 seconds, the bar pattern accepts 10–30% and a fraction of 0.10–0.30,
            // so one second either side still passes. Bob must also glow in the red team.
            String out = s.run("wait 3", "bars", "who Bob");
            assertTrue(out.contains("[Alice] ⚔ KothWars » Bob is capturing KOTH Hill!"), out);
            assertTrue(found("^\\[bar\\] .*Bob is capturing Hill » [123]0% .*\\| 0\\.[123]0 \\| .*Alice, Bob$", out), out);
            assertTrue(out.contains("glowing=true team=kothwars_glow_red"), out);
            assertFalse(out.contains("KOTH ALMOST CAPTURED"), "alert time is 5 s: " + out);
            // 12 s in total exceeds the 10 s capture time. By this point the alert title, the
            // console reward command with %player% replaced, the three ingots and the capture
            // count must all have appeared, and the bar and the glow must be gone.
            out = s.run("wait 9", "inv Bob", "papi Bob %kothwars_last_capturer_Hill% %kothwars_stats_captures%", "bars", "who Bob");
            assertTrue(out.contains("[Alice title] ⚠ KOTH ALMOST CAPTURED ⚠ | Bob is about to capture the KOTH!"), out);
            assertTrue(out.contains("[console ran] give Bob diamond 1"), out);
            assertTrue(out.contains("KOTH CAPTURED") && found("^\\[Alice\\] .*The warrior Bob has claimed$", out), out);
            assertTrue(found("^\\[Bob inv\\]\\n  \\d+: GOLD_INGOT x3$", out), out);
            assertTrue(out.contains("[Bob papi] Bob 1"), out);
            assertTrue(out.contains("[bars] none") && out.contains("glowing=false"), out);
            // This checks the whole session output, so any message key missing from messages.yml
            // anywhere in the run fails the test.
            assertFalse(s.output().contains("Missing message"), s.output());
        }
    }

    @Test
    void nextInZoneTakesOverFromZeroAndKillsAreCounted(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run(Session.CREATE_HILL);
            s.run("join Bob", "join Carol", "join Dave", "cmd Alice koth start Hill", "move Bob 4 64 4", "move Carol 5 64 5", "wait 3");
            // Bob leaves after 3 s. Two seconds later Carol's progress must read 0 or 1, not Bob's
            // 3 carried over.
            String out = s.run("move Bob 20 64 20", "wait 2", "papi Alice %kothwars_capturer_Hill% %kothwars_progress_Hill%", "who Bob");
            assertTrue(out.contains("[Alice] ⚔ KothWars » Carol is capturing KOTH Hill!"), out);
            assertTrue(found("^\\[Alice papi\\] Carol [01]$", out), out);
            assertTrue(out.contains("glowing=false"), out);
            // Dave enters the zone so that a third player is present when Carol dies.
            s.run("move Dave 6 64 6", "wait 1");
            // Bob kills the capturer Carol, and then Dave kills Bob outside the zone. Each stats
            // line reads kills, deaths and assists in that order.
            out = s.run("kill Carol Bob", "papi Alice %kothwars_capturer_Hill% %kothwars_progress_Hill%", "kill Bob Dave",
                "papi Bob %kothwars_stats_kills% %kothwars_stats_deaths% %kothwars_stats_assists%",
                "papi Carol %kothwars_stats_kills% %kothwars_stats_deaths% %kothwars_stats_assists%",
                "papi Dave %kothwars_stats_kills% %kothwars_stats_deaths% %kothwars_stats_assists%");
            assertTrue(out.contains("[Alice] ⚔ KothWars » Dave is capturing KOTH Hill!"), out);
            assertFalse(out.contains("Carol is capturing"), "the dead capturer must not take over again: " + out);
            assertTrue(found("^\\[Alice papi\\] Dave [01]$", out), out);
            // Bob's death outside the zone counts nothing; Dave, in the zone near Carol, gets the assist
            assertTrue(out.contains("[Bob papi] 1 0 0") && out.contains("[Carol papi] 0 1 0") && out.contains("[Dave papi] 0 0 1"), out);
        }
    }

    @Test
    void nextCapturerGetsTheAlertAfterTheAlertedCapturerDied(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            // Both titles are expected within one output, so the almost-captured alert is given to
            // each capturer in turn rather than once per run.
            s.start().run(lines(Session.CREATE_HILL, Session.CAPTURE_TIME_10,
                new String[] {"join Bob", "join Carol", "cmd Alice koth start Hill", "move Bob 4 64 4"}));
            String out = s.run("wait 2", "kill Bob", "wait 1", "move Carol 5 64 5", "wait 3");
            assertTrue(out.contains("[Alice title] ⚠ KOTH ALMOST CAPTURED ⚠ | Bob is about to capture the KOTH!"), out);
            assertTrue(out.contains("[Alice title] ⚠ KOTH ALMOST CAPTURED ⚠ | Carol is about to capture the KOTH!"), out);
        }
    }

    @Test
    void emptyKothIsSuspendedAfterTheAutoSuspendTime(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.start().run(lines(Session.CREATE_HILL, OPEN_CONFIG));
            // Ten right-clicks on slot 53 lower the suspend timeout. The assertion below requires
            // "Timeout: 30s" to be shown and "Timeout: 0s" never to be shown.
            String[] down = new String[10];
            Arrays.fill(down, "click Alice 53 RIGHT");
            String out = s.run(lines(down, new String[] {"close Alice", "cmd Alice koth start Hill", "wait 25"}));
            assertTrue(out.contains("Timeout: 30s") && !out.contains("Timeout: 0s"), out);
            assertFalse(out.contains("suspended"), out);
            // No suspension after 25 s, then a suspension by 31 s, places the suspend between the
            // two waits, matching the 30 s timeout.
            out = s.run("wait 6", "bars", "papi Alice %kothwars_active_Hill%");
            assertTrue(out.contains("[Alice] ⚔ KothWars » KOTH Hill has been suspended because nobody was capturing it."), out);
            assertTrue(out.contains("[bars] none") && out.contains("[Alice papi] Inactive"), out);
        }
    }

    @Test
    void bannedItemThrowsThePlayerOut(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            // The banned list is set through config before start, so it is already in place when
            // the plugin loads.
            s.config("banned-items", List.of("ENDER_PEARL")).start().run(Session.CREATE_HILL);
            String out = s.run("join Bob", "join Carol", "give Bob ENDER_PEARL", "cmd Alice koth start Hill",
                "move Bob 4 64 4", "move Carol 5 64 5", "wait 1", "who Bob", "who Carol");
            assertTrue(out.contains("[Bob] ⚔ KothWars » You cannot enter KOTH Hill carrying ender pearl: it is a banned item."), out);
            assertTrue(out.contains("[Bob title] ⚠ PROHIBIDO ⚠ | Item: ENDER PEARL"), out);
            // The negative lookahead rejects an all-zero velocity, so Bob must have been pushed
            // and blinded. Carol, who has no pearl, must stay at rest with no effects.
            assertTrue(found("^\\[Bob who\\] .*velocity=(?!0\\.00,0\\.00,0\\.00).* effects=.*BLINDNESS", out), out);
            assertTrue(found("^\\[Carol who\\] .*velocity=0\\.00,0\\.00,0\\.00 effects=none$", out), out);
            assertFalse(out.contains("[Carol] ⚔ KothWars » You cannot enter"), out);
        }
    }
}
