/*
 * Asks the Modrinth API for the project's published versions, picks the highest version number,
 * and stores it with a shortened changelog and the first file's download link. checkForUpdates
 * runs the request on a background thread through CompletableFuture and writes results into
 * volatile fields, so the getters and getUpdateInfo read what the last finished check stored:
 * empty strings and false before any check completes. On a non-200 response, an empty list or any
 * exception, updateAvailable is set to false and the future completes with false rather than
 * failing. A static method formats the player notice, and a private static pair turns &#RRGGBB
 * codes into section-sign color sequences.
 */
package zenvefen.kw2.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import zenvefen.kw2.KothWars;

/**
 * Modern Update Checker using Modrinth API
 */
public class UpdateChecker {

    private final KothWars plugin;
    private final String currentVersion;
    /**
     * These fields are written on the async worker and read from other threads. volatile makes
     * each new value visible without locking, but the fields are updated one at a time, not
     * together.
     */
    private volatile String updateDescription = "";
    private static final String PROJECT_ID = "wZoAukZr";
    private static final String API_URL = "https://api.modrinth.com/v2/project/" + PROJECT_ID + "/version";

    private volatile boolean updateAvailable = false;
    private volatile String latestVersion = "";
    private volatile String downloadUrl = "";

    // Hex color pattern for &#RRGGBB format
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    public UpdateChecker(KothWars plugin) {
        this.plugin = plugin;
        // Captured once from the plugin descriptor; it is both the baseline for version
        // comparisons and part of the User-Agent header.
        this.currentVersion = plugin.getDescription().getVersion();
    }

    /**
     * Initialize and start checking for updates
     */
    public void initialize() {
        plugin.getLogger().info("Modrinth updater initialized");
        // Logs only when a newer version is found; a false result is silent, and the callback runs
        // on whichever thread completes the future.
        checkForUpdates().thenAccept(hasUpdate -> {
            if (hasUpdate) {
                plugin.getLogger().info("An update is available: v" + currentVersion + " -> v" + latestVersion);
            }
        });
    }

    /**
     * Check for updates - Returns CompletableFuture<Boolean>
     */
    public CompletableFuture<Boolean> checkForUpdates() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(API_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", plugin.getName() + "/" + currentVersion);
                // Connect and read each time out after 7000 ms; the timeout surfaces as an
                // exception, and the catch block turns it into false.
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);

                // Any status other than 200 counts as no update; the code is logged only when
                // debug-mode is true in config.
                if (conn.getResponseCode() != 200) {
                    if (plugin.getConfig().getBoolean("debug-mode", false)) {
                        plugin.getLogger().warning("Modrinth API response code: " + conn.getResponseCode());
                    }
                    updateAvailable = false;
                    return false;
                }

                StringBuilder response = new StringBuilder();
                // Lines are joined without their line breaks, which JSON parsing does not need;
                // try-with-resources closes the stream.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }

                // The body must be a JSON array; any other shape makes getAsJsonArray throw, and
                // the catch turns that into false.
                JsonArray versions = JsonParser.parseString(response.toString()).getAsJsonArray();
                if (versions.isEmpty()) {
                    updateAvailable = false;
                    return false;
                }

                // Find the newest version
                JsonObject newestVersion = null;
                // Keeps the element with the highest version_number by isNewer, so the API's order
                // does not matter; on equal numbers the earlier element stays. An element without
                // version_number throws and ends the whole check as false.
                for (JsonElement element : versions) {
                    JsonObject version = element.getAsJsonObject();
                    if (newestVersion == null || isNewer(version.get("version_number").getAsString(), newestVersion.get("version_number").getAsString())) {
                        newestVersion = version;
                    }
                }

                if (newestVersion == null) {
                    updateAvailable = false;
                    return false;
                }

                latestVersion = newestVersion.get("version_number").getAsString();

                // Change Log
                if (newestVersion.has("changelog")) {
                    // Changelogs longer than 100 characters are cut to the first 97 plus "...",
                    // which gives exactly 100. Line breaks are then swapped for spaces so the text
                    // fits on one chat line.
                    String changelog = newestVersion.get("changelog").getAsString();
                    // Shorten and clean the text
                    updateDescription = changelog.length() > 100
                            ? changelog.substring(0, 97) + "..."
                            : changelog;
                    // Clean
                    updateDescription = updateDescription.replace("\n", " ").replace("\r", " ");
                } else {
                    // Used when the version has no changelog key at all.
                    updateDescription = "Various improvements and bug fixes";
                }

                // Only the first listed file's url is kept; if files is absent or empty,
                // downloadUrl keeps whatever value it had before.
                JsonArray files = newestVersion.getAsJsonArray("files");
                if (files != null && !files.isEmpty()) {
                    downloadUrl = files.get(0).getAsJsonObject().get("url").getAsString();
                }

