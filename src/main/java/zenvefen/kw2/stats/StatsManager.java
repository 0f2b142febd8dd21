package zenvefen.kw2.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;

/**
 * Handles all player and KoTH statistics.
 */
public class StatsManager {
    private final KothWars plugin;
    /**
     * Concurrent maps, because saveAll walks them on an async thread while game events add
     * entries.
     */
    private final Map<UUID, PlayerStats> playerStatsCache = new ConcurrentHashMap<>();
    private final Map<String, KothStats> kothStatsCache = new ConcurrentHashMap<>();

    // Track current capture sessions (player UUID -> capture start time) - Session based
    private final Map<UUID, Long> captureStartTime = new ConcurrentHashMap<>();
    // Track when KoTHs started (for active time calculation) - Session based
    private final Map<String, Long> kothActivationTime = new ConcurrentHashMap<>();

    public StatsManager(KothWars plugin) {
        this.plugin = plugin;
        loadAll();
        startAutoSave();
    }

    public void reloadAll() {
        // Clearing first drops any entry not yet written to the DB, along with changes made since
        // the last save. Capture and activation sessions are kept.
        playerStatsCache.clear();
        kothStatsCache.clear();
        loadAll();
    }

    /**
     * Runs synchronously on the calling thread. A later row with the same key replaces an earlier
     * one.
     */
    private void loadAll() {
        // Load player stats
        List<PlayerStats> players = plugin.getDB().loadAllPlayerStats();
        for (PlayerStats ps : players) {
            playerStatsCache.put(ps.getPlayerUUID(), ps);
        }

        // Load KoTH stats
        List<KothStats> koths = plugin.getDB().loadAllKothStats();
        for (KothStats ks : koths) {
            kothStatsCache.put(ks.getKothName(), ks);
        }
    }

    private void startAutoSave() {
        new BukkitRunnable() {
            @Override
            public void run() {
                saveAll();
            }
        }.runTaskTimerAsynchronously(plugin, 6000, 6000); // Every 5 minutes
    }

    public void saveAll() {
        // Save all player stats
        for (PlayerStats ps : playerStatsCache.values()) {
            plugin.getDB().savePlayerStats(ps);
        }

        // Save all KoTH stats
        for (KothStats ks : kothStatsCache.values()) {
            plugin.getDB().saveKothStats(ks);
        }
    }

    /**
     * Get or create player stats
     */
    public PlayerStats getPlayerStats(UUID uuid, String name) {
        // The name is used only when the entry is first created.
        return playerStatsCache.computeIfAbsent(uuid, k -> new PlayerStats(uuid, name));
    }

    /**
     * Get player stats from cache
     */
    public PlayerStats getPlayerStats(UUID uuid) {
        // Returns null for an unknown UUID, unlike the two-argument overload.
        return playerStatsCache.get(uuid);
    }

    /**
     * Get or create KoTH stats
     */
    public KothStats getKothStats(String kothName) {
        return kothStatsCache.computeIfAbsent(kothName, k -> new KothStats(kothName));
    }

    /**
     * Get all player stats
     */
    public Map<UUID, PlayerStats> getAllPlayerStats() {
        // A read-only live view. It reflects later cache changes, and the PlayerStats values
        // inside it can still be mutated.
        return Collections.unmodifiableMap(playerStatsCache);
    }

    /**
     * Get all KoTH stats
     */
    public Map<String, KothStats> getAllKothStats() {
        return Collections.unmodifiableMap(kothStatsCache);
    }

    /**
     * Record KoTH activation (koth started)
     */
    public void onKothStart(String kothName) {
        // Starting again without an end overwrites the start time, so time from the earlier run is
        // never counted.
        kothActivationTime.put(kothName, System.currentTimeMillis());
        getKothStats(kothName).addActivation();
    }

    /**
     * Record KoTH deactivation (koth ended)
     */
    public void onKothEnd(String kothName) {
        // An end with no recorded start adds no active time.
        Long startTime = kothActivationTime.remove(kothName);
        if (startTime != null) {
            // Integer division truncates, so 2999 ms counts as 2 s.
            long activeSeconds = (System.currentTimeMillis() - startTime) / 1000;
            getKothStats(kothName).addActiveTime(activeSeconds);
        }
    }

