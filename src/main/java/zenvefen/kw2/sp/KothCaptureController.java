/*
 * Runs the capture loop for each king-of-the-hill zone. A repeating task checks every active koth
 * once per run. It keeps or replaces the current capturer based on who stands in the zone and
 * advances progress. On completion it grants rewards and broadcasts a chat message that places a
 * player head beside templated text. Occupant lists are cached briefly per koth, per-koth maps
 * track the idle countdown toward auto-suspend and whether the near-completion alert has fired,
 * and one shared set stops repeat capture-start announcements. Commands start and stop koths,
 * refusing a start while another koth is active.
 */
package zenvefen.kw2.sp;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;

public class KothCaptureController {
    private final KothWars plugin;
    /**
     * Counts consecutive task runs in which an active koth's zone was empty, keyed by koth name;
     * reaching the koth's auto-suspend time deactivates it.
     */
    private final Map<String, Integer> suspendTimers;
    /**
     * UUIDs whose capture start has already been broadcast. The set is shared by all koths, so a
     * player listed here is not announced again for any koth until removed.
     */
    private final Set<UUID> announcedCapturers;
    /**
     * Per koth name, whether the near-completion alert has fired during the current capture;
     * missing entries read as false.
     */
    private final Map<String, Boolean> alertShown;
    private final Map<String, List<Player>> playersInZoneCache;
    /**
     * Wall-clock millis of the last full cache wipe; starting at 0 makes the first lookup clear
     * the empty cache and open a fresh window.
     */
    private long lastCacheUpdate = 0;
    private static final long CACHE_UPDATE_INTERVAL = 1000;
    private static final int CHAT_WIDTH = 60;

    public KothCaptureController(KothWars plugin) {
        this.plugin = plugin;
        this.suspendTimers = new HashMap<>();
        this.announcedCapturers = new HashSet<>();
        this.alertShown = new HashMap<>();
        this.playersInZoneCache = new HashMap<>();
    }

    /**
     * Schedules the loop on the main thread with no delay and a 20-tick period, which is one run
     * per second at the standard tick rate. Capture progress therefore counts runs, not real
     * seconds.
     */
    public void startCaptureTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                    if (!koth.isActive()) continue;
                    
                    List<Player> playersInZone = getPlayersInZone(koth);
                    UUID currentCapturerUUID = koth.getCurrentCapturer();
                    // Bukkit.getPlayer returns null for a UUID with no online player, which sends
                    // an absent capturer into the reset branch below.
                    Player currentCapturer = currentCapturerUUID != null ? 
                        Bukkit.getPlayer(currentCapturerUUID) : null;
                    
