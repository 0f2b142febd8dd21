/*
 * Holds running totals for one KoTH, keyed by its name: captures, kills and deaths in the zone,
 * activations, and seconds of active time. The short constructor starts every counter at zero for
 * a new entry, while the long one restores stored totals. Increment methods bump one counter per
 * event, and setters overwrite a value outright. Instances are plain mutable objects with no
 * synchronization of their own.
 */
package zenvefen.kw2.stats;

/**
 * Tracks KoTH (King of the Hill) statistics
 */
public class KothStats {
    /**
     * Final and set once; it is the only identity the object carries.
     */
    private final String kothName;
    private int totalCaptures;          // Total successful captures
    private int totalKillsInZone;       // Total kills while in zone(all played time)
    private int totalDeathsInZone;      // Total deaths while in zone(all played time)
    private int totalActivations;       // Total times koth started
    private long totalActiveTime;       // Total active time in seconds

    public KothStats(String kothName) {
        this.kothName = kothName;
    }

    /**
     * Arguments go in the order captures, kills, deaths, activations, active time; the four int
     * parameters can be swapped without a compile error, so callers must keep this order.
     */
    public KothStats(String kothName, int captures, int kills, int deaths,
                     int activations, long activeTime) {
        this.kothName = kothName;
        this.totalCaptures = captures;
        this.totalKillsInZone = kills;
        this.totalDeathsInZone = deaths;
        this.totalActivations = activations;
        this.totalActiveTime = activeTime;
    }

    // Getters
    public String getKothName() { return kothName; }
    public int getTotalCaptures() { return totalCaptures; }
    public int getTotalKillsInZone() { return totalKillsInZone; }
    public int getTotalDeathsInZone() { return totalDeathsInZone; }
    public int getTotalActivations() { return totalActivations; }
    public long getTotalActiveTime() { return totalActiveTime; }

    // Increment methods
    public void addCapture() { totalCaptures++; }
    public void addKill() { totalKillsInZone++; }
    public void addDeath() { totalDeathsInZone++; }
    public void addActivation() { totalActivations++; }
    /**
     * The argument is added unchecked, so the caller must already have converted the duration to
     * seconds.
     */
    public void addActiveTime(long seconds) { totalActiveTime += seconds; }

    // Setters
    public void setTotalCaptures(int totalCaptures) { this.totalCaptures = totalCaptures; }
    public void setTotalKillsInZone(int totalKillsInZone) { this.totalKillsInZone = totalKillsInZone; }
    public void setTotalDeathsInZone(int totalDeathsInZone) { this.totalDeathsInZone = totalDeathsInZone; }
    public void setTotalActivations(int totalActivations) { this.totalActivations = totalActivations; }
    public void setTotalActiveTime(long totalActiveTime) { this.totalActiveTime = totalActiveTime; }
}
