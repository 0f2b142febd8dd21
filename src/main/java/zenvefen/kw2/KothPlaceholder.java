/*
 * Turns PlaceholderAPI requests under the "kothwars" identifier into text built from KOTH state,
 * player stats, clan tags and glow colours. onPlaceholderRequest tests prefixes in a fixed order:
 * glow, next, nextkoth, stats, clan, active and last capturer. Anything left is split into a type
 * and a KOTH name and answered by the switch at its end. KOTH lookups go through the plugin's
 * KothManager, stats through its stats manager, and glow data through the GlowSystem read once in
 * the constructor. The schedule placeholders count down from each KOTH's next start timestamp
 * against the system clock.
 */
package zenvefen.kw2;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import zenvefen.kw2.data.KothData;
import zenvefen.kw2.glow.GlowSystem;
import zenvefen.kw2.stats.PlayerStats;

/**
 * PlaceholderAPI Expansion
 */
public class KothPlaceholder extends PlaceholderExpansion {
    
    private final KothWars plugin;
    /**
     * Taken from the plugin once at construction and possibly null; every glow placeholder falls
     * back to white values when it is.
     */
    private final GlowSystem glowSystem;
    
    public KothPlaceholder(KothWars plugin) {
        this.plugin = plugin;
        this.glowSystem = plugin.getGlowSystem();
    }
    