                    if (currentCapturer != null && currentCapturer.isOnline() && !currentCapturer.isDead()) {
                        // Membership uses Player equality against this run's occupant list; a dead
                        // capturer was already excluded by the check above.
                        if (playersInZone.contains(currentCapturer)) {
                            handleContinuingCapture(koth, currentCapturer, playersInZone);
                        } else {
                            handleCapturerLeft(koth, currentCapturer, playersInZone);
                        }
                    } else {
                        // The capturer is offline, dead or unset. A recorded one is dropped with
                        // progress zeroed, and in the same run the first occupant, if any, takes
                        // over; otherwise the idle countdown advances.
                        if (currentCapturerUUID != null) {
                            plugin.getStatsManager().onCaptureLost(currentCapturerUUID);
                            koth.setCurrentCapturer(null);
                            koth.setCaptureProgress(0);
                        }
                        handleNewCapturer(koth, playersInZone);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Reacts only when the dead player is the koth's current capturer; any other death changes
     * nothing here. Releases the capturer like handleCapturerLeft, but also resets the idle
     * countdown to 0 when nobody remains.
     */
    public void handlePlayerDeath(Player player, KothData koth) {
        if (koth == null) return;
        UUID playerUUID = player.getUniqueId();
        UUID currentCapturer = koth.getCurrentCapturer();
        if (currentCapturer != null && currentCapturer.equals(playerUUID)) {
            plugin.getKothManager().getVisualManager().removeGlowEffect(player);
            announcedCapturers.remove(playerUUID);
            alertShown.put(koth.getName(), false);
            plugin.getKothManager().getVisualManager().stopBlinkingTitle(koth);
            plugin.getStatsManager().onCaptureLost(playerUUID);
            koth.setCurrentCapturer(null);
            koth.setCaptureProgress(0);
            plugin.getKothManager().updateKoth(koth);
            // Drops this koth's cached list, which may still hold the dead player, so the rescan
            // below excludes them through the isDead check.
            playersInZoneCache.remove(koth.getName());
            List<Player> playersInZone = getPlayersInZone(koth);
            if (!playersInZone.isEmpty()) {
                // The first online player in the zone takes over and starts from zero; the order
                // follows Bukkit.getOnlinePlayers, not arrival time.
                Player newCapturer = playersInZone.get(0);
                koth.setCurrentCapturer(newCapturer.getUniqueId());
                koth.setCaptureProgress(0);
                plugin.getKothManager().updateKoth(koth);
                plugin.getStatsManager().onCaptureStart(newCapturer.getUniqueId(), newCapturer.getName());
                if (!announcedCapturers.contains(newCapturer.getUniqueId())) {
                    String captureMessage = plugin.getMessage("player-capturing")
                        .replace("%player%", newCapturer.getName())
                        .replace("%name%", koth.getName());
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.sendMessage(captureMessage);
                    }
                    announcedCapturers.add(newCapturer.getUniqueId());
                    plugin.getEventSender().sendPlayerCapturing(newCapturer.getName(), koth.getName());
                    plugin.getKothManager().getEventDispatcher().dispatchCaptureStart(koth, newCapturer);
                }
                plugin.getKothManager().getVisualManager().updateBossbar(koth, newCapturer);
            } else {
                plugin.getKothManager().getVisualManager().updateBossbarWaiting(koth);
                // Restarts the auto-suspend count, so the empty zone gets a full countdown
                // starting from the death.
                suspendTimers.put(koth.getName(), 0);
            }
        }
    }