    /**
     * Record player starting to capture
     */
    public void onCaptureStart(UUID uuid, String playerName) {
        captureStartTime.put(uuid, System.currentTimeMillis());
        PlayerStats ps = getPlayerStats(uuid, playerName);
        // Counted on every capture start, so a player who restarts capturing in one KoTH is
        // counted again.
        ps.addParticipation();
    }

    /**
     * Record successful capture (session time added to total)
     */
    public void onCaptureComplete(UUID uuid, String playerName, String kothName) {
        PlayerStats ps = getPlayerStats(uuid, playerName);
        ps.addCapture();

        // Calculate capture time for this session and add to total
        Long startTime = captureStartTime.remove(uuid);
        // With no recorded start, the capture is still counted but no time is added.
        if (startTime != null) {
            long captureSeconds = (System.currentTimeMillis() - startTime) / 1000;
            ps.addTimeCapturing(captureSeconds);
        }

        // Update KoTH stats (total captures)
        getKothStats(kothName).addCapture();

        // Save to DB
        plugin.getDB().savePlayerStats(ps);
        plugin.getDB().saveKothStats(getKothStats(kothName));
    }

    /**
     * Record player kill (all played time stats)
     */
    public void onPlayerKill(Player killer, Player victim, String kothName) {
        // Update killer stats (total)
        PlayerStats killerStats = getPlayerStats(killer.getUniqueId(), killer.getName());
        killerStats.addKill();

        // Update victim stats (total)
        PlayerStats victimStats = getPlayerStats(victim.getUniqueId(), victim.getName());
        victimStats.addDeath();

        // Update KoTH stats (all played time)
        KothStats ks = getKothStats(kothName);
        // Each kill bumps both the KoTH's kill and death counters by one.
        ks.addKill();
        ks.addDeath();

        // Assist detection - players in the zone within 20 blocks of victim (excluding killer and victim)
        for (Player p : victim.getLocation().getWorld().getPlayers()) {
            if (!p.getUniqueId().equals(killer.getUniqueId()) && !p.getUniqueId().equals(victim.getUniqueId())) {
                KothData koth = plugin.getKothManager().getKoth(kothName);
                // An unknown KoTH name yields no assists.
                if (koth != null && koth.isInZone(p.getLocation())) {
                    double distFromVictim = p.getLocation().distance(victim.getLocation());
                    // The limit is inclusive: a player exactly 20 blocks away gets an assist.
                    if (distFromVictim <= 20) {
                        PlayerStats assistStats = getPlayerStats(p.getUniqueId(), p.getName());
                        // Assist counts are not written here. They reach the DB on the next
                        // saveAll.
                        assistStats.addAssist();
                    }
                }
            }
        }

        // Save to DB
        plugin.getDB().savePlayerStats(killerStats);
        plugin.getDB().savePlayerStats(victimStats);
        plugin.getDB().saveKothStats(ks);
    }

    /**
     * Record capture lost (session time is discarded - not added to total)
     */
    public void onCaptureLost(UUID uuid) {
        // Remove session time without adding to total
        captureStartTime.remove(uuid);
    }

    /**
     * Get top players by captures
     */
    public List<PlayerStats> getTopPlayersByCaptures(int limit) {
        List<PlayerStats> list = new ArrayList<>(playerStatsCache.values());
        // Descending order. The sort is stable, so ties keep the cache's iteration order, which
        // ConcurrentHashMap does not fix.
        list.sort((a, b) -> Integer.compare(b.getTotalCaptures(), a.getTotalCaptures()));
        // A limit of 0 gives an empty list; a negative limit makes subList throw.
        return list.subList(0, Math.min(limit, list.size()));
    }

    /**
     * Get top players by kills
     */
    public List<PlayerStats> getTopPlayersByKills(int limit) {
        List<PlayerStats> list = new ArrayList<>(playerStatsCache.values());
        list.sort((a, b) -> Integer.compare(b.getTotalKills(), a.getTotalKills()));
        return list.subList(0, Math.min(limit, list.size()));
    }
}