    @Override
    public String getIdentifier() {
        return "kothwars";
    }
    
    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }
    
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public boolean persist() {
        // Returning true tells PlaceholderAPI to keep this expansion registered when
        // PlaceholderAPI itself reloads.
        return true;
    }
    
    @Override
    public String onPlaceholderRequest(Player p, String params) {
        // A null return signals an unrecognised placeholder to PlaceholderAPI, so the caller's
        // text stays unchanged.
        if (params == null || params.isEmpty()) {
            return null;
        }
        
        if (params.startsWith("glow_")) {
            return handleGlowPlaceholder(p, params);
        }
        
        // "nextkoth_" has 'k' as its fifth character, so it never matches "next_" and the nextkoth
        // branch below is still reachable.
        if (params.startsWith("next_")) {
            return handleNextKothPlaceholder(params);
        }
        
        if (params.startsWith("nextkoth_")) {
            return handleNextKoth(params);
        }
        
        if (params.startsWith("stats_")) {
            // Stats need a player, so a request without one gets an empty string instead of null.
            if (p == null) return "";
            // 6 is the length of "stats_", so "stats_kdr" yields "kdr".
            String stat = params.substring(6);
            PlayerStats stats = plugin.getStatsManager().getPlayerStats(p.getUniqueId(), p.getName());
            
            switch (stat) {
                case "captures": return String.valueOf(stats.getTotalCaptures());
                case "kills": return String.valueOf(stats.getTotalKills());
                case "deaths": return String.valueOf(stats.getTotalDeaths());
                case "assists": return String.valueOf(stats.getTotalAssists());
                case "kdr": return String.valueOf(stats.getKDR());
                case "time": return stats.getFormattedTime();
                case "participated": return String.valueOf(stats.getTotalKothsParticipated());
                default: return null;
            }
        }
        
        if (params.equals("clan_user")) {
            // With no player the result is empty; with clans disabled it is the bare player name.
            if (p == null || !plugin.getClanManager().isEnabled()) return p == null ? "" : p.getName();
            
            String tag = plugin.getClanManager().getClanTag(p);
            // For example, tag "[A]" and player Steve give "[A] Steve"; an empty tag gives just
            // "Steve".
            return tag.isEmpty() ? p.getName() : tag + " " + p.getName();
        }
        
        if (params.equals("clan_user_raw")) {
            if (p == null || !plugin.getClanManager().isEnabled()) return "";
            return plugin.getClanManager().getClanTag(p);
        }
        
        // KOTH-specific placeholders that don't require player context
        // Active status: %kothwars_active_<koth_name>%
        if (params.startsWith("active_")) {
            String kothName = params.substring(7); // "active_".length() = 7
            KothData koth = plugin.getKothManager().getKoth(kothName);
            if (koth == null) {
                // Unlike the generic path below, an unknown KOTH here returns a configurable
                // message, not null.
                return plugin.getMessageNoPrefix("placeholder-koth-not-found");
            }
            return koth.isActive() ? 
                plugin.getMessageNoPrefix("placeholder-active-true") : 
                plugin.getMessageNoPrefix("placeholder-active-false");
        }
        
        // Last capturer name: %kothwars_last_capturer_<koth_name>%
        if (params.startsWith("last_capturer_")) {
            String kothName = params.substring(14); // "last_capturer_".length() = 14
            KothData koth = plugin.getKothManager().getKoth(kothName);
            if (koth == null) {
                return plugin.getMessageNoPrefix("placeholder-koth-not-found");
            }
            String lastCapturer = koth.getLastCapturerName();
            if (lastCapturer == null || lastCapturer.isEmpty()) {
                return plugin.getMessageNoPrefix("placeholder-no-last-capturer");
            }
            return lastCapturer;
        }
        
        // The limit of 2 keeps underscores inside KOTH names, so "capturer_big_hill" gives type
        // "capturer" and name "big_hill".
        String[] parts = params.split("_", 2);
        if (parts.length < 2) return null;
        
        String type = parts[0];
        String name = parts[1];
        
        // time_hours_<koth>, time_minutes_<koth>, time_seconds_<koth>
        if (type.equals("time") && plugin.getKothManager().getKoth(name) == null) {
            String[] sub = name.split("_", 2);
            if (sub.length == 2 && (sub[0].equals("hours") || sub[0].equals("minutes") || sub[0].equals("seconds"))) {
                type = "time_" + sub[0];
                name = sub[1];
            }
        }
        
        // getKoth strips '§' and '&' colour codes before the lookup, so coloured names still
        // resolve.
        KothData k = plugin.getKothManager().getKoth(name);
        if (k == null) return null;
        
        switch (type) {
            case "capturer":
                return getCapturer(k);
            case "capturing":
                // Yields "true" while someone holds a capture and "false" otherwise.
                return String.valueOf(k.getCurrentCapturer() != null);
            case "progress":
                return String.valueOf(k.getCaptureProgress());
            case "active":
                return k.isActive() ? 
                    plugin.getMessageNoPrefix("placeholder-active-true") : 
                    plugin.getMessageNoPrefix("placeholder-active-false");
            case "time":
                return getNextKothTimeFormatted(k);
            case "time_hours":
                return getNextKothHours(k);
            case "time_minutes":
                return getNextKothMinutes(k);
            case "time_seconds":
                return getNextKothSeconds(k);
            default:
                return null;
        }
    }
    
    private String handleNextKoth(String params) {
        String kothName = params.substring("nextkoth_".length());
        KothData koth = plugin.getKothManager().getKoth(kothName);
        
        if (koth == null) return null;
        
        return getNextKothTimeFormatted(koth);
    }
    
    /**
     * Handles next KOTH time placeholders
     * %kothwars_next_<koth_name>% - Time formatted as HH:MM:SS
     */
    private String handleNextKothPlaceholder(String params) {
        KothData k = plugin.getKothManager().getKoth(params.substring("next_".length()));
        
        if (k == null) return null;
        
        // Obtain readable time format (HH:MM:SS)
        return getNextKothTimeFormatted(k);
    }
    
    /**
     * Obtains next KOTH time in HH:MM:SS format
     * Returns "No schedule" if no next start time is configured
     */
    private String getNextKothTimeFormatted(KothData koth) {
        long nextStart = koth.getNextStartTimestamp();
        // A non-positive timestamp is treated as having no scheduled start.
        if (nextStart <= 0) {
            return "No schedule";
        }
        
        long currentTime = System.currentTimeMillis();
        // Integer division drops the sub-second part, so 3,725,400 ms ahead becomes 3725 seconds
        // and formats as 01:02:05.
        long diffSeconds = (nextStart - currentTime) / 1000;
        
        // A start time that has passed, or is less than a second away, shows "Starting soon"
        // instead of a negative time.
        if (diffSeconds <= 0) {
            return "Starting soon";
        }
        
        // Hours do not wrap at 24, so 90,000 seconds formats as 25:00:00.
        long hours = diffSeconds / 3600;
        long minutes = (diffSeconds % 3600) / 60;
        long seconds = diffSeconds % 60;
        
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    /**
     * Obtains next KOTH time in seconds
     * Returns -1 if no next start time is configured
     */
    private long getNextKothTimeSeconds(KothData koth) {
        long nextStart = koth.getNextStartTimestamp();
        if (nextStart <= 0) {
            // Both this -1 and any past start time are non-positive, which the component getters
            // below render as "00".
            return -1;
        }
        
        long currentTime = System.currentTimeMillis();
        return (nextStart - currentTime) / 1000;
    }
    
    /**
     * Obtains hours component for next KOTH time
     */
    private String getNextKothHours(KothData koth) {
        long seconds = getNextKothTimeSeconds(koth);
        if (seconds <= 0) {
            return "00";
        }
        // For example, 3725 seconds gives "01".
        return String.format("%02d", seconds / 3600);
    }
    
    /**
     * Obtains minutes component (00-59) for next KOTH time
     */
    private String getNextKothMinutes(KothData koth) {
        long seconds = getNextKothTimeSeconds(koth);
        if (seconds <= 0) {
            return "00";
        }
        // Taking the remainder by 3600 drops whole hours, so 3725 seconds gives 125 and then "02".
        return String.format("%02d", (seconds % 3600) / 60);
    }
    
    /**
     * Obtains seconds component (00-59) for next KOTH time
     */
    private String getNextKothSeconds(KothData koth) {
        long seconds = getNextKothTimeSeconds(koth);
        if (seconds <= 0) {
            return "00";
        }
        // For example, 3725 seconds gives "05".
        return String.format("%02d", seconds % 60);
    }
    
    private String handleGlowPlaceholder(Player p, String params) {
        if (p == null) return "";
        
        // replace removes every occurrence of "glow_", not just the leading one.
        String type = params.replace("glow_", "");
        
        switch (type) {
            case "color":
                return getGlowColorCode(p);
            case "hex":
                return glowSystem != null ? glowSystem.getGlowHexColor(p) : "#FFFFFF";
            case "hex_no_hash":
                return glowSystem != null ? glowSystem.getGlowHexNoHash(p) : "FFFFFF";
            default:
                return "";
        }
    }
    
    private String getGlowColorCode(Player p) {
        if (glowSystem == null) return "&f";
        
        String color = glowSystem.getGlowColor(p);
        
        // Maps glow colour names to legacy '&' colour codes; any name not listed falls through to
        // white.
        switch (color) {
            case "RED":
                return "&c";
            case "GOLD":
                return "&6";
            case "YELLOW":
                return "&e";
            case "GREEN":
                return "&2";
            case "DARK_GREEN":
                return "&2";
            case "AQUA":
                return "&b";
            case "BLUE":
                return "&9";
            case "WHITE":
                return "&f";
            case "GRAY":
                return "&7";
            default:
                return "&f";
        }
    }
    
    private String getCapturer(KothData k) {
        if (k.getCurrentCapturer() == null) {
            return "None";
        }
        
        // Bukkit.getPlayer returns null for a UUID whose player is not online, which produces
        // "Unknown".
        Player p = Bukkit.getPlayer(k.getCurrentCapturer());
        return p != null ? p.getName() : "Unknown";
    }
}