                // Versiyon karşılaştırması
                updateAvailable = isNewer(latestVersion, currentVersion);
                // True only when the newest remote number is strictly higher than the running
                // version; an equal number gives false.
                return updateAvailable;

            } catch (Exception e) {
                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    plugin.getLogger().log(Level.WARNING, "Error checking Modrinth updates", e);
                }
                updateAvailable = false;
                return false;
            }
        });
    }

    /**
     * Helper for versions
     */
    private boolean isNewer(String newV, String oldV) {
        try {
            // Splits on literal dots and compares part by part as integers, treating missing parts
            // as 0: 1.10 beats 1.9 because 10 > 9, and 1.2 equals 1.2.0, so neither is newer.
            String[] n = newV.split("\\.");
            String[] o = oldV.split("\\.");
            for (int i = 0; i < Math.max(n.length, o.length); i++) {
                int nv = i < n.length ? Integer.parseInt(n[i]) : 0;
                int ov = i < o.length ? Integer.parseInt(o[i]) : 0;
                if (nv > ov) return true;
                if (nv < ov) return false;
            }
            return false;
        } catch (Exception e) {
            // If any part is not a plain integer, as in 2.0-beta, parseInt throws and the whole
            // strings are compared lexicographically, where "1.10" sorts below "1.9".
            return newV.compareTo(oldV) > 0;
        }
    }

    /**
     * Get update info message with plugin colors
     */
    public String getUpdateInfo() {
        // Reads the last stored flag, so before a check completes, or after a failed one, it
        // reports the running version as the latest.
        if (!updateAvailable) {
            return KothWars.translateColors("&#06D6A0✓ You are using the latest version: &#FFD166v" + currentVersion);
        }
        return KothWars.translateColors("&#FFD166[KothWars] &#FFB703New version available! &#8D99AE(v" + currentVersion + " → v" + latestVersion + ")");
    }

    // Getters
    public boolean isUpdateAvailable() { return updateAvailable; }
    public String getLatestVersion() { return latestVersion; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getUpdateDescription() { return updateDescription; }

    /**
     * Method to send update notification with plugin-specific colors
     */
    public static void sendStylishUpdateMessage(Player player, String currentVersion, String latestVersion, String updateDescription) {
        // Being static, it uses no checker state, so the caller must pass the version and
        // description values, for example from getLatestVersion and getUpdateDescription.
        String message = KothWars.translateColors(
                "&#FFB703⚡ &lKOTHWARS UPDATE! &r&#FFD166⚡\n" +
                        "&#06D6A0A new version is available! &#FFFFFF(" + latestVersion + ")\n" +
                        "&#8D99AEYou are using: &#FFFFFF" + currentVersion + "\n" +
                        "&#FFD166What's new: &#FFFFFF" + updateDescription + "\n" +
                        "&#118AB2Download it here: &#FFFFFFhttps://modrinth.com/plugin/wZoAukZr");
        // Blank messages before and after set the notice apart from the surrounding chat.
        player.sendMessage("");
        player.sendMessage(message);
        player.sendMessage("");
    }

    /**
     * Tanımlanan Hex renk kodlarını Minecraft formatına çevirir
     */
    private static String translateHexColors(String message) {
        // Null or empty input yields an empty string rather than throwing.
        if (message == null || message.isEmpty()) return "";

        Matcher matcher = HEX_PATTERN.matcher(message);
        StringBuffer buffer = new StringBuffer();

        // Hex renk kodlarını bul ve çevir
        while (matcher.find()) {
            String hexCode = matcher.group(1);
            // appendReplacement treats $ and backslash specially, but the built string holds only
            // section signs, x and hex digits, so it is inserted literally.
            String replacement = convertHexToMinecraft(hexCode);
            matcher.appendReplacement(buffer, replacement);
        }
        matcher.appendTail(buffer);

        // Diğer & renk kodlarını da çevir (§ kodları)
        String result = buffer.toString();
        // Runs after the hex pass so plain codes such as &l are converted too; the hex output
        // already uses § and has no & left to translate.
        return ChatColor.translateAlternateColorCodes('&', result);
    }

    /**
     * Hex renk kodunu Minecraft RGB formatına çevirir
     */
    private static String convertHexToMinecraft(String hexCode) {
        // Produces §x followed by each hex digit prefixed with §: FFD166 becomes §x§F§F§D§1§6§6,
        // the sequence the server reads as an RGB color.
        StringBuilder builder = new StringBuilder("§x");

        // Hex kodunun her karakterini dönüştür
        for (char c : hexCode.toCharArray()) {
            builder.append('§').append(c);
        }

        return builder.toString();
    }
}
