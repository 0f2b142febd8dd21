/*
 * Once startScheduleTask is called, every 20 ticks each KOTH that has auto-start on and is not
 * active is checked. Its timezone is resolved, falling back to America/El_Salvador. If today is
 * enabled and the current "HH:mm" equals a scheduled time, the KOTH is started; otherwise
 * pre-start alerts are broadcast at the configured minute offsets. Because the task runs about 60
 * times per minute, startedTimes and alertMinutesShown record what already fired this minute, and
 * delayed tasks remove those marks after 1200 ticks. recalculateAllNextStarts computes each KOTH's
 * next start as epoch milliseconds, separately from the per-second check.
 */
package zenvefen.kw2.sp;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;

public class ScheduleManager {

    private final KothWars plugin;
    /**
     * Keyed by KOTH name, holding keys such as "MONDAY_18:00" for slots already started within the
     * current minute.
     */
    private final Map<String, Set<String>> startedTimes;
    /**
     * Keyed by KOTH name, mapping an alert offset in minutes to whether it was already broadcast.
     */
    private final Map<String, Map<Integer, Boolean>> alertMinutesShown;

    public ScheduleManager(KothWars plugin) {
        this.plugin = plugin;
        this.startedTimes = new HashMap<>();
        this.alertMinutesShown = new HashMap<>();
    }

    public void startScheduleTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                    // Active KOTHs are skipped, so a KOTH already running is neither restarted nor
                    // alerted for.
                    if (!koth.isAutoStartEnabled() || koth.isActive()) continue;

                    try {
                        String timezoneStr = koth.getTimezone();
                        // A missing or empty timezone falls back only for this run, while an
                        // invalid one is logged, replaced on the KOTH and saved through
                        // updateKoth.
                        if (timezoneStr == null || timezoneStr.isEmpty()) {
                            timezoneStr = "America/El_Salvador";
                        }

                        ZoneId zoneId;
                        try {
                            zoneId = ZoneId.of(timezoneStr);
                        } catch (Exception e) {
                            plugin.getLogger().warning(plugin.getMessage("error-invalid-timezone")
                                    .replace("%name%", koth.getName())
                                    .replace("%timezone%", timezoneStr));
                            zoneId = ZoneId.of("America/El_Salvador");
                            koth.setTimezone("America/El_Salvador");
                            plugin.getKothManager().updateKoth(koth);
                        }

                        ZonedDateTime now = ZonedDateTime.now(zoneId);
                        DayOfWeek currentDay = now.getDayOfWeek();
                        // The day is passed as the upper-case English enum name, such as "MONDAY".
                        String dayName = currentDay.toString();

                        if (!koth.isDayEnabled(dayName)) continue;

                        // Scheduled times are compared as text against a zero-padded "HH:mm", so a
                        // stored "9:00" never equals the "09:00" produced here.
                        String currentTime = now.format(DateTimeFormatter.ofPattern("HH:mm"));
                        List<String> scheduledTimes = koth.getTimesForDay(dayName);

                        if (!startedTimes.containsKey(koth.getName())) {
                            startedTimes.put(koth.getName(), new HashSet<>());
                        }

                        for (String scheduledTime : scheduledTimes) {
                            String timeKey = dayName + "_" + scheduledTime;

                            if (currentTime.equals(scheduledTime) && !startedTimes.get(koth.getName()).contains(timeKey)) {
                                startKothAutomatic(koth, scheduledTime);
                                startedTimes.get(koth.getName()).add(timeKey);

                                // The mark is removed after 1200 ticks, about a minute, when the
                                // matching minute has passed, so the same slot can fire on a later
                                // day.
                                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                    startedTimes.get(koth.getName()).remove(timeKey);
                                }, 20L * 60L);

                                // Once a start fires, the remaining times and alerts for this KOTH
                                // are skipped for this run.
                                break;
                            }

