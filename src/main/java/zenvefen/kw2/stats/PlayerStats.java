/*
 * Holds running totals for one player, identified by UUID, with the display name taken at
 * creation: captures, kills, deaths, assists, seconds spent capturing and KoTHs joined. One
 * constructor starts from zero and the other restores stored values; increments record single
 * events and setters overwrite. A time string and a kill-death ratio are computed on demand from
 * the stored counters rather than kept as fields.
 */
package zenvefen.kw2.stats;

import java.util.UUID;

/**
 * Tracks player statistics.
 */
public class PlayerStats {
    private final UUID playerUUID;
    /**
     * Final, so a later name change is not reflected unless a new object is built.
     */
    private final String playerName;
    private int totalCaptures;           // Total KoTH zones captured
    private int totalKills;              // Total kills
    private int totalDeaths;             // Total deaths
    private int totalAssists;            // Total assists (near a victim inside the zone)
    private long totalTimeCapturing;     // Total time spent capturing (in seconds)
    private int totalKothsParticipated;  // Total KoTHs participated in

    public PlayerStats(UUID playerUUID, String playerName) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }

    /**
     * Five int parameters and one long can be swapped without a compile error, so callers must
     * keep the order captures, kills, deaths, assists, time, participations.
     */
    public PlayerStats(UUID playerUUID, String playerName, int captures, int kills,
                       int deaths, int assists, long timeCapturing, int participated) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.totalCaptures = captures;
        this.totalKills = kills;
        this.totalDeaths = deaths;
        this.totalAssists = assists;
        this.totalTimeCapturing = timeCapturing;
        this.totalKothsParticipated = participated;
    }

    // Getters
    public UUID getPlayerUUID() { return playerUUID; }
    public String getPlayerName() { return playerName; }
    public int getTotalCaptures() { return totalCaptures; }
    public int getTotalKills() { return totalKills; }
    public int getTotalDeaths() { return totalDeaths; }
    public int getTotalAssists() { return totalAssists; }
    public long getTotalTimeCapturing() { return totalTimeCapturing; }
    public int getTotalKothsParticipated() { return totalKothsParticipated; }

    // Increment methods
    public void addCapture() { totalCaptures++; }
    public void addKill() { totalKills++; }
    public void addDeath() { totalDeaths++; }
    public void addAssist() { totalAssists++; }
    public void addTimeCapturing(long seconds) { totalTimeCapturing += seconds; }
    public void addParticipation() { totalKothsParticipated++; }

    // Setters
    public void setTotalCaptures(int totalCaptures) {
        this.totalCaptures = totalCaptures;
    }

    public void setTotalKills(int totalKills) {
        this.totalKills = totalKills;
    }

    public void setTotalDeaths(int totalDeaths) {
        this.totalDeaths = totalDeaths;
    }

    public void setTotalAssists(int totalAssists) {
        this.totalAssists = totalAssists;
    }

    public void setTotalTimeCapturing(long totalTimeCapturing) {
        this.totalTimeCapturing = totalTimeCapturing;
    }

    public void setTotalKothsParticipated(int totalKothsParticipated) {
        this.totalKothsParticipated = totalKothsParticipated;
    }

    // Format time as a readable string (hours, minutes, seconds)
    public String getFormattedTime() {
        // Splits the seconds into whole hours and the leftover minutes and seconds; for 3725
        // seconds this gives 1, 2 and 5.
        long hours = totalTimeCapturing / 3600;
        long minutes = (totalTimeCapturing % 3600) / 60;
        long seconds = totalTimeCapturing % 60;

        // Leading zero units are dropped: 3725 gives "1h 2m 5s", 65 gives "1m 5s" and 0 gives
        // "0s". Once hours are shown, minutes are shown even when they are zero, as in "1h 0m 5s".
        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds);
        } else {
            return String.format("%ds", seconds);
        }
    }

    // KDR (Kill-Death Ratio)
    public double getKDR() {
        // With no deaths the ratio is just the kill count, which avoids dividing by zero; 5 kills
        // and 0 deaths give 5.0.
        if (totalDeaths == 0) return totalKills;
        // Rounds to two decimals by scaling by 100, rounding, then dividing back: 7 kills over 3
        // deaths is 2.333..., which becomes 233 and then 2.33.
        return Math.round((double) totalKills / totalDeaths * 100) / 100.0;
    }
}