    // Zone occupants are cached per koth and the whole cache is dropped once the interval has passed
    private List<Player> getPlayersInZone(KothData koth) {
        long currentTime = System.currentTimeMillis();
        // Once strictly more than 1000 ms have passed since the last wipe, every koth's entry is
        // cleared at once. A koth looked up again inside the window gets the same list object,
        // even if players have moved.
        if (currentTime - lastCacheUpdate > CACHE_UPDATE_INTERVAL) {
            playersInZoneCache.clear();
            lastCacheUpdate = currentTime;
        }
        return playersInZoneCache.computeIfAbsent(koth.getName(), k -> {
            List<Player> players = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Dead players are skipped, so a corpse's position never counts as holding the
                // zone.
                if (!p.isDead() && koth.isInZone(p.getLocation())) {
                    players.add(p);
                }
            }
            return players;
        });
    }

    /**
     * Called once per run while the capturer stays in the zone. Progress grows by 1 per call, so a
     * capture time of 60 completes on the 60th consecutive run.
     */
    private void handleContinuingCapture(KothData koth, Player capturer, List<Player> playersInZone) {
        koth.setCaptureProgress(koth.getCaptureProgress() + 1);
        String outlineColor = koth.getOutlineColor();
        // Glow is reapplied every run, but only when an outline color other than NONE is set and
        // glow is enabled for this koth.
        if (outlineColor != null && !outlineColor.isEmpty() && !outlineColor.equals("NONE") && koth.isGlowEnabled()) {
            plugin.getKothManager().getVisualManager().applyGlowEffect(capturer, koth);
        }
        checkAndShowAlert(koth, capturer);
        plugin.getKothManager().getVisualManager().updateBossbar(koth, capturer);
        // External progress events fire only on multiples of 5; for example, a 17-run capture
        // sends them at 5, 10 and 15.
        if (koth.getCaptureProgress() % 5 == 0) {
            plugin.getEventSender().sendCaptureProgress(capturer.getName(), koth.getName(), koth.getCaptureProgress(), koth.getCaptureTime());
            plugin.getKothManager().getEventDispatcher().dispatchCaptureProgress(koth, capturer, koth.getCaptureProgress(), koth.getCaptureTime());
        }
        // Because the check is >=, a capture time of 0 or less completes on the first continuing
        // run.
        if (koth.getCaptureProgress() >= koth.getCaptureTime()) {
            kothCaptured(koth, capturer);
        }
    }

    /**
     * Fires the alert once per capture. With capture time 60 and alert time 10, the remaining time
     * reaches 10 at progress 50 and the flag is set. Later runs skip the alert until a capturer
     * loss resets the flag.
     */
    private void checkAndShowAlert(KothData koth, Player capturer) {
        if (!koth.isAlertEnabled()) return;
        int timeRemaining = koth.getCaptureTime() - koth.getCaptureProgress();
        if (timeRemaining <= koth.getAlertTime() && !isAlertShown(koth.getName())) {
            setAlertShown(koth.getName(), true);
            plugin.getKothManager().getVisualManager().startBlinkingTitle(koth, capturer);
            plugin.getKothManager().getVisualManager().playAlertSounds();
        }
    }

    /**
     * Reached when the capturer is still valid but absent from the occupant list. Their glow,
     * announcement mark, alert flag and progress are all cleared before any replacement is chosen,
     * so a returning player starts over.
     */
    private void handleCapturerLeft(KothData koth, Player capturer, List<Player> playersInZone) {
        plugin.getKothManager().getVisualManager().removeGlowEffect(capturer);
        announcedCapturers.remove(capturer.getUniqueId());
        alertShown.put(koth.getName(), false);
        plugin.getKothManager().getVisualManager().stopBlinkingTitle(koth);
        plugin.getStatsManager().onCaptureLost(capturer.getUniqueId());
        koth.setCurrentCapturer(null);
        koth.setCaptureProgress(0);
        plugin.getKothManager().updateKoth(koth);
        // Replacement follows the same steps as handleNewCapturer, except that the idle countdown
        // is left untouched.
        if (!playersInZone.isEmpty()) {
            Player newCapturer = playersInZone.get(0);
            koth.setCurrentCapturer(newCapturer.getUniqueId());
            koth.setCaptureProgress(0);
            plugin.getKothManager().updateKoth(koth);
            plugin.getStatsManager().onCaptureStart(newCapturer.getUniqueId(), newCapturer.getName());
            if (!announcedCapturers.contains(newCapturer.getUniqueId())) {
                String captureMessage = plugin.getMessage("player-capturing")
                    .replace("%player%", newCapturer.getName())
                    .replace("%name%", koth.getName());
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage(captureMessage);
                }
                announcedCapturers.add(newCapturer.getUniqueId());
                plugin.getEventSender().sendPlayerCapturing(newCapturer.getName(), koth.getName());
                plugin.getKothManager().getEventDispatcher().dispatchCaptureStart(koth, newCapturer);
            }
            plugin.getKothManager().getVisualManager().updateBossbar(koth, newCapturer);
        } else {
            plugin.getKothManager().getVisualManager().updateBossbarWaiting(koth);
        }
    }

    /**
     * With occupants, the first one becomes capturer and the idle countdown entry is removed; with
     * none, the countdown grows by one per run.
     */
    private void handleNewCapturer(KothData koth, List<Player> playersInZone) {
        if (!playersInZone.isEmpty()) {
            Player newCapturer = playersInZone.get(0);
            koth.setCurrentCapturer(newCapturer.getUniqueId());
            koth.setCaptureProgress(0);
            plugin.getKothManager().updateKoth(koth);
            plugin.getStatsManager().onCaptureStart(newCapturer.getUniqueId(), newCapturer.getName());
            // The broadcast, external event and dispatched start event happen only for players not
            // yet in the announced set.
            if (!announcedCapturers.contains(newCapturer.getUniqueId())) {
                String captureMessage = plugin.getMessage("player-capturing")
                    .replace("%player%", newCapturer.getName())
                    .replace("%name%", koth.getName());
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage(captureMessage);
                }
                announcedCapturers.add(newCapturer.getUniqueId());
                plugin.getEventSender().sendPlayerCapturing(newCapturer.getName(), koth.getName());
                plugin.getKothManager().getEventDispatcher().dispatchCaptureStart(koth, newCapturer);
            }
            plugin.getKothManager().getVisualManager().updateBossbar(koth, newCapturer);
            suspendTimers.remove(koth.getName());
        } else {
            // Counts consecutive empty runs. With an auto-suspend time of 30, the koth is
            // suspended on the 30th empty run in a row. Any occupant in between removes the entry,
            // so counting restarts at 1.
            int timer = suspendTimers.getOrDefault(koth.getName(), 0) + 1;
            suspendTimers.put(koth.getName(), timer);
            if (timer >= koth.getAutoSuspendTime()) {
                koth.setActive(false);
                plugin.getKothManager().updateKoth(koth);
                // Clears the announced set for every koth, not just the suspended one.
                announcedCapturers.clear();
                alertShown.remove(koth.getName());
                plugin.getKothManager().getVisualManager().stopBlinkingTitle(koth);
                plugin.getKothManager().getVisualManager().removeBossbar(koth);
                String suspendMessage = plugin.getMessage("koth-suspended")
                    .replace("%name%", koth.getName());
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage(suspendMessage);
                }
                // Exceptions from the external sender are swallowed, so the dispatch and timer
                // removal below still run.
                try {
                    plugin.getEventSender().sendKothSuspend(koth.getName());
                } catch (Exception e) {
                }
                plugin.getKothManager().getEventDispatcher().dispatchKothSuspend(koth);
                suspendTimers.remove(koth.getName());
            } else {
                plugin.getKothManager().getVisualManager().updateBossbarWaiting(koth);
            }
        }
    }

    /**
     * Runs the completion sequence in order. The title stops, then the last-capturer name and
     * HH:mm:ss time are recorded. Stats and events receive the reward total, and rewards are
     * executed before cleanupKoth, the effects and the broadcast.
     */
    private void kothCaptured(KothData koth, Player capturer) {
        plugin.getKothManager().getVisualManager().stopBlinkingTitle(koth);
        koth.setLastCapturerName(capturer.getName());
        koth.setLastKothTime(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        int totalRewards = plugin.getKothManager().calculateTotalRewards(koth);
        plugin.getStatsManager().onCaptureComplete(capturer.getUniqueId(), capturer.getName(), koth.getName());
        try {
            plugin.getEventSender().sendCaptureComplete(capturer.getName(), koth.getName(), totalRewards);
        } catch (Exception e) {
        }
        plugin.getKothManager().getEventDispatcher().dispatchCaptureComplete(koth, capturer, totalRewards);
        plugin.getKothManager().executeRewards(koth, capturer);
        plugin.getKothManager().cleanupKoth(koth);
        // Shows 30 flame particles to the capturer only, while the level-up sound plays at their
        // position in the world for nearby players.
        capturer.spawnParticle(Particle.FLAME, capturer.getLocation(), 30, 0.3, 0.3, 0.3, 0.05);
        capturer.getWorld().playSound(capturer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.0f);
        displayEnhancedCaptureMessage(koth, capturer);
    }

    private void displayEnhancedCaptureMessage(KothData koth, Player capturer) {
        // Head lines are built off the main thread, and the final send is scheduled back onto it
        // with runTask. Any exception falls back to the text-only message.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String[] headLines = plugin.getHeadChatSystem().generateHeadLinesFromName(capturer.getName(), capturer.getUniqueId());
                // Null or empty head output means there is no picture, so only the text lines are
                // sent.
                if (headLines == null || headLines.length == 0) {
                    displayFallbackMessage(koth, capturer);
                    return;
                }
                List<String> rightLines = getCustomCaptureLines(koth, capturer);
                // Row count is the longer of the two columns; for example, 8 head lines and 7 text
                // lines give 8 rows, the last one with no text.
                int maxLines = Math.max(headLines.length, rightLines.size());
                List<String> finalMessage = new ArrayList<>();
                // Optional title, preceded by a blank line, added only when that message key
                // exists.
                if (plugin.hasMessage("capture-head-title")) {
                    String title = plugin.getMessageNoPrefix("capture-head-title");
                    finalMessage.add("");
                    finalMessage.add(title);
                }
                // Sixteen spaces fill rows beyond the head picture, so text in those rows stays
                // roughly in line with the rows beside the picture.
                String headPad = "                ";
                for (int i = 0; i < maxLines; i++) {
                    StringBuilder lb = new StringBuilder();
                    if (i < headLines.length) {
                        lb.append(headLines[i]);
                    } else {
                        lb.append(headPad);
                    }
                    lb.append("  ");
                    if (i < rightLines.size()) {
                        lb.append(rightLines.get(i));
                    }
                    finalMessage.add(lb.toString());
                }
                finalMessage.add("");
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Bukkit.getOnlinePlayers().forEach(p -> {
                        // Every online player receives all lines in order, ending with a blank
                        // line.
                        finalMessage.forEach(p::sendMessage);
                    });
                });
            } catch (Exception e) {
                e.printStackTrace();
                displayFallbackMessage(koth, capturer);
            }
        });
    }

    /**
     * Builds the text column from the capture-head-lines message split on newlines. It uses the
     * defaults when that message is absent, empty or a single blank line. Each line gets its
     * placeholders replaced before colors are translated, so color codes inside substituted values
     * are translated too.
     */
    private List<String> getCustomCaptureLines(KothData koth, Player capturer) {
        int totalRewards = plugin.getKothManager().calculateTotalRewards(koth);
        String clanTag = plugin.getClanManager().getClanTag(capturer);
        List<String> result = new ArrayList<>();
        List<String> lines = null;
        if (plugin.hasMessage("capture-head-lines")) {
            String rawMessage = plugin.getMessageNoPrefix("capture-head-lines");
            if (rawMessage != null && !rawMessage.isEmpty()) {
                if (rawMessage.contains("\n")) {
                    lines = Arrays.asList(rawMessage.split("\n"));
                } else {
                    lines = Arrays.asList(rawMessage);
                }
            }
        }
        if (lines == null || lines.isEmpty() || (lines.size() == 1 && lines.get(0).trim().isEmpty())) {
            lines = getDefaultCaptureLines();
        }
        for (String line : lines) {
            // %clan% becomes an empty string when the player has no tag; %date% is the ISO local
            // date and %hour% the server's local HH:mm.
            String processed = line
                .replace("%player%", capturer.getName())
                .replace("%koth%", koth.getName())
                .replace("%time%", String.valueOf(koth.getCaptureTime()))
                .replace("%rewards%", String.valueOf(totalRewards))
                .replace("%progress%", String.valueOf(koth.getCaptureProgress()))
                .replace("%clan%", (clanTag != null && !clanTag.isEmpty()) ? clanTag : "")
                .replace("%date%", LocalDate.now().toString())
                .replace("%hour%", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
            processed = KothWars.translateColors(processed);
            result.add(processed);
        }
        return result;
    }

    /**
     * Default text column; its &# sequences are hex-form color codes handled by translateColors
     * after the caller fills in the placeholders.
     */
    private List<String> getDefaultCaptureLines() {
        return Arrays.asList(
            "",
            "&#FFFFFFThe warrior &#06D6A0%player% &#FFFFFFhas claimed",
            "&#FFFFFFcontrol over &#FBBF24%koth%&#FFFFFF!",
            "",
            "&#A1A1AA✦ Absolute supremacy has been established.",
            "&#F59E0B⚡ Control Time: &#FFFFFF%time% seconds",
            "&#22D3EE✦ Rewards Earned: &#FFFFFF%rewards%"
        );
    }

    /**
     * Text-only broadcast framed by blank lines. It is scheduled with runTask, so it runs on the
     * main thread whether it is called from the async builder or not.
     */
    private void displayFallbackMessage(KothData koth, Player capturer) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            List<String> lines = getCustomCaptureLines(koth, capturer);
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage("");
                for (String line : lines) {
                    p.sendMessage(line);
                }
                p.sendMessage("");
            }
        });
    }

    /**
     * Refuses to start when the koth is unknown, has no world, or another koth is active, checking
     * other koths before itself. On success it resets progress, capturer, idle countdown and alert
     * flag, and clears announcements for all koths.
     */
    public void startKoth(String name, Player player) {
        KothData koth = plugin.getKothManager().getKoth(name);
        if (koth == null) {
            player.sendMessage(plugin.getMessage("koth-not-found"));
            return;
        }
        if (koth.getWorld() == null) {
            player.sendMessage(plugin.getMessage("koth-no-location"));
            return;
        }
        for (KothData activeKoth : plugin.getKothManager().getAllKoths().values()) {
            if (activeKoth.isActive() && !activeKoth.getName().equals(name)) {
                player.sendMessage(plugin.getMessage("koth-already-active-another")
                    .replace("%name%", activeKoth.getName()));
                return;
            }
        }
        if (koth.isActive()) {
            player.sendMessage(plugin.getMessage("koth-already-active-self"));
            return;
        }
        koth.setActive(true);
        plugin.getStatsManager().onKothStart(name);
        koth.setCaptureProgress(0);
        koth.setCurrentCapturer(null);
        suspendTimers.put(name, 0);
        announcedCapturers.clear();
        alertShown.put(name, false);
        plugin.getKothManager().updateKoth(koth);
        plugin.getKothManager().getVisualManager().initializeBossbar(koth);
        String startMessage = plugin.getMessage("koth-started").replace("%name%", name);
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(startMessage);
        }
        try {
            plugin.getEventSender().sendKothStart(name);
        } catch (Exception e) {
        }
        plugin.getKothManager().getEventDispatcher().dispatchKothStart(koth, player);
    }

    /**
     * Only an active koth can be stopped; teardown goes to cleanupKoth before the manual-stop
     * broadcast and events.
     */
    public void stopKoth(String name, Player player) {
        KothData koth = plugin.getKothManager().getKoth(name);
        if (koth == null) {
            player.sendMessage(plugin.getMessage("koth-not-found"));
            return;
        }
        if (!koth.isActive()) {
            player.sendMessage(plugin.getMessage("koth-not-active"));
            return;
        }
        plugin.getKothManager().cleanupKoth(koth);
        String stopMessage = plugin.getMessage("koth-stopped-broadcast").replace("%name%", name);
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(stopMessage);
        }
        try {
            plugin.getEventSender().sendKothStop(name, "manual");
        } catch (Exception e) {
        }
        plugin.getKothManager().getEventDispatcher().dispatchKothStop(koth, "manual", player);
    }

    /**
     * Deactivates the koth and ends its stats, then releases any capturer: glow removal and the
     * leave event happen only if the player is online, while lost-capture stats are recorded
     * regardless. It then zeroes progress, drops the alert flag and removes the bossbar; the idle
     * countdown is not touched.
     */
    public void cleanupForKoth(KothData koth) {
        koth.setActive(false);
        plugin.getStatsManager().onKothEnd(koth.getName());
        UUID capturerUUID = koth.getCurrentCapturer();
        if (capturerUUID != null) {
            Player capturer = Bukkit.getPlayer(capturerUUID);
            if (capturer != null) {
                plugin.getKothManager().getVisualManager().removeGlowEffect(capturer);
                plugin.getKothManager().getEventDispatcher().dispatchPlayerLeave(koth, capturer);
            }
            plugin.getStatsManager().onCaptureLost(capturerUUID);
        }
        koth.setCurrentCapturer(null);
        koth.setCaptureProgress(0);
        announcedCapturers.remove(capturerUUID);
        alertShown.remove(koth.getName());
        plugin.getKothManager().updateKoth(koth);
        plugin.getKothManager().getVisualManager().stopBlinkingTitle(koth);
        plugin.getKothManager().getVisualManager().removeBossbar(koth);
    }

    /**
     * Unknown koth names report false.
     */
    public boolean isAlertShown(String kothName) {
        return alertShown.getOrDefault(kothName, false);
    }

    public void setAlertShown(String kothName, boolean shown) {
        alertShown.put(kothName, shown);
    }

    /**
     * Lets other code mark or unmark announcements directly in the same set the task reads.
     */
    public void addAnnouncedCapturer(UUID uuid) {
        announcedCapturers.add(uuid);
    }

    public void removeAnnouncedCapturer(UUID uuid) {
        announcedCapturers.remove(uuid);
    }

    public void clearSuspendTimer(String kothName) {
        suspendTimers.remove(kothName);
    }

    public void setSuspendTimer(String kothName, int value) {
        suspendTimers.put(kothName, value);
    }

    /**
     * Missing entries read as 0.
     */
    public int getSuspendTimer(String kothName) {
        return suspendTimers.getOrDefault(kothName, 0);
    }

    /**
     * Missing entries start from 0, so the first call stores 1.
     */
    public void incrementSuspendTimer(String kothName) {
        suspendTimers.put(kothName, suspendTimers.getOrDefault(kothName, 0) + 1);
    }
}