                            // Alerts are evaluated for each of today's scheduled times that is not
                            // starting now.
                            if (koth.isAlertMinutesEnabled() && koth.getAlertMinutes() != null && !koth.getAlertMinutes().isEmpty()) {
                                checkAndSendAlerts(koth, scheduledTime, now);
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning(plugin.getMessage("error-schedule-check")
                                .replace("%name%", koth.getName())
                                .replace("%error%", String.valueOf(e.getMessage())));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Compares whole minutes: now is truncated to the minute before subtracting. For example,
     * 17:50:30 becomes 17:50, and against a scheduled 18:00 the difference is 10, so an alert set
     * to 10 fires. Times earlier in the day give a negative difference, so a slot just after
     * midnight gets no alert from the evening before.
     */
    private void checkAndSendAlerts(KothData koth, String scheduledTime, ZonedDateTime now) {
        try {
            LocalTime scheduled = LocalTime.parse(scheduledTime);
            LocalTime current = now.toLocalTime().truncatedTo(ChronoUnit.MINUTES);

            long minutesDifference = ChronoUnit.MINUTES.between(current, scheduled);

            if (minutesDifference > 0) {
                String kothName = koth.getName();

                if (!alertMinutesShown.containsKey(kothName)) {
                    alertMinutesShown.put(kothName, new HashMap<>());
                }
                Map<Integer, Boolean> shownMap = alertMinutesShown.get(kothName);

                for (int minute : koth.getAlertMinutes()) {
                    // Without the shown flag, the once-per-second task would broadcast the same
                    // alert about 60 times during that minute.
                    if (minutesDifference == minute && !shownMap.getOrDefault(minute, false)) {
                        String message = plugin.getMessage("koth-alert-before")
                                .replace("%name%", kothName)
                                .replace("%minutes%", String.valueOf(minute))
                                .replace("%time%", scheduledTime);

                        Bukkit.broadcastMessage(message);

                        // MARCAR COMO MOSTRADO
                        shownMap.put(minute, true);
                        // Clearing the flag after about a minute lets the same offset alert again
                        // for a later schedule.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> shownMap.remove(minute), 20L * 60L);

                        // Enviar evento de alerta
                        try {
                            // A failure in the event sender is ignored, and the broadcast has
                            // already gone out.
                            plugin.getEventSender().sendKothAlert(kothName, minute, scheduledTime);
                        } catch (Exception e) {
                            // Ignorar
                        }
                        // At most one alert is sent per scheduled time per run.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking alerts for " + koth.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Resets capture progress and the capturer, records the slot as the last KOTH time, clears
     * alert state in both the KOTH data and the capture manager, saves through updateKoth, and
     * only then sets up the bossbar.
     */
    private void startKothAutomatic(KothData koth, String scheduledTime) {
        koth.setActive(true);
        koth.setCaptureProgress(0);
        koth.setCurrentCapturer(null);
        koth.setLastKothTime(scheduledTime);
        koth.clearAlertShown();
        plugin.getKothManager().getCaptureManager().clearSuspendTimer(koth.getName());
        plugin.getKothManager().getCaptureManager().setAlertShown(koth.getName(), false);
        plugin.getKothManager().updateKoth(koth);
        plugin.getKothManager().getVisualManager().initializeBossbar(koth);

        String startMessage = plugin.getMessage("koth-started-automatic")
                .replace("%name%", koth.getName());
        Bukkit.broadcastMessage(startMessage);

        String kothName = koth.getName();
        if (alertMinutesShown.containsKey(kothName)) {
            // Clears this KOTH's alert flags so the next scheduled slot can alert at the same
            // offsets right away.
            alertMinutesShown.get(kothName).clear();
        }
    }

    public void recalculateAllNextStarts() {
        recalculateAllNextStarts(plugin.getKothManager().getAllKoths().values());
    }

    /**
     * KOTHs without auto-start, or with no upcoming time, get -1. The search covers offsets 0
     * through 7 days inclusive, so a time already past today is found again on the same weekday
     * next week. For example, at Monday 18:30 with Monday times 18:00 and 20:00, the result is
     * 20:00 today; with only 18:00, it is next Monday at 18:00.
     */
    public void recalculateAllNextStarts(Collection<KothData> koths) {
        for (KothData koth : koths) {
            if (!koth.isAutoStartEnabled()) {
                koth.setNextStartTimestamp(-1L);
                continue;
            }

            try {
                String timezoneStr = koth.getTimezone();
                if (timezoneStr == null || timezoneStr.isEmpty()) {
                    timezoneStr = "America/El_Salvador";
                }

                ZoneId zoneId;
                try {
                    zoneId = ZoneId.of(timezoneStr);
                } catch (Exception e) {
                    plugin.getLogger().warning(plugin.getMessage("error-invalid-timezone")
                            .replace("%name%", koth.getName())
                            .replace("%timezone%", timezoneStr));
                    zoneId = ZoneId.of("America/El_Salvador");
                    // The fallback timezone is set on the object but, unlike in the periodic task,
                    // not saved through updateKoth.
                    koth.setTimezone("America/El_Salvador");
                }

                ZonedDateTime now = ZonedDateTime.now(zoneId);
                ZonedDateTime nextStart = null;

                for (int dayOffset = 0; dayOffset <= 7; dayOffset++) {
                    ZonedDateTime checkDate = now.plusDays(dayOffset);
                    DayOfWeek dayOfWeek = checkDate.getDayOfWeek();
                    String dayName = dayOfWeek.toString();

                    if (!koth.isDayEnabled(dayName)) continue;

                    List<String> times = koth.getTimesForDay(dayName);
                    if (times.isEmpty()) continue;

                    for (String timeStr : times) {
                        try {
                            // Times are split on ":" and parsed as numbers, so extra parts are
                            // ignored. Non-numeric or out-of-range values throw, and the entry is
                            // logged and skipped.
                            String[] timeParts = timeStr.split(":");
                            int hour = Integer.parseInt(timeParts[0]);
                            int minute = Integer.parseInt(timeParts[1]);

                            ZonedDateTime scheduledTime = checkDate
                                    .withHour(hour)
                                    .withMinute(minute)
                                    .withSecond(0)
                                    .withNano(0);

                            // Only today's slots can lie in the past, since any later day's slot
                            // is after now.
                            if (dayOffset == 0 && scheduledTime.isBefore(now)) continue;

                            // Keeps the earliest candidate across all days and times, because the
                            // times within a day may be listed in any order.
                            if (nextStart == null || scheduledTime.isBefore(nextStart)) {
                                nextStart = scheduledTime;
                            }
                        } catch (Exception e) {
                            plugin.getLogger().warning("Invalid time format: " + timeStr + " for KOTH: " + koth.getName());
                        }
                    }
                }

                if (nextStart != null) {
                    koth.setNextStartTimestamp(nextStart.toInstant().toEpochMilli());
                } else {
                    koth.setNextStartTimestamp(-1L);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Error calculating next start for " + koth.getName() + ": " + e.getMessage());
                koth.setNextStartTimestamp(-1L);
            }
        }
    }

    public void clearStartedTimes(String kothName) {
        // Dropping every key for the KOTH lets its slots start again within the same minute.
        startedTimes.remove(kothName);
    }

    public Set<String> getStartedTimes(String kothName) {
        // A known name returns the live set, but an unknown name returns a new empty set, and
        // adding to that set records nothing.
        return startedTimes.getOrDefault(kothName, new HashSet<>());
    }

    public void addStartedTime(String kothName, String timeKey) {
        // Creates the KOTH's set on first use, so callers need no prior entry.
        startedTimes.computeIfAbsent(kothName, k -> new HashSet<>()).add(timeKey);
    }

    public void removeStartedTime(String kothName, String timeKey) {
        if (startedTimes.containsKey(kothName)) {
            startedTimes.get(kothName).remove(timeKey);
        }
    }

    /**
     * Returns false for unknown names instead of failing.
     */
    public boolean hasStartedTime(String kothName, String timeKey) {
        return startedTimes.containsKey(kothName) && startedTimes.get(kothName).contains(timeKey);
    }
}
